/*
 * Manages a versioned inventory on disk: each version lives in a numbered directory under a root,
 * inventory.loc points at the root and the current version, and inventory.lock guards changes
 * across processes. A change runs as lock, createNewVersion, edits on the returned version,
 * commitNewVersion or rollbackNewVersion, then unlock; commit and activate rewrite inventory.loc
 * and send listeners a diff from the old current version. Locking pairs an in-process
 * ReentrantLock with an OS file lock that only the outermost lock and unlock take and release.
 * Version objects are cached by number so their loaded metadata is reused.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.io.FileUtil;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.IInventory;
import com._1c.packaging.inventory.IInventoryListener;
import com._1c.packaging.inventory.IInventoryMaintenance;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.InstallerFeature;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com._1c.packaging.inventory.InventoryLocationLockedException;
import com._1c.packaging.inventory.InventoryStructureException;
import com._1c.packaging.inventory.InventoryType;
import com._1c.packaging.inventory.InventoryVersionsDiff;
import com._1c.packaging.inventory.internal.yaml.YamlPersister;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The inventory kept in a store directory: inventory.loc names the root of the versions and the
 * current version, inventory.lock is held by the owner of the lock. Callers lock around a change;
 * the methods do not lock by themselves.
 */
public class Inventory implements IInventory, IInventoryMaintenance {

    private static final String LOCATION_FILE = "inventory.loc"; //$NON-NLS-1$
    private static final String LOCK_FILE = "inventory.lock"; //$NON-NLS-1$
    /**
     * Stamped on each new version when it is created.
     */
    private static final SemanticVersion METADATA_FORMAT_VERSION = SemanticVersion.fromString("1.0.0"); //$NON-NLS-1$

    /**
     * The lock files that an Inventory of this JVM holds: closing any other channel on one of them
     * would drop the JVM's lock on it.
     */
    private static final Set<Path> HELD_LOCK_FILES = ConcurrentHashMap.newKeySet();

    private final Path inventoryStore;
    private final InventoryType type;
    private final IEnvironment env;
    private final String createdBy;
    /**
     * Reads and writes all inventory files, and is handed to each InventoryVersion this class
     * builds.
     */
    private final IPersister persister = new YamlPersister();
    /**
     * Serializes the threads of this JVM on this instance; the file lock covers other processes
     * and other instances.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification is iterating.
     */
    private final List<IInventoryListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Caches version objects by number; filled by version() and by finishCommit().
     */
    private final Map<Integer, InventoryVersion> versions = new HashMap<>();

    /**
     * Both are non-null only while this instance holds the file lock, that is between the
     * outermost lock and its unlock.
     */
    private FileChannel lockChannel;
    private FileLock fileLock;
    /**
     * The uncommitted version being built, or null; at most one exists at a time.
     */
    private InventoryVersion editingVersion;

    public Inventory(Path inventoryStore, InventoryType type, IEnvironment env, String createdBy) {
        Preconditions.checkArgument(inventoryStore != null, "inventoryStore must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(type != null, "type must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(env != null, "env must not be null"); //$NON-NLS-1$
        // Made absolute and normalized so one store always gives the same lock file key in
        // HELD_LOCK_FILES, e.g. "store" and "./store" resolve alike.
        this.inventoryStore = inventoryStore.toAbsolutePath().normalize();
        this.type = type;
        this.env = env;
        this.createdBy = createdBy;
    }

    @Nonnull
    @Override
    public List<IInventoryVersion> getVersions() {
        // Committed versions come in ascending number order because committedVersions is a
        // TreeMap; directories without inventory-list.yml are left out.
        return Collections.unmodifiableList(committedVersions().keySet().stream()
                .map(this::version).collect(Collectors.toList()));
    }

    @Nullable
    @Override
    public IInventoryVersion getCurrentVersion() {
        // Without inventory.loc no version is current; the file is read anew on each call.
        if (!Files.exists(inventoryStore.resolve(LOCATION_FILE))) {
            return null;
        }
        return version(persister.loadInventoryLocation(inventoryStore).getVersion());
    }

    @Nullable
    @Override
    public IInventoryVersion getPreviousVersion() {
        IInventoryVersion current = getCurrentVersion();
        if (current == null) {
            return null;
        }
        // lowerEntry picks the highest committed number below the current one, so with committed
        // 2, 3 and 5 and current 5 the previous is 3, not 4.
        Map.Entry<Integer, Path> previous = committedVersions().lowerEntry(current.getNumber());
        return previous != null ? version(previous.getKey()) : null;
    }

    @Override
    public void activate(IInventoryVersion newVersion) {
        Preconditions.checkArgument(newVersion != null, "newVersion must not be null"); //$NON-NLS-1$
        // The old current version is read before inventory.loc is rewritten, so listeners get the
        // diff from it to the new one.
        IInventoryVersion old = getCurrentVersion();
        saveLocation(newVersion.getNumber());
        notifyListeners(old, newVersion);
    }

    @Override
    public void lock(long timeout, TimeUnit unit) throws InterruptedException {
        if (!tryLock(timeout, unit)) {
            throw new InventoryLocationLockedException(inventoryStore.resolve(LOCK_FILE));
        }
    }

    @Override
    public void lock() {
        // The in-process lock is taken first; the file lock is then polled every 50 ms, ignoring
        // interrupts, until it is free.
        lock.lock();
        try {
            while (!lockFile()) {
                Uninterruptibles.sleepUninterruptibly(50, TimeUnit.MILLISECONDS);
            }
        } catch (RuntimeException e) {
            // On failure the hold taken above is given back so the ReentrantLock is not left held.
            lock.unlock();
            throw e;
        }
    }

    @Override
    public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
        // The deadline is fixed before waiting on the in-process lock, so both stages share one
        // timeout: with 200 ms given and 150 ms spent in lock.tryLock, 50 ms remain for the file
        // lock.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        if (!lock.tryLock(timeout, unit)) {
            return false;
        }
        try {
            while (!lockFile()) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    lock.unlock();
                    return false;
                }
                // Sleeps at most 50 ms, and never past the deadline, before the next attempt.
                TimeUnit.NANOSECONDS.sleep(Math.min(left, TimeUnit.MILLISECONDS.toNanos(50)));
            }
            return true;
        } catch (InterruptedException | RuntimeException e) {
            // Gives back the in-process hold on interruption or error so a failed attempt leaves
            // nothing locked.
            lock.unlock();
            throw e;
        }
    }

    @Override
    public boolean tryLock() {
        // One attempt at each lock, with no waiting.
        if (!lock.tryLock()) {
            return false;
        }
        try {
            if (!lockFile()) {
                lock.unlock();
                return false;
            }
            return true;
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
    }

    @Override
    public void unlock() {
        // Only the outermost unlock, at hold count 1, releases the file lock and closes its
        // channel; nested unlocks just drop one hold.
        if (lock.getHoldCount() == 1) {
            try {
                fileLock.release();
                lockChannel.close();
            } catch (IOException e) {
                throw new InventoryFileIoException(inventoryStore.resolve(LOCK_FILE), e);
            } finally {
                // Runs even when release or close throws, so the fields, the JVM-wide claim and
                // the in-process lock are cleared in every case.
                fileLock = null;
                lockChannel = null;
                HELD_LOCK_FILES.remove(inventoryStore.resolve(LOCK_FILE));
                lock.unlock();
            }
        } else {
            lock.unlock();
        }
    }

    @Override
    public InventoryVersion createNewVersion(@Nullable IInventoryVersion baseVersion)
            throws InterruptedException {
        // Only one uncommitted version may exist; it must be committed or rolled back before the
        // next.
        Preconditions.checkState(editingVersion == null, "A new version is already being created"); //$NON-NLS-1$
        if (baseVersion != null) {
            // A base written with features this installer does not support is refused, and the
            // message lists the unsupported feature names separated by commas.
            Set<InstallerFeature> features = baseVersion.getMetadata().getFeatures();
            if (!InstallerFeature.getSupportedFeatures().containsAll(features)) {
                String unsupported = features.stream()
                        .filter(f -> !InstallerFeature.getSupportedFeatures().contains(f))
                        .map(InstallerFeature::getName)
                        .collect(Collectors.joining(", ")); //$NON-NLS-1$
                throw new InventoryStructureException(
                        IMessagesList.Messages.cannotCreateInventoryVersionFeaturesMismatch(unsupported));
            }
        }
        Path root = getRoot();
        // The new number is one above the highest numbered directory, committed or not, so a
        // leftover directory's number is not reused; with no version directories it is 1.
        int number = listVersionDirs(root).keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        InventoryVersion version = new InventoryVersion(number, root.resolve(String.valueOf(number)), persister, env);
        try {
            Files.createDirectories(version.getComponentsDir());
            if (baseVersion == null) {
                // Without a base the version starts empty, with products kept in the store's
                // products directory.
                version.setMetadata(new InventoryMeta(version, inventoryStore.resolve("products"), env, //$NON-NLS-1$
                        InstallerFeature.getSupportedFeatures()));
            } else {
                Path basePath = ((InventoryVersion) baseVersion).getPath();
                // With a base, data items are copied as files and the metadata is read from the
                // base's directory, checked against the base's inventory-list.yml; the new
                // directory gets its metadata files only on save.
                copyComponentDataItems(((InventoryVersion) baseVersion).getComponentsDir(), version.getComponentsDir());
                version.load(basePath, true);
            }
        } catch (InterruptedException e) {
            // An interrupted creation removes the half-built directory and rethrows with a
            // localized message and the original as cause.
            deleteDir(version.getPath());
            InterruptedException ie = new InterruptedException(IMessagesList.Messages.newVersionCreationInterrupted());
            ie.initCause(e);
            throw ie;
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(version.getPath(), e);
        } catch (IOException e) {
            throw new InventoryFileIoException(version.getPath(), e);
        }
        InventoryMeta meta = version.getMutableMetadata();
        // These stamps overwrite whatever was loaded from the base, so the new version records
        // this creator and the features this installer supports.
        meta.setMetadataFormatVersion(METADATA_FORMAT_VERSION);
        meta.setCreatedAt(ZonedDateTime.now());
        meta.setCreatedBy(createdBy);
        meta.setFeatures(InstallerFeature.getSupportedFeatures());
        // Set only after creation fully succeeded, so a failure leaves no editing version behind.
        editingVersion = version;
        return version;
    }

    @Override
    public void commitNewVersion() throws InterruptedException {
        Preconditions.checkState(editingVersion != null, "No new version is being created"); //$NON-NLS-1$
        try {
            // Thread.interrupted checks and clears the flag after save, so an interrupt that save
            // did not act on still aborts the commit before inventory.loc moves.
            editingVersion.save();
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        } catch (InterruptedException e) {
            // On interruption editingVersion stays set, so the caller can still roll it back.
            InterruptedException ie = new InterruptedException(IMessagesList.Messages.newVersionCommitInterrupted());
            ie.initCause(e);
            throw ie;
        }
        finishCommit();
    }

    @Override
    public void commitNewVersionUninterruptibly() {
        Preconditions.checkState(editingVersion != null, "No new version is being created"); //$NON-NLS-1$
        editingVersion.saveUninterruptibly();
        finishCommit();
    }

    @Override
    public void rollbackNewVersion() {
        Preconditions.checkState(editingVersion != null, "No new version is being created"); //$NON-NLS-1$
        // Deletes the whole uncommitted directory; if deletion throws, editingVersion stays set.
        deleteDir(editingVersion.getPath());
        editingVersion = null;
    }

    @Nullable
    @Override
    public IMutableInventoryVersion getEditingVersion() {
        return editingVersion;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public void addListener(IInventoryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IInventoryListener listener) {
        listeners.remove(listener);
    }

    @Nonnull
    @Override
    public IInventoryMaintenance getMaintenance() {
        return this;
    }

    @Nonnull
    @Override
    public Map<Integer, Path> findVersionsDirs(List<Integer> outdatedVersionNumbers) {
        // Requested numbers with no directory on disk drop out; uncommitted directories are
        // included.
        Map<Integer, Path> dirs = listVersionDirs(getRoot());
        dirs.keySet().retainAll(outdatedVersionNumbers);
        return dirs;
    }

    private void finishCommit() {
        // Read before inventory.loc is rewritten, to build the diff for the listeners.
        IInventoryVersion old = getCurrentVersion();
        InventoryVersion committed = editingVersion;
        saveLocation(committed.getNumber());
        // Caches the committed object so version() serves it with its metadata already loaded.
        versions.put(committed.getNumber(), committed);
        // Cleared before listeners run, so a listener may start a new version.
        editingVersion = null;
        notifyListeners(old, committed);
    }

    private void notifyListeners(@Nullable IInventoryVersion old, IInventoryVersion current) {
        // The diff is built only when someone listens.
        if (!listeners.isEmpty()) {
            InventoryVersionsDiff diff = InventoryVersionsDiff.create(old, current);
            listeners.forEach(l -> l.inventoryChanged(diff));
        }
    }

    private void saveLocation(int number) {
        InventoryLocation location = new InventoryLocation();
        // Keeps the root currently recorded, or the store when nothing is recorded yet, so only
        // the version number changes.
        location.setRootPath(getRoot());
        location.setVersion(number);
        persister.saveInventoryLocationTransactionally(inventoryStore, location);
    }

    /**
     * @return the root of the versions: the one inventory.loc names, else the store itself
     */
    private Path getRoot() {
        if (!Files.exists(inventoryStore.resolve(LOCATION_FILE))) {
            return inventoryStore;
        }
        return persister.loadInventoryLocation(inventoryStore).getRootPath();
    }

    private InventoryVersion version(int number) {
        // The directory need not exist yet; the object reads its metadata only when asked.
        return versions.computeIfAbsent(number,
                n -> new InventoryVersion(n, getRoot().resolve(String.valueOf(n)), persister, env));
    }

    /**
     * @return the committed versions (those with inventory-list.yml) by number
     */
    private TreeMap<Integer, Path> committedVersions() {
        TreeMap<Integer, Path> dirs = listVersionDirs(getRoot());
        // Only directories holding inventory-list.yml count; save writes that file last, so a
        // half-saved version is left out.
        dirs.values().removeIf(d -> !Files.exists(d.resolve(InventoryVersion.SNAPSHOT_FILE)));
        return dirs;
    }

    private static TreeMap<Integer, Path> listVersionDirs(Path root) {
        TreeMap<Integer, Path> dirs = new TreeMap<>();
        if (!Files.isDirectory(root)) {
            return dirs;
        }
        try (Stream<Path> files = Files.list(root)) {
            // Only directories named as positive decimal numbers without a leading zero count:
            // "12" does, while "012", "0" and "tmp" do not.
            files.filter(Files::isDirectory)
                    .filter(d -> d.getFileName().toString().matches("[1-9][0-9]*")) //$NON-NLS-1$
                    .forEach(d -> dirs.put(Integer.valueOf(d.getFileName().toString()), d));
        } catch (IOException e) {
            throw new InventoryFileIoException(root, e);
        }
        return dirs;
    }

    /**
     * Copies the component data items, the base's components tree without the persister's files.
     */
    private static void copyComponentDataItems(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The persister's files at <id>/attributes.yml and <id>/snapshot.yml are skipped
                // because save writes them anew; everything else keeps its relative layout, e.g.
                // foo/data/a.bin lands at foo/data/a.bin in the new version.
                if (Files.isRegularFile(file) && !InventoryVersion.isComponentMetadataFile(from.relativize(file))) {
                    Path target = to.resolve(from.relativize(file).toString());
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target);
                }
            }
        }
    }

    private static void deleteDir(Path dir) {
        try {
            FileUtil.delete(dir, 50, 50L, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    /**
     * Takes the file lock unless this thread holds it already. A lock held by another process, or
     * by another Inventory of this JVM, counts as held; no channel is opened on the latter.
     */
    private boolean lockFile() {
        if (fileLock != null) {
            return true;
        }
        Path file = inventoryStore.resolve(LOCK_FILE);
        // The JVM-wide set is claimed first, so a second Inventory on the same store in this JVM
        // fails at once instead of calling FileChannel.tryLock, which throws
        // OverlappingFileLockException for a file this JVM already locks.
        if (!HELD_LOCK_FILES.add(file)) {
            return false;
        }
        try {
            Files.createDirectories(inventoryStore);
            // CREATE makes the lock file on first use.
            FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // A null result means another process holds the lock, and the channel is then closed.
            FileLock l = channel.tryLock();
            if (l != null) {
                lockChannel = channel;
                fileLock = l;
                return true;
            }
            channel.close();
            return false;
        } catch (IOException e) {
            throw new InventoryFileIoException(file, e);
        } finally {
            // The claim is dropped whenever the lock was not obtained, including when an exception
            // is thrown.
            if (fileLock == null) {
                HELD_LOCK_FILES.remove(file);
            }
        }
    }
}
