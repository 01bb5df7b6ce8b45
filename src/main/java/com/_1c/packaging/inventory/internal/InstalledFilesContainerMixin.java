/*
 * Keeps the recorded files of an installed item as a name-sorted map of SHA-1, type and modifiable
 * flag, and lets visitors walk them in name order, with or without honouring interruption. It also
 * computes the SHA-1 of a recorded file as it is on disk now, by resolving its name to a path and
 * digesting it. Both digest entry points share one private helper and differ only in how an
 * interruption reaches the caller.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.digest.FileDigester;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IFileMeta;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileIoException;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * The recorded files of an installed item, in name order. The resolver turns a recorded name into
 * the file's path now; it returns null when the thread is interrupted.
 */
class InstalledFilesContainerMixin {

    private final Function<String, Path> fileResolver;

    /**
     * A TreeMap, so both snapshot walks visit entries ordered by recorded name, for example
     * "bin/a" before "lib/b".
     */
    private final Map<String, FileMeta> files = new TreeMap<>();

    InstalledFilesContainerMixin(Function<String, Path> fileResolver) {
        this.fileResolver = fileResolver;
    }

    void addFileMeta(String pathName, String sha1, FileType type, boolean modifiable) {
        // Adding a name that is already recorded replaces its earlier metadata.
        files.put(pathName, new FileMeta(sha1, type, modifiable));
    }

    void snapshotAction(IFileSnapshotVisitor visitor) throws InterruptedException {
        // An InterruptedException from the visitor ends the walk at that entry and reaches the
        // caller.
        for (Map.Entry<String, FileMeta> file : files.entrySet()) {
            visitor.visit(file.getKey(), file.getValue());
        }
    }

    void snapshotActionUninterruptibly(IUninterruptibleFileSnapshotVisitor visitor) {
        files.forEach(visitor::visit);
    }

    @Nonnull
    Optional<String> getActualFileSha1(String relativeFilePathName) throws InterruptedException {
        try {
            return digest(relativeFilePathName, true);
        } catch (InterruptedException e) {
            // The exception is replaced by one carrying a localized message.
            throw new InterruptedException(IMessagesList.Messages.actualFileSha1CalculationInterrupted());
        }
    }

    @Nonnull
    Optional<String> getActualFileSha1Uninterruptibly(String relativeFilePathName) {
        try {
            return digest(relativeFilePathName, false);
        } catch (InterruptedException e) {
            // The resolver was interrupted; the flag stays set for the caller.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    private Optional<String> digest(String relativeFilePathName, boolean interruptible) throws InterruptedException {
        Path file = fileResolver.apply(relativeFilePathName);
        if (file == null) {
            // Clears the interrupt flag before throwing, so the interruptible caller gets a plain
            // exception and the uninterruptible caller sets the flag again itself.
            Thread.interrupted();
            throw new InterruptedException();
        }
        // A missing file or a directory yields an empty result rather than an error.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            FileDigester digester = new FileDigester();
            // The flag selects between the digester's interruptible and uninterruptible calls.
            return Optional.of(interruptible ? digester.digestFile(file) : digester.digestFileUninterruptibly(file));
        } catch (AccessDeniedException e) {
            // I/O failures become the inventory's own exception types, carrying the resolved path.
            throw new InventoryAccessDeniedException(file, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(file, e);
        }
    }

    private static final class FileMeta implements IFileMeta {
        private final String sha1;
        private final FileType type;
        private final boolean modifiable;

        private FileMeta(String sha1, FileType type, boolean modifiable) {
            this.sha1 = sha1;
            this.type = type;
            this.modifiable = modifiable;
        }

        @Nonnull
        @Override
        public String getSha1() {
            return sha1;
        }

        @Nonnull
        @Override
        public FileType getType() {
            return type;
        }

        @Override
        public boolean isModifiable() {
            return modifiable;
        }
    }
}
