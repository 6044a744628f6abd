/*
 * Keeps the GPU textures of baked body maps on the client and makes them on demand without
 * stalling rendering. world returns a cached entry, or it queues one bake on a single low-priority
 * daemon thread and returns null until that bake is done. The worker only posts a Baked record to
 * the concurrent DONE queue. frame, which must run every frame, uploads at most one result per
 * call, records failures and evicts the least recently used world past KEPT. READY, ASKED and
 * FAILED are touched only by world, frame and leaving, never by the worker. A generation counter
 * bumped on logout makes stale bakes stop early and be discarded.
 */
package com.cysator.client.space;

import com.cysator.CysaTor;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SpaceMaps {
    private SpaceMaps() {}

    /**
     * The baked maps of one body, uploaded as textures, with the figures the
     * bake worked out alongside them.
     */
    public static final class World {
        public final DynamicTexture data;
        public final DynamicTexture colour;
        public final float land;
        public final int landColour;
        public final float molten;
        /**
         * Stamped when frame uploads the maps, so the fade-in clock starts at upload rather than
         * at the request.
         */
        private final long since = System.currentTimeMillis();
        /**
         * The frame counter value when this world was made or last returned by world; eviction in
         * frame drops the smallest.
         */
        private long used;

        World(DynamicTexture data, DynamicTexture colour, WorldBake.Maps maps) {
            this.data = data;
            this.colour = colour;
            land = maps.land;
            landColour = maps.landColour;
            molten = maps.molten;
        }

        /** How far the world has faded in, from 0 to 1. */
        public float ready() {
            // Linear progress over FADE_IN_MS, eased by smoothstep. At 225 ms, t = 0.25 gives
            // 0.156; at 450 ms, t = 0.5 gives 0.5; from 900 ms on it stays 1.
            float t = Math.min(1f, (System.currentTimeMillis() - since) / (float) FADE_IN_MS);
            return t * t * (3f - 2f * t); // smoothstep
        }
    }

    /**
     * What the worker hands back: the generation it started in, and maps that are null when the
     * bake threw, was skipped or found no painting.
     */
    private record Baked(long id, int generation, WorldBake.Maps maps) {}

    private static final Map<Long, World> READY = new HashMap<>();
    /**
     * Ids with a bake queued or running; its size caps new requests at WAITING.
     */
    private static final Set<Long> ASKED = new HashSet<>();
    /**
     * Ids whose bake gave no maps. They are never retried until logout clears the set.
     */
    private static final Set<Long> FAILED = new HashSet<>();
    /**
     * The only collection the worker writes to; frame drains it.
     */
    private static final ConcurrentLinkedQueue<Baked> DONE = new ConcurrentLinkedQueue<>();

    /** How long a newly made world takes to fade in. */
    private static final long FADE_IN_MS = 900;

    // At most this many worlds are kept uploaded; the least recently used goes first.
    private static final int KEPT = 24;

    // At most this many worlds are being made at once.
    private static final int WAITING = 3;

    /** Bumped on logout, so bakes started in an earlier session are dropped. */
    private static volatile int generation;

    private static ExecutorService worker;

    public static World world(long id, long seed, boolean moon, int palette, int picture, ResourceLocation painting) {
        World ready = READY.get(id);
        if (ready != null) {
            ready.used = frame;
            return ready;
        }
        // Returns null without queueing while the body has failed, is already being made, or three
        // bakes are outstanding; callers just ask again on a later frame.
        if (FAILED.contains(id) || ASKED.contains(id) || ASKED.size() >= WAITING) {
            return null;
        }
        ASKED.add(id);
        // Captured now so the task can tell whether a logout happened before or during its bake.
        int mine = generation;
        if (worker == null) {
            // One daemon thread at the lowest priority.
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "DMZ Ultra world maps");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
        }
        // Tasks run one at a time, in request order, on the single thread. DONE.add runs even
        // after an exception, so every queued id is reported back and leaves ASKED.
        worker.execute(() -> {
            WorldBake.Maps maps = null;
            try {
                if (mine == generation) { // skip bakes from an earlier session
                    // A home world is read from its painting, any other is baked
                    // and stops early once the session changes.
                    maps = picture >= 0
                            ? fromPainting(painting, picture)
                            : WorldBake.bake(id, seed, moon, palette, () -> mine != generation);
                }
            } catch (Throwable t) {
                // A failed bake is reported and remembered as failed.
                CysaTor.LOGGER.warn(
                        "[Space] The maps of body {} could not be made: {}", id, t.toString());
            }
            DONE.add(new Baked(id, mine, maps));
        });
        return null;
    }

    private static WorldBake.Maps fromPainting(ResourceLocation painting, int picture) throws Exception {
        int[][] read = pixels(painting);
        // A missing painting yields null maps, which frame records as a failure.
        return read == null ? null : WorldBake.fromPicture(read[0], read[1][0], read[1][1], picture);
    }

    /** The image as ARGB pixels, then its width and height; null when there is no such resource. */
    private static int[][] pixels(ResourceLocation file) throws Exception {
        Optional<Resource> res =
                Minecraft.m_91087_().m_91098_().m_213713_(file);
        if (res.isEmpty()) return null;
        // The stream and the image are both closed when the copy ends, even if it throws.
        try (InputStream in = res.get().m_215507_(); NativeImage img = NativeImage.m_85058_(in)) {
            int w = img.m_84982_(), h = img.m_85084_();
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Green and alpha stay in place while the lowest and third bytes trade places:
                    // 0xFF0000FF becomes 0xFFFF0000.
                    int abgr = img.m_84985_(x, y);
                    // swap red and blue
                    out[x + y * w] = (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
                }
            }
            return new int[][]{out, {w, h}};
        }
    }

    /**
     * One slot per palette (0..5) and variant (0..3), 6 × 4 = 24. strip fills the slots lazily,
     * and they are kept for the whole client session.
     */
    private static final DynamicTexture[] STRIPS = new DynamicTexture[24];
    private static final boolean[] STRIP_TRIED = new boolean[24];

    /**
     * A gas giant's band strip for one palette and variant, read from its
     * painting once and kept; null when it could not be read.
     */
    public static DynamicTexture strip(int palette, int variant) {
        // For example, palette 7 and variant -1 wrap to 1 and 3, giving slot 7.
        int slot = Math.floorMod(palette, 6) * 4
                + Math.floorMod(variant, 4);
        if (!STRIP_TRIED[slot]) {
            // Marked before reading, so a missing or unreadable painting is tried only once and
            // strip keeps returning null for it.
            STRIP_TRIED[slot] = true;
            var loc = ResourceLocation.fromNamespaceAndPath(
                    "noeabosses", "textures/entity/deep_space/atlas_v3/gas_"
                    + Math.floorMod(palette, 6) + "_"
                    + Math.floorMod(variant, 4) + ".png");
            try {
                int[][] read = pixels(loc);
                if (read != null) {
                    byte[] bands = WorldBake.bandStrip(read[0], read[1][0], read[1][1]);
                    // A 4 × 256 strip, clamped on both axes, with no mipmaps.
                    STRIPS[slot] = SpaceNoise.upload(bands, 4, 256, false, false, false);
                }
            } catch (Exception e) {
                CysaTor.LOGGER.warn(
                        "[Space] The bands of {} could not be read: {}", loc, e.toString());
            }
        }
        return STRIPS[slot];
    }

    /**
     * Counts frame calls and serves as the clock for least-recently-used eviction.
     */
    private static long frame;

    public static void frame() {
        frame++;
        // Only one finished bake is handled per call, which spreads texture uploads over frames.
        Baked done = DONE.poll();
        if (done == null) return;
        // A stale result is discarded without touching ASKED, because logout has already cleared
        // it.
        if (done.generation() != generation) return; // from an earlier session
        ASKED.remove(done.id());
        if (done.maps() == null) {
            FAILED.add(done.id());
            return;
        }
        // Both maps become 512 × 256 textures that repeat across the width, clamp at top and
        // bottom, and carry mipmaps.
        World w = new World(
                SpaceNoise.upload(done.maps().data, 512, 256, true, false, true),
                SpaceNoise.upload(done.maps().colour, 512, 256, true, false, true),
                done.maps());
        // Stamped with the current frame, so the new world is the most recently used and the scan
        // below picks it only if every entry ties.
        w.used = frame;
        READY.put(done.id(), w);
        // With KEPT at 24, the 25th world triggers one eviction, bringing the map back to 24.
        if (READY.size() > KEPT) {
            // drop the least recently used world
            Long coldest = null;
            long least = Long.MAX_VALUE;
            for (Map.Entry<Long, World> e : READY.entrySet()) {
                if (e.getValue().used < least) {
                    least = e.getValue().used;
                    coldest = e.getKey();
                }
            }
            // Never the one just made.
            if (coldest != null && coldest != done.id()) {
                World gone = READY.remove(coldest);
                gone.data.m_117964_();
                gone.colour.m_117964_();
            }
        }
    }

    /** How many worlds are in each state. */
    public static String state() {
        return READY.size() + " ready, " + ASKED.size() + " being made, " + FAILED.size() + " failed";
    }

    @SubscribeEvent
    public static void leaving(ClientPlayerNetworkEvent.LoggingOut event) {
        // Bumped first, so queued tasks skip their bake and running ones see their cancel check
        // turn true. Anything they still post to DONE afterwards is dropped by frame.
        generation++;
        Iterator<World> it = READY.values().iterator();
        while (it.hasNext()) {
            World w = it.next();
            w.data.m_117964_();
            w.colour.m_117964_();
            it.remove();
        }
        // Clearing ASKED and FAILED lets the next session request every body afresh; gas strips
        // and the noise texture are not released here.
        ASKED.clear();
        FAILED.clear();
        DONE.clear();
    }
}
