/*
 * Manages loans stored in JDBC tables through their lifecycle. A request checks both accounts and
 * the currency, then inserts a REQUESTED loan. Approval and payments each reserve a saga step,
 * move money through the transfer service, then update the loan row and mark the saga complete; on
 * failure the saga is marked failed, and an unfunded approval is reverted to REQUESTED. Blocking
 * JDBC and saga calls run on the supplied executor, while accounts and currencies come from the
 * repositories as stages. Every loan update increments a version column, and several updates also
 * require the version read earlier, so concurrent changes fail instead of overwriting each other.
 */
package io.github.drarario.ledgerune.loan;

import io.github.drarario.ledgerune.api.service.AuditService;
import io.github.drarario.ledgerune.api.service.LoanService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountPermission;
import io.github.drarario.ledgerune.domain.loan.Loan;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.money.MonetaryPolicy;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.economy.AccountTransferService;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.transaction.saga.JdbcSagaCoordinator;
import io.github.drarario.ledgerune.util.MapCodec;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class JdbcLoanService implements LoanService {
    /**
     * Upper bound that validateTerms enforces on the payment interval: 3,650 days.
     */
    private static final Duration MAXIMUM_INTERVAL = Duration.ofDays(3_650);

    /**
     * Every helper below opens its own connection from this source, except where a connection is
     * passed in to share one transaction or one lookup.
     */
    private final DataSource dataSource;
    /**
     * Runs all blocking work, meaning JDBC statements and saga coordinator calls, so that it stays
     * off the threads completing the repository and audit stages.
     */
    private final Executor executor;
    private final FinancialRepository financialRepository;
    private final CurrencyRepository currencyRepository;
    private final AccountTransferService transfers;
    /**
     * Records each approval or payment step under an idempotency key, so that a repeated call with
     * a completed reservation returns the loan instead of moving money again.
     */
    private final JdbcSagaCoordinator sagas;
    private final AuditService auditService;
    /**
     * Passed with every audit record this service writes.
     */
    private final String serverId;

    public JdbcLoanService(DataSource dataSource, Executor executor, FinancialRepository financialRepository,
            CurrencyRepository currencyRepository, AccountTransferService transfers, JdbcSagaCoordinator sagas,
            AuditService auditService, String serverId) {
        this.dataSource = dataSource;
        this.executor = executor;
        this.financialRepository = financialRepository;
        this.currencyRepository = currencyRepository;
        this.transfers = transfers;
        this.sagas = sagas;
        this.auditService = auditService;
        this.serverId = serverId;
    }

    /**
     * Term validation throws synchronously, before any stage exists, while later failures such as
     * missing accounts or currency mismatches come back as failed stages.
     */
    @Override
    public CompletionStage<Loan> request(UUID creditorAccountId, UUID debtorAccountId, BigDecimal principal, String currencyCode, BigDecimal interestRate, Loan.InterestType interestType, int installments, Duration interval, UUID contractId) {
        validateTerms(principal, interestRate, installments, interval);
        CompletableFuture<Account> creditor = requiredAccount(creditorAccountId).toCompletableFuture();
        CompletableFuture<Account> debtor = requiredAccount(debtorAccountId).toCompletableFuture();
        CompletableFuture<CurrencyDefinition> currency = requiredCurrency(currencyCode).toCompletableFuture();
        // The three lookups run concurrently, and waiting on allOf first means the joins below
        // return at once without blocking.
        return CompletableFuture.allOf(creditor, debtor, currency).thenCompose(ignored -> {
            Account from = creditor.join();
            Account to = debtor.join();
            CurrencyDefinition definition = currency.join();
            if (from.id().equals(to.id())) {
                return CompletableFuture.failedFuture(new FinancialException("SELF_LOAN", "Creditor and debtor accounts must be different"));
            }
            // The creditor and the debtor must both hold accounts in the loan currency, because
            // the disbursement and the repayments are transfers between exactly these two
            // accounts.
            if (!from.currencyCode().equals(definition.code()) || !to.currencyCode().equals(definition.code())) {
                return CompletableFuture.failedFuture(new FinancialException("CURRENCY_MISMATCH", "Loan accounts must use the loan currency"));
            }
            // The principal is normalized before it is validated and before interest is computed,
            // so the stored principal, the interest and the installment all follow the currency's
            // rounding.
            BigDecimal normalizedPrincipal = definition.normalize(principal);
            definition.validateTransactionAmount(normalizedPrincipal);
            BigDecimal interest = calculateInterest(normalizedPrincipal, interestRate, interestType, installments, definition);
            // The installment is the total owed split evenly and then normalized. For example, a
            // principal of 1000 with simple interest at 0.1 gives 100 of interest, and 1100 split
            // over 4 installments gives 275.
            BigDecimal installment = definition.normalize(normalizedPrincipal.add(interest).divide(BigDecimal.valueOf(installments), MonetaryPolicy.CALCULATION_CONTEXT));
            // The new loan starts REQUESTED with no payments, no approval time and no next payment
            // date, zero late fee and grace period, empty collateral and version 0. Its remaining
            // principal and interest equal the full amounts, and it is due one interval per
            // installment from now.
            Loan loan = new Loan(UUID.randomUUID(), from.id(), to.id(), normalizedPrincipal, definition.code(), interestRate, interestType, installments, installment, Instant.now().plus(interval.multipliedBy(installments)), interval, BigDecimal.ZERO, BigDecimal.ZERO, Map.of(), Loan.LoanStatus.REQUESTED, List.of(), Instant.now(), null, Duration.ZERO, normalizedPrincipal, interest, null, contractId, 0L);
            // The audit entry is attributed to the debtor's owner, and the caller receives the
            // created loan only once that audit stage completes.
            return CompletableFuture.supplyAsync(() -> insert(loan), executor)
                    .thenCompose(created -> auditService.record(to.ownerId(), "loan.request", "loan", created.id().toString(), Map.of("principal", normalizedPrincipal.toPlainString(), "currency", definition.code()), serverId)
                            .thenApply(audit -> created));
        });
    }

    @Override
    public CompletionStage<Loan> approve(UUID loanId, UUID approverId, String idempotencyKey) {
        // The approver must be the creditor's owner or hold TRANSFER on the creditor account,
        // because approval pays the principal out of that account. A denial fails the returned
        // stage.
        return findRequired(loanId).thenCompose(loan -> requiredAccount(loan.creditorAccountId()).thenCompose(creditor -> {
            requirePermission(creditor, approverId, AccountPermission.TRANSFER);
            return CompletableFuture.supplyAsync(() -> {
                // The reservation uses the loan version read above, together with the caller's
                // idempotency key.
                JdbcSagaCoordinator.Reservation reservation = sagas.reserve("LOAN", loan.id(), "APPROVE", loan.version(), idempotencyKey);
                // A completed reservation means this approval already ran to the end, so the loan
                // is reread and no money moves.
                if (reservation.completed()) {
                    return new ApprovalContext(reservation, findBlocking(loanId), false);
                }
                // Moves the loan from REQUESTED to APPROVED before any money moves, so a second
                // approval attempt cannot start while this one is paying out.
                Loan reserved = reserveApproval(loanId);
                return new ApprovalContext(reservation, reserved, true);
            }, executor)
            .thenCompose(context -> {
                if (!context.requiresFinancialStep()) {
                    return CompletableFuture.completedFuture(context.loan());
                }
                Loan reserved = context.loan();
                // The disbursement pays the principal from the creditor to the debtor, using the
                // reservation's idempotency key and tagging the transaction with the loan id.
                return transfers.transfer(reserved.creditorAccountId(), reserved.debtorAccountId(), reserved.principal(), TransactionType.LOAN, approverId, "Loan disbursement", context.reservation().idempotencyKey(), Map.of("loan_id", loanId.toString()))
                        .thenCompose(transaction -> CompletableFuture.supplyAsync(() -> {
                            // The transaction id is stored on the saga before activation. The
                            // failure handler below reads it back to decide whether the loan was
                            // already funded.
                            sagas.markFinanciallyCompleted(context.reservation().id(), transaction.id());
                            // Activation, the saga completion and the audit all fall inside the
                            // failure handler below. If the audit fails after activation, the saga
                            // is marked failed but the loan stays ACTIVE, because a transaction is
                            // recorded.
                            Loan active = activate(loanId, transaction.id());
                            sagas.markCompleted(context.reservation().id());
                            return active;
                        }, executor))
                        .thenCompose(active -> auditService.record(approverId, "loan.approve", "loan", loanId.toString(), Map.of(), serverId).thenApply(audit -> active))
                        .exceptionallyCompose(error -> {
                            // Unwraps the error so that the saga records, and the caller receives,
                            // the underlying failure rather than a stage wrapper.
                            Throwable cause = unwrap(error);
                            return CompletableFuture.supplyAsync(() -> {
                                sagas.markFailed(context.reservation().id(), cause);
                                // This is null when the saga holds no transaction id, meaning the
                                // transfer never completed. Only then is the loan put back to
                                // REQUESTED.
                                UUID fundedTransaction = sagas.findByIdempotencyKey(context.reservation().idempotencyKey())
                                        .map(JdbcSagaCoordinator.Reservation::transactionId)
                                        .orElse(null);
                                restoreRequestedIfUnfunded(loanId, fundedTransaction);
                                // Rethrowing inside supplyAsync makes the returned stage fail with
                                // the original cause once the cleanup has finished.
                                throw new CompletionException(cause);
                            }, executor);
                        });
            });
        }));
    }

    @Override
    public CompletionStage<Loan> reject(UUID loanId, UUID approverId, String reason) {
        // A missing or blank reason fails the stage before the loan is even looked up.
        if (reason == null || reason.isBlank()) return CompletableFuture.failedFuture(new IllegalArgumentException("A rejection reason is required"));
        return findRequired(loanId).thenCompose(loan -> requiredAccount(loan.creditorAccountId()).thenCompose(account -> {
            // As with approval, only the creditor's owner or a member with TRANSFER on the
            // creditor account may reject.
            requirePermission(account, approverId, AccountPermission.TRANSFER);
            // The status changes only if the loan is still REQUESTED at the version read above;
            // otherwise the stage fails with LOAN_STATE_CONFLICT.
            return CompletableFuture.supplyAsync(() -> updateStatus(loan, Loan.LoanStatus.REQUESTED, Loan.LoanStatus.REJECTED), executor)
                    .thenCompose(rejected -> auditService.record(approverId, "loan.reject", "loan", loanId.toString(), Map.of("reason", reason), serverId).thenApply(ignored -> rejected));
        }));
    }

    @Override
    public CompletionStage<Loan> payInstallment(UUID loanId, UUID actorId, String idempotencyKey) {
        // A null amount tells pay to charge one installment, capped at what is still owed.
        return pay(loanId, null, actorId, idempotencyKey, "INSTALLMENT");
    }

    @Override
    public CompletionStage<Loan> prepay(UUID loanId, BigDecimal amount, UUID actorId, String idempotencyKey) {
        // A null, zero or negative amount is rejected before any lookup. A positive amount is
        // normalized and capped at the outstanding balance inside pay.
        if (amount == null || amount.signum() <= 0) return CompletableFuture.failedFuture(new IllegalArgumentException("Prepayment must be positive"));
        return pay(loanId, amount, actorId, idempotencyKey, "PREPAYMENT");
    }

    @Override
    public CompletionStage<Optional<Loan>> find(UUID loanId) {
        return CompletableFuture.supplyAsync(() -> findOptionalBlocking(loanId), executor);
    }

    @Override
    public CompletionStage<Integer> creditScore(UUID playerId) {
        // Computing a score also writes it to the credit profile table.
        return CompletableFuture.supplyAsync(() -> calculateCreditScore(playerId), executor);
    }

    /**
     * Shared path for installments and prepayments. The operationType value becomes the saga step
     * name and the payment_kind metadata on the transfer.
     */
    private CompletionStage<Loan> pay(UUID loanId, BigDecimal requestedAmount, UUID actorId, String idempotencyKey, String operationType) {
        return findRequired(loanId).thenCompose(loan -> requiredAccount(loan.debtorAccountId()).thenCompose(debtor -> {
            // Payments must be authorized on the debtor account, because the money leaves that
            // account.
            requirePermission(debtor, actorId, AccountPermission.TRANSFER);
            // Only ACTIVE and DELINQUENT loans accept payments; REQUESTED, APPROVED and PAID loans
            // fail with LOAN_NOT_PAYABLE.
            if (loan.status() != Loan.LoanStatus.ACTIVE && loan.status() != Loan.LoanStatus.DELINQUENT) {
                return CompletableFuture.failedFuture(new FinancialException("LOAN_NOT_PAYABLE", "Loan is not active"));
            }
            return requiredCurrency(loan.currencyCode()).thenCompose(currency -> {
                BigDecimal outstanding = loan.remainingPrincipal().add(loan.remainingInterest());
                // The payment is capped at the outstanding balance. For example, with a 275
                // installment and 100 principal plus 20 interest left, the payment is 120.
                BigDecimal payment = requestedAmount == null ? loan.installmentValue().min(outstanding) : currency.normalize(requestedAmount).min(outstanding);
                // The capped payment must still pass the currency's transaction rules; a failure
                // here fails the stage before any saga reservation is made.
                currency.validateTransactionAmount(payment);
                // Interest is settled before principal.
                BigDecimal interestPart = payment.min(loan.remainingInterest());
                // For example, a 275 payment with 100 interest outstanding splits into 100 of
                // interest and 175 of principal. The split comes from the loan as read at the
                // start of this call.
                BigDecimal principalPart = payment.subtract(interestPart);
                return CompletableFuture.supplyAsync(() -> sagas.reserve("LOAN", loan.id(), operationType, loan.version(), idempotencyKey), executor)
                        .thenCompose(reservation -> {
                            if (reservation.completed()) {
                                // The payment already completed under this key, so the current
                                // loan is returned and no second transfer happens.
                                return findRequired(loanId);
                            }
                            return transfers.transfer(loan.debtorAccountId(), loan.creditorAccountId(), payment, TransactionType.LOAN_PAYMENT, actorId, "Loan payment", reservation.idempotencyKey(), Map.of("loan_id", loanId.toString(), "payment_kind", operationType))
                                    .thenCompose(transaction -> CompletableFuture.supplyAsync(() -> {
                                        sagas.markFinanciallyCompleted(reservation.id(), transaction.id());
                                        // Applies the split in one database transaction. If the
                                        // loan changed since it was read, this throws and the
                                        // failure handler below marks the saga failed.
                                        Loan updated = finalizePayment(loan, transaction, principalPart, interestPart);
                                        sagas.markCompleted(reservation.id());
                                        return updated;
                                    }, executor))
                                    .thenCompose(updated -> auditService.record(actorId, "loan.payment", "loan", loanId.toString(), Map.of("amount", payment.toPlainString()), serverId).thenApply(audit -> updated))
                                    .exceptionallyCompose(error -> {
                                        // Unlike approval, the failure path restores no loan
                                        // status, because the loan row changes only inside
                                        // finalizePayment's own transaction.
                                        Throwable cause = unwrap(error);
                                        return CompletableFuture.supplyAsync(() -> {
                                            sagas.markFailed(reservation.id(), cause);
                                            throw new CompletionException(cause);
                                        }, executor);
                                    });
                        });
            });
        }));
    }

    private Loan insert(Loan loan) {
        // The placeholder order must match the parameter indexes 1 to 23 that bindLoan sets.
        String sql = "INSERT INTO lr_loans(id,creditor_account_id,debtor_account_id,principal,currency_code,interest_rate,interest_type,installment_count,installment_value,due_at,payment_interval_seconds,late_fee,late_interest_rate,collateral,status,created_at,approved_at,grace_period_seconds,remaining_principal,remaining_interest,next_payment_at,contract_id,version) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bindLoan(statement, loan);
            statement.executeUpdate();
            return loan;
        } catch (SQLException error) {
            throw new PersistenceException("Could not create loan", error);
        }
    }

    private Loan reserveApproval(UUID loanId) {
        // Conditional update: it changes the row only while the status is still REQUESTED,
        // whatever the version.
        String sql = "UPDATE lr_loans SET status=?,version=version+1 WHERE id=? AND status=?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, Loan.LoanStatus.APPROVED.name());
            statement.setString(2, loanId.toString());
            statement.setString(3, Loan.LoanStatus.REQUESTED.name());
            int changed = statement.executeUpdate();
            // The loan is reread on the same connection, so the returned loan carries the new
            // version and the APPROVED status.
            Loan current = find(connection, loanId);
            // A loan already APPROVED is accepted even when nothing changed, so a retry after an
            // earlier attempt left it APPROVED carries on to the transfer; any other status is a
            // conflict.
            if (changed == 0 && current.status() != Loan.LoanStatus.APPROVED) {
                throw new FinancialException("LOAN_STATE_CONFLICT", "Loan cannot be approved in its current state");
            }
            return current;
        } catch (SQLException error) {
            throw new PersistenceException("Could not reserve loan approval", error);
        }
    }

    private Loan activate(UUID loanId, UUID transactionId) {
        Loan current = findBlocking(loanId);
        // Already ACTIVE means an earlier run finished activation, so the current row is returned
        // unchanged.
        if (current.status() == Loan.LoanStatus.ACTIVE) return current;
        Instant now = Instant.now();
        String sql = "UPDATE lr_loans SET status=?,approved_at=?,next_payment_at=?,version=version+1 WHERE id=? AND status=? AND version=?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, Loan.LoanStatus.ACTIVE.name());
            statement.setLong(2, now.toEpochMilli());
            // The first payment falls due one interval after approval; with a 7-day interval it is
            // 7 days after approved_at.
            statement.setLong(3, now.plus(current.paymentInterval()).toEpochMilli());
            statement.setString(4, loanId.toString());
            statement.setString(5, Loan.LoanStatus.APPROVED.name());
            // The update needs the version from the read above; if another writer bumped it in
            // between, no row changes.
            statement.setLong(6, current.version());
            if (statement.executeUpdate() != 1) {
                Loan reloaded = find(connection, loanId);
                // A concurrent activation that already finished counts as success; any other
                // outcome is a conflict.
                if (reloaded.status() == Loan.LoanStatus.ACTIVE) return reloaded;
                throw new FinancialException("LOAN_STATE_CONFLICT", "Loan approval could not be finalized");
            }
            return find(connection, loanId);
        } catch (SQLException error) {
            throw new PersistenceException("Could not activate loan", error);
        }
    }

    // Puts an approved loan back to REQUESTED when no disbursement transaction was recorded.
    private void restoreRequestedIfUnfunded(UUID loanId, UUID knownTransactionId) {
        // A recorded transaction means the principal was already paid out, so the loan must not go
        // back to REQUESTED.
        if (knownTransactionId != null) return;
        // The update matches only APPROVED rows, so a loan in any other status is left untouched
        // and no error is raised.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE lr_loans SET status=?,version=version+1 WHERE id=? AND status=?")) {
            statement.setString(1, Loan.LoanStatus.REQUESTED.name());
            statement.setString(2, loanId.toString());
            statement.setString(3, Loan.LoanStatus.APPROVED.name());
            statement.executeUpdate();
        } catch (SQLException error) {
            throw new PersistenceException("Could not restore unfunded loan", error);
        }
    }

    private Loan finalizePayment(Loan expected, FinancialTransaction transaction, BigDecimal principal, BigDecimal interest) {
        try (Connection connection = dataSource.getConnection()) {
            // Auto-commit is off so that the payment row and the balance update commit together or
            // not at all.
            connection.setAutoCommit(false);
            try {
                // A payment already recorded for this transaction is not applied twice.
                if (paymentExists(connection, transaction.id())) {
                    // Nothing was written yet, so the rollback only ends the transaction before
                    // the current loan is read.
                    connection.rollback();
                    return find(connection, expected.id());
                }
                Instant now = Instant.now();
                try (PreparedStatement payment = connection.prepareStatement("INSERT INTO lr_loan_payments(loan_id,transaction_id,principal_amount,interest_amount,paid_at) VALUES (?,?,?,?,?)")) {
                    payment.setString(1, expected.id().toString());
                    payment.setString(2, transaction.id().toString());
                    payment.setBigDecimal(3, principal);
                    payment.setBigDecimal(4, interest);
                    payment.setLong(5, now.toEpochMilli());
                    payment.executeUpdate();
                }
                // Remainders are clamped at zero. For example, 100 principal left minus a 175
                // principal part would give zero rather than -75.
                BigDecimal remainingPrincipal = expected.remainingPrincipal().subtract(principal).max(BigDecimal.ZERO);
                BigDecimal remainingInterest = expected.remainingInterest().subtract(interest).max(BigDecimal.ZERO);
                // The loan counts as paid only when both remainders reach zero; a PAID loan then
                // fails the ACTIVE and DELINQUENT check in pay.
                boolean paid = remainingPrincipal.add(remainingInterest).signum() == 0;
                try (PreparedStatement update = connection.prepareStatement("UPDATE lr_loans SET remaining_principal=?,remaining_interest=?,status=?,next_payment_at=?,version=version+1 WHERE id=? AND version=? AND status IN (?,?)")) {
                    update.setBigDecimal(1, remainingPrincipal);
                    update.setBigDecimal(2, remainingInterest);
                    // A partial payment sets the status to ACTIVE, which also lifts a DELINQUENT
                    // loan back to ACTIVE.
                    update.setString(3, paid ? Loan.LoanStatus.PAID.name() : Loan.LoanStatus.ACTIVE.name());
                    // A paid loan has no next due date; otherwise the next date is one interval
                    // after this payment.
                    if (paid) update.setNull(4, java.sql.Types.BIGINT);
                    else update.setLong(4, now.plus(expected.paymentInterval()).toEpochMilli());
                    update.setString(5, expected.id().toString());
                    update.setLong(6, expected.version());
                    update.setString(7, Loan.LoanStatus.ACTIVE.name());
                    update.setString(8, Loan.LoanStatus.DELINQUENT.name());
                    // Guards on the version read before the transfer. Any other payment committed
                    // since then causes a conflict, and the inserted payment row is rolled back
                    // with it.
                    if (update.executeUpdate() != 1) throw new FinancialException("LOAN_STATE_CONFLICT", "Concurrent loan payment detected");
                }
                connection.commit();
                return find(connection, expected.id());
            } catch (RuntimeException | SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not finalize loan payment", error);
        }
    }

    private boolean paymentExists(Connection connection, UUID transactionId) throws SQLException {
        // Any payment row for this transaction id counts, which makes finalizePayment safe to
        // repeat for the same transfer.
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM lr_loan_payments WHERE transaction_id=?")) {
            statement.setString(1, transactionId.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    private Loan updateStatus(Loan loan, Loan.LoanStatus expected, Loan.LoanStatus replacement) {
        // Compare-and-set on both status and version: the change applies only if the loan is
        // exactly as the caller read it.
        String sql = "UPDATE lr_loans SET status=?,version=version+1 WHERE id=? AND status=? AND version=?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, replacement.name());
            statement.setString(2, loan.id().toString());
            statement.setString(3, expected.name());
            statement.setLong(4, loan.version());
            // A status or version mismatch changes zero rows and becomes LOAN_STATE_CONFLICT
            // rather than a silent no-op.
            if (statement.executeUpdate() != 1) throw new FinancialException("LOAN_STATE_CONFLICT", "Loan state changed concurrently");
            return find(connection, loan.id());
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not update loan status", error);
        }
    }

    private CompletionStage<Loan> findRequired(UUID loanId) {
        // Wraps the executor-based lookup and turns an empty result into LOAN_NOT_FOUND inside the
        // stage.
        return find(loanId).thenApply(found -> found.orElseThrow(() -> new FinancialException("LOAN_NOT_FOUND", "Loan does not exist")));
    }

    private Optional<Loan> findOptionalBlocking(UUID loanId) {
        try (Connection connection = dataSource.getConnection()) {
            return findOptional(connection, loanId);
        } catch (SQLException error) {
            throw new PersistenceException("Could not find loan", error);
        }
    }

    private Optional<Loan> findOptional(Connection connection, UUID loanId) throws SQLException {
        // Each loan row also triggers a payments query on the same connection while this result
        // set is still open.
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM lr_loans WHERE id=?")) {
            statement.setString(1, loanId.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Optional.of(readLoan(connection, result)) : Optional.empty();
            }
        }
    }

    private Loan find(Connection connection, UUID loanId) throws SQLException {
        // Same as findOptional, but a missing loan throws instead of returning empty; used where a
        // loan id was already confirmed.
        return findOptional(connection, loanId).orElseThrow(() -> new FinancialException("LOAN_NOT_FOUND", "Loan does not exist"));
    }

    private Loan findBlocking(UUID loanId) {
        return findOptionalBlocking(loanId).orElseThrow(() -> new FinancialException("LOAN_NOT_FOUND", "Loan does not exist"));
    }

    private CompletionStage<Account> requiredAccount(UUID id) {
        // A missing account fails the stage with ACCOUNT_NOT_FOUND.
        return financialRepository.findAccount(id).thenApply(found -> found.orElseThrow(() -> new FinancialException("ACCOUNT_NOT_FOUND", "Account does not exist")));
    }

    private CompletionStage<CurrencyDefinition> requiredCurrency(String code) {
        // A missing currency code fails the stage with CURRENCY_NOT_FOUND.
        return currencyRepository.findByCode(code).thenApply(found -> found.orElseThrow(() -> new FinancialException("CURRENCY_NOT_FOUND", "Currency does not exist")));
    }

    private void requirePermission(Account account, UUID actorId, AccountPermission permission) {
        // The owner is always allowed. Any other actor must appear as an authorized member holding
        // this exact permission.
        boolean authorized = account.ownerId().equals(actorId) || account.authorizedMembers().stream()
                .anyMatch(member -> member.memberId().equals(actorId) && member.permissions().contains(permission));
        if (!authorized) throw new FinancialException("ACCOUNT_ACCESS_DENIED", "Actor cannot operate this account");
    }

    private BigDecimal calculateInterest(BigDecimal principal, BigDecimal rate, Loan.InterestType type, int installments, CurrencyDefinition currency) {
        // Simple interest is one charge of principal times rate, whatever the number of
        // installments: 1000 at 0.1 gives 100.
        BigDecimal interest = type == Loan.InterestType.SIMPLE
                ? principal.multiply(rate, MonetaryPolicy.CALCULATION_CONTEXT)
                : principal.multiply(BigDecimal.ONE.add(rate).pow(installments, MonetaryPolicy.CALCULATION_CONTEXT).subtract(BigDecimal.ONE), MonetaryPolicy.CALCULATION_CONTEXT);
        return currency.normalize(interest);
    }

    private void validateTerms(BigDecimal principal, BigDecimal rate, int installments, Duration interval) {
        // Accepted ranges: principal above zero, rate from 0 to 1 inclusive, 1 to 1,200
        // installments, and an interval above zero and at most MAXIMUM_INTERVAL.
        if (principal == null || principal.signum() <= 0) throw new IllegalArgumentException("Principal must be positive");
        if (rate == null || rate.signum() < 0 || rate.compareTo(BigDecimal.ONE) > 0) throw new IllegalArgumentException("Interest rate must be between 0 and 1");
        if (installments < 1 || installments > 1_200) throw new IllegalArgumentException("Invalid installment count");
        if (interval == null || interval.isZero() || interval.isNegative() || interval.compareTo(MAXIMUM_INTERVAL) > 0) {
            throw new IllegalArgumentException("Invalid payment interval");
        }
    }

    private int calculateCreditScore(UUID playerId) {
        // Counts loans per status across every account the player owns as debtor.
        String sql = "SELECT l.status,COUNT(*) AS total FROM lr_loans l JOIN lr_accounts a ON a.id=l.debtor_account_id WHERE a.owner_id=? GROUP BY l.status";
        // Starting score before adjustments; a player with no loans keeps 600.
        int score = 600;
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Loan.LoanStatus status = Loan.LoanStatus.valueOf(result.getString("status"));
                    int count = result.getInt("total");
                    // For example, 2 PAID loans and 1 DELINQUENT loan give 600 + 40 - 30 = 610.
                    // Statuses not listed add nothing.
                    score += switch (status) {
                        case PAID -> 20 * count;
                        case DELINQUENT -> -30 * count;
                        case DEFAULTED -> -100 * count;
                        case ACTIVE -> 2 * count;
                        default -> 0;
                    };
                }
            }
            // Clamped to the range 300 to 850; three DEFAULTED loans would give 300 rather than
            // 300 minus more.
            int bounded = Math.max(300, Math.min(850, score));
            // Saved on the same connection every time a score is calculated.
            saveCreditProfile(connection, playerId, bounded);
            return bounded;
        } catch (SQLException error) {
            throw new PersistenceException("Could not calculate credit score", error);
        }
    }

    private void saveCreditProfile(Connection connection, UUID playerId, int score) throws SQLException {
        int updated;
        try (PreparedStatement statement = connection.prepareStatement("UPDATE lr_credit_profiles SET score=?,updated_at=?,version=version+1 WHERE owner_id=?")) {
            statement.setInt(1, score);
            statement.setLong(2, Instant.now().toEpochMilli());
            statement.setString(3, playerId.toString());
            updated = statement.executeUpdate();
        }
        // No existing profile row, so one is created with zero totals and counters and no block
        // date.
        if (updated == 0) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO lr_credit_profiles(owner_id,score,total_borrowed,total_repaid,late_payments,defaults_count,blocked_until,updated_at,version) VALUES (?,?,0,0,0,0,NULL,?,0)")) {
                statement.setString(1, playerId.toString());
                statement.setInt(2, score);
                statement.setLong(3, Instant.now().toEpochMilli());
                statement.executeUpdate();
            }
        }
    }

    private Loan readLoan(Connection connection, ResultSet result) throws SQLException {
        long approved = result.getLong("approved_at");
        // The getLong call returns 0 for SQL NULL, so wasNull is what tells an unset approval time
        // apart from the epoch.
        Instant approvedAt = result.wasNull() ? null : Instant.ofEpochMilli(approved);
        long next = result.getLong("next_payment_at");
        Instant nextPayment = result.wasNull() ? null : Instant.ofEpochMilli(next);
        // The contract id is optional and is parsed only when the column is non-null.
        String contract = result.getString("contract_id");
        return new Loan(UUID.fromString(result.getString("id")), UUID.fromString(result.getString("creditor_account_id")), UUID.fromString(result.getString("debtor_account_id")), result.getBigDecimal("principal"), result.getString("currency_code"), result.getBigDecimal("interest_rate"), Loan.InterestType.valueOf(result.getString("interest_type")), result.getInt("installment_count"), result.getBigDecimal("installment_value"), Instant.ofEpochMilli(result.getLong("due_at")), Duration.ofSeconds(result.getLong("payment_interval_seconds")), result.getBigDecimal("late_fee"), result.getBigDecimal("late_interest_rate"), MapCodec.decode(result.getString("collateral")), Loan.LoanStatus.valueOf(result.getString("status")), payments(connection, UUID.fromString(result.getString("id"))), Instant.ofEpochMilli(result.getLong("created_at")), approvedAt, Duration.ofSeconds(result.getLong("grace_period_seconds")), result.getBigDecimal("remaining_principal"), result.getBigDecimal("remaining_interest"), nextPayment, contract == null ? null : UUID.fromString(contract), result.getLong("version"));
    }

    private List<Loan.LoanPayment> payments(Connection connection, UUID loanId) throws SQLException {
        // Payments come back in the order they were paid, as an unmodifiable list.
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM lr_loan_payments WHERE loan_id=? ORDER BY paid_at")) {
            statement.setString(1, loanId.toString());
            List<Loan.LoanPayment> payments = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    payments.add(new Loan.LoanPayment(UUID.fromString(result.getString("transaction_id")), result.getBigDecimal("principal_amount"), result.getBigDecimal("interest_amount"), Instant.ofEpochMilli(result.getLong("paid_at"))));
                }
            }
            return List.copyOf(payments);
        }
    }

    private void bindLoan(PreparedStatement statement, Loan loan) throws SQLException {
        // The approval time and next payment date are always bound as NULL, because inserted loans
        // are unapproved; activate sets both later.
        statement.setString(1, loan.id().toString()); statement.setString(2, loan.creditorAccountId().toString()); statement.setString(3, loan.debtorAccountId().toString()); statement.setBigDecimal(4, loan.principal()); statement.setString(5, loan.currencyCode()); statement.setBigDecimal(6, loan.interestRate()); statement.setString(7, loan.interestType().name()); statement.setInt(8, loan.installmentCount()); statement.setBigDecimal(9, loan.installmentValue()); statement.setLong(10, loan.dueAt().toEpochMilli()); statement.setLong(11, loan.paymentInterval().toSeconds()); statement.setBigDecimal(12, loan.lateFee()); statement.setBigDecimal(13, loan.lateInterestRate()); statement.setString(14, MapCodec.encode(loan.collateral())); statement.setString(15, loan.status().name()); statement.setLong(16, loan.createdAt().toEpochMilli()); statement.setNull(17, java.sql.Types.BIGINT); statement.setLong(18, loan.gracePeriod().toSeconds()); statement.setBigDecimal(19, loan.remainingPrincipal()); statement.setBigDecimal(20, loan.remainingInterest()); statement.setNull(21, java.sql.Types.BIGINT); if (loan.contractId() == null) statement.setNull(22, java.sql.Types.VARCHAR); else statement.setString(22, loan.contractId().toString()); statement.setLong(23, loan.version());
    }

    // Strips CompletionException/ExecutionException wrappers to reach the original failure.
    private Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) current = current.getCause();
        return current;
    }

    private void rollback(Connection connection) {
        // A failure during rollback is swallowed so that the error that caused the rollback is the
        // one propagated.
        try { connection.rollback(); } catch (SQLException ignored) { }
    }

    /**
     * Carries the saga reservation, the loan and whether the disbursement still has to run; the
     * flag is false when the reservation had already completed.
     */
    private record ApprovalContext(JdbcSagaCoordinator.Reservation reservation, Loan loan, boolean requiresFinancialStep) {
    }
}
