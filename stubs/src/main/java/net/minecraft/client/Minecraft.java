/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the client, made by the host with no window. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.net.URL;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_;
    public final Font f_91062_ = new Font(id -> null, false);
    public Gui f_91065_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final File f_91069_;
    public MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();
    public final MouseHandler f_91067_ = new MouseHandler();
    public Entity f_91076_;
    public HitResult f_91077_;
    public final ParticleEngine f_91061_ = new ParticleEngine();

    private final Window window = new Window(854, 480);
    private final ToastComponent toasts = new ToastComponent();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final TextureManager textureManager = new TextureManager();
    private final Tutorial tutorial = new Tutorial();
    private final RenderTarget mainTarget;
    private final User user;
    private ClientPacketListener connection;
    private IntegratedServer server;
    private ResourceManager resourceManager = new ClassPathResources();
    private final net.minecraft.server.packs.repository.PackRepository resourcePacks = new net.minecraft.server.packs.repository.PackRepository();
    private Entity cameraEntity;
    private boolean paused;
    private final Timer timer = new Timer(20.0F);
    private long ticks;
    private volatile boolean stopRequested;

    /** Host-facing: how an open screen is drawn in a frame: between Forge's screen render events, as the game does. */
    public BiConsumer<Screen, GuiGraphics> screenRenderer = (screen, g) -> {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, -1, -1, 0f))) screen.m_88315_(g, -1, -1, 0f);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, -1, -1, 0f));
    };

    /** Host-facing: makes the one client, with its run folder and the player's name. */
    public Minecraft(File gameDirectory, String playerName) {
        this.f_91069_ = gameDirectory;
        this.user = new User(playerName);
        this.f_91066_ = new Options();
        this.f_91065_ = new Gui(this);
        this.mainTarget = new TextureTarget(window.m_85443_(), window.m_85444_(), true, false);
        instance = this;
        m_5741_();
    }

    public static Minecraft m_91087_() { return instance; }

    public static boolean m_91085_() { return false; }

    // ---- host-facing ----

    /** The client's half of a tick: what the crosshair is on, the open screen, the gui (action bar time) and the tickable sounds. */
    public void clientTick() {
        ticks++;
        f_91063_.m_109087_(1.0F);
        if (f_91080_ != null) f_91080_.m_86600_();
        f_91065_.m_93066_(paused);
        soundManager.tick();
    }

    /** Draws one frame (nothing is drawn; the strings are kept): what the crosshair is on, the gui, then the open screen. */
    public void renderFrame(float partialTick) {
        timer.f_92518_ = partialTick;
        f_91063_.m_109087_(partialTick);
        GuiGraphics.beginFrame();
        GuiGraphics g = new GuiGraphics(this, renderBuffers.m_110104_());
        if (f_91073_ != null && f_91074_ != null) f_91065_.m_280421_(g, partialTick);
        Screen screen = f_91080_;
        if (screen != null) {
            screenRenderer.accept(screen, g);
            screen.hostDrawDeferred(g);
        }
        toasts.m_280164_(g);
        g.m_280262_();
        GuiGraphics.endFrame();
    }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public void setSingleplayerServer(IntegratedServer server) { this.server = server; }
    /** Host-facing: the client's resources (by default those under assets/ on the class path). */
    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public long ticks() { return ticks; }
    public boolean stopRequested() { return stopRequested; }

    // ---- what the mod calls ----

    /** Opens a screen (null closes): the old one is told it is removed, the new one is built at the GUI size. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Applies the GUI scale option to the window and builds the open screen again at the new size. */
    public void m_5741_() {
        int scale = window.m_85385_(f_91066_.m_231928_().m_231551_(), false);
        window.m_85378_(scale);
        if (f_91080_ != null) f_91080_.m_6574_(this, window.m_85445_(), window.m_85446_());
    }

    public Window m_91268_() { return window; }
    public ToastComponent m_91300_() { return toasts; }
    public SoundManager m_91106_() { return soundManager; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    public EntityModelSet m_167973_() { return entityModels; }
    public TextureManager m_91097_() { return textureManager; }
    public Tutorial m_91301_() { return tutorial; }
    public RenderTarget m_91385_() { return mainTarget; }
    public User m_91094_() { return user; }
    public ClientPacketListener m_91403_() { return connection; }
    public IntegratedServer m_91092_() { return server; }
    public boolean m_91091_() { return server != null; }
    public ResourceManager m_91098_() { return resourceManager; }
    public net.minecraft.server.packs.repository.PackRepository m_91099_() { return resourcePacks; }
    public boolean m_91104_() { return paused; }
    public float m_91296_() { return timer.f_92518_; }
    public float m_91297_() { return timer.f_92519_; }
    public boolean m_91390_() { return false; }
    /** The mod asks the game to close: the host sees it through stopRequested(). */
    public void m_91395_() { stopRequested = true; }

    /** The client's resources as the mod's jar and the class path hold them: assets/<namespace>/<path>. */
    private static final class ClassPathResources implements ResourceManager {
        @Override
        public Optional<Resource> m_213713_(ResourceLocation location) {
            String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Minecraft.class.getClassLoader();
            URL url = loader.getResource(path);
            if (url == null) return Optional.empty();
            return Optional.of(new Resource(null, url::openStream));
        }

        /** Not listed here (nobody asks): empty. */
        @Override
        public Set<String> getNamespaces() {
            return Set.of();
        }
    }

    public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
    public void m_91118_(Entity entity) { cameraEntity = entity; }
}
