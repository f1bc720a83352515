// Stand-in for Minecraft 1.20.1's Language table: every assets/<namespace>/lang/en_us.json on the classpath, read once.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in only: the en_us translations the Component stand-in resolves against. */
public final class StandInLanguage {
    private static final Pattern LANG_PATH = Pattern.compile("assets/([a-z0-9_.-]+)/lang/en_us\\.json");
    /** Vanilla keys the mod shows (Minecraft's own lang file is not on the classpath). */
    private static final Map<String, String> VANILLA = Map.of("gui.done", "Done", "gui.cancel", "Cancel", "options.on", "ON", "options.off", "OFF");
    private static volatile Map<String, String> table;

    private StandInLanguage() { }

    public static String getOrDefault(String key, String defaultValue) {
        String value = table().get(key);
        return value != null ? value : defaultValue;
    }

    public static boolean has(String key) { return table().containsKey(key); }

    /** Reads the files again (tests that add lang files at run time). */
    public static synchronized void reload() { table = null; }

    private static Map<String, String> table() {
        Map<String, String> t = table;
        if (t == null) {
            synchronized (StandInLanguage.class) {
                if (table == null) table = load();
                t = table;
            }
        }
        return t;
    }

    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>(VANILLA);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = StandInLanguage.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        try {
            for (String root : new String[]{"assets", "assets/"}) {
                Enumeration<URL> roots = loader.getResources(root);
                while (roots.hasMoreElements()) collectNamespaces(roots.nextElement(), namespaces);
            }
        } catch (IOException ignored) {
            // fall back to the class path entries below
        }
        String classPath = System.getProperty("java.class.path", "");
        for (String entry : classPath.split(File.pathSeparator)) {
            if (!entry.isEmpty()) collectFromPath(new File(entry), namespaces);
        }
        // Namespaces come from scanning class path folders and jars. Minecraft's language table
        // instead merges the en_us files of the loaded resource packs and holds every vanilla key,
        // where this one has only the four in VANILLA.
        namespaces.add("minecraft");
        namespaces.add("kwami_plus");
        namespaces.add("nastyas_miracle_stones_mod");
        Set<String> seen = new LinkedHashSet<>();
        for (String ns : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    URL url = files.nextElement();
                    if (!seen.add(url.toString())) continue;
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            if (e.getValue().isJsonPrimitive()) result.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // One unreadable or malformed lang file fails the whole load here. Minecraft logs
                // such a file and loads the rest.
                throw new IllegalStateException("Could not read lang file of namespace " + ns, e);
            }
        }
        return result;
    }

    private static void collectNamespaces(URL root, Set<String> namespaces) {
        try {
            if ("file".equals(root.getProtocol())) {
                File[] dirs = new File(root.toURI()).listFiles(File::isDirectory);
                if (dirs != null) for (File d : dirs) namespaces.add(d.getName());
            } else if ("jar".equals(root.getProtocol())) {
                URLConnection c = root.openConnection();
                if (c instanceof JarURLConnection jc) {
                    c.setUseCaches(false);
                    try (JarFile jar = jc.getJarFile()) {
                        collectFromJar(jar, namespaces);
                    }
                }
            }
        } catch (Exception ignored) {
            // a root we cannot list adds no namespaces
        }
    }

    private static void collectFromPath(File entry, Set<String> namespaces) {
        if (entry.isDirectory()) {
            File[] dirs = new File(entry, "assets").listFiles(File::isDirectory);
            if (dirs != null) for (File d : dirs) namespaces.add(d.getName());
        } else if (entry.isFile() && entry.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(entry)) {
                collectFromJar(jar, namespaces);
            } catch (IOException ignored) {
                // not a readable jar
            }
        }
    }

    private static void collectFromJar(JarFile jar, Set<String> namespaces) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            Matcher m = LANG_PATH.matcher(entries.nextElement().getName());
            if (m.matches()) namespaces.add(m.group(1));
        }
    }
}
