package com._1c.packaging.inventory;

import java.util.Arrays;
import java.util.Optional;

/**
 * Перечисление из названий компонентов с джава и описаний структуры этих компонентов.
 */
public enum JavaComponentInfo {

    /**
     * The first flag is containsJavaFx and the second is containsJdk. Only the full variants carry
     * JavaFX.
     */
    JDK_FULL("jdk-full", new JavaPackageDescription(true, true)),
    JDK_STANDARD("jdk-standard", new JavaPackageDescription(false, true)),
    JDK_LITE("jdk-lite", new JavaPackageDescription(false, true)),
    JRE_FULL("jre-full", new JavaPackageDescription(true, false)),
    JRE_STANDARD("jre-standard", new JavaPackageDescription(false, false));

    private final String componentIdMask;
    private final JavaPackageDescription javaPackageDescription;

    /**
     * Находит описание структуры компонента по его ID
     * @param componentId ID
     * @return описание компонента, если его удалось найти.
     */
    public static Optional<JavaComponentInfo> findByComponentId(String componentId) {
        // Matches by substring, and findAny picks an arbitrary match if an ID contains more than
        // one mask. A null componentId throws NullPointerException.
        return Arrays.stream(values()).filter(c -> componentId.contains(c.componentIdMask)).findAny();
    }

    JavaComponentInfo(String componentIdMask, JavaPackageDescription javaPackageDescription) {
        this.componentIdMask = componentIdMask;
        this.javaPackageDescription = javaPackageDescription;
    }

    /**
     * Возвращает описание структуры джавки
     * @return описание джавки
     */
    public JavaPackageDescription getPackageDescription() {
        return javaPackageDescription;
    }
}
