package com._1c.packaging.inventory.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes a file whole or not at all: the content goes to a temporary file beside the target,
 * which is then moved over the target atomically.
 */
public final class TransactionalFileWriter {
    private final Path dir;
    private final String fileName;
    private final String content;

    private TransactionalFileWriter(Path dir, String fileName, String content) {
        this.dir = dir;
        this.fileName = fileName;
        this.content = content;
    }

    public static TransactionalFileWriter createFileForWriting(Path dir, String fileName, String content) {
        return new TransactionalFileWriter(dir, fileName, content);
    }

    public void write() throws IOException {
        // The temporary file sits in the target's directory, because an atomic move across file
        // systems can fail.
        Path tmp = Files.createTempFile(dir, fileName, ".tmp"); //$NON-NLS-1$
        try {
            Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, dir.resolve(fileName), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(tmp);
        }
    }
}
