/*
 * Contract for an event source that can check the next event's kind, peek at it or take it.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.parser;

import io.github.drarario.ledgerune.lib.snakeyaml.events.Event;

public interface Parser {
    boolean checkEvent(Event.ID choice);

    Event peekEvent();

    Event getEvent();
}
