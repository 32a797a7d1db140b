package io.github.drarario.ledgerune.configuration;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface ReloadHandler {
    CompletionStage<ReloadReport> reload();

    /**
     * Counts the locales loaded and the keys that fell back during a reload.
     */
    record ReloadReport(int locales, int fallbackKeys) {
    }
}
