package com.beldebex.box;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

	private static Optional<ServerPlayer> getOwnerPlayer(ServerLevel level, CompoundTag data) {
		if (!data.m_128403_("BeldeBexMiracleBoxOwner"))
			return Optional.empty();

		return Optional.ofNullable(level.m_7654_().m_6846_().m_11259_(data.m_128342_("BeldeBexMiracleBoxOwner")));
	}

	private static boolean canReachChest(ServerLevel level, LivingEntity kwami, BlockPos chestPos) {
		// The kwami's bounding box is shifted so its position lands on a point centred over the
		// chest and 1.2 above the block base. The result is true only if that shifted box collides
		// with nothing.
		Vec3 target = new Vec3(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 1.2D, chestPos.m_123343_() + 0.5D);
		AABB targetBox = kwami.m_20191_().m_82383_(target.m_82546_(kwami.m_20182_()));
		return level.m_45756_(kwami, targetBox);
	}

	/**
	 * The target must fit the kwami's box and also be in clear line of sight.
	 */
	private static boolean canUseExploreTarget(ServerLevel level, LivingEntity kwami, Vec3 target) {
		AABB targetBox = kwami.m_20191_().m_82383_(target.m_82546_(kwami.m_20182_()));
		return level.m_45756_(kwami, targetBox) && hasClearLine(level, kwami, target);
	}

	/**
	 * The ray starts at mid-height of the kwami. It checks only block colliders and ignores
	 * fluids. MISS means nothing blocked the path.
	 */
	private static boolean hasClearLine(ServerLevel level, LivingEntity kwami, Vec3 target) {
		Vec3 start = kwami.m_20182_().m_82520_(0.0D, kwami.m_20206_() * 0.5D, 0.0D);
		HitResult hit = level.m_45547_(new ClipContext(start, target, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, kwami));
		return hit.m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * The state changes only if the block has an integer "animation" property that allows 1.
	 * Otherwise nothing happens. Flag 3 notifies neighbours and clients.
	 */
	private static void triggerOpeningAnimation(ServerLevel level, BlockPos pos, BlockState state) {
		Property<?> property = state.m_60734_().m_49965_().m_61081_("animation");
		if (property instanceof IntegerProperty animationProperty && animationProperty.m_6908_().contains(1)) {
			level.m_7731_(pos, (BlockState) state.m_61124_((Property) animationProperty, 1), 3);
			return;
		}
	}

	/**
	 * The tag is checked first. Blocks from the other mod's namespace are also accepted by id.
	 */
	public static boolean isMiracleBoxBlock(BlockState state) {
		if (state.m_204336_(BeldeBexTags.MIRACLE_BOXES))
			return true;

		ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
		return blockId != null && "nastyas_miracle_stones_mod".equals(blockId.m_135827_()) && (blockId.m_135815_().startsWith("miracle_box_") || "mirage_miracle_box".equals(blockId.m_135815_()) || "seawing_box".equals(blockId.m_135815_()));
	}

	public static boolean boxHasActiveMiraculous(BlockEntity blockEntity, ResourceLocation kwamiType) {
		KwamiMapping mapping = getMappingForKwami(kwamiType);
		return mapping != null && boxContainsKwami(blockEntity, mapping);
	}

	/**
	 * This has a side effect. The first player checked against an unowned box becomes its owner
	 * and gets true. Null arguments give false and change nothing.
	 */
	public static boolean playerOwnsMiracleBox(ServerPlayer player, BlockEntity blockEntity) {
		if (player == null || blockEntity == null)
			return false;

		UUID owner = getOwner(blockEntity);
		if (owner == null) {
			setOwner(blockEntity, player.m_20148_());
			return true;
		}
		return owner.equals(player.m_20148_());
	}

	/**
	 * This reads "BeldeBexOwner" from the block entity. getOwnerPlayer reads
	 * "BeldeBexMiracleBoxOwner" from a different tag.
	 */
	private static UUID getOwner(BlockEntity blockEntity) {
		CompoundTag data = blockEntity.getPersistentData();
		return data.m_128403_("BeldeBexOwner") ? data.m_128342_("BeldeBexOwner") : null;
	}

	private static void setOwner(BlockEntity blockEntity, UUID owner) {
		blockEntity.getPersistentData().m_128362_("BeldeBexOwner", owner);
		blockEntity.m_6596_();
	}

	/**
	 * Returns null for a null type. The type is normalised before comparison, and the first
	 * matching entry wins.
	 */
	private static KwamiMapping getMappingForKwami(ResourceLocation kwamiType) {
		if (kwamiType == null)
			return null;

		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (mapping.kwamiType().equals(normalizedKwamiType))
				return mapping;
		}
		return null;
	}

	private static KwamiMapping getMappingForMiraculous(ItemStack stack) {
		if (stack.m_41619_())
			return null;

		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (mapping.matches(stack))
				return mapping;
		}
		return null;
	}

	/**
	 * Unknown stacks give null. A known kwagatama can still give null if no mapping has its type.
	 */
	private static KwamiMapping getMappingForKwagatama(ItemStack stack) {
		if (stack.m_41619_())
			return null;

		String kwamiPath;
		if (stack.m_150930_(BeldeBex.TIKKI_KWAGATAMA.get())) {
			kwamiPath = "tikki";
		} else if (stack.m_150930_(BeldeBex.PLAGG_KWAGATAMA.get())) {
			kwamiPath = "plagg";
		} else if (stack.m_150930_(BeldeBex.NOOROO_KWAGATAMA.get())) {
			kwamiPath = "nooroo";
		} else if (stack.m_150930_(BeldeBex.DUUSU_KWAGATAMA.get())) {
			kwamiPath = "duusu";
		} else if (stack.m_150930_(BeldeBex.TRIXX_KWAGATAMA.get())) {
			kwamiPath = "trixx";
		} else if (stack.m_150930_(BeldeBex.POLLEN_KWAGATAMA.get())) {
			kwamiPath = "pollen";
		} else if (stack.m_150930_(BeldeBex.WAYZZ_KWAGATAMA.get())) {
			kwamiPath = "wayzz";
		} else if (stack.m_150930_(BeldeBex.LUUNA_KWAGATAMA.get())) {
			kwamiPath = "luuna";
		} else if (stack.m_150930_(BeldeBex.MEI_SHI_KWAGATAMA.get())) {
			kwamiPath = "mei_shi";
		} else if (stack.m_150930_(BeldeBex.CROAAK_KWAGATAMA.get())) {
			kwamiPath = "croaak";
		} else if (stack.m_150930_(BeldeBex.SASS_KWAGATAMA.get())) {
			kwamiPath = "sass";
		} else {
			return null;
		}

		return getMappingForKwami(kwamiType(kwamiPath));
	}

	private static BlockPos getBoxPos(CompoundTag data) {
		return new BlockPos(data.m_128451_("BeldeBexMiracleBoxX"), data.m_128451_("BeldeBexMiracleBoxY"), data.m_128451_("BeldeBexMiracleBoxZ"));
	}

	private static void setChestPos(CompoundTag data, BlockPos pos) {
		data.m_128405_("BeldeBexChestX", pos.m_123341_());
		data.m_128405_("BeldeBexChestY", pos.m_123342_());
		data.m_128405_("BeldeBexChestZ", pos.m_123343_());
	}

	/**
	 * Returns null unless all three keys are present. getBoxPos has no such check.
	 */
	private static BlockPos getChestPos(CompoundTag data) {
		if (!data.m_128441_("BeldeBexChestX") || !data.m_128441_("BeldeBexChestY") || !data.m_128441_("BeldeBexChestZ"))
			return null;

		return new BlockPos(data.m_128451_("BeldeBexChestX"), data.m_128451_("BeldeBexChestY"), data.m_128451_("BeldeBexChestZ"));
	}

	private static void setTarget(CompoundTag data, Vec3 target) {
		data.m_128347_("BeldeBexTargetX", target.m_7096_());
		data.m_128347_("BeldeBexTargetY", target.m_7098_());
		data.m_128347_("BeldeBexTargetZ", target.m_7094_());
	}

	private static Vec3 getTarget(CompoundTag data) {
		if (!data.m_128441_("BeldeBexTargetX") || !data.m_128441_("BeldeBexTargetY") || !data.m_128441_("BeldeBexTargetZ"))
			return null;

		return new Vec3(data.m_128459_("BeldeBexTargetX"), data.m_128459_("BeldeBexTargetY"), data.m_128459_("BeldeBexTargetZ"));
	}

	/**
	 * The start time is stored with the phase so that later ticks can measure how long the phase
	 * has lasted.
	 */
	private static void setPhase(CompoundTag data, String phase, long gameTime) {
		data.m_128359_("BeldeBexPhase", phase);
		data.m_128356_("BeldeBexPhaseStarted", gameTime);
	}

	/**
	 * This is a no-op for kwami classes without a public setAnimation(String), because reflection
	 * failures are ignored.
	 */
	private static void setAnimation(LivingEntity kwami, String animation) {
		try {
			Method method = kwami.getClass().getMethod("setAnimation", String.class);
			method.invoke(kwami, animation);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	private static Vec3 boxTopCenter(BlockPos pos) {
		return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.72D, pos.m_123343_() + 0.5D);
	}

	private static Vec3 boxReturnTarget(BlockPos pos) {
		return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.15D, pos.m_123343_() + 0.5D);
	}

	/**
	 * The kwami counts as at the mouth if its box, grown by 0.25, meets the mouth box. The mouth
	 * box spans 0.05 to 0.95 across and 0.55 to 1.8 up, then grows by 0.45/0.25/0.45, giving x
	 * from -0.40 to 1.40 and y from 0.30 to 2.05.
	 */
	private static boolean isAtBoxReturnMouth(LivingEntity kwami, BlockPos pos) {
		AABB mouth = new AABB(pos.m_123341_() + 0.05D, pos.m_123342_() + 0.55D, pos.m_123343_() + 0.05D,
				pos.m_123341_() + 0.95D, pos.m_123342_() + 1.8D, pos.m_123343_() + 0.95D)
				.m_82377_(0.45D, 0.25D, 0.45D);
		if (kwami.m_20191_().m_82400_(0.25D).m_82381_(mouth))
			return true;
		// This is a fallback when the boxes miss. It needs a horizontal distance to the return
		// point of at most 1.25 (compared squared, so 1.5625) and a vertical gap of at most 1.65.
		Vec3 delta = boxReturnTarget(pos).m_82546_(kwami.m_20182_());
		double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
		return horizontalDistanceSqr <= 1.25D * 1.25D && Math.abs(delta.f_82480_) <= 1.65D;
	}

	/**
	 * The result is squared, so compare it against a squared radius.
	 */
	private static double distanceSqr(BlockPos first, BlockPos second) {
		double dx = first.m_123341_() - second.m_123341_();
		double dy = first.m_123342_() - second.m_123342_();
		double dz = first.m_123343_() - second.m_123343_();
		return dx * dx + dy * dy + dz * dz;
	}

	private static ResourceLocation kwamiType(String path) {
		return new ResourceLocation("nastyas_miracle_stones_mod", path);
	}

	/**
	 * List.of copies the suppliers into an immutable list and rejects null elements.
	 */
	@SafeVarargs
	private static List<Supplier<? extends Item>> foods(Supplier<? extends Item>... foods) {
		return List.of(foods);
	}

	/**
	 * Items are not resolved here. Each supplier is read only when get() is called.
	 */
	private static List<Supplier<? extends Item>> macarons() {
		return foods(
				NastyasMiracleStonesModModItems.RED_MACARON,
				NastyasMiracleStonesModModItems.ORANGE_MACARON,
				NastyasMiracleStonesModModItems.YELLOW_MACARON,
				NastyasMiracleStonesModModItems.LIME_MACARON,
				NastyasMiracleStonesModModItems.GREEN_MACARON,
				NastyasMiracleStonesModModItems.CYAN_MACARON,
				NastyasMiracleStonesModModItems.LIGHT_BLUE_MACARON,
				NastyasMiracleStonesModModItems.BLUE_MACARON,
				NastyasMiracleStonesModModItems.PURPLE_MACARON,
				NastyasMiracleStonesModModItems.MAGENTA_MACARON,
				NastyasMiracleStonesModModItems.PINK_MACARON,
				NastyasMiracleStonesModModItems.BROWN_MACARON,
				NastyasMiracleStonesModModItems.BLACK_MACARON,
				NastyasMiracleStonesModModItems.GREY_MACARON,
				NastyasMiracleStonesModModItems.LIGHT_GRAY_MACARON,
				NastyasMiracleStonesModModItems.WHITE_MACARON,
				NastyasMiracleStonesModModItems.COSMO_MACARON);
	}

	/**
	 * The result is deterministic and lies in [0, 1). It keeps the low 24 bits and divides by
	 * 2^24, so 0x800000 gives 0.5. Adding salt + 1 means salt 0 still changes the seed, so each
	 * salt gives its own value for the same seed.
	 */
	private static double seedUnit(long seed, int salt) {
		long mixed = seed + 0x9E3779B97F4A7C15L * (salt + 1L);
		mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
		mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
		mixed = mixed ^ (mixed >>> 31);
		return (mixed & 0xFFFFFFL) / 16777216.0D;
	}

	/**
	 * An empty stack records nothing. The item id is kept only for a mapped stack that is not in
	 * its active form. A blank camo preference is not stored.
	 */
	private static void rememberSourceMiraculous(CompoundTag tag, ItemStack source) {
		if (source.m_41619_())
			return;

		KwamiMapping mapping = getMappingForMiraculous(source);
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(source.m_41720_());
		if (mapping != null && itemId != null && !mapping.matchesActive(source))
			tag.m_128359_("BeldeBexSourceMiraculousItem", itemId.toString());

		String camo = camoPreferenceForStack(source);
		if (!camo.isBlank())
			tag.m_128359_("BeldeBexMiraculousCamoPref", camo);
	}

	/**
	 * The stored id is accepted only if it still parses, names a registered item other than
	 * Items.f_41852_, and matches this mapping in inactive form. Otherwise the result is null.
	 */
	private static Item sourceMiraculousItem(ItemStack source, KwamiMapping mapping) {
		if (!source.m_41782_())
			return null;

		ResourceLocation itemId = ResourceLocation.m_135820_(source.m_41783_().m_128461_("BeldeBexSourceMiraculousItem"));
		if (itemId == null)
			return null;

		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		if (item == null || item == Items.f_41852_)
			return null;

		ItemStack probe = new ItemStack(item);
		return mapping.matches(probe) && !mapping.matchesActive(probe) ? item : null;
	}

	/**
	 * A missing capability or an unlisted path, such as "mei_shi", gives "". For sass the value is
	 * a double written as text, so 2.0 becomes "2.0".
	 */
	private static String currentCamoPreference(ServerPlayer player, String kwamiPath) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().map(variables -> switch (kwamiPath) {
			case "tikki" -> safePreference(variables.ladybug_camo_pref);
			case "plagg" -> safePreference(variables.cat_camo_pref);
			case "nooroo" -> safePreference(variables.butterfly_camo_pref);
			case "trixx" -> safePreference(variables.fox_camo_pref);
			case "pollen" -> safePreference(variables.bee_camo_pref);
			case "wayzz" -> safePreference(variables.turtle_camo_pref);
			case "duusu" -> safePreference(variables.peacock_camo_pref);
			case "croaak" -> safePreference(variables.toad_camo_pref);
			case "luuna" -> safePreference(variables.wolf_camo_pref);
			case "sass" -> snakePreference(variables.snake_camo_pref);
			default -> "";
		}).orElse("");
	}

	private static String safePreference(String preference) {
		return preference == null ? "" : preference;
	}

	private static String snakePreference(double preference) {
		return Double.toString(preference);
	}

	/**
	 * Normalised spellings are mapped back to item ids. For example, trixx "l_blue" becomes
	 * fox_miraculous_light_blue, and nooroo "marinete" becomes butterfly_miraculous_marinette. The
	 * result may be null when no item has that id.
	 */
	private static Item itemForCamoPreference(String kwamiPath, String preference) {
		if (preference == null || preference.isBlank())
			return null;

		String normalized = normalizeCamoPreference(preference);
		return switch (kwamiPath) {
			case "tikki" -> registryItem("ladybug_miraculous_" + normalized);
			case "plagg" -> "black".equals(normalized) ? NastyasMiracleStonesModModItems.BLACK_RING.get() : registryItem("cat_miraculous_" + normalized);
			case "nooroo" -> registryItem("butterfly_miraculous_" + ("marinete".equals(normalized) ? "marinette" : normalized));
			case "trixx" -> registryItem("fox_miraculous_" + ("l_blue".equals(normalized) ? "light_blue" : normalized));
			case "pollen" -> NastyasMiracleStonesModModItems.MIRACULOUS_BEE_CAMO.get();
			case "wayzz" -> NastyasMiracleStonesModModItems.TURTLE_MIRACULOUS_CAMO.get();
			case "duusu" -> "gabriel".equals(normalized) ? NastyasMiracleStonesModModItems.PEACOCKBROOCH.get()
					: NastyasMiracleStonesModModItems.PEACOCK_MIRACULOUS_CAMO.get();
			case "croaak" -> NastyasMiracleStonesModModItems.TOAD_CAMO.get();
			case "luuna" -> registryItem("wolf_miraculous_" + ("classic".equals(normalized) ? "blue" : normalized));
			case "sass" -> NastyasMiracleStonesModModItems.SNAKE_MIRACULOUS_CAMO.get();
			default -> null;
		};
	}

	/**
	 * The order of the replacements matters. Spaces go first, so "Light Blue" becomes "light_blue"
	 * and then "l_blue".
	 */
	private static String normalizeCamoPreference(String preference) {
		return preference.toLowerCase()
				.replace(" ", "_")
				.replace("lightblue", "l_blue")
				.replace("light_blue", "l_blue")
				.replace("lavender", "lavander")
				.replace("marinette", "marinete");
	}

	/**
	 * Both null and Items.f_41852_ are reported as null.
	 */
	private static Item registryItem(String path) {
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("nastyas_miracle_stones_mod", path));
		return item == null || item == Items.f_41852_ ? null : item;
	}
}
