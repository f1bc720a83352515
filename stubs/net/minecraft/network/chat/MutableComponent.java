// Stand-in for Minecraft 1.20.1's MutableComponent (a component whose siblings and style can be changed).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    /** create(contents) */
    public static MutableComponent m_237204_(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.f_131099_);
    }

    @Override public ComponentContents m_214077_() { return contents; }
    @Override public List<Component> m_7360_() { return siblings; }
    @Override public Style m_7383_() { return style; }

    /** setStyle */
    public MutableComponent m_6270_(Style newStyle) {
        this.style = newStyle;
        return this;
    }

    /** append(String) */
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }

    /** append(Component) */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MutableComponent c)) return false;
        return contents.equals(c.contents) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(contents, style, siblings); }

    /**
     * The game puts style and siblings in square brackets after the contents, as
     * contents[style=..., siblings=...]. Here each is added after a comma instead, so the text
     * differs.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(contents.toString());
        if (!style.m_131179_()) b.append(", style=").append(style);
        if (!siblings.isEmpty()) b.append(", siblings=").append(siblings);
        return b.toString();
    }
}
