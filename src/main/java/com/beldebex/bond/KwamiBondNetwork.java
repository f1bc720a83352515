/*
 * Sets up one network channel for the kwami features and the helper methods that send each message
 * over it. Helpers that take a ServerPlayer or entity run on the server and push packets to
 * clients. The sendX helpers with no player argument call sendToServer, so they are meant to be
 * called on the client. register must run before any send, because a packet class can only be sent
 * once it is bound to an id and codec on CHANNEL. Both sides must register the same classes in the
 * same order, since ids come from the shared counter messageId. Each handler runs on the main
 * thread through consumerMainThread.
 */
package com.beldebex.bond;

import com.beldebex.ancient.AncientKwamiAttackPacket;
import com.beldebex.ancient.AncientKwamiInputPacket;
import com.beldebex.ancient.AncientKwamiUsePacket;
import com.beldebex.ancient.OpenAncientKwamiInventoryPacket;
import com.beldebex.ancient.StopAncientKwamiControlPacket;
import com.beldebex.ancient.SyncAncientKwamiControlPacket;
import com.beldebex.guide.OpenKwamiGuidePacket;
import com.beldebex.haywire.StartKwamiHaywirePacket;
import com.beldebex.kwagatama.OpenKwagatamaMenuPacket;
import com.beldebex.kwagatama.ReturnMiraculousPacket;
import com.beldebex.kwagatama.ReturnMiraculousToPlayerPacket;
import com.beldebex.kwagatama.SendMiraculousToPlayerPacket;
import com.beldebex.quiz.AnswerKwamiQuizPacket;
import com.beldebex.quiz.CloseKwamiQuizPacket;
import com.beldebex.quiz.OpenKwamiQuizPacket;
import com.beldebex.quiz.StartKwamiQuizPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class KwamiBondNetwork {
    /**
     * Sent to the peer during the handshake and compared with equals by both acceptance
     * predicates, so changing it cuts off peers that still report the old value.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Incremented after each registration, so the first registered packet gets id 0 and each later
     * one gets the next integer.
     */
    private static int messageId = 0;
    /**
     * The channel id is kwami_plus:main. The second and third lambdas accept the client's and the
     * server's reported version, and each passes only for the exact string "1". A peer reporting
     * anything else, or null, fails equals and is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("kwami_plus", "main"), () -> PROTOCOL_VERSION, version -> PROTOCOL_VERSION.equals(version), version -> PROTOCOL_VERSION.equals(version));

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private KwamiBondNetwork() {}

    /**
     * Ids are handed out in call order: SyncKwamiBondPacket gets 0 and StartKwamiHaywirePacket
     * gets 22, for 23 messages in all. Reordering, inserting or removing a line shifts every later
     * id. Client and server must then be updated together or their messages decode as the wrong
     * class. The direction on each line fixes which side may receive that packet.
     */
    public static void register() {
        // encoder and decoder must write and read fields in the same order, or the payload is
        // misread on arrival.
        CHANNEL.messageBuilder(SyncKwamiBondPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT).encoder(SyncKwamiBondPacket::encode).decoder(SyncKwamiBondPacket::decode).consumerMainThread(SyncKwamiBondPacket::handle).add();
        CHANNEL.messageBuilder(SyncKwamiPerchPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT).encoder(SyncKwamiPerchPacket::encode).decoder(SyncKwamiPerchPacket::decode).consumerMainThread(SyncKwamiPerchPacket::handle).add();
        CHANNEL.messageBuilder(SyncKwamiHeldItemPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT).encoder(SyncKwamiHeldItemPacket::encode).decoder(SyncKwamiHeldItemPacket::decode).consumerMainThread(SyncKwamiHeldItemPacket::handle).add();
        CHANNEL.messageBuilder(OpenKwamiBehaviorMenuPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT).encoder(OpenKwamiBehaviorMenuPacket::encode).decoder(OpenKwamiBehaviorMenuPacket::decode).consumerMainThread(OpenKwamiBehaviorMenuPacket::handle).add();
        // First client-to-server message; registration order mixes both directions, so position in
        // this list, not direction, decides the id.
        CHANNEL.messageBuilder(UpdateKwamiBehaviorPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(UpdateKwamiBehaviorPacket::encode).decoder(UpdateKwamiBehaviorPacket::decode).consumerMainThread(UpdateKwamiBehaviorPacket::handle).add();
        CHANNEL.messageBuilder(ToggleKwamiFreezePacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(ToggleKwamiFreezePacket::encode).decoder(ToggleKwamiFreezePacket::decode).consumerMainThread(ToggleKwamiFreezePacket::handle).add();
        CHANNEL.messageBuilder(RecoverMissingKwamiPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(RecoverMissingKwamiPacket::encode).decoder(RecoverMissingKwamiPacket::decode).consumerMainThread(RecoverMissingKwamiPacket::handle).add();
        CHANNEL.messageBuilder(OpenKwagatamaMenuPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT).encoder(OpenKwagatamaMenuPacket::encode).decoder(OpenKwagatamaMenuPacket::decode).consumerMainThread(OpenKwagatamaMenuPacket::handle).add();
        CHANNEL.messageBuilder(ReturnMiraculousPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(ReturnMiraculousPacket::encode).decoder(ReturnMiraculousPacket::decode).consumerMainThread(ReturnMiraculousPacket::handle).add();
        CHANNEL.messageBuilder(ReturnMiraculousToPlayerPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(ReturnMiraculousToPlayerPacket::encode).decoder(ReturnMiraculousToPlayerPacket::decode).consumerMainThread(ReturnMiraculousToPlayerPacket::handle).add();
        CHANNEL.messageBuilder(SendMiraculousToPlayerPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(SendMiraculousToPlayerPacket::encode).decoder(SendMiraculousToPlayerPacket::decode).consumerMainThread(SendMiraculousToPlayerPacket::handle).add();
        CHANNEL.messageBuilder(OpenKwamiGuidePacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT).encoder(OpenKwamiGuidePacket::encode).decoder(OpenKwamiGuidePacket::decode).consumerMainThread(OpenKwamiGuidePacket::handle).add();
        CHANNEL.messageBuilder(SyncAncientKwamiControlPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT).encoder(SyncAncientKwamiControlPacket::encode).decoder(SyncAncientKwamiControlPacket::decode).consumerMainThread(SyncAncientKwamiControlPacket::handle).add();
        CHANNEL.messageBuilder(AncientKwamiInputPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(AncientKwamiInputPacket::encode).decoder(AncientKwamiInputPacket::decode).consumerMainThread(AncientKwamiInputPacket::handle).add();
        CHANNEL.messageBuilder(OpenAncientKwamiInventoryPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(OpenAncientKwamiInventoryPacket::encode).decoder(OpenAncientKwamiInventoryPacket::decode).consumerMainThread(OpenAncientKwamiInventoryPacket::handle).add();
        CHANNEL.messageBuilder(AncientKwamiAttackPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(AncientKwamiAttackPacket::encode).decoder(AncientKwamiAttackPacket::decode).consumerMainThread(AncientKwamiAttackPacket::handle).add();
        CHANNEL.messageBuilder(AncientKwamiUsePacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(AncientKwamiUsePacket::encode).decoder(AncientKwamiUsePacket::decode).consumerMainThread(AncientKwamiUsePacket::handle).add();
        CHANNEL.messageBuilder(StopAncientKwamiControlPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(StopAncientKwamiControlPacket::encode).decoder(StopAncientKwamiControlPacket::decode).consumerMainThread(StopAncientKwamiControlPacket::handle).add();
        CHANNEL.messageBuilder(StartKwamiQuizPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(StartKwamiQuizPacket::encode).decoder(StartKwamiQuizPacket::decode).consumerMainThread(StartKwamiQuizPacket::handle).add();
        CHANNEL.messageBuilder(AnswerKwamiQuizPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(AnswerKwamiQuizPacket::encode).decoder(AnswerKwamiQuizPacket::decode).consumerMainThread(AnswerKwamiQuizPacket::handle).add();
        CHANNEL.messageBuilder(OpenKwamiQuizPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT).encoder(OpenKwamiQuizPacket::encode).decoder(OpenKwamiQuizPacket::decode).consumerMainThread(OpenKwamiQuizPacket::handle).add();
        CHANNEL.messageBuilder(CloseKwamiQuizPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT).encoder(CloseKwamiQuizPacket::encode).decoder(CloseKwamiQuizPacket::decode).consumerMainThread(CloseKwamiQuizPacket::handle).add();
        // New messages should be appended after this line, so existing ids stay unchanged.
        CHANNEL.messageBuilder(StartKwamiHaywirePacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER).encoder(StartKwamiHaywirePacket::encode).decoder(StartKwamiHaywirePacket::decode).consumerMainThread(StartKwamiHaywirePacket::handle).add();
    }

    /**
     * The packet carries whatever bond.save() returns at call time, and only this one player
     * receives it.
     */
    public static void syncTo(ServerPlayer player, KwamiBond bond) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncKwamiBondPacket(bond.save()));
    }

    /**
     * TRACKING_ENTITY_AND_SELF targets every player tracking kwami, plus kwami itself if it is a
     * player. The packet holds the kwami's m_19879_ value, the owner's m_20148_ value, slot and
     * perched, passed through as given.
     */
    public static void syncPerch(LivingEntity kwami, ServerPlayer owner, int slot, boolean perched) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> kwami), new SyncKwamiPerchPacket(kwami.m_19879_(), owner.m_20148_(), slot, perched));
    }

    /**
     * The held-item update is broadcast to every connected player through ALL, not only to those
     * near the kwami.
     */
    public static void syncKwamiHeldItem(LivingEntity kwami, ItemStack stack) {
        // The count change below is applied to display, the stack that goes into the packet.
        ItemStack display = stack.m_41777_();
        // Runs only when m_41619_ returns false. A non-empty stack is sent with m_41764_(1)
        // applied, so a stack of 64 goes out as 1, while an empty stack is sent unchanged.
        if (!display.m_41619_()) display.m_41764_(1);
        CHANNEL.send(PacketDistributor.ALL.noArg(), new SyncKwamiHeldItemPacket(kwami.m_19879_(), display));
    }

    /**
     * The five entry values are read once when the packet is built, so a later change to entry
     * reaches the client only through another call.
     */
    public static void openBehaviorMenu(ServerPlayer player, KwamiBond.Entry entry) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenKwamiBehaviorMenuPacket(entry.kwamiType(), entry.displayName(), entry.percent(), entry.noClipEnabled(), entry.followEnabled()));
    }

    /**
     * The server handler receives these two flags for the given kwamiType; nothing here checks
     * that the player owns that kwami.
     */
    public static void sendBehaviorUpdate(ResourceLocation kwamiType, boolean noClipEnabled, boolean followEnabled) {
        CHANNEL.sendToServer(new UpdateKwamiBehaviorPacket(kwamiType, noClipEnabled, followEnabled));
    }

    /**
     * Carries no fields; the server handler works out what to toggle from its own state.
     */
    public static void sendToggleKwamiFreeze() {
        CHANNEL.sendToServer(new ToggleKwamiFreezePacket());
    }

    public static void sendRecoverMissingKwami() {
        CHANNEL.sendToServer(new RecoverMissingKwamiPacket());
    }

    /**
     * Delegates with quizAvailable set to false, so callers of this overload never offer the quiz.
     */
    public static void openKwagatamaMenu(ServerPlayer player, ResourceLocation kwamiType, String displayName) {
        openKwagatamaMenu(player, kwamiType, displayName, false);
    }

    public static void openKwagatamaMenu(ServerPlayer player, ResourceLocation kwamiType, String displayName, boolean quizAvailable) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenKwagatamaMenuPacket(kwamiType, displayName, quizAvailable));
    }

    public static void sendReturnMiraculous(ResourceLocation kwamiType) {
        CHANNEL.sendToServer(new ReturnMiraculousPacket(kwamiType));
    }

    public static void sendReturnMiraculousToPlayer(ResourceLocation kwamiType) {
        CHANNEL.sendToServer(new ReturnMiraculousToPlayerPacket(kwamiType));
    }

    /**
     * playerName is sent as the raw string; any lookup of that player happens in the server
     * handler.
     */
    public static void sendMiraculousToPlayer(ResourceLocation kwamiType, String playerName) {
        CHANNEL.sendToServer(new SendMiraculousToPlayerPacket(kwamiType, playerName));
    }

    public static void openGuide(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenKwamiGuidePacket());
    }

    /**
     * entityId is passed unchanged; the client uses it to know which entity it is controlling.
     */
    public static void syncAncientKwamiControl(ServerPlayer player, int entityId) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncAncientKwamiControlPacket(entityId));
    }

    /**
     * All six values are forwarded exactly as given. Nothing here clamps or normalises yaw, pitch
     * or the movement axes.
     */
    public static void sendAncientKwamiInput(float forward, float strafe, float vertical, float yaw, float pitch, boolean sprinting) {
        CHANNEL.sendToServer(new AncientKwamiInputPacket(forward, strafe, vertical, yaw, pitch, sprinting));
    }

    public static void sendOpenAncientKwamiInventory() {
        CHANNEL.sendToServer(new OpenAncientKwamiInventoryPacket());
    }

    public static void sendAncientKwamiAttack() {
        CHANNEL.sendToServer(new AncientKwamiAttackPacket());
    }

    /**
     * Like the attack and inventory packets, this carries no payload; the server decides the
     * target from its own control state.
     */
    public static void sendAncientKwamiUse() {
        CHANNEL.sendToServer(new AncientKwamiUsePacket());
    }

    public static void sendStopAncientKwamiControl() {
        CHANNEL.sendToServer(new StopAncientKwamiControlPacket());
    }

    public static void sendStartKwamiQuiz(ResourceLocation kwamiType) {
        CHANNEL.sendToServer(new StartKwamiQuizPacket(kwamiType));
    }

    /**
     * selectedOption is sent unchanged, so any range check against the options offered must happen
     * in the server handler.
     */
    public static void sendKwamiQuizAnswer(ResourceLocation kwamiType, int selectedOption) {
        CHANNEL.sendToServer(new AnswerKwamiQuizPacket(kwamiType, selectedOption));
    }

    public static void sendStartKwamiHaywire(ResourceLocation kwamiType) {
        CHANNEL.sendToServer(new StartKwamiHaywirePacket(kwamiType));
    }

    /**
     * questionNumber, totalQuestions, prompt and options are handed to the packet as given, and
     * the client screen shows this question.
     */
    public static void openKwamiQuiz(ServerPlayer player, ResourceLocation kwamiType, String kwamiName, int questionNumber, int totalQuestions, String prompt, List<String> options) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenKwamiQuizPacket(kwamiType, kwamiName, questionNumber, totalQuestions, prompt, options));
    }

    /**
     * Sent to one player to close the quiz screen, for example after the last answer; it carries
     * no data.
     */
    public static void closeKwamiQuiz(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CloseKwamiQuizPacket());
    }
}
