package com.beldebex.ancient;

import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.realm.KwamiRealmEvents;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * The controlled kwami uses the block it faces: the realm's pedestal sends the player back, a
 * Miracle Box takes the player into the realm, and a container opens with the kwami's slot.
 */
public record AncientKwamiUsePacket() {
	private static final double REACH = 4.0D;

	public static void encode(AncientKwamiUsePacket message, FriendlyByteBuf buffer) {
	}

	public static AncientKwamiUsePacket decode(FriendlyByteBuf buffer) {
		return new AncientKwamiUsePacket();
	}

	public static void handle(AncientKwamiUsePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			LivingEntity kwami = player == null ? null : AncientKwamiControlEvents.controlledKwami(player);
			if (kwami != null)
				use(player, kwami);
		});
		context.setPacketHandled(true);
	}

	private static void use(ServerPlayer player, LivingEntity kwami) {
		Level level = kwami.m_9236_();
		Vec3 start = kwami.m_20182_().m_82520_(0.0D, kwami.m_20206_() * 0.5D, 0.0D);
		Vec3 end = start.m_82549_(Vec3.m_82498_(kwami.m_146909_(), kwami.m_146908_()).m_82490_(REACH));
		BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, kwami));
		if (hit.m_6662_() != HitResult.Type.BLOCK)
			return;
		BlockPos pos = hit.m_82425_();
		if (KwamiRealmEvents.tryReturnFromRealm(player, pos))
			return;
		// The box comes before the container test, as a Miracle Box holds items too. Someone
		// else's box is refused inside enterFromAncientControl.
		if (MiracleBoxKwamiEvents.isMiracleBoxBlock(level.m_8055_(pos))) {
			KwamiRealmEvents.enterFromAncientControl(player, pos);
			return;
		}
		if (level.m_7702_(pos) instanceof Container container) {
			// The client's menu reads the kwami's entity id, then the block position.
			NetworkHooks.openScreen(player, new SimpleMenuProvider((containerId, inventory, opener) -> new AncientKwamiContainerMenu(containerId, inventory, kwami, container), Component.m_237115_("screen.kwami_plus.ancient_container.title")), buffer -> {
				buffer.writeInt(kwami.m_19879_());
				buffer.m_130064_(pos);
			});
		}
	}
}
