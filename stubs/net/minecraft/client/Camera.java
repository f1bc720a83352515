// Stand-in for Minecraft 1.20.1's Camera (plain: placed at an entity's eyes).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private Entity entity;

    public Vec3 m_90583_() {
        return position;
    }

    public Entity m_90592_() {
        return entity;
    }

    /** Stand-in only: puts the camera at the entity's eye position. */
    public Camera setup(Entity entity) {
        this.entity = entity;
        if (entity != null) {
            this.position = entity.m_20182_().m_82520_(0.0D, entity.m_20192_(), 0.0D);
        }
        return this;
    }

    /** Stand-in only: puts the camera at a given position. */
    public Camera setPosition(Vec3 position) {
        this.position = position;
        return this;
    }
}
