/*
 * Shared numeric constants: a 34-digit HALF_EVEN context for intermediate rounding, a default
 * rounding mode, and the maximum currency scale.
 */
package io.github.drarario.ledgerune.domain.money;

import java.math.MathContext;
import java.math.RoundingMode;

public final class MonetaryPolicy {

    public static final MathContext CALCULATION_CONTEXT = new MathContext(34, RoundingMode.HALF_EVEN);
    public static final RoundingMode DEFAULT_ROUNDING = RoundingMode.HALF_EVEN;
    public static final int MAX_SCALE = 8;

    private MonetaryPolicy() {
    }
}
