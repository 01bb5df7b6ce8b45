// Stand-in for an outside library (package com._1c.packaging.model.shared): only the members this project calls.
package com._1c.packaging.model.shared;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * A span of copyright years, written as {@code "2019-2024"} or {@code "2024"}.
 */
public final class CopyrightPeriod {
    private static final Pattern RANGE = Pattern.compile("(\\d{1,9})(?:-(\\d{1,9}))?");

    private final int firstYear;
    private final int lastYear;

    private CopyrightPeriod(int firstYear, int lastYear) {
        this.firstYear = firstYear;
        this.lastYear = lastYear;
    }

    /**
     * @throws IllegalArgumentException on malformed text or when the last year precedes the first
     */
    @Nonnull
    public static CopyrightPeriod fromRangeString(String s) {
        Matcher m = s == null ? null : RANGE.matcher(s);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Invalid copyright period: '" + s + "'");
        }
        int first = Integer.parseInt(m.group(1));
        int last = m.group(2) == null ? first : Integer.parseInt(m.group(2));
        if (last < first) {
            throw new IllegalArgumentException("Last year precedes first year: '" + s + "'");
        }
        return new CopyrightPeriod(first, last);
    }

    @Nonnull
    public static String toRangeString(@Nonnull CopyrightPeriod p) {
        return p.firstYear == p.lastYear ? Integer.toString(p.firstYear) : p.firstYear + "-" + p.lastYear;
    }

    @Override
    public String toString() {
        return toRangeString(this);
    }
}
