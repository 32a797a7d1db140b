/*
 * Drives the loan service directly rather than through commands. Personal COINS accounts are
 * funded by deposit and a loan is requested between them. Approval, instalments, prepayment and
 * refusals are then checked against balances and status. Each test uses fresh random owners, so
 * tests do not share accounts.
 */
package io.github.drarario.ledgerune.loan;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.LoanService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountPermission;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.loan.Loan;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JdbcLoanServiceTest extends StandInServerTest {
    private static LoanService loans;

    @BeforeAll
    static void begin() throws IOException {
        start();
        // The loan service is optional on the API; orElseThrow fails the class when it is missing.
        loans = api.loans().orElseThrow();
    }

    private static Account personal(UUID owner, String deposit) {
        // With a null amount the account is only fetched or created; the deposit key joins owner
        // and amount, so a second funding of the same owner needs a different amount to avoid
        // replaying the first.
        if (deposit != null) {
            await(api.economy().deposit(owner, new BigDecimal(deposit), "COINS", owner, "test", "fund:" + owner + ":" + deposit));
        }
        return await(api.economy().getOrCreateAccount(owner, AccountType.PERSONAL, "COINS"));
    }

    private static Loan request(Account creditor, Account debtor, String principal) {
        // Every request is for 10% simple interest in two instalments a day apart; only the
        // principal varies.
        return await(loans.request(creditor.id(), debtor.id(), new BigDecimal(principal), "COINS", new BigDecimal("0.1"),
                Loan.InterestType.SIMPLE, 2, Duration.ofDays(1), null));
    }

    @Test
    void anotherPluginLendsAndIsRepaid() {
        UUID lender = UUID.randomUUID(), borrower = UUID.randomUUID();
        Account creditor = personal(lender, "1000");
        Account debtor = personal(borrower, "100");
        // 500 at 10% simple interest over two instalments of 275.
        Loan loan = request(creditor, debtor, "500");
        assertEquals(Loan.LoanStatus.REQUESTED, loan.status());
        assertEquals(Loan.LoanStatus.ACTIVE, await(loans.approve(loan.id(), lender, "approve:" + loan.id())).status());
        // Approval moves the 500 principal: the lender drops from 1000 to 500 and the borrower
        // rises from 100 to 600.
        assertBalance("500", lender);
        assertBalance("600", borrower);
        Loan repaying = await(loans.payInstallment(loan.id(), borrower, "pay:" + loan.id()));
        assertEquals(0, new BigDecimal("275").compareTo(repaying.remainingPrincipal()));
        // A prepayment above what is owed pays only the rest.
        Loan paid = await(loans.prepay(loan.id(), new BigDecimal("1000"), borrower, "prepay:" + loan.id()));
        assertEquals(Loan.LoanStatus.PAID, paid.status());
        // The prepayment took 275, not 1000: the lender ends at 500 + 275 + 275 and the borrower
        // at 600 - 550.
        assertBalance("1050", lender);
        assertBalance("50", borrower);
        // One instalment and one prepayment make two entries.
        assertEquals(2, await(loans.find(loan.id())).orElseThrow().paymentHistory().size());
        assertEquals(620, await(loans.creditScore(borrower)));
    }

    @Test
    void onlyMembersWithTransferActForAnAccount() {
        UUID lender = UUID.randomUUID(), borrower = UUID.randomUUID(), clerk = UUID.randomUUID();
        Account creditor = personal(lender, "300");
        Account debtor = personal(borrower, null);
        Loan loan = request(creditor, debtor, "100");
        // The borrower owns the debtor account, not the creditor account, so cannot approve.
        assertRefused("ACCOUNT_ACCESS_DENIED", loans.approve(loan.id(), borrower, "approve:" + loan.id()));
        await(api.accounts().addAuthorizedMember(creditor.id(), clerk, Set.of(AccountPermission.WITHDRAW), lender));
        // WITHDRAW alone is not enough to approve; the same call with TRANSFER then lets the clerk
        // act.
        assertRefused("ACCOUNT_ACCESS_DENIED", loans.approve(loan.id(), clerk, "approve:" + loan.id()));
        await(api.accounts().addAuthorizedMember(creditor.id(), clerk, Set.of(AccountPermission.TRANSFER), lender));
        await(loans.approve(loan.id(), clerk, "approve:" + loan.id()));
        // Instalments are paid from the debtor account, which the lender cannot use.
        assertRefused("ACCOUNT_ACCESS_DENIED", loans.payInstallment(loan.id(), lender, "pay:" + loan.id()));
        // The approval moved 100 of the lender's 300.
        assertBalance("200", lender);
    }

    @Test
    void stateConflictsAndRefusedTerms() {
        UUID lender = UUID.randomUUID(), borrower = UUID.randomUUID();
        Account creditor = personal(lender, "300");
        Account debtor = personal(borrower, null);
        assertRefused("SELF_LOAN", loans.request(creditor.id(), creditor.id(), BigDecimal.TEN, "COINS", BigDecimal.ZERO,
                Loan.InterestType.SIMPLE, 1, Duration.ofDays(1), null));
        assertRefused("CURRENCY_MISMATCH", loans.request(creditor.id(), debtor.id(), BigDecimal.TEN, "GEMS", BigDecimal.ZERO,
                Loan.InterestType.SIMPLE, 1, Duration.ofDays(1), null));
        Loan loan = request(creditor, debtor, "100");
        // A loan still REQUESTED has no instalment to pay.
        assertRefused("LOAN_NOT_PAYABLE", loans.payInstallment(loan.id(), borrower, "pay:" + loan.id()));
        assertEquals(Loan.LoanStatus.REJECTED, await(loans.reject(loan.id(), lender, "no")).status());
        // Once REJECTED, the loan cannot be approved.
        assertRefused("LOAN_STATE_CONFLICT", loans.approve(loan.id(), lender, "approve:" + loan.id()));
        assertRefused("LOAN_NOT_FOUND", loans.approve(UUID.randomUUID(), lender, "approve:none"));
        assertBalance("300", lender);
    }

    @Test
    void anUnfundedApprovalCanBeRetriedAndKeysAreNotPaidTwice() {
        UUID lender = UUID.randomUUID(), borrower = UUID.randomUUID();
        Account creditor = personal(lender, "50");
        Account debtor = personal(borrower, "300");
        Loan loan = request(creditor, debtor, "100");
        // The lender holds 50 against a principal of 100.
        assertRefused("INSUFFICIENT_FUNDS", loans.approve(loan.id(), lender, "approve:1:" + loan.id()));
        // The failed approval leaves the loan REQUESTED, so it can be approved again with a new
        // key.
        assertEquals(Loan.LoanStatus.REQUESTED, await(loans.find(loan.id())).orElseThrow().status());
        // A second deposit of 100 brings the lender to 150; its key differs from the first because
        // the amount differs.
        personal(lender, "100");
        await(loans.approve(loan.id(), lender, "approve:2:" + loan.id()));
        // The repeated key replays the first approval without lending twice.
        await(loans.approve(loan.id(), lender, "approve:2:" + loan.id()));
        await(loans.payInstallment(loan.id(), borrower, "pay:" + loan.id()));
        Loan replayed = await(loans.payInstallment(loan.id(), borrower, "pay:" + loan.id()));
        // The replayed key records no second payment.
        assertEquals(1, replayed.paymentHistory().size());
        // 150 - 100 lent + 55 repaid; 300 + 100 - 55.
        assertBalance("105", lender);
        assertBalance("345", borrower);
    }
}
