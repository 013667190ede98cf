/*
 * Stand-in for the server's file store, to which the library's caller uploads input files. It is
 * not the real store: it copies each file into a local folder under its SHA-256 hex name.
 */
package stubs;

import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;
import com.torronix.enterprise.testacceleration.client.executor.remote.FileUploader;
import com.torronix.enterprise.testdistribution.common.hash.HashCode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class StandInFileStore implements FileUploader {

    private final Path folder;

    public StandInFileStore(Path folder) {
        this.folder = folder;
    }

    @Override
    public HashCode upload(Path file) {
        HashCode hash = new FileHasher().hash(file);
        try {
            Files.copy(file, Files.createDirectories(folder).resolve(hash.toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return hash;
    }
}
