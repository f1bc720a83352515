// Stand-in for Minecraft 1.20.1's SharedSuggestionProvider (plain stand-in: the suggest helpers).
package net.minecraft.commands;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * Filters suggestions as Minecraft does, but only hasPermission is abstract here; Minecraft's
 * interface also demands online player, team and sound lists.
 */
public interface SharedSuggestionProvider {
    /** hasPermission */
    boolean m_6761_(int level);

    /** matchesSubStr: the text, or any part of it after an '_', starts with the input. */
    static boolean m_82949_(String input, String text) {
        for (int i = 0; !text.startsWith(input, i); i++) {
            i = text.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }

    /** suggest(Iterable) */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> strings, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String s : strings) {
            if (m_82949_(remaining, s.toLowerCase(Locale.ROOT))) builder.suggest(s);
        }
        return builder.buildFuture();
    }

    /** suggest(Stream) */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> strings, SuggestionsBuilder builder) {
        return m_82970_(strings::iterator, builder);
    }

    /** suggest(String[]) */
    static CompletableFuture<Suggestions> m_82967_(String[] strings, SuggestionsBuilder builder) {
        return m_82970_(Arrays.asList(strings), builder);
    }
}
