package com._1c.packaging.inventory.internal;

/**
 * A recorded shortcut: the known folder it lies in and its path relative to that folder.
 */
final class InstalledShortcut {
    private final String knownFolderName;
    private final String relativePath;

    InstalledShortcut(String knownFolderAbsolutePath, String relativePath) {
        this.knownFolderName = knownFolderAbsolutePath;
        this.relativePath = relativePath;
    }

    String getKnownFolderName() {
        return knownFolderName;
    }

    String getRelativePath() {
        return relativePath;
    }

    String getIdentifier() {
        // Example: folder Desktop and relative path app.lnk give Desktop/app.lnk; the separator is
        // '/' on every platform.
        return knownFolderName + '/' + relativePath;
    }
}
