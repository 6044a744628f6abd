/*
 * Keeps a server-wide map of ended bodies, called remains, inside CelestialRewards.Record keyed by
 * body id, and pushes it to players in space as EndS2CPacket messages. note and struck add remains
 * and queue a spoken notice, restored drops them, and sync sends the full list on login and
 * dimension change while pruning bodies no longer destroyed. The server tick drains two static
 * queues against the level game time: WORDS for notices, and PICTURES for ending an admin's test
 * picture. picture builds a view-only test destruction, and destroy performs a real one through
 * two reflected private methods of DeepSpaceEvents. Both queues are cleared when the server stops.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.CelestialDestructionPacket;
import com.butterjaffa.noeabosses.CelestialDestructionStyle;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.net.EndS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Records and announces the ends of celestial bodies.
 *
 * The destruction effects themselves are done by Noea.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class CelestialEnd {
    /** Ticks between the collapse ending and the word being spoken. */
    private static final int WORD_AFTER = 50;
    /** Within this distance of the remains a notice is given more weight. */
    private static final double NEAR = 3200.0;

    /**
     * No instances; all state is static.
     */
    private CelestialEnd() {}

    /** One body that has ended, with what is needed to show and announce it. */
    public record Remains(long id, long seed, double x, double y, double z,
                          float radius, int kind, int palette, long began,
                          String name, String destroyer, float sx, float sy, float sz) {
        /**
         * Every component is written under a key equal to its own name, and load reads the same
         * keys back, so a key renamed in one must be renamed in the other.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("id", id);
            tag.m_128356_("seed", seed);
            tag.m_128347_("x", x);
            tag.m_128347_("y", y);
            tag.m_128347_("z", z);
            tag.m_128350_("radius", radius);
            tag.m_128405_("kind", kind);
            tag.m_128405_("palette", palette);
            tag.m_128356_("began", began);
            tag.m_128359_("name", name);
            tag.m_128359_("destroyer", destroyer);
            tag.m_128350_("sx", sx);
            tag.m_128350_("sy", sy);
            tag.m_128350_("sz", sz);
            return tag;
        }

        /**
         * Arguments must follow the record's component order, since x, y, z and sx, sy, sz are
         * positional and a swap would load silently.
         */
        static Remains load(CompoundTag tag) {
            return new Remains(
                    tag.m_128454_("id"), tag.m_128454_("seed"),
                    tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"),
                    tag.m_128457_("radius"), tag.m_128451_("kind"), tag.m_128451_("palette"),
                    tag.m_128454_("began"),
                    tag.m_128461_("name"), tag.m_128461_("destroyer"),
                    tag.m_128457_("sx"), tag.m_128457_("sy"), tag.m_128457_("sz"));
        }

        /**
         * Age is now minus began, clamped at zero, so began 1000 and now 900 sends 0 rather than
         * -100. picture is 0 for real remains and the picture length in ticks for a test.
         */
        EndS2CPacket.Entry entry(long now, int picture) {
            return new EndS2CPacket.Entry(id, seed, x, y, z, radius, kind, palette,
                    Math.max(0L, now - began), picture, name, destroyer, sx, sy, sz);
        }
    }

    /** Remains whose word has not yet been spoken. {@code only} is set when the word
     * belongs to one person's test destruction rather than to a real one. */
    private record Word(Remains remains, long at, UUID only) {}

    /** A test picture whose end is still to be sent ({@code at} is when). */
    private record PictureEnd(UUID viewer, CelestialDestructionPacket noea, long at) {}

    /**
     * Pending items in the order they were added. Only onTick removes due ones; restored and
     * picture also remove ones being replaced.
     */
    private static final List<Word> WORDS = new ArrayList<>();
    private static final List<PictureEnd> PICTURES = new ArrayList<>();

    /**
     * Looked up once by destroy. looked stays true even when the lookup failed, so the lookup is
     * not retried, and destroy then returns unreachable for the rest of the run.
     */
    private static Method grantRewards;
    private static Method warnOccupants;
    private static boolean looked;

    /** The current remains. */
    public static List<Remains> remains(MinecraftServer server) {
        // A copy, so callers can't change the record's map through it.
        return List.copyOf(CelestialRewards.Record.of(server).remains.values());
    }

    /** Remains of one body, or null. */
    public static Remains remainsOf(MinecraftServer server, long id) {
        return CelestialRewards.Record.of(server).remains.get(id);
    }

    /**
     * The name a body is actually spoken under.
     */
    public static String nameOf(ServerLevel level, DeepSpacePlanetEntity body) {
        // Order of preference: a name saved for this id, the canonical body's name, the entity's
        // m_7770_ text, then the body label. Null or blank counts as absent at every step.
        String given = DeepSpaceSavedData.get(level).getPlanetName(body.getPlanetId());
        if (given != null && !given.isBlank()) return given;
        CanonicalSolarSystem.Body home = CanonicalSolarSystem.body(body.getPlanetId());
        if (home != null && home.name() != null && !home.name().isBlank()) return home.name();
        if (body.m_7770_() != null && !body.m_7770_().getString().isBlank()) return body.m_7770_().getString();
        return body.getBodyLabel();
    }

    /** The name a body goes by, usable when the body itself is gone. */
    public static String nameOf(MinecraftServer server, long id, int kind) {
        // Same order as the entity version without the entity steps. kind picks a generic
        // fallback: 4 Star, 1 Moon, 2 Gas Giant, 3 Ringed Planet, any other value Planet.
        String given = DeepSpaceSavedData.get(server.m_129783_()).getPlanetName(id);
        if (given != null && !given.isBlank()) return given;
        CanonicalSolarSystem.Body home = CanonicalSolarSystem.body(id);
        if (home != null && home.name() != null && !home.name().isBlank()) return home.name();
        return kind == 4 ? "Star"
                : kind == 1 ? "Moon"
                : kind == 2 ? "Gas Giant"
                : kind == 3 ? "Ringed Planet" : "Planet";
    }

    /**
     * Only players in the space dimension or on a planet surface are sent remains packets.
     */
    private static boolean inSpace(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)
                || player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE);
    }

    /** Where a player is in space, or null outside it. */
    private static Vec3 whereabouts(ServerPlayer player) {
        // On a planet surface the position comes from GalaxyNavigationService.origin, so word can
        // still compare it with the remains' x and z.
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) return player.m_20182_();
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) {
            return GalaxyNavigationService.origin(player);
        }
        return null;
    }

    private static void tell(ServerPlayer player, int what, List<EndS2CPacket.Entry> entries) {
        // what is 0 from note and picture, 1 from restored and 2 from sync.
        UltraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new EndS2CPacket(what, entries));
    }


    /**
     * Record a real body's death at the hand of a destroyer, if the body is still in the world.
     */
    public static void struck(ServerPlayer destroyer, DeepSpacePlanetEntity body) {
        // Unlike note, this also requires the body to be added to the world.
        if (destroyer == null || body == null || !body.isAddedToWorld()) return;
        note(destroyer, body);
    }

    /**
     * Record a death that has already happened on Noea's side.
     */
    public static void note(ServerPlayer destroyer, DeepSpacePlanetEntity body) {
        // Bodies in a non-server level are ignored. Everything after this is inside the try, so a
        // failure is only logged.
        if (destroyer == null || body == null || !(body.m_9236_() instanceof ServerLevel level)) return;
        try {
            MinecraftServer server = level.m_7654_();
            Remains known = CelestialRewards.Record.of(server).remains.get(body.getPlanetId());
            // A second call for the same body in the same game tick is dropped. A later tick
            // replaces the remains and queues another word.
            if (known != null && known.began() == level.m_46467_()) return;

            Vec3 centre = body.getVisualCenter();
            // The facing saved as sx, sy, sz points from the body's centre toward the destroyer's
            // eyes. A destroyer in another level, or one at the centre (near-zero length), gets
            // the fixed direction (0.3, 0.4, 0.86); the result is then normalised.
            Vec3 from = destroyer.m_9236_() == level
                    ? destroyer.m_146892_().m_82546_(centre) : new Vec3(0.3, 0.4, 0.86);
            if (from.m_82556_() < 1.0E-6) from = new Vec3(0.3, 0.4, 0.86);
            from = from.m_82541_();

            Remains remains = new Remains(body.getPlanetId(), body.getPlanetSeed(),
                    centre.f_82479_, centre.f_82480_, centre.f_82481_,
                    body.getVisualRadius(), body.getBodyKind(), body.getPalette(),
                    level.m_46467_(), nameOf(level, body), destroyer.m_36316_().getName(),
                    (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_);

            CelestialRewards.Record record = CelestialRewards.Record.of(server);
            // Keyed by body id, so a body ended twice keeps only its latest remains.
            record.remains.put(remains.id(), remains);
            record.m_77762_();

            // And to anyone already out there; a joiner gets them from sync.
            List<EndS2CPacket.Entry> one = List.of(remains.entry(level.m_46467_(), 0));
            // Only players already in space are sent it. The age is 0 because began is the current
            // time.
            for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
                if (inSpace(viewer)) tell(viewer, 0, one);
            }

            // The notice is due once this kind's collapse has run, plus WORD_AFTER. For example, a
            // collapse of 200 ticks recorded at tick 1000 is spoken at tick 1250. A null only
            // makes it a real notice.
            WORDS.add(new Word(remains,
                    level.m_46467_() + CelestialDestructionStyle.collapseTicks(remains.kind()) + WORD_AFTER,
                    null));
        } catch (RuntimeException failure) {
            // Warn and carry on.
            CysaTor.LOGGER.warn("[Celestial] The end of body {} could not be recorded: {}",
                    body.getPlanetId(), failure.toString());
        }
    }

    /**
     * Is called when a planet is restored.
     */
    public static void restored(long id) {
        // The caller passes only an id, so the current server is fetched; with no server running
        // nothing happens.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        CelestialRewards.Record record = CelestialRewards.Record.of(server);
        Remains gone = record.remains.remove(id);
        // Real pending words for this body are dropped even if no remains were recorded. Test
        // words, with only set, stay and are still spoken.
        WORDS.removeIf(word -> word.only() == null && word.remains().id() == id);
        // With no remains recorded there is nothing to mark changed or announce.
        if (gone == null) return;
        record.m_77762_();

        // The removal packet carries the old entry, its age measured from began.
        List<EndS2CPacket.Entry> one = List.of(gone.entry(server.m_129783_().m_46467_(), 0));
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            if (inSpace(viewer)) tell(viewer, 1, one);
        }
        CysaTor.LOGGER.info("[Celestial] {} (body {}) was restored; its remains are gone.",
                gone.name(), id);
    }

    /**
     * Send a player in space all current remains, dropping those whose body is no longer destroyed.
     */
    public static void sync(ServerPlayer player) {
        // Players outside space get nothing. Entering space later fires onDimension and so a fresh
        // sync.
        if (!inSpace(player)) return;
        MinecraftServer server = player.f_8924_;
        CelestialRewards.Record record = CelestialRewards.Record.of(server);
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        long now = server.m_129783_().m_46467_();

        List<EndS2CPacket.Entry> entries = new ArrayList<>();
        boolean changed = false;
        var all = record.remains.values().iterator();
        while (all.hasNext()) {
            Remains one = all.next();
            // Pruning happens here. Remains whose body DeepSpaceSavedData no longer lists as
            // destroyed are removed from the shared record, for every player, though only one
            // player triggered it.
            if (!saved.isPlanetDestroyed(one.id())) {
                // The body is no longer destroyed.
                all.remove();
                changed = true;
                continue;
            }
            entries.add(one.entry(now, 0));
        }
        if (changed) record.m_77762_();
        // Sent even when the list is empty.
        tell(player, 2, entries);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // sync does its own in-space check, so logins outside space send nothing.
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Leaving space is skipped by sync's check; only arrivals in space get the list.
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick in the END phase, and returns at once while both queues are empty.
        if (event.phase != TickEvent.Phase.END || (WORDS.isEmpty() && PICTURES.isEmpty())) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();

        // Test pictures that are due are ended first.
        Iterator<PictureEnd> due = PICTURES.iterator();
        while (due.hasNext()) {
            PictureEnd end = due.next();
            // Picture ends are handled before words, so a picture and its notice due in the same
            // tick end the picture first.
            if (now < end.at()) continue;
            due.remove();
            // A viewer who has since logged off is dropped without a message.
            ServerPlayer viewer = server.m_6846_().m_11259_(end.viewer());
            if (viewer != null) {
                // The test is ended by resending the destruction at an age one tick short of its
                // lifetime: a lifetime of 400 gives age 399.
                DeepSpaceNetwork.destruction(viewer, end.noea()
                        .atAge(CelestialDestructionStyle.lifetime(end.noea().kind()) - 1));
            }
        }

        Iterator<Word> due1 = WORDS.iterator();
        while (due1.hasNext()) {
            Word word = due1.next();
            if (now < word.at()) continue;
            // Removal goes through the iterator, so the list can change during the loop.
            due1.remove();
            word(server, word.remains(), word.only());
        }
    }

    /**
     * Pending words and pictures do not carry over to another server run.
     */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Remains live in the saved record and are kept; only the in-memory queues are lost.
        WORDS.clear();
        PICTURES.clear();
    }

    private static void word(MinecraftServer server, Remains remains, UUID only) {
        Multiverse multiverse = Multiverse.get(server);
        // The universe is chosen from x and z only. Listeners are matched by the same call on
        // their own x and z.
        int universe = multiverse.universeAt(remains.x(), remains.z());
        Vec3 centre = new Vec3(remains.x(), remains.y(), remains.z());

        // One heading per kind of body.
        String kind = remains.kind() == 4 ? "star"
                : remains.kind() == 1 ? "moon"
                : remains.kind() == 2 ? "gas" : "world";
        // Kind 4 is star, 1 moon and 2 gas. Kind 3 and any other value share the world heading,
        // unlike nameOf, which names kind 3 separately.
        Component head = net.minecraft.network.chat.Component.m_237115_("notice.cysator.end." + kind + ".head");
        net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.m_237113_(remains.name());

        // The destroyer is named whenever one is known.
        net.minecraft.network.chat.Component by = remains.destroyer().isEmpty() ? null
                : net.minecraft.network.chat.Component.m_237110_("notice.cysator.end.by",
                new Object[] { remains.destroyer() });

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Vec3 at = whereabouts(player);
            // A test word reaches only its one player, wherever they are. A real word reaches
            // players in space whose universe matches the remains'. Players outside space have no
            // whereabouts and never hear a real word.
            boolean heard = only != null ? player.m_20148_().equals(only)
                    : at != null && multiverse.universeAt(at.f_82479_, at.f_82481_) == universe;
            if (!heard) continue;
            // at is read only when only is null, and heard has already proved it non-null then. A
            // listener 4000 away in the same universe, who is not the destroyer, gets weight 1.
            boolean near = only != null || at.m_82554_(centre) <= NEAR
                    || player.m_36316_().getName().equals(remains.destroyer());
            // Those close by, and the destroyer, get the weightier notice.
            int weight = near ? 2 : 1;
            if (by == null) {
                // Real and test notices for a body share the key end_ plus its id.
                UltraNoticeS2CPacket.send(player, "end_" + remains.id(), 0xFF6D6D, 3, head, name, weight, -1f);
            } else {
                UltraNoticeS2CPacket.send(player, "end_" + remains.id(), 0xFF6D6D, 3, head, name, weight, -1f, by);
            }
        }
    }

    /**
     * Give an admin a destruction of a planet and then that planet back.
     */
    public static boolean picture(ServerPlayer viewer, DeepSpaceLandmarksPacket.Entry body, int seconds) {
        // Only landmark entries of type 0 can be pictured. Anything else, or an invalid packet,
        // returns false with nothing sent.
        if (viewer == null || body == null || body.type() != 0) return false;
        Vec3 centre = GalaxyNavigationService.visualCenter(body);
        float radius = (float) GalaxyNavigationService.radius(body);
        // onTick later resends this same packet through atAge to end it early.
        CelestialDestructionPacket noea = new CelestialDestructionPacket(body.id(), body.seed(),
                centre.f_82479_, centre.f_82480_, centre.f_82481_, radius, body.bodyKind(),
                body.palette(), 0);
        if (!noea.valid()) return false;

        // From the viewer's side, turned a little aside and above.
        Vec3 from = viewer.m_146892_().m_82546_(centre);
        // The facing is the direction to the viewer plus 0.55 of its cross product with straight
        // up, lifted by 0.35 and normalised again. A viewer along (1,0,0) gives (1, 0.35, 0.55)
        // before normalising. A viewer at the centre gets the fixed direction.
        from = from.m_82556_() < 1.0E-6 ? new Vec3(0.3, 0.4, 0.86)
                : from.m_82541_().m_82549_(
                from.m_82541_().m_82537_(new Vec3(0, 1, 0)).m_82490_(0.55)
        ).m_82520_(0, 0.35, 0).m_82541_();

        // seconds is clamped to 12..600 and turned into ticks at 20 per second: 5 gives 240, 30
        // gives 600, 1000 gives 12000.
        int ticks = Math.max(12, Math.min(600, seconds)) * 20;

        // Schedule the picture's end when it is shorter than the whole collapse.
        PICTURES.removeIf(end -> end.viewer().equals(viewer.m_20148_()) && end.noea().id() == body.id());
        // An earlier pending end for the same viewer and body is dropped first, so the newest
        // timing applies. When ticks reaches the full lifetime no end is queued and the
        // destruction runs out by itself.
        if (ticks < CelestialDestructionStyle.lifetime(body.bodyKind())) {
            PICTURES.add(new PictureEnd(viewer.m_20148_(), noea,
                    viewer.f_8924_.m_129783_().m_46467_() + ticks));
        }

        DeepSpaceNetwork.destruction(viewer, noea);

        // And the remains, as if this were real, shown to the viewer alone.
        long now = viewer.f_8924_.m_129783_().m_46467_();
        String name = nameOf(viewer.f_8924_, body.id(), body.bodyKind());
        Remains shown = new Remains(body.id(), body.seed(), centre.f_82479_, centre.f_82480_, centre.f_82481_,
                radius, body.bodyKind(), body.palette(), now, name, viewer.m_36316_().getName(),
                (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_);
        // The entry carries ticks as its picture value, which real remains always send as 0. It
        // goes to the viewer only and is never stored in the record.
        tell(viewer, 0, List.of(shown.entry(now, ticks)));

        // Replace any test word already due for this viewer and body.
        WORDS.removeIf(word -> word.only() != null && word.only().equals(viewer.m_20148_())
                && word.remains().id() == body.id());
        // Due at the tick a real notice would be, and limited to this viewer through only.
        WORDS.add(new Word(shown,
                now + CelestialDestructionStyle.collapseTicks(body.bodyKind()) + WORD_AFTER,
                viewer.m_20148_()));
        return true;
    }

    /**
     * Destroy a world for real, by the admin, on the spot.
     *
     * Noea's own steps are carried out here: the destruction is recorded, the destroyer is rewarded,
     * the body begins to detonate and its occupants are warned. The rewarding and the warning are
     * Noea's private methods, reached by reflection. Returns null on success, otherwise why it was refused.
     */
    public static String destroy(ServerPlayer destroyer, DeepSpacePlanetEntity body) {
        // Refusals are returned as short strings: unreachable, protected or busy.
        if (destroyer == null || body == null || !(body.m_9236_() instanceof ServerLevel level)) {
            return "unreachable";
        }
        if (CanonicalSolarSystem.isProtectedWorld(body.getPlanetId())) return "protected";
        // A removed body, or one already detonating, is refused.
        if (body.m_213877_() || body.isDetonating()) return "busy";

        // The lookup runs on the first call that passes the checks above.
        if (!looked) {
            looked = true;
            try {
                grantRewards = DeepSpaceEvents.class.getDeclaredMethod("grantDestructionRewards",
                        ServerPlayer.class, DeepSpacePlanetEntity.class);
                grantRewards.setAccessible(true);
                warnOccupants = DeepSpaceEvents.class.getDeclaredMethod("warnPlanetOccupants",
                        ServerLevel.class, DeepSpacePlanetEntity.class);
                warnOccupants.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException problem) {
                CysaTor.LOGGER.warn("[Celestial] Noea's own steps of a destruction could not be found ({}): "
                        + "a test destruction is refused.", problem.toString());
            }
        }
        // If either method was not found, nothing is saved or changed.
        if (grantRewards == null || warnOccupants == null) return "unreachable";

        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        // The home moon is recorded through its own flag and broadcast. Other bodies are marked by
        // id and credited to the destroyer through DestroyerRoleService.
        if (body.isHomeMoon()) saved.markMoonDestroyed();
        else saved.markPlanetDestroyed(body.getPlanetId());
        if (!body.isHomeMoon()) {
            DestroyerRoleService.completePlanetaryErasure(destroyer, body.getPlanetId());
        }

        // Tell everyone the home moon is gone.
        if (body.isHomeMoon()) DeepSpaceNetwork.broadcastMoonState(level.m_7654_(), true);

        try {
            // Order: reward, then detonation, then warning. If any step throws, the catch starts
            // detonation if it has not begun, so a failed reward or warning still leaves the
            // recorded body detonating.
            grantRewards.invoke(null, destroyer, body);
            body.beginDetonation();
            warnOccupants.invoke(null, level, body);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            CysaTor.LOGGER.warn("[Celestial] A test destruction of body {} went wrong: {}",
                    body.getPlanetId(), failure.toString());
            if (!body.isDetonating()) body.beginDetonation();
        }

        // A flash and a sound where the body goes.
        Vec3 centre = body.getVisualCenter();
        // Three particles spread 2 on each axis at the centre. The sound at the body's position
        // has volume 10 for stars and 3 otherwise, and pitch 1.15 for moons, 0.35 for stars and
        // 0.72 for the rest.
        level.m_8767_(ParticleTypes.f_123747_, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                3, 2.0, 2.0, 2.0, 0.0);
        level.m_5594_(null, body.m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE,
                body.isStar() ? 10.0f : 3.0f, body.isMoon() ? 1.15f : body.isStar() ? 0.35f : 0.72f);

        if (body.isStar()) {
            // Warn everyone in the level that a star is collapsing.
            for (ServerPlayer viewer : level.m_6907_()) {
                viewer.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                                "WARNING: A star is collapsing. Nearby worlds will be consumed.")
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), false);
            }
        }

        // Null signals success, even when a reflected step failed and was only logged.
        return null;
    }
}
