/*
 * Asks the server to make the kwami the sender controls swing and strike once. The packet has no
 * fields, so encode writes nothing and decode just builds an empty record. On the server thread
 * the handler looks up the controlled kwami, swings its main hand, then damages the closest living
 * entity whose box the reach segment crosses.
 */
package com.beldebex.ancient;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * The controlled kwami hits the nearest living entity in front of it, within reach.
 */
public record AncientKwamiAttackPacket() {
	/**
	 * REACH is the length of the segment from the kwami's mid-height; DAMAGE is dealt once per
	 * packet, with the kwami as the source.
	 */
	private static final double REACH = 4.0D;
	private static final float DAMAGE = 2.0F;

	public static void encode(AncientKwamiAttackPacket message, FriendlyByteBuf buffer) {
	}

	public static AncientKwamiAttackPacket decode(FriendlyByteBuf buffer) {
		return new AncientKwamiAttackPacket();
	}

	public static void handle(AncientKwamiAttackPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The lookup and the damage run on the server thread; a sender that controls no kwami is
		// ignored.
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			LivingEntity kwami = player == null ? null : AncientKwamiControlEvents.controlledKwami(player);
			if (kwami == null)
				return;
			// The swing plays even when nothing is hit.
			kwami.m_21011_(InteractionHand.MAIN_HAND, true);
			LivingEntity target = facedEntity(kwami, player);
			if (target != null)
				target.m_6469_(kwami.m_269291_().m_269333_(kwami), DAMAGE);
		});
		context.setPacketHandled(true);
	}

	/**
	 * The ray starts at the kwami's mid-height and follows its rotation. The controlling player is
	 * never a target.
	 */
	private static LivingEntity facedEntity(LivingEntity kwami, ServerPlayer player) {
		Vec3 start = kwami.m_20182_().m_82520_(0.0D, kwami.m_20206_() * 0.5D, 0.0D);
		Vec3 end = start.m_82549_(Vec3.m_82498_(kwami.m_146909_(), kwami.m_146908_()).m_82490_(REACH));
		LivingEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		// The segment's box grown by 1.0 only gathers candidates; the clip test below decides
		// which of them the line really crosses.
		for (Entity entity : kwami.m_9236_().m_6249_(kwami, new AABB(start, end).m_82400_(1.0D), candidate -> candidate instanceof LivingEntity && candidate.m_6084_() && candidate != player)) {
			Optional<Vec3> hit = entity.m_20191_().m_82371_(start, end);
			// The hit point nearest to start wins; an entity at the same distance found later does
			// not replace the first.
			if (hit.isPresent() && hit.get().m_82557_(start) < nearestDistance) {
				nearest = (LivingEntity) entity;
				nearestDistance = hit.get().m_82557_(start);
			}
		}
		return nearest;
	}
}
