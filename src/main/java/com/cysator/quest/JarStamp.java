/*
 * Copies resources out of the jar and records a 16-hex-digit fingerprint of each one under a key
 * chosen by the caller, in a JSON status file. A later run rewrites a file only when it is missing
 * or its jar content has changed. Callers load the status once, call store for each resource, and
 * then call persist. persist writes the status file only if some store call changed it.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

/**
 * Keeps files copied out of the jar in step with it.
 *
 * <p>A fingerprint of each copied resource is recorded in jar_stand.json; a
 * file is written again when it is missing or the jar content no longer
 * matches the recorded fingerprint.
 */
final class JarStamp {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final JsonObject status;
    /**
     * Set only by a store call that wrote a file; persist skips the disk write while it is false.
     */
    private boolean changed;

    private JarStamp(Path file, JsonObject status) {
        this.file = file;
        this.status = status;
    }

    /** Reads jar_stand.json from the folder; a missing or unreadable file starts an empty status. */
    static JarStamp load(Path ownFolder) {
        Path file = ownFolder.resolve("jar_stand.json");
        JsonObject status = new JsonObject();
        if (Files.isRegularFile(file)) {
            try {
                // If the file holds JSON that is not an object, getAsJsonObject throws. The status
                // then stays empty, so every keyed resource counts as outdated and is rewritten.
                status = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            } catch (Exception e) {
                CysaTor.LOGGER.warn("[Quest] jar_stand.json unreadable, creating a new one.");
            }
        }
        return new JarStamp(file, status);
    }

    /**
     * Copies one jar resource to its target, recording its fingerprint under key.
     *
     * Returns whether the file was written, i.e. it was missing or the jar
     * content changed.
     */
    boolean store(String jarPath, Path target, String key) throws Exception {
        byte[] bytes;
        try (InputStream in = JarStamp.class.getResourceAsStream(jarPath)) {
            if (in == null) {
                CysaTor.LOGGER.error("[Quest] {} is not in the jar.", jarPath);
                return false;
            }
            bytes = in.readAllBytes();
        }
        String hash = fingerprint(bytes);
        boolean added = !Files.exists(target);
        // The recorded hash is compared with the jar content, not with the file on disk. A file
        // edited on disk is kept as long as the jar copy and the key's recorded hash are
        // unchanged.
        boolean outdated = !status.has(key) || !hash.equals(status.get(key).getAsString());
        // Content synced AND still there: the file is not touched at all.
        if (!added && !outdated) return false;

        // The status entry is updated only after the write succeeds. If the write throws, the
        // exception reaches the caller and the old hash stays recorded.
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        status.addProperty(key, hash);
        changed = true;
        return true;
    }

    void persist() {
        if (!changed) return;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(status), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Without the status the same files are re-placed on every start — not pretty, but alive.
            CysaTor.LOGGER.error("[Quest] jar_stand.json is not writable: {}", e.toString());
        }
    }

    /** Hex of the first 8 bytes of the SHA-256 digest. */
    private static String fingerprint(byte[] bytes) throws Exception {
        // Eight digest bytes give 16 hex characters. A negative byte such as -1 prints as ff,
        // because Formatter treats byte values as unsigned for %x.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(String.format("%02x", digest[i]));
        }
        return sb.toString();
    }
}
