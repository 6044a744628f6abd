/*
 * Replaces the data of eligible textures with an enlarged copy built by HdFill. wrap checks the
 * location with candidate and the on/off state with active, then returns a Resource whose stream
 * supplier calls open only when read. open reads the source bytes and asks enlarged, which filters
 * by PNG size and animation, then returns the cached file or builds, stores and returns a new PNG.
 * Shared state is the on/off flag, cached for a second, and a map of lock objects that serialises
 * work on the same cache key.
 */
package com.cysator.client.hd;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Enlarges small entity textures of the DragonMineZ family of mods when an HD pack is in use (or
 * when the config forces it), so they match the resolution of the pack's own textures.
 *
 * <p>The generated file is kept in {@code cysator/hd_cache} under a hash of the bytes it was made
 * from, so the same texture is enlarged only once. Anything that goes wrong while enlarging falls
 * back to the original texture.
 */
@OnlyIn(Dist.CLIENT)
public final class HdTextures {

    /**
     * Only textures in these namespaces are considered at all.
     */
    private static final Set<String> NAMESPACES = Set.of("dragonminez", "noeabosses", "cysator",
            "dmzsuper", "dmzsparking", "dmzcompanions", "dmzrevamp");

    /** Textures whose path contains any of these parts are never enlarged. */
    private static final String[] LEFT_ALONE = {"/races/", "/ki/", "/faces/", "/forms/", "/aura", "/effects/", "/particle"};

    /**
     * Largest side, in pixels, a texture may have and still be enlarged.
     */
    private static final int SMALL = 128;

    /**
     * One lock object per cache key, created on first use and kept in the map, so two threads
     * asking for the same texture build it once and the second reads the stored file.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    /**
     * Time of the last evaluation in milliseconds; together with active it caches the decision.
     */
    private static volatile long checkedAt;
    private static volatile boolean active;
    /**
     * Lets the info message below appear only the first time enlarging is found on.
     */
    private static volatile boolean announced;

    private HdTextures() {
    }

    /** Whether enlarging is on; re-evaluated at most once a second. */
    private static boolean active() {
        long now = System.currentTimeMillis();
        // checkedAt is set before the scan, so other callers within the next second reuse the
        // previous value instead of scanning again.
        if (now - checkedAt < 1000) return active;
        checkedAt = now;

        String mode = UltraClientConfig.hdFill();
        boolean on;
        if ("never".equals(mode)) {
            on = false;
        } else if ("always".equals(mode)) {
            on = true;
        } else {
            // Otherwise look for an HD pack among the loaded packs.
            on = false;
            try {
                // A pack counts when its lowercased string starts with "file/" and contains "hd"
                // plus "dmz" or "dragon"; "file/dmz_hd_pack.zip" switches enlarging on.
                for (Pack pack : Minecraft.m_91087_().m_91099_().m_10524_()) {
                    String id = pack.m_10446_().toLowerCase(Locale.ROOT);
                    if (id.startsWith("file/") && id.contains("hd") && (id.contains("dmz") || id.contains("dragon"))) {
                        on = true;
                        break;
                    }
                }
            } catch (RuntimeException early) {
                // Any RuntimeException while reading the packs counts as off, and that answer is
                // cached for a second like any other.
                on = false;
            }
        }
        if (on && !announced) {
            announced = true;
            CysaTor.LOGGER.info("[HD] An HD pack is in use: entity textures it leaves at low resolution are enlarged to match (hd.enlargeSmallTextures = {}).", mode);
        }
        active = on;
        return on;
    }

    private static boolean candidate(ResourceLocation location) {
        // "textures/entity/ki/blast.png" is rejected by LEFT_ALONE, while another ".png" under
        // "textures/entity/" in a listed namespace passes.
        if (!NAMESPACES.contains(location.m_135827_())) return false;
        String path = location.m_135815_();
        if (!path.startsWith("textures/entity/") || !path.endsWith(".png")) return false;
        for (String part : LEFT_ALONE)
            if (path.contains(part)) return false;
        return true;
    }

    public static Optional<Resource> wrap(ResourceLocation location, Optional<Resource> found) {
        // Null, not an empty Optional, means this texture is not handled here.
        if (found == null || found.isEmpty() || !candidate(location) || !active()) return null;
        Resource original = found.get();
        // The new Resource reuses the value from original.m_247173_() and the original metadata
        // supplier; only the stream changes, and enlarging happens when it is opened.
        return Optional.of(new Resource(original.m_247173_(), () -> {
            try {
                return open(location, original);
            } catch (Throwable t) {
                // Passes the failure on as it is, checked or not, from inside the supplier.
                throw rethrowUnchecked(t);
            }
        }, original::m_215509_));
    }

    private static InputStream open(ResourceLocation location, Resource original) throws IOException {
        byte[] bytes;
        // The whole source is read and the stream closed first, so the same bytes can be hashed,
        // decoded and, on failure, served again.
        try (InputStream in = original.m_215507_()) {
            bytes = in.readAllBytes();
        }
        try {
            byte[] hd = enlarged(location, original, bytes);
            return new ByteArrayInputStream(hd != null ? hd : bytes);
        } catch (RuntimeException | IOException failure) {
            CysaTor.LOGGER.warn("[HD] {} is left as it is: {}", location, failure.toString());
            return new ByteArrayInputStream(bytes);
        }
    }

    private static byte[] enlarged(ResourceLocation location, Resource original, byte[] png) throws IOException {
        // Bytes 1 to 3 must spell PNG; bytes 16 to 23 hold width and height as big-endian ints in
        // the header chunk the PNG format puts first.
        if (png.length < 24 || (png[1] & 0xFF) != 'P' || (png[2] & 0xFF) != 'N' || (png[3] & 0xFF) != 'G') return null;
        int width = ((png[16] & 0xFF) << 24) | ((png[17] & 0xFF) << 16) | ((png[18] & 0xFF) << 8) | (png[19] & 0xFF);
        int height = ((png[20] & 0xFF) << 24) | ((png[21] & 0xFF) << 16) | ((png[22] & 0xFF) << 8) | (png[23] & 0xFF);
        // Each side must be at least 16 and the longer one at most 128; a 64x32 texture passes and
        // becomes 512x256.
        if (width < 16 || height < 16 || Math.max(width, height) > SMALL || HdFill.passes(width, height) == 0)
            return null;
        if (original.m_215509_().m_214059_(AnimationMetadataSection.f_119011_).isPresent())
            return null; // do not resample frames out of the animation strip

        // Textures under "textures/entity/cast/" count as flat art, which changes both the outline
        // pass and the cache key.
        boolean flat = location.m_135815_().contains("textures/entity/cast/");
        // The key is the SHA-1 of the source bytes plus the versions, e.g. "<hex>_v1", or
        // "<hex>_v1f1" for flat art. Identical files at different locations share one entry, and
        // raising a version leaves older files unused.
        String key = hash(png) + "_v" + HdFill.VERSION + (flat ? "f" + HdFill.FLAT_VERSION : "");
        Path cache = FMLPaths.GAMEDIR.get().resolve("cysator").resolve("hd_cache").resolve(key + ".png");

        synchronized (LOCKS.computeIfAbsent(key, k -> new Object())) {
            // Checked under the lock, so a file another thread wrote for the same key is found.
            if (Files.isRegularFile(cache))
                return Files.readAllBytes(cache);

            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            // ImageIO.read returns null when no reader accepts the data; the original is then
            // kept.
            if (image == null) return null;
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            // Computed with the same passes call enlarge uses, so the image size matches the array
            // it returns.
            int scale = 1 << HdFill.passes(width, height);
            int[] big = HdFill.enlarge(pixels, width, height, flat);

            BufferedImage out = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
            out.setRGB(0, 0, width * scale, height * scale, big, 0, width * scale);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(64 * 1024);
            ImageIO.write(out, "png", buffer);
            byte[] result = buffer.toByteArray();

            try {
                Files.createDirectories(cache.getParent());
                Files.write(cache, result);
            } catch (IOException unwritable) {
                CysaTor.LOGGER.debug("[HD] {} could not be kept in the cache: {}", location, unwritable.toString());
            }
            return result;
        }
    }

    private static String hash(byte[] data) {
        try {
            // Every Java platform must support SHA-1, so the catch only converts the checked
            // exception.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
