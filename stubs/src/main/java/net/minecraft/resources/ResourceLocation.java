/* Stand-in for Minecraft (net.minecraft.resources), which cannot be had here: real namespaced ids and registry keys. */
package net.minecraft.resources;

/** A namespaced id, namespace:path; the namespace is minecraft when left out. */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // A bad id throws IllegalArgumentException here, while the game throws its own
        // ResourceLocationException, so code that catches that type will not see these failures.
        if (!validNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!validPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String id) { this(split(id)[0], split(id)[1]); }

    private static String[] split(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new String[] {"minecraft", id}
                : new String[] {colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1)};
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }

    public static ResourceLocation parse(String id) { return new ResourceLocation(id); }

    /** The id, or null when it is not a valid id. */
    public static ResourceLocation m_135820_(String id) {
        if (id == null) return null;
        String[] parts = split(id);
        return validNamespace(parts[0]) && validPath(parts[1]) ? new ResourceLocation(parts[0], parts[1]) : null;
    }

    /** The id, or null when namespace or path is not valid. */
    public static ResourceLocation m_214293_(String namespace, String path) {
        return namespace != null && path != null && validNamespace(namespace) && validPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    public static ResourceLocation tryParse(String id) { return m_135820_(id); }

    public String m_135827_() { return namespace; }

    public String m_135815_() { return path; }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public static boolean validNamespace(String s) {
        // An empty namespace or path is refused here. The game's checks only look at the
        // characters, so there an empty part passes, as in "minecraft:".
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public static boolean validPath(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
