// Stand-in for an outside library (package com._1c.chassis.gears.bytesize): only the members this project calls.
package com._1c.chassis.gears.bytesize;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * A non-negative number of bytes.
 */
public final class ByteSize {
    private static final Pattern PATTERN = Pattern.compile("(\\d+)\\s?([KMGT]?B)?", Pattern.CASE_INSENSITIVE);

    private final long bytes;

    private ByteSize(long bytes) {
        this.bytes = bytes;
    }

    /**
     * Parses digits optionally followed by a 1024-based unit (B, KB, MB, GB, TB), e.g. {@code "10 KB"}.
     *
     * @throws IllegalArgumentException on null, malformed, negative or overflowing input
     */
    @Nonnull
    public static ByteSize fromString(String str) {
        if (str == null) {
            throw new IllegalArgumentException("Byte size string is null");
        }
        Matcher m = PATTERN.matcher(str);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid byte size: '" + str + "'");
        }
        String unit = m.group(2) == null ? "B" : m.group(2).toUpperCase(Locale.ROOT);
        int shift = 10 * "BKMGT".indexOf(unit.charAt(0));
        try {
            long value = Long.parseLong(m.group(1));
            if (value > (Long.MAX_VALUE >> shift)) {
                throw new IllegalArgumentException("Byte size overflow: '" + str + "'");
            }
            return new ByteSize(value << shift);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Byte size overflow: '" + str + "'", e);
        }
    }

    @Override
    public String toString() {
        return Long.toString(bytes);
    }
}
