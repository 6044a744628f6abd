/*
 * Installs one shipped resource to a config path and keeps a sibling .cysator_hash stamp holding
 * the SHA-256 hex of what it last wrote. install reads the resource, then compares the hashes of
 * the file on disk, the shipped bytes and the stamp. From that it chooses between writing,
 * updating or leaving the file. Every failure is logged and reported as false rather than thrown.
 */
package com.cysator.race;

import com.cysator.CysaTor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Keeps a jar-shipped configuration file installed without ever stomping on the player.
 *
 * <p>The file is only written while there is nothing there yet, or while what is there still is
 * byte for byte what an earlier version of this pack shipped — a SHA-256 the installer recorded
 * beside the file is what makes that distinction possible, because an old shipped copy looks
 * exactly like a copy the player edited. Anything else is left alone, so hand edits survive
 * every restart and every reinstall.</p>
 */
public final class ManagedConfig {

	private ManagedConfig() {}

	/**
	 * @param target the file on disk
	 * @param resource the jar path of the shipped default
	 * @param label who is talking, for the log
	 * @return true when the file was written
	 */
	public static boolean install(Path target, String resource, String label) {
		byte[] shipped;
		try (InputStream in = ManagedConfig.class.getResourceAsStream(resource)) {
			if (in == null) {
				CysaTor.LOGGER.error("[{}] {} is missing from the jar.", label, resource);
				return false;
			}
			shipped = in.readAllBytes();
		} catch (IOException failure) {
			CysaTor.LOGGER.error("[{}] {} could not be read: {}", label, resource, failure.toString());
			return false;
		}

		// For a target named character.json the stamp is character.json.cysator_hash in the same
		// directory.
		Path stamp = target.resolveSibling(target.getFileName() + ".cysator_hash");
		try {
			String shippedHash = hash(shipped);
			if (!Files.exists(target)) {
				Files.createDirectories(target.getParent());
				Files.write(target, shipped);
				Files.writeString(stamp, shippedHash, StandardCharsets.UTF_8);
				CysaTor.LOGGER.info("[{}] Installed {}", label, target);
				return true;
			}

			String installedHash = hash(Files.readAllBytes(target));
			if (installedHash.equals(shippedHash)) {
				// A file already identical to the shipped one only gets its stamp created if
				// missing, and the call reports nothing written.
				if (!Files.exists(stamp)) Files.writeString(stamp, shippedHash, StandardCharsets.UTF_8);
				return false;
			}

			// Only ever overwrite a file we wrote ourselves, recognised by the recorded hash.
			// Anything that does not match it is treated as edited and kept.
			String recorded = Files.exists(stamp)
					? Files.readString(stamp, StandardCharsets.UTF_8).trim() : "";
			// Without a stamp the recorded value is empty and never equals a hex digest, so an
			// unstamped file that differs from the shipped one is always kept.
			if (installedHash.equals(recorded)) {
				Files.write(target, shipped);
				Files.writeString(stamp, shippedHash, StandardCharsets.UTF_8);
				CysaTor.LOGGER.info("[{}] Updated {} to the version this jar ships.", label, target);
				return true;
			}

			CysaTor.LOGGER.info("[{}] {} was edited by hand; the newer shipped version was not applied.",
					label, target);
			return false;
		} catch (IOException failure) {
			CysaTor.LOGGER.error("[{}] {} could not be installed: {}", label, target, failure.toString());
			return false;
		}
	}

	/**
	 * Returns 64 lowercase hex characters; SHA-256 is an algorithm every Java platform must
	 * provide, so the catch is not expected to run.
	 */
	static String hash(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}
}
