// Stand-in for Brigadier's Suggestions (small working replacement).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.context.StringRange;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() { return range; }

    public List<Suggestion> getList() { return Collections.unmodifiableList(suggestions); }

    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /**
     * Brigadier widens every suggestion to the merged range and returns a lone input as is; this
     * stub keeps each suggestion's range and dedupes by text.
     */
    public static Suggestions merge(String command, java.util.Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestions s : input) {
            for (Suggestion x : s.getList()) {
                if (all.stream().noneMatch(y -> y.getText().equals(x.getText()))) all.add(x);
            }
            if (!s.isEmpty()) {
                start = Math.min(start, s.range.getStart());
                end = Math.max(end, s.range.getEnd());
            }
        }
        if (all.isEmpty()) return EMPTY;
        all.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(new StringRange(start, end), all);
    }
}
