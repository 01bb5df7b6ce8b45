// Stand-in for an outside library (package com._1c.chassis.gears.io): only the members this project calls.
package com._1c.chassis.gears.io;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * File system helpers.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Deletes a file or a whole directory tree (children first); does nothing if the path is absent.
     * On failure retries up to {@code attempts} times in total, sleeping between tries.
     */
    public static void delete(@Nonnull Path path, int attempts, long sleep, @Nonnull TimeUnit unit)
            throws IOException {
        IOException last = null;
        for (int i = 0; i < Math.max(1, attempts); i++) {
            if (i > 0) {
                try {
                    unit.sleep(sleep);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw last;
                }
            }
            try {
                deleteTree(path);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                if (exc instanceof NoSuchFileException) {
                    return FileVisitResult.CONTINUE;
                }
                throw exc;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
