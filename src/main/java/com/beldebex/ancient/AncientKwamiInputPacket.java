/*
 * Carries the controlling player's movement keys and look angles to the server, which moves the
 * controlled kwami directly each time one arrives. Encode and decode must keep the same field
 * order: the three axis floats, yaw, pitch, then the sprint flag. The handler runs on the server
 * thread, drops the packet when the sender controls no kwami, and otherwise sets the kwami's
 * position, rotation and velocity in move.
 */
package com.beldebex.ancient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * One tick of the controlling player's movement keys and look direction. Each axis is -1, 0 or 1.
 */
public record AncientKwamiInputPacket(float forward, float strafe, float vertical, float yaw, float pitch, boolean sprinting) {
	/**
	 * The step is applied once per packet, so one packet a tick moves the kwami 0.25 blocks a
	 * tick, or 0.5 when sprinting.
	 */
	private static final double SPEED = 0.25D;
	private static final double SPRINT_SPEED = 0.5D;

	public static void encode(AncientKwamiInputPacket message, FriendlyByteBuf buffer) {
		buffer.writeFloat(message.forward());
		buffer.writeFloat(message.strafe());
		buffer.writeFloat(message.vertical());
		buffer.writeFloat(message.yaw());
		buffer.writeFloat(message.pitch());
		buffer.writeBoolean(message.sprinting());
	}

	public static AncientKwamiInputPacket decode(FriendlyByteBuf buffer) {
		return new AncientKwamiInputPacket(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean());
	}

	public static void handle(AncientKwamiInputPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			LivingEntity kwami = player == null ? null : AncientKwamiControlEvents.controlledKwami(player);
			if (kwami != null)
				move(kwami, message);
		});
		context.setPacketHandled(true);
	}

	/**
	 * Forward follows the look, pitch included, so the kwami flies where the player looks. Strafe
	 * is horizontal, positive to the left, and vertical is straight up or down.
	 */
	private static void move(LivingEntity kwami, AncientKwamiInputPacket message) {
		Vec3 look = Vec3.m_82498_(message.pitch(), message.yaw());
		Vec3 left = Vec3.m_82498_(0.0F, message.yaw() - 90.0F);
		// A direction shorter than the 1.0E-4 threshold below counts as no input and gives zero
		// movement, so releasing every key stops the kwami instead of leaving it drifting.
		Vec3 direction = look.m_82490_(message.forward()).m_82549_(left.m_82490_(message.strafe())).m_82520_(0.0D, message.vertical(), 0.0D);
		Vec3 movement = direction.m_82556_() < 1.0E-4D
				? Vec3.f_82478_
				: direction.m_82541_().m_82490_(message.sprinting() ? SPRINT_SPEED : SPEED);
		// These are the same setup calls startControl makes, repeated on every packet so they
		// still hold if other code changed them in between.
		if (kwami instanceof Mob mob)
			mob.m_21573_().m_26573_();
		kwami.m_20242_(true);
		Vec3 next = kwami.m_20182_().m_82549_(movement);
		// The position moves by the full step here, and the same step is stored as the velocity
		// below.
		kwami.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
		kwami.m_146922_(message.yaw());
		kwami.m_146926_(message.pitch());
		// The packet's yaw is copied into f_20883_ and f_20885_ too, so these agree with the
		// rotation set just above.
		kwami.f_20883_ = message.yaw();
		kwami.f_20885_ = message.yaw();
		kwami.m_20256_(movement);
		kwami.f_19864_ = true;
	}
}
