package kd.bos.host.outside;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Replacement of an outside file server that the open API downloads files from (a request's
 * fileDownUrl): GET /NAME gives the file NAME of the folder named by the system property
 * bds.file.server.dir (default: examples), 404 for a file outside it or missing. No code reads its setting
 * file_server_url; it names the port property bds.port.file_server_url.
 */
public class FileServer extends OutsideServer {
    public static final FileServer INSTANCE = new FileServer();

    @Override
    protected String settingKey() {
        return "file_server_url";
    }

    @Override
    protected boolean serve(HttpExchange exchange, String path, byte[] body) throws IOException {
        Path dir = Paths.get(System.getProperty("bds.file.server.dir", "examples")).toAbsolutePath().normalize();
        Path file = dir.resolve(path.substring(1)).normalize();
        sendFile(exchange, file.startsWith(dir) ? file : null);
        return true;
    }

    /**
     * Not reached: every request is served as a file.
     */
    @Override
    protected JSONObject answer(String path, JSONObject request) {
        return new JSONObject();
    }
}
