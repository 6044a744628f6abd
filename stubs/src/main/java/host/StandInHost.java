/* The stand-in host: does the part of Forge and an integrated (single-player) Minecraft game that starts a mod,
 * since neither can be had here. It finds the @Mod class, constructs it, joins its event subscribers, posts the
 * loading events, loads the configs, starts a server with its levels, logs one player in, connects the client to
 * it, and then runs a console on stdin (see main and run). */
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class StandInHost {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String WORDS = "/<command>, tick [n], key <name> [ticks], click [right] <label>, scroll <n> [text], type <text>, esc, use, interact <id>, attack <id>, sneak, slot <1-9>, curio <slot>, npc <id>, quest <saga> <n>, quit";
    /** The host of this JVM: a mod, its buses and registries are loaded once per JVM, as in the game. */
    private static StandInHost started;

    private final String playerName;
    private final Path runDir;
    private final List<ModContainer> mods = new ArrayList<>();
    private final StringBuilder startLog = new StringBuilder();
    private final List<String> out = new ArrayList<>();
    private final List<KeyMapping> keys = new ArrayList<>();
    private Minecraft minecraft;
    private IntegratedServer server;
    private ServerPlayer player;
    private LocalPlayer localPlayer;
    private List<String> lastHud = List.of();
    private String lastActionBar;
    private String lastScreen = "";
    private int hudStrings;
    private boolean stopped;
    private boolean shownDead;

    private StandInHost(String playerName, Path runDir) {
        this.playerName = playerName;
        this.runDir = runDir.toAbsolutePath().normalize();
    }

    /** Starts the mod(s) found on the class path, a server, and one player of that name; the run folder is runDir.
     *  Once per JVM (the mod's buses and registries are static, as in the game); see shared. */
    public static synchronized StandInHost start(String playerName, Path runDir) {
        if (started != null) throw new IllegalStateException("the stand-in host was already started in this JVM (use shared)");
        StandInHost host = new StandInHost(playerName, runDir);
        started = host;
        host.load();
        host.startServer();
        host.logIn();
        return host;
    }

    /** The host of this JVM for tests, started at the first call on an emptied run folder, so that no world
     *  of an earlier run is loaded (later calls get the same one, whatever they pass). */
    public static synchronized StandInHost shared(String playerName, Path runDir) {
        if (started != null) return started;
        if (Files.isDirectory(runDir)) {
            try (java.util.stream.Stream<Path> all = Files.walk(runDir)) {
                all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return start(playerName, runDir);
    }

    /** The console: the player name is the first argument; the run folder is ./run. */
    public static void main(String[] args) throws Exception {
        // Forge runs the game in its transforming class loader; the host moves into its weaving one.
        if (!(StandInHost.class.getClassLoader() instanceof StandInClassLoader)) {
            ClassLoader weaving = new StandInClassLoader(StandInHost.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(weaving);
            weaving.loadClass(StandInHost.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        StandInHost host = start(args.length > 0 ? args[0] : "Dev", Paths.get("run"));
        System.out.println(host.startReport());
        System.out.println("console: " + WORDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String shown = host.run(line);
            if (!shown.isEmpty()) System.out.println(shown);
            if (host.stopped) return;
        }
        host.stop();
        System.out.println(host.take());
    }

    /** What the start did: the mods loaded (or that none was found), and what the player saw on joining. */
    public String startReport() {
        return startLog.toString().trim();
    }

    public IntegratedServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** Runs one console line and returns what the console prints for it: the line's own answer, then what the
     *  player now sees (new chat and action-bar lines, the open screen and the strings drawn in one frame). */
    public String run(String line) {
        String text = line.trim();
        if (text.isEmpty() || stopped) return stopped ? "stopped" : "";
        String[] words = text.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            if (text.startsWith("/")) {
                localPlayer.f_108617_.m_246623_(text.substring(1));
            } else {
                switch (words[0]) {
                    case "tick" -> tick(rest.matches("\\d{1,6}") ? Integer.parseInt(rest) : 1);
                    case "key" -> { if (!dead()) key(rest); }
                    case "click" -> click(rest);
                    case "scroll" -> scroll(rest);
                    case "type" -> type(rest);
                    case "esc" -> esc();
                    case "use" -> { if (!dead()) use(); }
                    case "interact" -> { if (!dead()) interact(rest); }
                    case "attack" -> { if (!dead()) attack(rest); }
                    case "sneak" -> sneak();
                    case "slot" -> slot(rest);
                    case "curio" -> curio(rest);
                    case "npc" -> npc(rest);
                    case "quest" -> quest(rest);
                    case "quit" -> stop();
                    default -> out.add("unknown word '" + words[0] + "' (" + WORDS + ")");
                }
            }
            if (!stopped) settle();
        } catch (RuntimeException | LinkageError failed) {
            out.add("failed: " + failed);
            failed.printStackTrace();
        }
        return take();
    }

    /** Stops the server once: the player logs out, stop events, SavedData written. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        if (server == null) return;
        if (localPlayer != null) post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
        post(new ServerStoppingEvent(server));
        for (ServerPlayer leaving : new ArrayList<>(server.m_6846_().m_11314_())) {
            post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
            leaving.setDisconnected(true);
        }
        NetworkRegistry.setConnectedPlayer(null);
        server.stop();
        for (ServerLevel level : server.m_129785_()) post(new LevelEvent.Unload(level));
        post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        out.add("server stopped, data saved under " + runDir.resolve("world"));
    }

    // ----- loading ---------------------------------------------------------------------------------

    private void load() {
        FMLPaths.setGameDir(runDir);
        minecraft = new Minecraft(runDir.toFile(), playerName);
        minecraft.f_91065_ = new OverlayGui(minecraft);
        minecraft.screenRenderer = this::renderScreen;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Path> roots = StandInClassLoader.modRoots(loader);
        for (Path root : roots) loadModFile(root, loader);
        if (roots.isEmpty()) log("no mod found: no META-INF/mods.toml on the class path");
        // The game mod's stand-in puts its registries on the mod bus, as DragonMineZ does when constructed.
        if (!mods.isEmpty()) com.dragonminez.common.init.MainRegistries.register(mods.get(0).getEventBus());
        // Noea Bosses' entity types and items, as its own mod class would register them.
        if (!mods.isEmpty()) com.butterjaffa.noeabosses.DeepSpaceEntities.register(mods.get(0).getEventBus());
        // Noea Bosses' master fusion handlers, as its own mod would register them.
        if (!mods.isEmpty()) com.butterjaffa.noeabosses.MasterFusionService.register();
        for (ModContainer mod : mods) {
            ModLoadingContext.get().setActiveContainer(mod);
            try {
                RegisterEvent.postAll(mod.getEventBus());
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
        ModConfig.loadAll(FMLPaths.CONFIGDIR.get());
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        postModBus(attributes);
        attributes.getAttributes().forEach(DefaultAttributes::put);
        postModBus(new RegisterCapabilitiesEvent());
        postModBus(new FMLCommonSetupEvent());
        RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent(minecraft.f_91066_);
        postModBus(keyMappings);
        keys.addAll(keyMappings.getKeyMappings());
        postModBus(new RegisterGuiOverlaysEvent());
        postModBus(new EntityRenderersEvent.RegisterRenderers());
        postModBus(new RegisterParticleProvidersEvent());
        postModBus(new RegisterClientReloadListenersEvent());
        postModBus(new RegisterDimensionSpecialEffectsEvent());
        postModBus(new RegisterShadersEvent(id -> Optional.empty()));
        postModBus(new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
        postModBus(new AddPackFindersEvent(PackType.SERVER_DATA));
        postModBus(new FMLClientSetupEvent());
        if (!mods.isEmpty()) log("configs in " + FMLPaths.CONFIGDIR.get() + ": " + ModConfig.all().size() + "; key mappings: " + keys.size());
    }

    /** Reads one mods.toml: its dependencies count as present (their stand-ins are here), each declared mod is built. */
    private void loadModFile(Path root, ClassLoader loader) {
        Config toml = readModsToml(root.resolve("META-INF/mods.toml"));
        Config dependencies = toml.get("dependencies");
        if (dependencies != null) {
            for (Object list : dependencies.valueMap().values()) {
                if (!(list instanceof List<?> entries)) continue;
                for (Object dependency : entries) {
                    String id = ((Config) dependency).get("modId");
                    if (id != null && !ModList.get().isLoaded(id)) ModList.get().add(id);
                }
            }
        }
        List<String> modClasses = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        scan(root, modClasses, subscribers);
        for (Config info : toml.<List<Config>>getOrElse("mods", Collections.emptyList())) {
            String modId = info.get("modId");
            String modClass = null;
            for (String candidate : modClasses) {
                if (modId.equals(modIdOf(candidate, loader))) modClass = candidate;
            }
            if (modClass == null) {
                log("no mod found: " + root + " declares '" + modId + "' but has no @Mod class for it (no mod classes compiled?)");
                continue;
            }
            construct(modId, info, root, modClass, subscribers, loader);
        }
    }

    /** Constructs the @Mod class with its mod bus active, then joins its @Mod.EventBusSubscriber classes (both sides). */
    private void construct(String modId, Config info, Path root, String modClass, List<String> subscribers, ClassLoader loader) {
        ModContainer container = new ModContainer(modId, info.getOrElse("displayName", modId),
                String.valueOf(info.getOrElse("version", "0")), root);
        ModLoadingContext.get().setActiveContainer(container);
        try {
            Class.forName(modClass, true, loader).getConstructor().newInstance();
            int joined = 0;
            for (String name : subscribers) {
                Class<?> subscriber = Class.forName(name, false, loader);
                Mod.EventBusSubscriber at = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                if (!at.modid().isEmpty() && !at.modid().equals(modId)) continue;
                (at.bus() == Mod.EventBusSubscriber.Bus.MOD ? container.getEventBus() : MinecraftForge.EVENT_BUS).register(subscriber);
                joined++;
            }
            mods.add(container);
            log("loaded mod '" + modId + "' (" + modClass + "), " + joined + " event subscriber classes joined");
        } catch (java.lang.reflect.InvocationTargetException failed) {
            throw new IllegalStateException("constructing " + modClass + " failed", failed.getCause());
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("cannot construct " + modClass, failed);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
    }

    /** Posts an event on every loaded mod's bus (that mod active), then runs the work a setup event had enqueued. */
    private void postModBus(Event event) {
        for (ModContainer mod : mods) {
            ModLoadingContext.get().setActiveContainer(mod);
            try {
                mod.getEventBus().post(event);
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
        if (event instanceof ParallelDispatchEvent setup) setup.runEnqueuedWork();
    }

    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    // ----- the server, the player, the client ------------------------------------------------------

    private void startServer() {
        server = new IntegratedServer(runDir);
        ServerLifecycleHooks.setCurrentServer(server);
        minecraft.setSingleplayerServer(server);
        post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        post(new ServerAboutToStartEvent(server));
        // DragonMineZ reads its sagas and quests from the world's folder as the server starts.
        com.dragonminez.common.quest.QuestRegistry.loadAll(server);
        for (ServerLevel level : server.m_129785_()) post(new LevelEvent.Load(level));
        for (ServerLevel level : server.m_129785_()) level.loadEntities();
        post(new ServerStartingEvent(server));
        post(new ServerStartedEvent(server));
        server.runTasks();
        log("server started with " + server.m_129784_().size() + " levels; commands: "
                + server.m_129892_().m_82094_().getRoot().getChildren().size() + " roots");
    }

    /** Logs the player in on the server (as the single-player owner) and makes the client's player and level. */
    private void logIn() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)), playerName);
        server.setOwner(profile);
        player = new ServerPlayer(server, server.m_129783_(), profile);
        ClientLevel level = new ClientLevel(player.m_9236_().m_46472_());
        ClientPacketListener connection = new ClientPacketListener(this::command, this::chat);
        connection.hostRespawn = this::respawn;
        localPlayer = new LocalPlayer(minecraft, level, connection, profile);
        // As the login packet does: the client's player has the entity id of the server's player.
        localPlayer.m_20234_(player.m_19879_());
        localPlayer.m_108648_(server.m_129944_(profile));
        level.m_104630_(localPlayer.m_19879_(), localPlayer);
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = localPlayer;
        minecraft.setConnection(connection);
        // The client's interact with an entity it holds a copy of is sent to the server, which interacts with that entity.
        minecraft.f_91072_.interaction = (who, target, hand) -> {
            var entity = player.m_9236_().m_6815_(target.m_19879_());
            return entity == null || player.m_20280_(entity) >= 36.0 ? net.minecraft.world.InteractionResult.PASS : interactOnServer(entity, hand);
        };
        NetworkRegistry.setConnectedPlayer(player);
        server.m_6846_().placeNewPlayer(player);
        follow();
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
        settle();
        log(playerName + " joined the game");
        for (String line : take().split("\n")) if (!line.isEmpty()) log(line);
    }

    /** A command the client sends (without its slash), run on the server as the player. */
    private void command(String line) {
        try {
            int result = server.m_129892_().m_82094_().execute(line, player.m_20203_());
            out.add("(/" + line + " -> " + result + ")");
        } catch (CommandSyntaxException refused) {
            out.add("error: " + refused.getMessage());
        }
    }

    /** The respawn the client asks for (its Respawn button, LocalPlayer.m_7583_): a dead player is brought back on the
     *  server, and the client follows. */
    private void respawn() {
        if (!player.m_21224_()) return;
        server.m_6846_().m_11236_(player, false);
        follow();
    }

    /** A chat line the client sends: every player is shown it. */
    private void chat(String message) {
        for (ServerPlayer each : server.m_6846_().m_11314_()) each.m_213846_(Component.m_237113_("<" + playerName + "> " + message));
    }

    /** n server ticks, each followed by a client tick, with Forge's tick events around them. */
    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            net.minecraft.Util.hostTicked();
            serverTick();
            NetworkRegistry.deliverPending();
            clientTick();
            // The game draws a frame after every client tick.
            post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 1.0F));
            minecraft.renderFrame(1.0F);
            post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 1.0F));
            if (minecraft.stopRequested()) {
                // The mod closed the game (Minecraft.stop): the server stops as when the window is closed.
                out.add("(the game was closed after " + (i + 1) + " tick" + (i == 0 ? "" : "s") + ")");
                stop();
                return;
            }
        }
        out.add("(" + n + " tick" + (n == 1 ? "" : "s") + ", server tick " + server.m_129921_() + ")");
    }

    /** One server tick with Forge's tick events around it. */
    private void serverTick() {
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
        for (ServerLevel level : server.m_129785_()) post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, () -> true));
        for (ServerPlayer each : server.m_6846_().m_11314_()) post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, each));
        server.tick();
        for (ServerPlayer each : server.m_6846_().m_11314_()) post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, each));
        for (ServerLevel level : server.m_129785_()) post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true));
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
    }

    private void clientTick() {
        follow();
        // The integrated server runs beside the client: a client that waits for its answer lets it tick on meanwhile.
        server.besideClient = this::serverTick;
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.clientTick();
        // The client level ticks its player, as the game does: Forge's player tick events on the client side.
        post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, localPlayer));
        post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, localPlayer));
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        server.besideClient = null;
        NetworkRegistry.deliverPending();
    }

    /** A dead player's clicks and keys go to the death screen, as in the game: nothing is done but saying so. */
    private boolean dead() {
        if (player.m_21224_()) out.add("dead: the death screen takes the input (click Respawn)");
        return player.m_21224_();
    }

    /** Presses a key mapping (by its name, e.g. key.cysator.journal, or the end of it): on the open screen when
     *  there is one, else as a click the next client tick sees; with a number of ticks, holds it down over that many
     *  ticks (server and client), then lets go. */
    private void key(String args) {
        String[] words = args.split("\\s+");
        String name = words[0];
        KeyMapping key = null;
        for (KeyMapping each : KeyMapping.all()) {
            if (each.m_90860_().equals(name)) key = each;
        }
        for (KeyMapping each : KeyMapping.all()) {
            if (key == null && each.m_90860_().endsWith("." + name)) key = each;
        }
        if (key == null) {
            List<String> names = new ArrayList<>();
            for (KeyMapping each : keys) names.add(each.m_90860_());
            out.add("no key mapping '" + name + "'; the mod's: " + names);
            return;
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            screen.hostKey(key.getKey().m_84873_());
        } else if (words.length > 1 && words[1].matches("\\d{1,6}")) {
            key.press();
            tick(Integer.parseInt(words[1]));
            key.release();
        } else {
            key.press();
            clientTick();
            key.release();
        }
        out.add("(pressed " + key.m_90860_() + ")");
    }

    /** Clicks the button with that label; where there is none, clicks the middle of where the screen last drew that
     *  text (the whole text ignoring case, else one holding it), as the mouse does there. "right <label>" right-clicks
     *  there (mouse button 1). */
    private void click(String label) {
        Screen screen = minecraft.f_91080_;
        int button = label.startsWith("right ") ? 1 : 0;
        if (button == 1) label = label.substring(6);
        if (screen == null) {
            out.add("no screen is open");
        } else if (button == 0 && screen.hostFind(label) != null) {
            screen.hostClick(label);
            out.add("(clicked " + label + ")");
        } else {
            GuiGraphics.Drawn at = drawn(label);
            if (at == null) {
                out.add("no button or text '" + label + "' on " + screen.getClass().getSimpleName() + "; buttons: " + screen.hostLabels());
                return;
            }
            double x = at.x() + at.width() / 2.0, y = at.y() + at.height() / 2.0;
            screen.m_6375_(x, y, button);
            screen.m_6348_(x, y, button);
            out.add("(" + (button == 1 ? "right-" : "") + "clicked the text '" + at.text() + "' at " + (int) x + ", " + (int) y + ")");
        }
    }

    /** Where the open screen last drew that text: the whole text ignoring case, else one holding it. */
    private GuiGraphics.Drawn drawn(String label) {
        List<GuiGraphics.Drawn> frame = GuiGraphics.lastFrame();
        frame = frame.subList(Math.min(hudStrings, frame.size()), frame.size());
        String want = label.trim().toLowerCase();
        for (GuiGraphics.Drawn each : frame) if (each.text().trim().toLowerCase().equals(want)) return each;
        for (GuiGraphics.Drawn each : frame) if (each.text().toLowerCase().contains(want)) return each;
        return null;
    }

    /** Turns the mouse wheel n notches (less than 0: down the list) over where the screen last drew the text, or over
     *  the screen's middle. */
    private void scroll(String args) {
        String[] words = args.split("\\s+", 2);
        Screen screen = minecraft.f_91080_;
        GuiGraphics.Drawn at = screen == null || words.length < 2 ? null : drawn(words[1]);
        if (screen == null || !words[0].matches("-?\\d{1,3}") || words.length > 1 && at == null) {
            out.add(screen == null ? "no screen is open" : "scroll <n> [text]: no text '" + (words.length > 1 ? words[1] : "") + "' drawn");
            return;
        }
        double x = at == null ? screen.f_96543_ / 2.0 : at.x() + at.width() / 2.0;
        double y = at == null ? screen.f_96544_ / 2.0 : at.y() + at.height() / 2.0;
        out.add("(scrolled " + words[0] + " -> " + screen.hostScroll(x, y, Integer.parseInt(words[0])) + ")");
    }

    /** Esc: the open screen gets the key, and a screen that closes on Esc closes (its onClose). */
    private void esc() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) out.add("no screen is open");
        else screen.hostKey(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE);
    }

    /** A right-click in the air with what the hands hold: the client uses it, then the server, as the use packet asks;
     *  each side posts Forge's RightClickItem and, unless that is cancelled, calls the item's use. The off hand is
     *  tried when the main hand's use took nothing. As with a key's click, the next client tick sees it let go. */
    private void use() {
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            if (player.m_21120_(hand).m_41619_() && localPlayer.m_21120_(hand).m_41619_()) continue;
            String held = player.m_21120_(hand).toString();
            useItem(localPlayer, hand);
            net.minecraft.world.InteractionResult result = useItem(player, hand);
            out.add("(used " + held + " -> " + result + ")");
            if (result.m_19077_()) break;
        }
        if (player.m_21205_().m_41619_() && player.m_21206_().m_41619_()) out.add("nothing in hand");
        clientTick();
    }

    private static net.minecraft.world.InteractionResult useItem(Player who, net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = who.m_21120_(hand);
        if (stack.m_41619_() || who.m_36335_().m_41519_(stack.m_41720_())) return net.minecraft.world.InteractionResult.PASS;
        var event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem(who, hand);
        if (post(event)) return event.getCancellationResult();
        var used = stack.m_41720_().m_7203_(who.m_9236_(), who, hand);
        if (used.m_19095_() != stack) who.m_21008_(hand, used.m_19095_());
        return used.m_19089_();
    }

    /** A right-click on the nearest entity of the player's level whose type id (or quest NPC id) is the id, within the
     *  server's reach: Forge's EntityInteractSpecific; unless that took the click, EntityInteract and, when that is not
     *  cancelled, the entity's own interact; on the server as the interact packets ask. */
    private void interact(String id) {
        net.minecraft.world.entity.Entity target = reachable(id);
        if (target == null) return;
        face(target);
        out.add("(interacted with " + id + " -> " + interactOnServer(target, net.minecraft.world.InteractionHand.MAIN_HAND) + ")");
    }

    /** The server's part of a right-click on an entity (the interact packet's): the events, then the entity's interact. */
    private net.minecraft.world.InteractionResult interactOnServer(net.minecraft.world.entity.Entity target, net.minecraft.world.InteractionHand hand) {
        var specific = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific(
                player, hand, target, new net.minecraft.world.phys.Vec3(0, target.m_20206_() / 2, 0));
        var interact = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(player, hand, target);
        net.minecraft.world.InteractionResult result = post(specific) ? specific.getCancellationResult()
                : net.minecraft.world.InteractionResult.PASS;
        if (!result.m_19077_()) result = post(interact) ? interact.getCancellationResult() : target.m_6096_(player, hand);
        return result;
    }

    /** The nearest entity of the player's level whose type id (or quest NPC id) is the id, when it is within the
     *  server's reach; else null, having said why. */
    private net.minecraft.world.entity.Entity reachable(String id) {
        net.minecraft.world.entity.Entity target = null;
        for (net.minecraft.world.entity.Entity each : ((ServerLevel) player.m_9236_()).m_142646_().m_142273_()) {
            if (each == player || each.m_213877_() || !isCalled(each, id)) continue;
            if (target == null || player.m_20280_(each) < player.m_20280_(target)) target = each;
        }
        if (target == null) {
            out.add("no '" + id + "' in " + player.m_9236_().m_46472_().m_135782_());
            return null;
        }
        if (player.m_20280_(target) >= 36.0) {
            out.add("the nearest '" + id + "' is " + (int) Math.sqrt(player.m_20280_(target)) + " blocks away, out of reach");
            return null;
        }
        return target;
    }

    /** The player aims at the entity before the click: both sides' players turn their eyes to the middle of its box,
     *  and the client picks what the crosshair is now on. */
    private void face(net.minecraft.world.entity.Entity target) {
        var middle = target.m_20191_().m_82399_();
        player.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, middle);
        localPlayer.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, middle);
        minecraft.f_91063_.m_109087_(1.0F);
    }

    /** A left-click on that entity (found as interact finds it): the client's player swings, then the server's player
     *  attacks it as the attack packet asks (each side's attack posts Forge's AttackEntityEvent). */
    private void attack(String id) {
        net.minecraft.world.entity.Entity target = reachable(id);
        if (target == null) return;
        face(target);
        localPlayer.m_5706_(target);
        player.m_5706_(target);
        out.add("(attacked " + id + (target instanceof net.minecraft.world.entity.LivingEntity living
                ? " -> health " + living.m_21223_() + "/" + living.m_21233_() + (living.m_21224_() ? ", dead" : "") : "") + ")");
    }

    /** Holds the sneak key down, or lets it go when it is held: the client's player sneaks, and the server's as the
     *  player command packet tells it. */
    private void sneak() {
        boolean down = !localPlayer.m_6144_();
        minecraft.f_91066_.f_92090_.m_7249_(down);
        localPlayer.m_20260_(down);
        player.m_20260_(down);
        out.add(down ? "(sneaking)" : "(no longer sneaking)");
    }

    /** Picks a hotbar slot: the client's player holds what lies there, and the server's as the carried item packet tells it. */
    private void slot(String n) {
        if (!n.matches("[1-9]")) {
            out.add("slot <1-9>");
            return;
        }
        localPlayer.m_150109_().f_35977_ = player.m_150109_().f_35977_ = Integer.parseInt(n) - 1;
        out.add("(holding " + player.m_21205_() + ")");
    }

    /** Puts the held item into a Curios slot of that type, as the Curios screen does: out of the hand into the slot,
     *  on the server's player (the client's inventory follows). */
    private void curio(String slot) {
        net.minecraft.world.item.ItemStack held = player.m_21205_();
        if (slot.isEmpty() || held.m_41619_()) {
            out.add(slot.isEmpty() ? "curio <slot>" : "nothing in hand");
            return;
        }
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.f_41583_);
        top.theillusivec4.curios.api.CuriosApi.equip(player, slot, held);
        out.add("(wearing " + held + " in " + slot + ")");
    }

    private static boolean isCalled(net.minecraft.world.entity.Entity entity, String id) {
        net.minecraft.resources.ResourceLocation type = net.minecraft.world.entity.EntityType.m_20613_(entity.m_6095_());
        return entity instanceof com.dragonminez.common.init.entities.questnpc.QuestNPCEntity npc && npc.getNpcId().equals(id)
                || type != null && (type.toString().equals(id) || type.m_135815_().equals(id) || type.m_135815_().equals("master_" + id));
    }

    /** A DragonMineZ quest NPC of that id, two blocks before the player and facing the player, standing at its home
     *  as the world's quest NPCs do; where DragonMineZ has a master of that id (master_popo, master_whis), that master,
     *  as the world's masters are. */
    private void npc(String id) {
        if (id.isEmpty()) {
            out.add("npc <id>");
            return;
        }
        var masterId = new net.minecraft.resources.ResourceLocation("dragonminez", "master_" + id);
        var master = java.util.Optional.ofNullable(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.containsKey(masterId)
                ? net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(masterId) : null);
        var npc = master.isPresent() ? (net.minecraft.world.entity.Mob) master.get().m_20615_(player.m_9236_())
                : com.dragonminez.common.init.MainEntities.QUEST_NPC.get().m_20615_(player.m_9236_());
        if (npc instanceof com.dragonminez.common.init.entities.questnpc.QuestNPCEntity quest) {
            quest.setNpcId(id);
            quest.setNpcModel(id);
            quest.setNpcTexture(id);
        }
        var look = player.m_20154_();
        double length = Math.max(1e-6, Math.hypot(look.f_82479_, look.f_82481_));
        double x = player.m_20185_() + 2 * look.f_82479_ / length, z = player.m_20189_() + 2 * look.f_82481_ / length;
        npc.m_7678_(x, player.m_20186_(), z, player.m_146908_() + 180F, 0F);
        if (npc instanceof com.dragonminez.common.init.entities.questnpc.QuestNPCEntity quest) quest.setHomePosition(x, z);
        player.m_9236_().m_7967_(npc);
        out.add("(placed " + (master.isPresent() ? "master " : "quest NPC ") + id + " at " + npc.m_20183_().m_123344_() + ")");
    }

    /** Finishes a saga's quest for the player as DragonMineZ does when its last objective is met. */
    private void quest(String args) {
        String[] words = args.split("\\s+");
        var saga = com.dragonminez.common.quest.QuestRegistry.getSaga(words[0]);
        var quest = saga == null || words.length < 2 || !words[1].matches("\\d{1,6}") ? null : saga.getQuestById(Integer.parseInt(words[1]));
        if (quest == null) {
            out.add(saga == null ? "no saga '" + words[0] + "'; the sagas: " + com.dragonminez.common.quest.QuestRegistry.getAllSagas().keySet()
                    : "quest <saga> <n>: " + saga.getId() + " has quests " + saga.getQuests().stream().map(q -> q.getId()).toList());
            return;
        }
        com.dragonminez.common.quest.QuestUnlocks.complete(player, saga, quest);
        out.add("(completed " + saga.getId() + ":" + quest.getId() + ")");
    }

    private void type(String text) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) out.add("no screen is open");
        else screen.hostType(text);
    }

    // ----- what the player sees --------------------------------------------------------------------

    /** Delivers what waits (packets, server tasks, messages to the client) and draws one frame. */
    private void settle() {
        for (int round = 0; round < 10; round++) {
            server.runTasks();
            int moved = NetworkRegistry.deliverPending();
            List<Player.Shown> shown = player.drainShown();
            for (Player.Shown line : shown) {
                ClientChatReceivedEvent.System received = new ClientChatReceivedEvent.System(line.message(), line.actionBar());
                if (!post(received)) localPlayer.m_5661_(received.getMessage(), line.actionBar());
            }
            if (moved == 0 && shown.isEmpty()) break;
        }
        follow();
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 1.0F));
        minecraft.renderFrame(1.0F);
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 1.0F));
    }

    /** The client's player stands where the server's player stands (the position packets' part). */
    private void follow() {
        // A change of dimension (the respawn packet's part): the client's player moves into a level of the new dimension.
        if (!player.m_9236_().m_46472_().equals(minecraft.f_91073_.m_46472_())) {
            ClientLevel level = new ClientLevel(player.m_9236_().m_46472_());
            localPlayer.setLevel(level);
            level.m_104630_(localPlayer.m_19879_(), localPlayer);
            minecraft.f_91073_ = level;
        }
        // The client's level holds copies of the entities near the player (the entity tracking packets' part).
        minecraft.f_91073_.follow(player.m_9236_(), player);
        // The client's clock runs with the server's (its tick and the time packets' part).
        minecraft.f_91073_.setGameTime(player.m_9236_().m_46467_());
        var at = player.m_20182_();
        localPlayer.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
        // The client's player has the server's health (the health packet's part); a player who dies, or joins dead, sees
        // the death screen, which closes when the player is back (the death and respawn packets' part).
        localPlayer.m_21153_(player.m_21223_());
        if (player.m_21224_() != shownDead) {
            shownDead = player.m_21224_();
            if (shownDead) minecraft.m_91152_(new net.minecraft.client.gui.screens.DeathScreen(null, false));
            else if (minecraft.f_91080_ instanceof net.minecraft.client.gui.screens.DeathScreen) minecraft.m_91152_(null);
        }
        // The client's player lives as long as the server's (its age is what client-side timers read).
        localPlayer.f_19797_ = localPlayer.tickCount = player.f_19797_;
        // The client's inventory is kept in step with the server's (the slot change packets' part).
        localPlayer.m_150109_().hostFollow(player.m_150109_());
    }

    /** Draws the open screen inside Forge's screen render events; remembers how many strings the HUD drew first. */
    private void renderScreen(Screen screen, GuiGraphics g) {
        hudStrings = GuiGraphics.currentFrame().size();
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, -1, -1, 1.0F))) return;
        screen.m_88315_(g, -1, -1, 1.0F);
        post(new ScreenEvent.Render.Post(screen, g, -1, -1, 1.0F));
    }

    /** What the console prints now: the line's own answers, new chat and action-bar lines, the HUD's strings when they
     *  changed, the open screen with its buttons and the strings it drew (in full when they changed). */
    private String take() {
        StringBuilder text = new StringBuilder();
        for (String line : out) text.append(line).append('\n');
        out.clear();
        if (minecraft == null || stopped) return text.toString().trim();
        for (String line : minecraft.f_91065_.m_93076_().takeNew()) text.append("[chat] ").append(line).append('\n');
        Component bar = minecraft.f_91065_.actionBar();
        String barText = bar == null ? null : bar.getString();
        if (barText != null && !barText.equals(lastActionBar)) text.append("[action bar] ").append(barText).append('\n');
        lastActionBar = barText;
        List<String> frame = new ArrayList<>();
        for (GuiGraphics.Drawn drawn : GuiGraphics.lastFrame()) frame.add(drawn.text());
        Screen screen = minecraft.f_91080_;
        int split = screen == null ? frame.size() : Math.min(hudStrings, frame.size());
        List<String> hud = frame.subList(0, split);
        if (!hud.equals(lastHud)) text.append("[hud] ").append(hud).append('\n');
        lastHud = new ArrayList<>(hud);
        String view = screen == null ? "" : "[screen] " + screen.getClass().getName() + " buttons " + screen.hostLabels()
                + "\n[screen draws] " + frame.subList(split, frame.size());
        if (!view.equals(lastScreen)) text.append(view.isEmpty() ? "[screen] closed" : view).append('\n');
        else if (!view.isEmpty()) text.append("[screen] ").append(screen.getClass().getSimpleName()).append(" (unchanged)\n");
        lastScreen = view;
        return text.toString().trim();
    }

    private void log(String line) {
        startLog.append("[host] ").append(line).append('\n');
    }

    /** Forge's in-game HUD: the registered overlays in order, each inside its Pre/Post render events. */
    private static final class OverlayGui extends ForgeGui {
        OverlayGui(Minecraft minecraft) {
            super(minecraft);
        }

        @Override
        public void m_280421_(GuiGraphics g, float partialTick) {
            var window = f_92986_.m_91268_();
            if (post(new RenderGuiEvent.Pre(window, g, partialTick))) return;
            leftHeight = 39;
            rightHeight = 39;
            for (NamedGuiOverlay overlay : GuiOverlayManager.getOverlays()) {
                if (post(new RenderGuiOverlayEvent.Pre(window, g, partialTick, overlay))) continue;
                overlay.overlay().render(this, g, partialTick, window.m_85445_(), window.m_85446_());
                post(new RenderGuiOverlayEvent.Post(window, g, partialTick, overlay));
            }
            post(new RenderGuiEvent.Post(window, g, partialTick));
        }
    }

    // ----- finding the mod -------------------------------------------------------------------------

    private static Config readModsToml(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new TomlParser().parse(reader);
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }

    /** Reads every class file under root (without loading it) for @Mod and @Mod.EventBusSubscriber. */
    private static void scan(Path root, List<String> modClasses, List<String> subscribers) {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(in);
                    String name = reader.getClassName().replace('/', '.');
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (MOD.equals(descriptor)) modClasses.add(name);
                            if (SUBSCRIBER.equals(descriptor)) subscribers.add(name);
                            return null;
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
        Collections.sort(subscribers);
    }

    private static String modIdOf(String modClass, ClassLoader loader) {
        try {
            Mod mod = Class.forName(modClass, false, loader).getAnnotation(Mod.class);
            return mod == null ? null : mod.value();
        } catch (ClassNotFoundException failed) {
            return null;
        }
    }
}
