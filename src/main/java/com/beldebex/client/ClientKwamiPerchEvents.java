/*
 * Holds every perched kwami in place on its owner on the client. At the end of each client tick it
 * walks a snapshot of the perch data and drops entries whose entity is gone or is not in the kwami
 * tag. It also re-anchors each tagged kwami during that kwami's own living tick. Anchoring finds
 * the owner by UUID, moves the kwami to a shoulder or head position, sets its rotation fields to
 * the owner's body yaw, zeroes its motion and applies the "empty" animation.
 */
package com.beldebex.client;

import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class ClientKwamiPerchEvents {
	/**
	 * These slot numbers are the values stored in the perch data. Any other slot places the kwami
	 * straight above the owner by m_20192_().
	 */
	private static final int PERCH_SLOT_LEFT_SHOULDER = 0;
	private static final int PERCH_SLOT_HEAD = 1;
	private static final int PERCH_SLOT_RIGHT_SHOULDER = 2;

	private ClientKwamiPerchEvents() {
	}

	@SubscribeEvent
	public static void anchorAllPerchedKwamis(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;

		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null)
			return;

		// The loop runs over a copy, so removing entries inside it does not disturb the iteration.
		for (Map.Entry<Integer, ClientKwamiPerchData.Perch> entry : ClientKwamiPerchData.snapshot().entrySet()) {
			Entity entity = level.m_6815_(entry.getKey());
			if (!(entity instanceof LivingEntity kwami) || !kwami.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) {
				ClientKwamiPerchData.remove(entry.getKey());
				continue;
			}
			// If the owner is not in the level, the entry is kept but the kwami is not moved.
			Player owner = findOwner(entry.getValue());
			if (owner != null)
				holdPerchedKwami(kwami, owner, entry.getValue().slot());
		}
	}

	@SubscribeEvent
	public static void anchorPerchedKwami(LivingEvent.LivingTickEvent event) {
		LivingEntity kwami = event.getEntity();
		if (!kwami.m_9236_().m_5776_() || !kwami.m_6095_().m_204039_(BeldeBexTags.KWAMIS))
			return;

		ClientKwamiPerchData.Perch perch = ClientKwamiPerchData.get(kwami.m_19879_()).orElse(null);
		if (perch == null)
			return;

		Player owner = findOwner(perch);
		if (owner == null)
			return;

		holdPerchedKwami(kwami, owner, perch.slot());
	}

	private static Player findOwner(ClientKwamiPerchData.Perch perch) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null)
			return null;

		// Checks each player in turn and returns the first one whose UUID matches.
		for (Player player : level.m_6907_()) {
			if (player.m_20148_().equals(perch.ownerId()))
				return player;
		}
		return null;
	}

	private static void holdPerchedKwami(LivingEntity kwami, Player owner, int perchSlot) {
		Vec3 pos = perchPosition(owner, perchSlot);
		float keepYaw = owner.f_20883_;

		kwami.m_7678_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), keepYaw, 0F);
		// The held-item renderer blends these same fields with the partial tick. Setting them
		// equal to the current position removes any visible motion between ticks.
		kwami.f_19854_ = pos.m_7096_();
		kwami.f_19855_ = pos.m_7098_();
		kwami.f_19856_ = pos.m_7094_();
		kwami.f_19860_ = 0F;
		kwami.f_19859_ = keepYaw;
		kwami.f_20883_ = keepYaw;
		kwami.f_20884_ = keepYaw;
		kwami.f_20885_ = keepYaw;
		kwami.f_20886_ = keepYaw;
		kwami.m_20256_(Vec3.f_82478_);
		kwami.m_20242_(true);
		kwami.f_19794_ = true;
		kwami.m_20124_(Pose.STANDING);
		kwami.m_146926_(0F);
		kwami.f_19789_ = 0F;

		// Only mobs have a navigation to stop and the flag set here.
		if (kwami instanceof Mob mob) {
			mob.m_21573_().m_26573_();
			mob.m_21557_(true);
		}

		setAnimation(kwami, "empty");
	}

	private static Vec3 perchPosition(Player owner, int perchSlot) {
		// Basis taken from the owner's body yaw. Yaw 0 gives right (-1,0,0) and forward (0,0,1).
		double yaw = Math.toRadians(owner.f_20883_);
		// At yaw 90 degrees, right is (0,0,-1) and forward is (-1,0,0).
		Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
		Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
		Vec3 base = owner.m_20182_();

		return switch (perchSlot) {
		// Right is scaled by -0.56, so the kwami sits 0.56 to the owner's left and 0.02 behind,
		// 0.24 below m_20192_(). At yaw 0 the offset is (0.56, m_20192_() - 0.24, -0.02).
		case PERCH_SLOT_LEFT_SHOULDER -> base.m_82549_(right.m_82490_(-0.56D)).m_82549_(forward.m_82490_(-0.02D)).m_82520_(0.0D, owner.m_20192_() - 0.24D, 0.0D);
		case PERCH_SLOT_RIGHT_SHOULDER -> base.m_82549_(right.m_82490_(0.56D)).m_82549_(forward.m_82490_(-0.02D)).m_82520_(0.0D, owner.m_20192_() - 0.24D, 0.0D);
		// The head slot is 0.01 forward and 0.1 above m_20192_().
		case PERCH_SLOT_HEAD -> base.m_82549_(forward.m_82490_(0.01D)).m_82520_(0.0D, owner.m_20192_() + 0.1D, 0.0D);
		default -> base.m_82520_(0.0D, owner.m_20192_(), 0.0D);
		};
	}

	// Entity classes that support animations expose setAnimation(String); others are left alone.
	private static void setAnimation(LivingEntity kwami, String animation) {
		try {
			// getMethod finds only public methods, including inherited ones. An exception thrown
			// inside the method arrives wrapped as a ReflectiveOperationException, so it is also
			// swallowed.
			Method method = kwami.getClass().getMethod("setAnimation", String.class);
			method.invoke(kwami, animation);
		} catch (ReflectiveOperationException ignored) {
		}
	}
}
