/*
 * Starts the server with banking and the marketplace switched off. It checks that their commands,
 * and the dashboard slots that lead to them, answer that the module is disabled.
 */
package io.github.drarario.ledgerune.gui;

import io.github.drarario.ledgerune.StandInServerTest;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DisabledModulesTest extends StandInServerTest {

    @BeforeAll
    static void begin() throws IOException {
        // The two leading spaces match the indented keys, so only these two module switches are
        // changed.
        start(config -> config.replace("  banking: true", "  banking: false").replace("  marketplace: true", "  marketplace: false"));
    }

    @Test
    void commandsAndDashboardSlotsSayTheModuleIsDisabled() {
        run("join alice", "alice joined");
        run("as alice ledgerune market browse", "The marketplace is disabled.");
        run("as alice ledgerune market claim", "The marketplace is disabled.");
        run("as alice ledgerune bank menu", "Banking is disabled.");
        run("as alice ledgerune bank pin 00000000-0000-0000-0000-000000000001", "Banking is disabled.");
        // The deliveries slot still appears, with 0 waiting and no hint to collect.
        run("as alice ledgerune menu", "slot 15: CHEST x1 \"Deliveries\" / \"Waiting: 0\"");
        // Slot 13 is the banking entry and slot 15 is deliveries, and each gives the disabled
        // message.
        run("click alice 13", "Banking is disabled.");
        run("click alice 15", "The marketplace is disabled.");
    }
}
