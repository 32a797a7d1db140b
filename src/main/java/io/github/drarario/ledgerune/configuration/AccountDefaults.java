/*
 * Default account balance bounds and spending limits; construction fails when the minimum is
 * negative, the maximum is below the minimum, or either limit is zero or negative.
 */
package io.github.drarario.ledgerune.configuration;

import java.math.BigDecimal;

public record AccountDefaults(BigDecimal minimumBalance, BigDecimal maximumBalance,
                              BigDecimal transactionLimit, BigDecimal dailyLimit) {
    public AccountDefaults {
        if (minimumBalance.signum() < 0 || maximumBalance.compareTo(minimumBalance) < 0
                || transactionLimit.signum() <= 0 || dailyLimit.signum() <= 0) {
            throw new IllegalArgumentException("Invalid default account limits");
        }
    }
}
