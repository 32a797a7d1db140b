/*
 * Formats an instant as a localized date, time or date-time in medium style. The locale code is
 * converted through NumberFormatter, and the instant is placed in the given time zone.
 */
package io.github.drarario.ledgerune.localization;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public final class DateTimeFormatterService {
    private final NumberFormatter numberFormatter;

    public DateTimeFormatterService(NumberFormatter numberFormatter) {
        this.numberFormatter = numberFormatter;
    }

    public String formatDate(Instant instant, String locale, ZoneId zone) {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(numberFormatter.locale(locale))
            .withZone(zone)
            .format(instant);
    }

    public String formatTime(Instant instant, String locale, ZoneId zone) {
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM)
            .withLocale(numberFormatter.locale(locale))
            .withZone(zone)
            .format(instant);
    }

    public String formatDateTime(Instant instant, String locale, ZoneId zone) {
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(numberFormatter.locale(locale))
            .withZone(zone)
            .format(instant);
    }
}
