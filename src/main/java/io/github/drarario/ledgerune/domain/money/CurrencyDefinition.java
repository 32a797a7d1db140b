/*
 * Builds a currency definition that checks and normalises every setting in its compact
 * constructor, so a constructed instance always meets the rules below. Required fields throw
 * NullPointerException named after the field, and range or format problems throw
 * IllegalArgumentException. The private helpers return their argument so validation and assignment
 * happen in one step. After construction, normalize rounds amounts to the currency's scale, and
 * validateTransactionAmount runs normalize first and then checks sign and limits.
 */
package io.github.drarario.ledgerune.domain.money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public record CurrencyDefinition(
        UUID id,
        String code,
        String name,
        String pluralName,
        String symbol,
        int decimalPlaces,
        BigDecimal minimumTransaction,
        BigDecimal maximumTransaction,
        String displayFormat,
        RoundingMode roundingMode,
        String usagePermission,
        String transferPermission,
        String conversionPermission,
        BigDecimal exchangeRate,
        BigDecimal buySpread,
        BigDecimal sellSpread,
        BigDecimal issuanceFee,
        BigDecimal conversionFee,
        boolean active,
        boolean premium,
        boolean tradable,
        boolean transferable,
        boolean convertible,
        Map<String, String> metadata) {

    /**
     * A capital letter followed by 1 to 15 capitals, digits or underscores, so codes are 2 to 16
     * characters long: "GOLD" passes, "G" and "1GOLD" fail.
     */
    private static final Pattern CODE = Pattern.compile("[A-Z][A-Z0-9_]{1,15}");

    public CurrencyDefinition {
        Objects.requireNonNull(id, "id");
        // Uppercasing happens before the pattern check, so "gold" is accepted and stored as
        // "GOLD"; Locale.ROOT keeps the case mapping independent of the default locale.
        code = Objects.requireNonNull(code, "code").toUpperCase(Locale.ROOT);
        if (!CODE.matcher(code).matches()) {
            throw new IllegalArgumentException("Currency code must match " + CODE.pattern());
        }
        name = requireText(name, "name");
        pluralName = requireText(pluralName, "pluralName");
        symbol = requireText(symbol, "symbol");
        // Scale is limited to 0 through MonetaryPolicy.MAX_SCALE, so at most 8 decimal places.
        if (decimalPlaces < 0 || decimalPlaces > MonetaryPolicy.MAX_SCALE) {
            throw new IllegalArgumentException("decimalPlaces must be between 0 and " + MonetaryPolicy.MAX_SCALE);
        }
        minimumTransaction = requireNonNegative(minimumTransaction, "minimumTransaction");
        maximumTransaction = requirePositive(maximumTransaction, "maximumTransaction");
        // Both bounds are inclusive and may be equal; the minimum may be zero, but the maximum
        // must be positive.
        if (maximumTransaction.compareTo(minimumTransaction) < 0) {
            throw new IllegalArgumentException("maximumTransaction cannot be below minimumTransaction");
        }
        displayFormat = requireText(displayFormat, "displayFormat");
        roundingMode = Objects.requireNonNull(roundingMode, "roundingMode");
        // Missing permission strings become empty strings rather than null.
        usagePermission = nullToEmpty(usagePermission);
        transferPermission = nullToEmpty(transferPermission);
        conversionPermission = nullToEmpty(conversionPermission);
        exchangeRate = requirePositive(exchangeRate, "exchangeRate");
        buySpread = requireNonNegative(buySpread, "buySpread");
        sellSpread = requireNonNegative(sellSpread, "sellSpread");
        // Each spread must lie in the range 0 to 1, and exactly 1 is allowed.
        if (buySpread.compareTo(BigDecimal.ONE) > 0 || sellSpread.compareTo(BigDecimal.ONE) > 0) {
            throw new IllegalArgumentException("Currency spreads cannot exceed 1.0");
        }
        issuanceFee = requireNonNegative(issuanceFee, "issuanceFee");
        conversionFee = requireNonNegative(conversionFee, "conversionFee");
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    public BigDecimal normalize(BigDecimal value) {
        Objects.requireNonNull(value, "value");
        // The value is first rounded to 34 significant digits with HALF_EVEN, then set to
        // decimalPlaces with this currency's rounding mode; at 2 places 12.345 becomes 12.35 with
        // HALF_UP but 12.34 with HALF_EVEN.
        return value.round(MonetaryPolicy.CALCULATION_CONTEXT).setScale(decimalPlaces, roundingMode);
    }

    public void validateTransactionAmount(BigDecimal value) {
        BigDecimal amount = normalize(value);
        // The sign is checked after rounding, so 0.004 at 2 places with HALF_EVEN normalises to
        // 0.00 and is rejected.
        if (amount.signum() <= 0) {
            throw new IllegalArgumentException("Transaction amount must be positive");
        }
        // compareTo ignores scale, so 5.00 equals a limit of 5, and amounts exactly at either
        // limit pass.
        if (amount.compareTo(minimumTransaction) < 0 || amount.compareTo(maximumTransaction) > 0) {
            throw new IllegalArgumentException("Transaction amount is outside currency limits");
        }
    }

    private static BigDecimal requirePositive(BigDecimal value, String name) {
        Objects.requireNonNull(value, name);
        if (value.signum() <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }

    private static BigDecimal requireNonNegative(BigDecimal value, String name) {
        Objects.requireNonNull(value, name);
        if (value.signum() < 0) {
            throw new IllegalArgumentException(name + " cannot be negative");
        }
        return value;
    }

    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        return value;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
