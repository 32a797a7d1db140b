/*
 * Creates and manages companies kept in JDBC tables: the company row, its member rows (owner,
 * partners, employees), roles, partner invitations and share history, plus a business account
 * opened through the account service. Most public operations load the company, check the actor
 * against the owner, the active employee's role or the shared partner role, then run blocking SQL
 * on the supplied executor, reload the company and write an audit entry. Member and role changes
 * bump the version column; share transfers and status changes also require the loaded version to
 * still match, failing with COMPANY_STATE_CONFLICT. Payroll posts one ledger batch under a saga
 * reservation.
 */
package io.github.drarario.ledgerune.company;

import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.api.service.AuditService;
import io.github.drarario.ledgerune.api.service.CompanyService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountStatus;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.company.Company;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.economy.AccountTransferService;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.repository.LedgerPosting;
import io.github.drarario.ledgerune.transaction.saga.JdbcSagaCoordinator;
import io.github.drarario.ledgerune.util.IdempotencyKeys;
import io.github.drarario.ledgerune.util.MapCodec;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Holds only final collaborators and no mutable state of its own, so all company state is read
 * back from the database on every call.
 */
public final class JdbcCompanyService implements CompanyService {
    /**
     * Added to the invitation's creation time to give expires_at in epoch milliseconds; acceptance
     * only succeeds while expires_at is at or after the accepting moment.
     */
    private static final Duration INVITATION_LIFETIME = Duration.ofDays(7);
    /**
     * These permission strings are matched exactly by requirePermission; a role holding
     * "company.*" satisfies any of them, and the owner passes without any role check.
     */
    private static final String MANAGE_PARTNERS = "company.manage.partners";
    private static final String MANAGE_EMPLOYEES = "company.manage.employees";
    private static final String MANAGE_ROLES = "company.manage.roles";
    private static final String MANAGE_SHARES = "company.manage.shares";

    /**
     * Each blocking helper opens its own connection unless one is handed in, so only helpers that
     * share a connection with autocommit off run as one transaction.
     */
    private final DataSource dataSource;
    /**
     * Every blocking JDBC call is pushed onto this executor, keeping the returned stages off the
     * caller's thread.
     */
    private final Executor executor;
    private final DefaultAccountService accountService;
    private final FinancialRepository financialRepository;
    private final CurrencyRepository currencyRepository;
    private final AccountTransferService transfers;
    /**
     * Used only by payroll, to reserve a run, record each posted transaction and mark the run
     * finished.
     */
    private final JdbcSagaCoordinator sagas;
    private final AuditService auditService;
    /**
     * Passed unchanged into every audit record this class writes.
     */
    private final String serverId;

    public JdbcCompanyService(DataSource dataSource, Executor executor, DefaultAccountService accountService,
                              FinancialRepository financialRepository, CurrencyRepository currencyRepository,
                              AccountTransferService transfers, JdbcSagaCoordinator sagas,
                              AuditService auditService, String serverId) {
        this.dataSource = dataSource;
        this.executor = executor;
        this.accountService = accountService;
        this.financialRepository = financialRepository;
        this.currencyRepository = currencyRepository;
        this.transfers = transfers;
        this.sagas = sagas;
        this.auditService = auditService;
        this.serverId = serverId;
    }

    @Override
    public CompletionStage<Company> create(String name, UUID ownerId, String currencyCode, String sector) {
        // Throws directly rather than returning a failed stage, so a bad name reaches the caller
        // before any lookup starts; slug validity is only checked later inside insertCompany.
        String normalizedName = requireName(name);
        // A null or blank sector becomes "General"; any other value is stored trimmed.
        String normalizedSector = sector == null || sector.isBlank() ? "General" : sector.trim();
        UUID companyId = UUID.randomUUID();
        return requiredCurrency(currencyCode).thenCompose(currency ->
                accountService.create(companyId, AccountType.BUSINESS, currency.code()).thenCompose(account ->
                        CompletableFuture.supplyAsync(() -> insertCompany(companyId, normalizedName, ownerId,
                                account, normalizedSector), executor).thenCompose(company ->
                                auditService.record(ownerId, "company.create", "company", company.id().toString(),
                                        Map.of("name", company.name()), serverId).thenApply(audit -> company))));
    }

    @Override
    public CompletionStage<Company> invitePartner(UUID companyId, UUID playerId, UUID actorId) {
        // Only existing owners and partners are refused here; an employee can still be invited and
        // becomes a partner on acceptance.
        return findRequired(companyId).thenCompose(company -> {
            // Throwing inside thenCompose turns a missing permission into an exceptionally
            // completed stage rather than a synchronous exception.
            requirePermission(company, actorId, MANAGE_PARTNERS);
            if (company.ownerId().equals(playerId) || company.partners().contains(playerId)) {
                return CompletableFuture.failedFuture(new FinancialException("ALREADY_COMPANY_MEMBER",
                        "Player is already a company partner"));
            }
            // Invitations live in their own table and are not part of the loaded Company, so the
            // version is not bumped and the reload returns the company unchanged.
            return CompletableFuture.supplyAsync(() -> {
                saveInvitation(companyId, playerId, actorId);
                return findBlocking(companyId);
            }, executor).thenCompose(updated -> auditService.record(actorId, "company.partner.invite",
                    "company", companyId.toString(), Map.of("player_id", playerId.toString()), serverId)
                    .thenApply(audit -> updated));
        });
    }

    @Override
    public CompletionStage<Company> acceptPartnerInvitation(UUID companyId, UUID playerId) {
        // No permission check runs here: a pending, unexpired invitation for this exact company
        // and player is what allows the join, and the player is recorded as the audit actor.
        return CompletableFuture.supplyAsync(() -> acceptInvitation(companyId, playerId), executor)
                .thenCompose(company -> auditService.record(playerId, "company.partner.accept", "company",
                        companyId.toString(), Map.of(), serverId).thenApply(audit -> company));
    }

    @Override
    public CompletionStage<Company> createRole(UUID companyId, String roleId, String displayName,
                                               Set<String> permissions, UUID actorId) {
        // Saving under an existing role id overwrites that role's display name and permissions,
        // because saveRole updates before it inserts.
        return findRequired(companyId).thenCompose(company -> {
            requirePermission(company, actorId, MANAGE_ROLES);
            // Strips rather than rejects unusual characters, e.g. "Shop Clerk!" becomes
            // "shopclerk"; the result must still be 2 to 64 characters.
            String normalizedId = normalizeRoleId(roleId);
            // The length limit applies to the untrimmed text, while the stored name is trimmed.
            if (displayName == null || displayName.isBlank() || displayName.length() > 64) {
                return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid role display name"));
            }
            // Rejects the whole set if any entry is malformed, so no role is saved with a partial
            // permission list.
            Set<String> safePermissions = validatePermissions(permissions);
            // The actor must personally hold every permission placed in the role, which stops a
            // member from granting rights they lack; the owner passes for any set.
            requireGrantable(company, actorId, safePermissions);
            return CompletableFuture.supplyAsync(() -> {
                saveRole(companyId, normalizedId, displayName.trim(), safePermissions);
                // Save and version bump use separate autocommit connections, so the role can be
                // stored even if the bump later fails.
                incrementVersion(companyId);
                return findBlocking(companyId);
            }, executor).thenCompose(updated -> auditService.record(actorId, "company.role.save", "company",
                    companyId.toString(), Map.of("role_id", normalizedId), serverId).thenApply(audit -> updated));
        });
    }

    @Override
    public CompletionStage<Company> hire(UUID companyId, UUID playerId, String roleId, BigDecimal salary, UUID actorId) {
        // Zero is accepted; a zero-salary employee is kept as a member but readCompany leaves them
        // out of payroll.
        if (salary == null || salary.signum() < 0) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Salary cannot be negative"));
        }
        return findRequired(companyId).thenCompose(company -> {
            requirePermission(company, actorId, MANAGE_EMPLOYEES);
            String normalizedRole = normalizeRoleId(roleId);
            // The role must already exist under its normalized id; hiring never creates roles.
            if (!company.roles().containsKey(normalizedRole)) {
                return CompletableFuture.failedFuture(new FinancialException("COMPANY_ROLE_NOT_FOUND",
                        "Company role does not exist"));
            }
            // Assigning a role counts as granting its permissions, so the actor must hold each of
            // them.
            requireGrantable(company, actorId, company.roles().get(normalizedRole).permissions());
            if (company.ownerId().equals(playerId) || company.partners().contains(playerId)) {
                return CompletableFuture.failedFuture(new FinancialException("INVALID_COMPANY_MEMBER",
                        "Owners and partners cannot be hired"));
            }
            return CompletableFuture.supplyAsync(() -> {
                // Upserts the member row, so rehiring a dismissed player reactivates their
                // existing row with the new role and salary; ownership share is forced to zero.
                saveMember(companyId, playerId, "EMPLOYEE", normalizedRole, salary, BigDecimal.ZERO, true);
                incrementVersion(companyId);
                return findBlocking(companyId);
            }, executor).thenCompose(updated -> auditService.record(actorId, "company.employee.hire", "company",
                    companyId.toString(), Map.of("player_id", playerId.toString()), serverId)
                    .thenApply(audit -> updated));
        });
    }

    @Override
    public CompletionStage<Company> dismiss(UUID companyId, UUID playerId, UUID actorId) {
        // The employees map also holds dismissed employees, so dismissing one again passes this
        // check and simply rewrites active=false.
        return findRequired(companyId).thenCompose(company -> {
            requirePermission(company, actorId, MANAGE_EMPLOYEES);
            if (!company.employees().containsKey(playerId)) {
                return CompletableFuture.failedFuture(new FinancialException("EMPLOYEE_NOT_FOUND",
                        "Employee does not exist"));
            }
            return CompletableFuture.supplyAsync(() -> {
                // The row is kept with active=false, which removes the player from payroll and
                // from role-based permission checks in readCompany and requirePermission.
                updateMemberActive(companyId, playerId, false);
                incrementVersion(companyId);
                return findBlocking(companyId);
            }, executor).thenCompose(updated -> auditService.record(actorId, "company.employee.dismiss", "company",
                    companyId.toString(), Map.of("player_id", playerId.toString()), serverId)
                    .thenApply(audit -> updated));
        });
    }

    @Override
    public CompletionStage<Company> setSalary(UUID companyId, UUID playerId, BigDecimal salary, UUID actorId) {
        if (salary == null || salary.signum() < 0) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Salary cannot be negative"));
        }
        return findRequired(companyId).thenCompose(company -> {
            requirePermission(company, actorId, MANAGE_EMPLOYEES);
            if (!company.employees().containsKey(playerId)) {
                return CompletableFuture.failedFuture(new FinancialException("EMPLOYEE_NOT_FOUND",
                        "Employee does not exist"));
            }
            return CompletableFuture.supplyAsync(() -> {
                // Applies to dismissed employees too; their salary only matters again if they are
                // reactivated.
                updateSalary(companyId, playerId, salary);
                incrementVersion(companyId);
                return findBlocking(companyId);
            }, executor);
        });
    }

    @Override
    public CompletionStage<Company> transferShares(UUID companyId, UUID from, UUID to, BigDecimal percentage,
                                                   UUID actorId) {
        // Accepts percentages greater than 0 and at most 100, e.g. 0.5 and 100 pass, 0 and 100.01
        // fail.
        if (percentage == null || percentage.signum() <= 0
                || percentage.compareTo(new BigDecimal("100")) > 0) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid ownership percentage"));
        }
        // A transfer to the same owner would add the shares back on top of the reduced balance
        if (from != null && from.equals(to)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Cannot transfer shares to the same owner"));
        }
        return findRequired(companyId).thenCompose(company -> {
            // A holder moving their own shares needs no permission; anyone acting on another
            // holder's shares needs MANAGE_SHARES.
            if (!actorId.equals(from)) {
                requirePermission(company, actorId, MANAGE_SHARES);
            }
            // Passes the company as loaded so the blocking step can insist its version is still
            // current.
            return CompletableFuture.supplyAsync(() -> transferSharesBlocking(company, from, to, percentage,
                    actorId), executor).thenCompose(updated -> auditService.record(actorId,
                    "company.shares.transfer", "company", companyId.toString(),
                    Map.of("from", from.toString(), "to", to.toString(), "percentage", percentage.toPlainString()),
                    serverId).thenApply(audit -> updated));
        });
    }

    @Override
    public CompletionStage<Void> runPayroll(UUID companyId, String idempotencyKey) {
        // Payroll uses the company snapshot loaded here: its salaries, owner and version feed the
        // saga key and the postings.
        return findRequired(companyId).thenCompose(company -> {
            // Only ACTIVE companies pay; a bankrupt company fails before any account is touched.
            if (company.status() != Company.CompanyStatus.ACTIVE) {
                return CompletableFuture.failedFuture(new FinancialException("COMPANY_NOT_ACTIVE",
                        "Company cannot run payroll"));
            }
            // Keeps only strictly positive salaries; readCompany already limits payroll to active
            // employees with positive salary, so this mostly guards the map passed in.
            Map<UUID, BigDecimal> payroll = company.payroll().entrySet().stream()
                    .filter(entry -> entry.getValue().signum() > 0)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // With nobody to pay, completes without reserving a saga or writing an audit entry.
            if (payroll.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            // Account lookup goes through the financial repository, and the currency is taken from
            // the business account rather than from any company field.
            CompletableFuture<Account> business = requiredAccount(company.businessAccountId()).toCompletableFuture();
            CompletableFuture<CurrencyDefinition> currency =
                    business.thenCompose(account -> requiredCurrency(account.currencyCode())).toCompletableFuture();
            // Both futures are complete after allOf, so the later join calls return immediately
            // instead of blocking.
            return CompletableFuture.allOf(business, currency).thenCompose(loaded -> {
                Map<UUID, CompletableFuture<Account>> employeeAccounts = new HashMap<>();
                // Each employee is paid into their primary personal account in the business
                // account's currency, created if they lack one.
                payroll.keySet().forEach(player -> employeeAccounts.put(player,
                        accountService.getOrCreatePrimary(player, AccountType.PERSONAL,
                                business.join().currencyCode()).toCompletableFuture()));
                CompletableFuture<?>[] accounts = employeeAccounts.values().toArray(CompletableFuture[]::new);
                // The reservation is keyed by company id, the loaded version and the caller's
                // idempotency key, and is taken only after every employee account exists.
                return CompletableFuture.allOf(accounts).thenCompose(ignored ->
                        CompletableFuture.supplyAsync(() -> sagas.reserve("COMPANY", company.id(), "PAYROLL",
                                company.version(), idempotencyKey), executor).thenCompose(reservation -> {
                            // When the coordinator reports the reservation as already completed,
                            // the run ends here with no postings and no audit entry.
                            if (reservation.completed()) {
                                return CompletableFuture.completedFuture(null);
                            }
                            List<LedgerPosting> postings = new ArrayList<>();
                            payroll.forEach((player, salary) -> {
                                // Each salary is normalized to the currency before validation; a
                                // validation failure throws inside the lambda and fails the stage
                                // before postBatch is called, so no posting is sent.
                                BigDecimal amount = currency.join().normalize(salary);
                                currency.join().validateTransactionAmount(amount);
                                // Each posting gets its own key derived from the reservation key
                                // plus the employee id, keeping the keys distinct within one run;
                                // the owner is recorded as initiator.
                                postings.add(transfers.transferPosting(business.join(), employeeAccounts.get(player).join(),
                                        amount, TransactionType.SALARY, company.ownerId(), "Company payroll",
                                        IdempotencyKeys.child(reservation.idempotencyKey(), player.toString()),
                                        Map.of("company_id", company.id().toString(), "employee_id", player.toString())));
                            });
                            // All salaries go to the repository as a single batch; the saga
                            // bookkeeping only starts after the batch stage succeeds.
                            return financialRepository.postBatch(postings).thenCompose(transactions ->
                                    CompletableFuture.runAsync(() -> {
                                        // Records every posted transaction against the reservation
                                        // before marking the saga completed.
                                        transactions.forEach(transaction -> sagas.markFinanciallyCompleted(
                                                reservation.id(), transaction.id()));
                                        // Bumps the version only if it still equals the snapshot's
                                        // version; the update count is not checked, so a company
                                        // changed meanwhile keeps its newer version silently.
                                        incrementVersionIfCurrent(company.id(), company.version());
                                        sagas.markCompleted(reservation.id());
                                    }, executor)).thenCompose(nothing -> auditService.record(company.ownerId(),
                                    "company.payroll.run", "company", company.id().toString(),
                                    Map.of("employees", Integer.toString(payroll.size())), serverId));
                        }));
            });
        });
    }

    @Override
    public CompletionStage<Company> declareBankruptcy(UUID companyId, UUID actorId) {
        // Unlike other operations, no role can grant this; only the owner id matches.
        return findRequired(companyId).thenCompose(company -> {
            if (!company.ownerId().equals(actorId)) {
                return CompletableFuture.failedFuture(new FinancialException("COMPANY_ACCESS_DENIED",
                        "Only the owner can declare bankruptcy"));
            }
            // The status change is version-checked, so a company modified since it was loaded
            // fails with COMPANY_STATE_CONFLICT before the account is touched.
            return CompletableFuture.supplyAsync(() -> updateCompanyStatus(company, Company.CompanyStatus.BANKRUPT),
                    executor)
                    .thenCompose(updated -> accountService.find(updated.businessAccountId()).thenCompose(found -> {
                        // Only an existing, ACTIVE business account is frozen; a missing or
                        // already non-active account is skipped and the bankrupt company is still
                        // returned.
                        if (found.isPresent() && found.get().status() == AccountStatus.ACTIVE) {
                            return accountService.freeze(updated.businessAccountId(), actorId).thenApply(account -> updated);
                        }
                        return CompletableFuture.completedFuture(updated);
                    }))
                    .thenCompose(updated -> auditService.record(actorId, "company.bankruptcy", "company",
                            companyId.toString(), Map.of(), serverId).thenApply(audit -> updated));
        });
    }

    @Override
    public CompletionStage<Optional<Company>> find(UUID companyId) {
        // Yields an empty Optional for an unknown id; callers needing a company use findRequired
        // instead.
        return CompletableFuture.supplyAsync(() -> findOptionalBlocking(companyId), executor);
    }

    /**
     * Writes the company row, three default roles and the owner's membership in one transaction,
     * then reads the committed company back on the same connection.
     */
    private Company insertCompany(UUID id, String name, UUID ownerId, Account account, String sector) {
        Instant now = Instant.now();
        String sql = """
                INSERT INTO lr_companies(id,name,slug,owner_id,business_account_id,share_capital,estimated_value,
                sector,status,created_at,tax_profile,metadata,version)
                VALUES (?,?,?,?,?,0,0,?,?,?,?,?,0)""";
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, id.toString());
                statement.setString(2, name);
                // An IllegalArgumentException from slug is caught below as a RuntimeException,
                // rolling back before it propagates. Example: "Café Nord!" decomposes to "Cafe"
                // plus an accent mark, which is stripped, then becomes "cafe-nord-" and finally
                // "cafe-nord".
                statement.setString(3, slug(name));
                statement.setString(4, ownerId.toString());
                statement.setString(5, account.id().toString());
                statement.setString(6, sector);
                statement.setString(7, Company.CompanyStatus.ACTIVE.name());
                statement.setLong(8, now.toEpochMilli());
                statement.setString(9, "STANDARD");
                statement.setString(10, "");
                statement.executeUpdate();
                // The owner role holds the wildcard, which requirePermission treats as every
                // permission.
                insertRole(connection, id, "owner", "Owner", Set.of("company.*"));
                // These defaults are what requirePermission consults for every partner, since
                // partners are checked against the role with id "partner".
                insertRole(connection, id, "partner", "Partner", Set.of(MANAGE_EMPLOYEES,
                        "company.payroll.view"));
                insertRole(connection, id, "employee", "Employee", Set.of("company.profile.view"));
                // The owner starts with 100 percent ownership at eight decimal places and no
                // salary.
                insertMember(connection, id, ownerId, "OWNER", "owner", BigDecimal.ZERO, new BigDecimal("100.00000000"), true);
                connection.commit();
                return find(connection, id);
            } catch (RuntimeException | SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not create company", error);
        }
    }

    /**
     * Update-then-insert upsert on an autocommit connection: re-inviting a player rewrites their
     * existing row to PENDING with a fresh expiry, whatever its earlier status.
     */
    private void saveInvitation(UUID companyId, UUID playerId, UUID actorId) {
        long now = Instant.now().toEpochMilli();
        long expires = Instant.now().plus(INVITATION_LIFETIME).toEpochMilli();
        try (Connection connection = dataSource.getConnection()) {
            int updated;
            try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE lr_company_invitations SET invitation_type=?,invited_by=?,created_at=?,expires_at=?,status=?
                    WHERE company_id=? AND player_id=?""")) {
                statement.setString(1, "PARTNER");
                statement.setString(2, actorId.toString());
                statement.setLong(3, now);
                statement.setLong(4, expires);
                statement.setString(5, "PENDING");
                statement.setString(6, companyId.toString());
                statement.setString(7, playerId.toString());
                updated = statement.executeUpdate();
            }
            // Zero updated rows means no invitation exists yet for this company and player, so one
            // is inserted.
            if (updated == 0) {
                try (PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO lr_company_invitations(company_id,player_id,invitation_type,invited_by,
                        created_at,expires_at,status) VALUES (?,?,?,?,?,?,?)""")) {
                    statement.setString(1, companyId.toString());
                    statement.setString(2, playerId.toString());
                    statement.setString(3, "PARTNER");
                    statement.setString(4, actorId.toString());
                    statement.setLong(5, now);
                    statement.setLong(6, expires);
                    statement.setString(7, "PENDING");
                    statement.executeUpdate();
                }
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not save company invitation", error);
        }
    }

    /**
     * Marking the invitation accepted and adding the partner row commit together or roll back
     * together.
     */
    private Company acceptInvitation(UUID companyId, UUID playerId) {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                long now = Instant.now().toEpochMilli();
                try (PreparedStatement invitation = connection.prepareStatement("""
                        UPDATE lr_company_invitations SET status=? WHERE company_id=? AND player_id=?
                        AND status=? AND expires_at>=?""")) {
                    invitation.setString(1, "ACCEPTED");
                    invitation.setString(2, companyId.toString());
                    invitation.setString(3, playerId.toString());
                    invitation.setString(4, "PENDING");
                    invitation.setLong(5, now);
                    // Example: expires_at 1000 and now 1001 updates zero rows, so the call fails
                    // with INVITATION_NOT_FOUND and rolls back.
                    if (invitation.executeUpdate() != 1) {
                        throw new FinancialException("INVITATION_NOT_FOUND",
                                "Partner invitation is missing or expired");
                    }
                }
                // Any existing member row for the player, such as an employee row, is overwritten
                // as an active PARTNER with the partner role, zero salary and zero share.
                saveMember(connection, companyId, playerId, "PARTNER", "partner", BigDecimal.ZERO, BigDecimal.ZERO, true);
                incrementVersion(connection, companyId);
                connection.commit();
                return find(connection, companyId);
            } catch (RuntimeException | SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not accept company invitation", error);
        }
    }

    /**
     * Checking the version, moving the shares and writing the history row form one transaction.
     */
    private Company transferSharesBlocking(Company expected, UUID from, UUID to, BigDecimal amount, UUID actorId) {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // Runs first so a conflicting change aborts the transfer before any share is read,
                // and the bump makes a second transfer from the same snapshot fail.
                reserveCompanyVersion(connection, expected.id(), expected.version());
                // A player without a member row counts as holding zero shares.
                BigDecimal source = ownership(connection, expected.id(), from);
                // Example: a holder with 30 trying to move 40 fails here; moving 30 leaves them a
                // row with zero share, which readCompany omits from ownership.
                if (source.compareTo(amount) < 0) {
                    throw new FinancialException("INSUFFICIENT_SHARES", "Source owner does not have enough shares");
                }
                BigDecimal destination = ownership(connection, expected.id(), to);
                // Member type and role are chosen only by whether the player is the owner, so any
                // non-owner source or recipient is written as an active PARTNER with the partner
                // role and zero salary.
                saveMember(connection, expected.id(), from, from.equals(expected.ownerId()) ? "OWNER" : "PARTNER",
                        from.equals(expected.ownerId()) ? "owner" : "partner", BigDecimal.ZERO,
                        source.subtract(amount), true);
                saveMember(connection, expected.id(), to, to.equals(expected.ownerId()) ? "OWNER" : "PARTNER",
                        to.equals(expected.ownerId()) ? "owner" : "partner", BigDecimal.ZERO,
                        destination.add(amount), true);
                // Each transfer appends a history row with a new random id, the percentage moved
                // and the actor.
                try (PreparedStatement history = connection.prepareStatement("""
                        INSERT INTO lr_company_share_history(id,company_id,source_owner_id,destination_owner_id,
                        percentage,actor_id,created_at) VALUES (?,?,?,?,?,?,?)""")) {
                    history.setString(1, UUID.randomUUID().toString());
                    history.setString(2, expected.id().toString());
                    history.setString(3, from.toString());
                    history.setString(4, to.toString());
                    history.setBigDecimal(5, amount);
                    history.setString(6, actorId.toString());
                    history.setLong(7, Instant.now().toEpochMilli());
                    history.executeUpdate();
                }
                connection.commit();
                return find(connection, expected.id());
            } catch (RuntimeException | SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not transfer company shares", error);
        }
    }

    /**
     * Opens a short-lived connection just for the lookup; SQL failures become
     * PersistenceException.
     */
    private Optional<Company> findOptionalBlocking(UUID companyId) {
        try (Connection connection = dataSource.getConnection()) {
            return findOptional(connection, companyId);
        } catch (SQLException error) {
            throw new PersistenceException("Could not find company", error);
        }
    }

    private Optional<Company> findOptional(Connection connection, UUID companyId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM lr_companies WHERE id=?")) {
            statement.setString(1, companyId.toString());
            try (ResultSet result = statement.executeQuery()) {
                // readCompany runs its member and role queries on the same connection while this
                // result set is still open.
                return result.next() ? Optional.of(readCompany(connection, result)) : Optional.empty();
            }
        }
    }

    /**
     * Used inside transactions to reload the company after writing; a missing company fails with
     * COMPANY_NOT_FOUND.
     */
    private Company find(Connection connection, UUID companyId) throws SQLException {
        return findOptional(connection, companyId).orElseThrow(() ->
                new FinancialException("COMPANY_NOT_FOUND", "Company does not exist"));
    }

    private Company findBlocking(UUID companyId) {
        return findOptionalBlocking(companyId).orElseThrow(() ->
                new FinancialException("COMPANY_NOT_FOUND", "Company does not exist"));
    }

    /**
     * Async wrapper that turns an empty lookup into a stage failed with COMPANY_NOT_FOUND.
     */
    private CompletionStage<Company> findRequired(UUID companyId) {
        return find(companyId).thenApply(found -> found.orElseThrow(() ->
                new FinancialException("COMPANY_NOT_FOUND", "Company does not exist")));
    }

    /**
     * Builds the Company from the company row plus one query over member rows and one over role
     * rows. The owner comes from owner_id and is not added to partners; partners are active
     * PARTNER rows; employees include dismissed EMPLOYEE rows; ownership holds any member with a
     * positive share; payroll holds active employees with a positive salary.
     */
    private Company readCompany(Connection connection, ResultSet result) throws SQLException {
        UUID id = UUID.fromString(result.getString("id"));
        Set<UUID> partners = new HashSet<>();
        Map<UUID, Company.Employee> employees = new HashMap<>();
        Map<UUID, BigDecimal> ownership = new HashMap<>();
        Map<UUID, BigDecimal> payroll = new HashMap<>();
        try (PreparedStatement members = connection.prepareStatement(
                "SELECT * FROM lr_company_members WHERE company_id=?")) {
            members.setString(1, id.toString());
            try (ResultSet rows = members.executeQuery()) {
                while (rows.next()) {
                    UUID player = UUID.fromString(rows.getString("player_id"));
                    boolean active = rows.getBoolean("active");
                    String type = rows.getString("member_type");
                    BigDecimal share = rows.getBigDecimal("ownership_share");
                    BigDecimal salary = rows.getBigDecimal("salary");
                    if (active && type.equals("PARTNER")) {
                        partners.add(player);
                    }
                    if (type.equals("EMPLOYEE")) {
                        employees.put(player, new Company.Employee(player, rows.getString("role_id"),
                                Instant.ofEpochMilli(rows.getLong("joined_at")), active));
                    }
                    if (share.signum() > 0) {
                        ownership.put(player, share);
                    }
                    if (active && type.equals("EMPLOYEE") && salary.signum() > 0) {
                        payroll.put(player, salary);
                    }
                }
            }
        }
        Map<String, Company.CompanyRole> roles = new HashMap<>();
        try (PreparedStatement roleStatement = connection.prepareStatement(
                "SELECT * FROM lr_company_roles WHERE company_id=?")) {
            roleStatement.setString(1, id.toString());
            try (ResultSet rows = roleStatement.executeQuery()) {
                while (rows.next()) {
                    // A blank column means no permissions; otherwise the comma-joined list is
                    // split, and Set.of would reject duplicate entries, which this class's writers
                    // never produce because they join a Set.
                    Set<String> permissions = rows.getString("permissions").isBlank()
                            ? Set.of() : Set.of(rows.getString("permissions").split(","));
                    String roleId = rows.getString("role_id");
                    roles.put(roleId, new Company.CompanyRole(roleId, rows.getString("display_name"), permissions));
                }
            }
        }
        return new Company(
                id,
                result.getString("name"),
                result.getString("slug"),
                UUID.fromString(result.getString("owner_id")),
                partners,
                employees,
                roles,
                UUID.fromString(result.getString("business_account_id")),
                result.getBigDecimal("share_capital"),
                ownership,
                payroll,
                result.getBigDecimal("estimated_value"),
                result.getString("sector"),
                Company.CompanyStatus.valueOf(result.getString("status")),
                Instant.ofEpochMilli(result.getLong("created_at")),
                result.getString("tax_profile"),
                MapCodec.decode(result.getString("metadata")),
                result.getLong("version"));
    }

    /**
     * Update-then-insert on one autocommit connection, so the role either replaces the existing
     * one or is inserted fresh.
     */
    private void saveRole(UUID companyId, String id, String displayName, Set<String> permissions) {
        try (Connection connection = dataSource.getConnection()) {
            // Sorted and comma-joined like insertRole, so readCompany can split on commas;
            // validated permissions cannot contain commas.
            String encoded = permissions.stream().sorted().collect(Collectors.joining(","));
            int updated;
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE lr_company_roles SET display_name=?,permissions=? WHERE company_id=? AND role_id=?")) {
                statement.setString(1, displayName);
                statement.setString(2, encoded);
                statement.setString(3, companyId.toString());
                statement.setString(4, id);
                updated = statement.executeUpdate();
            }
            if (updated == 0) {
                insertRole(connection, companyId, id, displayName, permissions);
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not save company role", error);
        }
    }

    private void insertRole(Connection connection, UUID companyId, String id, String displayName,
                            Set<String> permissions) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO lr_company_roles(company_id,role_id,display_name,permissions) VALUES (?,?,?,?)")) {
            statement.setString(1, companyId.toString());
            statement.setString(2, id);
            statement.setString(3, displayName);
            statement.setString(4, permissions.stream().sorted().collect(Collectors.joining(",")));
            statement.executeUpdate();
        }
    }

    /**
     * Standalone variant on its own autocommit connection, used by hire outside any transaction.
     */
    private void saveMember(UUID companyId, UUID playerId, String type, String role, BigDecimal salary,
                            BigDecimal share, boolean active) {
        try (Connection connection = dataSource.getConnection()) {
            saveMember(connection, companyId, playerId, type, role, salary, share, active);
        } catch (SQLException error) {
            throw new PersistenceException("Could not save company member", error);
        }
    }

    /**
     * Joins the caller's transaction when given its connection. Updates leave joined_at alone, so
     * a rewritten member keeps the original join time; only a fresh insert stamps the current
     * time.
     */
    private void saveMember(Connection connection, UUID companyId, UUID playerId, String type, String role,
                            BigDecimal salary, BigDecimal share, boolean active) throws SQLException {
        int updated;
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE lr_company_members SET member_type=?,role_id=?,salary=?,ownership_share=?,active=?
                WHERE company_id=? AND player_id=?""")) {
            statement.setString(1, type);
            statement.setString(2, role);
            statement.setBigDecimal(3, salary);
            statement.setBigDecimal(4, share);
            statement.setBoolean(5, active);
            statement.setString(6, companyId.toString());
            statement.setString(7, playerId.toString());
            updated = statement.executeUpdate();
        }
        if (updated == 0) {
            insertMember(connection, companyId, playerId, type, role, salary, share, active);
        }
    }

    private void insertMember(Connection connection, UUID companyId, UUID playerId, String type, String role,
                              BigDecimal salary, BigDecimal share, boolean active) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO lr_company_members(company_id,player_id,member_type,role_id,salary,ownership_share,
                joined_at,active) VALUES (?,?,?,?,?,?,?,?)""")) {
            statement.setString(1, companyId.toString());
            statement.setString(2, playerId.toString());
            statement.setString(3, type);
            statement.setString(4, role);
            statement.setBigDecimal(5, salary);
            statement.setBigDecimal(6, share);
            statement.setLong(7, Instant.now().toEpochMilli());
            statement.setBoolean(8, active);
            statement.executeUpdate();
        }
    }

    /**
     * Only flips the active flag; role, salary and share stay as they were.
     */
    private void updateMemberActive(UUID companyId, UUID playerId, boolean active) {
        executeMemberUpdate("UPDATE lr_company_members SET active=? WHERE company_id=? AND player_id=?",
                statement -> statement.setBoolean(1, active), companyId, playerId);
    }

    private void updateSalary(UUID companyId, UUID playerId, BigDecimal salary) {
        executeMemberUpdate("UPDATE lr_company_members SET salary=? WHERE company_id=? AND player_id=?",
                statement -> statement.setBigDecimal(1, salary), companyId, playerId);
    }

    /**
     * The callback binds parameter 1, while company and player are bound at 2 and 3, so every
     * statement passed here must have exactly that placeholder order. Exactly one changed row is
     * required; zero fails with EMPLOYEE_NOT_FOUND.
     */
    private void executeMemberUpdate(String sql, SqlValue value, UUID companyId, UUID playerId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            value.bind(statement);
            statement.setString(2, companyId.toString());
            statement.setString(3, playerId.toString());
            if (statement.executeUpdate() != 1) {
                throw new FinancialException("EMPLOYEE_NOT_FOUND", "Company member does not exist");
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not update company member", error);
        }
    }

    /**
     * Returns zero when the player has no member row for the company.
     */
    private BigDecimal ownership(Connection connection, UUID companyId, UUID playerId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT ownership_share FROM lr_company_members WHERE company_id=? AND player_id=?")) {
            statement.setString(1, companyId.toString());
            statement.setString(2, playerId.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getBigDecimal(1) : BigDecimal.ZERO;
            }
        }
    }

    /**
     * Changes status only if the stored version still matches the snapshot, bumping it in the same
     * statement; zero rows means another change got there first.
     */
    private Company updateCompanyStatus(Company company, Company.CompanyStatus replacement) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE lr_companies SET status=?,version=version+1 WHERE id=? AND version=?")) {
            statement.setString(1, replacement.name());
            statement.setString(2, company.id().toString());
            statement.setLong(3, company.version());
            if (statement.executeUpdate() != 1) {
                throw new FinancialException("COMPANY_STATE_CONFLICT", "Company changed concurrently");
            }
            return find(connection, company.id());
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not update company status", error);
        }
    }

    /**
     * Unconditional bump on its own connection, used after the non-transactional member and role
     * writes.
     */
    private void incrementVersion(UUID companyId) {
        try (Connection connection = dataSource.getConnection()) {
            incrementVersion(connection, companyId);
        } catch (SQLException error) {
            throw new PersistenceException("Could not update company version", error);
        }
    }

    /**
     * A missing company throws SQLException here, which the standalone variant wraps as
     * PersistenceException and transactional callers roll back on.
     */
    private void incrementVersion(Connection connection, UUID companyId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE lr_companies SET version=version+1 WHERE id=?")) {
            statement.setString(1, companyId.toString());
            if (statement.executeUpdate() != 1) {
                throw new SQLException("Company does not exist");
            }
        }
    }

    /**
     * Compare-and-increment whose result is ignored: when the version has already moved, nothing
     * changes and no error is raised.
     */
    private void incrementVersionIfCurrent(UUID companyId, long version) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE lr_companies SET version=version+1 WHERE id=? AND version=?")) {
            statement.setString(1, companyId.toString());
            statement.setLong(2, version);
            statement.executeUpdate();
        } catch (SQLException error) {
            throw new PersistenceException("Could not update company after payroll", error);
        }
    }

    /**
     * Compare-and-increment that fails loudly. Example: with expected version 4 the row becomes 5
     * only if it is still 4; if another change already made it 5, zero rows match and
     * COMPANY_STATE_CONFLICT is thrown.
     */
    private void reserveCompanyVersion(Connection connection, UUID companyId, long expectedVersion) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE lr_companies SET version=version+1 WHERE id=? AND version=?")) {
            statement.setString(1, companyId.toString());
            statement.setLong(2, expectedVersion);
            if (statement.executeUpdate() != 1) {
                throw new FinancialException("COMPANY_STATE_CONFLICT", "Company changed concurrently");
            }
        }
    }

    /**
     * Looks the account up through the financial repository, not the account service, and fails
     * with ACCOUNT_NOT_FOUND when it is absent.
     */
    private CompletionStage<Account> requiredAccount(UUID accountId) {
        return financialRepository.findAccount(accountId).thenApply(found -> found.orElseThrow(() ->
                new FinancialException("ACCOUNT_NOT_FOUND", "Account does not exist")));
    }

    /**
     * Fails with CURRENCY_NOT_FOUND when the code is unknown, stopping create and payroll early.
     */
    private CompletionStage<CurrencyDefinition> requiredCurrency(String code) {
        return currencyRepository.findByCode(code).thenApply(found -> found.orElseThrow(() ->
                new FinancialException("CURRENCY_NOT_FOUND", "Currency does not exist")));
    }

    /**
     * Checks in order: the owner always passes; then an active employee's own role; then, for
     * partners, the shared "partner" role. Example: with the default partner role a partner may
     * use MANAGE_EMPLOYEES but is refused MANAGE_SHARES and MANAGE_ROLES.
     */
    private void requirePermission(Company company, UUID actorId, String permission) {
        if (company.ownerId().equals(actorId)) {
            return;
        }
        Company.Employee employee = company.employees().get(actorId);
        if (employee != null && employee.active()) {
            Company.CompanyRole role = company.roles().get(employee.roleId());
            if (role != null && (role.permissions().contains(permission)
                    || role.permissions().contains("company.*"))) {
                return;
            }
        }
        if (company.partners().contains(actorId)) {
            Company.CompanyRole role = company.roles().get("partner");
            if (role != null && (role.permissions().contains(permission)
                    || role.permissions().contains("company.*"))) {
                return;
            }
        }
        throw new FinancialException("COMPANY_ACCESS_DENIED", "Actor lacks the required company permission");
    }

    /**
     * An empty set passes trivially; otherwise the first permission the actor lacks throws
     * COMPANY_ACCESS_DENIED.
     */
    private void requireGrantable(Company company, UUID actorId, Set<String> permissions) {
        for (String permission : permissions) {
            requirePermission(company, actorId, permission);
        }
    }

    /**
     * Limits apply to the trimmed text, e.g. "  ab  " fails because "ab" is only two characters.
     */
    private String requireName(String value) {
        if (value == null || value.isBlank() || value.trim().length() < 3 || value.trim().length() > 64) {
            throw new IllegalArgumentException("Company name must contain between 3 and 64 characters");
        }
        return value.trim();
    }

    /**
     * Strips accents, lowercases, turns each run of other characters into one dash and trims end
     * dashes; the three-character minimum is checked before the result is cut to 48 characters. A
     * name such as "!!!" passes requireName but fails here.
     */
    private String slug(String value) {
        String slug = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        if (slug.length() < 3) {
            throw new IllegalArgumentException("Company name cannot produce a valid slug");
        }
        return slug.substring(0, Math.min(48, slug.length()));
    }

    /**
     * Removes disallowed characters instead of rejecting them and checks the length afterwards,
     * e.g. "A!" becomes "a" and is rejected.
     */
    private String normalizeRoleId(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Role ID is required");
        }
        String normalized = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (normalized.length() < 2 || normalized.length() > 64) {
            throw new IllegalArgumentException("Invalid role ID");
        }
        return normalized;
    }

    /**
     * A null set means no permissions. Entries are trimmed and matched against the allowed
     * pattern; any dropped or merged entry shrinks the set and fails the size check, e.g.
     * "company.x" and " company.x" collapse into one and are rejected.
     */
    private Set<String> validatePermissions(Set<String> permissions) {
        if (permissions == null) {
            return Set.of();
        }
        Set<String> normalized = permissions.stream().map(String::trim)
                .filter(permission -> permission.matches("[a-z0-9.*_-]{3,64}"))
                .collect(Collectors.toUnmodifiableSet());
        if (normalized.size() != permissions.size()) {
            throw new IllegalArgumentException("Invalid company permission");
        }
        return normalized;
    }

    /**
     * Rollback errors are swallowed so the exception that caused the rollback is the one rethrown.
     */
    private void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Lets executeMemberUpdate take a lambda that binds the first parameter and may throw
     * SQLException, which the standard functional interfaces do not allow.
     */
    @FunctionalInterface
    private interface SqlValue {
        void bind(PreparedStatement statement) throws SQLException;
    }
}
