/*
 * Renders a money amount as text in three steps: the currency normalizes the amount, the number is
 * formatted for the locale, and the result fills the currency's display template.
 */
package io.github.drarario.ledgerune.localization;

import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;

import java.math.BigDecimal;

public final class CurrencyFormatter {
    private final NumberFormatter numberFormatter;

    public CurrencyFormatter(NumberFormatter numberFormatter) {
        this.numberFormatter = numberFormatter;
    }

    public String format(BigDecimal amount, CurrencyDefinition currency, String locale) {
        BigDecimal normalized = currency.normalize(amount);
        // Minimum and maximum fraction digits both equal decimalPlaces, so with 2 places an amount
        // of 5 shows as 5.00 in an English locale.
        String number = numberFormatter.format(
            normalized,
            locale,
            currency.decimalPlaces(),
            currency.decimalPlaces(),
            currency.roundingMode()
        );
        return currency.displayFormat()
            .replace("{symbol}", currency.symbol())
            .replace("{amount}", number)
            .replace("{code}", currency.code())
            .replace("{currency}",
                normalized.abs().compareTo(BigDecimal.ONE) == 0
                    ? currency.name()
                    : currency.pluralName());
    }
}
