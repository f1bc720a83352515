// Stand-in for Minecraft 1.20.1's Minecraft client (plain: the one in-JVM client's state, screen switching, input and tick).
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;

public class Minecraft {
    /** Screen size given to every screen's init. */
    public static final int SCREEN_WIDTH = 320;
    public static final int SCREEN_HEIGHT = 240;

    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Options f_91066_;
    public final Font f_91062_ = new Font();
    private Entity cameraEntity;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final Camera camera = new Camera();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    /** Stand-in only: client ticks run so far. */
    public int clientTicks;

    private Minecraft(Options options) {
        this.f_91066_ = options;
    }

    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft(new Options());
        }
        return instance;
    }

    /** Stand-in only: drops the client state (player, level, screen, camera); the key mappings are kept but released. */
    public static synchronized void reset() {
        Options options = instance == null ? new Options() : instance.f_91066_;
        instance = new Minecraft(options);
        KeyMapping.resetAll();
    }

    /**
     * Stand-in only, called by the host when the first player joins: the client's player becomes a
     * LocalPlayer mirroring that ServerPlayer, and the client level a view of that player's level.
     */
    public void linkPlayer(ServerPlayer serverPlayer) {
        this.f_91073_ = new ClientLevel(this, serverPlayer);
        this.f_91074_ = new LocalPlayer(this, f_91073_, serverPlayer);
        this.cameraEntity = f_91074_;
    }

    /** Stand-in only: disconnects the client (no player, no level, no screen). */
    public void unlinkPlayer() {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = null;
        f_91074_ = null;
        f_91073_ = null;
        cameraEntity = null;
    }

    /** Stand-in only: the ServerPlayer the local player mirrors, or null. */
    public ServerPlayer linkedServerPlayer() {
        return f_91074_ == null ? null : f_91074_.serverPlayer();
    }

    /**
     * Stand-in only, for the host: the server closed this player's container (Minecraft's close
     * packet). When the player is the linked one, its open container screen closes on the client.
     */
    public void containerClosedByServer(ServerPlayer serverPlayer) {
        if (f_91074_ == null || f_91074_.serverPlayer() != serverPlayer) {
            return;
        }
        f_91074_.f_36096_ = f_91074_.f_36095_;
        if (f_91080_ instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) {
            m_91152_(null);
        }
    }

    /** Opens a screen (null closes the current one), firing Forge's ScreenEvent.Opening/Closing. */
    public void m_91152_(Screen screen) {
        Screen old = this.f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) {
                return;
            }
            screen = opening.getNewScreen();
        }
        if (old != null && screen != old) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            KeyMapping.m_90847_();
            screen.m_6575_(this, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** Stand-in only: the camera, placed at the camera entity's eyes. */
    public Camera camera() {
        return camera.setup(cameraEntity);
    }

    /**
     * One client tick (the host calls it once per server tick): ClientTickEvent START, the screen's
     * tick, the vanilla key bindings when no screen is open, then ClientTickEvent END.
     */
    public void m_91398_() {
        if (f_91074_ != null) {
            f_91074_.syncFromServer();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        if (f_91080_ == null && f_91074_ != null) {
            handleKeybinds();
        }
        clientTicks++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Stand-in only: same as m_91398_. */
    public void tick() {
        m_91398_();
    }

    /** The inventory key opens the player's inventory; attack and use clicks fire Forge's interaction event. */
    private void handleKeybinds() {
        while (f_91066_.f_92092_.m_90859_()) {
            m_91152_(new InventoryScreen(f_91074_));
            if (f_91080_ != null) {
                return;
            }
        }
        while (f_91066_.f_92096_.m_90859_()) {
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND));
        }
        while (f_91066_.f_92095_.m_90859_()) {
            for (InteractionHand hand : InteractionHand.values()) {
                if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand))) {
                    break;
                }
            }
        }
    }

    /**
     * Stand-in only: a key press (GLFW action 1). With no screen open the mapping is held and gets a
     * click; with a screen open the screen gets keyPressed. Then Forge's InputEvent.Key fires.
     * The attack, use and pick-block mappings are mouse buttons: they get the click only.
     */
    public void pressKey(KeyMapping mapping) {
        if (mapping == f_91066_.f_92095_ || mapping == f_91066_.f_92096_ || mapping == f_91066_.f_92097_) {
            // Mouse-button mappings: a click in the world (no keyboard event).
            if (f_91080_ == null) {
                mapping.press();
            }
            return;
        }
        if (f_91080_ == null) {
            mapping.press();
        } else {
            f_91080_.m_7933_(mapping.getKeyCode(), 0, 0);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(mapping.getKeyCode(), 0, 1, 0));
    }

    /** Stand-in only: a key release (GLFW action 0), then Forge's InputEvent.Key. */
    public void releaseKey(KeyMapping mapping) {
        mapping.release();
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(mapping.getKeyCode(), 0, 0, 0));
    }

    /**
     * Stand-in only: a mouse click on the open screen: ScreenEvent.MouseButtonPressed.Pre, the screen's
     * mouseClicked unless cancelled, then .Post with the result. Returns whether the screen handled it.
     */
    public boolean clickMouse(double mouseX, double mouseY, int button) {
        Screen screen = f_91080_;
        if (screen == null) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button))) {
            return true;
        }
        boolean handled = screen.m_6375_(mouseX, mouseY, button);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(screen, mouseX, mouseY, button, handled));
        return handled;
    }

    /**
     * Stand-in only: renders the open screen into a recording GuiGraphics: ScreenEvent.Render.Pre, the
     * screen's render unless cancelled, then ScreenEvent.Render.Post. Returns the graphics (null without a screen).
     */
    public GuiGraphics renderScreen(int mouseX, int mouseY, float partialTick) {
        Screen screen = f_91080_;
        if (screen == null) {
            return null;
        }
        GuiGraphics graphics = new GuiGraphics();
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partialTick))) {
            screen.m_88315_(graphics, mouseX, mouseY, partialTick);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
        }
        return graphics;
    }

    /**
     * Stand-in only: one frame of the world: Forge's RenderLevelStageEvent for each stage, with the
     * camera at the camera entity's eyes and a fresh PoseStack per stage. Nothing is drawn.
     */
    public void renderLevel(float partialTick) {
        if (f_91073_ == null) {
            return;
        }
        Camera frameCamera = camera();
        RenderLevelStageEvent.Stage[] stages = {RenderLevelStageEvent.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_ENTITIES, RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
                RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_WEATHER, RenderLevelStageEvent.Stage.AFTER_LEVEL};
        for (RenderLevelStageEvent.Stage stage : stages) {
            PoseStack poseStack = new PoseStack();
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, levelRenderer, poseStack, new Matrix4f(), clientTicks, partialTick, frameCamera));
            if (!poseStack.m_85851_()) {
                throw new IllegalStateException("Pose stack not empty after render stage " + stage);
            }
        }
    }

    /** Stand-in only: renderScreen with the mouse at 0,0 and partial tick 0. */
    public GuiGraphics renderScreen() {
        return renderScreen(0, 0, 0.0F);
    }
}
