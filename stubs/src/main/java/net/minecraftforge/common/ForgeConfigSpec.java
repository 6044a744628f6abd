/* Stand-in for Minecraft Forge (net.minecraftforge.common), which cannot be had here: a config layout built with
 * Builder, whose values live in a night-config TOML file once loaded (ModConfig.loadAll does it for the host).
 * Values out of their spec (missing, wrong type, out of range, not in the list) are put back to their default,
 * and the file is written with the defaults and comments. */
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Keeps a direct reference to the CommentedConfig last given to setConfig, and each ConfigValue
 * reads from it on every get without a cache, unlike Forge's spec, whose values cache what they
 * read.
 */
public class ForgeConfigSpec {
    private final Config spec;
    private final Config values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;

    private ForgeConfigSpec(Config spec, Config values, Map<List<String>, String> sectionComments) {
        this.spec = spec;
        this.values = values;
        this.sectionComments = sectionComments;
    }

    private static Config newConfig() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    /** The layout: a ValueSpec at each value's path. */
    public UnmodifiableConfig getSpec() {
        return spec;
    }

    /** The handles: a ConfigValue at each value's path (sections are nested configs). */
    public UnmodifiableConfig getValues() {
        return values;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** Reads (or creates) the TOML file, corrects it against the spec and writes it back. */
    public synchronized void load(Path file) {
        CommentedFileConfig fileConfig = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build();
        fileConfig.load();
        setConfig(fileConfig);
        fileConfig.save();
    }

    public synchronized void setConfig(CommentedConfig config) {
        correct(spec, config, new ArrayList<>());
        this.config = config;
    }

    /**
     * Walks only the entries the spec names; unlike Forge's correction, keys in the file that the
     * spec does not know are left in place rather than removed.
     */
    private void correct(UnmodifiableConfig at, CommentedConfig into, List<String> path) {
        for (Map.Entry<String, Object> e : at.valueMap().entrySet()) {
            List<String> p = new ArrayList<>(path);
            p.add(e.getKey());
            if (e.getValue() instanceof ValueSpec vs) {
                Object raw = into.get(p);
                if (!vs.test(raw)) into.set(p, vs.getDefault());
                if (vs.getComment() != null) into.setComment(p, vs.getComment());
            } else if (e.getValue() instanceof UnmodifiableConfig section) {
                if (!(into.get(p) instanceof Config)) into.set(p, into.createSubConfig());
                String comment = sectionComments.get(p);
                if (comment != null) into.setComment(p, comment);
                correct(section, into, p);
            }
        }
    }

    public synchronized void save() {
        if (config == null) throw new IllegalStateException("Cannot save config value before config is loaded.");
        if (config instanceof CommentedFileConfig file) file.save();
    }

    synchronized Object raw(List<String> path) {
        if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
        return config.get(path);
    }

    synchronized void put(List<String> path, Object value) {
        if (config == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
        config.set(path, value);
    }

    public static class Builder {
        private final Config spec = newConfig();
        private final Config values = newConfig();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> made = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        /**
         * The key is ignored in this stub, while Forge stores it on the next value's spec for use
         * by config screens.
         */
        public Builder translation(String key) {
            return this;
        }

        /**
         * Does nothing in this stub, while Forge marks the next value as needing a world restart.
         */
        public Builder worldRestart() {
            return this;
        }

        public Builder push(String path) {
            return push(Arrays.asList(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                sectionComments.put(new ArrayList<>(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " but only have " + currentPath.size());
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <T, V extends ConfigValue<T>> V add(String path, Class<?> clazz, Supplier<T> defaultSupplier,
                Predicate<Object> validator, V value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            if (spec.contains(full)) throw new IllegalArgumentException("Duplicate config value " + String.join(".", full));
            spec.set(full, new ValueSpec(defaultSupplier, validator, comment, clazz));
            comment = null;
            value.path = full;
            value.defaultSupplier = defaultSupplier;
            values.set(full, value);
            made.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> c = defaultValue.getClass();
            return define(path, defaultValue, o -> o != null && c.isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, defaultValue.getClass(), () -> defaultValue, validator, new ConfigValue<T>());
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(path, Object.class, defaultSupplier, validator, new ConfigValue<T>());
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, Boolean.class, () -> defaultValue, o -> o instanceof Boolean, new BooleanValue());
        }

        /**
         * An int outside min..max fails the test and correct puts the default back, so 150 with
         * range 0..100 and default 50 becomes 50, whereas Forge's Range clamps it to the nearer
         * bound, 100.
         */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, Integer.class, () -> defaultValue, o -> o instanceof Integer || o instanceof Long
                    ? ((Number) o).longValue() >= min && ((Number) o).longValue() <= max : false, new IntValue());
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(path, Long.class, () -> defaultValue, o -> o instanceof Integer || o instanceof Long
                    ? ((Number) o).longValue() >= min && ((Number) o).longValue() <= max : false, new LongValue());
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, Double.class, () -> defaultValue, o -> o instanceof Number n
                    && n.doubleValue() >= min && n.doubleValue() <= max, new DoubleValue());
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
            return add(path, defaultValue.getClass(), () -> defaultValue, acceptableValues::contains, new ConfigValue<T>());
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(path, List.class, () -> defaultValue,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator), new ConfigValue<List<? extends T>>());
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                Predicate<Object> elementValidator) {
            return add(String.join(".", path), List.class, defaultSupplier,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator), new ConfigValue<List<? extends T>>());
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            EnumValue<V> v = new EnumValue<>();
            v.type = type;
            return add(path, type, () -> defaultValue, o -> EnumValue.parse(type, o) != null, v);
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec built = new ForgeConfigSpec(spec, values, sectionComments);
            for (ConfigValue<?> v : made) v.spec = built;
            return built;
        }
    }

    /** The layout of one value: default, validity test, comment, type. */
    public static class ValueSpec {
        private final Supplier<?> defaultSupplier;
        private final Predicate<Object> validator;
        private final String comment;
        private final Class<?> clazz;

        private ValueSpec(Supplier<?> defaultSupplier, Predicate<Object> validator, String comment, Class<?> clazz) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.comment = comment;
            this.clazz = clazz;
        }

        public String getComment() {
            return comment;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }

        public Object getDefault() {
            Object d = defaultSupplier.get();
            return d instanceof Enum<?> e ? e.name() : d;
        }
    }

    /** A handle on one value; get/set need the config loaded (else IllegalStateException). */
    public static class ConfigValue<T> implements Supplier<T> {
        List<String> path;
        Supplier<T> defaultSupplier;
        ForgeConfigSpec spec;

        public List<String> getPath() {
            return new ArrayList<>(path);
        }

        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            return convert(spec.raw(path));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return raw == null ? getDefault() : (T) raw;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T value) {
            if (spec == null) throw new IllegalStateException("Cannot set config value before spec is built");
            spec.put(path, value instanceof Enum<?> e ? e.name() : value);
        }

        public void save() {
            spec.save();
        }

        /**
         * Empty because get reads the config on each call, while Forge's ConfigValue caches its
         * value and this method drops that cache.
         */
        public void clearCache() {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n ? n.intValue() : getDefault();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        @Override
        Long convert(Object raw) {
            return raw instanceof Number n ? n.longValue() : getDefault();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : getDefault();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        Class<T> type;

        static <T extends Enum<T>> T parse(Class<T> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw instanceof String s) {
                for (T c : type.getEnumConstants()) if (c.name().equalsIgnoreCase(s)) return c;
            }
            return null;
        }

        @Override
        T convert(Object raw) {
            T v = parse(type, raw);
            return v == null ? getDefault() : v;
        }
    }
}
