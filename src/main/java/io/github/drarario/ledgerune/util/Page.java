package io.github.drarario.ledgerune.util;

import java.util.List;

/** One zero-based page of a longer result, with the page count callers need for navigation. */
public record Page<T>(List<T> items, int page, int pageSize, long totalItems, int totalPages) {
    public Page {
        // The page keeps its own copy, so later changes to the caller's list don't reach it; null
        // items are rejected.
        items = List.copyOf(items);
    }
}
