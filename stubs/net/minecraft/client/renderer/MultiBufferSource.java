// Stand-in for Minecraft 1.20.1's MultiBufferSource (plain: no vertex buffers are kept).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private int batchesEnded;

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return new VertexConsumer() {
            };
        }

        public void m_109911_() {
            batchesEnded++;
        }

        /** Stand-in only: how many times endBatch was called. */
        public int batchesEnded() {
            return batchesEnded;
        }
    }
}
