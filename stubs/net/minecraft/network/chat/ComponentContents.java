// Stand-in for Minecraft 1.20.1's ComponentContents (what a text component holds: literal text or a translation).
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents f_237124_ = new ComponentContents() {
        @Override
        public String resolve() { return ""; }

        @Override
        public String toString() { return "empty"; }
    };

    /** Stand-in: the plain text of these contents (translations resolved against the lang files). */
    String resolve();
}
