/*
 * Drives the economy, transaction and currency services as a caller would, against a server that
 * begin starts once for the whole class. Each call returns a future that await joins, and
 * assertRefused checks that a future fails with a given reason code. Every booking carries its own
 * idempotency key, built from a test prefix and the player id, so no key is shared between tests.
 * Money is compared by value and not by scale, so "50" matches 50.00.
 */
package io.github.drarario.ledgerune.api;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.CurrencyService;
import io.github.drarario.ledgerune.api.service.EconomyService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionRequest;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The money services as another plug-in calls them; amounts follow the shipped COINS and GEMS. */
class EconomyApiTest extends StandInServerTest {
    /**
     * JUnit's default lifecycle builds a new instance for each test, so every test gets fresh
     * owners with empty accounts even though the server is shared.
     */
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    /**
     * Runs once before any test; it has to be static because JUnit's default per-method lifecycle
     * has no instance yet at this point.
     */
    @BeforeAll
    static void begin() throws IOException {
        start();
    }

    @Test
    void paysBetweenPlayersWithFee() {
        EconomyService economy = api.economy();
        await(economy.deposit(alice, money("100"), "COINS", alice, "gift", "pay:deposit:" + alice));
        await(economy.withdraw(alice, money("10"), "COINS", alice, "cash", "pay:withdraw:" + alice));
        // Alice holds 100 − 10 = 90; a 1% fee on 50 makes the gross 50.50, which leaves her 39.50
        // while bob receives the net 50.
        FinancialTransaction paid = await(economy.transfer(alice, bob, money("50"), "COINS", "rent", "pay:" + alice));
        // The 1% fee on top.
        assertMoney("50.50", paid.grossAmount());
        assertMoney("39.50", await(economy.balance(alice, "COINS")));
        assertMoney("50", await(economy.balance(bob, "COINS")));
        // Alice's statement, from the start with up to ten entries, holds her three bookings: the
        // deposit, the withdrawal and the transfer.
        assertEquals(3, await(economy.statement(account(alice).id(), 0, 10)).items().size());
    }

    @Test
    void locksReleasesAndCapturesOnlyHeldFunds() {
        EconomyService economy = api.economy();
        await(economy.deposit(alice, money("100"), "COINS", alice, "gift", "hold:deposit:" + alice));
        // Returns the same personal COINS account the deposit credited, which the balance checks
        // further down rely on.
        UUID from = account(alice).id();
        UUID to = account(bob).id();
        // Trace: after 100 in, locking 60 leaves 40 available and 60 locked; releasing 10 gives 50
        // and 50; capturing 30 to bob leaves 50 and 20, and bob holds 30.
        await(economy.lockFunds(from, money("60"), alice, "escrow", "hold:lock:" + alice));
        await(economy.releaseFunds(from, money("10"), alice, "escrow", "hold:release:" + alice));
        await(economy.captureLockedFunds(from, to, money("30"), alice, "escrow", "hold:capture:" + alice));
        Account held = account(alice);
        assertMoney("50", held.availableBalance());
        assertMoney("20", held.lockedBalance());
        assertMoney("30", account(bob).availableBalance());
        // 50 are still available, but capture draws only on the 20 locked.
        assertRefused("INSUFFICIENT_FUNDS", economy.captureLockedFunds(from, to, money("30"), alice, "escrow", "hold:again:" + alice));
    }

    @Test
    void compensatesATransactionOnlyOnce() {
        EconomyService economy = api.economy();
        FinancialTransaction gift = await(economy.deposit(alice, money("100"), "COINS", alice, "gift", "undo:deposit:" + alice));
        FinancialTransaction paid = await(economy.transfer(alice, bob, money("20"), "COINS", "rent", "undo:pay:" + alice));
        // The receiver, bob, asks for the reversal. Alice paid 20 plus a 0.20 fee, leaving 79.80;
        // the reversal takes her back to 100 and bob to 0.
        FinancialTransaction reversal = await(economy.reverse(paid.id(), bob, "mistake", "undo:reverse:" + alice));
        // The fee comes back with the amount.
        assertMoney("100", await(economy.balance(alice, "COINS")));
        assertMoney("0", await(economy.balance(bob, "COINS")));
        // A reversed payment takes no second compensation of either kind, nor is the reversal compensated.
        assertRefused("ALREADY_COMPENSATED", economy.refund(paid.id(), bob, "again", "undo:refund:" + alice));
        assertRefused("NOT_COMPENSATABLE", economy.reverse(reversal.id(), bob, "again", "undo:reverse2:" + alice));
        // The deposit itself was never compensated, so it can still be refunded, taking alice's
        // balance from 100 to 0.
        await(economy.refund(gift.id(), alice, "returned", "undo:refund-gift:" + alice));
        assertMoney("0", await(economy.balance(alice, "COINS")));
    }

    @Test
    void refusesTransfersTheRulesForbid() {
        EconomyService economy = api.economy();
        // Alice has no funds in this test, yet each call is refused with the rule's own code
        // rather than INSUFFICIENT_FUNDS.
        assertRefused("SELF_TRANSFER", economy.transfer(alice, alice, money("1"), "COINS", "", "no:self:" + alice));
        assertRefused("CURRENCY_NOT_TRANSFERABLE", economy.transfer(alice, bob, money("1"), "GEMS", "", "no:gems:" + alice));
        assertRefused("CURRENCY_NOT_FOUND", economy.deposit(alice, money("1"), "NOPE", alice, "", "no:currency:" + alice));
    }

    @Test
    void executesFindsAndListsARequest() {
        await(api.economy().deposit(alice, money("30"), "COINS", alice, "gift", "tx:deposit:" + alice));
        UUID from = account(alice).id();
        UUID to = account(bob).id();
        String key = "tx:execute:" + alice;
        // 12.345 sits exactly halfway and its kept digit 4 is even, so half-even rounding keeps
        // 12.34 rather than rounding up to 12.35.
        FinancialTransaction done = await(api.transactions().execute(new TransactionRequest(from, to, alice, money("12.345"),
                "COINS", TransactionType.PAYMENT, "invoice", null, key, null, Map.of())));
        // Rounded half-even to the currency's two places.
        assertMoney("12.34", done.netAmount());
        assertEquals(done, await(api.transactions().find(done.id())).orElseThrow());
        assertEquals(done.id(), await(api.transactions().findByIdempotencyKey(key)).orElseThrow().id());
        // Bob's account has had no other booking in this test, so this payment is the first item
        // on its statement.
        assertEquals(done.id(), await(api.transactions().statement(to, 0, 10)).items().get(0).id());
        // With neither a source nor a target account the request is refused. A fresh key is used
        // so the call cannot replay the payment booked under key above.
        assertRefused("EMPTY_TRANSACTION", api.transactions().execute(new TransactionRequest(null, null, alice, money("1"),
                "COINS", TransactionType.PAYMENT, "", null, key + ":empty", null, Map.of())));
    }

    @Test
    void quotesAndConvertsOnceAKey() {
        CurrencyService currencies = api.currencies();
        // 1000 COINS quote to 10 GEMS plus a fee of 1, which is charged in COINS on top of the
        // amount sent.
        CurrencyService.ConversionQuote quote = await(currencies.quote("COINS", "GEMS", money("1000")));
        assertMoney("10", quote.destinationAmount());
        assertMoney("1", quote.fee());
        await(api.economy().deposit(alice, money("2000"), "COINS", alice, "gift", "fx:deposit:" + alice));
        FinancialTransaction credit = await(currencies.convert(alice, "COINS", "GEMS", money("1000"), "fx:" + alice));
        // A replayed key books nothing again.
        assertEquals(credit.id(), await(currencies.convert(alice, "COINS", "GEMS", money("1000"), "fx:" + alice)).id());
        // 2000 − 1000 − 1 fee = 999, taken once even though convert was called twice.
        assertMoney("999", await(api.economy().balance(alice, "COINS")));
        assertMoney("10", await(api.economy().balance(alice, "GEMS")));
        // "gems" and "GEMS" count as the same currency, so currency codes match regardless of
        // case.
        assertRefused("SAME_CURRENCY", currencies.convert(alice, "gems", "GEMS", money("1"), "fx:same:" + alice));
    }

    @Test
    void savesACurrencyThatCannotBeConverted() {
        CurrencyService currencies = api.currencies();
        CurrencyDefinition coins = await(currencies.find("COINS")).orElseThrow();
        // The new currency reuses the rounding mode of COINS; the quote below shows that it cannot
        // be converted.
        await(currencies.save(new CurrencyDefinition(UUID.randomUUID(), "TOKENS", "Token", "Tokens", "T", 0, BigDecimal.ONE,
                money("1000"), "{amount} T", coins.roundingMode(), "", "", "", BigDecimal.ONE, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, true, false, false, true, false, Map.of())));
        assertEquals("Tokens", await(currencies.find("TOKENS")).orElseThrow().pluralName());
        // The two shipped currencies plus TOKENS; no other test in this class saves a currency.
        assertEquals(3, await(currencies.list()).size());
        assertRefused("CONVERSION_DISABLED", currencies.quote("COINS", "TOKENS", money("5")));
    }

    /**
     * Finds or creates the owner's personal COINS account, so bob can have an account before any
     * money reaches him.
     */
    private Account account(UUID owner) {
        return await(api.economy().getOrCreateAccount(owner, AccountType.PERSONAL, "COINS"));
    }

    private static BigDecimal money(String value) {
        return new BigDecimal(value);
    }

    private static void assertMoney(String expected, BigDecimal actual) {
        // compareTo ignores scale, unlike equals, which would treat 50 and 50.00 as different; the
        // failure message is built only when the assertion fails.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }
}
