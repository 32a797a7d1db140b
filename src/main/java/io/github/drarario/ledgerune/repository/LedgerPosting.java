package io.github.drarario.ledgerune.repository;

import io.github.drarario.ledgerune.domain.transaction.TransactionRequest;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

/**
 * Prevalidated immutable instruction for persisting one double-entry
 * transaction and its account mutations together.
 *
 * @param request validated transaction request
 * @param grossAmount amount participating in the operation
 * @param netAmount amount received by the destination side
 * @param feeAmount fee retained as revenue
 * @param taxAmount tax retained for the configured sink
 * @param mutations every affected account balance delta
 */
public record LedgerPosting(
        TransactionRequest request,
        BigDecimal grossAmount,
        BigDecimal netAmount,
        BigDecimal feeAmount,
        BigDecimal taxAmount,
        List<AccountMutation> mutations) {

    /**
     * The amounts must be non-null, but no sign or sum relation between gross, net, fee and tax is
     * checked here.
     */
    public LedgerPosting {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(grossAmount, "grossAmount");
        Objects.requireNonNull(netAmount, "netAmount");
        Objects.requireNonNull(feeAmount, "feeAmount");
        Objects.requireNonNull(taxAmount, "taxAmount");
        // Copying freezes the list against later caller edits and throws on a null list or null
        // element.
        mutations = List.copyOf(mutations);
        if (mutations.isEmpty()) {
            throw new IllegalArgumentException("A posting requires at least one mutation");
        }
    }
}
