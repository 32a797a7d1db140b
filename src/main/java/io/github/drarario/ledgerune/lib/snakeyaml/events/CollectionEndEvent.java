/*
 * Abstract base for events that close a collection; it stores only the start and end marks through
 * its parent.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.events;

import io.github.drarario.ledgerune.lib.snakeyaml.error.Mark;

public abstract class CollectionEndEvent extends Event {
    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }
}
