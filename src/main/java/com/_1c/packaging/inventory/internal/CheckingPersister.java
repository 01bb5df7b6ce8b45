/*
 * Wraps another IPersister so that each load of a meta, descriptions, component snapshot,
 * component attributes or products snapshot file is first checked against the SHA1 recorded for it
 * in a FilesSnapshot and only then delegated. Save methods and the inventory location calls pass
 * straight through to the adaptee. Every checked load runs the same steps in order: an existence
 * test, then checkSignature, then (in the interruptible variant) an interruption check, and only
 * then the adaptee's load. A corrupted or unlisted file therefore never reaches the adaptee. An
 * empty snapshot turns checking off, and loading a snapshot through this wrapper is refused.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.digest.FileDigester;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileCorruptedException;
import com._1c.packaging.inventory.InventoryFileDoesNotExistException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Checks file SHA1 sums before loading data from them.
 */
class CheckingPersister implements IPersister {

    /**
     * Persister that does the real reading and writing once a file has passed its check.
     */
    private final IPersister adaptee;

    /**
     * Expected SHA1 sums, keyed by each file's path relative to versionRoot; when it is empty, no
     * file is checked.
     */
    private final FilesSnapshot snapshot;

    /**
     * Directory that file paths are relativized against before they are looked up in the snapshot,
     * so it must be an ancestor of every checked file.
     */
    private final Path versionRoot;

    CheckingPersister(IPersister adaptee,
                      FilesSnapshot snapshot,
                      Path versionRoot) {
        // All three collaborators are required; a null fails here rather than later inside a load.
        Preconditions.checkArgument(adaptee != null, "adaptee must not be null");
        Preconditions.checkArgument(snapshot != null, "snapshot must not be null");
        Preconditions.checkArgument(versionRoot != null, "versionRoot must not be null");
        this.adaptee = adaptee;
        this.snapshot = snapshot;
        this.versionRoot = versionRoot;
    }

    @Nonnull
    @Override
    public InventoryLocation loadInventoryLocation(Path inventoryLocDir) {
        return adaptee.loadInventoryLocation(inventoryLocDir);
    }

    @Override
    public void saveInventoryLocationTransactionally(Path inventoryLocPath, InventoryLocation il) {
        adaptee.saveInventoryLocationTransactionally(inventoryLocPath, il);
    }

    @Override
    public void loadMeta(InventoryMeta im, Path file) throws InterruptedException {
        // A meta file is mandatory: unlike the other loads, which return quietly when their file
        // is absent, a missing meta file is an error.
        if (!Files.exists(file)) {
            throw new InventoryFileDoesNotExistException(file);
        }
        // Verifies the sum before any parsing; true lets digesting be interrupted.
        checkSignature(file, true);
        // checkSignature only restores the interrupt flag when digesting is interrupted, so this
        // check turns that flag (or one set earlier) into an InterruptedException before the
        // adaptee starts loading.
        checkInterruption(IMessagesList.Messages.metaLoadInterrupted());
        adaptee.loadMeta(im, file);
    }

    @Override
    public void loadMetaUninterruptibly(InventoryMeta im, Path file) {
        if (!Files.exists(file)) {
            throw new InventoryFileDoesNotExistException(file);
        }
        // Uses the uninterruptible digest, and there is no interruption check, so this variant
        // runs to completion.
        checkSignature(file, false);
        adaptee.loadMetaUninterruptibly(im, file);
    }

    @Override
    public void loadDescriptions(InventoryMeta im, Path file, String lang) throws InterruptedException {
        // Descriptions for a language are optional: an absent file leaves im unchanged and no sum
        // is checked.
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, true);
        checkInterruption(IMessagesList.Messages.descriptionsLoadInterrupted());
        adaptee.loadDescriptions(im, file, lang);
    }

    @Override
    public void loadDescriptionsUninterruptibly(InventoryMeta im, Path file, String lang) {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, false);
        adaptee.loadDescriptionsUninterruptibly(im, file, lang);
    }

    @Override
    public void saveComponentsAttributes(Set<IComponent> components, InventoryMeta im)
            throws InterruptedException {
        // The interruption check comes after the save, so an interrupt does not stop this write;
        // it only reports afterwards that one occurred.
        adaptee.saveComponentsAttributes(components, im);
        checkInterruption(IMessagesList.Messages.componentAttributesSaveInterrupted());
    }

    @Override
    public void saveComponentsAttributesUninterruptibly(Set<IComponent> components, InventoryMeta im) {
        adaptee.saveComponentsAttributesUninterruptibly(components, im);
    }

    @Override
    public void saveMeta(InventoryMeta im) {
        adaptee.saveMeta(im);
    }

    @Override
    public void saveDescriptions(InventoryMeta im, String lang) {
        adaptee.saveDescriptions(im, lang);
    }

    @Override
    public void saveComponentsSnapshot(Set<IComponent> components, InventoryMeta im)
            throws InterruptedException {
        adaptee.saveComponentsSnapshot(components, im);
    }

    @Override
    public void saveComponentsSnapshotUninterruptibly(Set<IComponent> components, InventoryMeta im) {
        adaptee.saveComponentsSnapshotUninterruptibly(components, im);
    }

    @Override
    public void saveInstallerComponentsSnapshot(List<IInstallerComponent> installerComponents, InventoryMeta meta)
            throws InterruptedException {
        adaptee.saveInstallerComponentsSnapshot(installerComponents, meta);
    }

    @Override
    public void saveInstallerComponentsSnapshotUninterruptibly(List<IInstallerComponent> installerComponents,
                                                               InventoryMeta meta) {
        adaptee.saveInstallerComponentsSnapshotUninterruptibly(installerComponents, meta);
    }

    @Override
    public void saveInstallerComponentsAttributes(List<IInstallerComponent> installerComponents, InventoryMeta meta)
            throws InterruptedException {
        adaptee.saveInstallerComponentsAttributes(installerComponents, meta);
    }

    @Override
    public void saveInstallerComponentsAttributesUninterruptibly(List<IInstallerComponent> installerComponents,
                                                                 InventoryMeta meta) {
        adaptee.saveInstallerComponentsAttributesUninterruptibly(installerComponents, meta);
    }

    @Override
    public void loadComponentSnapshot(InventoryMeta im, Path file) throws InterruptedException {
        // An absent components snapshot is treated as nothing to load rather than as an error.
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, true);
        checkInterruption(IMessagesList.Messages.componentsSnapshotLoadInterrupted());
        adaptee.loadComponentSnapshot(im, file);
    }

    @Override
    public void loadComponentSnapshotUninterruptibly(InventoryMeta im, Path file) {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, false);
        adaptee.loadComponentSnapshotUninterruptibly(im, file);
    }

    @Override
    public void loadComponentsAttributes(InventoryMeta im, Path file) throws InterruptedException {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, true);
        checkInterruption(IMessagesList.Messages.componentsAttributesLoadInterrupted());
        adaptee.loadComponentsAttributes(im, file);
    }

    @Override
    public void loadComponentsAttributesUninterruptibly(InventoryMeta im, Path file) {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, false);
        adaptee.loadComponentsAttributesUninterruptibly(im, file);
    }

    @Override
    public void saveProductsSnapshot(Set<IProduct> products, Path file) throws InterruptedException {
        adaptee.saveProductsSnapshot(products, file);
    }

    @Override
    public void saveProductsSnapshotUninterruptibly(Set<IProduct> products, Path file) {
        adaptee.saveProductsSnapshotUninterruptibly(products, file);
    }

    @Override
    public void loadProductsSnapshot(InventoryMeta im, Path file) throws InterruptedException {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, true);
        checkInterruption(IMessagesList.Messages.productSnapshotLoadInterrupted());
        adaptee.loadProductsSnapshot(im, file);
    }

    @Override
    public void loadProductsSnapshotUninterruptibly(InventoryMeta im, Path file) {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, false);
        adaptee.loadProductsSnapshotUninterruptibly(im, file);
    }

    @Override
    public void saveInventorySnapshot(Map<Path, String> sha1s, InventoryVersion iv) {
        adaptee.saveInventorySnapshot(sha1s, iv);
    }

    @Override
    public void loadInventorySnapshot(Path file, FilesSnapshot snapshot) {
        // Snapshot loading is refused because this wrapper depends on an already loaded snapshot
        // to check files.
        throw new UnsupportedOperationException("One cannot load snapshot via a Checking adapter");
    }

    /**
     * Compares a file's actual SHA1 with the one listed in the snapshot and throws on any
     * mismatch. Example: with versionRoot /inv/v1 and file /inv/v1/meta.xml, the lookup key is
     * "meta.xml". A file with no entry throws InventoryFileDoesNotExistException even if it exists
     * on disk. Access errors and other I/O errors become InventoryAccessDeniedException and
     * InventoryFileIoException.
     */
    private void checkSignature(Path file, boolean interruptible) {
        // No recorded sums means checking is off, so every file is accepted unverified.
        if (snapshot.isEmpty()) {
            return;
        }
        // Keys use the platform's own path separator, because the relative Path is turned into a
        // string with toString.
        String relativePath = versionRoot.relativize(file).toString();
        String sha1 = snapshot.getSha1(relativePath)
                .orElseThrow(() -> new InventoryFileDoesNotExistException(file));
        String actualSha1;
        try {
            if (interruptible) {
                actualSha1 = new FileDigester().digestFile(file);
            } else {
                actualSha1 = new FileDigester().digestFileUninterruptibly(file);
            }
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(file, e);
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag instead of throwing, and skips the comparison;
            // interruptible callers then throw through checkInterruption.
            Thread.currentThread().interrupt();
            return;
        } catch (IOException e) {
            throw new InventoryFileIoException(file, e);
        }
        // The comparison is exact string equality, so the digester output and the snapshot entries
        // must share the same text format, such as letter case.
        if (!actualSha1.equals(sha1)) {
            throw new InventoryFileCorruptedException(file, actualSha1, sha1);
        }
    }

    /**
     * Thread.interrupted clears the flag as it reads it, so the thrown exception replaces the flag
     * as the signal to callers.
     */
    private void checkInterruption(String message) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException(message);
        }
    }
}
