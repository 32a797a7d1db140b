package io.github.drarario.ledgerune.configuration;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface ReloadHandler {
    CompletionStage<ReloadReport> reload();

    /**
     * Counts the locales loaded and the message keys of the fallback locale.
     */
    record ReloadReport(int locales, int fallbackKeyCount) {
    }
}
