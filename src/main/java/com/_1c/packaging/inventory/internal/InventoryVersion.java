/*
 * Represents one numbered inventory version directory and moves its metadata between disk and an
 * InventoryMeta. Loading reads the version's inventory-list.yml into a FilesSnapshot and routes
 * every read through a CheckingPersister built from it, filling the meta from inventory.yml, the
 * per-locale description files, each component's attributes and snapshot, and the products
 * snapshot. Saving deletes inventory-list.yml and the old metadata files, writes them anew through
 * the persister, then digests every file and writes inventory-list.yml last. Each step comes in an
 * interruptible and an uninterruptible form chosen by a flag.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.digest.FileDigester;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileIoException;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * One version of the inventory, kept in the directory {@code <root>/<number>}. Its metadata is
 * loaded from the directory on first use and written back by {@link #save()}.
 */
public class InventoryVersion implements IMutableInventoryVersion {

    /**
     * Lists the SHA-1 of every other regular file in the version; Inventory treats a directory
     * holding it as committed.
     */
    static final String SNAPSHOT_FILE = "inventory-list.yml"; //$NON-NLS-1$

    private final int number;

    private final Path path;

    private final IPersister persister;

    private final IEnvironment env;

    /**
     * Set before loading starts, so that the loaders reach it through {@link #getMutableMetadata()};
     * null until loaded.
     */
    private InventoryMeta meta;

    /**
     * @param persister the plain persister; loading checks the files against the version's
     *                  inventory-list.yml on top of it
     */
    public InventoryVersion(int number, Path path, IPersister persister, IEnvironment env) {
        this.number = number;
        this.path = path;
        this.persister = persister;
        this.env = env;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Nonnull
    public Path getPath() {
        return path;
    }

    @Nonnull
    public Path getComponentsDir() {
        // Holds one subdirectory per component id, with the persister's files and the component's
        // data items.
        return path.resolve("installed").resolve("components"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Nonnull
    @Override
    public IInventoryMeta getMetadata() throws InterruptedException {
        // Loads on first call; a failed load leaves meta null, so the next call tries again.
        if (meta == null) {
            load(path, true);
        }
        return meta;
    }

    @Nonnull
    @Override
    public IInventoryMeta getMetadataUninterruptibly() {
        if (meta == null) {
            try {
                load(path, false);
            } catch (InterruptedException e) {
                // load declares InterruptedException for both modes, so the uninterruptible path
                // turns any such exception into an unchecked one.
                throw new IllegalStateException(e);
            }
        }
        return meta;
    }

    @Nonnull
    @Override
    public InventoryMeta getMutableMetadata() {
        // The cast holds because load always builds an InventoryMeta.
        return meta != null ? meta : (InventoryMeta) getMetadataUninterruptibly();
    }

    /**
     * Makes this an empty version with the given metadata.
     */
    void setMetadata(InventoryMeta meta) {
        this.meta = meta;
    }

    /**
     * Loads the metadata of this version from the files of the version in {@code dir}.
     */
    void load(Path dir, boolean interruptible) throws InterruptedException {
        // A directory without inventory-list.yml gets an empty snapshot.
        FilesSnapshot snapshot = new FilesSnapshot();
        if (Files.exists(dir.resolve(SNAPSHOT_FILE))) {
            persister.loadInventorySnapshot(dir.resolve(SNAPSHOT_FILE), snapshot);
        }
        // Every read below goes through the checking persister, which is given the snapshot and
        // the directory being read.
        IPersister checking = new CheckingPersister(persister, snapshot, dir);
        Path installed = dir.resolve("installed"); //$NON-NLS-1$
        // A fresh meta replaces any earlier one and starts with no features.
        meta = new InventoryMeta(this, dir, env, Collections.emptySet());
        boolean loaded = false;
        try {
            if (interruptible) {
                checking.loadMeta(meta, installed.resolve("inventory.yml")); //$NON-NLS-1$
                // Description files are read in file name order, keyed by locale.
                for (Map.Entry<String, Path> d : listDescriptions(installed).entrySet()) {
                    checking.loadDescriptions(meta, d.getValue(), d.getKey());
                }
                // Each component subdirectory, in name order, supplies its attributes and then its
                // snapshot.
                for (Path c : list(installed.resolve("components"))) { //$NON-NLS-1$
                    checking.loadComponentsAttributes(meta, c.resolve("attributes.yml")); //$NON-NLS-1$
                    checking.loadComponentSnapshot(meta, c.resolve("snapshot.yml")); //$NON-NLS-1$
                }
                checking.loadProductsSnapshot(meta, installed.resolve("products-snapshot.yml")); //$NON-NLS-1$
            } else {
                checking.loadMetaUninterruptibly(meta, installed.resolve("inventory.yml")); //$NON-NLS-1$
                for (Map.Entry<String, Path> d : listDescriptions(installed).entrySet()) {
                    checking.loadDescriptionsUninterruptibly(meta, d.getValue(), d.getKey());
                }
                for (Path c : list(installed.resolve("components"))) { //$NON-NLS-1$
                    checking.loadComponentsAttributesUninterruptibly(meta, c.resolve("attributes.yml")); //$NON-NLS-1$
                    checking.loadComponentSnapshotUninterruptibly(meta, c.resolve("snapshot.yml")); //$NON-NLS-1$
                }
                checking.loadProductsSnapshotUninterruptibly(meta, installed.resolve("products-snapshot.yml")); //$NON-NLS-1$
            }
            // Set only after every loader returned, so the finally block can tell success from
            // failure.
            loaded = true;
        } catch (InterruptedException e) {
            // Rethrown with a localized message and the original as cause.
            InterruptedException ie = new InterruptedException(IMessagesList.Messages.metadataExtractionInterrupted());
            ie.initCause(e);
            throw ie;
        } finally {
            if (!loaded) {
                // Any failure, checked or unchecked, discards the half-filled meta.
                meta = null;
            }
        }
    }

    /**
     * Writes the metadata into the version's directory, inventory-list.yml last.
     */
    void save() throws InterruptedException {
        save(true);
    }

    void saveUninterruptibly() {
        try {
            save(false);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void save(boolean interruptible) throws InterruptedException {
        // Loads the metadata first if it has not been loaded yet.
        InventoryMeta m = getMutableMetadata();
        Path installed = path.resolve("installed"); //$NON-NLS-1$
        // Groups components by id in encounter order; the set drops duplicates, and each group is
        // saved into its own directory.
        Map<String, Set<IComponent>> componentsById = m.componentsStream()
                .collect(Collectors.groupingBy(IComponent::getId, LinkedHashMap::new,
                        Collectors.toCollection(LinkedHashSet::new)));
        try {
            Files.createDirectories(installed.resolve("descriptions")); //$NON-NLS-1$
            // Removing inventory-list.yml first means a save that fails or is interrupted leaves
            // the directory uncommitted rather than carrying a stale list.
            Files.deleteIfExists(path.resolve(SNAPSHOT_FILE));
            // Clears the old metadata: under the components directory only the persister's files
            // go, so data items survive even when named .yml, while elsewhere every .yml file
            // goes; components/foo/attributes.yml is deleted, components/foo/data/x.yml is kept.
            for (Path file : walk(path)) {
                if (file.startsWith(getComponentsDir()) ? isComponentMetadataFile(getComponentsDir().relativize(file))
                        : file.toString().endsWith(".yml")) { //$NON-NLS-1$
                    Files.delete(file);
                }
            }
            // Component directories are created up front so the persister can write into them.
            for (String id : componentsById.keySet()) {
                Files.createDirectories(getComponentsDir().resolve(id));
            }
            if (!m.getInstallerComponents().isEmpty()) {
                // Installer components get their own directory named by the installer id.
                Files.createDirectories(getComponentsDir().resolve(IInstallerComponent.INSTALLER_ID));
            }
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(path, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(path, e);
        }
        persister.saveMeta(m);
        // Descriptions are saved only for the locales that were loaded.
        for (String locale : m.getLoadedLocales()) {
            persister.saveDescriptions(m, locale);
        }
        Set<IProduct> products = m.productsStream().collect(Collectors.toCollection(LinkedHashSet::new));
        Path productsSnapshot = installed.resolve("products-snapshot.yml"); //$NON-NLS-1$
        if (interruptible) {
            for (Set<IComponent> components : componentsById.values()) {
                persister.saveComponentsAttributes(components, m);
                persister.saveComponentsSnapshot(components, m);
            }
            if (!m.getInstallerComponents().isEmpty()) {
                persister.saveInstallerComponentsAttributes(m.getInstallerComponents(), m);
                persister.saveInstallerComponentsSnapshot(m.getInstallerComponents(), m);
            }
            persister.saveProductsSnapshot(products, productsSnapshot);
        } else {
            for (Set<IComponent> components : componentsById.values()) {
                persister.saveComponentsAttributesUninterruptibly(components, m);
                persister.saveComponentsSnapshotUninterruptibly(components, m);
            }
            if (!m.getInstallerComponents().isEmpty()) {
                persister.saveInstallerComponentsAttributesUninterruptibly(m.getInstallerComponents(), m);
                persister.saveInstallerComponentsSnapshotUninterruptibly(m.getInstallerComponents(), m);
            }
            persister.saveProductsSnapshotUninterruptibly(products, productsSnapshot);
        }
        // Digesting runs after every metadata file is written, so the list covers the new files;
        // walk returns them sorted, giving a stable order.
        Map<Path, String> sha1s = new LinkedHashMap<>();
        // Starts at the version directory so an error before the first file still names a path.
        Path current = path;
        try {
            FileDigester digester = new FileDigester();
            for (Path file : walk(path)) {
                current = file;
                sha1s.put(file, interruptible ? digester.digestFile(file) : digester.digestFileUninterruptibly(file));
            }
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(current, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(current, e);
        }
        // inventory-list.yml is written last, after every file it lists.
        persister.saveInventorySnapshot(sha1s, this);
    }

    /**
     * @param relative a file's path relative to the components directory
     * @return whether the persister writes the file ({@code <id>/attributes.yml} or {@code <id>/snapshot.yml}),
     *         as against a component data item
     */
    static boolean isComponentMetadataFile(Path relative) {
        // Matches only files two levels down whose last name is exactly attributes.yml or
        // snapshot.yml, since Path.endsWith compares whole name elements: foo/attributes.yml
        // matches, while foo/data/attributes.yml and foo/my-attributes.yml do not.
        return relative.getNameCount() == 2
                && (relative.endsWith("attributes.yml") || relative.endsWith("snapshot.yml")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return the regular files under {@code dir}, inventory-list.yml left out
     */
    private static List<Path> walk(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Sorted so the deletion and digest passes run in path order; inventory-list.yml is
            // left out so it never lists itself.
            return files.filter(Files::isRegularFile)
                    .filter(f -> !f.equals(dir.resolve(SNAPSHOT_FILE)))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    private static List<Path> list(Path dir) {
        // A missing directory yields no entries instead of an error.
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    /**
     * @return the descriptions files of the version by their locale
     */
    private static Map<String, Path> listDescriptions(Path installed) {
        Map<String, Path> result = new LinkedHashMap<>();
        Path dir = installed.resolve("descriptions"); //$NON-NLS-1$
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.sorted().forEach(f -> {
                    String name = f.getFileName().toString();
                    // A file named description_ru.yml is read for locale "ru"; other names in the
                    // directory are ignored.
                    if (name.startsWith("description_") && name.endsWith(".yml")) { //$NON-NLS-1$ //$NON-NLS-2$
                        result.put(name.substring("description_".length(), name.length() - ".yml".length()), f);
                    }
                });
            } catch (IOException e) {
                throw new InventoryFileIoException(dir, e);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "InventoryVersion [number=[" + number + "], path=[" + path + "]]";
    }
}
