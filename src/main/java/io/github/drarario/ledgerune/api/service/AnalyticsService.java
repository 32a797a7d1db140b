/*
 * Declares asynchronous analytics calls: recording money supply snapshots, reading the latest
 * snapshot for one currency, and checking the ledger for consistency.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.analytics.MoneySupplySnapshot;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

public interface AnalyticsService {

    CompletionStage<List<MoneySupplySnapshot>> captureMoneySupply();

    CompletionStage<Optional<MoneySupplySnapshot>> latestMoneySupply(String currencyCode);

    CompletionStage<IntegrityReport> verifyLedgerIntegrity();

    /**
     * Reports how many accounts were checked and how many did not match, the differences found in
     * the available, locked and pending amounts, and an overall valid flag.
     */
    record IntegrityReport(long accountsChecked,
                           long accountsWithMismatch,
                           BigDecimal availableDifference,
                           BigDecimal lockedDifference,
                           BigDecimal pendingDifference,
                           boolean valid) {
    }
}
