// Stand-in for Minecraft 1.20.1's tag loading: reads data/<ns>/tags/<folder>/<name>.json from the classpath.
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * Tag membership for the stand-ins (Holder.is, EntityType.is, BlockState.is, ItemStack.is call it).
 * Entries are ids or "#ns:tag" references (also {"id": ..., "required": false} objects); all files
 * with the same path on the classpath add up, and "replace": true drops what came before. Minecraft's
 * own jar is not here, so the few vanilla block tags the mod reads have built-in vanilla contents,
 * to which classpath files add.
 */
public final class TagLoader {
    private static final Map<String, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> BUILT_IN = new ConcurrentHashMap<>();

    static {
        String[] woods = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};
        List<String> logs = new ArrayList<>();
        List<String> planks = new ArrayList<>();
        List<String> leaves = new ArrayList<>();
        for (String w : woods) {
            logs.add("minecraft:" + w + "_log");
            logs.add("minecraft:" + w + "_wood");
            logs.add("minecraft:stripped_" + w + "_log");
            logs.add("minecraft:stripped_" + w + "_wood");
            planks.add("minecraft:" + w + "_planks");
            leaves.add("minecraft:" + w + "_leaves");
        }
        for (String stem : new String[]{"crimson", "warped"}) {
            logs.add("minecraft:" + stem + "_stem");
            logs.add("minecraft:" + stem + "_hyphae");
            logs.add("minecraft:stripped_" + stem + "_stem");
            logs.add("minecraft:stripped_" + stem + "_hyphae");
            planks.add("minecraft:" + stem + "_planks");
        }
        planks.add("minecraft:bamboo_planks");
        leaves.add("minecraft:azalea_leaves");
        leaves.add("minecraft:flowering_azalea_leaves");
        List<String> beds = new ArrayList<>();
        for (String c : new String[]{"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            beds.add("minecraft:" + c + "_bed");
        }
        BUILT_IN.put("blocks|minecraft:logs", logs);
        BUILT_IN.put("blocks|minecraft:planks", planks);
        BUILT_IN.put("blocks|minecraft:leaves", leaves);
        BUILT_IN.put("blocks|minecraft:beds", beds);
        BUILT_IN.put("items|minecraft:logs", logs);
        BUILT_IN.put("items|minecraft:planks", planks);
        BUILT_IN.put("items|minecraft:leaves", leaves);
        BUILT_IN.put("items|minecraft:beds", beds);
    }

    private TagLoader() { }

    /** Is the object with this id in the tag? folder is the tag folder: "blocks", "items", "entity_types", ... */
    public static boolean contains(TagKey<?> tag, String folder, ResourceLocation id) {
        return id != null && values(folder, tag.f_203868_()).contains(id);
    }

    /** Same, by the tag's id: folder ("blocks", "items", "entity_types"), tag id, object id. */
    public static boolean contains(String folder, ResourceLocation tagId, ResourceLocation id) {
        return id != null && tagId != null && values(folder, tagId).contains(id);
    }

    /** Same, with the folder taken from the tag's registry (block -> blocks, item -> items, entity_type -> entity_types). */
    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return contains(tag, folderFor(tag.f_203867_().m_135782_()), id);
    }

    /** Every id in the tag (nested tags expanded). */
    public static Set<ResourceLocation> values(TagKey<?> tag) {
        return values(folderFor(tag.f_203867_().m_135782_()), tag.f_203868_());
    }

    public static Set<ResourceLocation> values(String folder, ResourceLocation tagId) {
        String key = folder + "|" + tagId;
        Set<ResourceLocation> cached = CACHE.get(key);
        if (cached != null) return cached;
        Set<ResourceLocation> result = Collections.unmodifiableSet(resolve(folder, tagId, new HashSet<>()));
        CACHE.put(key, result);
        return result;
    }

    /** Drops what was read, so files added to the classpath later are seen. */
    public static void reload() { CACHE.clear(); }

    public static String folderFor(ResourceLocation registry) {
        return switch (registry.m_135815_()) {
            case "block" -> "blocks";
            case "item" -> "items";
            case "entity_type" -> "entity_types";
            case "fluid" -> "fluids";
            case "game_event" -> "game_events";
            default -> registry.m_135815_();
        };
    }

    private static Set<ResourceLocation> resolve(String folder, ResourceLocation tagId, Set<String> visiting) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        String key = folder + "|" + tagId;
        if (!visiting.add(key)) return out;
        for (String entry : entries(folder, tagId)) {
            if (entry.startsWith("#")) {
                ResourceLocation nested = ResourceLocation.m_135820_(entry.substring(1));
                if (nested != null) out.addAll(resolve(folder, nested, visiting));
            } else {
                ResourceLocation id = ResourceLocation.m_135820_(entry);
                if (id != null) out.add(id);
            }
        }
        visiting.remove(key);
        return out;
    }

    private static List<String> entries(String folder, ResourceLocation tagId) {
        List<String> entries = new ArrayList<>(BUILT_IN.getOrDefault(folder + "|" + tagId, List.of()));
        String path = "data/" + tagId.m_135827_() + "/tags/" + folder + "/" + tagId.m_135815_() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = TagLoader.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(path);
            Set<String> seen = new HashSet<>();
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (!seen.add(url.toString())) continue;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    JsonArray values = json.has("values") ? json.getAsJsonArray("values") : new JsonArray();
                    for (JsonElement value : values) {
                        if (value.isJsonPrimitive()) {
                            entries.add(value.getAsString());
                        } else if (value.isJsonObject() && value.getAsJsonObject().has("id")) {
                            entries.add(value.getAsJsonObject().get("id").getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read tag file " + path, e);
        }
        return entries;
    }
}
