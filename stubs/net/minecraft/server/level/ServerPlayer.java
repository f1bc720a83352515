// Stand-in for Minecraft 1.20.1's ServerPlayer (plain stand-in: the host's player, with helpers for the clicks a client would send).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;


import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

public class ServerPlayer extends Player {
    /** The game modes a stand-in player can be in. */
    public enum GameModeStandIn {
        SURVIVAL,
        CREATIVE,
        ADVENTURE,
        SPECTATOR
    }

    /** server */
    public final MinecraftServer f_8924_;
    /** containerCounter */
    public int f_8940_;
    /** Stand-in only: every chat/system message this player received, in order. */
    public final List<Component> receivedMessages = new ArrayList<>();
    /** Stand-in only: every action-bar (overlay) message this player received, in order. */
    public final List<Component> receivedActionBarMessages = new ArrayList<>();
    private GameModeStandIn gameMode = GameModeStandIn.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
    }

    // ----- level and server -----

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** createCommandSourceStack */
    public CommandSourceStack m_20203_() {
        return CommandSourceStack.forPlayer(this);
    }

    // ----- game mode -----

    /** Stand-in helper: sets the game mode (creative also sets instabuild, as the game does). */
    public void setGameModeStandIn(GameModeStandIn mode) {
        this.gameMode = mode;
        m_150110_().f_35937_ = mode == GameModeStandIn.CREATIVE;
        m_150110_().f_35934_ = mode == GameModeStandIn.CREATIVE || mode == GameModeStandIn.SPECTATOR;
        m_150110_().f_35936_ = m_150110_().f_35934_;
        m_150110_().f_35938_ = mode == GameModeStandIn.SURVIVAL || mode == GameModeStandIn.CREATIVE;
    }

    /** Stand-in helper: the current game mode. */
    public GameModeStandIn getGameModeStandIn() {
        return gameMode;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameModeStandIn.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameModeStandIn.CREATIVE;
    }

    // ----- messages -----

    /** sendSystemMessage: recorded in receivedMessages. */
    @Override
    public void m_213846_(Component message) {
        m_240418_(message, false);
    }

    /** sendSystemMessage(message, overlay): overlay messages go to receivedActionBarMessages. */
    public void m_240418_(Component message, boolean overlay) {
        if (overlay) receivedActionBarMessages.add(message);
        else receivedMessages.add(message);
    }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) {
        m_240418_(message, actionBar);
    }

    /** Stand-in helper: the received chat lines as plain strings. */
    public List<String> receivedStringsStandIn() {
        List<String> out = new ArrayList<>();
        for (Component message : receivedMessages) out.add(message.getString());
        return out;
    }

    // ----- moving between levels -----

    /**
     * teleportTo(level, x, y, z, yRot, xRot): within the same level a move; to another level the
     * player leaves this one, joins that one and PlayerChangedDimensionEvent is fired.
     */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        m_6915_();
        ServerLevel from = m_284548_();
        if (target == from) {
            m_7678_(x, y, z, yRot, xRot);
            m_5616_(yRot);
            return;
        }
        ResourceKey<Level> fromKey = from.m_46472_();
        from.standInRemoveEntity(this);
        m_7678_(x, y, z, yRot, xRot);
        m_5616_(yRot);
        m_284535_(target);
        target.m_8622_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, target.m_46472_()));
    }

    /** restoreFrom: a respawned player takes over the old one's data (all of it when keepEverything). */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        if (keepEverything || f_8924_.m_129900_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) {
            m_150109_().m_36006_(old.m_150109_());
        }
        if (keepEverything) {
            m_21153_(old.m_21223_());
        }
        this.gameMode = old.gameMode;
        m_150110_().f_35937_ = old.m_150110_().f_35937_;
        m_150110_().f_35934_ = old.m_150110_().f_35934_;
        m_150110_().f_35936_ = old.m_150110_().f_35936_;
        m_150110_().f_35938_ = old.m_150110_().f_35938_;
        receivedMessages.addAll(old.receivedMessages);
        receivedActionBarMessages.addAll(old.receivedActionBarMessages);
        CompoundTag oldData = old.getPersistentData();
        if (oldData.m_128441_("PlayerPersisted")) getPersistentData().m_128365_("PlayerPersisted", oldData.m_128423_("PlayerPersisted"));
    }

    // ----- menus -----

    /** nextContainerCounter */
    public void m_9217_() {
        this.f_8940_ = this.f_8940_ % 100 + 1;
    }

    /** initMenu */
    public void m_143399_(AbstractContainerMenu menu) {
    }

    /**
     * openMenu: closes an open menu, makes the provider's menu with the next container id, makes it
     * the open one and fires PlayerContainerEvent.Open. (The client side is Forge's NetworkHooks.)
     */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(f_8940_, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        m_143399_(menu);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(f_8940_);
    }

    /** closeContainer: PlayerContainerEvent.Close, the menu's removed(), back to the inventory menu. */
    @Override
    public void m_6915_() {
        if (f_36096_ == null || f_36096_ == f_36095_) {
            f_36096_ = f_36095_;
            return;
        }
        AbstractContainerMenu menu = f_36096_;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
        menu.m_6877_(this);
        f_36096_ = f_36095_;
    }

    // ----- what a client's clicks do on the server (stand-in helpers for tests and the example) -----

    /**
     * Stand-in helper: right-click with the item in a hand at nothing (ServerPlayerGameMode.useItem
     * with Forge's RightClickItem first): a cancelled event gives its cancellation result; otherwise
     * Item.use runs and the hand takes the result stack.
     */
    public InteractionResult useItemStandIn(InteractionHand hand) {
        if (m_5833_()) return InteractionResult.PASS;
        ItemStack stack = m_21120_(hand);
        if (m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(this, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        if (stack.m_41619_()) return InteractionResult.PASS;
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> holder = stack.m_41682_(m_9236_(), this, hand);
        ItemStack result = holder.m_19095_();
        if (result == stack && result.m_41613_() == count) return holder.m_19089_();
        if (holder.m_19089_() == InteractionResult.FAIL) return holder.m_19089_();
        if (result != stack) m_21008_(hand, result);
        if (m_7500_() && result != null && !result.m_41619_()) result.m_41764_(count);
        if (result == null || result.m_41619_()) m_21008_(hand, ItemStack.f_41583_);
        return holder.m_19089_();
    }

    /**
     * Stand-in helper: right-click on a block face with a hand (ServerPlayerGameMode.useItemOn with
     * Forge's RightClickBlock): the block's use unless denied (or sneaking with an item), then the
     * item's useOn.
     */
    public InteractionResult useItemOnStandIn(BlockPos pos, Direction face, InteractionHand hand) {
        Vec3 hit = new Vec3(pos.m_123341_() + 0.5D + face.m_122429_() * 0.5D, pos.m_123342_() + 0.5D + face.m_122430_() * 0.5D, pos.m_123343_() + 0.5D + face.m_122431_() * 0.5D);
        BlockHitResult hitResult = new BlockHitResult(hit, face, pos, false);
        if (m_5833_()) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(this, hand, pos, hitResult);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        ItemStack stack = m_21120_(hand);
        boolean holding = !m_21205_().m_41619_() || !m_21206_().m_41619_();
        boolean bypass = m_6144_() && holding;
        if (event.getUseBlock() == Event.Result.ALLOW || (event.getUseBlock() != Event.Result.DENY && !bypass)) {
            BlockState state = m_9236_().m_8055_(pos);
            InteractionResult used = state.m_60664_(m_9236_(), this, hand, hitResult);
            if (used.m_19077_()) return used;
        }
        if (event.getUseItem() == Event.Result.ALLOW || (!stack.m_41619_() && event.getUseItem() != Event.Result.DENY)) {
            if (m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
            int count = stack.m_41613_();
            InteractionResult result = stack.m_41661_(new UseOnContext(this, hand, hitResult));
            if (m_7500_()) stack.m_41764_(count);
            return result;
        }
        return InteractionResult.PASS;
    }

    /**
     * Stand-in helper: right-click on an entity with a hand, as the client sends it: first the
     * precise click (Forge's EntityInteractSpecific, then Entity.interactAt), and unless the
     * entity's own interactAt consumed the click, the plain one (EntityInteract, Entity.interact,
     * then the held item's interactLivingEntity). A listener cancelling the precise click on the
     * server does not stop the client sending the plain one.
     */
    public InteractionResult interactOnStandIn(Entity target, InteractionHand hand) {
        if (m_5833_()) return InteractionResult.PASS;
        Vec3 local = new Vec3(0.0D, target.m_20206_() * 0.5D, 0.0D);
        PlayerInteractEvent.EntityInteractSpecific specific = new PlayerInteractEvent.EntityInteractSpecific(this, hand, target, local);
        if (!MinecraftForge.EVENT_BUS.post(specific)) {
            InteractionResult at = target.m_7111_(this, local, hand);
            if (at.m_19077_()) return at;
        }

        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        ItemStack stack = m_21120_(hand);
        ItemStack copy = stack.m_41777_();
        InteractionResult result = target.m_6096_(this, hand);
        if (result.m_19077_()) {
            if (m_7500_() && stack == m_21120_(hand) && stack.m_41613_() < copy.m_41613_()) stack.m_41764_(copy.m_41613_());
            return result;
        }
        if (!stack.m_41619_() && target instanceof LivingEntity living) {
            ItemStack used = m_7500_() ? copy : stack;
            InteractionResult itemResult = used.m_41647_(this, living, hand);
            if (itemResult.m_19077_()) {
                if (used.m_41619_() && !m_7500_()) m_21008_(hand, ItemStack.f_41583_);
                return itemResult;
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * Stand-in helper: a right-click as the client makes it (pressed and let go): each hand in turn
     * (main, then off) on the entity, the block face, or nothing, stopping at the first click that
     * consumes the action. An item use that was started (eating) is released at once; to hold the
     * button, call useItemStandIn and tick.
     */
    public InteractionResult rightClickStandIn(Entity entity, BlockPos pos, Direction face) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (entity != null) {
                InteractionResult result = interactOnStandIn(entity, hand);
                if (result.m_19077_()) return result;
            } else if (pos != null) {
                InteractionResult result = useItemOnStandIn(pos, face == null ? Direction.UP : face, hand);
                if (result.m_19077_() || result == InteractionResult.FAIL) return result;
            }
            if (!m_21120_(hand).m_41619_()) {
                InteractionResult result = useItemStandIn(hand);
                if (result.m_19077_()) {
                    if (m_6117_()) m_21253_();
                    return result;
                }
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * Stand-in helper: left-click on an entity (Player.attack with Forge's AttackEntityEvent): unless
     * the event is cancelled, a living target takes 1 damage. Returns false when cancelled.
     */
    public boolean attackStandIn(Entity target) {
        if (m_5833_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return false;
        if (target instanceof LivingEntity && target != this) target.m_6469_(m_269291_().m_269075_(this), 1.0F);
        return true;
    }

    /**
     * drop(all) (the Q key; ServerPlayer.drop(boolean)): takes one (or all) of the selected stack and
     * tosses it the way Forge does: the item entity is made, ItemTossEvent is fired, and unless it is
     * cancelled the item joins the level. Returns the item entity or null.
     */
    public ItemEntity m_182294_(boolean all) {
        ItemStack selected = m_150109_().m_36056_();
        if (selected.m_41619_()) return null;
        ItemStack tossed = m_150109_().m_7407_(m_150109_().f_35977_, all ? selected.m_41613_() : 1);
        return tossStandIn(tossed);
    }

    /** Stand-in helper (Forge's onPlayerTossEvent): throws the stack, firing ItemTossEvent; null if cancelled. */
    public ItemEntity tossStandIn(ItemStack stack) {
        List<ItemEntity> captured = new ArrayList<>();
        List<ItemEntity> old = captureDrops(captured);
        ItemEntity item = m_7197_(stack, false, true);
        captureDrops(old);
        if (item == null) return null;
        ItemTossEvent event = new ItemTossEvent(item, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return null;
        m_9236_().m_7967_(event.getEntity());
        return event.getEntity();
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + m_36316_().getName() + "]";
    }
}
