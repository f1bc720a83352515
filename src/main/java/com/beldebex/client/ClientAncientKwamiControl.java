/*
 * Holds the client-side id of the controlled entity, where any negative value means none, and
 * moves the camera between that entity and the local player. Setting a negative id puts the camera
 * back on the player. clearIfMissing ends control after the entity has been missing on 60 checks
 * in a row, and any check that finds it resets the count.
 */
package com.beldebex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ClientAncientKwamiControl {
	private static int controlledEntityId = -1;
	private static int missingEntityTicks = 0;

	private ClientAncientKwamiControl() {
	}

	public static void setControlledEntityId(int entityId) {
		controlledEntityId = entityId;
		missingEntityTicks = 0;

		Minecraft minecraft = Minecraft.m_91087_();
		if (entityId < 0 && minecraft.f_91074_ != null)
			minecraft.m_91118_(minecraft.f_91074_);
	}

	public static int controlledEntityId() {
		return controlledEntityId;
	}

	public static boolean isControlling() {
		return controlledEntityId >= 0;
	}

	public static void setCameraToControlledEntity() {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || controlledEntityId < 0)
			return;
		// The lookup is null while the entity is not loaded, and the camera then stays where it is
		// until the entity appears.
		Entity controlled = minecraft.f_91073_.m_6815_(controlledEntityId);
		if (controlled != null && minecraft.m_91288_() != controlled)
			minecraft.m_91118_(controlled);
	}

	public static void clearIfMissing() {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || controlledEntityId < 0)
			return;
		if (minecraft.f_91073_.m_6815_(controlledEntityId) == null) {
			missingEntityTicks++;
			// The tick handler calls this once per client tick while controlling, so this is about
			// three seconds at 20 ticks per second.
			if (missingEntityTicks >= 60) {
				controlledEntityId = -1;
				missingEntityTicks = 0;
				minecraft.m_91118_(minecraft.f_91074_);
			}
		} else {
			missingEntityTicks = 0;
		}
	}
}
