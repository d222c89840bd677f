// Stand-in for the host (NeoForge 21.1): a config spec kept in a TOML file through NightConfig.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ModConfigSpec {

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * What the host's config loader calls: reads the file when there is one, puts every missing or
     * invalid value back to its default, and writes the file again with its comments.
     */
    public void load(Path path) {
        CommentedConfig read = TomlFormat.newConfig(LinkedHashMap::new);
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
            TomlFormat.instance().createParser().parse(path, read, ParsingMode.REPLACE, FileNotFoundAction.READ_NOTHING);
        } catch (Exception e) {
            read = TomlFormat.newConfig(LinkedHashMap::new);
        }
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            v.accept(read.get(v.path));
            out.set(v.path, v.stored());
        }
        sectionComments.forEach(out::setComment);
        for (ConfigValue<?> v : values) if (v.comment != null) out.setComment(v.path, v.comment);
        this.config = out;
        this.file = path;
        save();
    }

    /** Forgets the loaded values, as the host does with a world's server config when the world closes. */
    public void unload() {
        config = null;
        file = null;
    }

    public void save() {
        if (config == null) return;
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    /** Each value as "section.name = value", for the config screen. */
    public List<String> describe() {
        return values.stream().map(v -> String.join(".", v.path) + " = " + v.stored()).toList();
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            current.add(name);
            if (comment != null) sectionComments.put(List.copyOf(current), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value, String extra) {
            value.comment = comment == null ? extra : extra == null ? comment : comment + "\n" + extra;
            comment = null;
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(current);
            p.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(p);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue), null);
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(path(name), defaultValue, o -> type.isInstance(o) ? (T) o : null), null);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(path(name), defaultValue),
                    "Allowed Values: " + String.join(", ", Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).map(Enum::name).toList()));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), sectionComments);
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        private final T defaultValue;
        private final Function<Object, T> read;
        String comment;
        ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, Function<Object, T> read) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.read = read;
        }

        void accept(Object raw) {
            T v = raw == null ? null : read.apply(raw);
            value = v == null ? defaultValue : v;
        }

        Object stored() {
            return value instanceof Enum<?> e ? e.name() : value;
        }

        public T get() {
            if (spec == null || !spec.isLoaded())
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }

        public void set(T v) {
            if (spec == null || !spec.isLoaded())
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            value = v;
            spec.config.set(path, stored());
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, o -> o instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, o -> o instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() >= min && n.longValue() <= max ? n.intValue() : null);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max
                    ? n.doubleValue() : null);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue, o -> {
                // Only an exact, case-sensitive name matches here, whereas NeoForge's defineEnum
                // accepts a name in any letter case.
                for (T c : defaultValue.getDeclaringClass().getEnumConstants()) if (c.name().equals(String.valueOf(o))) return c;
                return null;
            });
        }
    }
}
