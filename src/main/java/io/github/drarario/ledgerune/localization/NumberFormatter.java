/*
 * Formats decimals for a locale with grouping, fixed fraction-digit bounds and a rounding mode,
 * and converts locale codes such as en_US or en-US into Locale objects.
 */
package io.github.drarario.ledgerune.localization;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public final class NumberFormatter {
    public String format(
        BigDecimal value,
        String localeCode,
        int minimumScale,
        int maximumScale,
        RoundingMode roundingMode
    ) {
        Locale locale = locale(localeCode);
        // A new NumberFormat is built for each call, since these instances are not thread-safe.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        numberFormat.setMinimumFractionDigits(minimumScale);
        numberFormat.setMaximumFractionDigits(maximumScale);
        numberFormat.setRoundingMode(roundingMode);
        numberFormat.setGroupingUsed(true);
        if (numberFormat instanceof DecimalFormat decimalFormat) {
            decimalFormat.setParseBigDecimal(true);
        }
        return numberFormat.format(value);
    }

    public Locale locale(String localeCode) {
        // Only language and region are used, and a bare code such as en gives a language-only
        // locale.
        String[] parts = localeCode.replace('-', '_').split("_", 3);
        return parts.length >= 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
