/*
 * Tests the bank service with the configured PIN limit lowered to two attempts and the lock
 * shortened to one second. Accounts are funded through loans from the owner's personal account,
 * and one test edits the bank row in the plug-in's SQLite file directly. The tests cover bank and
 * account creation, PIN checks and locking, interest paid by the treasury, and maintenance fees
 * paid to it.
 */
package io.github.drarario.ledgerune.banking;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.BankService;
import io.github.drarario.ledgerune.api.service.LoanService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.banking.Bank;
import io.github.drarario.ledgerune.domain.loan.Loan;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JdbcBankServiceTest extends StandInServerTest {
    private static BankService banks;

    @BeforeAll
    static void begin() throws IOException {
        // Two wrong PINs lock the account for one second.
        start(config -> config.replace("maximum-attempts: 5", "maximum-attempts: 2").replace("lock-seconds: 300", "lock-seconds: 1"));
        // orElseThrow fails setup if the server offers no bank service.
        banks = api.banks().orElseThrow();
    }

    /** Puts money on any account: the owner's personal account lends it there, the one way the API offers. */
    private static void fund(UUID owner, UUID accountId, String amount) {
        // The key is derived from the account id, so each account can be funded only once in a
        // run; a second call would reuse both keys.
        String key = "fund:" + accountId;
        // The money first goes into the owner's personal account. A zero-interest loan of the same
        // amount then moves it to the target account once the owner approves it.
        await(api.economy().deposit(owner, new BigDecimal(amount), "COINS", owner, "test", key));
        Account personal = await(api.economy().getOrCreateAccount(owner, AccountType.PERSONAL, "COINS"));
        LoanService loans = api.loans().orElseThrow();
        Loan loan = await(loans.request(personal.id(), accountId, new BigDecimal(amount), "COINS", BigDecimal.ZERO,
                Loan.InterestType.SIMPLE, 1, Duration.ofDays(1), null));
        await(loans.approve(loan.id(), owner, key + ":loan"));
    }

    private static BigDecimal balance(UUID accountId) {
        return await(api.accounts().find(accountId)).orElseThrow().availableBalance();
    }

    @Test
    void anotherPluginOpensABankAndAnAccount() {
        UUID alice = UUID.randomUUID();
        Bank bank = await(banks.createBank("Alice Savings", alice, "COINS"));
        // "Alice Savings" becomes "alice-savings": the name is lower-cased and the space turned
        // into a hyphen.
        assertEquals("alice-savings", bank.slug());
        assertEquals(bank.treasuryAccountId(), await(banks.findBank(bank.id())).orElseThrow().treasuryAccountId());
        assertTrue(await(banks.listBanks()).stream().anyMatch(listed -> listed.id().equals(bank.id())));
        Account account = await(banks.openAccount(bank.id(), alice, "COINS"));
        assertEquals(AccountType.BANK, account.type());
        // The treasury is the owner's too, but only BANK accounts are listed.
        assertEquals(List.of(account.id()), await(banks.accounts(alice)).stream().map(Account::id).toList());
    }

    @Test
    void pinLocksAfterTheConfiguredFailuresUntilTheLockEnds() throws InterruptedException {
        UUID alice = UUID.randomUUID();
        Bank bank = await(banks.createBank("Pin Bank", alice, "COINS"));
        Account account = await(banks.openAccount(bank.id(), alice, "COINS"));
        // A stranger is refused asynchronously through the future. A PIN containing a letter is
        // refused sooner: setPin throws at once, before any future is returned.
        assertRefused("BANK_ACCESS_DENIED", banks.setPin(account.id(), UUID.randomUUID(), "1234".toCharArray()));
        assertThrows(IllegalArgumentException.class, () -> banks.setPin(account.id(), alice, "12a4".toCharArray()));
        await(banks.setPin(account.id(), alice, "1234".toCharArray()));
        assertTrue(await(banks.verifyPin(account.id(), alice, "1234".toCharArray())));
        // These two wrong attempts reach the limit of two, so the correct PIN on the next line is
        // refused because the account is locked.
        assertFalse(await(banks.verifyPin(account.id(), alice, "9999".toCharArray())));
        assertFalse(await(banks.verifyPin(account.id(), alice, "9999".toCharArray())));
        assertFalse(await(banks.verifyPin(account.id(), alice, "1234".toCharArray())));
        // 1.1 seconds is longer than the one-second lock, so the correct PIN works again.
        Thread.sleep(1_100);
        assertTrue(await(banks.verifyPin(account.id(), alice, "1234".toCharArray())));
    }

    @Test
    void interestComesFromTheTreasuryOncePerKey() {
        UUID alice = UUID.randomUUID();
        Bank bank = await(banks.createBank("Interest Bank", alice, "COINS"));
        Account account = await(banks.openAccount(bank.id(), alice, "COINS"));
        // The new account holds 0, and 0 × 0.1 = 0, so no interest is due.
        assertRefused("ZERO_INTEREST", banks.applyInterest(account.id(), new BigDecimal("0.1"), "interest:0"));
        fund(alice, account.id(), "200");
        // The treasury holds nothing yet.
        assertRefused("INSUFFICIENT_FUNDS", banks.applyInterest(account.id(), new BigDecimal("0.1"), "interest:1"));
        // After this the account holds 200 and the treasury holds 50.
        fund(alice, bank.treasuryAccountId(), "50");
        FinancialTransaction interest = await(banks.applyInterest(account.id(), new BigDecimal("0.1"), "interest:2"));
        // 10% of 200 is 20: the account reaches 220 and the treasury falls to 30. These amounts
        // are moved once even though interest was applied twice under the same key.
        assertEquals(interest.id(), await(banks.applyInterest(account.id(), new BigDecimal("0.1"), "interest:2")).id());
        assertEquals(0, new BigDecimal("220").compareTo(balance(account.id())));
        assertEquals(0, new BigDecimal("30").compareTo(balance(bank.treasuryAccountId())));
    }

    @Test
    void maintenanceChargesTheBanksFeeToTheTreasury() throws SQLException {
        UUID alice = UUID.randomUUID();
        Bank bank = await(banks.createBank("Fee Bank", alice, "COINS"));
        Account account = await(banks.openAccount(bank.id(), alice, "COINS"));
        // A new bank has a fee of zero, so there is nothing to charge.
        assertRefused("ZERO_MAINTENANCE_FEE", banks.chargeMaintenance(account.id(), "fee:0"));
        // Nothing in the plug-in sets a fee, so the operator's edit of the bank row stands in for it.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:"
                + new File(Bukkit.getPluginManager().getPlugin("Ledgerune").getDataFolder(), "ledgerune.db"));
             PreparedStatement statement = connection.prepareStatement("UPDATE lr_banks SET maintenance_fee=? WHERE id=?")) {
            // Parameter 1 is the fee and parameter 2 the bank's id as text, matching the
            // placeholders in the UPDATE.
            statement.setBigDecimal(1, new BigDecimal("5"));
            statement.setString(2, bank.id().toString());
            statement.executeUpdate();
        }
        fund(alice, account.id(), "12");
        await(banks.chargeMaintenance(account.id(), "fee:1"));
        // 12 − 5 leaves 7 on the account; the treasury goes from 0 to 5.
        assertEquals(0, new BigDecimal("7").compareTo(balance(account.id())));
        assertEquals(0, new BigDecimal("5").compareTo(balance(bank.treasuryAccountId())));
    }
}
