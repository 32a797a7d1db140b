/*
 * Tests the optional financial contract service through the API. The steps covered are signing,
 * paying when due, rescheduling, pausing and resuming, cancelling with an audit record, and moving
 * to BREACHED after repeated failed payments. signed builds an hourly rent of 10 COINS and has
 * both parties sign it, which makes it ACTIVE. executeDue returns how many contracts it paid.
 * funded comes from the shared base class and supplies a payer with the given amount, as the
 * balance checks show.
 */
package io.github.drarario.ledgerune.contract;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.ContractService;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.contract.FinancialContract;
import io.github.drarario.ledgerune.domain.contract.FinancialContract.ContractStatus;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ContractServiceTest extends StandInServerTest {
    /**
     * Set once in begin and shared by all tests.
     */
    private static ContractService contracts;

    @BeforeAll
    static void begin() throws IOException {
        start();
        contracts = api.contracts().orElseThrow();
    }

    private static UUID account(UUID owner) {
        // Gets or creates the owner's personal COINS account and returns its id.
        return await(api.economy().getOrCreateAccount(owner, AccountType.PERSONAL, "COINS")).id();
    }

    /** A rent of 10 COINS an hour from payer to payee, due as soon as both have signed. */
    private static FinancialContract signed(UUID payer, UUID payee) {
        // The contract is built as a DRAFT with both players as parties, the payer's account as
        // source, the payee's as target, 10 per one-hour period, and a start time of now.
        FinancialContract created = await(contracts.create(new FinancialContract(null, FinancialContract.ContractType.RENT,
                Set.of(payer, payee), account(payer), account(payee), BigDecimal.TEN, "coins", Duration.ofHours(1),
                Instant.now(), null, null, ContractStatus.DRAFT, Map.of(), 0, 0), payer));
        // One signature of the two moves the contract to PENDING_SIGNATURES.
        assertEquals(ContractStatus.PENDING_SIGNATURES, await(contracts.sign(created.id(), payer)).status());
        // The second signature returns the contract as ACTIVE.
        return await(contracts.sign(created.id(), payee));
    }

    @Test
    void aSignedContractPaysWhenDue() {
        UUID payer = funded("100");
        UUID payee = UUID.randomUUID();
        FinancialContract contract = signed(payer, payee);
        assertEquals(ContractStatus.ACTIVE, contract.status());
        // The contract is due at once, so exactly one is paid.
        assertEquals(1, await(contracts.executeDue(10)));
        // The next payment is an hour away.
        assertEquals(0, await(contracts.executeDue(10)));
        // 100 - 10 = 90 for the payer, and 10 for the payee.
        assertEquals(0, new BigDecimal("90").compareTo(await(api.economy().balance(payer, "COINS"))));
        assertEquals(0, BigDecimal.TEN.compareTo(await(api.economy().balance(payee, "COINS"))));
        // The next due time moves one hour past the previous due time, not one hour past the
        // moment it was paid.
        assertEquals(contract.nextExecutionAt().plus(Duration.ofHours(1)),
                await(contracts.find(contract.id())).orElseThrow().nextExecutionAt());
    }

    @Test
    void onlyPartiesChangeAContractAndOnlyFromTheRightState() {
        UUID payer = funded("100");
        UUID payee = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        FinancialContract contract = signed(payer, payee);
        assertRefused("CONTRACT_ACCESS_DENIED", contracts.sign(contract.id(), stranger));
        // The payer has already signed, so signing again is refused.
        assertRefused("CONTRACT_NOT_SIGNABLE", contracts.sign(contract.id(), payer));
        assertRefused("CONTRACT_ACCESS_DENIED", contracts.pause(contract.id(), stranger));
        // Either party may pause, here the payee.
        assertEquals(ContractStatus.PAUSED, await(contracts.pause(contract.id(), payee)).status());
        // Pausing a contract that is already paused is a state conflict.
        assertRefused("CONTRACT_STATE_CONFLICT", contracts.pause(contract.id(), payee));
        // A paused contract is not paid.
        assertEquals(0, await(contracts.executeDue(10)));
        // The other party may resume.
        assertEquals(ContractStatus.ACTIVE, await(contracts.resume(contract.id(), payer)).status());
        assertEquals(ContractStatus.CANCELLED, await(contracts.cancel(contract.id(), payer, "moved out")).status());
        // The most recent contract.cancel audit entry for the payer holds the given reason.
        assertEquals("moved out", await(api.audit().search(payer, "contract.cancel", null, null, 1)).get(0).details().get("reason"));
        // A cancelled contract cannot be resumed.
        assertRefused("CONTRACT_STATE_CONFLICT", contracts.resume(contract.id(), payer));
        assertEquals(0, await(contracts.executeDue(10)));
    }

    @Test
    void aPayerWhoCannotPayThreeTimesBreachesTheContract() {
        // Holding 5, the payer can never pay the 10 due.
        FinancialContract contract = signed(funded("5"), UUID.randomUUID());
        for (int attempt = 0; attempt < 3; attempt++) {
            // Each run pays nothing but counts a failure, and the contract is still due on the
            // next run.
            assertEquals(0, await(contracts.executeDue(10)));
        }
        FinancialContract breached = await(contracts.find(contract.id())).orElseThrow();
        assertEquals(ContractStatus.BREACHED, breached.status());
        // Three failures move the contract to BREACHED.
        assertEquals(3, breached.failureCount());
    }
}
