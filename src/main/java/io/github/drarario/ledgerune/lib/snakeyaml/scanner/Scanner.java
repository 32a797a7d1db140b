/*
 * Contract for a token source that can check the next token against kinds, peek at it, take it and
 * reset a document index.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.scanner;

import io.github.drarario.ledgerune.lib.snakeyaml.tokens.Token;

public interface Scanner {
    boolean checkToken(Token.ID... choices);

    Token peekToken();

    Token getToken();

    void resetDocumentIndex();
}
