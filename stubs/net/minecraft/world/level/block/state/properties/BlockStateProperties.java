// Stand-in for Minecraft 1.20.1's BlockStateProperties (plain stand-in: only the properties the stand-in blocks use).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    /** FACING */
    public static final DirectionProperty f_61372_ = DirectionProperty.m_156018_("facing");
    /** HORIZONTAL_FACING */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_61549_("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /** OPEN */
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");
    /** HANGING */
    public static final BooleanProperty f_61435_ = BooleanProperty.m_61465_("hanging");
    /** WATERLOGGED */
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
    /** UP */
    public static final BooleanProperty f_61366_ = BooleanProperty.m_61465_("up");
    /** NORTH */
    public static final BooleanProperty f_61368_ = BooleanProperty.m_61465_("north");
    /** EAST */
    public static final BooleanProperty f_61369_ = BooleanProperty.m_61465_("east");
    /** SOUTH */
    public static final BooleanProperty f_61370_ = BooleanProperty.m_61465_("south");
    /** WEST */
    public static final BooleanProperty f_61371_ = BooleanProperty.m_61465_("west");
    /** PERSISTENT */
    public static final BooleanProperty f_61447_ = BooleanProperty.m_61465_("persistent");
    /** DISTANCE (leaves) */
    public static final IntegerProperty f_61414_ = IntegerProperty.m_61631_("distance", 1, 7);
}
