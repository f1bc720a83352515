// Stand-in for Minecraft 1.20.1's Abilities (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.entity.player;

public class Abilities {
    /** invulnerable, flying, mayfly, instabuild, mayBuild */
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;
}
