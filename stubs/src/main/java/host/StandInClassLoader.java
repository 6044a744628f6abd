/* The stand-in host's class loader: ModLauncher's transforming class loader in the game, which cannot be had here.
 * Each class of the mod, the stand-ins and the tests is read from the parent's class path, handed to the Mixin
 * library's transformer and defined here, so the mod's mixins are woven as at the game's launch: every
 * "*.mixins.json" beside a META-INF/mods.toml, with its plugin, on the CLIENT side (an integrated game). The JDK,
 * Mixin, ASM and the test runners come from the parent. The tests run with it as the system class loader
 * (-Djava.system.class.loader, mod/pom.xml); the console start moves into it (StandInHost.main). */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public class StandInClassLoader extends ClassLoader {
    private static final String[] FROM_PARENT = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.",
            "org.codehaus.", "host.StandInClassLoader", "host.StandInMixin"};
    /** The loader that weaves, for the Mixin service's class and bytecode lookups. */
    static StandInClassLoader weaving;

    private final Map<String, ProtectionDomain> domains = new HashMap<>();
    private IMixinTransformer transformer;
    private boolean booting;

    public StandInClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String parentFirst : FROM_PARENT) if (name.startsWith(parentFirst)) return super.loadClass(name, resolve);
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
            String path = name.replace('.', '/') + ".class";
            URL url = getParent().getResource(path);
            if (url == null) return super.loadClass(name, resolve);
            byte[] bytes;
            try (InputStream in = url.openStream()) {
                bytes = weave(name, in.readAllBytes());
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            // The class's code source is its class-path entry (ModList reads the stand-ins' folder from it).
            String root = url.toString().substring(0, url.toString().length() - path.length());
            ProtectionDomain domain = domains.computeIfAbsent(root, r -> {
                try {
                    URL location = new URL(r.startsWith("jar:") ? r.substring(4, r.length() - 2) : r);
                    return new ProtectionDomain(new CodeSource(location, (Certificate[]) null), null, this, null);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            loaded = defineClass(name, bytes, 0, bytes.length, domain);
        }
        if (resolve) resolveClass(loaded);
        return loaded;
    }

    /** The class as Mixin weaves it; Mixin is booted at the first class, and what it loads while booting stays plain. */
    private byte[] weave(String name, byte[] bytes) {
        if (booting) return bytes;
        if (transformer == null) {
            booting = true;
            try {
                transformer = boot();
            } finally {
                booting = false;
            }
        }
        return transformer.transformClassBytes(name, name, bytes);
    }

    private IMixinTransformer boot() {
        weaving = this;
        MixinBootstrap.init();
        for (Path root : modRoots(getParent())) {
            try (Stream<Path> files = Files.list(root)) {
                files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".mixins.json"))
                        .forEach(Mixins::addConfiguration);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ((StandInMixinService) MixinService.getService()).transformer();
    }

    /** The class-path roots (folders or jars) that hold a META-INF/mods.toml: the mods. */
    public static List<Path> modRoots(ClassLoader loader) {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL found : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                URI uri = found.toURI();
                Path toml;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem jar;
                    try {
                        jar = FileSystems.newFileSystem(uri, Collections.emptyMap());
                    } catch (java.nio.file.FileSystemAlreadyExistsException open) {
                        jar = FileSystems.getFileSystem(uri);
                    }
                    toml = jar.provider().getPath(uri);
                } else {
                    toml = Paths.get(uri);
                }
                roots.add(toml.getParent().getParent());
            }
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        } catch (java.net.URISyntaxException failed) {
            throw new IllegalStateException(failed);
        }
        return roots;
    }
}
