/*
 * Holds a contract between parties, with payer and payee account ids, an amount, an interval,
 * start and end times, the next execution time, a status and a failureCount. The constructor
 * normalizes only parties and terms: null becomes empty, and anything else becomes an unmodifiable
 * copy.
 */
package io.github.drarario.ledgerune.domain.contract;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public record FinancialContract(UUID id, ContractType type, Set<UUID> parties, UUID payerAccountId,
                                UUID payeeAccountId, BigDecimal amount, String currencyCode,
                                Duration interval, Instant startsAt, Instant endsAt,
                                Instant nextExecutionAt, ContractStatus status,
                                Map<String, String> terms, int failureCount, long version) {
    public enum ContractType { RECURRING_PAYMENT, SUBSCRIPTION, RENT, EMPLOYMENT, LOAN, CUSTOM }
    public enum ContractStatus { DRAFT, PENDING_SIGNATURES, ACTIVE, EXECUTING, PAUSED, COMPLETED,
        BREACHED, CANCELLED, EXPIRED }
    public FinancialContract {
        parties = parties == null ? Set.of() : Set.copyOf(parties);
        terms = terms == null ? Map.of() : Map.copyOf(terms);
    }
}
