// Stand-in for Minecraft 1.20.1's Component (chat text: literal or translatable, with siblings; getString() resolves translations).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    /** The plain text: the contents (translations resolved) followed by the siblings' text. */
    default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().resolve());
        for (Component sibling : m_7360_()) b.append(sibling.getString());
        return b.toString();
    }

    /** getString(maxLength) */
    default String m_130668_(int maxLength) {
        String s = getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /** plainCopy: the contents only */
    default MutableComponent m_6879_() { return MutableComponent.m_237204_(m_214077_()); }

    /** copy: contents, style and siblings */
    default MutableComponent m_6881_() {
        MutableComponent copy = MutableComponent.m_237204_(m_214077_()).m_6270_(m_7383_());
        // Each sibling is copied recursively in this stub. Minecraft's copy() makes a new list
        // that holds the same sibling objects.
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }

    /** literal */
    static MutableComponent m_237113_(String text) { return MutableComponent.m_237204_(new LiteralContents(text)); }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, TranslatableContents.f_237494_));
    }

    /** translatable(key, args...) */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }

    /** translatableWithFallback(key, fallback) */
    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, TranslatableContents.f_237494_));
    }

    /** translatableWithFallback(key, fallback, args...) */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }

    /** empty */
    static MutableComponent m_237119_() { return MutableComponent.m_237204_(ComponentContents.f_237124_); }

    /** Component <-> JSON text, the format Minecraft stores names in. */
    class Serializer {
        private Serializer() { }

        /** toJson */
        public static String m_130703_(Component component) { return m_130716_(component).toString(); }

        /** toJsonTree */
        public static JsonElement m_130716_(Component component) {
            JsonObject json = new JsonObject();
            ComponentContents contents = component.m_214077_();
            if (contents instanceof TranslatableContents t) {
                json.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) json.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        if (arg instanceof Component c) with.add(m_130716_(c));
                        else with.add(new JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            } else {
                json.addProperty("text", contents.resolve());
            }
            Style style = component.m_7383_();
            if (style.m_131154_()) json.addProperty("bold", true);
            if (style.m_131161_()) json.addProperty("italic", true);
            if (style.color() != null) json.addProperty("color", style.color());
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(m_130716_(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        /** fromJson(String): null for "null" */
        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            JsonElement element = JsonParser.parseString(json);
            return element == null || element instanceof JsonNull ? null : m_130691_(element);
        }

        /** fromJson(JsonElement) */
        public static MutableComponent m_130691_(JsonElement element) {
            if (element == null || element.isJsonNull()) return null;
            if (element.isJsonPrimitive()) return m_237113_(element.getAsString());
            if (element.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement e : element.getAsJsonArray()) {
                    MutableComponent part = m_130691_(e);
                    if (result == null) result = part;
                    else result.m_7220_(part);
                }
                if (result == null) throw new IllegalArgumentException("Unexpected empty array of components");
                return result;
            }
            JsonObject json = element.getAsJsonObject();
            MutableComponent result;
            if (json.has("text")) {
                String text = json.get("text").getAsString();
                result = text.isEmpty() ? m_237119_() : m_237113_(text);
            } else if (json.has("translate")) {
                String key = json.get("translate").getAsString();
                String fallback = json.has("fallback") ? json.get("fallback").getAsString() : null;
                Object[] args = TranslatableContents.f_237494_;
                if (json.has("with")) {
                    JsonArray with = json.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        MutableComponent arg = m_130691_(with.get(i));
                        // a bare literal argument comes back as its text, as Minecraft does
                        if (arg.m_214077_() instanceof LiteralContents lit && arg.m_7383_().m_131179_() && arg.m_7360_().isEmpty()) {
                            args[i] = lit.text();
                        } else {
                            args[i] = arg;
                        }
                    }
                }
                result = MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
            } else {
                // Only "text" and "translate" objects are read here. Minecraft also reads score,
                // selector, keybind and nbt components.
                throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
            }
            // Only bold, italic and colour are read back. Other style keys in the JSON are
            // ignored, unlike Minecraft.
            Style style = Style.f_131099_;
            if (json.has("bold")) style = style.m_131136_(json.get("bold").getAsBoolean());
            if (json.has("italic")) style = style.m_131155_(json.get("italic").getAsBoolean());
            if (json.has("color")) style = style.withColorName(json.get("color").getAsString());
            result.m_6270_(style);
            if (json.has("extra")) {
                JsonArray extra = json.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new IllegalArgumentException("Unexpected empty array of components");
                for (JsonElement e : extra) result.m_7220_(m_130691_(e));
            }
            return result;
        }
    }
}
