package kd.bos.cache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileService;

/**
 * Stand-in for the platform's shared cache, which its servers share and which outlives one request:
 * the entries are kept in the file cache.json of the files folder (system property bds.files), so they
 * outlive a Host run too. Each call reads the file; a change writes it back.
 */
public class SharedCache {
    private static Path file() {
        return FileService.root().resolve("cache.json");
    }

    private static JSONObject read() {
        try {
            return Files.exists(file()) ? JSON.parseObject(new String(Files.readAllBytes(file()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(JSONObject entries) {
        try {
            Files.write(file(), entries.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String get(String key) {
        return read().getString(key);
    }

    public synchronized void put(String key, String value) {
        JSONObject entries = read();
        entries.put(key, value);
        write(entries);
    }

    public synchronized void remove(String key) {
        JSONObject entries = read();
        if (entries.remove(key) != null) {
            write(entries);
        }
    }

    /**
     * Empties the cache.
     */
    public synchronized void clear() {
        write(new JSONObject());
    }
}
