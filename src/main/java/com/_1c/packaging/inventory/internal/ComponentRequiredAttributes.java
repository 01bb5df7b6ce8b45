/*
 * Holds the four required attributes of a mutable component as an immutable value: inclusion type,
 * package type, a required flag and a byte size. Instances are meant to come from the nested
 * builder. Its setters reject null arguments at once, and build checks that inclusion type,
 * package type and size were all set. As a result, a built instance never holds null in those
 * three fields. The required flag stays false unless its setter is called.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.PackageType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class ComponentRequiredAttributes implements IMutableComponent.IRequiredAttributes
{
    private final InclusionType inclusionType;
    private final PackageType packageType;
    private final boolean required;
    private final ByteSize size;

    /**
     * Internal instance constructor.
     * Use ComponentRequiredAttributesBuilder.
     */
    ComponentRequiredAttributes(InclusionType inclusionType, PackageType packageType, boolean required,
            ByteSize size)
    {
        super();
        this.inclusionType = inclusionType;
        this.packageType = packageType;
        this.required = required;
        this.size = size;
    }

    @Override
    @Nonnull
    public InclusionType getInclusionType()
    {
        return inclusionType;
    }

    @Override
    @Nonnull
    public PackageType getPackageType()
    {
        return packageType;
    }

    @Override
    public boolean isRequired()
    {
        return required;
    }

    /**
     * Never null for an instance made by build, because build refuses a missing size.
     */
    @Override
    public ByteSize getSize()
    {
        return size;
    }

    @Override
    public String toString()
    {
        // Produces one line in the form ComponentAttributes [inclusionType=[A], packageType=[B],
        // required=[false], size=[C]], with each value bracketed by its own toString.
        StringBuilder sb = new StringBuilder("ComponentAttributes ["); //$NON_NLS-1$
        sb.append("inclusionType=[").append(inclusionType).append(']'); //$NON_NLS-1$
        sb.append(", packageType=[").append(packageType).append(']'); //$NON_NLS-1$
        sb.append(", required=[").append(required).append(']'); //$NON_NLS-1$
        sb.append(", size=[").append(size).append(']'); //$NON_NLS-1$
        sb.append(']');
        return sb.toString();
    }

    /**
     * Collects values across chained calls, each setter returning this. Every call to build
     * creates a new instance from the values held at that moment, so one builder can yield several
     * instances.
     */
    public static class ComponentRequiredAttributesBuilder implements IMutableComponent.IRequiredAttributesBuilder
    {
        private InclusionType inclusionType;
        private PackageType packageType;
        private boolean required;
        private ByteSize size;

        @Override
        @Nonnull
        public IMutableComponent.IRequiredAttributesBuilder inclusionType(InclusionType inclusionType)
        {
            // A null argument fails here with IllegalArgumentException, earlier than the
            // IllegalStateException that build would throw for a field never set.
            Preconditions.checkArgument(inclusionType != null, "inclusionType must not be null"); //$NON_NLS-1$
            this.inclusionType = inclusionType;
            return this;
        }

        @Override
        @Nonnull
        public IMutableComponent.IRequiredAttributesBuilder packageType(PackageType packageType)
        {
            Preconditions.checkArgument(packageType != null, "PackageType must not be null"); //$NON_NLS-1$
            this.packageType = packageType;
            return this;
        }

        @Override
        @Nonnull
        public IMutableComponent.IRequiredAttributesBuilder required(boolean required)
        {
            // Has no check because the value is a primitive; it defaults to false when never set.
            this.required = required;
            return this;
        }

        @Override
        @Nonnull
        public IMutableComponent.IRequiredAttributesBuilder size(ByteSize bytes)
        {
            Preconditions.checkArgument(bytes != null, "size must not be null"); //$NON_NLS-1$
            this.size = bytes;
            return this;
        }

        @Override
        @Nonnull
        public IMutableComponent.IRequiredAttributes build()
        {
            // Each check throws IllegalStateException naming the first missing field; for example,
            // packageType(p).size(s).build() fails on inclusionType.
            Preconditions.checkState(inclusionType != null, "inclusionType must not be null"); //$NON_NLS-1$
            Preconditions.checkState(packageType != null, "packageType must not be null"); //$NON_NLS-1$
            Preconditions.checkState(size != null, "size must not be null"); //$NON_NLS-1$
            return new ComponentRequiredAttributes(inclusionType, packageType, required, size);
        }

    }

}
