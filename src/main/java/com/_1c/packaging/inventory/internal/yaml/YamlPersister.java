/*
 * Stores the package inventory model as YAML files and reads it back into an InventoryMeta. Each
 * load method reads a file as UTF-8 text, parses it with a SnakeYAML instance that keeps plain
 * scalars as strings, and walks the nested maps through the getRequired and getOptional helpers,
 * which turn missing or ill-typed values into inventory exceptions. Each save method builds
 * insertion-ordered maps and lists in the same layout, dumps them and writes the file. The
 * attribute, description and snapshot loaders look up entities that loadMeta creates, so loadMeta
 * has to run first; many operations come in interruptible and uninterruptible pairs.
 */
package com._1c.packaging.inventory.internal.yaml;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.digest.FileDigester;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.AttributeDoesNotExistException;
import com._1c.packaging.inventory.BrokenComponentDependencyException;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IDistro;
import com._1c.packaging.inventory.IDistroSource;
import com._1c.packaging.inventory.IFileMeta;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IMutableInstalledFilesContainer;
import com._1c.packaging.inventory.IMutableInstallerComponent;
import com._1c.packaging.inventory.IMutableMacosApplicationsContainer;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IMutableShortcutsContainer;
import com._1c.packaging.inventory.IMutableUriSchemesContainer;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InstallerFeature;
import com._1c.packaging.inventory.InvalidValueException;
import com._1c.packaging.inventory.InvalidVersionFormatException;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileFormatException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com._1c.packaging.inventory.InventoryFileIsEmptyException;
import com._1c.packaging.inventory.InventoryFileTooBigException;
import com._1c.packaging.inventory.InventoryLocationLockedException;
import com._1c.packaging.inventory.InventoryLocationReadInterruptedException;
import com._1c.packaging.inventory.InventoryStructureException;
import com._1c.packaging.inventory.PackageType;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.inventory.ServiceInfo;
import com._1c.packaging.inventory.internal.Component;
import com._1c.packaging.inventory.internal.Distro;
import com._1c.packaging.inventory.internal.DistroSource;
import com._1c.packaging.inventory.internal.FilesSnapshot;
import com._1c.packaging.inventory.internal.IPersister;
import com._1c.packaging.inventory.internal.InstallerComponent;
import com._1c.packaging.inventory.internal.InventoryLocation;
import com._1c.packaging.inventory.internal.InventoryMeta;
import com._1c.packaging.inventory.internal.InventoryVersion;
import com._1c.packaging.inventory.internal.LegacyFeature;
import com._1c.packaging.inventory.internal.Localization;
import com._1c.packaging.inventory.internal.Product;
import com._1c.packaging.inventory.internal.TransactionalFileWriter;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Holds no instance state: every call builds its own maps and its own Yaml object through
 * createYaml, so one call's parsing or dumping never touches another call's objects.
 */
public class YamlPersister implements IPersister {

    /**
     * Tags whose implicit resolvers createYaml suppresses. Without them a plain scalar such as
     * 1.0, true, 42 or an ISO timestamp loads as a String rather than a Double, Boolean, Integer
     * or Date, which is why every reader below goes through getRequiredString and parses the text
     * itself. The null tag is not listed, so an empty scalar still loads as null.
     */
    private static final List<String> NON_RESOLVED_TAGS = Arrays.asList(
            Tag.TIMESTAMP.getValue(),
            Tag.BOOL.getValue(),
            Tag.FLOAT.getValue(),
            Tag.INT.getValue(),
            Tag.STR.getValue()
    );
    private static final Logger LOGGER = LoggerFactory.getLogger(YamlPersister.class);
    /**
     * Keys used inside records. Several constants share the same text: NAME_FIELD,
     * RING_MODULE_NAME and SERVICE_NAME are all "name", and PATH_FIELD, SHORTCUT_PATH and
     * MACOS_APPLICATION_PATH are all "path"; renaming one of them changes only the records that
     * use that constant.
     */
    private static final String ID_FIELD = "id";
    private static final String VERSION_FIELD = "version";
    private static final String OS_FIELD = "os";
    private static final String ARCH_FIELD = "arch";
    private static final String TYPE_FIELD = "type";
    private static final String SHA1_FIELD = "sha1";
    private static final String MODIFIABLE_FIELD = "modifiable";
    private static final String NAME_FIELD = "name";
    private static final String COPYRIGHT_PERIOD_FIELD = "copyright-period";
    private static final String INCLUSION_TYPE_FIELD = "inclusion-type";
    private static final String PACKAGE_TYPE_FIELD = "package-type";
    private static final String SIZE_FIELD = "size";
    private static final String COMPONENT_GROUP_ID_FIELD = "group";
    private static final String OWN_SIZE_FIELD = "own-size";
    private static final String LOGO_IMAGE_PATH =  "logo-image-path";
    private static final String INSTALLED_AT_FIELD = "installed-at";
    private static final String REQUIRED_FIELD = "required";
    private static final String INVENTORY_ROOT_PATH_FIELD = "inventory-root-path";
    private static final String INVENTORY_VERSION_FIELD = "inventory-version";
    private static final String INVENTORY_LOCATION_STRUCT = "inventory-location";
    private static final String PRODUCTS_HOME_FIELD = "products-home";
    private static final String METADATA_FORMAT_VERSION_FIELD = "metadata-format-version";
    private static final String VERSION_CREATED_AT_FIELD = "version-created-at";
    private static final String VERSION_CREATED_BY_FIELD = "version-created-by";
    private static final String PATH_FIELD = "path";
    private static final String RING_MODULES_FIELD = "ring-modules";
    private static final String RING_MODULE_NAME = "name";
    private static final String RING_MODULE_FILE = "file";

    /**
     * Keys of nested maps and lists. Whether a map or a list is expected is decided by the reader
     * that uses the key, not by the suffix: DISTROS_STRUCT, for example, is read with
     * getRequiredMapsList and written as a list.
     */
    private static final String INVENTORY_STRUCT = "inventory";
    private static final String DISTROS_STRUCT = "distros";
    /**
     * Written by saveMeta with the legacy feature names, but loadMeta reads only
     * SUPPORTED_FEATURES_LIST.
     */
    private static final String LEGACY_FEATURES_LIST = "features";
    private static final String SUPPORTED_FEATURES_LIST = "supported_features";
    private static final String INSTALLER_STRUCT = "installer";
    private static final String INSTALLERS_LIST = "installers";
    private static final String SOURCE_STRUCT = "source";
    private static final String INVENTORY_DESCRIPTION_STRUCT = "inventory-description";
    private static final String ATTRIBUTES_LIST = "attributes";
    private static final String PATHS_LIST = "paths";
    private static final String PRODUCTS_LIST = "products";
    private static final String COMPONENTS_LIST = "components";
    private static final String DEPENDENCIES_LIST = "dependencies";
    private static final String DISTROS_DESCRIPTION_LIST = "distros-description";
    private static final String PRODUCTS_DESCRIPTION_LIST = "products-description";
    private static final String COMPONENTS_DESCRIPTION_LIST = "components-description";
    private static final String INVENTORY_COMPONENT_FILES_LIST = "inventory-component-files";
    private static final String INVENTORY_PRODUCTS_FILES_LIST = "inventory-products-files";
    private static final String FILES_LIST = "files";
    private static final String SERVICES_FIELD = "services";
    private static final String SERVICE_NAME = "name";
    private static final String SHORTCUTS_LIST = "shortcuts";
    private static final String SHORTCUT_KNOWN_FOLDER = "known-folder";
    private static final String SHORTCUT_PATH = "path";
    private static final String URI_SCHEMES_LIST = "uri-schemes";
    private static final String URI_SCHEME_PROTOCOL = "protocol";
    private static final String MACOS_APPLICATIONS_LIST = "macos-applications";
    private static final String MACOS_APPLICATION_PATH = "path";
    private static final String INVENTORY_LIST_LIST = "inventory-list";


    // 5 retries and 50 ms sleeping time => timeout 250 ms
    private static final int MAX_REPETITIONS_INVENTORY_LOCK_FILE_ATTEMPTS = 5;

    /**
     * Reads the fixed file inventory.loc inside the given directory, using the digest-checked read
     * so the text cannot change halfway through, and returns its root path and integer version.
     * The file has to contain an inventory-location map with both fields; a missing map or field
     * raises AttributeDoesNotExistException.
     */
    @Override
    @Nonnull
    public InventoryLocation loadInventoryLocation(Path inventoryLocDir)
            throws InventoryLocationLockedException, InventoryLocationReadInterruptedException,
            InventoryAccessDeniedException {
        // The file name must stay identical to the one passed to TransactionalFileWriter in
        // saveInventoryLocationTransactionally.
        Path inventoryLocFile = inventoryLocDir.resolve("inventory.loc");
        String content = readInventoryLocFileContent(inventoryLocFile);

        LOGGER.debug("before parsing YAML {}", inventoryLocFile);
        Map<String, Object> map = loadAsYamlMap(content, inventoryLocFile);
        LOGGER.debug("YAML parsed");

        Map<String, Object> inventoryLoc = getRequiredMap(inventoryLocFile, map, INVENTORY_LOCATION_STRUCT);

        InventoryLocation ret = new InventoryLocation();
        ret.setRootPath(getRequiredPath(inventoryLocFile, inventoryLoc, INVENTORY_ROOT_PATH_FIELD));
        // The version was written as text, so it is parsed here: "3" gives 3, while "3.0" or
        // "three" raise InvalidValueException from getRequiredInt.
        ret.setVersion(getRequiredInt(inventoryLocFile, inventoryLoc, INVENTORY_VERSION_FIELD));
        return ret;
    }

    /**
     * Writes inventory.loc through TransactionalFileWriter, so the file is replaced as a whole
     * rather than rewritten in place as saveYamlToFile does for the other files.
     */
    @Override
    public void saveInventoryLocationTransactionally(Path inventoryLocDir, InventoryLocation il) {
        LOGGER.debug("before serializing YAML inventory.loc");
        Map<String, Object> map = new LinkedHashMap<>();

        LinkedHashMap<Object, Object> inventoryLoc = new LinkedHashMap<>();
        map.put(INVENTORY_LOCATION_STRUCT, inventoryLoc);

        // Stored absolute and normalized, so a relative root such as data/../inv resolved against
        // the working directory /opt is written as /opt/inv and later reads do not depend on the
        // reader's working directory.
        inventoryLoc.put(INVENTORY_ROOT_PATH_FIELD, il.getRootPath().toAbsolutePath().normalize().toString());
        // Written as a string; on load getRequiredInt parses it back.
        inventoryLoc.put(INVENTORY_VERSION_FIELD, String.valueOf(il.getVersion()));

        LOGGER.debug("before saving YAML inventory.loc");
        String yaml = createYaml().dump(map);
        LOGGER.debug("YAML saved");

        // Atomic save
        TransactionalFileWriter tfr = TransactionalFileWriter.createFileForWriting(inventoryLocDir, "inventory.loc", yaml);
        // AccessDeniedException is a subclass of IOException, so it has to be caught first to get
        // its own exception type.
        try {
            tfr.write();
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(inventoryLocDir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(inventoryLocDir, e);
        }
    }

    /**
     * Parses inventory.yml into the given meta: header fields, features, installer components,
     * then distros with their products and components, then dependencies between those components.
     * A missing file raises InventoryFileIsEmptyException because readFileContent returns null
     * only when the file does not exist; an existing empty file raises the same exception from
     * inside readFileContent.
     */
    @Override
    public void loadMeta(InventoryMeta im, Path file) {
        // The 100 000 000 byte limit only produces a warning in readFileContent; the file is still
        // read.
        String content = readFileContent(file, 100_000_000);
        if (content == null) {
            throw new InventoryFileIsEmptyException(file);
        }

        LOGGER.debug("before parsing YAML {}", file);
        Map<String, Object> map = loadAsYamlMap(content, file);
        LOGGER.debug("YAML parsed");

        Map<String, Object> inventory = getRequiredMap(file, map, INVENTORY_STRUCT);

        Path productsHomePath = getRequiredPath(file, inventory, PRODUCTS_HOME_FIELD);
        im.setProductsHome(productsHomePath);
        // Unlike the semantic versions read below, a malformed format version becomes
        // InvalidVersionFormatException via parseFormatVersion.
        SemanticVersion metadataFormatVersion = getRequiredFormatVersion(file, inventory, METADATA_FORMAT_VERSION_FIELD);
        im.setMetadataFormatVersion(metadataFormatVersion);

        // Parsed with ZonedDateTime.parse, which accepts the ISO offset form that saveMeta writes.
        ZonedDateTime createdAt = getRequiredDate(file, inventory, VERSION_CREATED_AT_FIELD);
        im.setCreatedAt(createdAt);

        String createdBy = getRequiredString(file, inventory, VERSION_CREATED_BY_FIELD);
        im.setCreatedBy(createdBy);

        // Only supported_features is read; the legacy "features" list that saveMeta also writes is
        // ignored here.
        Set<InstallerFeature> features = getOptionalFeatures(file, inventory);
        im.setFeatures(features);

        // Each entry of the optional installers list becomes an installer component; a missing key
        // leaves the meta without installers from this list.
        List<Map<String, Object>> installers = getOptionalMapsList(file, inventory, INSTALLERS_LIST);
        if (installers != null) {
            for (Map<String, Object> installer : installers) {
                SemanticVersion version = getRequiredSemanticVersion(file, installer, VERSION_FIELD);
                OsType os = getRequiredOs(file, installer);
                Architecture arch = getRequiredArch(file, installer);
                im.addInstallerComponent(version, os, arch);
            }
        }

        // The older single installer map is still honoured: its values are added as an installer
        // component and that component is then recorded as the compatibility installer, using the
        // version, os and arch read back from the returned object.
        Map<String, Object> installerMap = getOptionalMap(file, inventory, INSTALLER_STRUCT);
        if (installerMap != null) {
            SemanticVersion version = getRequiredSemanticVersion(file, installerMap, VERSION_FIELD);
            OsType os = getRequiredOs(file, installerMap);
            Architecture arch = getRequiredArch(file, installerMap);
            InstallerComponent installerComponent = im.addInstallerComponent(version, os, arch);
            im.setInstallerComponentForCompatibility(installerComponent.getVersion(), installerComponent.getOs(), installerComponent.getArch());
        }

        // Distros are required; "distros:" with no value loads as null and fails as missing, while
        // an empty list "[]" is accepted and adds nothing.
        List<Map<String, Object>> distros = getRequiredMapsList(file, inventory, DISTROS_STRUCT);
        for (Map<String, Object> distro : distros) {
            String id = getRequiredString(file, distro, ID_FIELD);
            SemanticVersion version = getRequiredSemanticVersion(file, distro, VERSION_FIELD);
            OsType os = getRequiredOs(file, distro);
            Architecture arch = getRequiredArch(file, distro);
            Distro d = im.addDistro(new DistroKey(id, version, os, arch));

            // The optional source falls back to SourceType.FILE when its type is missing, empty or
            // unknown, and its path is null when missing or empty.
            Map<String, Object> source = getOptionalMap(file, distro, SOURCE_STRUCT);
            if (source != null) {
                IDistroSource.SourceType sourceType = getOptionalDistroSourceType(file, source);
                String path = getOptionalString(file, source, PATH_FIELD);
                d.setSource(DistroSource.of(sourceType, path));
            }

            // The loop variables id, version, os and arch are reused for products and components,
            // so after these loops they no longer hold the distro's values.
            List<Map<String, Object>> products = getRequiredMapsList(file, distro, PRODUCTS_LIST);
            for (Map<String, Object> product : products) {
                id = getRequiredString(file, product, ID_FIELD);
                version = getRequiredSemanticVersion(file, product, VERSION_FIELD);
                os = getRequiredOs(file, product);
                arch = getRequiredArch(file, product);
                String cp = getRequiredString(file, product, COPYRIGHT_PERIOD_FIELD);
                String productSize = getRequiredString(file, product, OWN_SIZE_FIELD);
                IMutableProduct.IRequiredAttributes pattributes = IMutableProduct.attributesBuilder()
                        .copyrightPeriod(cp)
                        .ownSize(productSize)
                        .installedAt(getRequiredDate(file, product, INSTALLED_AT_FIELD))
                        .build();
                Product p = d.addProduct(new ProductKey(id, version, os, arch), pattributes);
                // Null when the key is missing or empty, matching saveMeta, which omits an empty
                // logo path.
                p.setLogoImagePath(getOptionalString(file, product, LOGO_IMAGE_PATH));

                List<Map<String, Object>> components = getRequiredMapsList(file, product, COMPONENTS_LIST);
                // The first pass only creates components so that the second pass can link a
                // dependency listed after its dependant, e.g. A depending on B where B appears
                // later in the same product.
                for (Map<String, Object> component : components) { // first components then dependencies
                    id = getRequiredString(file, component, ID_FIELD);
                    version = getRequiredSemanticVersion(file, component, VERSION_FIELD);
                    os = getRequiredOs(file, component);
                    arch = getRequiredArch(file, component);
                    InclusionType inclusionType = getRequiredInclusionType(file, component);
                    PackageType packageType = getOptionalPackageType(file, component);
                    // "true" in any letter case gives true; any other text, such as "yes", gives
                    // false.
                    boolean required = getRequiredBoolean(file, component, REQUIRED_FIELD);
                    // Text such as the one written by ByteSize.toString is parsed by
                    // ByteSize.fromString; unparseable text raises InvalidValueException.
                    ByteSize size = getRequiredSize(file, component);
                    String group = getOptionalString(file, component, COMPONENT_GROUP_ID_FIELD);

                    IMutableComponent.IRequiredAttributes attributes = IMutableComponent.attributesBuilder()
                            .inclusionType(inclusionType)
                            .packageType(packageType)
                            .required(required)
                            .size(size)
                            .build();
                    Component cmp = p.addComponent(new ComponentKey(id, version, os, arch), attributes);
                    cmp.setGroupName(group);
                }

                // The key is rebuilt from the same map, so the lookup always hits the component
                // created in the first pass; the precondition only guards that invariant.
                for (Map<String, Object> component : components) { // then dependencies
                    id = getRequiredString(file, component, ID_FIELD);
                    version = getRequiredSemanticVersion(file, component, VERSION_FIELD);
                    os = getRequiredOs(file, component);
                    arch = getRequiredArch(file, component);
                    Optional<IComponent> oc = p.findComponent(new ComponentKey(id, version, os, arch));
                    Preconditions.checkArgument(oc.isPresent(), "Programmer error: c can not be null");

                    // Dependencies are optional per component; saveMeta omits the key when there
                    // are none.
                    List<Map<String, Object>> dependencies = getOptionalMapsList(file, component, DEPENDENCIES_LIST);
                    if (dependencies != null) {
                        for (Map<String, Object> dependency : dependencies) {
                            String dId = getRequiredString(file, dependency, ID_FIELD);
                            SemanticVersion dVersion = getRequiredSemanticVersion(file, dependency, VERSION_FIELD);
                            OsType dOs = getRequiredOs(file, dependency);
                            Architecture dArch = getRequiredArch(file, dependency);
                            // Dependencies are resolved only among components of the same product;
                            // one that points elsewhere, or at a key not listed, raises
                            // BrokenComponentDependencyException naming both the dependant and the
                            // missing dependency.
                            Optional<IComponent> odc = p.findComponent(new ComponentKey(dId, dVersion, dOs, dArch));
                            if (!odc.isPresent()) {
                                throw new BrokenComponentDependencyException(id, version, dId, dVersion);
                            }
                            ((Component) oc.get()).addDependencyIfAbsent((Component) odc.get());
                        }
                    }
                }
            }
        }
    }

    /**
     * loadMeta contains no interruption checks, so this variant behaves exactly like it.
     */
    @Override
    public void loadMetaUninterruptibly(InventoryMeta im, Path file) {
        loadMeta(im, file);
    }

    /**
     * Adds localized name, description, home URL, vendor and group name for one locale to distros,
     * products and components already in the meta. A missing file returns without registering the
     * locale. Entries whose keys are not in the meta are skipped together with everything nested
     * in them, so their nested lists are never validated.
     */
    @Override
    public void loadDescriptions(InventoryMeta im, Path file, String locale) {
        String content = readFileContent(file, 100_000_000);
        if (content == null) {
            return;
        }

        LOGGER.debug("before parsing YAML {}", file);
        Map<String, Object> map = loadAsYamlMap(content, file);
        LOGGER.debug("YAML parsed");

        // The file must contain an inventory-description map and, for every known distro, a
        // products-description list, and for every known product a components-description list;
        // saveDescriptions always writes those lists.
        Map<String, Object> inventoryDescription = getRequiredMap(file, map, INVENTORY_DESCRIPTION_STRUCT);

        List<Map<String, Object>> distros = getRequiredMapsList(file, inventoryDescription, DISTROS_DESCRIPTION_LIST);
        for (Map<String, Object> distro : distros) {
            String id = getRequiredString(file, distro, ID_FIELD);
            SemanticVersion version = getRequiredSemanticVersion(file, distro, VERSION_FIELD);
            OsType os = getRequiredOs(file, distro);
            Architecture arch = getRequiredArch(file, distro);

            Optional<IDistro> od = im.findDistro(new DistroKey(id, version, os, arch));
            if (od.isPresent()) {
                IDistro d = od.get();
                String name = getOptionalString(file, distro, NAME_FIELD);
                String description = getOptionalString(file, distro, "description");
                String homeUrl = getOptionalString(file, distro, "home-url");
                // Missing or empty values come back as null and are still passed to
                // addLocalization, so each of the four keys is recorded for this locale either
                // way.
                String vendor = getOptionalString(file, distro, "vendor");
                ((Distro) d).addLocalization(locale, "name", name);
                ((Distro) d).addLocalization(locale, "description", description);
                ((Distro) d).addLocalization(locale, "home-url", homeUrl);
                ((Distro) d).addLocalization(locale, "vendor", vendor);

                List<Map<String, Object>> products = getRequiredMapsList(file, distro, PRODUCTS_DESCRIPTION_LIST);
                for (Map<String, Object> product : products) {
                    id = getRequiredString(file, product, ID_FIELD);
                    version = getRequiredSemanticVersion(file, product, VERSION_FIELD);
                    os = getRequiredOs(file, product);
                    arch = getRequiredArch(file, product);
                    Optional<IProduct> op = d.findProduct(new ProductKey(id, version, os, arch));
                    if (op.isPresent()) {
                        IProduct p = op.get();
                        name = getOptionalString(file, product, NAME_FIELD);
                        description = getOptionalString(file, product, "description");
                        homeUrl = getOptionalString(file, product, "home-url");
                        vendor = getOptionalString(file, product, "vendor");
                        ((Product) p).addLocalization(locale, "name", name);
                        ((Product) p).addLocalization(locale, "description", description);
                        ((Product) p).addLocalization(locale, "home-url", homeUrl);
                        ((Product) p).addLocalization(locale, "vendor", vendor);

                        List<Map<String, Object>> components = getRequiredMapsList(file, product, COMPONENTS_DESCRIPTION_LIST);
                        for (Map<String, Object> component : components) {
                            id = getRequiredString(file, component, ID_FIELD);
                            version = getRequiredSemanticVersion(file, component, VERSION_FIELD);
                            os = getRequiredOs(file, component);
                            arch = getRequiredArch(file, component);
                            // Lookup is limited to the components of the matched product.
                            Optional<IComponent> oc = p.findComponent(new ComponentKey(id, version, os, arch));
                            if (oc.isPresent()) {
                                Component c = (Component) oc.get();
                                name = getOptionalString(file, component, NAME_FIELD);
                                description = getOptionalString(file, component, "description");
                                homeUrl = getOptionalString(file, component, "home-url");
                                vendor = getOptionalString(file, component, "vendor");
                                // Group name is read only for components; distros and products
                                // have no such key.
                                String groupName = getOptionalString(file, component, "group-name");
                                c.addLocalization(locale, "name", name);
                                c.addLocalization(locale, "description", description);
                                c.addLocalization(locale, "home-url", homeUrl);
                                c.addLocalization(locale, "vendor", vendor);
                                c.addLocalization(locale, "group-name", groupName);
                            }
                        }
                    }
                }
            }
        }

        // Registered only after the whole file is processed: an exception earlier leaves some
        // localizations already added but the locale unregistered.
        im.registerLocale(locale);
    }

    @Override
    public void loadDescriptionsUninterruptibly(InventoryMeta im, Path file, String lang) {
        loadDescriptions(im, file, lang);
    }

    /**
     * Reads attributes.yml content and, for each listed component, replaces its paths, ring
     * modules and services when the matching key is present. A missing file returns without
     * changes; keys absent from an entry leave that attribute of the component untouched.
     */
    @Override
    public void loadComponentsAttributes(InventoryMeta im, Path file) {
        String content = readFileContent(file, 100_000_000);
        if (content == null) {
            return;
        }

        LOGGER.debug("before parsing YAML {}", file);
        Map<String, Object> map = loadAsYamlMap(content, file);
        LOGGER.debug("YAML parsed");

        List<Map<String, Object>> components = getRequiredMapsList(file, map, ATTRIBUTES_LIST);
        for (Map<String, Object> component : components) {
            String id = getRequiredString(file, component, ID_FIELD);
            SemanticVersion version = getRequiredSemanticVersion(file, component, VERSION_FIELD);
            OsType os = getRequiredOs(file, component);
            Architecture arch = getRequiredArch(file, component);
            ComponentKey componentKey = new ComponentKey(id, version, os, arch);
            // Paths are applied to either a regular or an installer component, while ring modules
            // and services are looked up only among regular components; any lookup that finds
            // nothing fails with IllegalStateException.
            setPaths(file, component, im, componentKey);
            setRingModules(file, component, im, componentKey);
            setServices(file, component, im, componentKey);
        }
    }

    @Override
    public void loadComponentsAttributesUninterruptibly(InventoryMeta im, Path file) {
        loadComponentsAttributes(im, file);
    }

    /**
     * The internal save returns early, without writing, when the thread is interrupted between
     * components; because isInterrupted does not clear the flag, checkInterruption then raises
     * InterruptedException. If the interrupt arrives after the last component, the file is written
     * and the exception is still raised.
     */
    @Override
    public void saveComponentsAttributes(Set<IComponent> components, InventoryMeta im) throws InterruptedException {
        saveComponentsAttributesInternal(components, im, true);
        checkInterruption(IMessagesList.Messages.componentsAttributesSaveInterrupted());
    }

    /**
     * Ignores the interrupt flag: every component is processed and the file is always written.
     */
    @Override
    public void saveComponentsAttributesUninterruptibly(Set<IComponent> components, InventoryMeta im) {
        saveComponentsAttributesInternal(components, im, false);
    }

    /**
     * Writes the inventory.yml layout that loadMeta reads, into installed/inventory.yml under the
     * meta's current version directory. Enum values are lower-cased with Locale.ROOT so the text
     * does not depend on the default locale, and the loaders upper-case them again with
     * Locale.ROOT before valueOf.
     */
    @Override
    public void saveMeta(InventoryMeta im) {
        LOGGER.debug("before serializing YAML inventory.yml");
        Map<String, Object> map = new LinkedHashMap<>();

        LinkedHashMap<Object, Object> inventory = new LinkedHashMap<>();
        map.put(INVENTORY_STRUCT, inventory);
        inventory.put(METADATA_FORMAT_VERSION_FIELD, im.getMetadataFormatVersion().toString());
        // ISO offset date-time text, which parseDate reads back with ZonedDateTime.parse.
        inventory.put(VERSION_CREATED_AT_FIELD, im.getCreatedAt().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        inventory.put(VERSION_CREATED_BY_FIELD, im.getCreatedBy());
        inventory.put(PRODUCTS_HOME_FIELD, im.getProductsHome().toString());
        // Only feature names are stored; the legacy list goes under "features" and the supported
        // list under "supported_features".
        ArrayList<String> legacyFeatures = im.getLegacyFeatures().stream().map(LegacyFeature::getName)
                .collect(Collectors.toCollection(ArrayList::new));
        inventory.put(LEGACY_FEATURES_LIST, legacyFeatures);
        ArrayList<String> supportedFeatures = im.getFeatures().stream().map(InstallerFeature::getName)
                .collect(Collectors.toCollection(ArrayList::new));
        inventory.put(SUPPORTED_FEATURES_LIST, supportedFeatures);
        List<Map<String, Object>> installersList = im.getInstallerComponents().stream().map((installerComponent) -> {
            Map<String, Object> installerMap = new LinkedHashMap<>();
            installerMap.put(VERSION_FIELD, installerComponent.getVersion().toString());
            installerMap.put(OS_FIELD, installerComponent.getOs().name().toLowerCase(Locale.ROOT));
            installerMap.put(ARCH_FIELD, installerComponent.getArch().getName().toLowerCase(Locale.ROOT));
            return installerMap;
        }).collect(Collectors.toCollection(ArrayList::new));
        // Both the installers list and the single compatibility map are written only when
        // installer components exist; putInstallerForCompatibility then requires the compatibility
        // installer to be set.
        if (!installersList.isEmpty()) {
            inventory.put(INSTALLERS_LIST, installersList);
            putInstallerForCompatibility(im, inventory);
        }

        // we must keep the order, both DIs and containers.
        List<Map<String, Object>> distros = new ArrayList<>();
        // The list is attached before it is filled; LinkedHashMap keeps insertion order, so keys
        // and entries appear in the output in the order they are put here.
        inventory.put(DISTROS_STRUCT, distros);
        for (IDistro distro : im.getDistros()) {
            Map<String, Object> d = new LinkedHashMap<>();
            distros.add(d);
            d.put(ID_FIELD, distro.getId());
            d.put(VERSION_FIELD, distro.getVersion().toString());
            d.put(OS_FIELD, distro.getOs().name().toLowerCase(Locale.ROOT));
            d.put(ARCH_FIELD, distro.getArch().getName().toLowerCase(Locale.ROOT));

            // Written only when a source exists; a null path is dumped as an empty scalar by
            // ConfigRepresentNull and read back as null by getOptionalString.
            if (distro.getSource() != null) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put(TYPE_FIELD, distro.getSource().getType().toString().toLowerCase(Locale.ROOT));
                s.put(PATH_FIELD, distro.getSource().getPath());
                d.put(SOURCE_STRUCT, s);
            }

            List<Map<String, Object>> products = new ArrayList<>();
            d.put(PRODUCTS_LIST, products);
            for (IProduct product : distro.getProducts()) {
                Map<String, Object> p = new LinkedHashMap<>();
                products.add(p);
                p.put(ID_FIELD, product.getId());
                p.put(VERSION_FIELD, product.getVersion().toString());
                p.put(OS_FIELD, product.getOs().name().toLowerCase(Locale.ROOT));
                p.put(ARCH_FIELD, product.getArch().getName().toLowerCase(Locale.ROOT));
                p.put(COPYRIGHT_PERIOD_FIELD, CopyrightPeriod.toRangeString(product.getCopyrightPeriod()));
                p.put(OWN_SIZE_FIELD, product.getOwnSize().toString());
                // Omitted when null or empty, matching the loader, which maps both a missing and
                // an empty value to null.
                if (!Strings.isNullOrEmpty(product.getLogoImagePath())) {
                    p.put(LOGO_IMAGE_PATH, product.getLogoImagePath());
                }
                p.put(INSTALLED_AT_FIELD, product.getInstalledAt().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));

                List<Map<String, Object>> components = new ArrayList<>();
                p.put(COMPONENTS_LIST, components);
                for (IComponent component : product.getComponents()) {
                    Map<String, Object> c = new LinkedHashMap<>();
                    components.add(c);
                    c.put(ID_FIELD, component.getId());
                    c.put(VERSION_FIELD, component.getVersion().toString());
                    c.put(OS_FIELD, component.getOs().name().toLowerCase(Locale.ROOT));
                    c.put(ARCH_FIELD, component.getArch().getName().toLowerCase(Locale.ROOT));
                    c.put(INCLUSION_TYPE_FIELD, component.getInclusionType().toString().toLowerCase(Locale.ROOT));
                    // Always written, although the loader tolerates its absence and then uses
                    // PackageType.PACKED.
                    c.put(PACKAGE_TYPE_FIELD, component.getPackageType().toString().toLowerCase(Locale.ROOT));
                    // Stored as "true" or "false" text and read back by getRequiredBoolean.
                    c.put(REQUIRED_FIELD, Boolean.toString(component.isRequired()));
                    c.put(SIZE_FIELD, component.getSize().toString());
                    // Written only when the component has a group id; the loader then calls
                    // setGroupName with null.
                    component.getGroupId().ifPresent((gn) -> c.put(COMPONENT_GROUP_ID_FIELD, gn));

                    // Each dependency is written as its id, version, os and arch only, which is
                    // exactly the key the loader resolves within the same product.
                    List<Map<String, Object>> dependencies = new ArrayList<>();
                    for (IComponent dep : component.getDependencies()) {
                        Map<String, Object> cd = new LinkedHashMap<>();
                        dependencies.add(cd);
                        cd.put(ID_FIELD, dep.getId());
                        cd.put(VERSION_FIELD, dep.getVersion().toString());
                        cd.put(OS_FIELD, dep.getOs().name().toLowerCase(Locale.ROOT));
                        cd.put(ARCH_FIELD, dep.getArch().getName().toLowerCase(Locale.ROOT));
                    }
                    if (!dependencies.isEmpty()) { // to not write out empty tags
                        c.put(DEPENDENCIES_LIST, dependencies);
                    }
                }
            }
        }

        LOGGER.debug("before saving YAML inventory.yml");
        String yaml = createYaml().dump(map);
        LOGGER.debug("YAML saved");
        InventoryVersion version = im.getVersion();
        Path file = version.getPath().resolve("installed").resolve("inventory.yml");
        saveYamlToFile(yaml, file);
    }

    /**
     * Adds the single installer map from the meta's compatibility installer. checkState raises
     * IllegalStateException when none is set, so saveMeta calls this only when at least one
     * installer component exists.
     */
    private void putInstallerForCompatibility(InventoryMeta im, LinkedHashMap<Object, Object> inventory) {
        IInstallerComponent suitableInstallerComponent = im.getInstallerComponentForCompatibility();
        Preconditions.checkState(suitableInstallerComponent != null);
        Map<String, Object> installerMap = new LinkedHashMap<>();
        installerMap.put(VERSION_FIELD, suitableInstallerComponent.getVersion().toString());
        installerMap.put(OS_FIELD, suitableInstallerComponent.getOs().name().toLowerCase(Locale.ROOT));
        installerMap.put(ARCH_FIELD, suitableInstallerComponent.getArch().getName().toLowerCase(Locale.ROOT));
        inventory.put(INSTALLER_STRUCT, installerMap);
    }

    /**
     * Writes one locale's texts to installed/descriptions/description_<locale>.yml under the
     * current version directory; for the locale "ru" the file is description_ru.yml. Every distro
     * and product is listed with its key and its required nested list even without texts, because
     * loadDescriptions needs those lists.
     */
    @Override
    public void saveDescriptions(InventoryMeta im, String locale) {
        Map<String, Object> map = new LinkedHashMap<>();
        LinkedHashMap<Object, Object> inventoryDescription = new LinkedHashMap<>();
        map.put(INVENTORY_DESCRIPTION_STRUCT, inventoryDescription);

        List<Map<String, Object>> distros = new ArrayList<>();
        inventoryDescription.put(DISTROS_DESCRIPTION_LIST, distros);
        for (IDistro distro : im.getDistros()) {
            Map<String, Object> d = new LinkedHashMap<>();
            distros.add(d);
            d.put(ID_FIELD, distro.getId());
            d.put(VERSION_FIELD, distro.getVersion().toString());
            d.put(OS_FIELD, distro.getOs().name().toLowerCase(Locale.ROOT));
            d.put(ARCH_FIELD, distro.getArch().getName().toLowerCase(Locale.ROOT));

            // Adds only the localized values present for this locale; with no localization the
            // entry keeps just its key.
            saveLocalizationAttrsForEntity(locale, d, ((Distro) distro).getLocalization());

            List<Map<String, Object>> products = new ArrayList<>();
            d.put(PRODUCTS_DESCRIPTION_LIST, products);
            for (IProduct product : distro.getProducts()) {
                Map<String, Object> p = new LinkedHashMap<>();
                products.add(p);
                p.put(ID_FIELD, product.getId());
                p.put(VERSION_FIELD, product.getVersion().toString());
                p.put(OS_FIELD, product.getOs().name().toLowerCase(Locale.ROOT));
                p.put(ARCH_FIELD, product.getArch().getName().toLowerCase(Locale.ROOT));

                saveLocalizationAttrsForEntity(locale, p, ((Product) product).getLocalization());

                List<Map<String, Object>> components = new ArrayList<>();
                p.put(COMPONENTS_DESCRIPTION_LIST, components);
                for (IComponent component : product.getComponents()) {
                    Localization localization = ((Component) component).getLocalization();
                    // Unlike distros and products, a component without a localization for this
                    // locale is left out entirely, which the loader accepts since it iterates only
                    // over listed components.
                    Map<String, String> lm = localization.getLocale(locale);
                    if (lm != null) {
                        Map<String, Object> c = new LinkedHashMap<>();
                        components.add(c);

                        c.put(ID_FIELD, component.getId());
                        c.put(VERSION_FIELD, component.getVersion().toString());
                        c.put(OS_FIELD, component.getOs().name().toLowerCase(Locale.ROOT));
                        c.put(ARCH_FIELD, component.getArch().getName().toLowerCase(Locale.ROOT));

                        saveLocalizationAttrsForEntity(locale, c, localization);
                    }
                }
            }
        }

        LOGGER.debug("before saving YAML description_" + locale + ".yml");
        String yaml = createYaml().dump(map);
        LOGGER.debug("YAML saved");
        InventoryVersion version = im.getVersion();
        // The locale is used verbatim in the file name, so it must be a string that is valid in a
        // file name.
        Path file = version.getPath().resolve("installed").resolve("descriptions").resolve("description_" + locale + ".yml");
        saveYamlToFile(yaml, file);
    }

    /**
     * The internal save checks the interrupt flag only between components and then returns without
     * writing; the flag stays set, so checkInterruption raises InterruptedException afterwards.
     */
    @Override
    public void saveComponentsSnapshot(Set<IComponent> components, InventoryMeta im) throws InterruptedException {
        saveComponentsSnapshotInternal(components, im, true);
        checkInterruption(IMessagesList.Messages.componentsSnapshotSaveInterrupted());
    }

    @Override
    public void saveComponentsSnapshotUninterruptibly(Set<IComponent> components, InventoryMeta im) {
        saveComponentsSnapshotInternal(components, im, false);
    }

    /**
     * When the file visitor is interrupted, the internal save restores the interrupt flag and
     * returns without writing, so checkInterruption here then raises InterruptedException.
     */
    @Override
    public void saveInstallerComponentsSnapshot(List<IInstallerComponent> installerComponents, InventoryMeta meta) throws InterruptedException {
        saveInstallerComponentSnapshotInternal(installerComponents, meta, true);
        checkInterruption(IMessagesList.Messages.installerComponentSnapshotSaveInterrupted());
    }

    @Override
    public void saveInstallerComponentsSnapshotUninterruptibly(List<IInstallerComponent> installerComponents, InventoryMeta meta) {
        saveInstallerComponentSnapshotInternal(installerComponents, meta, false);
    }

    /**
     * The internal save has no interruption checks; the flag is tested only after the file has
     * been written.
     */
    @Override
    public void saveInstallerComponentsAttributes(List<IInstallerComponent> installerComponents, InventoryMeta meta) throws InterruptedException {
        saveInstallerComponentsAttributesInternal(installerComponents, meta);
        checkInterruption(IMessagesList.Messages.installerComponentsAttributesSaveInterrupted());
    }

    @Override
    public void saveInstallerComponentsAttributesUninterruptibly(List<IInstallerComponent> installerComponents,
                                                                 InventoryMeta meta) {
        saveInstallerComponentsAttributesInternal(installerComponents, meta);
    }

    /**
     * Reads a component snapshot file and, for each entry, adds installed files, shortcuts, URI
     * schemes and macOS applications to the matching installer or regular component. A missing
     * file returns; entries whose key matches nothing are still parsed and checked but attach
     * nothing.
     */
    @Override
    public void loadComponentSnapshot(InventoryMeta im, Path file) {
        String content = readFileContent(file, 100_000_000);
        if (content == null) {
            return;
        }

        LOGGER.debug("before parsing YAML {}", file);
        Map<String, Object> map = loadAsYamlMap(content, file);
        LOGGER.debug("YAML parsed");

        List<Map<String, Object>> inventoryComponentFiles = getRequiredMapsList(file, map, INVENTORY_COMPONENT_FILES_LIST);
        for (Map<String, Object> ycomponent : inventoryComponentFiles) {
            String id = getRequiredString(file, ycomponent, ID_FIELD);
            SemanticVersion version = getRequiredSemanticVersion(file, ycomponent, VERSION_FIELD);
            OsType os = getRequiredOs(file, ycomponent);
            Architecture arch = getRequiredArch(file, ycomponent);
            ComponentKey componentKey = new ComponentKey(id, version, os, arch);
            loadComponentInstalledFiles(im, file, ycomponent, componentKey);
            loadComponentShortcuts(im, file, ycomponent, componentKey);
            loadComponentUriSchemes(im, file, ycomponent, componentKey);
            loadComponentMacosApplications(im, file, ycomponent, componentKey);
        }
        // At this point every entry of the file has been validated, including those that matched
        // no component.
        LOGGER.debug("YAML structures have been read into Inventory Meta");
    }

    @Override
    public void loadComponentSnapshotUninterruptibly(InventoryMeta im, Path file) {
        loadComponentSnapshot(im, file);
    }

    /**
     * Writes to the path the caller passes, unlike the component snapshots whose path is derived
     * from the inventory version.
     */
    @Override
    public void saveProductsSnapshot(Set<IProduct> products, Path file) throws InterruptedException {
        saveProductsSnapshotInternal(products, file, true);
        checkInterruption(IMessagesList.Messages.productSnapshotSaveInterrupted());
    }

    @Override
    public void saveProductsSnapshotUninterruptibly(Set<IProduct> products, Path file) {
        saveProductsSnapshotInternal(products, file, false);
    }

    /**
     * Reads a products snapshot and adds file, shortcut, URI scheme and macOS application records
     * to products already in the meta. A missing file returns without changes.
     */
    @Override
    public void loadProductsSnapshot(InventoryMeta im, Path file) throws InventoryStructureException {
        String content = readFileContent(file, 100_000_000);
        if (content == null) {
            return;
        }

        LOGGER.debug("before parsing YAML {}", file);
        Map<String, Object> map = loadAsYamlMap(content, file);
        LOGGER.debug("YAML parsed");

        List<Map<String, Object>> inventoryProductFiles = getRequiredMapsList(file, map, INVENTORY_PRODUCTS_FILES_LIST);
        for (Map<String, Object> yproduct : inventoryProductFiles) {
            String id = getRequiredString(file, yproduct, ID_FIELD);
            SemanticVersion version = getRequiredSemanticVersion(file, yproduct, VERSION_FIELD);
            OsType os = getRequiredOs(file, yproduct);
            Architecture arch = getRequiredArch(file, yproduct);
            // Matches on all four key parts against every product of every distro; an unknown
            // product yields an empty Optional, and its entries below are still validated but then
            // dropped.
            Optional<IProduct> product = im.productsStream().filter(p -> p.getId().equals(id)
                    && p.getVersion().equals(version)
                    && p.getOs().equals(os)
                    && p.getArch().equals(arch)).findAny();
            // The files list is required, while shortcuts, URI schemes and macOS applications are
            // optional; saveProductsSnapshotInternal always writes all four, possibly empty.
            List<Map<String, Object>> yfiles = getRequiredMapsList(file, yproduct, FILES_LIST);
            for (Map<String, Object> yfile : yfiles) {
                String name = getRequiredString(file, yfile, NAME_FIELD);
                String sha1 = getRequiredString(file, yfile, SHA1_FIELD);
                FileType type = getRequiredFileType(file, yfile);
                boolean modifiable = getRequiredBoolean(file, yfile, MODIFIABLE_FIELD);
                product.ifPresent(p -> ((IMutableProduct) p).addFileMeta(name, sha1, type, modifiable));
            }

            List<Map<String, Object>> yshortcuts = getOptionalMapsList(file, yproduct, SHORTCUTS_LIST);
            if (yshortcuts != null) {
                for (Map<String, Object> yshortcut : yshortcuts) {
                    String knownFolderAbsolutePath = getRequiredString(file, yshortcut, SHORTCUT_KNOWN_FOLDER);
                    String relativePath = getRequiredString(file, yshortcut, SHORTCUT_PATH);
                    product.ifPresent(p -> ((IMutableProduct) p).addShortcutFileMeta(knownFolderAbsolutePath, relativePath));
                }
            }

            List<Map<String, Object>> yuriSchemes = getOptionalMapsList(file, yproduct, URI_SCHEMES_LIST);
            if (yuriSchemes != null) {
                for (Map<String, Object> yuriScheme : yuriSchemes) {
                    String protocol = getRequiredString(file, yuriScheme, URI_SCHEME_PROTOCOL);
                    product.ifPresent(p -> ((IMutableProduct) p).addUriSchemeFileMeta(protocol));
                }
            }

            List<Map<String, Object>> ymacosApps = getOptionalMapsList(file, yproduct, MACOS_APPLICATIONS_LIST);
            if (ymacosApps != null) {
                for (Map<String, Object> ymacosApp : ymacosApps) {
                    String path = getRequiredString(file, ymacosApp, MACOS_APPLICATION_PATH);
                    product.ifPresent(p -> ((IMutableProduct) p).setMacosApplicationFileMeta(path));
                }
            }
        }
    }

    @Override
    public void loadProductsSnapshotUninterruptibly(InventoryMeta im, Path file) {
        loadProductsSnapshot(im, file);
    }

    /**
     * Writes inventory-list.yml in the version directory with one name and sha1 pair per file. An
     * empty map returns before anything is written, so no file is created or changed.
     */
    @Override
    public void saveInventorySnapshot(Map<Path, String> sha1s, InventoryVersion iv) {
        if (sha1s.isEmpty()) {
            return;
        }

        Path file = iv.getPath().resolve("inventory-list.yml");
        Map<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Object>> ylist = new ArrayList<>();
        map.put(INVENTORY_LIST_LIST, ylist);

        for (Map.Entry<Path, String> fileSha1 : sha1s.entrySet()) {
            Map<String, Object> yf = new LinkedHashMap<>();
            ylist.add(yf);
            // Names are stored relative to the version directory: with a version path /inv/v3, the
            // key /inv/v3/installed/inventory.yml becomes installed/inventory.yml.
            yf.put(NAME_FIELD, iv.getPath().relativize(fileSha1.getKey()).toString());
            yf.put(SHA1_FIELD, fileSha1.getValue());
        }

        LOGGER.debug("before saving YAML " + file);
        String yaml = createYaml().dump(map);
        LOGGER.debug("YAML saved");
        saveYamlToFile(yaml, file);
    }

    /**
     * Fills the snapshot with every name and sha1 pair listed in inventory-list.yml. Unlike the
     * other snapshot loaders, a missing file raises InventoryFileIsEmptyException instead of
     * returning.
     */
    @Override
    public void loadInventorySnapshot(Path file, FilesSnapshot snapshot) {
        String content = readFileContent(file, 100_000_000);
        if (content == null) {
            throw new InventoryFileIsEmptyException(file);
        }

        LOGGER.debug("before parsing YAML {}", file);
        Map<String, Object> map = loadAsYamlMap(content, file);
        LOGGER.debug("YAML parsed");

        List<Map<String, Object>> inventoryListFiles = getRequiredMapsList(file, map, INVENTORY_LIST_LIST);
        for (Map<String, Object> yfile : inventoryListFiles) {
            String name = getRequiredString(file, yfile, NAME_FIELD);
            String sha1 = getRequiredString(file, yfile, SHA1_FIELD);
            snapshot.set(name, sha1);
        }
    }

    // reads inventory.loc file.
    // guarantees that writer has not changed it when reading
    private String readInventoryLocFileContent(Path inventoryLocFile)
            throws InventoryAccessDeniedException, InventoryLocationLockedException, InventoryLocationReadInterruptedException {
        // Hashing the file before and after the read detects a writer that replaced it between the
        // two digests; equal digests mean the text just read matches a single version of the file.
        FileDigester digester = new FileDigester();
        // The absolute, normalized path is used for every read and in every exception message.
        Path path = inventoryLocFile.toAbsolutePath().normalize();
        // read and sha1 must be atomic
        for (int i = 0; i < MAX_REPETITIONS_INVENTORY_LOCK_FILE_ATTEMPTS; i++) {
            // Each attempt digests, reads at most a 10 000 byte file without failing on larger
            // ones, and digests again; a mismatch or an IOException leads to another attempt after
            // a pause.
            try {
                String oldDigest = digester.digestFile(path);
                String content = readFileContent(path, 10_000);
                String newDigest = digester.digestFile(path);
                if (oldDigest.equals(newDigest)) {
                    // Null content means readFileContent found no file at that moment; an existing
                    // empty file has already raised InventoryFileIsEmptyException inside it.
                    if (content == null) {
                        throw new InventoryFileIsEmptyException(path);
                    }
                    return content;
                }
            } catch (AccessDeniedException e) {
                // Access problems are not retried, since waiting would not change permissions.
                throw new InventoryAccessDeniedException(path, e);
            } catch (InterruptedException e) {
                // Restores the flag cleared by the thrown InterruptedException so callers further
                // up can still see the interruption.
                Thread.currentThread().interrupt();
                throw new InventoryLocationReadInterruptedException(path, e);
            } catch (IOException e) {
                // retry
                LOGGER.debug("Cannot read inventory file " + path, e);
            }
            // The pause also follows the last failed attempt, so five attempts give five 50 ms
            // pauses, about 250 ms, before the locked exception.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InventoryLocationReadInterruptedException(path, e);
            }
        }
        // inventory.loc locked since reading couldn't complete on the last attempt
        throw new InventoryLocationLockedException(path);
    }

    /**
     * Replaces the stored paths of the component with the given key when the entry has a paths
     * list. The installer id is routed to the installer component of that architecture, which must
     * also match the full key; any other id goes to the regular component. A key that matches
     * nothing raises IllegalStateException.
     */
    private void setPaths(Path file, Map<String, Object> component, InventoryMeta im, ComponentKey componentKey) {
        List<String> paths = getOptionalStringList(file, component, PATHS_LIST);
        if (paths != null) {
            if (!componentKey.getId().equals(IInstallerComponent.INSTALLER_ID)) {
                Optional<IMutableComponent> compOpt = im.componentsStream()
                        .filter(c -> c.getKey().equals(componentKey))
                        .map(IMutableComponent.class::cast)
                        .findAny();
                Preconditions.checkState(compOpt.isPresent(), "Not found component, key: %s", componentKey);

                // Paths.get accepts the forward slashes written by the save side on every
                // platform, so "bin/app" becomes a native path.
                List<Path> resolvedPaths = paths.stream()
                        .map(pathString -> Paths.get(pathString))
                        .collect(Collectors.toList());
                compOpt.get().setPaths(resolvedPaths);
            } else {
                Optional<IMutableInstallerComponent> installerComponent = im
                        .getMutableInstallerComponent(componentKey.getArchitecture())
                        .filter(c -> c.view().getKey().equals(componentKey));
                Preconditions.checkState(installerComponent.isPresent(), "Not found component, key: %s", componentKey);

                List<Path> resolvedPaths = paths.stream()
                        .map(pathString -> Paths.get(pathString))
                        .collect(Collectors.toList());
                installerComponent.get().setPaths(resolvedPaths);
            }
        }
    }

    /**
     * Turns each ring module into a name and file pair; backslashes in the file path become
     * forward slashes, so "lib\\mod.jar" is written as "lib/mod.jar" and reads back on any
     * platform.
     */
    private List<Map<String, Object>> convertRingModulesToMap(List<RingModuleInfo> ringModules) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (RingModuleInfo ringModule : ringModules) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(RING_MODULE_NAME, ringModule.getName());
            map.put(RING_MODULE_FILE, ringModule.getFile().toString().replace("\\", "/"));
            result.add(map);
        }
        return result;
    }

    /**
     * Replaces the ring module list of a regular component when the entry has ring-modules; name
     * and file are read by direct casts rather than the checked getters.
     */
    private void setRingModules(Path file, Map<String, Object> component, InventoryMeta im, ComponentKey componentKey) {
        List<Map<String, Object>> ringModulesList = getOptionalMapsList(file, component, RING_MODULES_FIELD);
        if (ringModulesList != null) {
            List<RingModuleInfo> ringModules = new ArrayList<>();
            for (Map<String, Object> ringModule : ringModulesList) {
                String moduleName = (String) ringModule.get(RING_MODULE_NAME);
                String modulePathStr = (String) ringModule.get(RING_MODULE_FILE);
                Path modulePath = Paths.get(modulePathStr);
                RingModuleInfo info = new RingModuleInfo(moduleName, modulePath);
                ringModules.add(info);
            }

            Optional<IMutableComponent> compOpt = im.componentsStream()
                    .filter(c -> c.getKey().equals(componentKey))
                    .map(IMutableComponent.class::cast)
                    .findAny();
            Preconditions.checkState(compOpt.isPresent(), "Not found component, key: %s", componentKey);

            compOpt.get().setRingModules(ringModules);
        }
    }

    /**
     * Only the service name is written for each service, which is all setServices reads back.
     */
    private List<Map<String, Object>> convertServicesToMap(List<ServiceInfo> services) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ServiceInfo service : services) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(SERVICE_NAME, service.getName());
            result.add(map);
        }
        return result;
    }

    /**
     * Replaces the services of a regular component when the entry lists them; a key that matches
     * no regular component raises IllegalStateException.
     */
    private void setServices(Path file, Map<String, Object> component, InventoryMeta im, ComponentKey componentKey) {
        List<Map<String, Object>> servicesList = getOptionalMapsList(file, component, SERVICES_FIELD);
        if (servicesList != null) {
            List<ServiceInfo> services = new ArrayList<>();
            for (Map<String, Object> service : servicesList) {
                String name = (String) service.get(SERVICE_NAME);
                services.add(new ServiceInfo(name));
            }
            Optional<IMutableComponent> compOpt = im.componentsStream()
                    .filter(c -> c.getKey().equals(componentKey))
                    .map(IMutableComponent.class::cast)
                    .findAny();
            Preconditions.checkState(compOpt.isPresent(), "Not found component, key: %s", componentKey);

            compOpt.get().setServices(services);
        }
    }

    /**
     * Writes the UTF-8 bytes over the file with Guava Files.write, replacing any previous content;
     * I/O failures become inventory exceptions, with access denial mapped separately.
     */
    private void saveYamlToFile(String yaml, Path file) {
        try {
            Files.write(yaml.getBytes(StandardCharsets.UTF_8), file.toFile());
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(file, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(file, e);
        }
    }

    /**
     * Returns null only when the file does not exist; an existing but empty file raises
     * InventoryFileIsEmptyException. A file larger than maxSize is logged as a warning and still
     * read whole.
     */
    @Nullable
    private String readFileContent(Path file, int maxSize) {
        if (!java.nio.file.Files.exists(file)) {
            return null;
        }
        try {
            long size = java.nio.file.Files.size(file);
            if (size > maxSize) {
                LOGGER.warn(InventoryFileTooBigException.getLocalizedErrorMessage(file, size));
            }

            // Guava reads the entire file as UTF-8 into one String.
            String content = Files.asCharSource(file.toFile(), StandardCharsets.UTF_8).read();
            if (content.isEmpty()) {
                throw new InventoryFileIsEmptyException(file);
            }
            return content;
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(file, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(file, e);
        }
    }

    /**
     * Copies the localized values of one locale into the target map, skipping null values so that
     * absent texts produce no keys; with no localization for the locale, nothing is added.
     */
    private void saveLocalizationAttrsForEntity(String locale, Map<String, Object> target, Localization localization) {
        Map<String, String> lm = localization.getLocale(locale);
        if (lm != null) {
            String v = lm.get("name");
            if (v != null) {
                target.put(NAME_FIELD, v);
            }
            v = lm.get("description");
            if (v != null) {
                target.put("description", v);
            }
            v = lm.get("home-url");
            if (v != null) {
                target.put("home-url", v);
            }
            v = lm.get("vendor");
            if (v != null) {
                target.put("vendor", v);
            }
            // Localized Component Group name
            v = lm.get("group-name");
            if (v != null) {
                target.put("group-name", v);
            }
        }
    }

    /**
     * Parses with a fresh Yaml and casts the root to a map. Any failure, whether invalid YAML or a
     * root that is a list or scalar and fails the cast, becomes InventoryFileFormatException with
     * a localized message naming the normalized path.
     */
    private Map<String, Object> loadAsYamlMap(String content, Path file) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> ret = (Map<String, Object>) createYaml().load(content);
            return ret;
        } catch (Exception e) {
            String msg = IMessagesList.Messages.invalidFileFormat(file.toAbsolutePath().normalize().toString());
            throw new InventoryFileFormatException(file, msg, e);
        }
    }

    /**
     * Collects the containers that should receive the file records: the installer component of the
     * key's architecture wrapped as a single-element list, or every regular component whose key
     * equals the given one. The required files list is parsed in full even when the container list
     * is empty.
     */
    private void loadComponentInstalledFiles(InventoryMeta im, Path file, Map<String, Object> ycomponent, ComponentKey componentKey)
    {
        final List<? extends IMutableInstalledFilesContainer> componentObjects;
        if (IInstallerComponent.INSTALLER_ID.equals(componentKey.getId())) {
            componentObjects = im
                    .getMutableInstallerComponent(componentKey.getArchitecture())
                    .map((ImmutableList::<IMutableInstalledFilesContainer>of))
                    .orElse(ImmutableList.of());
        } else {
            componentObjects = im.componentsStream()
                    .filter(c -> c.getKey().equals(componentKey))
                    .map(IMutableComponent.class::cast)
                    .collect(Collectors.toList());
        }
        List<Map<String, Object>> yfiles = getRequiredMapsList(file, ycomponent, FILES_LIST);
        for (Map<String, Object> yfile : yfiles) {
            String name = getRequiredString(file, yfile, NAME_FIELD);
            String sha1 = getRequiredString(file, yfile, SHA1_FIELD);
            FileType type = getRequiredFileType(file, yfile);
            boolean modifiable = getRequiredBoolean(file, yfile, MODIFIABLE_FIELD);
            componentObjects.forEach(container -> container.addFileMeta(name, sha1, type, modifiable));
        }
    }

    /**
     * Same container selection as loadComponentInstalledFiles; the shortcuts list is optional and
     * each entry needs both a known folder and a relative path.
     */
    private void loadComponentShortcuts(InventoryMeta im, Path file, Map<String, Object> ycomponent,
                                        ComponentKey componentKey)
    {
        final List<? extends IMutableShortcutsContainer> components;
        if (IInstallerComponent.INSTALLER_ID.equals(componentKey.getId())) {
            components = im
                    .getMutableInstallerComponent(componentKey.getArchitecture())
                    .map((ImmutableList::<IMutableShortcutsContainer>of))
                    .orElse(ImmutableList.of());
        } else {
            components = im.componentsStream()
                    .filter(c -> c.getKey().equals(componentKey))
                    .map(IMutableComponent.class::cast)
                    .collect(Collectors.toList());
        }

        List<Map<String, Object>> yshortcuts = getOptionalMapsList(file, ycomponent, SHORTCUTS_LIST);
        if (yshortcuts != null) {
            for (Map<String, Object> yshortcut : yshortcuts) {
                String knownFolder = getRequiredString(file, yshortcut, SHORTCUT_KNOWN_FOLDER);
                String relativePath = getRequiredString(file, yshortcut, SHORTCUT_PATH);
                components.forEach(container -> container.addShortcutFileMeta(knownFolder, relativePath));
            }
        }
    }

    /**
     * Same container selection as loadComponentInstalledFiles; each URI scheme entry needs a
     * protocol.
     */
    private void loadComponentUriSchemes(InventoryMeta im, Path file, Map<String, Object> ycomponent,
                                         ComponentKey componentKey)
    {
        final List<? extends IMutableUriSchemesContainer> components;
        if (IInstallerComponent.INSTALLER_ID.equals(componentKey.getId())) {
            components = im
                    .getMutableInstallerComponent(componentKey.getArchitecture())
                    .map((ImmutableList::<IMutableUriSchemesContainer>of))
                    .orElse(ImmutableList.of());
        } else {
            components = im.componentsStream()
                    .filter(c -> c.getKey().equals(componentKey))
                    .map(IMutableComponent.class::cast)
                    .collect(Collectors.toList());
        }
        List<Map<String, Object>> yuriSchemes = getOptionalMapsList(file, ycomponent, URI_SCHEMES_LIST);
        if (yuriSchemes != null) {
            for (Map<String, Object> yuriScheme : yuriSchemes) {
                String protocol = getRequiredString(file, yuriScheme, URI_SCHEME_PROTOCOL);
                components.forEach(container -> container.addUriSchemeFileMeta(protocol));
            }
        }
    }

    /**
     * Same container selection as loadComponentInstalledFiles; each macOS application entry needs
     * a path, and setMacosApplicationFileMeta is called once per entry.
     */
    private void loadComponentMacosApplications(InventoryMeta im, Path file, Map<String, Object> ycomponent,
                                                ComponentKey componentKey)
    {
        final List<? extends IMutableMacosApplicationsContainer> components;
        if (IInstallerComponent.INSTALLER_ID.equals(componentKey.getId())) {
            components = im
                    .getMutableInstallerComponent(componentKey.getArchitecture())
                    .map((ImmutableList::<IMutableMacosApplicationsContainer>of))
                    .orElse(ImmutableList.of());
        } else {
            components = im.componentsStream()
                    .filter(c -> c.getKey().equals(componentKey))
                    .map(IMutableComponent.class::cast)
                    .collect(Collectors.toList());
        }
        List<Map<String, Object>> ymacosApps = getOptionalMapsList(file, ycomponent, MACOS_APPLICATIONS_LIST);
        if (ymacosApps != null) {
            for (Map<String, Object> ymacosApp : ymacosApps) {
                String path = getRequiredString(file, ymacosApp, MACOS_APPLICATION_PATH);
                components.forEach(container -> container.setMacosApplicationFileMeta(path));
            }
        }
    }

    /**
     * Writes the snapshot of all given installer components into components/<installer
     * id>/snapshot.yml under the current version. In interruptible mode an interruption during a
     * file walk restores the flag and returns without writing, leaving the previous file
     * unchanged.
     */
    private void saveInstallerComponentSnapshotInternal(List<IInstallerComponent> installerComponents, InventoryMeta meta,
                                                        boolean interruptible) {
        InventoryVersion inventoryVersion = meta.getVersion();
        Path file = inventoryVersion.getComponentsDir().resolve(IInstallerComponent.INSTALLER_ID).resolve("snapshot.yml");
        Map<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Object>> ycomponents = new ArrayList<>();
        map.put(INVENTORY_COMPONENT_FILES_LIST, ycomponents);

        for (IInstallerComponent installerComponent : installerComponents) {
            Map<String, Object> yc = new LinkedHashMap<>();
            ycomponents.add(yc);
            yc.put(ID_FIELD, installerComponent.getId());
            yc.put(VERSION_FIELD, installerComponent.getVersion().toString());
            yc.put(OS_FIELD, installerComponent.getOs().name().toLowerCase(Locale.ROOT));
            yc.put(ARCH_FIELD, installerComponent.getArch().getName().toLowerCase(Locale.ROOT));

            List<Map<String, Object>> files = new ArrayList<>();
            yc.put(FILES_LIST, files);
            // The interruptible visitor clears the flag when it throws, which is why the catch
            // sets it again for the caller's checkInterruption.
            if (interruptible) {
                try {
                    installerComponent.snapshotAction(new InterruptiblePersistFilesListVisitor(files));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                installerComponent.snapshotActionUninterruptibly(new UninterruptiblePersistFilesListVisitor(files));
            }

            // Shortcut, URI scheme and macOS application lists are written even when empty, which
            // the loaders accept.
            List<Map<String, Object>> shortcuts = new ArrayList<>();
            yc.put(SHORTCUTS_LIST, shortcuts);
            installerComponent.forEachShortcut((knownFolderName, relativePath) -> {
                Map<String, Object> s = new LinkedHashMap<>();
                shortcuts.add(s);
                s.put(SHORTCUT_KNOWN_FOLDER, knownFolderName);
                s.put(SHORTCUT_PATH, relativePath);
            });

            List<Map<String, Object>> uriSchemes = new ArrayList<>();
            yc.put(URI_SCHEMES_LIST, uriSchemes);
            installerComponent.forEachUriScheme(protocol -> {
                Map<String, Object> s = new LinkedHashMap<>();
                uriSchemes.add(s);
                s.put(URI_SCHEME_PROTOCOL, protocol);
            });

            List<Map<String, Object>> macosApps = new ArrayList<>();
            yc.put(MACOS_APPLICATIONS_LIST, macosApps);
            installerComponent.forEachMacosApplication(path -> {
                Map<String, Object> ma = new LinkedHashMap<>();
                macosApps.add(ma);
                ma.put(MACOS_APPLICATION_PATH, path);
            });
        }

        String yaml = createYaml().dump(map);

        LOGGER.trace("YAML saved: {}", file);
        saveYamlToFile(yaml, file);
    }

    /**
     * Writes one entry per product with its key and its file, shortcut, URI scheme and macOS
     * application records. An empty set returns without writing; an interrupted file walk restores
     * the flag and also returns without writing.
     */
    private void saveProductsSnapshotInternal(Set<IProduct> products, Path file, boolean interruptible) {
        if (products.isEmpty()) {
            return;
        }

        Map<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Object>> yproducts = new ArrayList<>();
        map.put(INVENTORY_PRODUCTS_FILES_LIST, yproducts);

        for (IProduct p : products) {
            Map<String, Object> yp = new LinkedHashMap<>();
            yproducts.add(yp);
            yp.put(ID_FIELD, p.getId());
            yp.put(VERSION_FIELD, p.getVersion().toString());
            yp.put(OS_FIELD, p.getOs().name().toLowerCase(Locale.ROOT));
            yp.put(ARCH_FIELD, p.getArch().getName().toLowerCase(Locale.ROOT));

            List<Map<String, Object>> files = new ArrayList<>();
            yp.put(FILES_LIST, files);
            if (interruptible) {
                try {
                    p.snapshotAction(new InterruptiblePersistFilesListVisitor(files));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                p.snapshotActionUninterruptibly(new UninterruptiblePersistFilesListVisitor(files));
            }

            List<Map<String, Object>> shortcuts = new ArrayList<>();
            yp.put(SHORTCUTS_LIST, shortcuts);
            p.forEachShortcut((knownFolderName, relativePath) -> {
                Map<String, Object> s = new LinkedHashMap<>();
                shortcuts.add(s);
                s.put(SHORTCUT_KNOWN_FOLDER, knownFolderName);
                s.put(SHORTCUT_PATH, relativePath);
            });

            List<Map<String, Object>> uriSchemes = new ArrayList<>();
            yp.put(URI_SCHEMES_LIST, uriSchemes);
            p.forEachUriScheme(protocol -> {
                Map<String, Object> s = new LinkedHashMap<>();
                uriSchemes.add(s);
                s.put(URI_SCHEME_PROTOCOL, protocol);
            });

            List<Map<String, Object>> macosApps = new ArrayList<>();
            yp.put(MACOS_APPLICATIONS_LIST, macosApps);
            p.forEachMacosApplication(path -> {
                Map<String, Object> ma = new LinkedHashMap<>();
                macosApps.add(ma);
                ma.put(MACOS_APPLICATION_PATH, path);
            });
        }

        LOGGER.debug("before saving YAML " + file);
        String yaml = createYaml().dump(map);
        LOGGER.debug("YAML saved");
        saveYamlToFile(yaml, file);
    }

    /**
     * Writes one snapshot.yml for a set of components named after the first component's id. The
     * file walk always uses the uninterruptible visitor; in interruptible mode the flag is checked
     * only after each whole component, and a set flag stops the loop without writing the file.
     */
    private void saveComponentsSnapshotInternal(Set<IComponent> components, InventoryMeta im, boolean interruptible) {
        if (components.isEmpty()) {
            return;
        }
        IComponent first = components.iterator().next();
        // using any component from set to get a file name, id is the same for all components
        InventoryVersion inventoryVersion = im.getVersion();
        // Set iteration order decides which component supplies the directory name, so all
        // components in the set are expected to share the id.
        Path file = inventoryVersion.getComponentsDir().resolve(first.getId()).resolve("snapshot.yml");
        Map<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Object>> ycomponents = new ArrayList<>();
        map.put(INVENTORY_COMPONENT_FILES_LIST, ycomponents);

        for (IComponent c : components) {
            Map<String, Object> yc = new LinkedHashMap<>();
            ycomponents.add(yc);
            yc.put(ID_FIELD, c.getId());
            yc.put(VERSION_FIELD, c.getVersion().toString());
            yc.put(OS_FIELD, c.getOs().name().toLowerCase(Locale.ROOT));
            yc.put(ARCH_FIELD, c.getArch().getName().toLowerCase(Locale.ROOT));

            List<Map<String, Object>> files = new ArrayList<>();
            yc.put(FILES_LIST, files);
            c.snapshotActionUninterruptibly(new UninterruptiblePersistFilesListVisitor(files));

            List<Map<String, Object>> shortcuts = new ArrayList<>();
            yc.put(SHORTCUTS_LIST, shortcuts);
            c.forEachShortcut((knownFolderName, relativePath) -> {
                Map<String, Object> s = new LinkedHashMap<>();
                shortcuts.add(s);
                s.put(SHORTCUT_KNOWN_FOLDER, knownFolderName);
                s.put(SHORTCUT_PATH, relativePath);
            });

            List<Map<String, Object>> uriSchemes = new ArrayList<>();
            yc.put(URI_SCHEMES_LIST, uriSchemes);
            c.forEachUriScheme(protocol -> {
                Map<String, Object> s = new LinkedHashMap<>();
                uriSchemes.add(s);
                s.put(URI_SCHEME_PROTOCOL, protocol);
            });

            List<Map<String, Object>> macosApps = new ArrayList<>();
            yc.put(MACOS_APPLICATIONS_LIST, macosApps);
            c.forEachMacosApplication(path -> {
                Map<String, Object> ma = new LinkedHashMap<>();
                macosApps.add(ma);
                ma.put(MACOS_APPLICATION_PATH, path);
            });

            // isInterrupted leaves the flag set, so the public caller's checkInterruption sees it
            // and raises InterruptedException.
            if (interruptible && Thread.currentThread().isInterrupted()) {
                return;
            }
        }

        LOGGER.debug("before saving YAML " + file);
        String yaml = createYaml().dump(map);
        LOGGER.debug("YAML saved");
        saveYamlToFile(yaml, file);
    }

    /**
     * Writes components/<id>/attributes.yml for a set of components that share one id, including
     * paths, ring modules and services only when non-empty. An empty set returns; in interruptible
     * mode a set flag after any component stops without writing.
     */
    private void saveComponentsAttributesInternal(Set<IComponent> components, InventoryMeta im, boolean interruptible) {
        if (components.isEmpty()) {
            return;
        }

        // Sets of ids detect a mix: components with ids "a" and "b" give a set of size two and an
        // IllegalArgumentException.
        Set<String> ids = components.stream().map(IComponent::getId).collect(Collectors.toSet());
        Preconditions.checkArgument(ids.size() == 1, "Components have different ids, %s", ids);

        IComponent first = components.iterator().next();
        // using any component from set to get a file name, id is the same for all components
        InventoryVersion inventoryVersion = im.getVersion();
        Path file = inventoryVersion.getComponentsDir().resolve(first.getId()).resolve("attributes.yml");
        Map<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Object>> ycomponents = new ArrayList<>();
        map.put(ATTRIBUTES_LIST, ycomponents);

        for (IComponent c : components) {
            Map<String, Object> yc = new LinkedHashMap<>();
            ycomponents.add(yc);
            yc.put(ID_FIELD, c.getId());
            yc.put(VERSION_FIELD, c.getVersion().toString());
            yc.put(OS_FIELD, c.getOs().name().toLowerCase(Locale.ROOT));
            yc.put(ARCH_FIELD, c.getArch().getName().toLowerCase(Locale.ROOT));

            // Empty lists are omitted; the loader then skips that attribute instead of clearing
            // it, since setPaths and the other setters run only when the key is present.
            if (!c.getPaths().isEmpty()) {
                List<String> yPaths = c.getPaths().stream()
                        .map(path -> path.toString().replace("\\", "/"))
                        .collect(Collectors.toList());
                yc.put(PATHS_LIST, yPaths);
            }
            if (!c.getRingModules().isEmpty()) {
                yc.put(RING_MODULES_FIELD, convertRingModulesToMap(c.getRingModules()));
            }
            if (!c.getServices().isEmpty()) {
                yc.put(SERVICES_FIELD, convertServicesToMap(c.getServices()));
            }

            if (interruptible && Thread.currentThread().isInterrupted()) {
                return;
            }
        }

        LOGGER.debug("before saving YAML " + file);
        String yaml = createYaml().dump(map);
        LOGGER.debug("YAML saved");
        saveYamlToFile(yaml, file);
    }

    /**
     * Writes components/<installer id>/attributes.yml with key and paths for each installer
     * component, with no interruption checks; an empty list still writes a file whose attributes
     * list is empty.
     */
    private void saveInstallerComponentsAttributesInternal(List<IInstallerComponent> installerComponents, InventoryMeta meta) {
        InventoryVersion inventoryVersion = meta.getVersion();
        Path file = inventoryVersion.getComponentsDir().resolve(IInstallerComponent.INSTALLER_ID).resolve("attributes.yml");
        Map<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Object>> ycomponents = new ArrayList<>();
        map.put(ATTRIBUTES_LIST, ycomponents);

        for (IInstallerComponent installerComponent : installerComponents) {
            Map<String, Object> attrsMap = new LinkedHashMap<>();
            attrsMap.put(ID_FIELD, installerComponent.getId());
            attrsMap.put(VERSION_FIELD, installerComponent.getVersion().toString());
            attrsMap.put(OS_FIELD, installerComponent.getOs().name().toLowerCase(Locale.ROOT));
            attrsMap.put(ARCH_FIELD, installerComponent.getArch().getName().toLowerCase(Locale.ROOT));
            if (!installerComponent.getPaths().isEmpty()) {
                List<String> yPaths = installerComponent.getPaths().stream()
                        .map(path -> path.toString().replace("\\", "/"))
                        .collect(Collectors.toList());
                attrsMap.put(PATHS_LIST, yPaths);
            }
            ycomponents.add(attrsMap);
        }

        String yaml = createYaml().dump(map);

        LOGGER.trace("YAML saved: {}", file);
        saveYamlToFile(yaml, file);
    }

    /**
     * Thread.interrupted clears the flag while turning it into an InterruptedException, so the
     * interruption is reported exactly once.
     */
    private void checkInterruption(String message) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException(message);
        }
    }

    /**
     * Wraps a parse failure into InvalidVersionFormatException; parseSemanticVersion below lets
     * the IllegalArgumentException from SemanticVersion.fromString propagate instead.
     */
    private static SemanticVersion parseFormatVersion(String str) {
        try {
            return SemanticVersion.fromString(str);
        } catch (IllegalArgumentException e) {
            throw new InvalidVersionFormatException(str);
        }
    }

    private static SemanticVersion parseSemanticVersion(String str) {
        return SemanticVersion.fromString(str);
    }

    /**
     * Accepts the ISO zoned or offset form written by the save methods; anything else raises
     * InvalidValueException naming the attribute and the bad text.
     */
    private static ZonedDateTime parseDate(Path file, String str, String attrName) {
        try {
            return ZonedDateTime.parse(str);
        } catch (DateTimeParseException e) {
            throw new InvalidValueException(file, attrName, str, e);
        }
    }

    /**
     * An unknown architecture name raises AttributeDoesNotExistException carrying the unknown
     * value rather than the attribute name.
     */
    private static Architecture parseArch(Path file, final String str) {
        return Architecture.findByName(str)
                .orElseThrow(() -> new AttributeDoesNotExistException(file, str));
    }

    /**
     * Case-insensitive: the text is upper-cased with Locale.ROOT before valueOf, so the lower-case
     * names written on save map back to the constants regardless of the default locale.
     */
    private static OsType parseOs(Path file, final String str, String attrName) {
        try {
            return OsType.valueOf(str.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new InvalidValueException(file, attrName, str, e);
        }
    }

    private static FileType parseFileType(Path file, final String str, String attrName) {
        try {
            return FileType.valueOf(str.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new InvalidValueException(file, attrName, str, e);
        }
    }

    /**
     * Never fails: a null, empty or unknown value falls back to SourceType.FILE, and an unknown
     * one is only logged at debug level.
     */
    private static IDistroSource.SourceType parseOptionalDistroSourceType(@Nullable String str) {
        if (Strings.isNullOrEmpty(str)) {
            return IDistroSource.SourceType.FILE;
        }
        try {
            return IDistroSource.SourceType.valueOf(str.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            LOGGER.debug(e.getMessage(), e);
            return IDistroSource.SourceType.FILE;
        }
    }

    /**
     * Required and strict: unknown text raises InvalidValueException, unlike the package type,
     * which falls back to a default.
     */
    private static InclusionType parseRequiredInclusionType(Path file, final String str, String attrName) {
        try {
            return InclusionType.valueOf(str.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new InvalidValueException(file, attrName, str, e);
        }
    }

    /**
     * A null, empty or unknown value yields PackageType.PACKED; the unknown case is only logged at
     * debug level.
     */
    private static PackageType parseOptionalPackageType(Path file, String str, String attrName) {
        if (Strings.isNullOrEmpty(str)) {
            return PackageType.PACKED;
        }
        try {
            return PackageType.valueOf(str.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            LOGGER.debug(e.getMessage(), e);
            return PackageType.PACKED;
        }
    }

    private static ByteSize parseRequiredByteSize(Path file, String str, String attrName) {
        try {
            return ByteSize.fromString(str);
        } catch (IllegalArgumentException e) {
            throw new InvalidValueException(file, attrName, str, e);
        }
    }

    /**
     * A missing key or a null value, such as "components:" with nothing after it, raises
     * AttributeDoesNotExistException; a value that is not a list raises InvalidValueException with
     * the actual class name.
     */
    @Nonnull
    private static List<Map<String, Object>> getRequiredMapsList(Path file, Map<String, Object> m, final String attrName) {
        Object val = m.get(attrName);
        if (val == null) {
            throw new AttributeDoesNotExistException(file, attrName);
        }
        if (!(val instanceof List)) {
            throw new InvalidValueException(file, attrName, val.getClass().getName());
        }
        @SuppressWarnings("unchecked") final List<Map<String, Object>> vals = (List<Map<String, Object>>) val;
        return vals;
    }

    /**
     * Returns null for a missing key or null value and rejects anything that is present but not a
     * list.
     */
    @Nullable
    private static List<Map<String, Object>> getOptionalMapsList(Path file, Map<String, Object> m, final String attrName) {
        Object val = m.get(attrName);
        if (val == null) {
            return null;
        }
        if (!(val instanceof List)) {
            throw new InvalidValueException(file, attrName, val.getClass().getName());
        }
        @SuppressWarnings("unchecked") final List<Map<String, Object>> vals = (List<Map<String, Object>>) val;
        return vals;
    }

    /**
     * Like getOptionalMapsList, but typed as a list of strings; paths and supported features are
     * read this way.
     */
    @Nullable
    private static List<String> getOptionalStringList(Path file, Map<String, Object> m, final String attrName) {
        Object val = m.get(attrName);
        if (val == null) {
            return null;
        }
        if (!(val instanceof List)) {
            throw new InvalidValueException(file, attrName, val.getClass().getName());
        }
        @SuppressWarnings("unchecked") final List<String> vals = (List<String>) val;
        return vals;
    }

    /**
     * Required counterpart of getOptionalStringList: a missing or null value raises
     * AttributeDoesNotExistException.
     */
    @Nonnull
    private static List<String> getRequiredStringList(Path file, Map<String, Object> m, final String attrName) {
        Object val = m.get(attrName);
        if (val == null) {
            throw new AttributeDoesNotExistException(file, attrName);
        }
        if (!(val instanceof List)) {
            throw new InvalidValueException(file, attrName, val.getClass().getName());
        }
        @SuppressWarnings("unchecked") final List<String> vals = (List<String>) val;
        return vals;
    }

    /**
     * The value must be a YAML mapping; a list or scalar under this key raises
     * InvalidValueException.
     */
    private static Map<String, Object> getRequiredMap(Path file, Map<String, Object> m, final String attrName) {
        Object val = m.get(attrName);
        if (val == null) {
            throw new AttributeDoesNotExistException(file, attrName);
        }
        if (!(val instanceof Map)) {
            throw new InvalidValueException(file, attrName, val.getClass().getName());
        }
        @SuppressWarnings("unchecked") final Map<String, Object> vals = (Map<String, Object>) val;
        return vals;
    }

    /**
     * Returns null when absent and rejects a present value that is not a mapping.
     */
    @Nullable
    private static Map<String, Object> getOptionalMap(Path file, Map<String, Object> m, final String attrName) {
        Object val = m.get(attrName);
        if (val == null) {
            return null;
        }
        if (!(val instanceof Map)) {
            throw new InvalidValueException(file, attrName, val.getClass().getName());
        }
        @SuppressWarnings("unchecked") final Map<String, Object> vals = (Map<String, Object>) val;
        return vals;
    }

    private static Architecture getRequiredArch(Path file, Map<String, Object> m) {
        return parseArch(file, getRequiredString(file, m, ARCH_FIELD));
    }

    private static OsType getRequiredOs(Path file, Map<String, Object> m) {
        return parseOs(file, getRequiredString(file, m, OS_FIELD), OS_FIELD);
    }

    private static FileType getRequiredFileType(Path file, Map<String, Object> m) {
        return parseFileType(file, getRequiredString(file, m, TYPE_FIELD), TYPE_FIELD);
    }

    /**
     * Converts the required string with Paths.get, so the result uses the current platform's path
     * syntax.
     */
    private static Path getRequiredPath(Path file, Map<String, Object> m, final String attrName) {
        return Paths.get(getRequiredString(file, m, attrName));
    }

    private static SemanticVersion getRequiredFormatVersion(Path file, Map<String, Object> m, String attrName) {
        return parseFormatVersion(getRequiredString(file, m, attrName));
    }

    private static SemanticVersion getRequiredSemanticVersion(Path file, Map<String, Object> m, String attrName) {
        return parseSemanticVersion(getRequiredString(file, m, attrName));
    }

    private static ZonedDateTime getRequiredDate(Path file, Map<String, Object> m, String attrName) {
        return parseDate(file, getRequiredString(file, m, attrName), attrName);
    }

    /**
     * Builds a fresh insertion-ordered set, so features keep their file order; a missing
     * supported_features key yields an empty set rather than null.
     */
    private static Set<InstallerFeature> getOptionalFeatures(Path file, Map<String, Object> m) {
        Set<InstallerFeature> result = new LinkedHashSet<>();
        List<String> features = getOptionalStringList(file, m, SUPPORTED_FEATURES_LIST);
        if (features == null) {
            return result;
        }
        for (String feature : features) {
            result.add(InstallerFeature.create(feature));
        }
        return result;
    }

    private static IDistroSource.SourceType getOptionalDistroSourceType(Path file, Map<String, Object> m) {
        return parseOptionalDistroSourceType(getOptionalString(file, m, TYPE_FIELD));
    }

    private static InclusionType getRequiredInclusionType(Path file, Map<String, Object> m) {
        return parseRequiredInclusionType(file, getRequiredString(file, m, INCLUSION_TYPE_FIELD), INCLUSION_TYPE_FIELD);
    }

    private static PackageType getOptionalPackageType(Path file, Map<String, Object> m) {
        return parseOptionalPackageType(file, getOptionalString(file, m, PACKAGE_TYPE_FIELD), PACKAGE_TYPE_FIELD);
    }

    private static ByteSize getRequiredSize(Path file, Map<String, Object> m) {
        return parseRequiredByteSize(file, getRequiredString(file, m, SIZE_FIELD), SIZE_FIELD);
    }

    /**
     * Three checks in order: a missing key or null raises AttributeDoesNotExistException, a
     * non-string such as a nested map or list raises InvalidValueException, and an empty string is
     * treated as missing. Since the resolver keeps scalars as strings, numbers and booleans pass
     * the type check.
     */
    private static String getRequiredString(Path file, Map<String, Object> m, final String attrName) {
        Object val = m.get(attrName);
        if (val == null) {
            throw new AttributeDoesNotExistException(file, attrName);
        }
        if (!(val instanceof String)) {
            throw new InvalidValueException(file, attrName, val.getClass().getName());
        }
        if (((String) val).isEmpty()) {
            throw new AttributeDoesNotExistException(file, attrName);
        }
        return (String) val;
    }

    /**
     * The integer is stored as text, so it is parsed here; text that is not a decimal int raises
     * InvalidValueException.
     */
    private static int getRequiredInt(Path file, Map<String, Object> m, final String attrName) {
        String s = getRequiredString(file, m, attrName);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new InvalidValueException(file, attrName, s, e);
        }
    }

    /**
     * Never fails on the value itself: Boolean.parseBoolean returns true only for "true" ignoring
     * case, so "True" gives true and "yes" or "1" give false.
     */
    private static boolean getRequiredBoolean(Path file, Map<String, Object> m, final String attrName) {
        String s = getRequiredString(file, m, attrName);
        return Boolean.parseBoolean(s);
    }

    /**
     * Returns null for a missing key, a null value or an empty string, so callers cannot tell
     * these cases apart; a value of another type still raises InvalidValueException.
     */
    @Nullable
    private static String getOptionalString(Path file, Map<String, Object> m, final String attrName)
            throws InventoryFileFormatException {
        Object val = m.get(attrName);
        if (val == null) {
            return null;
        }
        if (!(val instanceof String)) {
            throw new InvalidValueException(file, attrName, val.getClass().getName());
        }
        if (((String) val).isEmpty()) {
            return null;
        }
        return (String) val;
    }

    /**
     * SafeConstructor builds only standard Java types such as maps, lists and strings, so no
     * application classes are created while parsing.
     */
    private static Yaml createYaml() {
        return createYaml(new SafeConstructor());
    }

    /**
     * Dump options: block style for nested collections and plain scalars, so the files read as
     * indented key and list lines, with the platform line separator.
     */
    private static Yaml createYaml(BaseConstructor constructor) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        options.setPrettyFlow(true);
        options.setCanonical(false);
        options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());

        // The anonymous Resolver drops registration of the tags in NON_RESOLVED_TAGS; SnakeYAML's
        // Resolver registers its implicit resolvers while it is constructed, so this override
        // decides which ones take effect.
        return new Yaml(constructor, new ConfigRepresenter(), options, new Resolver() {
            @Override
            public void addImplicitResolver(Tag tag, Pattern regexp, String first) {
                if (!NON_RESOLVED_TAGS.contains(tag.getValue())) {
                    super.addImplicitResolver(tag, regexp, first);
                }
            }
        });
    }

    /**
     * Replaces the default null representation so null map values are dumped as an empty plain
     * scalar instead of the word null.
     */
    private static final class ConfigRepresenter extends Representer {
        private ConfigRepresenter() {
            nullRepresenter = new ConfigRepresentNull();
        }
    }

    /**
     * Always produces an empty plain scalar tagged as null, whatever the data; on load the null
     * resolver, which is not suppressed, turns that empty scalar back into null.
     */
    private static class ConfigRepresentNull implements Represent {
        @Override
        public Node representData(Object data) {
            return new ScalarNode(Tag.NULL, "", null, null, DumperOptions.ScalarStyle.PLAIN);
        }
    }

    /**
     * Checks the interrupt flag before each visited file and otherwise delegates to the
     * uninterruptible visitor. Thread.interrupted clears the flag when it throws, so the catching
     * code must set it again.
     */
    private static class InterruptiblePersistFilesListVisitor implements IFileSnapshotVisitor {
        private final UninterruptiblePersistFilesListVisitor uninterruptibleVisitor;

        InterruptiblePersistFilesListVisitor(List<Map<String, Object>> files) {
            uninterruptibleVisitor = new UninterruptiblePersistFilesListVisitor(files);
        }

        @Override
        public void visit(String pathName, IFileMeta meta) throws InterruptedException {
            if (Thread.interrupted()) {
                throw new InterruptedException(IMessagesList.Messages.filesProcessingInterrupted());
            }
            uninterruptibleVisitor.visit(pathName, meta);
        }
    }

    /**
     * Appends one record per visited file to the list owned by the caller, so the caller's map
     * already holds the records when the walk ends.
     */
    private static class UninterruptiblePersistFilesListVisitor implements IUninterruptibleFileSnapshotVisitor {
        private final List<Map<String, Object>> files;

        UninterruptiblePersistFilesListVisitor(List<Map<String, Object>> files) {
            // A null list would fail only on the first visited file; checking here fails at
            // construction instead.
            Preconditions.checkArgument(files != null, "files must not be null");
            this.files = files;
        }

        @Override
        public void visit(String pathName, IFileMeta meta) {
            Map<String, Object> f = new LinkedHashMap<>();
            files.add(f);
            f.put(NAME_FIELD, pathName);
            f.put(SHA1_FIELD, meta.getSha1());
            f.put(TYPE_FIELD, meta.getType().name().toLowerCase(Locale.ROOT));
            // Modifiable is stored as text, and on load getRequiredBoolean reads it back.
            f.put(MODIFIABLE_FIELD, Boolean.toString(meta.isModifiable()));
        }
    }
}
