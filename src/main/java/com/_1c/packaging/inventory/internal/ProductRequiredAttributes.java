package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com.google.common.base.Preconditions;

import java.time.ZonedDateTime;

import javax.annotation.Nonnull;

/**
 * Immutable value holding a product's required attributes; instances come only from the nested
 * builder.
 */
public class ProductRequiredAttributes implements IMutableProduct.IRequiredAttributes
{
    private final CopyrightPeriod copyrightPeriod;
    private final ByteSize ownSize;
    private final ZonedDateTime installedAt;

    /**
     * Package-private and unchecked; the builder's setters and build are what keep the fields
     * non-null.
     */
    ProductRequiredAttributes(CopyrightPeriod copyrightPeriod, ByteSize ownSize, ZonedDateTime installedAt)
    {
        this.copyrightPeriod = copyrightPeriod;
        this.ownSize = ownSize;
        this.installedAt = installedAt;
    }

    @Override
    @Nonnull
    public CopyrightPeriod getCopyrightPeriod()
    {
        return copyrightPeriod;
    }

    @Override
    @Nonnull
    public ByteSize getOwnSize()
    {
        return ownSize;
    }

    @Override
    @Nonnull
    public ZonedDateTime getInstalledAt()
    {
        return installedAt;
    }

    @Override
    public String toString()
    {
        // Prints the three values in a bracketed form for logs and test messages.
        return "ProductAttributes [copyrightPeriod=[" + copyrightPeriod + "], ownSize=[" + ownSize //$NON-NLS-1$
                + "], installedAt=[" + installedAt + "]]"; //$NON-NLS-1$
    }

    /**
     * Mutable and not thread-safe. The string setters parse their argument and throw
     * IllegalArgumentException on bad text.
     */
    public static class ProductRequiredAttributesBuilder implements IMutableProduct.IRequiredAttributesBuilder
    {
        /**
         * All three stay null until their setter runs; build refuses to proceed while any is still
         * null.
         */
        private CopyrightPeriod copyrightPeriod;
        private ByteSize ownSize;
        private ZonedDateTime installedAt;

        @Override
        @Nonnull
        public IMutableProduct.IRequiredAttributesBuilder copyrightPeriod(CopyrightPeriod copyrightPeriod)
        {
            // Rejects null at the setter, so build only has to check for a setter that was never
            // called.
            Preconditions.checkArgument(copyrightPeriod != null, "copyrightPeriod must not be null"); //$NON-NLS-1$
            this.copyrightPeriod = copyrightPeriod;
            return this;
        }

        @Override
        @Nonnull
        public IMutableProduct.IRequiredAttributesBuilder copyrightPeriod(String copyrightPeriod)
        {
            // Parses the range text and hands the result to the typed setter, so the parsed value
            // still passes its null check; a malformed string fails in the parse.
            return copyrightPeriod(CopyrightPeriod.fromRangeString(copyrightPeriod));
        }

        @Override
        @Nonnull
        public IMutableProduct.IRequiredAttributesBuilder ownSize(String ownSize)
        {
            // Same pattern for size text: parse first, then the typed setter's null check.
            return ownSize(ByteSize.fromString(ownSize));
        }

        @Override
        @Nonnull
        public IMutableProduct.IRequiredAttributesBuilder ownSize(ByteSize ownSize)
        {
            Preconditions.checkArgument(ownSize != null, "ownSize must not be null"); //$NON-NLS-1$
            this.ownSize = ownSize;
            return this;
        }

        @Override
        @Nonnull
        public IMutableProduct.IRequiredAttributesBuilder installedAt(ZonedDateTime installedAt)
        {
            // Only a typed setter exists for the installation time; there is no string form to
            // parse.
            Preconditions.checkArgument(installedAt != null, "installedAt must not be null"); //$NON-NLS-1$
            this.installedAt = installedAt;
            return this;
        }

        @Override
        @Nonnull
        public IMutableProduct.IRequiredAttributes build()
        {
            // These throw IllegalStateException naming the first missing field, unlike the
            // setters' IllegalArgumentException.
            Preconditions.checkState(copyrightPeriod != null, "copyrightPeriod must not be null"); //$NON-NLS-1$
            Preconditions.checkState(ownSize != null, "ownSize must not be null"); //$NON-NLS-1$
            Preconditions.checkState(installedAt != null, "installedAt must not be null"); //$NON-NLS-1$
            // Each call makes a new value from the current fields, so the builder can be changed
            // and built again.
            return new ProductRequiredAttributes(copyrightPeriod, ownSize, installedAt);
        }
    }
}
