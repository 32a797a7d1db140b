/*
 * Builds and posts ledger postings that move money between accounts sharing one currency: a plain
 * two-account transfer and an auction escrow bid replacement. Each async method starts its account
 * lookups through FinancialRepository in parallel. It fails if an account is missing or if the
 * currency codes differ, then loads the CurrencyDefinition to validate and normalize the amount.
 * Finally it hands one LedgerPosting to FinancialRepository.post. transferPosting is public as
 * well, so a caller that already holds Account objects can build the same two-line posting without
 * the lookups.
 */
package io.github.drarario.ledgerune.economy;

import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionRequest;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.repository.AccountMutation;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.repository.LedgerPosting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Keeps no mutable state; every call works only from its arguments and the two repositories set in
 * the constructor.
 */
public final class AccountTransferService {
  private final FinancialRepository financialRepository;
  private final CurrencyRepository currencyRepository;

  public AccountTransferService(FinancialRepository financialRepository,
                                 CurrencyRepository currencyRepository) {
    this.financialRepository = financialRepository;
    this.currencyRepository = currencyRepository;
  }

  /**
   * Transfers a validated and normalized amount between two accounts
   * that use the same currency.
   */
  public CompletionStage<FinancialTransaction> transfer(
          UUID sourceAccountId,
          UUID destinationAccountId,
          BigDecimal requestedAmount,
          TransactionType transactionType,
          UUID actorId,
          String reason,
          String idempotencyKey,
          Map<String, String> metadata) {
    // Both lookups start before either is awaited, so they run concurrently. If either account is
    // missing, allOf completes exceptionally, the composed steps below are skipped, and the
    // returned stage fails with the ACCOUNT_NOT_FOUND exception wrapped in a CompletionException.
    CompletableFuture<Account> sourceFuture =
            account(sourceAccountId).toCompletableFuture();
    CompletableFuture<Account> destinationFuture =
            account(destinationAccountId).toCompletableFuture();
    return CompletableFuture.allOf(sourceFuture, destinationFuture)
            .thenCompose(ignored -> {
              // join does not block here because allOf has already completed both futures
              // successfully.
              Account source = sourceFuture.join();
              Account destination = destinationFuture.join();
              // Checked before the currency lookup, so a mismatch fails the stage without touching
              // CurrencyRepository; the source account's code then decides the currency for both
              // sides.
              requireSameCurrency(source, destination);
              return currency(source.currencyCode())
                      .thenCompose(currency -> {
                        // Goes through the private normalize below, which validates the raw
                        // requested amount first and normalizes it afterwards.
                        BigDecimal amount = normalize(
                                currency,
                                requestedAmount
                        );
                        // transferPosting repeats the currency check, which passes again here; the
                        // returned stage completes with whatever FinancialRepository.post
                        // produces.
                        return financialRepository.post(transferPosting(
                                source,
                                destination,
                                amount,
                                transactionType,
                                actorId,
                                reason,
                                idempotencyKey,
                                metadata
                        ));
                      });
            });
  }

  /**
   * Replaces the previous bidder's escrow reservation with the new bidder's
   * bid in a single ledger posting.
   */
  public CompletionStage<FinancialTransaction> replaceEscrowBid(
          UUID escrowAccountId,
          UUID newBidderAccountId,
          BigDecimal requestedNewBid,
          UUID previousBidderAccountId,
          BigDecimal requestedPreviousBid,
          UUID actorId,
          String idempotencyKey,
          Map<String, String> metadata) {
    CompletableFuture<Account> escrowFuture =
            account(escrowAccountId).toCompletableFuture();
    CompletableFuture<Account> newBidderFuture =
            account(newBidderAccountId).toCompletableFuture();
    // A null previous bidder id means nobody holds the current bid. A completed null future keeps
    // the allOf call uniform, and the later null checks on previousBidder choose the branch.
    CompletableFuture<Account> previousBidderFuture =
            previousBidderAccountId == null
            ? CompletableFuture.completedFuture(null)
            : account(previousBidderAccountId).toCompletableFuture();

    return CompletableFuture.allOf(
            escrowFuture,
            newBidderFuture,
            previousBidderFuture
    ).thenCompose(ignored -> {
      Account escrow = escrowFuture.join();
      Account newBidder = newBidderFuture.join();
      Account previousBidder = previousBidderFuture.join();
      // Every involved account must use the escrow account's currency; with no previous bidder
      // only the new bidder is checked.
      requireSameCurrency(escrow, newBidder);
      if (previousBidder != null) {
        requireSameCurrency(escrow, previousBidder);
      }
      return currency(escrow.currencyCode()).thenCompose(currency -> {
        // Only the new bid goes through validateTransactionAmount. The previous bid is just
        // normalized, with null treated as zero, so zero is accepted for it.
        BigDecimal newBid = normalize(currency, requestedNewBid);
        BigDecimal previousBid = requestedPreviousBid == null
                ? currency.normalize(BigDecimal.ZERO)
                : currency.normalize(requestedPreviousBid);
        // Both sides are compared after normalization, so a new bid that rounds to the previous
        // one is rejected. For example, previous 50 and new 50 fails with BID_TOO_LOW, while new
        // 51 passes.
        if (newBid.compareTo(previousBid) <= 0) {
          return CompletableFuture.failedFuture(new FinancialException(
                  "BID_TOO_LOW",
                  "A bid must exceed the current bid"
          ));
        }
        List<AccountMutation> mutations = new ArrayList<>();
        // When the same account raises its own bid, only the difference moves. Previous 50 and new
        // 80 give delta 30, which is taken from the bidder and added to escrow, with no refund
        // line.
        if (previousBidder != null
                && previousBidder.id().equals(newBidder.id())) {
          BigDecimal delta = newBid.subtract(previousBid);
          mutations.add(new AccountMutation(
                  newBidder.id(),
                  delta.negate(),
                  BigDecimal.ZERO,
                  BigDecimal.ZERO,
                  true,
                  false
          ));
          mutations.add(new AccountMutation(
                  escrow.id(),
                  delta,
                  BigDecimal.ZERO,
                  BigDecimal.ZERO,
                  false,
                  true
          ));
          TransactionRequest request = request(
                  newBidder.id(),
                  escrow.id(),
                  actorId,
                  delta,
                  currency.code(),
                  TransactionType.AUCTION,
                  "Auction bid increase",
                  idempotencyKey,
                  metadata
          );
          // The posting's gross and net amounts are the delta rather than the full new bid, since
          // only the increase changes hands.
          return financialRepository.post(new LedgerPosting(
                  request,
                  delta,
                  delta,
                  BigDecimal.ZERO,
                  BigDecimal.ZERO,
                  mutations
          ));
        }
        // A different bidder or a first bid: the new bidder pays the full new bid out of the
        // available balance.
        mutations.add(new AccountMutation(
                newBidder.id(),
                newBid.negate(),
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                true,
                false
        ));
        // Escrow takes in the new bid and pays out the previous one, so its net change is the
        // difference; with no previous bidder nothing is paid out, so it keeps the whole new bid.
        // The debit flag can only be true when the previous bid exceeds the new one, which the
        // check above already rules out.
        mutations.add(new AccountMutation(
                escrow.id(),
                previousBidder == null ? newBid : newBid.subtract(previousBid),
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                previousBid.compareTo(newBid) > 0,
                true
        ));
        // Refunds the previous bid directly to the previous bidder. For example, previous 50 and
        // new 80 give new bidder -80, escrow +30 and previous bidder +50. The line is skipped when
        // there is no previous bidder or the previous bid is zero.
        if (previousBidder != null && previousBid.signum() > 0) {
          mutations.add(new AccountMutation(
                  previousBidder.id(),
                  previousBid,
                  BigDecimal.ZERO,
                  BigDecimal.ZERO,
                  false,
                  true
          ));
        }
        // The request records the full new bid as its amount, with the new bidder as source and
        // escrow as destination; the refund leg appears only among the mutations.
        TransactionRequest request = request(
                newBidder.id(),
                escrow.id(),
                actorId,
                newBid,
                currency.code(),
                TransactionType.AUCTION,
                "Auction bid",
                idempotencyKey,
                metadata
        );
        return financialRepository.post(new LedgerPosting(
                request,
                newBid,
                newBid,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                mutations
        ));
      });
    });
  }

  /**
   * Builds the two-line posting with no lookups, validation or normalization of the amount, so the
   * caller must pass an already normalized amount, as transfer does. The source is debited and the
   * destination credited by the same amount, with zero fee and tax. A currency mismatch throws
   * FinancialException directly instead of returning a failed stage.
   */
  public LedgerPosting transferPosting(
          Account source,
          Account destination,
          BigDecimal amount,
          TransactionType transactionType,
          UUID actorId,
          String reason,
          String idempotencyKey,
          Map<String, String> metadata) {
    requireSameCurrency(source, destination);
    TransactionRequest request = request(
            source.id(),
            destination.id(),
            actorId,
            amount,
            source.currencyCode(),
            transactionType,
            reason,
            idempotencyKey,
            metadata
    );
    return new LedgerPosting(
            request,
            amount,
            amount,
            BigDecimal.ZERO,
            BigDecimal.ZERO,
            List.of(
                    new AccountMutation(
                            source.id(),
                            amount.negate(),
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            true,
                            false
                    ),
                    new AccountMutation(
                            destination.id(),
                            amount,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            false,
                            true
                    )
            )
    );
  }

  /**
   * Turns an empty Optional into an ACCOUNT_NOT_FOUND exception thrown inside thenApply. The
   * returned stage therefore completes exceptionally rather than yielding null.
   */
  private CompletionStage<Account> account(UUID accountId) {
    return financialRepository.findAccount(accountId)
            .thenApply(account -> account.orElseThrow(
                    () -> new FinancialException(
                            "ACCOUNT_NOT_FOUND",
                            "Account does not exist"
                    )
            ));
  }

  /**
   * Follows the same pattern for currencies and fails with CURRENCY_NOT_FOUND when the code is
   * unknown.
   */
  private CompletionStage<CurrencyDefinition> currency(String code) {
    return currencyRepository.findByCode(code)
            .thenApply(currency -> currency.orElseThrow(
                    () -> new FinancialException(
                            "CURRENCY_NOT_FOUND",
                            "Currency does not exist"
                    )
            ));
  }

  /**
   * Validates the amount exactly as given and then returns the currency's normalized form. When
   * called inside a thenCompose step, as it is here, a thrown validation error fails the enclosing
   * stage.
   */
  private BigDecimal normalize(CurrencyDefinition currency, BigDecimal amount) {
    currency.validateTransactionAmount(amount);
    return currency.normalize(amount);
  }

  /**
   * Compares codes with case-sensitive String.equals. It throws instead of returning a failed
   * future, which fails the stage when it runs inside a composition step.
   */
  private void requireSameCurrency(Account source, Account destination) {
    if (!source.currencyCode().equals(destination.currencyCode())) {
      throw new FinancialException(
              "CURRENCY_MISMATCH",
              "Accounts use different currencies"
      );
    }
  }

  /**
   * Each call creates a fresh random UUID for the request and passes null in the parent position.
   * A null metadata map is replaced with an empty immutable map.
   */
  private TransactionRequest request(
          UUID sourceAccountId,
          UUID destinationAccountId,
          UUID actorId,
          BigDecimal amount,
          String currencyCode,
          TransactionType transactionType,
          String reason,
          String idempotencyKey,
          Map<String, String> metadata) {
    return new TransactionRequest(
            sourceAccountId,
            destinationAccountId,
            actorId,
            amount,
            currencyCode,
            transactionType,
            reason,
            UUID.randomUUID(),
            idempotencyKey,
            null,
            Optional.ofNullable(metadata).orElse(Map.of())
    );
  }
}
