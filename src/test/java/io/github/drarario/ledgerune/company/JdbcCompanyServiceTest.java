/*
 * Drives the optional company service directly through the API, as another plug-in would. It
 * covers partners, roles, hiring, salaries, shares, payroll and bankruptcy. fund is the only way
 * these tests put money into a business account. It deposits money to the owner, then has the
 * owner's personal account lend that sum to the company through the loan service. Refusals are
 * checked by their error codes through assertRefused. Each test uses fresh random ids, so
 * companies made by one test cannot affect another.
 */
package io.github.drarario.ledgerune.company;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.CompanyService;
import io.github.drarario.ledgerune.api.service.LoanService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountStatus;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.company.Company;
import io.github.drarario.ledgerune.domain.loan.Loan;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JdbcCompanyServiceTest extends StandInServerTest {
    /**
     * Set once in begin and shared by all tests.
     */
    private static CompanyService companies;

    @BeforeAll
    static void begin() throws IOException {
        start();
        // Throws if the company module is not available, which stops every test in the class.
        companies = api.companies().orElseThrow();
    }

    /** The owner lends money to the business account, the one way the API puts money there. */
    private static void fund(Company company, String amount) {
        // The key is built from the company id and the amount, so each company-and-amount pair
        // gets its own deposit key.
        String key = "fund:" + company.id() + ":" + amount;
        // The owner needs the money first, since the loan is drawn from the owner's personal
        // account.
        await(api.economy().deposit(company.ownerId(), new BigDecimal(amount), "COINS", company.ownerId(), "test", key));
        Account personal = await(api.economy().getOrCreateAccount(company.ownerId(), AccountType.PERSONAL, "COINS"));
        LoanService loans = api.loans().orElseThrow();
        // The lender is the owner's personal account and the borrower is the business account,
        // with zero interest.
        Loan loan = await(loans.request(personal.id(), company.businessAccountId(), new BigDecimal(amount), "COINS",
                BigDecimal.ZERO, Loan.InterestType.SIMPLE, 1, Duration.ofDays(1), null));
        // The approval gets its own key, made from the deposit key plus a suffix, so the two keys
        // never match.
        await(loans.approve(loan.id(), company.ownerId(), key + ":loan"));
    }

    private static Company create(UUID owner) {
        // The first eight characters of the owner's UUID give each test's company a different
        // name.
        return await(companies.create("Acme " + owner.toString().substring(0, 8), owner, "COINS", null));
    }

    @Test
    void anotherPluginRunsACompany() {
        UUID owner = UUID.randomUUID(), partner = UUID.randomUUID(), worker = UUID.randomUUID();
        Company company = await(companies.create("Acme Mining", owner, "COINS", "Mining"));
        // The slug is the name in lower case, with spaces turned into hyphens.
        assertEquals("acme-mining", company.slug());
        await(companies.invitePartner(company.id(), partner, owner));
        assertEquals(Set.of(partner), await(companies.acceptPartnerInvitation(company.id(), partner)).partners());
        await(companies.createRole(company.id(), "miner", "Miner", Set.of("company.profile.view"), owner));
        await(companies.hire(company.id(), worker, "miner", new BigDecimal("10"), owner));
        // The salary of 10 set at hiring is replaced, so payroll maps the worker to 40.
        company = await(companies.setSalary(company.id(), worker, new BigDecimal("40"), owner));
        assertEquals(Map.of(worker, new BigDecimal("40")), company.payroll());
        company = await(companies.transferShares(company.id(), owner, partner, new BigDecimal("25"), owner));
        // compareTo is used because BigDecimal equals also compares scale. Taking 25 from the
        // owner leaves 75.
        assertEquals(0, new BigDecimal("75").compareTo(company.ownershipShares().get(owner)));
        assertEquals(0, new BigDecimal("25").compareTo(company.ownershipShares().get(partner)));
        fund(company, "100");
        // Of the 100 lent in, the run pays the worker's 40.
        await(companies.runPayroll(company.id(), "payroll:" + company.id()));
        assertBalance("40", worker);
        // A dismissed employee stays in the employee map, marked inactive.
        assertFalse(await(companies.dismiss(company.id(), worker, owner)).employees().get(worker).active());
        company = await(companies.declareBankruptcy(company.id(), owner));
        assertEquals(Company.CompanyStatus.BANKRUPT, await(companies.find(company.id())).orElseThrow().status());
        // Bankruptcy also freezes the business account.
        assertEquals(AccountStatus.FROZEN, await(api.accounts().find(company.businessAccountId())).orElseThrow().status());
    }

    @Test
    void anEmployeeInvitedAsPartnerBecomesOne() {
        UUID owner = UUID.randomUUID(), worker = UUID.randomUUID();
        Company company = create(owner);
        await(companies.hire(company.id(), worker, "employee", new BigDecimal("5"), owner));
        await(companies.invitePartner(company.id(), worker, owner));
        company = await(companies.acceptPartnerInvitation(company.id(), worker));
        assertEquals(Set.of(worker), company.partners());
        // Becoming a partner takes the worker off the payroll.
        assertTrue(company.payroll().isEmpty());
        // Inviting a member again is refused, and so is accepting the invitation that has already
        // been used.
        assertRefused("ALREADY_COMPANY_MEMBER", companies.invitePartner(company.id(), worker, owner));
        assertRefused("INVITATION_NOT_FOUND", companies.acceptPartnerInvitation(company.id(), worker));
    }

    @Test
    void actorsNeedTheCompanyPermissions() {
        UUID owner = UUID.randomUUID(), partner = UUID.randomUUID(), stranger = UUID.randomUUID();
        Company company = create(owner);
        // A stranger who is not part of the company cannot invite anyone.
        assertRefused("COMPANY_ACCESS_DENIED", companies.invitePartner(company.id(), partner, stranger));
        await(companies.invitePartner(company.id(), partner, owner));
        await(companies.acceptPartnerInvitation(company.id(), partner));
        // The partner role manages employees but not shares, and hires only into
        // roles whose permissions it holds itself (the default employee role's it does not).
        await(companies.createRole(company.id(), "clerk", "Clerk", Set.of("company.payroll.view"), owner));
        await(companies.hire(company.id(), stranger, "clerk", BigDecimal.ONE, partner));
        assertRefused("COMPANY_ACCESS_DENIED", companies.hire(company.id(), UUID.randomUUID(), "employee", BigDecimal.ONE, partner));
        // A partner cannot move the owner's shares.
        assertRefused("COMPANY_ACCESS_DENIED", companies.transferShares(company.id(), owner, partner, BigDecimal.TEN, partner));
        assertRefused("COMPANY_ACCESS_DENIED", companies.declareBankruptcy(company.id(), partner));
        assertRefused("COMPANY_ROLE_NOT_FOUND", companies.hire(company.id(), stranger, "nobody", BigDecimal.ONE, owner));
        // Someone who is already a partner cannot also be hired.
        assertRefused("INVALID_COMPANY_MEMBER", companies.hire(company.id(), partner, "employee", BigDecimal.ONE, owner));
        assertRefused("EMPLOYEE_NOT_FOUND", companies.dismiss(company.id(), partner, owner));
        // The partner may transfer their own shares, but holds none, so moving 10 fails on the
        // count, not on access.
        assertRefused("INSUFFICIENT_SHARES", companies.transferShares(company.id(), partner, owner, BigDecimal.TEN, partner));
    }

    @Test
    void payrollNeedsMoneyPaysOncePerKeyAndStopsAtBankruptcy() {
        UUID owner = UUID.randomUUID(), worker = UUID.randomUUID();
        Company company = create(owner);
        company = await(companies.hire(company.id(), worker, "employee", new BigDecimal("30"), owner));
        // Nothing has been lent in yet, so the first run is refused for lack of funds.
        assertRefused("INSUFFICIENT_FUNDS", companies.runPayroll(company.id(), "payroll:1:" + company.id()));
        fund(company, "70");
        await(companies.runPayroll(company.id(), "payroll:1:" + company.id()));
        // Repeating the same key pays nothing more.
        await(companies.runPayroll(company.id(), "payroll:1:" + company.id()));
        await(companies.runPayroll(company.id(), "payroll:2:" + company.id()));
        // Two keys paid: 2 × 30 = 60, of the 70 lent in.
        assertBalance("60", worker);
        await(companies.declareBankruptcy(company.id(), owner));
        // A bankrupt company's payroll is refused, even with a new key.
        assertRefused("COMPANY_NOT_ACTIVE", companies.runPayroll(company.id(), "payroll:3:" + company.id()));
    }
}
