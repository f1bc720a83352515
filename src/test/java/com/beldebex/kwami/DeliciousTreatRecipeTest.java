/*
 * Checks that each registered kwami_plus item whose path starts with delicious_ has a shaped
 * crafting recipe made of eight gold ingots around one other registered item. It first indexes
 * every recipe file under data/kwami_plus/recipes by its result item id. It then takes the treats
 * from the item registry and checks each matching recipe's 3x3 pattern cell by cell.
 */
package com.beldebex.kwami;

import com.beldebex.KwamiTestHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DeliciousTreatRecipeTest {
    @Test
    void eachDeliciousTreatIsCraftedFromEightGoldIngotsAroundAnExistingFood() throws Exception {
        KwamiTestHost.start();
        // The recipes folder is opened from the test classpath as a plain directory, so this only
        // works when resources sit on disk; a folder inside a jar gives a URI that File rejects.
        File recipes = new File(getClass().getClassLoader().getResource("data/kwami_plus/recipes").toURI());
        Map<String, JsonObject> byResult = new HashMap<>();
        for (File file : recipes.listFiles()) {
            try (FileReader reader = new FileReader(file)) {
                JsonObject recipe = JsonParser.parseReader(reader).getAsJsonObject();
                // The map is keyed by the result's full id, so a second recipe file for the same
                // result replaces the first one.
                byResult.put(recipe.getAsJsonObject("result").get("item").getAsString(), recipe);
            }
        }

        List<ResourceLocation> treats = ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> id.m_135827_().equals("kwami_plus") && id.m_135815_().startsWith("delicious_")).toList();
        // Exactly ten treats must be registered, so adding or removing one means changing this
        // count.
        assertEquals(10, treats.size());
        for (ResourceLocation treat : treats) {
            JsonObject recipe = byResult.get(treat.toString());
            assertNotNull(recipe, treat + " has no recipe");
            assertEquals("minecraft:crafting_shaped", recipe.get("type").getAsString());
            // Rows are joined into one string, so a 3x3 grid gives 9 characters with index 4 at
            // the centre; for example, rows "GGG", "GFG", "GGG" give "GGGGFGGGG".
            String pattern = String.join("", recipe.getAsJsonArray("pattern").asList().stream().map(row -> row.getAsString()).toList());
            assertEquals(9, pattern.length(), treat.toString());
            JsonObject key = recipe.getAsJsonObject("key");
            for (int i = 0; i < 9; i++) {
                // A pattern symbol with no entry in key makes getAsJsonObject return null, and the
                // test then fails with an exception rather than a named assertion.
                String item = key.getAsJsonObject(String.valueOf(pattern.charAt(i))).get("item").getAsString();
                assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation(item)), treat + " needs missing " + item);
                // The centre slot (i == 4) must hold something other than a gold ingot, and the
                // eight other slots must all be gold ingots.
                assertEquals(i == 4, !item.equals("minecraft:gold_ingot"), treat + " slot " + i);
            }
        }
    }
}
