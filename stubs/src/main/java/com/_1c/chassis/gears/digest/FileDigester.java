// Stand-in for an outside library (package com._1c.chassis.gears.digest): only the members this project calls.
package com._1c.chassis.gears.digest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.annotation.Nonnull;

/**
 * Computes SHA-1 digests of files as lower-case hex strings.
 */
public class FileDigester {
    private static final int BLOCK_SIZE = 64 * 1024;

    /**
     * @throws InterruptedException if the current thread is interrupted between blocks
     */
    @Nonnull
    public String digestFile(@Nonnull Path file) throws IOException, InterruptedException {
        return digest(file, true);
    }

    @Nonnull
    public String digestFileUninterruptibly(@Nonnull Path file) throws IOException {
        try {
            return digest(file, false);
        } catch (InterruptedException e) {
            throw new AssertionError("Unreachable", e);
        }
    }

    private static String digest(Path file, boolean interruptible) throws IOException, InterruptedException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
        byte[] buffer = new byte[BLOCK_SIZE];
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
                if (interruptible && Thread.interrupted()) {
                    throw new InterruptedException("Digesting of " + file + " was interrupted");
                }
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
