/*
 * Builds a fixed bank of multiple-choice questions for each kwami type, drawn from one table of
 * per-kwami facts. questions looks up a KwamiConcept by the type's m_135815_ string and passes it
 * to buildQuestions. buildQuestions fills 33 question templates with that kwami's fields. Each
 * template goes through question, which adds the correct answer to three wrong ones and shuffles
 * them with a seed taken from the prompt text. Because of that seed, the same kwami always gets
 * the same questions with the same option order, so the correct index never changes between calls.
 */
package com.beldebex.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;

public final class KwamiQuizBank {
	/**
	 * Source of wrong answers for the superpower question. Every KwamiConcept.superpower value
	 * appears here exactly once, so wrongPowers always removes exactly one entry and still has ten
	 * left to choose from.
	 */
	private static final List<String> SUPERPOWERS = List.of(
		"Lucky Charm",
		"Cataclysm",
		"Mirage",
		"Venom",
		"Shell-ter",
		"Amokization",
		"Akumatization",
		"Dreamwalk",
		"Balance",
		"Change",
		"Second Chance"
	);
	/**
	 * Keys must equal the m_135815_ string of a normalized kwami type, because questions looks
	 * them up directly and a missing key gives an empty quiz. The constructor arguments are
	 * positional in KwamiConcept field order: name, concept, definition, opposite, action, virtue,
	 * risk, role, symbol, superpower, superpowerDescription. Map.ofEntries throws at class
	 * initialisation on a duplicate key, and the map cannot be changed.
	 */
	private static final Map<String, KwamiConcept> CONCEPTS = Map.ofEntries(
		Map.entry("tikki", new KwamiConcept("Tikki", "creation", "bringing something new into being", "destruction", "using Lucky Charm to create an object", "imagination", "creating without thinking about consequences", "maker", "object-making", "Lucky Charm", "creates an object")),
		Map.entry("plagg", new KwamiConcept("Plagg", "destruction", "destroying or heavily damaging something", "creation", "using Cataclysm to destroy or heavily damage a target", "restraint", "breaking things without purpose", "demolisher", "damage", "Cataclysm", "destroys or inflicts heavy damage")),
		Map.entry("nooroo", new KwamiConcept("Nooroo", "transmission", "sending messages, energy, or influence across distance", "silence", "using Akumatization to transmit superpowers to someone else", "clarity", "transmitting power to someone who will misuse it", "messenger", "connection", "Akumatization", "bestows, transfers, or transmits superpowers")),
		Map.entry("duusu", new KwamiConcept("Duusu", "emotion", "feelings powerful enough to shape choices and bonds", "indifference", "using Amokization to turn emotions into a sentimonster", "empathy", "letting raw emotion create harm", "empath", "feeling", "Amokization", "turns someone's emotions into a sentimonster")),
		Map.entry("trixx", new KwamiConcept("Trixx", "illusion", "appearances that can mislead, hide, or reveal", "plain reality", "using Mirage to produce illusions", "perception", "believing every appearance immediately", "trickster", "misdirection", "Mirage", "produces illusions")),
		Map.entry("pollen", new KwamiConcept("Pollen", "action", "deciding whether someone or something can act", "unrestricted action", "using Venom to paralyze a target and stop its actions", "control", "limiting someone's actions unfairly", "controller", "motion and stillness", "Venom", "paralyzes someone or something, stopping action")),
		Map.entry("wayzz", new KwamiConcept("Wayzz", "protection", "shielding people, places, or promises from harm", "exposure", "using Shell-ter to make a protective barrier", "patience", "hiding forever instead of solving the danger", "guardian", "defense", "Shell-ter", "makes a protective barrier")),
		Map.entry("luuna", new KwamiConcept("Luuna", "dreams", "inner visions, wishes, and imagination during sleep", "wakefulness", "remembering a dream and using it as inspiration", "calm", "escaping reality so completely that nothing gets done", "dreamer", "night", "Dreamwalk", "connects to dreams and inner visions")),
		Map.entry("mei_shi", new KwamiConcept("Mei Shi", "balance", "keeping strength, wisdom, and choice in harmony", "excess", "solving a conflict without leaning too far to either side", "discipline", "forcing every situation to one extreme", "keeper", "harmony", "Balance", "keeps strength, wisdom, and choice in harmony")),
		Map.entry("croaak", new KwamiConcept("Croaak", "change", "adapting from one state into another", "stagnation", "growing into a new role when conditions shift", "flexibility", "changing direction so often that nothing is finished", "adapter", "transition", "Change", "adapts one state into another")),
		Map.entry("sass", new KwamiConcept("Sass", "intuition", "understanding a moment deeply enough to choose wisely", "impulse", "using Second Chance to revisit a moment after learning from it", "patience", "repeating choices without learning from them", "seer", "timing", "Second Chance", "creates a chance to return to a marked moment"))
	);

	private KwamiQuizBank() {
	}

	/**
	 * Returns an empty list for any type not in CONCEPTS. KwamiQuizEvents treats any list shorter
	 * than its question count as "no questions". A fresh list is built on every call, so callers
	 * may keep or copy it freely.
	 */
	public static List<KwamiQuizQuestion> questions(ResourceLocation kwamiType) {
		KwamiConcept concept = CONCEPTS.get(kwamiType.m_135815_());
		if (concept == null) {
			return List.of();
		}

		return buildQuestions(concept);
	}

	/**
	 * Every template passes exactly three wrong options, so each question has four choices. The
	 * order of the adds fixes each question's index, and KwamiQuizEvents picks its random subset
	 * by those indices. Adding, removing or reordering lines changes which questions a given
	 * session seed selects.
	 */
	private static List<KwamiQuizQuestion> buildQuestions(KwamiConcept kwami) {
		List<KwamiQuizQuestion> questions = new ArrayList<>();
		questions.add(question("Which concept is " + kwami.name() + " connected to?", kwami.concept(), kwami.opposite(), "memory", "weather"));
		questions.add(question(kwami.name() + " is best described as the Kwami of what?", kwami.concept(), "luck", "speed", "stone"));
		questions.add(question("Which superpower belongs to " + kwami.name() + "?", kwami.superpower(), wrongPowers(kwami.superpower())));
		questions.add(question("What does " + kwami.superpower() + " do?", kwami.superpowerDescription(), "opens any Miracle Box", "turns gold into Essence", "removes every Kwami bond"));
		questions.add(question("Which choice best matches " + kwami.concept() + "?", kwami.action(), "ignoring every problem", "copying without thought", "waiting forever"));
		questions.add(question("Which idea works against " + kwami.concept() + "?", kwami.opposite(), kwami.virtue(), kwami.symbol(), kwami.role()));
		questions.add(question("Which word is closest to " + kwami.name() + "'s lesson?", kwami.virtue(), kwami.risk(), "greed", "noise"));
		questions.add(question("A person honoring " + kwami.name() + " would most likely be a...", kwami.role(), "thief", "bystander", "rumor"));
		questions.add(question("Which action would " + kwami.name() + " probably respect most?", kwami.action(), "choosing the easiest answer", "pretending nothing changed", "making a promise and breaking it"));
		questions.add(question("What is the danger of using " + kwami.concept() + " badly?", kwami.risk(), kwami.action(), kwami.virtue(), "asking for help"));
		questions.add(question("Which symbol fits " + kwami.name() + "'s concept best?", kwami.symbol(), "dust", "a locked door", "a broken clock"));
		questions.add(question("If someone understands " + kwami.concept() + ", what are they paying attention to?", kwami.definition(), "only how loud something is", "only what is expensive", "only what is far away"));
		questions.add(question("Which statement sounds most like " + kwami.name() + "?", "Use " + kwami.concept() + " with care.", "Power never needs responsibility.", "The first answer is always right.", "Ignore what your choices change."));
		questions.add(question("Which test would suit " + kwami.name() + " best?", "A test about " + kwami.definition() + ".", "A test about mining bedrock.", "A test about sleeping through danger.", "A test about random guessing."));
		questions.add(question("Which habit helps with " + kwami.concept() + "?", kwami.virtue(), "carelessness", "panic", "showing off"));
		questions.add(question("Which mistake should someone avoid with " + kwami.superpower() + "?", kwami.risk(), "thinking before acting", "listening carefully", "accepting help"));
		questions.add(question("Which phrase best fits " + kwami.concept() + "?", kwami.definition(), "standing still forever", "counting without meaning", "hiding all questions"));
		questions.add(question("When " + kwami.name() + " watches a choice, what matters most?", "Whether the choice respects " + kwami.concept() + ".", "Whether the choice is the loudest.", "Whether the choice uses gold.", "Whether nobody learns anything."));
		questions.add(question("Which role belongs closest to " + kwami.name() + "?", kwami.role(), "collector", "stranger", "sleepwalker"));
		questions.add(question("Which answer would be least connected to " + kwami.name() + "?", kwami.opposite(), kwami.concept(), kwami.symbol(), kwami.virtue()));
		questions.add(question("What should guide a holder using " + kwami.name() + "'s power?", kwami.virtue(), kwami.risk(), "impatience", "jealousy"));
		questions.add(question("Which scene shows " + kwami.concept() + " in a positive way?", kwami.action(), "using power just to prove a point", "walking away from everyone who needs help", "choosing chaos for attention"));
		// This prompt, like the next one, is the same text for every kwami. Because question seeds
		// its shuffle from the prompt's hash, the correct pairing lands in the same position for
		// every kwami on these two questions.
		questions.add(question("Which pairing is correct?", kwami.superpower() + " and " + kwami.concept(), kwami.superpower() + " and " + kwami.opposite(), kwami.name() + " and greed", kwami.name() + " and weather"));
		questions.add(question("Which word pair belongs together?", kwami.name() + " and " + kwami.concept(), kwami.name() + " and " + kwami.opposite(), kwami.name() + " and greed", kwami.name() + " and boredom"));
		questions.add(question("What kind of question should " + kwami.name() + "'s holder ask first?", "How can I use " + kwami.concept() + " responsibly?", "How can I make this about me?", "How can I avoid all consequences?", "How can I confuse my allies?"));
		questions.add(question("Which answer is closest to " + kwami.symbol() + "?", kwami.concept(), "silence", "stone", "fog"));
		questions.add(question("Which value keeps " + kwami.concept() + " from becoming harmful?", kwami.virtue(), kwami.risk(), kwami.opposite(), "recklessness"));
		questions.add(question("Which description fits a wise holder of " + kwami.name() + "?", "Someone who understands " + kwami.definition() + ".", "Someone who never listens.", "Someone who acts only from pride.", "Someone who forgets every promise."));
		questions.add(question("Which choice would fail " + kwami.name() + "'s lesson?", kwami.risk(), kwami.action(), kwami.virtue(), kwami.symbol()));
		questions.add(question("What is the heart of " + kwami.name() + "'s concept?", kwami.concept(), "fame", "metal", "randomness"));
		questions.add(question("Which challenge belongs in " + kwami.name() + "'s trial?", "Choosing how to use " + kwami.concept() + " without causing harm.", "Counting blocks in a wall.", "Guessing a stranger's favorite color.", "Running in a straight line."));
		questions.add(question("Which answer sounds like a balanced use of " + kwami.concept() + "?", kwami.action(), kwami.risk(), kwami.opposite(), "doing nothing forever"));
		questions.add(question("What should the holder remember after passing " + kwami.name() + "'s test?", kwami.concept() + " needs " + kwami.virtue() + ".", kwami.opposite() + " is always better.", "Consequences do not matter.", "Every problem has the same answer."));

		return questions;
	}

	/**
	 * Takes the first three entries in list order after dropping the correct one, not a random
	 * sample. For "Lucky Charm" the result is Cataclysm, Mirage, Venom; for "Cataclysm" it is
	 * Lucky Charm, Mirage, Venom. An unmatched name would simply yield the first three entries.
	 */
	private static String[] wrongPowers(String correct) {
		return SUPERPOWERS.stream()
			.filter(power -> !power.equals(correct))
			.limit(3)
			.toArray(String[]::new);
	}

	/**
	 * String.hashCode and java.util.Random are both fully specified, so a given prompt yields the
	 * same permutation on every run and every server. Questions whose prompts differ by even one
	 * character shuffle independently.
	 */
	private static KwamiQuizQuestion question(String prompt, String correct, String... wrongOptions) {
		List<AnswerOption> answers = new ArrayList<>();
		answers.add(new AnswerOption(correct, true));
		for (String wrong : wrongOptions) {
			answers.add(new AnswerOption(wrong, false));
		}

		// Seeded by the prompt so each question keeps a stable option order
		Collections.shuffle(answers, new Random(prompt.hashCode()));
		List<String> options = new ArrayList<>();
		// Left at 0 only if the loop never sees a correct flag, which cannot happen because the
		// correct answer is always added first. The scan reads the flag rather than the text, so a
		// wrong option with the same wording as the right one cannot be mistaken for it.
		int correctIndex = 0;
		for (int i = 0; i < answers.size(); i++) {
			AnswerOption answer = answers.get(i);
			options.add(answer.text());
			if (answer.correct()) {
				correctIndex = i;
			}
		}

		// The options list is copied into an immutable list before it is exposed to callers.
		return new KwamiQuizQuestion(prompt, List.copyOf(options), correctIndex);
	}

	/**
	 * One row of facts per kwami, used only as text to fill the templates. superpower must match a
	 * SUPERPOWERS entry so that wrongPowers can exclude it, and concept, opposite, virtue and risk
	 * should differ within a row, since several templates list them side by side as rival answers.
	 */
	private record KwamiConcept(
		String name,
		String concept,
		String definition,
		String opposite,
		String action,
		String virtue,
		String risk,
		String role,
		String symbol,
		String superpower,
		String superpowerDescription
	) {
	}

	/**
	 * Keeps the correct flag attached to its text through the shuffle, which lets question locate
	 * the right answer afterwards without comparing strings.
	 */
	private record AnswerOption(String text, boolean correct) {
	}
}
