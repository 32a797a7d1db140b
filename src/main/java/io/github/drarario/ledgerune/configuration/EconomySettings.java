/*
 * Currency, transfer-fee, system-owner and server settings. Construction fails if a fee is
 * negative or the percentage fee exceeds 1, so 1 passes and 1.01 fails.
 */
package io.github.drarario.ledgerune.configuration;

import java.math.BigDecimal;
import java.util.UUID;

public record EconomySettings(String defaultCurrency, BigDecimal fixedTransferFee,
                              BigDecimal percentageTransferFee, UUID systemOwnerId, String serverId) {
    public EconomySettings {
        if (fixedTransferFee.signum() < 0 || percentageTransferFee.signum() < 0
                || percentageTransferFee.compareTo(BigDecimal.ONE) > 0) {
            throw new IllegalArgumentException("Invalid transfer fee settings");
        }
    }
}
