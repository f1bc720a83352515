// Stand-in for Minecraft 1.20.1's GameRules (plain stand-in: boolean and integer rules by key, per server).
package net.minecraft.world.level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    /** RULE_DOFIRETICK */
    public static final Key<BooleanValue> f_46131_ = m_46189_("doFireTick", Category.UPDATES, BooleanValue.m_46250_(true));
    /** RULE_MOBGRIEFING */
    public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));
    /** RULE_KEEPINVENTORY */
    public static final Key<BooleanValue> f_46133_ = m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));
    /** RULE_DOMOBSPAWNING */
    public static final Key<BooleanValue> f_46134_ = m_46189_("doMobSpawning", Category.SPAWNING, BooleanValue.m_46250_(true));
    /** RULE_DAYLIGHT */
    public static final Key<BooleanValue> f_46140_ = m_46189_("doDaylightCycle", Category.UPDATES, BooleanValue.m_46250_(true));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        synchronized (GAME_RULE_TYPES) {
            for (Map.Entry<Key<?>, Type<?>> entry : GAME_RULE_TYPES.entrySet()) {
                rules.put(entry.getKey(), entry.getValue().m_46352_());
            }
        }
    }

    /** register: a new rule, present in every GameRules made afterwards (and added to existing ones on first use). */
    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        synchronized (GAME_RULE_TYPES) {
            for (Key<?> existing : GAME_RULE_TYPES.keySet()) {
                if (existing.m_46328_().equals(name)) {
                    throw new IllegalStateException("Duplicate game rule registration for " + name);
                }
            }
            GAME_RULE_TYPES.put(key, type);
        }
        return key;
    }

    /** getRule */
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        // A rule registered after this instance was built is created here on first use, and an
        // unregistered key throws; the game's lookup only reads the map filled at construction and
        // gives null for a missing key.
        Value<?> value = rules.get(key);
        if (value == null) {
            Type<?> type;
            synchronized (GAME_RULE_TYPES) {
                type = GAME_RULE_TYPES.get(key);
            }
            if (type == null) {
                throw new IllegalArgumentException("Tried to access invalid game rule " + key);
            }
            value = type.m_46352_();
            rules.put(key, value);
        }
        return (T) value;
    }

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }

    /** getInt */
    public int m_46215_(Key<IntegerValue> key) {
        return m_46170_(key).m_46288_();
    }

    /** Stand-in: every registered rule key, in registration order. */
    public static Map<Key<?>, Type<?>> standInRegisteredRules() {
        synchronized (GAME_RULE_TYPES) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(GAME_RULE_TYPES));
        }
    }

    public enum Category {
        PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC
    }

    /**
     * Keys compare by identity here, while the game's keys are equal by id, so a second Key built
     * with an existing id finds no rule in this stub and throws.
     */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        /** getId */
        public String m_46328_() {
            return id;
        }

        /** getCategory */
        public Category m_46331_() {
            return category;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;

        public Type(Function<Type<T>, T> constructor) {
            this.constructor = constructor;
        }

        /** createRule */
        public T m_46352_() {
            return constructor.apply(this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> f_46360_;

        protected Value(Type<T> type) {
            this.f_46360_ = type;
        }

        /** serialize */
        public abstract String m_5831_();

        /** deserialize */
        protected abstract void m_7377_(String value);

        @Override
        public String toString() {
            return m_5831_();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        /** create(default) */
        public static Type<BooleanValue> m_46250_(boolean defaultValue) {
            return new Type<>(type -> new BooleanValue(type, defaultValue));
        }

        /** get */
        public boolean m_46223_() {
            return value;
        }

        /** set */
        public void m_46246_(boolean value, @Nullable MinecraftServer server) {
            // The server is ignored and no change callback runs, unlike the game, which passes it
            // to the rule's change hook.
            this.value = value;
        }

        @Override
        public String m_5831_() {
            return Boolean.toString(value);
        }

        @Override
        protected void m_7377_(String text) {
            this.value = Boolean.parseBoolean(text);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        /** create(default) */
        public static Type<IntegerValue> m_46312_(int defaultValue) {
            return new Type<>(type -> new IntegerValue(type, defaultValue));
        }

        /** get */
        public int m_46288_() {
            return value;
        }

        /** set */
        public void m_151489_(int value, @Nullable MinecraftServer server) {
            // As with the boolean rule, the server is ignored and no change callback runs.
            this.value = value;
        }

        @Override
        public String m_5831_() {
            return Integer.toString(value);
        }

        @Override
        protected void m_7377_(String text) {
            this.value = Integer.parseInt(text);
        }
    }
}
