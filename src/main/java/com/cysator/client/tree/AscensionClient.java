/*
 * Keeps the client's copy of the ascension views the server sends and routes each one. Pin-only
 * views update the HUD rail's feed. Full views also replace last, then refresh an open
 * AscensionScreen, open a new one, or show the packet's message. Requests go out through
 * UltraNetwork as AscensionActionC2SPacket, so opening is request-driven and the screen appears
 * only when the reply comes back. All state is static: last and pins are cleared on logout, while
 * the cards flag is read once from a config properties file and rewritten whenever it is set.
 */
package com.cysator.client.tree;

import com.cysator.client.notify.NoticeClient;
import com.cysator.net.AscensionActionC2SPacket;
import com.cysator.net.AscensionViewS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.tree.AscensionNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** The widget's client shell: packet intake, local pins, and the local card toggle that gates the notice queue. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AscensionClient {

    /** The last full view, and the last pin view (the HUD rail's feed). */
    private static AscensionViewS2CPacket last;
    /**
     * Replaced by every view, full or pin-only, while last takes only full views. pinsAt records
     * when pins was last set, for pinsAge.
     */
    private static AscensionViewS2CPacket pins;
    private static long pinsAt;

    /** The cards toggle, read lazily from the local properties file. */
    private static Boolean cards;

    /** The board's selected tab. */
    public static int tab;

    private AscensionClient() {
    }

    /** A server view arrived: open or refresh the screen, and keep the HUD rail's feed current beneath it. */
    public static void receive(final AscensionViewS2CPacket packet) {
        final Minecraft mc = Minecraft.m_91087_();
        // Views that arrive while mc.f_91074_ is null are dropped, so neither feed changes.
        if (mc.f_91074_ == null) {
            return;
        }
        // A mode 2 view refreshes only the rail feed and stops, leaving last and any open screen
        // untouched.
        if (packet.mode() == 2) {
            pins = packet;
            pinsAt = System.currentTimeMillis();
            return;
        }
        last = packet;
        pins = packet;
        pinsAt = System.currentTimeMillis();
        // An open AscensionScreen takes every full view. Otherwise only mode 0 opens a new screen,
        // and other modes at most pass the message to f_91074_ with true.
        if (mc.f_91080_ instanceof AscensionScreen screen) {
            screen.accept(packet);
        } else if (packet.mode() == 0) {
            mc.m_91152_(new AscensionScreen(packet));
        } else if (packet.message() != null) {
            mc.f_91074_.m_5661_(packet.message(), true);
        }
    }

    /** A card arrived: the notice queue shows it only while the cards are on. */
    public static void card(final UltraNoticeS2CPacket notice) {
        // Cards that arrive while the toggle is off are discarded, not held for later.
        if (cards()) {
            NoticeClient.receive(notice);
        }
    }

    /** The last full view. */
    public static AscensionViewS2CPacket last() {
        return last;
    }

    /** The pinned nodes' node records, resolved against the pin view, the HUD rail's draw list. */
    public static List<AscensionNode> pinned() {
        // Reads pins once into a local so the whole lookup works against a single view.
        final AscensionViewS2CPacket from = pins;
        if (from == null || from.pins().isEmpty()) {
            return List.of();
        }
        final List<AscensionNode> out = new ArrayList<>();
        // Output order follows pins(), not nodes(). An id with no matching node is skipped, and a
        // matching node is added once for each time its id appears.
        for (final String id : from.pins()) {
            for (final AscensionNode node : from.nodes()) {
                if (node.id.equals(id)) {
                    out.add(node);
                }
            }
        }
        return out;
    }

    /** Age of the rail's feed in ms, or {@link Long#MAX_VALUE} when there is none. */
    public static long pinsAge() {
        // With no feed, callers see a maximal age rather than zero; pinsAt only counts while pins
        // is non-null.
        return pins == null ? Long.MAX_VALUE : System.currentTimeMillis() - pinsAt;
    }

    @SubscribeEvent
    public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // cards and tab are left as they are, so they carry over into the next session.
        last = null;
        pins = null;
        AscensionNames.forget();
    }

    /** Opens the screen (asks the server for a view; the reply opens it). */
    public static void open() {
        // Sends action 0 with an empty argument; the screen appears only when the server's
        // answering view reaches receive.
        UltraNetwork.toServer(new AscensionActionC2SPacket(0, ""));
    }

    /** Fires an action at the server. */
    public static void ask(final int action, final String arg) {
        UltraNetwork.toServer(new AscensionActionC2SPacket(action, arg));
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("cysator-ascension.properties");
    }

    /** Whether the board shows notice cards (on by default). */
    public static boolean cards() {
        // The first call resolves and caches the flag. A missing file, a failed read or a missing
        // key all leave it true, and only a value equal to "false" ignoring case turns it off, so
        // "no" or "0" still mean on.
        if (cards == null) {
            cards = true;
            final Path file = file();
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    final Properties props = new Properties();
                    props.load(in);
                    cards = !"false".equalsIgnoreCase(props.getProperty("cards", "true"));
                } catch (final IOException | RuntimeException unreadable) {
                    cards = true;
                }
            }
        }
        return cards;
    }

    /** Sets and persists the cards toggle. */
    public static void setCards(final boolean on) {
        // The in-memory value is set before the write, so it holds even if the write fails. The
        // file is rewritten with only the cards key, replacing anything else it held.
        cards = on;
        final Properties props = new Properties();
        props.setProperty("cards", Boolean.toString(on));
        try (OutputStream out = Files.newOutputStream(file())) {
            props.store(out, "Ascension: show its notice cards");
        } catch (final IOException | RuntimeException unwritable) {
            // best effort: a toggle that fails to persist still holds for this session
        }
    }
}
