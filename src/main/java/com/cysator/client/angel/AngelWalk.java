/*
 * Reads the halo and float switches once from a properties file in the config folder, and writes
 * the file with both on when it is absent. It also computes each player's idle float. lift eases a
 * per-player value toward 1 while the player stands still and toward 0 otherwise, using the time
 * since its previous call for that player, then turns it into a small swaying height, by which
 * the player's drawing is raised. clear empties that state on logout.
 */
package com.cysator.client.angel;

import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.cutscene.SeenFromOutside;
import com.cysator.client.travel.VoyageScene;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The client options for the Angel's look (halo pieces and idle float), read from
 * a properties file in the config folder, and the idle float itself.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AngelWalk {

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("cysator-angel.properties");

    /** 0 grounded .. 1 fully lifted - eased so neither toggle nor touchdown snaps. */
    private static final Map<UUID, Float> EASE = new ConcurrentHashMap<>();
    /** When this client last computed the lift for the player. */
    private static final Map<UUID, Long> SEEN = new ConcurrentHashMap<>();

    /**
     * Set before reading, so the file is read only on the first call and a failed read is never
     * retried.
     */
    private static boolean loaded;
    private static boolean halo = true;
    private static boolean lift = true;

    private AngelWalk() {
    }

    /**
     * Synchronized so that concurrent first calls to optionOn or liftOn cannot both read and write
     * the file.
     */
    private static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Properties properties = new Properties();
        if (Files.isRegularFile(FILE)) {
            try (InputStream in = Files.newInputStream(FILE)) {
                properties.load(in);
            } catch (IOException | RuntimeException ignored) {
                // Unreadable options fall back to the defaults.
            }
        }
        // Only the text false, in any case and trimmed of surrounding spaces, turns an option off.
        // A missing key, an unreadable file or any other value leaves it on.
        halo = !"false".equalsIgnoreCase(properties.getProperty("halo", "true").trim());
        lift = !"false".equalsIgnoreCase(properties.getProperty("float", "true").trim());
        if (!Files.isRegularFile(FILE)) {
            // Written out the first time so the options exist to be edited.
            properties.setProperty("halo", "true");
            properties.setProperty("float", "true");
            // If the write fails, the in-memory options stay at the defaults and the next session
            // will try to create the file again.
            try (OutputStream out = Files.newOutputStream(FILE)) {
                properties.store(out, "DMZ Ultra - the Angel's look (client): halo = the pieces of the rank, float = the idle lift");
            } catch (IOException | RuntimeException ignored) {
                // An unwritable config only loses the file, never the option.
            }
        }
    }

    /** The pieces, on every Angel you see. */
    public static boolean optionOn() {
        load();
        return halo;
    }

    /** The idle float, on every Angel you see. */
    public static boolean liftOn() {
        load();
        return lift;
    }

    private static boolean cinematic(AbstractClientPlayer player) {
        try {
            return TransformCutsceneClient.playing()
                    || VoyageScene.active()
                    || SeenFromOutside.noeaFusionScene(player);
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * How far this player should be raised, in blocks. The lift eases in while the
     * player stands still on the ground (not riding, swimming, sleeping, flying,
     * crouching or in a cutscene), eases out otherwise, and sways gently while up.
     */
    public static float lift(AbstractClientPlayer player) {
        if (!liftOn() || !AngelLookClient.any(player.m_20148_())) {
            return 0.0F;
        }
        UUID id = player.m_20148_();
        long now = Util.m_137550_();
        // On the first call for a player, before equals now, so the step is 0 and the lift starts
        // grounded.
        long before = SEEN.getOrDefault(id, now);
        SEEN.put(id, now);

        double dx = player.m_20185_() - player.f_19854_;
        double dz = player.m_20189_() - player.f_19856_;
        // Idle requires horizontal movement between the two compared positions of under 0.01
        // blocks (squared distance below 0.0001), plus every state check listed.
        boolean idle = player.m_20096_()
                && dx * dx + dz * dz < 0.0001
                && !player.m_20159_()
                && !player.m_20069_()
                && !player.m_5803_()
                && !player.m_21255_()
                && !player.m_150110_().f_35935_
                && !player.m_6069_()
                && !player.m_6047_()
                && !cinematic(player);

        float ease = EASE.getOrDefault(id, 0.0F);
        // Rises at three units a second and settles twice as fast; a frame counts for at most 0.2 s.
        float step = Math.max(0.0F, Math.min(0.2F, (now - before) / 1000.0F)) * 3.0F;
        ease = idle ? Math.min(1.0F, ease + step) : Math.max(0.0F, ease - step * 2.0F);
        EASE.put(id, ease);
        if (ease <= 0.0F) {
            return 0.0F;
        }
        // The sway repeats about every 3.7 s (2π / 1.7), so at full ease the height moves between
        // 0.085 and 0.155 blocks.
        float sway = (float) Math.sin(((now % 100_000L) / 1000.0) * 1.7);
        return ease * (0.12F + 0.035F * sway);
    }

    /** The player whose drawing was raised by lift, so the matching Post lowers it again. */
    private static AbstractClientPlayer raised;

    /** Draws an idle Angel raised by its float. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drawn(RenderLivingEvent.Pre<?, ?> event) {
        if (event.getEntity() instanceof AbstractClientPlayer player) {
            float up = lift(player);
            if (up > 0.0F) {
                event.getPoseStack().m_85836_();
                event.getPoseStack().m_85837_(0.0D, up, 0.0D);
                raised = player;
            }
        }
    }

    @SubscribeEvent
    public static void drawnDone(RenderLivingEvent.Post<?, ?> event) {
        if (raised != null && raised == event.getEntity()) {
            event.getPoseStack().m_85849_();
            raised = null;
        }
    }

    public static void clear() {
        // Both maps are cleared together, so the next call for any player again sees no previous
        // time and a grounded ease.
        EASE.clear();
        SEEN.clear();
    }
}
