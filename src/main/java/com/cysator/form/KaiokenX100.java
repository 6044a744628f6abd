/*
 * Adds a sixth Kaioken level to the DMZ config files under dmzRoot in two independent steps: a new
 * x100 form in forms/kaioken.json built from a copy of x20, and a sixth price in the kaioken cost
 * list of skills.json. Each step reads, edits and rewrites its own file and catches its own
 * errors. A step counts toward the returned number only when it wrote its file. Both steps check
 * before writing, so a second call changes nothing and returns 0.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Adds Kaioken x100 as the sixth Kaioken level.
 *
 * <p>The {@code x100} form is copied from {@code x20} in {@code forms/kaioken.json},
 * and a sixth price is appended to the Kaioken cost list in {@code skills.json}.
 */
final class KaiokenX100 {

	/**
	 * The price of Kaioken level 6, matching the unlockOnSkillLevel of 6 set on x100.
	 */
	static final int SIXTH_LEVEL_COST = 15000;

	private KaiokenX100() {
	}

	/** Returns how many of the two files were changed. */
	static int install(Path dmzRoot) {
		int changed = 0;
		Path forms = dmzRoot.resolve("forms").resolve("kaioken.json");
		try {
			if (Files.isRegularFile(forms)) {
				JsonObject root = JsonParser.parseString(Files.readString(forms, StandardCharsets.UTF_8))
						.getAsJsonObject();
				JsonObject all = root.getAsJsonObject("forms");
				// x20 must exist as the template, and an x100 already present is never
				// overwritten.
				if (all != null && !all.has("x100") && all.has("x20")) {
					all.add("x100", x100From(all.getAsJsonObject("x20")));
					Files.writeString(forms,
							new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
					changed++;
					CysaTor.LOGGER.info("[Forms] Kaioken x100 added (Kaioken level 6, needs 50 mastery on x20).");
				}
			}
		} catch (Exception e) {
			CysaTor.LOGGER.warn("[Forms] Kaioken x100 could not be added to {}: {}", forms, e.toString());
		}

		// The sixth price is only appended when the list has exactly five entries.
		Path skills = dmzRoot.resolve("skills.json");
		try {
			if (Files.isRegularFile(skills)) {
				JsonObject root = JsonParser.parseString(Files.readString(skills, StandardCharsets.UTF_8))
						.getAsJsonObject();
				// A missing skills object or a missing kaioken entry both leave kaioken null, so
				// nothing is written.
				JsonObject kaioken = root.has("skills") ? root.getAsJsonObject("skills").getAsJsonObject("kaioken")
						: null;
				JsonArray costs = kaioken == null ? null : kaioken.getAsJsonArray("costs");
				if (costs != null && costs.size() == 5) {
					// Example: a five-entry list [a, b, c, d, e] becomes [a, b, c, d, e, 15000]; a
					// list of four or six entries is left alone.
					costs.add(SIXTH_LEVEL_COST);
					Files.writeString(skills, new GsonBuilder().setPrettyPrinting().create().toJson(root),
							StandardCharsets.UTF_8);
					changed++;
					CysaTor.LOGGER.info("[Forms] Kaioken skill level 6 added ({} TP) for x100.", SIXTH_LEVEL_COST);
				}
			}
		} catch (Exception e) {
			CysaTor.LOGGER.warn("[Forms] Kaioken level 6 could not be added to {}: {}", skills, e.toString());
		}

		return changed;
	}

	private static JsonObject x100From(JsonObject x20) {
		// deepCopy keeps every x20 field not overridden below, and the edits never reach the x20
		// object itself.
		JsonObject f = x20.deepCopy();
		f.addProperty("name", "x100");
		f.addProperty("unlockOnSkillLevel", 6);

		for (String stat : new String[]{"strMultiplier", "skpMultiplier", "pwrMultiplier", "speedMultiplier",
				"attackSpeed"}) {
			f.addProperty(stat, 2.0D);
		}
		// Defence is set a little above the 2.0 of the other five multipliers, and healthDrain is
		// set to 0.25.
		f.addProperty("defMultiplier", 2.2D);
		f.addProperty("healthDrain", 0.25D);

		f.addProperty("auraColor", "#FF1A1A");
		f.addProperty("hasLightnings", true);
		f.addProperty("lightningColor", "#FF4A4A");
		f.addProperty("tintColor", "#FF0000");
		f.addProperty("tintIntensity", 0.65D);

		f.addProperty("formRequisite", "kaioken.x20");
		f.addProperty("formRequisiteType", "all");

		// The mastery thresholds rise in order: unlock and instant transform at 50, free transform
		// at 65.
		f.addProperty("unlockOnMastery", 50.0D);
		f.addProperty("instantTransformOnMastery", 50.0D);
		f.addProperty("allowFreeTransformOnMastery", 65.0D);

		// Mastery is shared with x20.
		JsonArray share = new JsonArray();
		// The id follows the kaioken.x20 form used in formRequisite above.
		share.add("kaioken.x20");
		f.add("shareMasteryWith", share);

		return f;
	}
}
