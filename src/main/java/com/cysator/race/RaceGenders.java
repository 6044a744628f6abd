/*
 * Sets hasGender to true in the character.json of each listed race, then writes a marker file so
 * that race is skipped on every later call. A race whose character file is missing, or that
 * already has a marker, is skipped. A failed read, parse or write is only logged; since no marker
 * is written, that race is tried again on the next call.
 */
package com.cysator.race;

import com.cysator.CysaTor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Turns on {@code hasGender} once in the character file of each listed race, so the race can be
 * played as a woman. A marker beside the file records that this was done, so a later change by
 * the player is kept.
 */
public final class RaceGenders {

	public static final String[] RACES = {"namekian", "frostdemon"};

	private static final String MARKER = ".cysator_gender";

	private RaceGenders() {}

	public static void install() {
		Path races = FMLPaths.CONFIGDIR.get().resolve("dragonminez/races");
		for (String race : RACES) {
			Path character = races.resolve(race).resolve("character.json");
			Path marker = races.resolve(race).resolve(MARKER);
			if (!Files.isRegularFile(character) || Files.exists(marker)) continue;
			try {
				JsonObject json = JsonParser.parseString(
						Files.readString(character, StandardCharsets.UTF_8)).getAsJsonObject();
				// A value that is already true is left as it is.
				if (!json.has("hasGender") || !json.get("hasGender").getAsBoolean()) {
					// The file is rewritten by reprinting the whole parsed object with Gson, so
					// its original formatting is not kept.
					json.addProperty("hasGender", true);
					Files.writeString(character,
							new GsonBuilder().setPrettyPrinting().create().toJson(json)
									+ System.lineSeparator(), StandardCharsets.UTF_8);
					CysaTor.LOGGER.info("[Gender] {} can now be played as a woman.", race);
				}
				// The marker is written even when the switch was already on, so the file is
				// never touched again.
				Files.writeString(marker, "1", StandardCharsets.UTF_8);
			} catch (IOException | RuntimeException failure) {
				CysaTor.LOGGER.warn("[Gender] Could not update {}: {}", character, failure.toString());
			}
		}
	}
}
