package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the platform's file service: files are kept in one folder of this machine (system
 * property bds.files, by default bds-files in the temp folder) and a URL is the path under it.
 */
public class FileService {
    public static Path root() {
        Path root = Paths.get(System.getProperty("bds.files", System.getProperty("java.io.tmpdir") + "/bds-files"));
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return root;
    }

    private Path resolve(String url) {
        String path = url.startsWith("/") ? url.substring(1) : url;
        return root().resolve(path).normalize();
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(resolve(url));
        } catch (IOException e) {
            throw new IllegalStateException("no file at " + url, e);
        }
    }

    /**
     * Stores the stream under the path and gives its URL.
     */
    public String upload(String path, InputStream in) {
        try {
            Path target = resolve(path);
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return "/" + root().relativize(target).toString().replace('\\', '/');
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the item's content under its path and gives its URL.
     */
    public String upload(FileItem item) {
        return upload(item.getPath(), item.getInputStream());
    }

    public void delete(String url) {
        try {
            Files.deleteIfExists(resolve(url));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The extension that tells a stored address's real path.
     */
    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }

    public boolean exists(String url) {
        return Files.exists(resolve(url));
    }
}
