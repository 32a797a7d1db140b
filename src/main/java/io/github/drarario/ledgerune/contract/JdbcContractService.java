/*
 * Stores recurring payment contracts in the lr_contracts table and takes them through creation,
 * signing, status changes and scheduled execution. Public methods check their input, run blocking
 * JDBC work on the injected executor, then write an audit entry tagged with the server id. Each
 * contract update is conditioned on the row's version column (failExecution on status alone) and
 * increments it, so a stale read fails with CONTRACT_STATE_CONFLICT instead of overwriting newer
 * state. A due contract moves from ACTIVE to EXECUTING under a saga reservation keyed by contract
 * id and due time, is paid through the transfer service, then has its schedule advanced or its
 * failure counted, with each step mirrored in lr_scheduled_payments.
 */
package io.github.drarario.ledgerune.contract;

import io.github.drarario.ledgerune.api.service.AuditService;
import io.github.drarario.ledgerune.api.service.ContractService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.contract.FinancialContract;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.economy.AccountTransferService;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.transaction.saga.JdbcSagaCoordinator;
import io.github.drarario.ledgerune.util.MapCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public final class JdbcContractService implements ContractService {
    /**
     * Number of consecutive failed executions at which failExecution marks a contract BREACHED
     * instead of returning it to ACTIVE; with this value the third failure in a row breaches.
     */
    private static final int MAXIMUM_FAILURES = 3;
    /**
     * Shortest interval validateDraft accepts: a 30-second interval is rejected, while exactly one
     * minute passes.
     */
    private static final Duration MINIMUM_INTERVAL = Duration.ofMinutes(1);

    private final DataSource dataSource;
    private final Executor executor;
    private final FinancialRepository financialRepository;
    private final AccountTransferService transfers;
    private final JdbcSagaCoordinator sagas;
    private final AuditService auditService;
    /**
     * Attached to every audit record this service writes, so entries show which server produced
     * them.
     */
    private final String serverId;

    public JdbcContractService(
            DataSource dataSource,
            Executor executor,
            FinancialRepository financialRepository,
            AccountTransferService transfers,
            JdbcSagaCoordinator sagas,
            AuditService auditService,
            String serverId
    ) {
        this.dataSource = dataSource;
        this.executor = executor;
        this.financialRepository = financialRepository;
        this.transfers = transfers;
        this.sagas = sagas;
        this.auditService = auditService;
        this.serverId = serverId;
    }

    /**
     * Draft validation runs synchronously, so an invalid draft throws to the caller instead of
     * failing the returned stage. Both accounts are then looked up concurrently, and the join
     * calls inside only run after allOf has completed, so they do not block.
     */
    @Override
    public CompletionStage<FinancialContract> create(FinancialContract draft, UUID actorId) {
        validateDraft(draft, actorId);
        CompletableFuture<Account> payer = requiredAccount(draft.payerAccountId()).toCompletableFuture();
        CompletableFuture<Account> payee = requiredAccount(draft.payeeAccountId()).toCompletableFuture();
        return CompletableFuture.allOf(payer, payee).thenCompose(ignored -> {
            // Payer and payee must share one currency, and the draft's code must match it ignoring
            // case. For example, accounts in "EUR" and a draft saying "eur" pass, and the code is
            // then stored upper-cased as "EUR".
            if (!payer.join().currencyCode().equals(payee.join().currencyCode())
                    || !payer.join().currencyCode().equalsIgnoreCase(draft.currencyCode())) {
                return CompletableFuture.failedFuture(new FinancialException(
                        "CURRENCY_MISMATCH",
                        "Contract accounts use different currencies"
                ));
            }
            // Any status, counters or next execution the draft carried are replaced. A new
            // contract starts PENDING_SIGNATURES, is first due at startsAt, and has zero failures
            // and version zero; a missing id gets a random UUID.
            FinancialContract normalized = new FinancialContract(
                    draft.id() == null ? UUID.randomUUID() : draft.id(),
                    draft.type(),
                    draft.parties(),
                    draft.payerAccountId(),
                    draft.payeeAccountId(),
                    draft.amount(),
                    draft.currencyCode().toUpperCase(Locale.ROOT),
                    draft.interval(),
                    draft.startsAt(),
                    draft.endsAt(),
                    draft.startsAt(),
                    FinancialContract.ContractStatus.PENDING_SIGNATURES,
                    draft.terms(),
                    0,
                    0
            );
            // The audit entry is written only after the insert succeeds. The stage then completes
            // with the inserted contract, not with the audit result.
            return CompletableFuture.supplyAsync(() -> insert(normalized), executor)
                    .thenCompose(contract -> auditService.record(
                            actorId,
                            "contract.create",
                            "contract",
                            contract.id().toString(),
                            Map.of("type", contract.type().name()),
                            serverId
                    ).thenApply(audit -> contract));
        });
    }

    /**
     * The whole read-check-write of a signature runs on the executor. The audit entry names the
     * signer as actor and carries no details.
     */
    @Override
    public CompletionStage<FinancialContract> sign(UUID contractId, UUID partyId) {
        return CompletableFuture.supplyAsync(() -> signBlocking(contractId, partyId), executor)
                .thenCompose(contract -> auditService.record(
                        partyId,
                        "contract.sign",
                        "contract",
                        contractId.toString(),
                        Map.of(),
                        serverId
                ).thenApply(audit -> contract));
    }

    @Override
    public CompletionStage<FinancialContract> pause(UUID contractId, UUID actorId) {
        // Only an ACTIVE contract can be paused. A contract that is EXECUTING, awaiting signatures
        // or in any other status gets CONTRACT_STATE_CONFLICT.
        return transition(
                contractId,
                actorId,
                Set.of(FinancialContract.ContractStatus.ACTIVE),
                FinancialContract.ContractStatus.PAUSED,
                "contract.pause",
                Map.of()
        );
    }

    @Override
    public CompletionStage<FinancialContract> resume(UUID contractId, UUID actorId) {
        // Only PAUSED returns to ACTIVE. updateStatus leaves next_execution_at as it was, so if
        // that time has already passed, the next executeDue batch picks the contract up at once.
        return transition(
                contractId,
                actorId,
                Set.of(FinancialContract.ContractStatus.PAUSED),
                FinancialContract.ContractStatus.ACTIVE,
                "contract.resume",
                Map.of()
        );
    }

    @Override
    public CompletionStage<FinancialContract> cancel(UUID contractId, UUID actorId, String reason) {
        // A missing or blank reason becomes a failed stage here rather than a thrown exception,
        // unlike create's validation.
        if (reason == null || reason.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Cancellation reason is required"));
        }
        // Cancellation is accepted from these four statuses only. EXECUTING, COMPLETED, BREACHED
        // and CANCELLED contracts are refused with CONTRACT_STATE_CONFLICT.
        return transition(
                contractId,
                actorId,
                Set.of(
                        FinancialContract.ContractStatus.DRAFT,
                        FinancialContract.ContractStatus.PENDING_SIGNATURES,
                        FinancialContract.ContractStatus.ACTIVE,
                        FinancialContract.ContractStatus.PAUSED
                ),
                FinancialContract.ContractStatus.CANCELLED,
                "contract.cancel",
                Map.of("reason", reason)
        );
    }

    @Override
    public CompletionStage<Optional<FinancialContract>> find(UUID contractId) {
        // Completes with an empty Optional when no row has that id; other database errors fail the
        // stage.
        return CompletableFuture.supplyAsync(() -> findOptionalBlocking(contractId), executor);
    }

    @Override
    public CompletionStage<Integer> executeDue(int limit) {
        // Batch size must be between 1 and 1000; 0 or 1001 fail immediately without touching the
        // database.
        if (limit < 1 || limit > 1_000) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid contract execution batch size"));
        }
        // Due contracts are loaded in one query, and then all their executions start at once. Each
        // execution's error is swallowed so one failing contract does not stop the rest. The
        // result counts only executions that finished normally, including those skipped because
        // their saga was already complete.
        return CompletableFuture.supplyAsync(() -> dueContracts(limit), executor)
                .thenCompose(contracts -> {
                    AtomicInteger completed = new AtomicInteger();
                    CompletableFuture<?>[] executions = contracts.stream()
                            .map(contract -> execute(contract)
                                    .thenRun(completed::incrementAndGet)
                                    .exceptionally(error -> null)
                                    .toCompletableFuture())
                            .toArray(CompletableFuture[]::new);
                    return CompletableFuture.allOf(executions).thenApply(ignored -> completed.get());
                });
    }

    /**
     * Runs one due occurrence: a blocking stage reserves the saga and contract, then an async
     * chain transfers money, finalizes the schedule and audits, or records a failure.
     */
    private CompletionStage<Void> execute(FinancialContract loaded) {
        // The key identifies a single due occurrence. A contract due at epoch millisecond 60000
        // gets "contract:<id>:60000", so rerunning that occurrence reuses the same reservation and
        // transfer key, while the next occurrence gets a new one.
        String idempotencyKey = "contract:" + loaded.id() + ":" + loaded.nextExecutionAt().toEpochMilli();
        return CompletableFuture.supplyAsync(() -> {
            JdbcSagaCoordinator.Reservation reservation = sagas.reserve(
                    "CONTRACT",
                    loaded.id(),
                    "EXECUTE",
                    loaded.version(),
                    idempotencyKey
            );
            // When the saga for this key has already completed, no reservation or payment is made
            // again; the contract is re-read only to fill the context, and the next stage returns
            // straight away.
            if (reservation.completed()) {
                return new ExecutionContext(reservation, findBlocking(loaded.id()));
            }

            // reserveExecution returns the re-read row with its incremented version, which
            // finalizeExecution must later match. The PROCESSING schedule row is written before
            // any money moves.
            FinancialContract reserved = reserveExecution(loaded);
            saveScheduledPayment(reserved, idempotencyKey);
            return new ExecutionContext(reservation, reserved);
        }, executor).thenCompose(context -> {
            if (context.reservation().completed()) {
                return CompletableFuture.completedFuture(null);
            }

            FinancialContract contract = context.contract();
            // The lowest party UUID by UUID ordering is used as actor, so reruns attribute the
            // payment to the same party; a contract with no parties throws here.
            UUID actor = contract.parties().stream().sorted().findFirst().orElseThrow();
            return transfers.transfer(
                            contract.payerAccountId(),
                            contract.payeeAccountId(),
                            contract.amount(),
                            transactionType(contract.type()),
                            actor,
                            "Scheduled contract payment",
                            context.reservation().idempotencyKey(),
                            Map.of("contract_id", contract.id().toString())
                    )
                    .thenCompose(transaction -> CompletableFuture.runAsync(() -> {
                        // The transaction is recorded on the saga before the contract is
                        // finalized, so if finalization then fails, the reservation already shows
                        // that funds moved.
                        sagas.markFinanciallyCompleted(context.reservation().id(), transaction.id());
                        finalizeExecution(contract, context.reservation(), transaction.id());
                    }, executor))
                    .thenCompose(ignored -> auditService.record(
                            actor,
                            "contract.execute",
                            "contract",
                            contract.id().toString(),
                            Map.of("amount", contract.amount().toPlainString()),
                            serverId
                    ))
                    .exceptionallyCompose(error -> CompletableFuture.runAsync(() -> {
                        // A failure from the transfer, finalization or audit is counted against
                        // the contract only when abandonIfUnfunded returns true. In either case
                        // the unwrapped original error is rethrown, so executeDue does not count
                        // this execution.
                        Throwable cause = unwrap(error);
                        if (sagas.abandonIfUnfunded(context.reservation())) {
                            failExecution(contract, cause);
                        }
                    }, executor).thenCompose(ignored -> CompletableFuture.failedFuture(unwrap(error))));
        });
    }

    private FinancialContract insert(FinancialContract contract) {
        String sql = "INSERT INTO lr_contracts("
                + "id,contract_type,parties,signatures,payer_account_id,payee_account_id,amount,currency_code,"
                + "interval_seconds,starts_at,ends_at,next_execution_at,status,terms,failure_count,version"
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, contract.id().toString());
            statement.setString(2, contract.type().name());
            // Parties are stored as sorted, comma-separated UUIDs. Signatures start as a blank
            // string, which decodeUuids reads back as an empty set.
            statement.setString(3, encodeUuids(contract.parties()));
            statement.setString(4, "");
            statement.setString(5, contract.payerAccountId().toString());
            statement.setString(6, contract.payeeAccountId().toString());
            statement.setBigDecimal(7, contract.amount());
            statement.setString(8, contract.currencyCode());
            // The interval is stored as whole seconds, so Duration.toSeconds drops any fractional
            // second; the one-minute minimum keeps the value at least 60.
            statement.setLong(9, contract.interval().toSeconds());
            statement.setLong(10, contract.startsAt().toEpochMilli());
            // An open-ended contract stores SQL NULL in ends_at, which readContract maps back to a
            // null endsAt.
            if (contract.endsAt() == null) {
                statement.setNull(11, Types.BIGINT);
            } else {
                statement.setLong(11, contract.endsAt().toEpochMilli());
            }
            statement.setLong(12, contract.nextExecutionAt().toEpochMilli());
            statement.setString(13, contract.status().name());
            statement.setString(14, MapCodec.encode(contract.terms()));
            // The counters are written as literal zeros, matching the zero values create puts into
            // the normalized contract.
            statement.setInt(15, 0);
            statement.setLong(16, 0);
            statement.executeUpdate();
            return contract;
        } catch (SQLException error) {
            throw new PersistenceException("Could not create contract", error);
        }
    }

    /**
     * The read, party and status checks, and the signature write all happen in one manual
     * transaction. The row is re-read on the same connection after commit.
     */
    private FinancialContract signBlocking(UUID contractId, UUID partyId) {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                ContractRow row = row(connection, contractId);
                if (!row.contract().parties().contains(partyId)) {
                    throw new FinancialException("CONTRACT_ACCESS_DENIED", "Only a contract party can sign");
                }
                if (row.contract().status() != FinancialContract.ContractStatus.PENDING_SIGNATURES) {
                    throw new FinancialException("CONTRACT_NOT_SIGNABLE", "Contract is not awaiting signatures");
                }
                // Signatures form a set, so a party signing twice adds nothing. The status flips
                // to ACTIVE once every party has signed: with parties {A,B}, A's signature leaves
                // the contract pending and B's activates it.
                Set<UUID> signatures = new HashSet<>(row.signatures());
                signatures.add(partyId);
                boolean complete = signatures.containsAll(row.contract().parties());
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE lr_contracts SET signatures=?,status=?,next_execution_at=?,version=version+1 "
                                + "WHERE id=? AND version=?"
                )) {
                    statement.setString(1, encodeUuids(signatures));
                    statement.setString(2, complete
                            ? FinancialContract.ContractStatus.ACTIVE.name()
                            : FinancialContract.ContractStatus.PENDING_SIGNATURES.name());
                    // Every signature resets the first due time to the later of now and startsAt.
                    // With startsAt on day 1 and the last signature on day 5, the first payment is
                    // due on day 5, and later ones follow from there.
                    statement.setLong(3, Math.max(
                            Instant.now().toEpochMilli(),
                            row.contract().startsAt().toEpochMilli()
                    ));
                    statement.setString(4, contractId.toString());
                    statement.setLong(5, row.contract().version());
                    // A version mismatch means another writer got there first; the resulting
                    // exception is rolled back by the catch below.
                    if (statement.executeUpdate() != 1) {
                        throw new FinancialException("CONTRACT_STATE_CONFLICT", "Contract changed concurrently");
                    }
                }
                connection.commit();
                // Re-read so the caller receives the incremented version and the new status, not
                // the pre-update snapshot.
                return row(connection, contractId).contract();
            } catch (RuntimeException | SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not sign contract", error);
        }
    }

    /**
     * Shared by pause, resume and cancel. Party and status checks use a fresh read, and
     * updateStatus's version condition turns any change made between that read and the write into
     * CONTRACT_STATE_CONFLICT.
     */
    private CompletionStage<FinancialContract> transition(
            UUID contractId,
            UUID actorId,
            Set<FinancialContract.ContractStatus> allowed,
            FinancialContract.ContractStatus replacement,
            String auditAction,
            Map<String, String> auditDetails
    ) {
        return findRequired(contractId).thenCompose(contract -> {
            if (!contract.parties().contains(actorId)) {
                return CompletableFuture.failedFuture(new FinancialException(
                        "CONTRACT_ACCESS_DENIED",
                        "Only a contract party can change it"
                ));
            }
            if (!allowed.contains(contract.status())) {
                return CompletableFuture.failedFuture(new FinancialException(
                        "CONTRACT_STATE_CONFLICT",
                        "Contract transition is not allowed"
                ));
            }
            return CompletableFuture.supplyAsync(
                    () -> updateStatus(contract, replacement),
                    executor
            ).thenCompose(updated -> auditService.record(
                    actorId,
                    auditAction,
                    "contract",
                    contractId.toString(),
                    auditDetails,
                    serverId
            ).thenApply(audit -> updated));
        });
    }

    /**
     * A single statement on a connection left in JDBC's default auto-commit mode that changes only
     * the status. The read-back on the same connection returns the row with its new version.
     */
    private FinancialContract updateStatus(
            FinancialContract contract,
            FinancialContract.ContractStatus replacement
    ) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE lr_contracts SET status=?,version=version+1 WHERE id=? AND version=?"
             )) {
            statement.setString(1, replacement.name());
            statement.setString(2, contract.id().toString());
            statement.setLong(3, contract.version());
            if (statement.executeUpdate() != 1) {
                throw new FinancialException("CONTRACT_STATE_CONFLICT", "Contract changed concurrently");
            }
            return row(connection, contract.id()).contract();
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not update contract", error);
        }
    }

    private FinancialContract reserveExecution(FinancialContract expected) {
        // EXECUTING means an earlier attempt reserved this occurrence and did not finish, so the
        // attempt resumes without writing.
        if (expected.status() == FinancialContract.ContractStatus.EXECUTING) {
            return expected;
        }
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE lr_contracts SET status=?,version=version+1 "
                             + "WHERE id=? AND status=? AND version=?"
             )) {
            statement.setString(1, FinancialContract.ContractStatus.EXECUTING.name());
            statement.setString(2, expected.id().toString());
            statement.setString(3, FinancialContract.ContractStatus.ACTIVE.name());
            statement.setLong(4, expected.version());
            // No row matched. If another runner has already set EXECUTING, its row is adopted. Any
            // other outcome, for example a pause in the meantime or a version change, is a
            // conflict.
            if (statement.executeUpdate() != 1) {
                FinancialContract current = row(connection, expected.id()).contract();
                if (current.status() == FinancialContract.ContractStatus.EXECUTING) {
                    return current;
                }
                throw new FinancialException("CONTRACT_STATE_CONFLICT", "Contract execution could not be reserved");
            }
            return row(connection, expected.id()).contract();
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not reserve contract execution", error);
        }
    }

    /**
     * Inserts the schedule row as PROCESSING, with no transaction, zero attempts and a blank
     * error, keyed by the execution's idempotency key.
     */
    private void saveScheduledPayment(FinancialContract contract, String key) {
        try (Connection connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO lr_scheduled_payments("
                        + "id,contract_id,due_at,idempotency_key,status,transaction_id,attempts,last_error) "
                    + "VALUES (?,?,?,?,?,NULL,0,?)")){
            statement.setString(1, UUID.randomUUID().toString());
            statement.setString(2, contract.id().toString());
            statement.setLong(3, contract.nextExecutionAt().toEpochMilli());
            statement.setString(4, key);
            statement.setString(5, "PROCESSING");
            statement.setString(6, "");
            // A constraint violation from the insert is ignored, so a retried execution carries
            // on; any other SQL error is wrapped.
            try {
                statement.executeUpdate();
            } catch (SQLException error) {
                if (!isConstraintViolation(error)) {
                    throw error;
                }
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not save scheduled contract payment", error);
        }
    }

    /**
     * Commits the contract's next state and the completed schedule row together, then closes the
     * saga.
     */
    private void finalizeExecution(
            FinancialContract contract,
            JdbcSagaCoordinator.Reservation reservation,
            UUID transactionId
    ) {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            boolean alreadyFinalized = false;
            try {
                // Worked example: due on day 10 with a 7-day interval gives day 17. With endsAt on
                // day 15, day 17 is after it, so the contract becomes COMPLETED with NULL
                // next_execution_at. With endsAt on day 17 or later, it stays ACTIVE and is next
                // due on day 17.
                Instant next = contract.nextExecutionAt().plus(contract.interval());
                boolean completed = contract.endsAt() != null && next.isAfter(contract.endsAt());
                // Success resets failure_count. The match requires EXECUTING and the version
                // produced by reserveExecution.
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE lr_contracts SET status=?,next_execution_at=?,failure_count=0,version=version+1 "
                                + "WHERE id=? AND status=? AND version=?")) {
                    update.setString(1, completed
                            ? FinancialContract.ContractStatus.COMPLETED.name()
                            : FinancialContract.ContractStatus.ACTIVE.name());
                    if (completed) {
                        update.setNull(2, Types.BIGINT);
                    } else {
                        update.setLong(2, next.toEpochMilli());
                    }
                    update.setString(3, contract.id().toString());
                    update.setString(4, FinancialContract.ContractStatus.EXECUTING.name());
                    update.setLong(5, contract.version());
                    // No row matched. An ACTIVE or COMPLETED contract means another run already
                    // finalized this occurrence, so the transaction is rolled back and the
                    // schedule update is skipped. Any other status is a conflict.
                    if (update.executeUpdate() != 1) {
                        FinancialContract current = row(connection, contract.id()).contract();
                        if (current.status() == FinancialContract.ContractStatus.ACTIVE
                                || current.status() == FinancialContract.ContractStatus.COMPLETED) {
                            alreadyFinalized = true;
                            connection.rollback();
                        } else {
                            throw new FinancialException(
                                    "CONTRACT_STATE_CONFLICT",
                                    "Contract finalization conflicted"
                            );
                        }
                    }
                }
                // The schedule row is updated only here and commits in the same transaction as the
                // contract update, so both point at the same transaction id.
                if (!alreadyFinalized) {
                    try (PreparedStatement schedule = connection.prepareStatement(
                        "UPDATE lr_scheduled_payments SET status=?,transaction_id=?,attempts=attempts+1,last_error=? "
                                +"WHERE idempotency_key=?")) {
                        schedule.setString(1, "COMPLETED");
                        schedule.setString(2, transactionId.toString());
                        schedule.setString(3, "");
                        schedule.setString(4, reservation.idempotencyKey());
                        schedule.executeUpdate();
                    }
                    connection.commit();
                }
            } catch (RuntimeException | SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not finalize contract execution", error);
        }
        // Reached after the connection is closed, whether this call finalized the contract or
        // found it already finalized. It is not reached if an exception was thrown above.
        sagas.markCompleted(reservation.id());
    }

    private void failExecution(FinancialContract contract, Throwable error) {
        // The count comes from the in-memory contract: a failureCount of 2 becomes 3 and the
        // contract is BREACHED, while 0 or 1 returns it to ACTIVE with next_execution_at
        // unchanged, so the next batch retries it.
        int failures = contract.failureCount() + 1;
        String message = error.getMessage() == null ? "Unspecified failure" : error.getMessage();
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            // The update matches only status EXECUTING, with no version check. If the contract has
            // left that state, its row is untouched, but the schedule row is still marked FAILED.
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE lr_contracts SET status=?,failure_count=?,version=version+1 "
                            + "WHERE id=? AND status=?")) {
                update.setString(1, failures >= MAXIMUM_FAILURES
                        ? FinancialContract.ContractStatus.BREACHED.name()
                        : FinancialContract.ContractStatus.ACTIVE.name());
                update.setInt(2, failures);
                update.setString(3, contract.id().toString());
                update.setString(4, FinancialContract.ContractStatus.EXECUTING.name());
                update.executeUpdate();

                try (PreparedStatement schedule = connection.prepareStatement(
                        "UPDATE lr_scheduled_payments SET status=?,attempts=attempts+1,last_error=? "
                                + "WHERE idempotency_key=?")) {
                    schedule.setString(1, "FAILED");
                    // The stored error is capped at 512 characters, for example a 600-character
                    // message keeps its first 512.
                    schedule.setString(2, message.substring(0, Math.min(512, message.length())));
                    // The key is rebuilt in the same format execute uses, so it addresses the row
                    // saveScheduledPayment inserted.
                    schedule.setString(
                            3,
                            "contract:" + contract.id() + ":" + contract.nextExecutionAt().toEpochMilli()
                    );
                    schedule.executeUpdate();
                }
                connection.commit();
            } catch (SQLException failure) {
                rollback(connection);
                throw failure;
            }
        } catch (SQLException failure) {
            throw new PersistenceException("Could not record contract execution failure", failure);
        }
    }

    /**
     * Selects ACTIVE contracts due by now, plus every EXECUTING contract whatever its due time, so
     * interrupted executions are picked up again. Results come earliest due first, at most limit
     * rows.
     */
    private List<FinancialContract> dueContracts(int limit) {
        String sql = "SELECT * FROM lr_contracts WHERE ((status=? AND next_execution_at<=?) OR status=?) "
                + "ORDER BY next_execution_at LIMIT ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, FinancialContract.ContractStatus.ACTIVE.name());
            statement.setLong(2, Instant.now().toEpochMilli());
            statement.setString(3, FinancialContract.ContractStatus.EXECUTING.name());
            statement.setInt(4, limit);
            List<FinancialContract> contracts = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    contracts.add(readContract(result));
                }
            }
            // Returns an unmodifiable copy of the rows read.
            return List.copyOf(contracts);
        } catch (SQLException error) {
            throw new PersistenceException("Could not find due contracts", error);
        }
    }

    /**
     * Only CONTRACT_NOT_FOUND is turned into an empty Optional; other FinancialExceptions
     * propagate and SQL errors are wrapped.
     */
    private Optional<FinancialContract> findOptionalBlocking(UUID contractId) {
        try (Connection connection = dataSource.getConnection()) {
            return Optional.of(row(connection, contractId).contract());
        } catch (FinancialException missing) {
            if (missing.code().equals("CONTRACT_NOT_FOUND")) {
                return Optional.empty();
            }
            throw missing;
        } catch (SQLException error) {
            throw new PersistenceException("Could not find contract", error);
        }
    }

    /**
     * Blocking lookup that treats a missing contract as an error; used when the saga is already
     * complete.
     */
    private FinancialContract findBlocking(UUID contractId) {
        return findOptionalBlocking(contractId)
                .orElseThrow(() -> new FinancialException("CONTRACT_NOT_FOUND", "Contract does not exist"));
    }

    /**
     * Asynchronous form of the same rule, used by transition before its checks.
     */
    private CompletionStage<FinancialContract> findRequired(UUID contractId) {
        return find(contractId).thenApply(found -> found.orElseThrow(() ->
                new FinancialException("CONTRACT_NOT_FOUND", "Contract does not exist")));
    }

    /**
     * Throws CONTRACT_NOT_FOUND when the id is absent. The signatures column is decoded alongside
     * the contract because FinancialContract has no field for it.
     */
    private ContractRow row(Connection connection, UUID contractId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM lr_contracts WHERE id=?")) {
            statement.setString(1, contractId.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new FinancialException("CONTRACT_NOT_FOUND", "Contract does not exist");
                }
                FinancialContract contract = readContract(result);
                return new ContractRow(contract, decodeUuids(result.getString("signatures")));
            }
        }
    }

    private FinancialContract readContract(ResultSet result) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull tells a missing ends_at or next_execution_at
        // apart from epoch zero.
        long ends = result.getLong("ends_at");
        Instant endsAt = result.wasNull() ? null : Instant.ofEpochMilli(ends);
        long next = result.getLong("next_execution_at");
        Instant nextAt = result.wasNull() ? null : Instant.ofEpochMilli(next);
        return new FinancialContract(
                UUID.fromString(result.getString("id")),
                FinancialContract.ContractType.valueOf(result.getString("contract_type")),
                decodeUuids(result.getString("parties")),
                UUID.fromString(result.getString("payer_account_id")),
                UUID.fromString(result.getString("payee_account_id")),
                result.getBigDecimal("amount"),
                result.getString("currency_code"),
                Duration.ofSeconds(result.getLong("interval_seconds")),
                Instant.ofEpochMilli(result.getLong("starts_at")),
                endsAt,
                nextAt,
                FinancialContract.ContractStatus.valueOf(result.getString("status")),
                MapCodec.decode(result.getString("terms")),
                result.getInt("failure_count"),
                result.getLong("version")
        );
    }

    /**
     * A null id becomes a failed stage. An id the repository cannot find fails with
     * ACCOUNT_NOT_FOUND.
     */
    private CompletionStage<Account> requiredAccount(UUID accountId) {
        if (accountId == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Contract account is required"));
        }
        return financialRepository.findAccount(accountId)
                .thenApply(found -> found.orElseThrow(() -> new FinancialException(
                        "ACCOUNT_NOT_FOUND",
                        "Contract account does not exist"
                )));
    }

    private void validateDraft(FinancialContract draft, UUID actorId) {
        if (draft == null) {
            throw new IllegalArgumentException("Contract draft is required");
        }
        // Requires at least two parties with the creator among them: {creator} alone, or {B, C}
        // without the creator, is rejected.
        if (draft.parties().size() < 2 || !draft.parties().contains(actorId)) {
            throw new IllegalArgumentException(
                    "A contract requires at least two parties including its creator"
            );
        }
        // Both accounts must be set and differ; paying an account to itself is rejected.
        if (draft.payerAccountId() == null
                || draft.payeeAccountId() == null
                || draft.payerAccountId().equals(draft.payeeAccountId())) {
            throw new IllegalArgumentException("Contract accounts are invalid");
        }
        if (draft.amount() == null || draft.amount().signum() <= 0) {
            throw new IllegalArgumentException("Contract amount must be positive");
        }
        if (draft.currencyCode() == null || draft.currencyCode().isBlank()) {
            throw new IllegalArgumentException("Contract currency is required");
        }
        if (draft.interval() == null || draft.interval().compareTo(MINIMUM_INTERVAL) < 0) {
            throw new IllegalArgumentException("Contract interval is too short");
        }
        // startsAt is required. endsAt is optional but must be strictly later, so equal instants
        // are rejected.
        if (draft.startsAt() == null
                || draft.endsAt() != null && !draft.endsAt().isAfter(draft.startsAt())) {
            throw new IllegalArgumentException("Contract schedule is invalid");
        }
    }

    /**
     * Contract types without a dedicated transaction type fall back to PAYMENT.
     */
    private TransactionType transactionType(FinancialContract.ContractType type) {
        return switch (type) {
            case SUBSCRIPTION -> TransactionType.SUBSCRIPTION;
            case RENT -> TransactionType.RENT;
            case EMPLOYMENT -> TransactionType.SALARY;
            case LOAN -> TransactionType.LOAN_PAYMENT;
            default -> TransactionType.PAYMENT;
        };
    }

    /**
     * Sorting makes equal sets always encode to the same string.
     */
    private String encodeUuids(Set<UUID> values) {
        return values.stream()
                .map(UUID::toString)
                .sorted()
                .collect(Collectors.joining(","));
    }

    /**
     * Empty segments are skipped, so "a,,b" decodes to the two UUIDs a and b.
     */
    private Set<UUID> decodeUuids(String value) {
        if (value == null || value.isBlank()) {
            return Set.of();
        }
        return Arrays.stream(value.split(","))
                .filter(part -> !part.isBlank())
                .map(UUID::fromString)
                .collect(Collectors.toUnmodifiableSet());
    }

    // Unique/integrity violation: SQLSTATE class 23, SQLite code 19 or MySQL code 1062.
    private boolean isConstraintViolation(SQLException error) {
        String state = error.getSQLState();
        return (state != null && state.startsWith("23"))
                || error.getErrorCode() == 19
                || error.getErrorCode() == 1062;
    }

    /**
     * Peels CompletionException and ExecutionException layers while they have a cause, so the
     * error recorded and rethrown is the underlying one.
     */
    private Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * A failed rollback is ignored so that the error which triggered it is the one that
     * propagates.
     */
    private void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Pairs a contract with its decoded signatures, which only signBlocking reads.
     */
    private record ContractRow(FinancialContract contract, Set<UUID> signatures) {
    }

    /**
     * Carries the saga reservation and the reserved contract from the blocking stage of execute
     * into its asynchronous stages.
     */
    private record ExecutionContext(
            JdbcSagaCoordinator.Reservation reservation,
            FinancialContract contract
    ) {
    }
}
