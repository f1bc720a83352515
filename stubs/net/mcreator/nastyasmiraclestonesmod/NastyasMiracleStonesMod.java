// Stand-in for Nastya's Miracle Stones' mod class: loads the registries and the player-variables capability.
package net.mcreator.nastyasmiraclestonesmod;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlockEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlocks;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModMobEffects;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;

public class NastyasMiracleStonesMod {
    public static final String MODID = "nastyas_miracle_stones_mod";

    private NastyasMiracleStonesMod() {
    }

    /**
     * Stand-in helper: registers every block, block entity, entity type, item, mob effect and game rule
     * under nastyas_miracle_stones_mod and puts the player-variables listener on the Forge bus.
     * Safe to call more than once; the host (loader or server) calls it before players join.
     */
    public static void init() {
        touch(NastyasMiracleStonesModModBlocks.REGISTRY);
        touch(NastyasMiracleStonesModModBlockEntities.REGISTRY);
        touch(NastyasMiracleStonesModModEntities.REGISTRY);
        touch(NastyasMiracleStonesModModItems.REGISTRY);
        touch(NastyasMiracleStonesModModMobEffects.REGISTRY);
        touch(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
        NastyasMiracleStonesModModVariables.init();
    }

    private static void touch(Object loaded) {
        if (loaded == null) throw new IllegalStateException("Nastya stand-in registry not loaded");
    }
}
