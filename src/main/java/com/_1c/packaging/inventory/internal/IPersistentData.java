package com._1c.packaging.inventory.internal;

/**
 * Data shared by reference counting in {@link InventoryMeta}, deleted once nothing holds it.
 */
/* package */interface IPersistentData {
    /**
     * Deletes the shared data; called once its last holder lets go of it.
     */
    void deleteData();
}
