package com.beldebex.bond;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Attaches one KwamiBond to a player and saves it with the player through KwamiBond.save/load.
 */
public class KwamiBondProvider implements ICapabilitySerializable<CompoundTag> {
	public static final Capability<KwamiBond> KWAMI_BOND = CapabilityManager.get(new CapabilityToken<>() {});

	private final KwamiBond bond = new KwamiBond();
	private LazyOptional<KwamiBond> optional = LazyOptional.of(() -> bond);

	/**
	 * Holders of the old optional see it gone. A fresh one takes its place, so the bond is still
	 * reachable once the player's capabilities are revived for the respawn copy.
	 */
	public void invalidate() {
		optional.invalidate();
		optional = LazyOptional.of(() -> bond);
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
		return capability == KWAMI_BOND ? optional.cast() : LazyOptional.empty();
	}

	@Override
	public CompoundTag serializeNBT() {
		return bond.save();
	}

	@Override
	public void deserializeNBT(CompoundTag tag) {
		bond.load(tag);
	}
}
