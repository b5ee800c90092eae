// Stand-in for the host API: temporary files kept for a while and reachable by URL.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    /** Writes the stream to a new temp file named fileName; the file is deleted after timeoutSeconds or at exit. */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            File dir = Files.createTempDirectory("epbs-tempfile").toFile();
            File f = new File(dir, new File(fileName).getName());
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            f.deleteOnExit();
            dir.deleteOnExit();
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(timeoutSeconds * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                f.delete();
                dir.delete();
            }, "tempfile-expiry");
            t.setDaemon(true);
            t.start();
            return f.toURI().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
