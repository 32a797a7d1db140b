package io.github.drarario.ledgerune.economy;

import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.money.MonetaryPolicy;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Transfer fee of a fixed part plus a fraction of the amount. A reload swaps the whole rule at
 * once, so a transfer never mixes the old fixed fee with the new percentage.
 */
public final class FeePolicy {
  /**
   * Both parts live in one immutable record, so a reader always gets a matching pair.
   */
  private final AtomicReference<Rule> rule;

  public FeePolicy(BigDecimal fixedFee, BigDecimal percentageFee) {
    this.rule = new AtomicReference<>(new Rule(fixedFee, percentageFee));
  }

  public void update(BigDecimal fixedFee, BigDecimal percentageFee) {
    rule.set(new Rule(fixedFee, percentageFee));
  }

  /** Already normalized to the currency, because the economy service posts it unchanged. */
  public BigDecimal transferFee(BigDecimal normalizedAmount, CurrencyDefinition currency) {
    // Read once, so both parts come from the same rule even if update runs meanwhile.
    Rule current = rule.get();
    // Example: a fixed fee of 1 and a percentage of 0.02 on 250 give 1 + 5 = 6 before the currency
    // rounds it.
    return currency.normalize(current.fixedFee().add(
        normalizedAmount.multiply(current.percentageFee(), MonetaryPolicy.CALCULATION_CONTEXT)));
  }

  private record Rule(BigDecimal fixedFee, BigDecimal percentageFee) {}
}
