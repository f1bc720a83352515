/*
 * Runs the server side of a per-player kwami quiz. startQuiz checks, in order, the cooldown, the
 * ally bond, the held kwagatama, a matching kwami nearby and the question bank. Only then does it
 * store a QuizSession of ten shuffled questions in SESSIONS and send the first one through
 * KwamiBondNetwork. Each answerQuiz call checks the current question. A wrong answer ends the
 * session and writes a cooldown expiry into the player's persistent data. Ten correct answers end
 * it with an ancient kwagatama reward. Sessions exist only in memory and are dropped on logout.
 */
package com.beldebex.quiz;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.registry.BeldeBexTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiQuizEvents {
	/**
	 * Must not exceed the bank size; startQuiz refuses to start when fewer questions exist,
	 * because it takes this many indices from the shuffled order.
	 */
	private static final int QUESTION_COUNT = 10;
	/**
	 * 24000 ticks, which is twenty minutes at twenty ticks per second. This matches the
	 * 1200-ticks-per-minute rounding in startQuiz.
	 */
	private static final int COOLDOWN_TICKS = 20 * 60 * 20;
	private static final double KWAMI_SEARCH_RADIUS = 8.0D;
	/**
	 * Names a compound tag inside the player's persistent data. It maps each kwami type's toString
	 * form to the game time at which that type's cooldown ends.
	 */
	private static final String COOLDOWNS_KEY = "BeldeBexAncientQuizCooldowns";
	/**
	 * Keyed by the player's m_20148_ UUID, one session per player. Starting a different kwami
	 * replaces the old entry only after every check passes.
	 */
	private static final Map<UUID, QuizSession> SESSIONS = new HashMap<>();

	private KwamiQuizEvents() {
	}

	public static void startQuiz(ServerPlayer player, ResourceLocation kwamiType) {
		ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
		QuizSession existing = SESSIONS.get(player.m_20148_());
		// An unfinished quiz for the same kwami resumes at its current question without rechecking
		// the cooldown or the other conditions. A request for a different kwami falls through and
		// may replace it.
		if (existing != null && existing.kwamiType().equals(normalizedType)) {
			sendCurrentQuestion(player, existing);
			return;
		}

		long remainingTicks = cooldownRemainingTicks(player, normalizedType);
		// Worked rounding: 1 tick left shows 1 minute, 1200 shows 1, and 1201 shows 2.
		if (remainingTicks > 0) {
			// Rounded up to whole minutes
			long remainingMinutes = Math.max(1L, (remainingTicks + 1199L) / 1200L);
			player.m_213846_(Component.m_237110_("message.kwami_plus.quiz.cooldown", remainingMinutes));
			return;
		}

		// When any check below fails, the player is messaged and any existing session for another
		// kwami is left untouched.
		if (!hasAllyBond(player, normalizedType)) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_ally"));
			return;
		}

		if (!playerHasItem(player, kwagatamaFor(normalizedType))) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_kwagatama"));
			return;
		}

		if (!hasMatchingKwamiNearby(player, normalizedType)) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_kwami"));
			return;
		}

		List<KwamiQuizQuestion> questions = KwamiQuizBank.questions(normalizedType);
		if (questions.size() < QUESTION_COUNT) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_questions"));
			return;
		}

		List<Integer> questionOrder = new ArrayList<>();
		for (int i = 0; i < questions.size(); i++) {
			questionOrder.add(i);
		}
		// The seed mixes the current game time with the UUID's low bits, so each start draws a
		// different ten of the bank's questions, and two players starting on the same tick get
		// different orders.
		Collections.shuffle(questionOrder, new Random(player.m_284548_().m_46467_() ^ player.m_20148_().getLeastSignificantBits()));
		// The subList view is safe to pass because QuizSession copies it at once.
		QuizSession session = new QuizSession(normalizedType, questions, questionOrder.subList(0, QUESTION_COUNT));
		SESSIONS.put(player.m_20148_(), session);
		sendCurrentQuestion(player, session);
	}

	public static void answerQuiz(ServerPlayer player, ResourceLocation kwamiType, int selectedOption) {
		ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
		QuizSession session = SESSIONS.get(player.m_20148_());
		if (session == null || !session.kwamiType().equals(normalizedType)) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_active"));
			KwamiBondNetwork.closeKwamiQuiz(player);
			return;
		}

		KwamiQuizQuestion question = session.currentQuestion();
		// Any value other than the correct index fails, including out-of-range numbers. Failing is
		// the only path that sets a cooldown.
		if (selectedOption != question.correctIndex()) {
			setCooldown(player, normalizedType);
			SESSIONS.remove(player.m_20148_());
			player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.failed"));
			KwamiBondNetwork.closeKwamiQuiz(player);
			return;
		}

		// Advances before the finished check, so after the tenth correct answer currentIndex
		// reaches 10 and the reward branch runs.
		session.nextQuestion();
		if (!session.finished()) {
			sendCurrentQuestion(player, session);
			return;
		}

		// Removed before the reward is handed out, so a repeated final answer finds no session and
		// cannot grant a second reward.
		SESSIONS.remove(player.m_20148_());
		Item ancient = ancientKwagatamaFor(normalizedType);
		ItemStack reward = new ItemStack(ancient);
		// Named before m_36054_ empties the stack. If m_36054_ reports the stack was not taken, it
		// goes to m_36176_ instead.
		Component rewardName = reward.m_41786_();
		if (!player.m_150109_().m_36054_(reward)) {
			player.m_36176_(reward, false);
		}
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7F, 1.4F);
		player.m_213846_(Component.m_237110_("message.kwami_plus.quiz.passed", rewardName));
		KwamiBondNetwork.closeKwamiQuiz(player);
	}

	@SubscribeEvent
	public static void clearSession(PlayerEvent.PlayerLoggedOutEvent event) {
		// Unfinished progress is discarded without a cooldown, so a player who logs out mid-quiz
		// can start again immediately.
		if (event.getEntity() instanceof ServerPlayer player) {
			SESSIONS.remove(player.m_20148_());
		}
	}

	private static void sendCurrentQuestion(ServerPlayer player, QuizSession session) {
		KwamiQuizQuestion question = session.currentQuestion();
		KwamiBondNetwork.openKwamiQuiz(
			player,
			session.kwamiType(),
			displayName(session.kwamiType()),
			session.questionNumber(),
			QUESTION_COUNT,
			question.prompt(),
			question.options()
		);
	}

	/**
	 * False when the capability is absent, when no bond exists for this type, or when the bond's
	 * percent is below KwamiBond.ALLY_THRESHOLD.
	 */
	private static boolean hasAllyBond(ServerPlayer player, ResourceLocation kwamiType) {
		return player.getCapability(KwamiBondProvider.KWAMI_BOND)
			.map(capability -> capability.getBond(kwamiType).map(entry -> entry.percent() >= KwamiBond.ALLY_THRESHOLD).orElse(false))
			.orElse(false);
	}

	private static boolean playerHasItem(ServerPlayer player, Item item) {
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (stack.m_150930_(item)) {
				return true;
			}
		}

		return player.m_21206_().m_150930_(item);
	}

	/**
	 * A match needs both the KWAMIS tag and the same normalized type. An entity whose registry key
	 * is null normalizes to null and never equals kwamiType.
	 */
	private static boolean hasMatchingKwamiNearby(ServerPlayer player, ResourceLocation kwamiType) {
		ServerLevel level = player.m_284548_();
		return !level.m_6443_(
			LivingEntity.class,
			player.m_20191_().m_82400_(KWAMI_SEARCH_RADIUS),
			entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS) && kwamiType.equals(normalizedEntityType(entity))
		).isEmpty();
	}

	private static ResourceLocation normalizedEntityType(LivingEntity entity) {
		ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return entityType == null ? null : KwamiBond.normalizeKwamiType(entityType);
	}

	/**
	 * Clamped at zero, so an expiry that has already passed counts as no cooldown.
	 */
	private static long cooldownRemainingTicks(ServerPlayer player, ResourceLocation kwamiType) {
		long now = player.m_284548_().m_46467_();
		long expiresAt = cooldowns(player).m_128454_(kwamiType.toString());
		return Math.max(0L, expiresAt - now);
	}

	private static void setCooldown(ServerPlayer player, ResourceLocation kwamiType) {
		CompoundTag cooldowns = cooldowns(player);
		cooldowns.m_128356_(kwamiType.toString(), player.m_284548_().m_46467_() + COOLDOWN_TICKS);
		// Storing the tag back under COOLDOWNS_KEY keeps the write in the player's persistent data
		// whichever tag cooldowns returned.
		player.getPersistentData().m_128365_(COOLDOWNS_KEY, cooldowns);
	}

	private static CompoundTag cooldowns(ServerPlayer player) {
		return player.getPersistentData().m_128469_(COOLDOWNS_KEY);
	}

	private static String displayName(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "Tikki";
			case "plagg" -> "Plagg";
			case "nooroo" -> "Nooroo";
			case "duusu" -> "Duusu";
			case "trixx" -> "Trixx";
			case "pollen" -> "Pollen";
			case "wayzz" -> "Wayzz";
			case "luuna" -> "Luuna";
			case "mei_shi" -> "Mei Shi";
			case "croaak" -> "Croaak";
			case "sass" -> "Sass";
			default -> kwamiType.m_135815_();
		};
	}

	/**
	 * Types without their own case fall back to the plain BeldeBex.KWAGATAMA.
	 */
	private static Item kwagatamaFor(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> BeldeBex.TIKKI_KWAGATAMA.get();
			case "plagg" -> BeldeBex.PLAGG_KWAGATAMA.get();
			case "nooroo" -> BeldeBex.NOOROO_KWAGATAMA.get();
			case "duusu" -> BeldeBex.DUUSU_KWAGATAMA.get();
			case "trixx" -> BeldeBex.TRIXX_KWAGATAMA.get();
			case "pollen" -> BeldeBex.POLLEN_KWAGATAMA.get();
			case "wayzz" -> BeldeBex.WAYZZ_KWAGATAMA.get();
			case "luuna" -> BeldeBex.LUUNA_KWAGATAMA.get();
			case "mei_shi" -> BeldeBex.MEI_SHI_KWAGATAMA.get();
			case "croaak" -> BeldeBex.CROAAK_KWAGATAMA.get();
			case "sass" -> BeldeBex.SASS_KWAGATAMA.get();
			default -> BeldeBex.KWAGATAMA.get();
		};
	}

	private static Item ancientKwagatamaFor(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get();
			case "plagg" -> BeldeBex.ANCIENT_PLAGG_KWAGATAMA.get();
			case "nooroo" -> BeldeBex.ANCIENT_NOOROO_KWAGATAMA.get();
			case "duusu" -> BeldeBex.ANCIENT_DUUSU_KWAGATAMA.get();
			case "trixx" -> BeldeBex.ANCIENT_TRIXX_KWAGATAMA.get();
			case "pollen" -> BeldeBex.ANCIENT_POLLEN_KWAGATAMA.get();
			case "wayzz" -> BeldeBex.ANCIENT_WAYZZ_KWAGATAMA.get();
			case "luuna" -> BeldeBex.ANCIENT_LUUNA_KWAGATAMA.get();
			case "mei_shi" -> BeldeBex.ANCIENT_MEI_SHI_KWAGATAMA.get();
			case "croaak" -> BeldeBex.ANCIENT_CROAAK_KWAGATAMA.get();
			case "sass" -> BeldeBex.ANCIENT_SASS_KWAGATAMA.get();
			default -> BeldeBex.KWAGATAMA.get();
		};
	}

	/**
	 * Holds every bank question, plus the ten chosen indices into that list. currentIndex runs
	 * from 0 to 10; currentQuestion is only valid while finished is false, and questionNumber is
	 * the 1-based form shown to the client.
	 */
	private static final class QuizSession {
		private final ResourceLocation kwamiType;
		private final List<KwamiQuizQuestion> questions;
		private final List<Integer> questionOrder;
		private int currentIndex;

		private QuizSession(ResourceLocation kwamiType, List<KwamiQuizQuestion> questions, List<Integer> questionOrder) {
			this.kwamiType = kwamiType;
			this.questions = List.copyOf(questions);
			this.questionOrder = List.copyOf(questionOrder);
		}

		private ResourceLocation kwamiType() {
			return kwamiType;
		}

		private int questionNumber() {
			return currentIndex + 1;
		}

		private KwamiQuizQuestion currentQuestion() {
			return questions.get(questionOrder.get(currentIndex));
		}

		private void nextQuestion() {
			currentIndex++;
		}

		private boolean finished() {
			return currentIndex >= questionOrder.size();
		}
	}
}
