/*
 * Wraps another EconomyService so that each of the eight money-moving calls, from deposit to
 * reverse, passes its result through announce, while getOrCreateAccount, balance and statement
 * return the delegate's stage untouched. announce attaches a thenApply step, so the dispatcher
 * runs only after the delegate's stage completes normally, on whichever thread completes it; an
 * exceptional stage skips the step and the same failure reaches the caller. The dispatcher
 * schedules the event on the server's main thread rather than firing it directly, so the caller's
 * stage does not wait for listeners.
 */
package io.github.drarario.ledgerune.economy;

import io.github.drarario.ledgerune.api.service.EconomyService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.event.PaperFinancialEventDispatcher;
import io.github.drarario.ledgerune.util.Page;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Delegates every call unchanged and announces each completed money movement as an event. Reads
 * and failed operations announce nothing.
 */
public final class EventAwareEconomyService implements EconomyService {
  /**
   * Performs every operation; this wrapper adds no validation or retry of its own.
   */
  private final EconomyService delegate;
  /**
   * Turns a completed transaction into a FinancialTransactionEvent on the main thread, and drops
   * it once the plugin is disabled.
   */
  private final PaperFinancialEventDispatcher dispatcher;

  public EventAwareEconomyService(EconomyService delegate, PaperFinancialEventDispatcher dispatcher) {
    this.delegate = delegate;
    this.dispatcher = dispatcher;
  }

  @Override
  public CompletionStage<Account> getOrCreateAccount(UUID ownerId, AccountType type,
                                                     String currencyCode) {
    // Opening an account moves no money, so a newly created account is not announced.
    return delegate.getOrCreateAccount(ownerId, type, currencyCode);
  }

  @Override
  public CompletionStage<BigDecimal> balance(UUID ownerId, String currencyCode) {
    // A balance read yields a number, not a transaction, so there is nothing to dispatch.
    return delegate.balance(ownerId, currencyCode);
  }

  // The last parameter of each money-moving call is the idempotency key, passed through as is.
  @Override
  public CompletionStage<FinancialTransaction> deposit(UUID ownerId, BigDecimal amount,
                                                        String currencyCode, UUID actorId,
                                                        String reason, String idempotencyKey) {
    return announce(delegate.deposit(ownerId, amount, currencyCode, actorId, reason, idempotencyKey));
  }

  @Override
  public CompletionStage<FinancialTransaction> withdraw(UUID ownerId, BigDecimal amount,
                                                         String currencyCode, UUID actorId,
                                                         String reason, String idempotencyKey) {
    return announce(delegate.withdraw(ownerId, amount, currencyCode, actorId, reason, idempotencyKey));
  }

  @Override
  public CompletionStage<FinancialTransaction> transfer(UUID senderId, UUID receiverId,
                                                         BigDecimal amount, String currencyCode,
                                                         String reason, String idempotencyKey) {
    return announce(delegate.transfer(senderId, receiverId, amount, currencyCode, reason,
            idempotencyKey));
  }

  @Override
  public CompletionStage<FinancialTransaction> lockFunds(UUID accountId, BigDecimal amount,
                                                          UUID actorId, String reason,
                                                          String idempotencyKey) {
    // A lock shifts money between one account's own balances, yet it still yields a transaction
    // and so is announced like any other movement.
    return announce(delegate.lockFunds(accountId, amount, actorId, reason, idempotencyKey));
  }

  @Override
  public CompletionStage<FinancialTransaction> releaseFunds(UUID accountId, BigDecimal amount,
                                                             UUID actorId, String reason,
                                                             String idempotencyKey) {
    return announce(delegate.releaseFunds(accountId, amount, actorId, reason, idempotencyKey));
  }

  @Override
  public CompletionStage<FinancialTransaction> captureLockedFunds(UUID sourceAccountId,
                                                                   UUID destinationAccountId,
                                                                   BigDecimal amount, UUID actorId,
                                                                   String reason,
                                                                   String idempotencyKey) {
    return announce(delegate.captureLockedFunds(sourceAccountId, destinationAccountId, amount,
            actorId, reason, idempotencyKey));
  }

  @Override
  public CompletionStage<FinancialTransaction> refund(UUID transactionId, UUID actorId,
                                                       String reason, String idempotencyKey) {
    return announce(delegate.refund(transactionId, actorId, reason, idempotencyKey));
  }

  @Override
  public CompletionStage<FinancialTransaction> reverse(UUID transactionId, UUID actorId,
                                                        String reason, String idempotencyKey) {
    return announce(delegate.reverse(transactionId, actorId, reason, idempotencyKey));
  }

  @Override
  public CompletionStage<Page<FinancialTransaction>> statement(UUID accountId, int page,
                                                                int pageSize) {
    return delegate.statement(accountId, page, pageSize);
  }

  private CompletionStage<FinancialTransaction> announce(
          CompletionStage<FinancialTransaction> operation) {
    // The step hands back the same transaction object, so callers of every money-moving method
    // receive exactly the delegate's result once dispatch has returned.
    return operation.thenApply(transaction -> {
      // If the plugin is already disabled, dispatch returns without scheduling anything, and the
      // transaction is still returned to the caller.
      dispatcher.dispatch(transaction);
      return transaction;
    });
  }
}
