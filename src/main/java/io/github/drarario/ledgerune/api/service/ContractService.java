/*
 * Declares asynchronous contract operations: creating, signing, pausing, resuming, cancelling,
 * looking up, and executing contracts that are due in batches.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.contract.FinancialContract;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface ContractService {

    /**
     * Takes a fully built FinancialContract plus the player who creates it.
     */
    CompletionStage<FinancialContract> create(FinancialContract contract, UUID performedBy);

    CompletionStage<FinancialContract> sign(UUID contractId, UUID signerId);

    CompletionStage<FinancialContract> pause(UUID contractId, UUID actorId);

    CompletionStage<FinancialContract> resume(UUID contractId, UUID actorId);

    /**
     * Cancelling, unlike pausing, records a reason.
     */
    CompletionStage<FinancialContract> cancel(UUID contractId, UUID actorId, String reason);

    CompletionStage<Optional<FinancialContract>> find(UUID contractId);

    CompletionStage<Integer> executeDue(int limit);
}
