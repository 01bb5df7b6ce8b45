/*
 * Records a registered URI scheme by its protocol name, which also serves as its identifier.
 */
package com._1c.packaging.inventory.internal;

/**
 * A registered URI scheme.
 */
final class InstalledUriScheme {
    private final String protocol;

    InstalledUriScheme(String protocol) {
        this.protocol = protocol;
    }

    String getProtocol() {
        return protocol;
    }

    String getIdentifier() {
        return protocol;
    }
}
