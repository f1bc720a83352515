// Stand-in for Minecraft 1.20.1's DirectionProperty (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Collection<Direction> values) {
        super(name, Direction.class, values);
    }

    /** create (all six directions) */
    public static DirectionProperty m_156018_(String name) {
        return new DirectionProperty(name, Arrays.asList(Direction.values()));
    }

    /** create (given directions) */
    public static DirectionProperty m_61549_(String name, Direction... values) {
        return new DirectionProperty(name, Arrays.asList(values));
    }
}
