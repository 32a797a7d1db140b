/*
 * Checks that other plug-ins receive FinancialTransactionEvent for completed money movements, and
 * not for refused ones. Recorder, registered as a Bukkit listener, stores each event's transaction
 * in HEARD. The test then compares the recorded types and the fee amounts.
 */
package io.github.drarario.ledgerune.event;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FinancialTransactionEventTest extends StandInServerTest {
    /**
     * A CopyOnWriteArrayList, so appends from the listener and reads by the test need no locking.
     */
    private static final List<FinancialTransaction> HEARD = new CopyOnWriteArrayList<>();

    public static final class Recorder implements Listener {
        @EventHandler
        public void on(FinancialTransactionEvent event) {
            HEARD.add(event.getTransaction());
        }
    }

    @BeforeAll
    static void begin() throws IOException {
        start();
        // The listener is registered with Vault as its owning plug-in.
        Bukkit.getPluginManager().registerEvents(new Recorder(), Bukkit.getPluginManager().getPlugin("Vault"));
    }

    @Test
    void anotherPluginHearsAPaymentWithItsAmounts() {
        run("join alice", "alice joined");
        run("join bob", "bob joined");
        run("ledgerune admin give alice 200", "Deposited");
        run("as alice ledgerune pay bob 100", "You paid");
        // The refused payment (too little money left) announces nothing.
        run("as alice ledgerune pay bob 500", "[alice]");
        // One more command whose reply is awaited before HEARD is read.
        run("as alice ledgerune balance", "balance is");
        // Only the admin deposit and the successful payment were announced, in that order.
        assertEquals(List.of(TransactionType.DEPOSIT, TransactionType.TRANSFER),
                HEARD.stream().map(FinancialTransaction::type).toList());
        FinancialTransaction payment = HEARD.get(1);
        assertEquals(0, new BigDecimal("100").compareTo(payment.netAmount()));
        // The 1% fee from the shipped config.yml, paid on top by the sender.
        assertEquals(0, new BigDecimal("101").compareTo(payment.grossAmount()));
        assertEquals(0, BigDecimal.ONE.compareTo(payment.feeAmount()));
    }
}
