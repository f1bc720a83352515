/*
 * Checks the coloured dust that moving kwamis leave on the client. Each test spawns kwamis through
 * KwamiTestHost, gives some of them a move order 10 blocks east, and ticks the host. It then reads
 * the dust colours from the particles recorded on the client level.
 */
package com.beldebex.kwami;

import com.beldebex.KwamiTestHost;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class KwamiTrailTest {
    private KwamiTestHost host;

    @BeforeEach
    void start() {
        host = KwamiTestHost.start();
    }

    /** Spawns the kwami and sends it flying 10 blocks east of where it is. */
    private Mob fly(EntityType<? extends Mob> type, double dx) {
        Mob kwami = host.spawn(type, dx);
        kwami.m_20242_(true);
        // The move target is 10 blocks along +x from the current position at speed 1.0, with y and
        // z unchanged.
        kwami.m_21573_().m_26519_(kwami.m_20185_() + 10.0D, kwami.m_20186_(), kwami.m_20189_(), 1.0D);
        return kwami;
    }

    /** The colours of the dust the client has added, in order. */
    private static List<Vector3f> clientDust() {
        // This reads the client level's list directly, so particles from earlier ticks and earlier
        // kwamis stay in it until the list is cleared.
        return Minecraft.m_91087_().f_91073_.standInParticles.stream()
                .map(Level.StandInParticle::options)
                .filter(DustParticleOptions.class::isInstance)
                .map(options -> ((DustParticleOptions) options).m_252837_())
                .toList();
    }

    @Test
    void luunaMeiShiCroaakAndSassLeaveDustOfTheirColourWhileTheyMove() {
        fly(NastyasMiracleStonesModModEntities.LUUNA.get(), 2.0D);
        host.tick(2);
        // distinct() collapses the many particles from two ticks into a list of colours, and that
        // list must hold Luuna's colour and nothing else.
        assertEquals(List.of(new Vector3f(0.16F, 0.72F, 1.0F)), clientDust().stream().distinct().toList());

        fly(NastyasMiracleStonesModModEntities.MEI_SHI.get(), -2.0D);
        fly(NastyasMiracleStonesModModEntities.CROAAK.get(), 3.0D);
        fly(NastyasMiracleStonesModModEntities.SASS.get(), 4.0D);
        // Luuna's earlier dust is cleared, but Luuna keeps flying and adds more, so the check
        // below uses containsAll rather than equality.
        Minecraft.m_91087_().f_91073_.standInParticles.clear();
        host.tick(2);
        assertTrue(clientDust().containsAll(List.of(new Vector3f(0.22F, 0.95F, 0.78F), new Vector3f(0.47F, 0.58F, 0.28F),
                new Vector3f(0.20F, 0.92F, 0.55F))));
    }

    @Test
    void stillInvisibleAndOtherKwamisLeaveNoDust() {
        // Luuna gets the same m_20242_(true) call that fly gives but no move order, SASS gets
        // m_6842_(true), and Tikki is given a move order, so four ticks must still add no dust at
        // all.
        host.spawn(NastyasMiracleStonesModModEntities.LUUNA.get(), 2.0D).m_20242_(true);
        fly(NastyasMiracleStonesModModEntities.SASS.get(), 3.0D).m_6842_(true);
        fly(NastyasMiracleStonesModModEntities.TIKKI.get(), 4.0D);
        host.tick(4);
        assertEquals(List.of(), clientDust());
    }
}
