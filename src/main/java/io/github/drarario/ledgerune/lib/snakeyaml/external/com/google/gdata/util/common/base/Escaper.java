/*
 * Contract for escaping text, given either as a whole string or as an Appendable.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.external.com.google.gdata.util.common.base;

public interface Escaper {
    String escape(String string);

    Appendable escape(Appendable out);
}
