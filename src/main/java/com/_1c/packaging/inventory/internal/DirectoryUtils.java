package com._1c.packaging.inventory.internal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Directory helpers.
 */
final class DirectoryUtils {

    private DirectoryUtils() {
    }

    /**
     * Deletes {@code from} and its parents up to and including {@code upTo} while they are empty.
     */
    static void deleteEmptyDirectories(Path from, Path upTo) throws IOException {
        // Stops at the first non-empty directory or when the walk leaves upTo. upTo itself is
        // deleted when it is empty.
        for (Path dir = from; dir != null && dir.startsWith(upTo); dir = dir.getParent()) {
            // A missing directory is not deleted, and the walk moves on to its parent.
            if (Files.isDirectory(dir)) {
                // The stream is closed before the delete so the directory handle is released.
                try (Stream<Path> entries = Files.list(dir)) {
                    if (entries.findAny().isPresent()) {
                        return;
                    }
                }
                Files.delete(dir);
            }
        }
    }
}
