// Stand-in for Minecraft 1.20.1's TranslatableContents (a translation key with arguments, resolved from en_us.json).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.StandInLanguage;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    public static final Object[] f_237494_ = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** getKey */
    public String m_237508_() { return key; }

    /** getFallback */
    public String m_264577_() { return fallback; }

    /** getArgs */
    public Object[] m_237523_() { return args; }

    /**
     * The text as Minecraft shows it: the translation from the lang files (or the fallback, or the
     * key itself when no file has it) with %s and %n$s replaced by the arguments; a pattern that
     * does not format is shown as it stands.
     */
    @Override
    public String resolve() {
        // This stub always looks up the en_us table, while Minecraft uses the language currently
        // selected.
        String pattern = fallback != null ? StandInLanguage.getOrDefault(key, fallback) : StandInLanguage.getOrDefault(key, key);
        try {
            return format(pattern);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT_PATTERN.matcher(pattern);
        int next = 0;
        int last = 0;
        while (m.find(last)) {
            out.append(pattern, last, m.start());
            String kind = m.group(2);
            String whole = pattern.substring(m.start(), m.end());
            if ("%".equals(kind) && "%%".equals(whole)) {
                out.append('%');
            } else if ("s".equals(kind)) {
                String index = m.group(1);
                int i = index != null ? Integer.parseInt(index) - 1 : next++;
                out.append(argText(i));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + whole + "'");
            }
            last = m.end();
        }
        out.append(pattern.substring(last));
        return out.toString();
    }

    private String argText(int i) {
        if (i < 0 || i >= args.length) throw new IllegalArgumentException("Argument index out of range: " + i);
        Object arg = args[i];
        if (arg instanceof Component c) return c.getString();
        return arg == null ? "null" : arg.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && Objects.equals(t.key, key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() { return 31 * Objects.hash(key, fallback) + Arrays.hashCode(args); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
