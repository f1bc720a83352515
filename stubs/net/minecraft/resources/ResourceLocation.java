// Stand-in for Minecraft 1.20.1's ResourceLocation (a namespaced id "namespace:path").
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    public ResourceLocation(String id) {
        this(split(id));
    }

    public ResourceLocation(String namespace, String path) {
        // An empty namespace becomes minecraft here, whereas Minecraft's two-part constructor
        // keeps it empty.
        if (namespace == null || namespace.isEmpty()) namespace = DEFAULT_NAMESPACE;
        if (!validNamespace(namespace) || path == null || !validPath(path)) {
            // Minecraft throws ResourceLocationException here instead.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    private ResourceLocation(String[] parts) {
        this(parts[0], parts[1]);
    }

    private static String[] split(String id) {
        if (id == null) throw new IllegalArgumentException("null id");
        int i = id.indexOf(NAMESPACE_SEPARATOR);
        if (i >= 0) return new String[]{id.substring(0, i), id.substring(i + 1)};
        return new String[]{DEFAULT_NAMESPACE, id};
    }

    /** tryParse: the id, or null when it is not a valid id. */
    public static ResourceLocation m_135820_(String id) {
        if (id == null) return null;
        try {
            return new ResourceLocation(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** of(String, char separator). */
    public static ResourceLocation m_135822_(String id, char separator) {
        int i = id.indexOf(separator);
        // With no separator, this stub falls back to splitting on ':', unlike Minecraft, which
        // takes the whole id as the path in the minecraft namespace.
        return i >= 0 ? new ResourceLocation(id.substring(0, i), id.substring(i + 1)) : new ResourceLocation(id);
    }

    public static boolean validNamespace(String ns) {
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public static boolean validPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    /** getNamespace */
    public String m_135827_() { return namespace; }

    /** getPath */
    public String m_135815_() { return path; }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceLocation other)) return false;
        return namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
