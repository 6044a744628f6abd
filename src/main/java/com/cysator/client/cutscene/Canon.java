/*
 * Builds the canon transformation cutscenes. build maps an id and a full-or-brief flag to one
 * private builder. Each builder starts from a shared Scenes template, then layers camera shots,
 * track curves, timed callbacks and Beats helpers, mostly timed from the template's reveal. After
 * the builder returns, build stamps the scene name, optional performance data from SceneTiming and
 * the caller's hair and eye overrides. Sky recolouring goes through dresser callbacks chained by
 * tint, darkWhenBlack and paintedByHair, each wrapping the dresser already set so earlier ones
 * still run first.
 */
package com.cysator.client.cutscene;

import com.cysator.form.SceneTiming;
import com.cysator.form.SceneTiming.Kind;
import com.cysator.sound.UltraSounds;

import java.util.function.BiConsumer;

/**
 * Holds only static builders; the private constructor keeps it from being instantiated.
 */
public final class Canon {
	private Canon() {}

	/**
	 * Packed RGB ints used as the two plate colours of the look in both ssb variants.
	 */
	private static final int ORANGE = 0xF9801D;
	private static final int GOLD = 0xFED83D;

	/**
	 * Returns null for any id not in the switch. Otherwise name, performance and look are filled
	 * in after the builder runs, so they overwrite whatever the builder set for them. The form
	 * string is read only for "kaioken", where SceneTiming turns it into the count that sets the
	 * number of charge pulses.
	 */
	public static Scene build(String id, boolean full, Scene.Look look, String form) {
		Scene s = switch (id) {
			case "ssj" -> full ? plain(Scenes.rage()) : plain(Scenes.brief(Kind.RAGE));
			case "ssj2" -> full ? ssj2() : ssj2Brief();
			case "ssj3" -> full ? ssj3() : ssj3Brief();
			case "ssj4" -> full ? ssj4() : ssj4Brief();
			case "ssg" -> full ? ssg() : ssgBrief();
			case "ssb" -> full ? ssb() : ssbBrief();
			case "ui" -> full ? ui() : uiBrief();
			case "kaioken" -> full ? kaioken(SceneTiming.kaiokenTimes(form)) : kaiokenBrief(SceneTiming.kaiokenTimes(form));
			case "frieza" -> full ? frieza() : friezaBrief();
			case "golden" -> full ? golden() : goldenBrief();
			case "giant" -> full ? giant() : giantBrief();
			case "cell" -> full ? cell() : cellBrief();
			case "majin" -> full ? majin() : majinBrief();
			case "oozaru" -> full ? oozaru() : oozaruBrief();
			default -> null;
		};
		if (s == null) return null;

		// For id "ssj2" with full false the name becomes "canon_ssj2_brief"; full scenes get no
		// suffix.
		s.name = "canon_" + id + (full ? "" : "_brief");
		// Performance is replaced only when SceneTiming reports one for the id; otherwise whatever
		// the builder or template left stays.
		if (SceneTiming.hasPerformance(id)) s.performance = SceneTiming.canonAnimation(id, full);
		// A null look, or a negative hair or eye in it, keeps the builder's value. Any caller
		// value of 0 or more wins, and if both sides are -1 the result stays -1.
		int hair = look != null && look.hair() >= 0 ? look.hair() : s.look.hair();
		int eye = look != null && look.eye() >= 0 ? look.eye() : s.look.eye();
		// A new Look is built because only hair and eye change; plateA and plateB always carry
		// over from the builder's look.
		s.look = new Scene.Look(hair, eye, s.look.plateA(), s.look.plateB());
		return s;
	}

	/**
	 * Identity wrapper: the ssj scenes are the shared templates with nothing added.
	 */
	private static Scene plain(Scene s) { return s; }

	/**
	 * Captures the weather as it is at call time, so weather assigned after this call is ignored
	 * by the dresser; every caller that sets weather does so first. When the dresser runs with a
	 * colour, zenith, horizon and cloud are each blended toward it by their own weight through
	 * Beats.mix. Swirl, stars and nebula stay as captured.
	 */
	private static void tint(Scene s, float zenith, float horizon, float cloud) {
		Scene.Weather base = s.weather;
		// The previous dresser is kept and called first, so helpers chained onto one scene all
		// apply, in the order they were attached.
		java.util.function.BiConsumer<Scene, Integer> before = s.dresser;
		s.dresser = (scene, rgb) -> {
			if (before != null) before.accept(scene, rgb);
			scene.weather = new Scene.Weather(
					Beats.mix(base.zenith(), rgb, zenith),
					Beats.mix(base.horizon(), rgb, horizon),
					Beats.mix(base.cloud(), rgb, cloud),
					base.swirl(), base.stars(), base.nebula());
		};
	}

	/**
	 * Sets darkAura when Beats.luma of the dresser colour is below 0.2. The flag is recomputed on
	 * every call, so a later, brighter colour clears it again.
	 */
	private static void darkWhenBlack(Scene s) {
		java.util.function.BiConsumer<Scene, Integer> before = s.dresser;
		s.dresser = (scene, rgb) -> {
			if (before != null) before.accept(scene, rgb);
			scene.darkAura = Beats.luma(rgb) < 0.2f;
		};
	}

	/**
	 * Reads scene.look when the dresser runs, not when it is attached, so a look assigned after
	 * this call is the one whose hair is used.
	 */
	private static void paintedByHair(Scene s) {
		java.util.function.BiConsumer<Scene, Integer> before = s.dresser;
		s.dresser = (scene, rgb) -> {
			if (before != null) before.accept(scene, rgb);
			// Any negative hair, not just -1, yields repaint -1.
			scene.repaint = scene.look.hair() >= 0 ? scene.look.hair() : -1;
		};
	}

	/**
	 * Full ssb scene. Nearly every time is derived from b (the template's reveal) or end (its
	 * length), so moving the reveal moves the whole climax with it.
	 */
	private static Scene ssb() {
		// The hero mark below uses the same 7100 passed here.
		Scene s = Scenes.open(Kind.DIVINE, 7100);
		int b = s.reveal, end = s.length;
		s.wild = 0.30f; s.spark = 0.35f; s.columns = 2;
		s.look = new Scene.Look(-1, -1, ORANGE, GOLD);
		tint(s, 0.10f, 0.55f, 0.30f);
		s.mark("hero", 7100);

		// Shots run back to back, each starting where the previous ends; the last ends at b - 90,
		// where the snap takes over.
		s.shot(0, 1500, Scene.Cam.at(30, 2.5, 0.3, 1.1).fov(0.82), Scene.Cam.at(22, 2.1, 0.45, 1.25).fov(0.78));
		s.shot(1500, 3100, Scene.Cam.at(22, 3.0, 0.6, 1.3).fov(0.9), Scene.Cam.at(-26, 3.8, 1.0, 1.35).fov(0.95));
		s.shot(3100, b - 90, Scene.Cam.at(-10, 3.4, 1.2, 1.5).fov(0.82), Scene.Cam.at(-4, 2.7, 1.3, 1.55).fov(0.72));
		s.snap(b - 90, b + 1000, Scene.Cam.at(-8, 2.2, 1.1, 1.3).fov(1.0), Scene.Cam.at(-24, 4.2, 1.4, 1.25).fov(0.95));

		// After the track come alternating time and level values. SKY climbs from 0 at time 0 to 1
		// by 900, holds until end - 1000 and returns to 0 at end - 100.
		s.track(Scene.Track.SKY, 0, 0, 900, 1, end - 1000, 1, end - 100, 0);
		s.track(Scene.Track.STORM, 0, 0.25f, b, 0.4f, b + 800, 0.2f);
		s.track(Scene.Track.OPEN, b - 200, 0, b + 900, 0.6f, end, 0.7f);
		s.track(Scene.Track.RAYS, b, 0, b + 900, 0.7f, end - 500, 0.45f);
		// DARK mixes fixed and reveal-relative times. Its points stay in order only while b - 1250
		// is after 2800 and b + 250 is before 6400, that is, for b between 4050 and 6150.
		s.track(Scene.Track.DARK, 0, 0, 1100, 0.34f, 2800, 0.5f, b - 1250, 0.5f, b - 100, 0.0f, b + 250, 0.18f, 6400, 0.08f, end, 0.0f);
		s.track(Scene.Track.TINT, 0, 0.35f);
		s.track(Scene.Track.GLOW, 0, 0, 1500, 0.35f, 3000, 0.55f, b - 1100, 0.7f, b + 150, 0.9f, 6000, 0.35f, end, 0.0f);
		s.track(Scene.Track.AURA, 300, 0.2f, 2600, 0.5f, b - 1100, 0.75f, b, 1.0f, end - 700, 0.8f, end, 0.45f);
		s.track(Scene.Track.LINES, 700, 0, 2200, 0.45f, b - 1150, 0.70f, b - 950, 0.0f);
		s.track(Scene.Track.MOTES, 0, 0.35f, b - 1100, 0.7f, b - 100, 0.0f);
		s.track(Scene.Track.WIND, 400, 0.3f, b - 1100, 0.9f, b - 100, 0.0f);
		s.track(Scene.Track.QUAKE, 500, 0.25f, b - 1200, 0.6f, b - 100, 0.8f, b + 200, 0.0f);
		s.track(Scene.Track.ZOOM, b - 1100, 0, b - 100, 0.4f, b, 0.8f, b + 250, 0.0f);
		Scenes.brokenGround(s, 1500);

		s.at(0, c -> { c.sound(UltraSounds.SCENE_DIVINE, 1, 0.8f); c.sound(UltraSounds.TRANSFORM_CHARGE, 1.1f, 0.6f); });
		// Seven heartbeats before the reveal rise in pitch over time: 0.8 + at / 6000 gives about
		// 0.87 at 400 and 1.375 at 3450.
		for (int at : new int[]{400, 1000, 1600, 2200, 2700, 3100, 3450}) {
			// pitch is declared inside the loop so each lambda captures its own effectively final
			// value; the same holds for ang, reach and strength in later loops.
			float pitch = 0.8f + at / 6000f;
			s.at(at, c -> c.sound(UltraSounds.SCENE_HEARTBEAT, pitch, 0.8f));
		}
		Beats.charge(s, Beats.Charge.PILLARS, 300, b - 1150, 1.0f);
		Beats.wash(s, Beats.Wash.SILHOUETTE, b - 1100, b - 160);
		// This impact lands 160 before the reveal, where the silhouette wash ends.
		s.at(b - 160, c -> { c.jolt(0.3f); c.sound(UltraSounds.SCENE_IMPACT, 1.2f, 0.8f); });
		Scenes.burst(s, 1.15f);
		Beats.shatter(s, b, 70);
		s.at(b + 40, c -> c.cracks(6, 7, 240));
		Beats.hair(s, b + 1000, b + 1900, 1);
		Beats.eyes(s, b + 1900, 7100);

		return s;
	}

	/**
	 * Brief ssb keeps the same look, tint and pillar charge, squeezed into the brief template's
	 * length with shot boundaries at b - 640 and b - 70.
	 */
	private static Scene ssbBrief() {
		Scene s = Scenes.brief(Kind.DIVINE);
		int b = s.reveal, end = s.length;
		s.wild = 0.3f; s.columns = 2;
		s.look = new Scene.Look(-1, -1, ORANGE, GOLD);
		tint(s, 0.10f, 0.40f, 0.25f);
		s.shot(0, b - 640, Scene.Cam.at(30, 2.5, 0.3, 1.1).fov(0.82), Scene.Cam.at(20, 2.1, 0.45, 1.25).fov(0.78));
		s.shot(b - 640, b - 70, Scene.Cam.at(-8, 3.0, 1.2, 1.5).fov(0.80), Scene.Cam.at(-4, 2.4, 1.3, 1.55).fov(0.70));
		s.snap(b - 70, b + 560, Scene.Cam.at(-8, 2.2, 1.1, 1.3).fov(1.0), Scene.Cam.at(-22, 3.8, 1.3, 1.25).fov(0.95));
		Beats.charge(s, Beats.Charge.PILLARS, 0, b - 640, 0.9f);
		Beats.wash(s, Beats.Wash.SILHOUETTE, b - 620, b - 90);
		Beats.shatter(s, b, 46);
		Beats.eyes(s, b + 560, end - 380);
		// As in the other briefs, the hero mark sits 380 before the end, the same time the eyes
		// beat ends.
		s.mark("hero", end - 380);
		return s;
	}

	/**
	 * Full ssg. Weather is assigned before tint so the dresser blends from this sky. paintedByHair
	 * is chained after tint, so each dresser call tints first and then sets repaint.
	 */
	private static Scene ssg() {
		Scene s = Scenes.open(Kind.DIVINE, 6800);
		int b = s.reveal, end = s.length;
		s.wild = 0.10f;
		s.ink = 0x1A0A10;
		s.weather = new Scene.Weather(0x04060F, 0x2A0E16, 0x120A12, 0.2f, 0.9f, 0.0f);
		tint(s, 0.08f, 0.50f, 0.25f);
		paintedByHair(s);
		s.mark("hero", 6800);

		s.shot(0, 1400, Scene.Cam.at(165, 4.0, 0.9, 1.1).fov(0.9), Scene.Cam.at(150, 3.6, 1.0, 1.2).fov(0.88));
		s.shot(1400, 3400, Scene.Cam.at(200, 7.0, 8.0, 0.2).fov(1.0), Scene.Cam.at(250, 6.5, 8.6, 0.2).fov(1.0));
		s.shot(3400, b - 100, Scene.Cam.at(-30, 5.5, 0.4, 2.0).fov(0.95), Scene.Cam.at(-12, 4.2, 0.6, 1.7).fov(0.88));
		// This short shot starts on exactly the camera the previous shot ended on, so the push
		// into the reveal has no jump.
		s.shot(b - 100, b, Scene.Cam.at(-12, 4.2, 0.6, 1.7).fov(0.88), Scene.Cam.at(-8, 3.4, 1.1, 1.6).fov(0.8));
		s.shot(b, 5200, Scene.Cam.at(0, 3.0, 1.2, 1.6).fov(0.9), Scene.Cam.at(10, 6.4, 3.0, 1.5).fov(0.95));
		s.shot(5200, 5900, Scene.Cam.at(60, 7.0, 7.5, 0.4).fov(1.0), Scene.Cam.at(110, 6.5, 8.0, 0.4).fov(1.0));

		s.track(Scene.Track.SKY, 0, 0, 1000, 1, end - 1000, 1, end - 100, 0);
		s.track(Scene.Track.STORM, 0, 0.15f, b, 0.2f);
		s.track(Scene.Track.STARS, 0, 0.5f, b, 0.7f, b + 1500, 0.3f, end, 0.0f);
		s.track(Scene.Track.DARK, 0, 0, 1000, 0.55f, 3000, 0.65f, b, 0.5f, b + 800, 0.25f, 6000, 0.1f, end, 0.0f);
		s.track(Scene.Track.TINT, 0, 0.8f);
		s.track(Scene.Track.AURA, 1800, 0, 2400, 0.2f, b - 400, 0.55f, b + 200, 1.0f, 6800, 0.8f, end, 0.5f);
		s.track(Scene.Track.RISE, 2400, 0.05f, b, 1.0f);
		s.track(Scene.Track.GLOW, 0, 0, 3000, 0.3f, b - 100, 0.65f, b + 200, 1.0f, 6000, 0.5f, end, 0.0f);
		s.track(Scene.Track.PILLAR, b - 200, 0, b + 300, 1.0f, b + 2500, 0.3f, 6300, 0.0f);
		s.track(Scene.Track.RAYS, b, 0, b + 1000, 0.7f, end - 500, 0.4f);
		s.track(Scene.Track.OPEN, b, 0, b + 1000, 0.5f, end, 0.6f);
		s.track(Scene.Track.HAZE, 800, 0, b, 0.5f, 6000, 0.2f, end, 0.0f);

		Beats.ritual(s, 1200, b);
		s.at(0, c -> c.sound(UltraSounds.SCENE_HUSH, 0.9f, 0.9f));
		s.at(b - 1000, c -> c.sound(UltraSounds.SCENE_INHALE, 0.8f, 0.7f));
		// The whole reveal fires in one callback at b: flash, shock, ripple, ring, sparks, jolt
		// and three sounds.
		s.at(b, c -> {
			c.reveal();
			c.flash(0.85f, 1100);
			c.shock(1500);
			c.ripple(16, 1800);
			c.ring(12, 1300);
			c.sparks(40, 0.25f);
			c.jolt(0.3f);
			c.sound(UltraSounds.STAFF_CHIME, 0.9f, 1.0f);
			c.sound(UltraSounds.SCENE_AWAKEN, 1.1f, 0.7f);
			c.sound(UltraSounds.SCENE_SHOCKWAVE, 0.9f, 0.6f);
		});
		// Glints and falls repeat every 220 from b + 100 while before 5600. With b at 4000 that
		// gives 7 events, 4100 to 5420; a reveal at 5500 or later gives none.
		for (int at = b + 100; at < 5600; at += 220) {
			s.at(at, c -> {
				c.glints(5, c.rgb, 0.1f, 2.2f, 1.3f);
				c.fall(2, false);
			});
		}
		Beats.eyes(s, 5900, 6800);

		return s;
	}

	private static Scene ssgBrief() {
		Scene s = Scenes.brief(Kind.DIVINE);
		int b = s.reveal, end = s.length;
		s.ink = 0x1A0A10;
		paintedByHair(s);
		s.shot(0, b - 80, Scene.Cam.at(-26, 5.0, 0.4, 1.9).fov(0.95), Scene.Cam.at(-10, 3.6, 0.7, 1.6).fov(0.85));
		Beats.ritual(s, 0, b);
		// The charge mark sits halfway to the reveal, rounded down by integer division: b = 1501
		// gives 750.
		s.mark("charge", b / 2);
		s.at(b + 40, c -> c.glints(24, c.rgb, 0.1f, 2.2f, 1.4f));
		Beats.eyes(s, b + 650, end - 380);
		s.mark("hero", end - 380);
		return s;
	}

	/**
	 * Uses the instinct template and sets only the eye colour; hair and both plates stay -1.
	 */
	private static Scene ui() {
		Scene s = Scenes.instinct();
		int b = s.reveal;
		s.look = new Scene.Look(-1, 0xE8F0FF, -1, -1);
		// Glints every 170 from b + 100 while under b + 2000, which makes 12 bursts, the last at b
		// + 1970.
		for (int at = b + 100; at < b + 2000; at += 170)
			s.at(at, c -> c.glints(4, c.pale, 0.2f, 2.0f, 1.2f));
		Beats.eyes(s, b + 900, b + 2300);
		s.mark("hero", 5200);
		return s;
	}

	private static Scene uiBrief() {
		Scene s = Scenes.brief(Kind.INSTINCT);
		int b = s.reveal;
		s.look = new Scene.Look(-1, 0xE8F0FF, -1, -1);
		s.at(b + 40, c -> c.glints(20, c.pale, 0.2f, 2.0f, 1.2f));
		Beats.eyes(s, b + 520, s.length - 380);
		s.mark("hero", s.length - 380);
		return s;
	}

	/**
	 * Adds lightning to the rage template: an ARCS curve, a lightning charge up to b - 200 and a
	 * series of bolts after the reveal.
	 */
	private static Scene ssj2() {
		Scene s = Scenes.rage();
		int b = s.reveal;
		s.spark = 0.5f;
		s.track(Scene.Track.ARCS, 1000, 0.1f, 2300, 0.6f, b - 100, 0.9f, b + 40, 1.0f, 6000, 0.9f, 7000, 0.6f, s.length, 0.0f);
		Beats.charge(s, Beats.Charge.LIGHTNING, 1000, b - 200, 1.0f);
		// Bolts every 380 from b + 300 while under b + 2900, seven in all.
		for (int at = b + 300; at < b + 2900; at += 380) {
			// The angle depends only on time and falls in [-180, 180): at = 1000 gives 7000 % 360
			// = 160, so -20. The same times always give the same angles.
			float ang = (at * 7) % 360 - 180;
			s.at(at, c -> { c.boltAt(ang, 7.5f); c.crawl(2, 4.5f); c.sparks(10, 0.3f); });
		}
		s.mark("hero", 5200);
		return s;
	}

	private static Scene ssj2Brief() {
		Scene s = Scenes.brief(Kind.RAGE);
		int b = s.reveal;
		s.spark = 0.5f;
		s.track(Scene.Track.ARCS, 0, 0.4f, b, 1.0f, b + 1200, 0.9f, s.length, 0.0f);
		Beats.charge(s, Beats.Charge.LIGHTNING, 0, b, 1.0f);
		// Every 260 from b + 150 while under b + 1300, which makes five bolts.
		for (int at = b + 150; at < b + 1300; at += 260) {
			float ang = (at * 7) % 360 - 180;
			s.at(at, c -> { c.boltAt(ang, 7.0f); c.sparks(8, 0.3f); });
		}
		return s;
	}

	/**
	 * Rage template with full wild, a long quake and a scream, ground cracks at 1000 and a close
	 * shot from b - 120 to 5200.
	 */
	private static Scene ssj3() {
		Scene s = Scenes.rage();
		int b = s.reveal;
		s.wild = 1.0f;
		s.track(Scene.Track.QUAKE, 600, 0.2f, 1500, 0.7f, 2300, 0.9f, b + 1400, 1.0f, b + 2600, 0.4f, s.length, 0.0f);
		s.track(Scene.Track.STORM, 0, 0.5f, 1500, 1.0f);
		Beats.scream(s, 2300, b + 1400, 1.0f);
		s.at(1000, c -> c.cracks(10, 10, 2800));
		s.shot(b - 120, 5200, Scene.Cam.at(70, 1.9, 1.5, 1.75).fov(0.7), Scene.Cam.at(52, 1.6, 1.6, 1.9).fov(0.62));
		// Glints every 120 from the reveal while before 5100.
		for (int at = b; at < 5100; at += 120)
			s.at(at, c -> c.glints(4, c.pale, 1.6f, 2.5f, 0.4f));
		s.mark("hero", 5200);
		return s;
	}

	private static Scene ssj3Brief() {
		Scene s = Scenes.brief(Kind.RAGE);
		int b = s.reveal;
		s.wild = 1.0f;
		s.track(Scene.Track.QUAKE, 0, 0.7f, b, 1.0f, b + 900, 0.6f, s.length, 0.0f);
		Beats.scream(s, 100, b + 800, 1.0f);
		s.shot(b, b + 900, Scene.Cam.at(70, 1.8, 1.5, 1.75).fov(0.7), Scene.Cam.at(52, 1.6, 1.6, 1.9).fov(0.62));
		for (int at = b; at < b + 900; at += 120)
			s.at(at, c -> c.glints(4, c.pale, 1.6f, 2.5f, 0.4f));
		return s;
	}

	/**
	 * Primal template recoloured. Ink, weather and look are set here, with weather before tint so
	 * the tint blends from it.
	 */
	private static Scene ssj4() {
		Scene s = Scenes.primal();
		int b = s.reveal;
		s.ink = 0x2A0A0C;
		s.weather = new Scene.Weather(0x070208, 0x4A1210, 0x180608, 0.9f, 0.6f, 0.0f);
		tint(s, 0.10f, 0.40f, 0.20f);
		s.look = new Scene.Look(-1, 0xFFD633, 0xB02E26, 0x1D1D21);
		// MOON ramps to 1 by 700, holds until b + 2200 and reaches 0 by b + 3000.
		s.track(Scene.Track.MOON, 0, 0, 700, 1, b + 2200, 1, b + 3000, 0);
		s.track(Scene.Track.STARS, 0, 0.5f, b, 0.8f, s.length - 1000, 0.4f, s.length, 0.0f);
		Beats.shatter(s, b, 64);
		Beats.eyes(s, b + 900, b + 2100);
		s.mark("hero", 5200);
		return s;
	}

	private static Scene ssj4Brief() {
		Scene s = Scenes.brief(Kind.PRIMAL);
		int b = s.reveal;
		s.ink = 0x2A0A0C;
		s.weather = new Scene.Weather(0x070208, 0x4A1210, 0x180608, 0.9f, 0.6f, 0.0f);
		tint(s, 0.10f, 0.40f, 0.20f);
		s.look = new Scene.Look(-1, 0xFFD633, 0xB02E26, 0x1D1D21);
		s.track(Scene.Track.MOON, 0, 0, 400, 1, s.length - 300, 1, s.length, 0.0f);
		Beats.shatter(s, b, 40);
		Beats.eyes(s, b + 520, s.length - 380);
		s.mark("hero", s.length - 380);
		return s;
	}

	/**
	 * times comes from SceneTiming.kaiokenTimes and only sets how many charge pulses play between
	 * 900 and the reveal.
	 */
	private static Scene kaioken(int times) {
		Scene s = Scenes.open(Kind.RAGE, 5600);
		int b = s.reveal, end = s.length;
		// The pulse count grows with the log of times and is clamped to 3..9: times 10 gives 2 +
		// round(3.22) = 5, and times 100 gives 2 + 6 = 8. Times of 1 or less give 3: log(1) is 0;
		// log(0) is negative infinity, which rounds to Integer.MIN_VALUE; a negative times gives
		// NaN, which rounds to 0.
		int pulses = Math.max(3, Math.min(9, 2 + Math.round(1.4f * (float) Math.log(times))));
		s.wild = 1.0f;
		s.weather = new Scene.Weather(0x14040A, 0x6A1A1A, 0x240A0E, 0.6f, 0.0f, 0.0f);
		tint(s, 0.10f, 0.40f, 0.25f);
		s.mark("hero", 5600);

		s.shot(0, 1100, Scene.Cam.at(20, 3.2, 0.9, 1.3), Scene.Cam.at(14, 2.8, 1.0, 1.4));
		s.shot(1100, b - 120, Scene.Cam.at(8, 2.6, 1.2, 1.45).fov(0.86), Scene.Cam.at(0, 1.8, 1.4, 1.55).fov(0.70));
		s.snap(b - 120, b, Scene.Cam.at(2, 1.5, 1.45, 1.58).fov(0.64), Scene.Cam.at(0, 1.2, 1.5, 1.6).fov(0.58));
		// This snap ends on the camera the next shot starts from, so the wide pull back carries on
		// without a jump.
		s.snap(b, b + 800, Scene.Cam.at(4, 2.6, 0.7, 1.2).fov(1.2), Scene.Cam.at(-30, 6.0, 2.2, 1.0));
		s.shot(b + 800, 5600, Scene.Cam.at(-30, 6.0, 2.2, 1.0), Scene.Cam.at(-60, 5.0, 1.4, 1.2));

		s.track(Scene.Track.SKY, 0, 0, 800, 0.55f, end - 900, 0.55f, end - 100, 0);
		s.track(Scene.Track.STORM, 0, 0.3f, b, 0.7f);
		s.track(Scene.Track.OPEN, b, 0, b + 600, 0.5f, end, 0.6f);
		s.track(Scene.Track.DARK, 0, 0, 800, 0.3f, b - 100, 0.5f, b + 300, 0.2f, 5600, 0.1f, end, 0.0f);
		s.track(Scene.Track.TINT, 0, 0.7f);
		s.track(Scene.Track.AURA, 300, 0.25f, b - 100, 0.5f, b, 1.0f, end - 600, 0.8f, end, 0.5f);
		s.track(Scene.Track.GLOW, 1000, 0.2f, b, 0.8f, b + 1500, 0.35f, end, 0.0f);
		s.track(Scene.Track.LINES, 1500, 0, b - 100, 0.9f, b + 400, 0.2f, b + 900, 0.0f);
		s.track(Scene.Track.QUAKE, 1500, 0.2f, b - 100, 0.8f, b + 100, 0.0f);
		s.track(Scene.Track.HAZE, 400, 0.3f, b, 0.8f, end - 600, 0.3f, end, 0.0f);
		s.track(Scene.Track.MOTES, 600, 0.3f, b - 100, 0.8f, b, 0.0f);

		s.at(0, c -> c.sound(UltraSounds.SCENE_RUMBLE, 1.2f, 0.7f));
		Beats.pulses(s, 900, b, pulses);
		// The charge mark sits halfway between the pulse start at 900 and the reveal: b = 3500
		// gives 2200.
		s.mark("charge", 900 + (b - 900) / 2);
		Scenes.burst(s, 1.0f);
		// Three rings at b + 500, b + 920 and b + 1340, shrinking in reach from 9 to 7.5 to 6.
		// Each has an AURA swell from 120 before to 240 after.
		for (int i = 0; i < 3; i++) {
			int at = b + 500 + i * 420;
			float reach = 9 - i * 1.5f;
			s.at(at, c -> { c.ring(reach, 700); c.sound(UltraSounds.SCENE_HEARTBEAT, 0.9f, 0.7f); c.jolt(0.25f); });
			s.swell(Scene.Track.AURA, at - 120, at, at + 240, 1.0f);
		}
		s.at(b + 20, c -> c.cracks(6, 8, 260));
		return s;
	}

	private static Scene kaiokenBrief(int times) {
		Scene s = Scenes.brief(Kind.RAGE);
		int b = s.reveal;
		// Brief pulse count, clamped to 2..5: times 10 gives 1 + round(2.07) = 3, and times 100
		// gives 1 + round(4.14) = 5. Times of 1 or less give 2 by the same rounding as the full
		// version.
		int pulses = Math.max(2, Math.min(5, 1 + Math.round(0.9f * (float) Math.log(times))));
		s.weather = new Scene.Weather(0x14040A, 0x6A1A1A, 0x240A0E, 0.6f, 0.0f, 0.0f);
		tint(s, 0.10f, 0.40f, 0.25f);
		Beats.pulses(s, 120, b, pulses);
		s.mark("charge", b / 2);
		// Two rings at b + 380 and b + 740, each with an AURA swell from 100 before to 200 after.
		for (int i = 0; i < 2; i++) {
			int at = b + 380 + i * 360;
			s.at(at, c -> { c.ring(8, 600); c.sound(UltraSounds.SCENE_HEARTBEAT, 0.9f, 0.7f); });
			s.swell(Scene.Track.AURA, at - 100, at, at + 200, 1.0f);
		}
		return s;
	}

	/**
	 * Frost template. Steam, a debris charge and cracking beats at b - 800 and b - 400 build to an
	 * impact at b - 130, then a shatter at b and a ripple at b + 800.
	 */
	private static Scene frieza() {
		Scene s = Scenes.open(Kind.FROST, 6400);
		int b = s.reveal, end = s.length;
		s.wild = 0.5f;
		s.ink = 0x180C26;
		s.weather = new Scene.Weather(0x0C0614, 0x4A3552, 0x241C30, 0.5f, 0.1f, 0.0f);
		tint(s, 0.10f, 0.30f, 0.20f);
		s.look = new Scene.Look(-1, 0xD71920, 0xF9FFFE, 0x8932B8);
		s.mark("hero", 6400);

		s.shot(0, 1200, Scene.Cam.at(-24, 3.2, 0.2, 1.4), Scene.Cam.at(-16, 2.8, 0.25, 1.5));
		s.shot(1200, 2600, Scene.Cam.at(-80, 7.0, 2.0, 0.8), Scene.Cam.at(-70, 8.0, 3.0, 0.8));
		s.shot(2600, b - 100, Scene.Cam.at(20, 2.8, 1.0, 1.3).fov(0.85), Scene.Cam.at(6, 2.2, 1.1, 1.45).fov(0.74));
		s.snap(b - 100, b, Scene.Cam.at(2, 1.7, 1.35, 1.5).fov(0.70), Scene.Cam.at(0, 1.4, 1.45, 1.56).fov(0.60));
		s.snap(b, b + 700, Scene.Cam.at(0, 2.2, 0.8, 1.2).fov(1.2), Scene.Cam.at(-40, 6.0, 1.6, 1.3));
		s.shot(b + 700, b + 1700, Scene.Cam.at(10, 4.0, 1.3, 1.5).fov(0.80), Scene.Cam.at(4, 2.4, 1.45, 1.6).fov(0.60));

		s.track(Scene.Track.SKY, 0, 0, 900, 1, end - 1000, 1, end - 100, 0);
		s.track(Scene.Track.STORM, 0, 0.5f, b, 0.9f, b + 600, 0.3f);
		s.track(Scene.Track.OPEN, b, 0, b + 700, 0.4f, end, 0.6f);
		s.track(Scene.Track.DARK, 0, 0, 1000, 0.3f, b - 100, 0.55f, b + 200, 0.3f, b + 1000, 0.38f, 6000, 0.2f, end, 0.0f);
		s.track(Scene.Track.TINT, 0, 0.55f);
		s.track(Scene.Track.AURA, 1500, 0, 2800, 0.3f, b - 100, 0.8f, b + 120, 1.0f, b + 800, 0.15f, end - 600, 0.1f, end, 0.0f);
		s.track(Scene.Track.GLOW, 1500, 0, b - 100, 0.5f, b + 80, 0.9f, b + 900, 0.1f, end, 0.0f);
		s.track(Scene.Track.LINES, 2600, 0, b - 100, 0.7f, b + 150, 0.5f, b + 700, 0.0f);
		s.track(Scene.Track.STEAM, 0, 0, 1000, 0.25f, b - 600, 0.9f, b - 80, 1.0f, b + 800, 0.0f);
		s.track(Scene.Track.HAZE, 800, 0, b, 0.7f, b + 900, 0.0f);
		Scenes.brokenGround(s, 500);
		Beats.charge(s, Beats.Charge.DEBRIS, 400, b - 150, 1.0f);

		s.at(0, c -> c.sound(UltraSounds.SCENE_RUMBLE, 0.8f, 0.9f));
		s.at(1200, c -> c.sound(UltraSounds.SCENE_RISE, 0.8f, 0.7f));
		s.at(b - 800, c -> { c.chips(16); c.cracks(4, 3, 600); c.sound(UltraSounds.SCENE_CRACK, 1.0f, 0.9f); });
		s.at(b - 400, c -> { c.chips(20); c.sound(UltraSounds.SCENE_CRACK, 1.2f, 1.0f); });
		s.at(b - 130, c -> { c.impact(110, 0); c.jolt(0.4f); c.sound(UltraSounds.SCENE_IMPACT, 0.8f, 1.0f); });
		Scenes.burst(s, 0.8f);
		Beats.shatter(s, b, 52);
		s.at(b + 800, c -> { c.ripple(7, 1700); c.sound(UltraSounds.SCENE_HUSH, 1.0f, 0.7f); });
		Beats.eyes(s, b + 1700, 6400);

		return s;
	}

	private static Scene friezaBrief() {
		Scene s = Scenes.brief(Kind.FROST);
		int b = s.reveal;
		s.ink = 0x180C26;
		s.look = new Scene.Look(-1, 0xD71920, 0xF9FFFE, 0x8932B8);
		// A single STEAM swell, peaking at b - 100 and ending at b + 500, gives the brief its
		// steam.
		s.swell(Scene.Track.STEAM, 0, b - 100, b + 500, 1.0f);
		Beats.charge(s, Beats.Charge.DEBRIS, 0, b - 100, 0.9f);
		Beats.shatter(s, b, 36);
		s.track(Scene.Track.AURA, 0, 0.2f, b, 1.0f, b + 500, 0.15f, s.length, 0.0f);
		Beats.eyes(s, b + 560, s.length - 380);
		s.mark("hero", s.length - 380);
		return s;
	}

	/**
	 * Weather, then tint, then darkWhenBlack, so each dresser call blends the sky and then sets
	 * darkAura from the same colour.
	 */
	private static Scene golden() {
		Scene s = Scenes.open(Kind.FROST, 6000);
		int b = s.reveal, end = s.length;
		s.wild = 0.45f;
		s.weather = new Scene.Weather(0x080610, 0x3A2A34, 0x1E1624, 0.4f, 0.3f, 0.0f);
		tint(s, 0.12f, 0.50f, 0.30f);
		darkWhenBlack(s);
		s.mark("hero", 6000);

		s.shot(0, 1800, Scene.Cam.at(20, 3.4, 1.0, 1.2), Scene.Cam.at(12, 3.0, 1.1, 1.3));
		s.shot(1800, 3300, Scene.Cam.at(-22, 3.4, 0.25, 1.5), Scene.Cam.at(-12, 3.0, 0.3, 1.6));
		s.shot(3300, b - 100, Scene.Cam.at(0, 2.4, 1.3, 1.5).fov(0.8), Scene.Cam.at(0, 1.6, 1.45, 1.58).fov(0.62));
		s.snap(b - 100, b + 900, Scene.Cam.at(0, 2.4, 0.9, 1.2).fov(1.15), Scene.Cam.at(-22, 5.4, 1.8, 1.2));

		s.track(Scene.Track.SKY, 0, 0, 900, 1, end - 1000, 1, end - 100, 0);
		s.track(Scene.Track.STORM, 0, 0.3f, b, 0.5f);
		s.track(Scene.Track.OPEN, b, 0, b + 800, 0.5f, end, 0.65f);
		s.track(Scene.Track.RAYS, b, 0, b + 900, 0.6f, end - 500, 0.4f);
		s.track(Scene.Track.DARK, 0, 0, 800, 0.55f, b - 100, 0.3f, b + 400, 0.1f, end, 0.0f);
		s.track(Scene.Track.TINT, 0, 0.5f);
		s.track(Scene.Track.AURA, 1200, 0, 2600, 0.3f, b - 100, 0.8f, b + 100, 1.0f, end - 600, 0.8f, end, 0.5f);
		// PILLAR jumps to full within 80 of the reveal and is gone by b + 1800.
		s.track(Scene.Track.PILLAR, b, 0, b + 80, 1.0f, b + 900, 0.4f, b + 1800, 0.0f);
		Beats.charge(s, Beats.Charge.EMBERS, 800, b, 1.0f);
		Beats.wash(s, Beats.Wash.GLOW, 1200, b);
		Beats.charge(s, Beats.Charge.RINGS, 2500, b - 150, 0.7f);

		s.at(0, c -> c.sound(UltraSounds.SCENE_HUSH, 0.9f, 0.8f));
		s.at(b - 1200, c -> c.sound(UltraSounds.SCENE_RISE, 1.0f, 0.8f));
		Scenes.burst(s, 1.0f);
		for (int at = b + 100; at < b + 1700; at += 200)
			s.at(at, c -> c.glints(5, c.pale, 0.1f, 2.0f, 1.2f));
		Beats.eyes(s, b + 900, 6000);

		return s;
	}

	private static Scene goldenBrief() {
		Scene s = Scenes.brief(Kind.FROST);
		int b = s.reveal;
		darkWhenBlack(s);
		Beats.charge(s, Beats.Charge.EMBERS, 0, b, 1.0f);
		Beats.wash(s, Beats.Wash.GLOW, 80, b);
		s.at(b + 40, c -> c.glints(24, c.pale, 0.1f, 2.0f, 1.2f));
		Beats.eyes(s, b + 560, s.length - 380);
		s.mark("hero", s.length - 380);
		return s;
	}

	/**
	 * Primal template with eight stomps before the reveal, spread on an easing curve from 1300
	 * toward b - 300.
	 */
	private static Scene giant() {
		Scene s = Scenes.open(Kind.PRIMAL, 6200);
		int b = s.reveal, end = s.length;
		s.wild = 1.0f;
		s.weather = new Scene.Weather(0x0C0503, 0x6A2E12, 0x1A0C06, 0.9f, 0.1f, 0.0f);
		tint(s, 0.08f, 0.30f, 0.20f);
		s.mark("hero", 6200);

		s.shot(0, 1300, Scene.Cam.at(26, 3.2, 0.3, 1.3), Scene.Cam.at(18, 2.9, 0.4, 1.4));
		// This shot ends on the camera the next shot starts from, so the hold just before the
		// reveal keeps the same view.
		s.shot(1300, b - 100, Scene.Cam.at(22, 3.6, 0.6, 1.3), Scene.Cam.at(-20, 9.0, 3.0, 1.0).fov(1.05));
		s.shot(b - 100, b, Scene.Cam.at(-20, 9.0, 3.0, 1.0).fov(1.05), Scene.Cam.at(-20, 8.6, 2.8, 1.0).fov(1.05));
		s.snap(b, b + 1100, Scene.Cam.at(-24, 6.5, 0.3, 2.4).fov(1.0), Scene.Cam.at(-8, 5.5, 0.4, 2.8).fov(1.0));
		s.shot(b + 1100, 6200, Scene.Cam.at(16, 5.0, 0.35, 2.2), Scene.Cam.at(-20, 5.4, 0.4, 2.3));

		s.track(Scene.Track.SKY, 0, 0.2f, 900, 0.9f, end - 1000, 1, end - 100, 0);
		s.track(Scene.Track.STORM, 0, 0.5f, b, 1.0f, b + 700, 0.6f);
		s.track(Scene.Track.OPEN, b, 0, b + 700, 0.5f, end, 0.75f);
		s.track(Scene.Track.DARK, 0, 0.1f, 1000, 0.4f, b - 100, 0.6f, b + 200, 0.4f, 6000, 0.2f, end, 0.0f);
		s.track(Scene.Track.TINT, 0, 0.7f);
		s.track(Scene.Track.CRACK, 800, 0, b - 200, 0.8f, b + 100, 1.0f);
		s.track(Scene.Track.SCORCH, 800, 0, b, 0.6f);
		s.track(Scene.Track.SHAFTS, 1500, 0, b, 0.8f, b + 1500, 0.4f, end - 400, 0.2f);
		s.track(Scene.Track.AURA, 1300, 0.1f, b - 100, 0.6f, b, 1.0f, 6000, 0.9f, end, 0.6f);
		s.track(Scene.Track.GLOW, 1000, 0.2f, b - 100, 0.5f, b + 50, 0.9f, 5200, 0.3f, end, 0.0f);
		s.track(Scene.Track.LINES, 2600, 0, b - 120, 0.6f, b + 100, 0.8f, b + 1100, 0.0f);
		s.track(Scene.Track.ARCS, 2600, 0, b, 0.6f, b + 100, 0.9f, 6000, 0.3f, end, 0.0f);
		Beats.charge(s, Beats.Charge.DEBRIS, 400, b - 150, 1.0f);

		s.at(0, c -> c.sound(UltraSounds.SCENE_RUMBLE, 0.8f, 0.9f));
		for (int i = 0; i < 8; i++) {
			// The fraction 1 - (1 - i/8)^1.6 is 0 at i = 0, about 0.19 at i = 1 and about 0.96 at
			// i = 7. Gaps therefore shrink and the stomps bunch up toward the reveal, the last
			// landing just before b - 300.
			int at = 1300 + (int) ((b - 1300 - 300) * (1 - Math.pow(1 - i / 8.0, 1.6)));
			// 0.6f * i is a float before dividing by 7, so strength runs evenly from 0.4 to 1.0
			// without integer truncation.
			float strength = 0.4f + 0.6f * i / 7;
			s.at(at, c -> {
				c.pulse(strength);
				// Crack reach follows strength, from 7.6 on the first stomp to 10 on the last;
				// both sound values rise with it too.
				c.cracks(3, 6 + 4 * strength, 700);
				c.sound(UltraSounds.SCENE_STOMP, 0.75f + 0.2f * strength, 0.6f + 0.4f * strength);
			});
		}
		s.at(b - 900, c -> c.sound(UltraSounds.SCENE_INHALE, 0.8f, 0.9f));
		Scenes.burst(s, 0.85f);
		s.at(b + 10, c -> { c.dust(60, 0.5f); c.chips(40); c.ring(18, 1100); c.cracks(8, 12, 400); });
		s.at(b + 600, c -> c.sound(UltraSounds.SCENE_ROAR, 0.8f, 1.0f));

		return s;
	}

	private static Scene giantBrief() {
		Scene s = Scenes.brief(Kind.PRIMAL);
		int b = s.reveal;
		Beats.charge(s, Beats.Charge.DEBRIS, 0, b - 80, 1.0f);
		s.swell(Scene.Track.CRACK, 0, b - 80, b + 600, 1.0f);
		s.shot(b, s.length - 400, Scene.Cam.at(-24, 6.5, 0.3, 2.4).fov(1.0), Scene.Cam.at(-8, 5.5, 0.4, 2.8).fov(1.0));
		s.at(b + 10, c -> { c.dust(40, 0.45f); c.chips(24); c.ring(16, 1000); });
		s.mark("hero", s.length - 400);
		return s;
	}

	/**
	 * Bio template with green and pale plates, a steam swell around the reveal and a shatter at b.
	 */
	private static Scene cell() {
		Scene s = Scenes.bio();
		int b = s.reveal;
		s.look = new Scene.Look(-1, -1, 0x5E7C16, 0xF9FFFE);
		s.swell(Scene.Track.STEAM, b - 200, b + 100, b + 1700, 1.0f);
		Beats.shatter(s, b, 56);
		s.at(b + 30, c -> { c.steam(30, c.pale, 1.4f); c.sound(UltraSounds.SCENE_WIND, 1.2f, 0.7f); });
		s.mark("hero", 5300);
		return s;
	}

	private static Scene cellBrief() {
		Scene s = Scenes.brief(Kind.BIO);
		int b = s.reveal;
		s.look = new Scene.Look(-1, -1, 0x5E7C16, 0xF9FFFE);
		s.swell(Scene.Track.STEAM, b - 100, b + 100, b + 1300, 1.0f);
		Beats.shatter(s, b, 36);
		s.at(b + 30, c -> c.steam(24, c.pale, 1.3f));
		return s;
	}

	/**
	 * Steam drives this scene: a STEAM track plus three puffs at b - 1500, b - 800 and b - 300
	 * lead into a large burst at b + 20.
	 */
	private static Scene majin() {
		Scene s = Scenes.open(Kind.PRIMAL, 5600);
		int b = s.reveal, end = s.length;
		s.wild = 0.6f;
		s.weather = new Scene.Weather(0x180A18, 0x5A2A48, 0x2A1428, 0.7f, 0.1f, 0.0f);
		tint(s, 0.10f, 0.45f, 0.30f);
		s.mark("hero", 5600);

		s.shot(0, 1200, Scene.Cam.at(14, 3.0, 0.9, 1.1).roll(3), Scene.Cam.at(8, 2.6, 1.0, 1.2).roll(2));
		s.shot(1200, 2800, Scene.Cam.at(60, 4.2, 0.6, 1.2).roll(-6), Scene.Cam.at(-40, 4.4, 0.8, 1.2).roll(6));
		s.shot(2800, b - 100, Scene.Cam.at(-10, 2.6, 1.0, 1.4).fov(0.80), Scene.Cam.at(0, 1.8, 1.2, 1.5).fov(0.66));
		s.snap(b - 100, b, Scene.Cam.at(0, 1.5, 1.3, 1.5).fov(0.64), Scene.Cam.at(0, 1.3, 1.4, 1.55).fov(0.60));
		s.snap(b, b + 900, Scene.Cam.at(4, 2.4, 0.8, 1.1).fov(1.15), Scene.Cam.at(-36, 5.4, 1.8, 1.1));
		s.shot(b + 900, 5600, Scene.Cam.at(-40, 5.0, 1.0, 1.2), Scene.Cam.at(-58, 4.4, 1.0, 1.3));

		s.track(Scene.Track.SKY, 0, 0, 900, 0.9f, end - 1000, 1, end - 100, 0);
		s.track(Scene.Track.STORM, 0, 0.3f, b, 0.6f);
		s.track(Scene.Track.OPEN, b, 0, b + 700, 0.5f, end, 0.7f);
		s.track(Scene.Track.DARK, 0, 0, 1000, 0.3f, b - 100, 0.45f, b + 300, 0.2f, end, 0.0f);
		s.track(Scene.Track.TINT, 0, 0.5f);
		s.track(Scene.Track.STEAM, 200, 0.1f, 2000, 0.6f, b - 200, 1.0f, b, 1.0f, b + 1200, 0.3f, b + 2200, 0.0f);
		s.track(Scene.Track.AURA, 800, 0.1f, b - 100, 0.5f, b, 1.0f, end - 600, 0.7f, end, 0.4f);
		s.track(Scene.Track.GLOW, 800, 0.1f, b - 100, 0.4f, b + 50, 0.9f, 4800, 0.3f, end, 0.0f);
		s.track(Scene.Track.QUAKE, 1200, 0.1f, b - 100, 0.5f, b + 100, 0.0f);

		s.at(0, c -> c.sound(UltraSounds.SCENE_WIND, 1.5f, 0.7f));
		for (int at : new int[]{b - 1500, b - 800, b - 300}) {
			s.at(at, c -> {
				c.steam(26, c.rgb, 1.4f);
				c.dust(10, 0.15f);
				c.sound(UltraSounds.SCENE_WIND, 1.9f, 0.6f);
				c.sound(UltraSounds.SCENE_RISE, 1.3f, 0.5f);
			});
		}
		Scenes.burst(s, 1.2f);
		s.at(b + 20, c -> { c.steam(90, c.rgb, 1.9f); c.sound(UltraSounds.SCENE_WIND, 0.8f, 1.0f); });
		// Four smaller puffs at b + 300, b + 600, b + 900 and b + 1200 trail the burst.
		for (int at = b + 300; at < b + 1500; at += 300)
			s.at(at, c -> c.steam(14, c.rgb, 1.4f));

		return s;
	}

	/**
	 * Brief majin keeps the same weather and tint, with one steam swell and two puffs around the
	 * reveal.
	 */
	private static Scene majinBrief() {
		Scene s = Scenes.brief(Kind.PRIMAL);
		int b = s.reveal;
		s.weather = new Scene.Weather(0x180A18, 0x5A2A48, 0x2A1428, 0.7f, 0.1f, 0.0f);
		tint(s, 0.10f, 0.45f, 0.30f);
		s.swell(Scene.Track.STEAM, 0, b - 100, b + 1000, 1.0f);
		s.at(b - 500, c -> c.steam(20, c.rgb, 1.4f));
		s.at(b + 20, c -> { c.steam(70, c.rgb, 1.8f); c.sound(UltraSounds.SCENE_WIND, 0.8f, 1.0f); });
		return s;
	}

	/**
	 * Primal template recoloured, with an early shot to 1500, eyes from 1700 to 2600, a scream
	 * across the reveal and four stomps from b + 1700.
	 */
	private static Scene oozaru() {
		Scene s = Scenes.primal();
		int b = s.reveal;
		s.ink = 0x120614;
		s.weather = new Scene.Weather(0x04030C, 0x24103A, 0x0C0816, 0.5f, 0.9f, 0.0f);
		tint(s, 0.05f, 0.20f, 0.10f);
		s.look = new Scene.Look(-1, 0xE02818, -1, -1);
		// MOON ends at level 0.5 rather than 0, unlike ssj4, so it never fully fades here.
		s.track(Scene.Track.MOON, 0, 0, 600, 1, s.length - 600, 1, s.length, 0.5f);
		s.track(Scene.Track.STARS, 0, 0.6f, b, 0.9f, s.length - 1000, 0.6f, s.length, 0.0f);
		s.shot(0, 1500, Scene.Cam.at(172, 3.6, 0.5, 2.8).fov(1.0), Scene.Cam.at(176, 3.2, 0.7, 3.2).fov(1.0));
		Beats.eyes(s, 1700, 2600);
		Beats.scream(s, b - 100, b + 1500, 0.9f);
		s.snap(b, b + 1800, Scene.Cam.at(-18, 5.5, 0.3, 3.0).fov(1.05), Scene.Cam.at(-6, 4.5, 0.4, 3.4).fov(1.05));
		// Stomps at b + 1700, b + 2040, b + 2380 and b + 2720, with strength 0.5, 0.6, 0.7 and
		// 0.8; the sound's first value rises from 1.1 to 1.16.
		for (int i = 0; i < 4; i++) {
			int at = b + 1700 + i * 340;
			float strength = 0.5f + 0.1f * i;
			s.at(at, c -> { c.pulse(strength); c.sound(UltraSounds.SCENE_STOMP, 1.0f + strength * 0.2f, 0.8f); });
		}
		s.mark("hero", 5200);
		return s;
	}

	/**
	 * Brief oozaru keeps the same ink, weather, tint and eye colour, with a shorter moon, one
	 * shot, a scream and a snap.
	 */
	private static Scene oozaruBrief() {
		Scene s = Scenes.brief(Kind.PRIMAL);
		int b = s.reveal;
		s.ink = 0x120614;
		s.weather = new Scene.Weather(0x04030C, 0x24103A, 0x0C0816, 0.5f, 0.9f, 0.0f);
		tint(s, 0.05f, 0.20f, 0.10f);
		s.look = new Scene.Look(-1, 0xE02818, -1, -1);
		s.track(Scene.Track.MOON, 0, 0, 400, 1, s.length - 300, 1, s.length, 0.5f);
		s.track(Scene.Track.STARS, 0, 0.7f, s.length - 600, 0.6f, s.length, 0.0f);
		s.shot(0, b - 90, Scene.Cam.at(172, 3.4, 0.5, 2.8).fov(1.0), Scene.Cam.at(176, 2.8, 0.7, 3.1).fov(1.0));
		Beats.scream(s, b - 60, b + 900, 0.9f);
		s.snap(b, b + 1000, Scene.Cam.at(-18, 5.0, 0.3, 3.0).fov(1.05), Scene.Cam.at(-6, 4.2, 0.4, 3.4).fov(1.05));
		return s;
	}
}
