// Stand-in for Forge 1.20.1's IndexedMessageCodec (only the handle type registerMessage returns).
package net.minecraftforge.network.simple;

public class IndexedMessageCodec {
    public static class MessageHandler<M> {
        private final Class<M> type;
        private final int index;

        MessageHandler(Class<M> type, int index) {
            this.type = type;
            this.index = index;
        }

        public Class<M> getType() { return type; }

        public int getIndex() { return index; }
    }
}
