/*
 * Package-private, single-method contract that produces one event for each call.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.parser;

import io.github.drarario.ledgerune.lib.snakeyaml.events.Event;

interface Production {
    Event produce();
}
