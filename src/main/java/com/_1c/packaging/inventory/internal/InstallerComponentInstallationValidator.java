/*
 * Decides whether an installer component can be installed. Given the inventory meta and the
 * installer's key, it first looks for an installer already present for the same architecture. It
 * then checks the key's OS against TargetOsRule and its architecture against
 * TargetArchitectureRule, always rejecting ANYARCH. The three findings and the environment's OS go
 * into an immutable result. That result reports success only when all three checks pass, and
 * otherwise builds a localized error report with one line per failure. A key whose id is not
 * INSTALLER_ID is refused with IllegalStateException.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInstallerComponentInstallationValidationResult;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class InstallerComponentInstallationValidator
{
    private final IEnvironment env;
    private final TargetOsRule targetOsRule;
    private final TargetArchitectureRule targetArchitectureRule;

    InstallerComponentInstallationValidator(IEnvironment env)
    {
        this.env = env;
        this.targetOsRule = new TargetOsRule(env);
        this.targetArchitectureRule = new TargetArchitectureRule(env);
    }

    IInstallerComponentInstallationValidationResult canInstallInstallerComponent(InventoryMeta meta,
            ComponentKey installerComponentKey)
    {
        // Throws IllegalStateException before any lookup; a key with id foo, for example, produces
        // the message invalid installerId: foo.
        Preconditions.checkState(installerComponentKey.getId().equals(IInstallerComponent.INSTALLER_ID),
                "invalid installerId: %s", installerComponentKey.getId()); //$NON-NLS-1$
        // All three checks always run, so the report lists every problem at once rather than only
        // the first.
        IInstallerComponent duplicate = findDuplicate(meta, installerComponentKey);
        boolean wrongOs = !targetOsRule.satisfied(installerComponentKey.getOsType());
        boolean wrongArch = isArchWrong(installerComponentKey.getArchitecture());
        return new InstallerComponentInstallationValidationResultImpl(duplicate, wrongOs, wrongArch, env.getOsType());
    }

    private IInstallerComponent findDuplicate(InventoryMeta meta, ComponentKey installerComponentKey)
    {
        // Matches on architecture alone, so an installed installer with the same architecture
        // counts as a duplicate even if its version or OS differs.
        return meta.getInstallerComponent(installerComponentKey.getArchitecture()).orElse(null);
    }

    private boolean isArchWrong(Architecture architecture)
    {
        // ANYARCH is rejected before the rule is consulted, so an installer key must name a
        // concrete architecture.
        if (architecture == Architecture.ANYARCH)
        {
            return true;
        }
        return !targetArchitectureRule.satisfied(architecture);
    }

    private static final class InstallerComponentInstallationValidationResultImpl
            implements IInstallerComponentInstallationValidationResult
    {
        private final IInstallerComponent duplicate;
        private final boolean wrongOs;
        private final boolean wrongArch;
        /**
         * This is the environment OsType from the chassis library. It is converted to the model
         * OsType only when the wrong-OS message is built.
         */
        private final OsType osType;

        InstallerComponentInstallationValidationResultImpl(@Nullable IInstallerComponent duplicate, boolean wrongOs,
                boolean wrongArch, OsType osType)
        {
            super();
            this.duplicate = duplicate;
            this.wrongOs = wrongOs;
            this.wrongArch = wrongArch;
            this.osType = osType;
        }

        @Override
        @Nonnull
        public Optional<IInstallerComponent> getDuplicate()
        {
            return Optional.ofNullable(duplicate);
        }

        @Override
        public boolean isWrongOs()
        {
            return wrongOs;
        }

        @Override
        public boolean isWrongArch()
        {
            return wrongArch;
        }

        @Override
        public boolean isInstallationOk()
        {
            return duplicate == null && !wrongOs && !wrongArch;
        }

        @Override
        @Nonnull
        public String getTextErrorReport()
        {
            // When all checks pass, the report is just the localized ok text, with no list built.
            if (isInstallationOk())
            {
                return IMessagesList.Messages.ok();
            }
            List<String> messages = new ArrayList<>();
            if (duplicate != null)
            {
                messages.add(IMessagesList.Messages.sameComponentAlreadyInstalled(duplicate.getKey()));
            }
            if (wrongOs)
            {
                // Fully qualified because both OsType classes share a simple name and the
                // environment one is imported. The message shows the current machine's OS, not the
                // OS in the rejected key.
                com._1c.packaging.model.shared.OsType currentOs =
                        com._1c.packaging.model.shared.OsType.fromGears(osType);
                messages.add(IMessagesList.Messages.cannotInstallOnOsOtherThenCurrentMachine(
                        currentOs.getDisplayName()));
            }
            if (wrongArch)
            {
                messages.add(IMessagesList.Messages.cannotInstallOnArchMismatch());
            }
            // Reaching this line means at least one of the three flags is set, and each set flag
            // adds a message, so an empty list signals a state inconsistent with isInstallationOk.
            Preconditions.checkState(!messages.isEmpty(), "Error report problem. Report state is %s", this); //$NON-NLS-1$
            // Joins the messages with the platform line separator; a duplicate combined with an
            // architecture mismatch, for example, gives two lines.
            return messages.stream().collect(Collectors.joining(System.lineSeparator()));
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder("InstallerComponentInstallationValidationResultImpl ["); //$NON-NLS-1$
            sb.append("installationOk=[").append(isInstallationOk()).append(']'); //$NON-NLS-1$
            sb.append(", duplicate=[").append(duplicate).append(']'); //$NON-NLS-1$
            sb.append(", wrongOs=[").append(wrongOs).append(']'); //$NON-NLS-1$
            sb.append(", wrongArch=[").append(wrongArch).append(']'); //$NON-NLS-1$
            sb.append(']');
            return sb.toString();
        }
    }
}
