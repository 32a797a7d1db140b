package io.github.drarario.ledgerune.command;

import io.github.drarario.ledgerune.StandInServerTest;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The everyday commands as players and the console type them; each test uses its own players. */
class PlayerCommandTest extends StandInServerTest {
    /**
     * Starts the server once, before any test, and every test in the class shares it.
     */
    @BeforeAll
    static void begin() throws IOException {
        start();
    }

    /** Lines printed from now on, once a console line that answers at once has run. */
    private static List<String> linesOf(String consoleLine) {
        // The output size is read before the line runs, so lines from earlier tests on the same
        // server are left out of the result.
        int from = server.output().size();
        server.execute(consoleLine);
        List<String> all = server.output();
        // The slice runs from the first new line to the current end of the output.
        return all.subList(from, all.size());
    }

    @Test
    void helpAndCompletionShowAdministrationOnlyToAdmins() {
        run("join hana", "hana joined");
        run("join otto op", "otto joined");
        List<String> playerHelp = linesOf("as hana ledgerune help");
        // Counting only lines that start with hana's tag ignores output for other senders. A
        // regular player gets exactly nine help lines.
        assertEquals(9, playerHelp.stream().filter(line -> line.startsWith("[hana] [Ledgerune] ")).count());
        assertTrue(playerHelp.stream().noneMatch(line -> line.contains("- administration")));
        // An operator's help also shows the admin entry, and the console's does too on the next
        // line.
        run("as otto ledgerune help", "[otto] [Ledgerune] /ledgerune admin [give|take");
        run("ledgerune help", "[console] [Ledgerune] /ledgerune admin [give|take");

        // Completion lists the nine commands, with no admin entry for a regular player.
        assertEquals("[hana] (tab) [balance, bank, currency, help, language, market, menu, pay, statement]",
                run("tab hana ledgerune ", "[hana] (tab)"));
        // After pay, the completion offers player names, so otto, who is online, appears.
        assertTrue(run("tab hana ledgerune pay ", "[hana] (tab)").contains("otto"));
        // A player without admin rights gets no completions under admin, at any depth.
        assertEquals("[hana] (tab) []", run("tab hana ledgerune admin ", "[hana] (tab)"));
        assertEquals("[hana] (tab) []", run("tab hana ledgerune admin currency ", "[hana] (tab)"));
        assertTrue(run("tab otto ledgerune ", "[otto] (tab)").contains("[admin, balance"));
        // The console does get the currency administration actions.
        assertEquals("[console] (tab) [create, disable, enable]", run("tab console ledgerune admin currency ", "(tab)"));
    }

    @Test
    void balanceOfYourselfOthersAndFromTheConsole() {
        run("join bea", "bea joined");
        run("join olga op", "olga joined");
        // A newly joined player starts at $0.00 in the default currency.
        run("as bea ledgerune balance", "[bea] [Ledgerune] bea, your balance is $0.00.");
        // Another player's balance needs ledgerune.command.balance.others, which operators have.
        run("as bea ledgerune balance olga", "[bea] [Ledgerune] You do not have permission to do that.");
        run("as olga ledgerune balance bea", "[olga] [Ledgerune] Balance of bea: $0.00.");
        run("ledgerune balance bea", "[console] [Ledgerune] Balance of bea: $0.00.");
        // The console has no balance of its own, so asking without a name is refused.
        run("ledgerune balance", "[console] [Ledgerune] Only players can use this command.");
        // An unknown name is reported, not answered with a zero balance.
        run("ledgerune balance nobody", "[console] [Ledgerune] Player nobody was not found.");
    }

    @Test
    void payChargesFeeAndTellsThePayee() {
        run("join paula", "paula joined");
        run("join pete", "pete joined");
        // paula starts with 150.
        run("ledgerune admin give paula 150", "Deposited");
        run("as paula ledgerune pay pete 100", "[paula] [Ledgerune] You paid $100.00 to pete.");
        // The payee's notice is a separate line, so it is awaited on its own.
        server.awaitLine("[pete] [Ledgerune] You received $100.00 from paula.");
        // The 1% fee on top: paying 100 costs 101.
        run("as paula ledgerune balance", "your balance is $49.00.");
        // With 49 left, another payment of 100 would cost 101, so it is refused.
        run("as paula ledgerune pay pete 100", "[paula] [Ledgerune] There are not enough funds for that");
        // Paying oneself is refused even when the funds would cover it.
        run("as paula ledgerune pay paula 1", "[paula] [Ledgerune] You cannot pay yourself.");
    }

    @Test
    void aCurrencyMadeByAnAdminIsPaidWithItsFee() {
        run("join alma", "alma joined");
        run("join ben", "ben joined");
        // The T given here is the symbol that the replies below print before the amount.
        run("ledgerune admin currency create TOKENS Token Tokens T 2", "[console] [Ledgerune] Currency TOKENS (Token) created.");
        run("ledgerune admin give alma 20 TOKENS", "Deposited");
        run("as alma ledgerune pay ben 10 TOKENS", "[alma] [Ledgerune] You paid T10.00 to ben.");
        run("ledgerune balance ben TOKENS", "[console] [Ledgerune] Balance of ben: T10.00.");
        // The fee applies to the new currency as well: 20 - 10 - 0.10 = 9.90.
        run("ledgerune balance alma TOKENS", "[console] [Ledgerune] Balance of alma: T9.90.");
    }

    @Test
    void invalidAmountsAreRefusedBeforeAnyPayment() {
        run("join ivan", "ivan joined");
        // Each bad amount is paid to ivan himself. Because the amount message comes back and not
        // the self-payment one, the amount is evidently checked first.
        for (String amount : List.of("abc", "-5", "0")) {
            run("as ivan ledgerune pay ivan " + amount, "[ivan] [Ledgerune] \"" + amount + "\" is not a valid positive number.");
        }
    }

    @Test
    void statementPagesPointToTheNextOne() {
        run("join sam", "sam joined");
        UUID sam = Bukkit.getPlayerExact("sam").getUniqueId();
        // Eleven deposits, each with its own key, give enough entries to spill onto a second page.
        for (int index = 0; index < 11; index++) {
            await(api.economy().deposit(sam, BigDecimal.ONE, "COINS", sam, "test", "statement-" + index));
        }
        run("as sam ledgerune statement", "[sam] [Ledgerune] Transaction history - page 1 of 2");
        // The first page ends with a pointer to page 2.
        server.awaitLine("[sam] [Ledgerune] More: /ledgerune statement 2");
        run("as sam ledgerune statement 2", "page 2 of 2");
        server.awaitLine("DEPOSIT $1.00");
        // The page is printed in one main-thread task; this blank line runs after it.
        server.execute("");
        // Only page 1 prints a pointer, because page 2 is the last page.
        assertEquals(1, server.output().stream().filter(line -> line.contains("More:")).count());
        // A page of zero and a page that is not a number get the same message.
        run("as sam ledgerune statement 0", "[sam] [Ledgerune] The page must be a whole number of 1 or more.");
        run("as sam ledgerune statement x", "[sam] [Ledgerune] The page must be a whole number of 1 or more.");
    }

    @Test
    void currenciesAreListedAndConvertedBothWays() {
        run("join carl", "carl joined");
        // Both shipped currencies are listed, COINS first and GEMS on a later line.
        run("as carl ledgerune currency list", "[carl] [Ledgerune] COINS - Coins ($)");
        server.awaitLine("[carl] [Ledgerune] GEMS - Gems (◆)");
        run("ledgerune admin give carl 1000", "Deposited");
        // Going from 200 coins to 2 gems also costs a 1 coin fee, which leaves 1000 - 200 - 1 =
        // 799.
        run("as carl ledgerune currency convert COINS GEMS 200", "[carl] [Ledgerune] Converted 200.00 COINS into 2 GEMS.");
        // Selling a gem loses the 2% sell spread; buying cost the 1 coin conversion fee.
        run("as carl ledgerune currency convert GEMS COINS 1", "[carl] [Ledgerune] Converted 1 GEMS into 98.00 COINS.");
        // 799 + 98 = 897.
        run("as carl ledgerune balance", "your balance is $897.00.");
        // One gem is left of the two bought.
        run("as carl ledgerune balance carl GEMS", "your balance is 1 Gem");
    }

    @Test
    void aChosenLanguageHoldsAcrossRejoinUntilReset() {
        run("join lena", "lena joined");
        // Without a choice, the player's language is en_US.
        run("as lena ledgerune language", "[lena] [Ledgerune] Your language is en_US.");
        run("as lena ledgerune language list", "[lena] [Ledgerune] - pt_BR");
        // The reply already comes in the chosen language.
        run("as lena ledgerune language set pt_BR", "[lena] [Ledgerune] Idioma definido como pt_BR.");
        run("quit lena", "lena left");
        run("join lena", "lena joined");
        // The choice survives quitting and joining again.
        run("as lena ledgerune language", "[lena] [Ledgerune] Seu idioma é pt_BR.");
        // Other commands answer in the chosen language too.
        run("as lena ledgerune balance", "lena, seu saldo é");
        // After the reset, replies are back in English.
        run("as lena ledgerune language reset", "[lena] [Ledgerune] Your language choice was cleared");
        run("as lena ledgerune language", "[lena] [Ledgerune] Your language is en_US.");
        // A locale that is not offered is refused.
        run("as lena ledgerune language set xx_YY", "[lena] [Ledgerune] Language xx_YY is not available.");
    }
}
