/*
 * Runs on the server to keep the player-variables capability in line with the miraculous items the
 * player actually wears in Curios slots, and to clear hide flags for kwamis seen nearby. On every
 * fifth end-of-tick, keepMainMiraculousSynced reads the worn kwami types by reflection and works
 * out which miraculouses count as equipped. It then clears the hide flags of matching kwami
 * entities within range and picks main_miraculous from that equipped set. It pushes the variables
 * to the client only when a field really changed. The two public helpers reuse the same flag logic
 * for a single kwami type, and every field write goes through a BooleanSetter lambda so the shared
 * helpers can both write and report a change.
 */
package com.beldebex.bond;

import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class NastiaTransformCompatibility {
	/**
	 * The throttle divisor: the sync body runs only when player.f_19797_ is a multiple of 5, so
	 * values 0, 5 and 10 pass and 1 through 4 return early.
	 */
	private static final int SYNC_INTERVAL_TICKS = 5;
	/**
	 * Radius used to grow the search box around the player, so kwami entities outside that box
	 * never clear any hide flag.
	 */
	private static final double KWAMI_STATE_SEARCH_RADIUS = 20D;

	private NastiaTransformCompatibility() {
	}

	@SubscribeEvent
	public static void keepMainMiraculousSynced(TickEvent.PlayerTickEvent event) {
		// Only the END phase of server-side players is handled, because the capability is changed
		// and synced from the server; client ticks and START phases return at once.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}

		if (player.f_19797_ % SYNC_INTERVAL_TICKS != 0) {
			return;
		}

		// When the capability is absent, ifPresent skips the whole body and nothing is changed or
		// synced.
		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
			boolean changed = false;

			// This set is empty when Curios is absent or reflection fails, so an untransformed
			// player then loses every equipped flag.
			Set<ResourceLocation> wornKwamiTypes = findWornKwamiTypes(player);
			Set<ResourceLocation> actualKwamiTypes = new LinkedHashSet<>(wornKwamiTypes);
			Set<String> equippedMiraculouses;
			Set<ResourceLocation> activeKwamiTypes;
			// Untransformed, the worn items are the only source of truth: flags of unworn kwamis
			// are cleared, flags of worn ones are set. Example: only plagg's item worn with the
			// ladybug flag true leaves ladybug false, cat true and the equipped set {"cat"}.
			if (!variables.is_player_transformed) {
				equippedMiraculouses = new LinkedHashSet<>();
				activeKwamiTypes = new LinkedHashSet<>(actualKwamiTypes);
				changed |= clearInactiveEquippedVariables(variables, actualKwamiTypes);
				for (ResourceLocation kwamiType : actualKwamiTypes) {
					changed |= markEquippedVariable(variables, kwamiType);
					String mainMiraculous = mainMiraculousName(kwamiType);
					// A kwami with no mapped main name returns "", which is skipped, so its flag
					// can be set without it ever becoming main.
					if (!mainMiraculous.isBlank()) {
						equippedMiraculouses.add(mainMiraculous);
					}
				}
			} else {
				// Transformed, the equipped flags are kept even if the items were removed; the
				// active set joins the flag-derived kwamis with the worn ones and only steers the
				// visibility scan.
				equippedMiraculouses = findEquippedMainMiraculouses(variables);
				activeKwamiTypes = findEquippedKwamiTypes(variables);
				activeKwamiTypes.addAll(actualKwamiTypes);
			}
			// Runs in both branches, so seeing a relevant kwami nearby clears its hide flags and
			// counts as a change before the main choice is made.
			changed |= markVisibleKwamisOut(variables, findVisibleKwamis(player, activeKwamiTypes));

			// With nothing equipped, a non-blank main is reset to "", and a sync happens only if
			// this or an earlier step changed a field.
			if (equippedMiraculouses.isEmpty()) {
				if (variables.main_miraculous != null && !variables.main_miraculous.isBlank()) {
					variables.main_miraculous = "";
					changed = true;
				}
				if (changed) {
					variables.syncPlayerVariables(player);
				}
				return;
			}

			// A null main is treated as "", which never matches an entry because blank names are
			// never added.
			String currentMain = variables.main_miraculous == null ? "" : variables.main_miraculous;
			// If the current main is still equipped it is kept, so wearing a second miraculous
			// does not switch main; only earlier flag changes trigger a sync here.
			if (equippedMiraculouses.contains(currentMain)) {
				if (changed) {
					variables.syncPlayerVariables(player);
				}
				return;
			}

			// Otherwise the first entry in insertion order wins. Untransformed, that order follows
			// the Curios handler iteration; transformed, it follows the fixed order of
			// findEquippedMainMiraculouses, so main "cat" with {"ladybug","bee"} becomes
			// "ladybug". The sync is unconditional because main just changed.
			variables.main_miraculous = equippedMiraculouses.iterator().next();
			variables.syncPlayerVariables(player);
		});
	}

	/**
	 * Returns untouched if the normalized type is worn. Otherwise it clears the flags of every
	 * unworn kwami, not just this one, and resets main if it names this kwami's miraculous. Unlike
	 * the tick handler, it ignores whether the player is transformed.
	 */
	public static void clearMiraculousIfNotActuallyPresent(ServerPlayer player, ResourceLocation kwamiType) {
		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
		Set<ResourceLocation> actualKwamiTypes = new LinkedHashSet<>(findWornKwamiTypes(player));
		// Only the m_135815_() strings are compared, so a worn type in another namespace with the
		// same path still counts as present.
		if (containsKwamiPath(actualKwamiTypes, normalizedKwamiType.m_135815_())) {
			return;
		}

		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
			boolean changed = clearInactiveEquippedVariables(variables, actualKwamiTypes);

			String mainMiraculous = mainMiraculousName(normalizedKwamiType);
			// Example: kwamiType plagg maps to "cat", so a main of "cat" is reset to "" and a sync
			// follows.
			if (variables.main_miraculous != null && variables.main_miraculous.equals(mainMiraculous)) {
				variables.main_miraculous = "";
				changed = true;
			}

			if (changed) {
				variables.syncPlayerVariables(player);
			}
		});
	}

	/**
	 * A normal sighting clears both the normal and sad hide flags of the kwami, a sad one only the
	 * sad flag; the sync happens only when a flag flipped.
	 */
	public static void markKwamiVisible(ServerPlayer player, ResourceLocation kwamiType, boolean sad) {
		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
			if (markVisibleKwamiOut(variables, KwamiBond.normalizeKwamiType(kwamiType), sad)) {
				variables.syncPlayerVariables(player);
			}
		});
	}

	/**
	 * Each flag is paired with the kwami that owns it, and bee, turtle, peacock, mei_shi and sass
	 * own two flags each, so both are cleared. The |= operator is used instead of || so every call
	 * runs even after an earlier one reported a change.
	 */
	private static boolean clearInactiveEquippedVariables(NastyasMiracleStonesModModVariables.PlayerVariables variables, Set<ResourceLocation> activeKwamiTypes) {
		boolean changed = false;

		changed |= clearEquippedIfInactive(variables.ladybug_miraculous_equiped, activeKwamiTypes, "tikki", value -> variables.ladybug_miraculous_equiped = value);
		changed |= clearEquippedIfInactive(variables.cat_mirac_equiped, activeKwamiTypes, "plagg", value -> variables.cat_mirac_equiped = value);
		changed |= clearEquippedIfInactive(variables.butterfly_miraculous_equiped, activeKwamiTypes, "nooroo", value -> variables.butterfly_miraculous_equiped = value);
		changed |= clearEquippedIfInactive(variables.fox_equiped, activeKwamiTypes, "trixx", value -> variables.fox_equiped = value);
		changed |= clearEquippedIfInactive(variables.bee_equiped, activeKwamiTypes, "pollen", value -> variables.bee_equiped = value);
		changed |= clearEquippedIfInactive(variables.bee_miraculous_active_equiped, activeKwamiTypes, "pollen", value -> variables.bee_miraculous_active_equiped = value);
		changed |= clearEquippedIfInactive(variables.turtle_equiped, activeKwamiTypes, "wayzz", value -> variables.turtle_equiped = value);
		changed |= clearEquippedIfInactive(variables.turtle_miraculous_active_equiped, activeKwamiTypes, "wayzz", value -> variables.turtle_miraculous_active_equiped = value);
		changed |= clearEquippedIfInactive(variables.peacock_equiped, activeKwamiTypes, "duusu", value -> variables.peacock_equiped = value);
		changed |= clearEquippedIfInactive(variables.peacock_active_equiped, activeKwamiTypes, "duusu", value -> variables.peacock_active_equiped = value);
		changed |= clearEquippedIfInactive(variables.meishi_camo_equiped, activeKwamiTypes, "mei_shi", value -> variables.meishi_camo_equiped = value);
		changed |= clearEquippedIfInactive(variables.meishi_act, activeKwamiTypes, "mei_shi", value -> variables.meishi_act = value);
		changed |= clearEquippedIfInactive(variables.toad_mirac_equiped, activeKwamiTypes, "croaak", value -> variables.toad_mirac_equiped = value);
		changed |= clearEquippedIfInactive(variables.snake_camo_equiped, activeKwamiTypes, "sass", value -> variables.snake_camo_equiped = value);
		changed |= clearEquippedIfInactive(variables.snake_damage_equiped, activeKwamiTypes, "sass", value -> variables.snake_damage_equiped = value);

		return changed;
	}

	/**
	 * Reports true only when the flag really flips from true to false, which is what lets callers
	 * skip the sync when nothing changed.
	 */
	private static boolean clearEquippedIfInactive(boolean currentValue, Set<ResourceLocation> activeKwamiTypes, String kwamiPath, BooleanSetter setter) {
		if (currentValue && !containsKwamiPath(activeKwamiTypes, kwamiPath)) {
			setter.set(false);
			return true;
		}
		return false;
	}

	/**
	 * Each entry is normalized before its m_135815_() is compared with kwamiPath, so the namespace
	 * plays no part in the match.
	 */
	private static boolean containsKwamiPath(Set<ResourceLocation> kwamiTypes, String kwamiPath) {
		for (ResourceLocation kwamiType : kwamiTypes) {
			if (kwamiPath.equals(KwamiBond.normalizeKwamiType(kwamiType).m_135815_())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The order of these calls sets the order of the returned set, and so decides the main pick in
	 * the transformed branch; a pair of flags yields a single name.
	 */
	private static Set<String> findEquippedMainMiraculouses(NastyasMiracleStonesModModVariables.PlayerVariables variables) {
		Set<String> equippedMiraculouses = new LinkedHashSet<>();

		addIf(equippedMiraculouses, variables.ladybug_miraculous_equiped, "ladybug");
		addIf(equippedMiraculouses, variables.cat_mirac_equiped, "cat");
		addIf(equippedMiraculouses, variables.butterfly_miraculous_equiped, "butterfly");
		addIf(equippedMiraculouses, variables.fox_equiped, "fox");
		addIf(equippedMiraculouses, variables.bee_equiped || variables.bee_miraculous_active_equiped, "bee");
		addIf(equippedMiraculouses, variables.turtle_equiped || variables.turtle_miraculous_active_equiped, "turtle");
		addIf(equippedMiraculouses, variables.peacock_equiped || variables.peacock_active_equiped, "peacock");
		addIf(equippedMiraculouses, variables.meishi_camo_equiped || variables.meishi_act, "lion");
		addIf(equippedMiraculouses, variables.toad_mirac_equiped, "toad");
		addIf(equippedMiraculouses, variables.snake_camo_equiped || variables.snake_damage_equiped, "snake");

		return equippedMiraculouses;
	}

	/**
	 * Builds locations in one fixed namespace. findVisibleKwamis matches these with full equality,
	 * so they only meet entity types whose normalized form has that namespace.
	 */
	private static Set<ResourceLocation> findEquippedKwamiTypes(NastyasMiracleStonesModModVariables.PlayerVariables variables) {
		Set<ResourceLocation> kwamiTypes = new LinkedHashSet<>();

		addKwamiIf(kwamiTypes, variables.ladybug_miraculous_equiped, "tikki");
		addKwamiIf(kwamiTypes, variables.cat_mirac_equiped, "plagg");
		addKwamiIf(kwamiTypes, variables.butterfly_miraculous_equiped, "nooroo");
		addKwamiIf(kwamiTypes, variables.fox_equiped, "trixx");
		addKwamiIf(kwamiTypes, variables.bee_equiped || variables.bee_miraculous_active_equiped, "pollen");
		addKwamiIf(kwamiTypes, variables.turtle_equiped || variables.turtle_miraculous_active_equiped, "wayzz");
		addKwamiIf(kwamiTypes, variables.peacock_equiped || variables.peacock_active_equiped, "duusu");
		addKwamiIf(kwamiTypes, variables.meishi_camo_equiped || variables.meishi_act, "mei_shi");
		addKwamiIf(kwamiTypes, variables.toad_mirac_equiped, "croaak");
		addKwamiIf(kwamiTypes, variables.snake_camo_equiped || variables.snake_damage_equiped, "sass");

		return kwamiTypes;
	}

	private static void addIf(Set<String> equippedMiraculouses, boolean equipped, String mainMiraculous) {
		if (equipped) {
			equippedMiraculouses.add(mainMiraculous);
		}
	}

	/**
	 * Duplicate paths collapse because the set compares locations by value.
	 */
	private static void addKwamiIf(Set<ResourceLocation> kwamiTypes, boolean equipped, String kwamiPath) {
		if (equipped) {
			kwamiTypes.add(new ResourceLocation("nastyas_miracle_stones_mod", kwamiPath));
		}
	}

	// Reads worn miraculouses from Curios slots through reflection.
	private static Set<ResourceLocation> findWornKwamiTypes(ServerPlayer player) {
		// Curios is looked up by class name at run time, so this code still loads without it. Any
		// reflective or runtime failure is swallowed, and whatever was collected before the
		// failure is returned, so the set may be partial.
		Set<ResourceLocation> kwamiTypes = new LinkedHashSet<>();

		try {
			Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
			Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
			// getCuriosInventory is static, so it is invoked with a null receiver.
			Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
			Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
			if (resolved.isEmpty()) {
				return kwamiTypes;
			}

			Method getCurios = accessibleMethod(resolved.get(), "getCurios");
			Object curiosObject = getCurios.invoke(resolved.get());
			// Only the map values, one stacks handler per slot type, are read; the keys are
			// ignored.
			if (!(curiosObject instanceof Map<?, ?> curios)) {
				return kwamiTypes;
			}

			for (Object stacksHandler : curios.values()) {
				addWornKwamiTypesFromHandler(kwamiTypes, stacksHandler);
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}

		return kwamiTypes;
	}

	/**
	 * Checks the stacks from m_21205_() and m_21206_() and keeps the normalized kwami type of each
	 * one the lookup recognizes; a null lookup is skipped and a repeat collapses in the set.
	 */
	private static Set<ResourceLocation> findHeldKwamiTypes(ServerPlayer player) {
		Set<ResourceLocation> kwamiTypes = new LinkedHashSet<>();

		ResourceLocation mainHandKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(player.m_21205_());
		if (mainHandKwamiType != null) {
			kwamiTypes.add(KwamiBond.normalizeKwamiType(mainHandKwamiType));
		}

		ResourceLocation offHandKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(player.m_21206_());
		if (offHandKwamiType != null) {
			kwamiTypes.add(KwamiBond.normalizeKwamiType(offHandKwamiType));
		}

		return kwamiTypes;
	}

	private static VisibleKwamiState findVisibleKwamis(ServerPlayer player, Set<ResourceLocation> relevantKwamiTypes) {
		Set<ResourceLocation> normalKwamis = new LinkedHashSet<>();
		Set<ResourceLocation> sadKwamis = new LinkedHashSet<>();
		// An empty relevant set returns two empty sets without querying the world.
		if (relevantKwamiTypes.isEmpty()) {
			return new VisibleKwamiState(normalKwamis, sadKwamis);
		}

		AABB searchArea = player.m_20191_().m_82400_(KWAMI_STATE_SEARCH_RADIUS);
		for (LivingEntity entity : player.m_9236_().m_6443_(
				LivingEntity.class,
				searchArea,
				candidate -> candidate.m_6084_() && candidate.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
		)) {
			// An entity type with no registry key cannot be mapped to a kwami, so it is skipped.
			ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
			if (entityType == null) {
				continue;
			}

			ResourceLocation kwamiType = KwamiBond.normalizeKwamiType(entityType);
			// This is a full equality check on the normalized location, so the relevant set must
			// hold normalized types.
			if (!relevantKwamiTypes.contains(kwamiType)) {
				continue;
			}

			// The sad check uses the raw entity type before normalization, since the sad ids
			// listed in isSadKwamiEntity are told apart by their own names.
			if (isSadKwamiEntity(entityType)) {
				sadKwamis.add(kwamiType);
			} else {
				normalKwamis.add(kwamiType);
			}
		}

		return new VisibleKwamiState(normalKwamis, sadKwamis);
	}

	/**
	 * Normal sightings are applied before sad ones; both only clear flags, so the order does not
	 * change the final values.
	 */
	private static boolean markVisibleKwamisOut(NastyasMiracleStonesModModVariables.PlayerVariables variables, VisibleKwamiState visibleKwamis) {
		boolean changed = false;
		for (ResourceLocation kwamiType : visibleKwamis.normalKwamis()) {
			changed |= markVisibleKwamiOut(variables, kwamiType, false);
		}
		for (ResourceLocation kwamiType : visibleKwamis.sadKwamis()) {
			changed |= markVisibleKwamiOut(variables, kwamiType, true);
		}
		return changed;
	}

	/**
	 * Walks one Curios stacks handler through its getStacks, getSlots and getStackInSlot methods.
	 * A slot count of zero adds nothing, and any reflective exception propagates to the catch in
	 * findWornKwamiTypes.
	 */
	private static void addWornKwamiTypesFromHandler(Set<ResourceLocation> kwamiTypes, Object stacksHandler) throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);

		int slots = (Integer) getSlots.invoke(stacks);
		for (int slot = 0; slot < slots; slot++) {
			// Empty slots or items with no kwami return null from the lookup and are skipped.
			ResourceLocation kwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous((ItemStack) getStackInSlot.invoke(stacks, slot));
			if (kwamiType != null) {
				kwamiTypes.add(KwamiBond.normalizeKwamiType(kwamiType));
			}
		}
	}

	/**
	 * Accepts either a LazyOptional or a plain Optional result; anything else, including null,
	 * becomes empty.
	 */
	private static Optional<?> resolveCuriosInventory(Object inventoryResult) {
		if (inventoryResult instanceof LazyOptional<?> lazyOptional) {
			return lazyOptional.resolve();
		}
		if (inventoryResult instanceof Optional<?> optional) {
			return optional;
		}
		return Optional.empty();
	}

	private static Method accessibleMethod(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		// getMethod finds only public methods, inherited ones included, and setAccessible lets a
		// public method declared on a non-public class be invoked.
		Method method = target.getClass().getMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	private static boolean markEquippedVariable(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType) {
		// Only the primary flag of each kwami is set, for example bee_equiped and not
		// bee_miraculous_active_equiped; luuna and unknown types return false. The switch reads
		// m_135815_() alone, so callers should pass normalized types.
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> setIfNeeded(variables.ladybug_miraculous_equiped, value -> variables.ladybug_miraculous_equiped = value);
			case "plagg" -> setIfNeeded(variables.cat_mirac_equiped, value -> variables.cat_mirac_equiped = value);
			case "nooroo" -> setIfNeeded(variables.butterfly_miraculous_equiped, value -> variables.butterfly_miraculous_equiped = value);
			case "trixx" -> setIfNeeded(variables.fox_equiped, value -> variables.fox_equiped = value);
			case "pollen" -> setIfNeeded(variables.bee_equiped, value -> variables.bee_equiped = value);
			case "wayzz" -> setIfNeeded(variables.turtle_equiped, value -> variables.turtle_equiped = value);
			case "duusu" -> setIfNeeded(variables.peacock_equiped, value -> variables.peacock_equiped = value);
			case "mei_shi" -> setIfNeeded(variables.meishi_camo_equiped, value -> variables.meishi_camo_equiped = value);
			case "croaak" -> setIfNeeded(variables.toad_mirac_equiped, value -> variables.toad_mirac_equiped = value);
			case "sass" -> setIfNeeded(variables.snake_camo_equiped, value -> variables.snake_camo_equiped = value);
			default -> false;
		};
	}

	private static boolean markHideVariableFalse(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType, boolean sad) {
		// Only seven kwamis have hide flags handled here; any other type returns false and changes
		// nothing.
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> sad
					? clearIfNeeded(variables.Tikki_Sad_Hide, value -> variables.Tikki_Sad_Hide = value)
					: clearIfNeeded(variables.Tikki_Hide, value -> variables.Tikki_Hide = value);
			case "plagg" -> sad
					? clearIfNeeded(variables.Plagg_sad_hide, value -> variables.Plagg_sad_hide = value)
					: clearIfNeeded(variables.Plagg_hide, value -> variables.Plagg_hide = value);
			case "nooroo" -> sad
					? clearIfNeeded(variables.Nooroo_Sad_Hide, value -> variables.Nooroo_Sad_Hide = value)
					: clearIfNeeded(variables.Nooroo_Hide, value -> variables.Nooroo_Hide = value);
			case "trixx" -> sad
					? clearIfNeeded(variables.sad_trixx_hide, value -> variables.sad_trixx_hide = value)
					: clearIfNeeded(variables.Trixx_hide, value -> variables.Trixx_hide = value);
			case "pollen" -> sad
					? clearIfNeeded(variables.pollen_sad_hide, value -> variables.pollen_sad_hide = value)
					: clearIfNeeded(variables.pollen_hide, value -> variables.pollen_hide = value);
			case "wayzz" -> sad
					? clearIfNeeded(variables.wayss_sad_hide, value -> variables.wayss_sad_hide = value)
					: clearIfNeeded(variables.wayzz_hide, value -> variables.wayzz_hide = value);
			case "duusu" -> sad
					? clearIfNeeded(variables.duusu_sad_hide, value -> variables.duusu_sad_hide = value)
					: clearIfNeeded(variables.dusuu_hode, value -> variables.dusuu_hode = value);
			default -> false;
		};
	}

	private static boolean markVisibleKwamiOut(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType, boolean sad) {
		// Example: a normal Tikki seen with Tikki_Sad_Hide true clears that flag as well, while a
		// sad Tikki leaves Tikki_Hide as it is.
		if (sad) {
			return markHideVariableFalse(variables, kwamiType, true);
		}

		boolean changed = markHideVariableFalse(variables, kwamiType, false);
		changed |= markHideVariableFalse(variables, kwamiType, true);
		return changed;
	}

	/**
	 * Reports true only when the flag flips from false to true.
	 */
	private static boolean setIfNeeded(boolean currentValue, BooleanSetter setter) {
		if (currentValue) {
			return false;
		}
		setter.set(true);
		return true;
	}

	private static boolean clearIfNeeded(boolean currentValue, BooleanSetter setter) {
		if (!currentValue) {
			return false;
		}
		setter.set(false);
		return true;
	}

	private static boolean isSadKwamiEntity(ResourceLocation entityType) {
		// Sad ids mix prefix and suffix forms, so they are matched against this exact list of raw
		// paths, not a pattern.
		return switch (entityType.m_135815_()) {
			case "tikki_sad", "plagg_sad", "nooroo_sad", "duusu_sad", "sad_pollen", "sad_trixx", "wayzz_sad",
					"luuna_sad", "sad_mei_shi", "croaak_sad", "sass_sad" -> true;
			default -> false;
		};
	}

	private static String mainMiraculousName(ResourceLocation kwamiType) {
		// Unlike the flag helpers, this includes luuna as "wolf"; unknown types give "", which
		// callers treat as having no main miraculous.
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "ladybug";
			case "plagg" -> "cat";
			case "nooroo" -> "butterfly";
			case "trixx" -> "fox";
			case "pollen" -> "bee";
			case "wayzz" -> "turtle";
			case "duusu" -> "peacock";
			case "luuna" -> "wolf";
			case "mei_shi" -> "lion";
			case "croaak" -> "toad";
			case "sass" -> "snake";
			default -> "";
		};
	}

	/**
	 * Lets a shared helper write a specific capability field through a lambda, since Java cannot
	 * pass a field by reference.
	 */
	@FunctionalInterface
	private interface BooleanSetter {
		void set(boolean value);
	}

	/**
	 * Pairs the normal and sad kwami types found in one scan so both sets can be returned
	 * together.
	 */
	private record VisibleKwamiState(Set<ResourceLocation> normalKwamis, Set<ResourceLocation> sadKwamis) {
	}
}
