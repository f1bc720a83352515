// Stand-in for Minecraft 1.20.1's Style (text styling; plain stand-in, nothing is drawn, so it only carries bold/italic/colour names).
package net.minecraft.network.chat;

public class Style {
    public static final Style f_131099_ = new Style(null, false, false);

    private final String color;
    private final boolean bold;
    private final boolean italic;

    private Style(String color, boolean bold, boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    /** isEmpty */
    public boolean m_131179_() { return this == f_131099_ || (color == null && !bold && !italic); }

    /** isBold */
    public boolean m_131154_() { return bold; }

    /** isItalic */
    public boolean m_131161_() { return italic; }

    /** withBold */
    public Style m_131136_(Boolean b) { return new Style(color, b != null && b, italic); }

    /** withItalic */
    public Style m_131155_(Boolean i) { return new Style(color, bold, i != null && i); }

    /** Stand-in: the colour name or "#rrggbb", or null. */
    public String color() { return color; }

    public Style withColorName(String name) { return new Style(name, bold, italic); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(s.color, color) && s.bold == bold && s.italic == italic;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, bold, italic); }
}
