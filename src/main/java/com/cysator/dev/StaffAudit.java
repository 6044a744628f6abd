/*
 * Runs a scripted visual audit of the Angel staff: script feeds a fixed sequence of steps into a
 * caller-supplied Sink, each with a wait in ticks, an optional shot name, a server action on the
 * player and a client action. The world and screen helpers name shots from the shared NUMBER
 * counter and log what each shot must show; they differ only in whether an open screen is closed
 * first. Server helpers set up the bearer, move the player and spawn stands, husks and items
 * tagged with MARK, which sweep later finds and removes. Client helpers change the camera, field
 * of view, HUD and GUI scale. NUMBER and home are static and set only inside script, so the steps
 * depend on being built and run in the given order, one run at a time.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.SparkingItems;
import com.cysator.UltraClientConfig;
import com.cysator.client.staff.StaffClient;
import com.cysator.client.staff.StaffFxClient;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.TemporalRewind;
import com.cysator.divine.staff.StaffRules;
import com.cysator.divine.staff.StaffWard;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Staff of the Angel audit: a scripted run of steps, each shot logged with
 * what it must show, at GUI scale 3 and at the smaller scales 2 and 1.
 *
 * Armour stands do the carrying, dressed in the real staff: the first person
 * alone cannot show the item's geometry and proportions.
 */
public final class StaffAudit {

	/**
	 * Tag put on every spawned stand, husk and item so they can be found again; sweep keeps its
	 * own literal copy of the same text, so the two must stay equal or the dummies pile up.
	 */
	private static final String MARK = "cysator_audit_dummy";

	/** One step of the run: a wait (ticks), an optional shot, what the server
	 *  does and what the client does. */
	@FunctionalInterface
	public interface Sink {
		/**
		 * script passes null as shot for setup steps, and null as server or client when a side has
		 * nothing to do, so an implementation receives those nulls.
		 */
		void step(int wait, String shot, java.util.function.Consumer<ServerPlayer> server, Runnable client);
	}

	/**
	 * Counts shots across the run and is reset only at the start of script. It is incremented when
	 * the step is built, not when it runs, so every name is fixed by the order of the calls.
	 */
	private static int NUMBER = 0;

	/** A shot of the world (no Screen may be open: it covers the picture). */
	private static void world(Sink sink, int wait, String name, String honesty, java.util.function.Consumer<ServerPlayer> server, Runnable client) {
		// %02d pads to two digits: the first world call yields staff_01_first_person and the ninth
		// staff_09_…, while a hundredth shot would take three digits.
		String shot = String.format(java.util.Locale.ROOT, "staff_%02d_%s", ++NUMBER, name);
		// The client action logs the expectation, then closes whatever screen is open by passing
		// null, then runs the step's own client action, which may be null.
		sink.step(wait, shot, server, () -> { CysaTor.LOGGER.info("[Audit] {} must show: {}", shot, honesty); Minecraft.m_91087_().m_91152_(null); if (client != null) client.run(); });
	}

	/** A shot of AN OPENED SCREEN: the open screen is left as it is. */
	private static void screen(Sink sink, int wait, String name, String honesty, java.util.function.Consumer<ServerPlayer> server, Runnable show) {
		// Same numbering as world, so world and screen shots share one sequence.
		String shot = String.format(java.util.Locale.ROOT, "staff_%02d_%s", ++NUMBER, name);
		// No screen is closed here, so a screen opened by an earlier step, or by show itself,
		// stays in the picture.
		sink.step(wait, shot, server, () -> { CysaTor.LOGGER.info("[Audit] {} must show: {}", shot, honesty); if (show != null) show.run(); });
	}

	/**
	 * hud is written inverted into the flag: hud true stores false and hud false stores true, so
	 * the caller speaks of showing the HUD while the flag speaks of hiding it.
	 */
	private static void camera(CameraType view, int fov, boolean hud) {
		Minecraft provider = Minecraft.m_91087_();
		provider.f_91066_.m_92157_(view);
		provider.f_91066_.m_231837_().m_231514_(fov);
		provider.f_91066_.f_92062_ = !hud;
	}

	/**
	 * Called with 0 at the start and end of the run as the default setting, and with 1, 2 or 3 for
	 * the fixed scales.
	 */
	private static void scale(int guiScale) {
		Minecraft provider = Minecraft.m_91087_();
		provider.f_91066_.m_231928_().m_231514_(guiScale);
		provider.m_5741_();
	}

	/**
	 * Acts only when the current screen is an AngelStaffScreen; otherwise it does nothing, so a
	 * page shot taken after the page failed to open shows whatever screen is there.
	 */
	private static void focus(String function) {
		if (Minecraft.m_91087_().f_91080_ instanceof com.cysator.client.AngelStaffScreen page) page.focus(function);
	}

	/**
	 * power is capped at 6 for staffHolder but passed whole to pathStage, so bearer(player, 7)
	 * gives a holder of 6 and a path stage of 7, while bearer(player, 2) gives 2 for both.
	 */
	private static void bearer(ServerPlayer player, int power) {
		AuditServer.staffHolder(player, Math.min(6, power));
		AuditServer.pathStage(player, power);
		rested(player);
		// Runs after rested, so whatever reply sends reflects the freshly reset cooldowns and full
		// resources.
		AngelStaff.reply(player, "", null, true);
	}

	/** Between two functions, before the shot: every cooldown done, ki
	 *  full and health full. */
	private static void rested(ServerPlayer player) {
		StaffRules.clearCooldowns(player);
		var stats = StaffRules.stats(player);
		// When stats is null the ki refill is skipped silently; health below is still restored.
		if (stats != null) stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
		player.m_21153_(player.m_21233_());
	}

	/**
	 * Only entities carrying the tag are removed, and only those within 48 blocks around the
	 * player's bounding box; a marked entity farther away survives the sweep.
	 */
	private static void sweep(ServerPlayer player) {
		String mark = "cysator_audit_dummy";
		for (Entity found : player.m_284548_().m_6249_((Entity) null, player.m_20191_().m_82400_(48), entity -> entity.m_19880_().contains(mark))) found.m_146870_();
	}

	/**
	 * Starts as the zero vector and is set in the first step; every later step that places the
	 * player at home relies on that step having run.
	 */
	private static Vec3 home = Vec3.f_82478_;

	private static void place(ServerPlayer player, Vec3 spot, float yaw, float pitch) {
		// Moves the player within the level they are already in, with the given yaw and pitch; the
		// position is taken as given.
		player.m_8999_(player.m_284548_(), spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, pitch);
	}

	/**
	 * Sweeps first, so each call replaces the previous stand and removes any other marked dummy
	 * nearby; only one stand exists at a time.
	 */
	private static void stand(ServerPlayer player, float turned) {
		sweep(player);
		ServerLevel level = player.m_284548_();
		ArmorStand body = EntityType.f_20529_.m_20615_(level);
		// If creation fails, the step has still swept and simply shows no stand.
		if (body == null) return;
		CompoundTag posture = new CompoundTag();
		posture.m_128379_("ShowArms", true);
		posture.m_128379_("NoBasePlate", true);
		// The tag is read into the stand before it is placed or spawned, so arms are shown and the
		// base plate hidden from its first frame.
		body.m_7378_(posture);
		// The look vector with its vertical part zeroed and then normalised, so looking down or up
		// does not shorten the distance to the stand.
		Vec3 facing = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
		// Set 3.2 blocks ahead at the player's feet height; a yaw of the player's plus 180 faces
		// the player, so turned 0 shows the front, 90 the side and 180 the back.
		body.m_7678_(player.m_20185_() + facing.f_82479_ * 3.2, player.m_20186_(), player.m_20189_() + facing.f_82481_ * 3.2,
				player.m_146908_() + 180 + turned, 0);
		// The same yaw is given again through a second call, so every part of the stand turns the
		// same way.
		body.m_5616_(player.m_146908_() + 180 + turned);
		// The stand holds the real item in the main hand, the one drawn the way the game holds an
		// item.
		body.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(SparkingItems.ANGEL_STAFF.get()));
		body.m_20242_(true);
		body.m_20049_(MARK);
		level.m_7967_(body);
	}

	/**
	 * Spawns at spot with yaw turned 180 from the player's, so a foe placed ahead faces back at
	 * them. It returns null if creation fails, and every caller ignores the result.
	 */
	private static net.minecraft.world.entity.monster.Husk foe(ServerPlayer player, Vec3 spot) {
		net.minecraft.world.entity.monster.Husk creature = EntityType.f_20458_.m_20615_(player.m_284548_());
		if (creature == null) return null;
		creature.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, player.m_146908_() + 180, 0);
		creature.m_21557_(true);
		creature.m_21530_();
		creature.m_20049_(MARK);
		player.m_284548_().m_7967_(creature);
		return creature;
	}

	/**
	 * Uses the same flattened facing as stand. Facing east with blocks 3 gives x plus 3 with y and
	 * z kept, the player's feet height staying as it is.
	 */
	private static Vec3 ahead(ServerPlayer player, double blocks) {
		Vec3 facing = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
		return new Vec3(player.m_20185_() + facing.f_82479_ * blocks, player.m_20186_(), player.m_20189_() + facing.f_82481_ * blocks);
	}

	/**
	 * Clears the notice cards, used before shots that need an empty right column, and in
	 * hud_refusal_clear to drop the cards while the refusal still shows.
	 */
	private static void quiet() {
		com.cysator.client.notify.UltraNotices.clear();
	}

	/**
	 * Needs a client player and passes its id; with no player nothing flares.
	 */
	private static void flare() {
		net.minecraft.client.Minecraft provider = net.minecraft.client.Minecraft.m_91087_();
		if (provider.f_91074_ != null) com.cysator.client.staff.StaffItemRenderer.flare(provider.f_91074_.m_20148_());
	}

	/** The full run, in its order. One function at a time. */
	public static void script(Sink sink) {
		// Reset here so a second run names its shots from staff_01 again.
		NUMBER = 0;
		// The Mars id is used both to ruin and restore the planet and as the value sent with the
		// Restoration ask.
		final long mars = com.butterjaffa.noeabosses.CanonicalSolarSystem.MARS_ID;

		// The field, the home spot and a bearer of power seven.
		sink.step(40, null, player -> {
			AuditServer.field(player);
			// Recorded before anything moves the player, so home is where the run began.
			home = player.m_20182_();
			sweep(player);
			// Power seven, which bearer splits into a holder of 6 and a path stage of 7.
			bearer(player, 7);
		}, () -> {
			// The client is put into a known state before the first shot: no screen, new model on,
			// default GUI scale, first person at 70 with the HUD.
			Minecraft.m_91087_().m_91152_(null);
			UltraClientConfig.setSwitch("staff.newModel", true);
			scale(0);
			camera(CameraType.FIRST_PERSON, 70, true);
		});
		// A step with no shot and no server action: 60 ticks for setup notices to arrive, then
		// quiet clears them before the first shot.
		sink.step(60, null, null, StaffAudit::quiet);
		// ---- the staff alone ----
		world(sink, 20, "first_person",
				"FIRST PERSON, BY DAY, AT REST, THE HAND SHOWING: the staff upright right of the middle - "
						+ "a slender dark shaft with fine gold bands rising to a pale ring that holds a floating, softly glowing orb; its head "
						+ "at about 71% of the picture's width and a third down: clear of the crosshair, and (on a screen this small the quest "
						+ "tracker stands in the upper right) as far left of the tracker as it can be",
				null, StaffAudit::quiet);

		// A wait of 2 ticks is a tenth of a second at 20 ticks per second, the moment the
		// description names.
		world(sink, 2, "first_person_flare",
				"the same a tenth of a second after a use: the orb flaring - a wide light round the head of the staff - and the staff set down a little (the tap)",
				null, StaffAudit::flare);

		// Front camera at field of view 30 with the HUD off; the back shot below keeps the same
		// settings.
		world(sink, 30, "third_person_front",
				"the bearer from the front holding the staff upright at their side: its foot near the ground, its ring beside the head and clear of it, the shaft through the fist and not through the arm",
				null, () -> camera(CameraType.THIRD_PERSON_FRONT, 30, false));

		world(sink, 30, "third_person_back", "the same from behind", null, () -> camera(CameraType.THIRD_PERSON_BACK, 30, false));

		// The stand is spawned on the server; on the client the camera returns to first person at
		// 40 with the HUD still off, so only the stand is seen.
		world(sink, 30, "stand_front",
				"a stand of a player's proportions holding the staff, from the front (Minecraft's own way of holding an item)",
				player -> stand(player, 0), () -> camera(CameraType.FIRST_PERSON, 40, false));

		// stand sweeps the previous stand and places a new one turned a further 90 degrees; the
		// client keeps its camera.
		world(sink, 30, "stand_side",
				"the stand from its side: the staff leans a little forward, its ring edge-on, the orb seen through it",
				player -> stand(player, 90), null);

		world(sink, 30, "stand_back", "the stand from behind",
				player -> stand(player, 180), null);

		world(sink, 30, "on_the_ground",
				"the staff as a dropped item three blocks ahead: upright, turning, complete with ring and orb",
				player -> {
					// Clears the last stand so only the dropped item stays in view.
					sweep(player);
					// 2.6 blocks ahead and 0.2 up; the description speaks of three blocks.
					Vec3 spot = ahead(player, 2.6);
					net.minecraft.world.entity.item.ItemEntity thrown = new net.minecraft.world.entity.item.ItemEntity(
							player.m_284548_(), spot.f_82479_, spot.f_82480_ + 0.2, spot.f_82481_,
							new ItemStack(SparkingItems.ANGEL_STAFF.get()));
					thrown.m_32062_();
					// Movement is set to the zero vector so the item stays where it is placed
					// instead of flying off.
					thrown.m_20256_(Vec3.f_82478_);
					// Tagged so the sweep before the next shot removes it.
					thrown.m_20049_(MARK);
					player.m_284548_().m_7967_(thrown);
					// Same position and yaw, pitch 14, so the view tilts down towards the item.
					place(player, player.m_20182_(), player.m_146908_(), 14);
				}, null);

		// The slot's picture at its real size (16·scale px) and larger.
		screen(sink, 30, "slot_scale3",
				"THE SLOT'S OWN PICTURE at its own size (48 px: the sixteen-pixel picture, three to one), "
						+ "twice (96 px: the thirty-two) and five times as large: the staff lying on the slot's "
						+ "diagonal, its pale ring and lit orb a third of the picture, a shaft two pixels wide "
						+ "with a bright edge and gold bands - plainly a staff on the dark slot; right the old "
						+ "flat picture",
				player -> { sweep(player); place(player, home, 180, 4); }, () -> Minecraft.m_91087_().m_91152_(new com.cysator.client.staff.StaffShowcaseScreen()));

		// The same at GUI scales 2 and 1.
		screen(sink, 30, "slot_scale2", "the same at GUI scale 2 (the slot is 32 px: the thirty-two-pixel picture, one to one)",
		null, () -> scale(2));

		// At scale 1 the slot is 16 px, the small case the item must still survive.
		screen(sink, 30, "slot_scale1", "the same at GUI scale 1 (the slot is 16 px: the sixteen-pixel picture, one to one - small, and still a staff with a lit head)",
		null, () -> scale(1));

		// world closes the showcase screen; the camera goes back to first person with the HUD so
		// the hotbar is drawn.
		world(sink, 30, "hotbar_scale1", "the real hotbar at GUI scale 1: the staff in its first slot at sixteen pixels",
		null, () -> { quiet(); camera(CameraType.FIRST_PERSON, 70, true); });

		// The scale changes while the camera and HUD stay as set above.
		world(sink, 30, "hotbar_scale3", "the real hotbar at GUI scale 3 (where the game showed a dark smudge): read at a glance",
		null, () -> scale(3));

		world(sink, 30, "hotbar_scale2", "the real hotbar at GUI scale 2",
		null, () -> scale(2));

		// A screen shot, so nothing closes the inventory that show opens.
		screen(sink, 30, "inventory", "the inventory at GUI scale 3: the staff in a pale slot, as readable as in the dark one",
		null, () -> {
			// The default scale is restored before the inventory opens, and the description
			// expects scale 3.
			scale(0);
			Minecraft provider = Minecraft.m_91087_();
			// Opens only if a client player exists; otherwise the shot shows the world.
			if (provider.f_91074_ != null) provider.m_91152_(new net.minecraft.client.gui.screens.inventory.InventoryScreen(provider.f_91074_));
		});

		// By night: the staff's head is its own light.
		world(sink, 40, "night_first_person",
				"FIRST PERSON BY NIGHT, AT REST: the ring and the orb at full brightness - the head of the staff is its own lamp - the shaft dark",
				player -> player.m_284548_().m_8615_(18000), () -> { quiet(); camera(CameraType.FIRST_PERSON, 70, true); });

		// The same 2-tick wait as the daytime flare shot.
		world(sink, 2, "night_first_person_flare",
				"by night a tenth of a second after a use: the flare lights the dark round the staff's head",
				null, StaffAudit::flare);

		// Front view at 30 without HUD, as in the daytime front shot.
		world(sink, 30, "night_third_person", "by night from the front: the lit head beside the bearer's head",
				null, () -> camera(CameraType.THIRD_PERSON_FRONT, 30, false));

		// With the new model switched off: the old item as a flat sprite.
		world(sink, 40, "old_first_person",
				"option staff.newModel off, first person with the hand showing: the old flat item in the hand, exactly as it was",
				player -> player.m_284548_().m_8615_(6000), () -> { UltraClientConfig.setSwitch("staff.newModel", false); camera(CameraType.FIRST_PERSON, 70, true); });

		// The switch stays off; only the camera changes.
		world(sink, 30, "old_third_person", "option off, from the front: the old flat item",
				null, () -> camera(CameraType.THIRD_PERSON_FRONT, 30, false));

		// Resets for the ring: rested clears every cooldown, then one Mending ask puts Mending
		// alone on cooldown, so the ring shot shows ready and veiled marks together.
		sink.step(30, null, StaffAudit::rested, () -> { Minecraft.m_91087_().m_91152_(null); UltraClientConfig.setSwitch("staff.newModel", true); camera(CameraType.FIRST_PERSON, 70, true); StaffClient.ask("healing", "", 0); });

		// ---- every function, held ----
		// The ring itself, with one cooldown lying so both states of the
		// dim-out show at once.
		screen(sink, 30, "ring", "the ring of ten marks round the crosshair, the pointer on the Ward (its name, Ready, 20% ki in the middle; what it does on the plate beside it), Mending under its veil with the seconds left; nothing cut, nothing overlapping", null,
				() -> { com.cysator.client.staff.StaffRingScreen.auditHover = 4; Minecraft.m_91087_().m_91152_(new com.cysator.client.staff.StaffRingScreen(-1, 0)); });

		// Only the scale changes; the ring screen stays open.
		screen(sink, 30, "ring_scale2", "the same at GUI scale 2", null,
				() -> scale(2));

		// A staff of power two: most of the ring dims, each with its reason.
		sink.step(20, null, player -> bearer(player, 2),
				() -> { Minecraft.m_91087_().m_91152_(null); scale(0); });

		// auditHover 9 points at the Do-Over here, where the ring shot above used 4 for the Ward.
		screen(sink, 30, "ring_locked", "a staff of power 2: the functions above it dim under locks; the pointer on the Do-Over - Locked in the middle, and on the plate what unlocks it, every word", null,
				() -> { com.cysator.client.staff.StaffRingScreen.auditHover = 9; Minecraft.m_91087_().m_91152_(new com.cysator.client.staff.StaffRingScreen(-1, 0)); });

			// Back to power seven. Integer.MIN_VALUE is the value the run sets whenever it stops
			// forcing the hover, here and at the end.
			sink.step(20, null, player -> bearer(player, 7),
				() -> { com.cysator.client.staff.StaffRingScreen.auditHover = Integer.MIN_VALUE; Minecraft.m_91087_().m_91152_(null); });

		// The HUD after a use, then the refusal of a second ask, with the
		// cards beside it and without them.
		world(sink, 14, "hud_after_use",
				"after Mending, WITH THE RIGHT COLUMN FULL OF CARDS: beside the crosshair the mark of the "
					+ "function a short press repeats, veiled, with its seconds; under it the staff's words on a "
					+ "slip of glass that ENDS LEFT OF THE CARDS - wrapped into two lines, every word of 'The "
					+ "orb's light closes your wounds.' to be read, nothing under a card",
				null, () -> StaffClient.ask("healing", "", 0));

		// Asked again at once, while Mending is still on the cooldown the previous ask started.
		world(sink, 10, "hud_refusal",
				"asked again at once: the refusal in red on the slip (it is still returning), whole, left of the cards; the orb dimmed",
				null, () -> StaffClient.ask("healing", "", 0));

		// Cards cleared first, so the refusal shows with the column holding only the tracker.
		world(sink, 16, "hud_refusal_clear",
				"the same refusal with the cards gone (only the tracker in the column, above the slip's rows): the slip back at its full width, centred under the crosshair",
				null, () -> { quiet(); StaffClient.ask("healing", "", 0); });

		// Every function free again, staff of power seven, and the page open.
		sink.step(40, null,
				player -> { rested(player); AuditServer.ruin(player, mars, true); AngelStaff.open(player); },
				() -> camera(CameraType.FIRST_PERSON, 70, false));

			// One shot per function key, ten in a row; each only focuses the page opened in the
			// step before, which stays open because screen does not close it.
			for (String page : new String[]{"insight", "passage", "keeping", "healing", "ward", "stillness", "word", "universe", "restoration", "rewind"}) {
			screen(sink, 16, "page_" + page, "the staff's page on " + page + ": in the left pane THE STAFF'S HEAD, LARGE - the pale ring a third of the pane's width, the orb alive and lit in it, the gold cup under it, the shaft running down between the two files of marks into the dark at the pane's foot - turning slowly; five marks down either side, none on the ring; a thread of light from the orb to the chosen one; right what the function does, costs, its state and what it offers; the teacher and the eleven lessons along the foot", null,
					() -> focus(page));
		}

			// The about button flips the pane from its list to what the
			// function does.
			screen(sink, 16, "page_passage_about", "where the window is too small for both, the small ? button beside the function's power turns the pane from its list to what the function does - every word of it - and back (at a larger window the page shows both and has no such button)", null, () -> {
				// Focus first, so about acts on the passage page.
				focus("passage");
				Screen open = Minecraft.m_91087_().f_91080_;
				// about runs only if the open screen is the staff page, as in focus.
				if (open instanceof com.cysator.client.AngelStaffScreen page) page.about(true);
			});

			// The page at GUI scale 2: the portrait scales with the pane.
			sink.step(10, null, null, () -> scale(2));
			// Run after the scale-2 step, so all three pages are shot at scale 2 on the page
			// already open.
			for (String page : new String[]{"passage", "word", "restoration"}) {
				screen(sink, 16, "page_scale2_" + page, "the page at GUI scale 2 on " + page + ": the portrait as large in its pane", null,
					() -> focus(page));
			}

			// A staff at power two: the Do-Over dims on the page.
			sink.step(30, null, player -> { bearer(player, 2); AngelStaff.open(player); },
				() -> scale(0));

			// focus on rewind, the key whose page the description calls the Do-Over.
			screen(sink, 16, "page_locked", "the page of a staff of power 2 on the Do-Over: dim, locked, with what unlocks it in red and a locked button", null, () -> focus("rewind"));

			// The switch is turned off with the page still open.
			screen(sink, 20, "page_old_item", "the page with the option staff.newModel off: the old flat picture large in the pane, the marks round it", null,
				() -> UltraClientConfig.setSwitch("staff.newModel", false));

		// ---- every function, seen ----

		// Restored to a staff of power seven for the rest of the run, and the
		// session's ruins gone.
		sink.step(30, null,
			player -> {
				// Power seven again, the ruin of Mars lifted, and the player back home facing yaw
				// 180.
				bearer(player, 7);
				AuditServer.ruin(player, mars, false);
				place(player, home, 180, 8);
			},
			() -> { Minecraft.m_91087_().m_91152_(null); UltraClientConfig.setSwitch("staff.newModel", true); camera(CameraType.THIRD_PERSON_BACK, 70, false); });

		// Mending, step by step: opening, then full reach.
		world(sink, 6, "mending_opening",
			"Mending, a quarter of a second in: the seal of the staff opening on the ground round the bearer, a small column of light climbing round them, the staff's orb flaring",
			null, () -> StaffClient.ask("healing", "", 0));
		// Neither side acts: this shot only waits 14 more ticks on the Mending already running.
		world(sink, 14, "mending", "a second in: the seal at its full reach, motes rising inside it", null, null);

		// Ward: the dome rising, then seen from outside and struck.
		world(sink, 8, "ward_rising",
			"the Ward rising: a clear dome of honeycomb light coming up from the ground round the bearer, a bright edge climbing",
			StaffAudit::rested, () -> StaffClient.ask("ward", "", 0));

		// The player stands 14 blocks from home along z, facing back towards the dome at yaw 180.
		world(sink, 24, "ward_outside",
			"the Ward from outside: a whole dome, clear, its honeycomb faint, brighter at its rim and where it meets the ground; the grass seen through it",
			player -> place(player, home.m_82520_(0, 0, 14), 180, 2),
			() -> camera(CameraType.FIRST_PERSON, 70, false));

		// The husk spawns at home, inside the dome, as the one the blow lands on.
		sink.step(12, null, player -> foe(player, home), null);
		// Every marked entity within 48 blocks of the player, the husk at home included, takes 2
		// damage from a source made from the player.
		world(sink, 4, "ward_struck",
			"a blow from outside on somebody inside: where it lands the dome flares, its cells wake, a ring runs out over the surface",
			player -> {
				for (Entity struck : player.m_284548_().m_6249_((Entity) null, player.m_20191_().m_82400_(48),
						entity -> entity.m_19880_().contains(MARK)))
					struck.m_6469_(player.m_284548_().m_269111_().m_269075_(player), 2.0f);
			}, null);

		// Stillness on a foe three blocks ahead.
		sink.step(10, null,
			player -> {
				// The Ward record for this player is passed to forgetForTest before the foe is
				// spawned, so Stillness is shot without it.
				StaffWard.forgetForTest(player.f_8924_, player.m_20148_());
				sweep(player);
				place(player, home, 180, 4);
				rested(player);
			// ahead is worked out after place, so the foe lands 3 blocks along yaw 180 from home.
			foe(player, ahead(player, 3));
			}, null);
		world(sink, 10, "stillness",
			"Stillness: the foe three blocks ahead stands in a small column whose rings do not move, a seal under it, motes hanging in the air",
			null, () -> StaffClient.ask("stillness", "", 0));

		// Passage: set the waymark here, step away, fire, watch.
		sink.step(12, null,
			player -> { sweep(player); rested(player); },
			() -> StaffClient.ask("passage", "set:0", 0));
		// The waymark was set at home with set:0; the player then moves 12 blocks along x, and
		// mark:0 fires the Passage back to it.
		sink.step(12, null,
			player -> place(player, home.m_82520_(12, 0, 0), 180, 6),
			() -> StaffClient.ask("passage", "mark:0", 0));
		// Waits counted from the ask add to 16, 42 and 64 ticks, or 0.8, 2.1 and 3.2 seconds,
		// matching two thirds gathered and just after three seconds.
		world(sink, 16, "passage_gathering_inside",
			"the Passage gathering, seen by its bearer: rings of light climbing all round, faint enough to see through; the ring closing round the crosshair on the HUD",
			null, () -> camera(CameraType.FIRST_PERSON, 70, true));
		world(sink, 26, "passage_gathering",
			"from behind, two thirds gathered: the seal two thirds written on the ground, the column standing in it with its rings, a thread of light up its axis",
			null, () -> camera(CameraType.THIRD_PERSON_BACK, 70, false));
		world(sink, 22, "passage_arrival",
			"just after the three seconds: the bearer stands on the waymark twelve blocks away, a column has come down there and its seal opens",
			null, null);
		// No actions; 12 more ticks let the light fade.
		world(sink, 12, "passage_after", "a moment later: the light going, the bearer set down",
			null, null);

		// The Do-Over: a spot recorded at home, the bearer moved away and
		// hurt; shot by its own clock, then held at fixed moments.
		sink.step(30, null,
			player -> { rested(player); place(player, home, 180, 4); TemporalRewind.recordForTest(player, 10); place(player, home.m_82520_(-7, 0, -5), 140, 4); player.m_21153_(player.m_21233_() * 0.3f); },
			() -> { quiet(); camera(CameraType.FIRST_PERSON, 70, true); });
		// The step before recorded home, then moved the bearer and left them at 30% health, so the
		// rewind visibly returns them; 8 ticks is 0.4 seconds in.
		world(sink, 8, "doover_live_draining",
			"THE DO-OVER BY ITS OWN CLOCK, about a third of a second in: a ring of the staff's light closing "
				+ "from the corners on the middle of the picture; outside it the world grey and darker, inside "
				+ "it still in colour (the HUD keeps its colours: it is drawn over the pass)",
			null, () -> StaffClient.ask("rewind", "", 0));

		// About 1.1 seconds in: the colour coming back, and the bearer
		// where they stood, health whole again.
		world(sink, 15, "doover_live_snap",
			"about 1.1 seconds in: the colour coming back behind a ring that bursts outward from the middle "
				+ "- or just back, too bright; the bearer stands where they stood ten seconds ago, health "
				+ "whole again on the HUD",
			null, null);

		// The pass held at fixed moments (milliseconds).
		world(sink, 30, "doover_1_draining",
			"HELD at 0.33 s: the closing ring half way in - a bright ring of the staff's light, grey and darker outside it, colour inside",
			null, () -> com.cysator.client.staff.StaffFxClient.holdDoOver(330));

		// The hold time is in milliseconds: 820 is 0.82 seconds into the pass.
		world(sink, 6, "doover_2_held",
			"HELD at 0.82 s, the held breath: the whole world without colour, darker towards the rim, its light streaked towards the middle",
			null, () -> com.cysator.client.staff.StaffFxClient.holdDoOver(820));

			// 1090 milliseconds, the burst of the ring.
			world(sink, 6, "doover_3_snap",
			"HELD at 1.09 s: a ring bursting out of the middle - inside it the colour back, brighter and richer than it is; outside it still grey",
			null, () -> com.cysator.client.staff.StaffFxClient.holdDoOver(1090));

			// 1320 milliseconds, after the burst.
			world(sink, 6, "doover_4_back",
			"HELD at 1.32 s: the colour back everywhere, still a little too bright (it settles over the next half second)",
			null, () -> com.cysator.client.staff.StaffFxClient.holdDoOver(1320));

		// Holds 330 again, now with the HUD hidden, to show the pass does not depend on it.
		world(sink, 6, "doover_f1", "the same moment as doover_1 with the HUD off (F1): the pass is drawn all the same",
			null, () -> { com.cysator.client.staff.StaffFxClient.holdDoOver(330); camera(CameraType.FIRST_PERSON, 70, false); });

		// A foe beside home for the Orb's Sight to show.
		sink.step(20, null,
			player -> {
				// Power, position and health are reset after the rewind before the foe appears.
				rested(player);
				place(player, home, 180, 4);
				// The foe stands 5 blocks along x and 1.5 along z from home, beside the player.
				foe(player, home.m_82520_(5, 0, 1.5));
			},
			() -> { StaffFxClient.holdDoOver(-1); quiet(); camera(CameraType.FIRST_PERSON, 70, true); });

		// The Orb's Sight, opened by the bearer on themself.
		world(sink, 5, "sight_opening",
			"the Orb's Sight opening, a quarter of a second in: the window on its way from the staff's orb (upper right) to the middle, growing",
			player -> com.cysator.divine.staff.StaffSight.beginForTest(player, player),
			null);

		// No actions; 20 more ticks let the window finish opening.
		world(sink, 20, "sight",
			"THE ORB'S SIGHT: A LARGE ROUND WINDOW IN THE MIDDLE OF THE SCREEN - the orb's dark "
				+ "glass in the staff's pale ring with its four gold sleeves; in it the watched place: the "
				+ "ground as a turning piece of land under a sky of the staff's light with lights adrift, the "
				+ "watched one in gold with the way they face, the foe in red beside them; a light runs round "
				+ "the ring's rim (the time left); on the cartouche at the ring's foot the name, the world, "
				+ "health and ki. It lies on nothing: under DragonMineZ' bars, left of the quest tracker, over "
				+ "the hotbar's rows. The staff's own marks round the crosshair rest while it is open",
			null, null);

		// The same window at GUI scales 2 and 1.
		world(sink, 16, "sight_scale2",
			"the same at GUI scale 2: more room, a larger window (about a third of the picture's height "
				+ "from middle to rim)",
			null, () -> scale(2));

		// Only the scale changes; the window stays open.
		world(sink, 16, "sight_scale1",
			"the same at GUI scale 1: all the room there is - the window at the size it wants (0.36 of the "
				+ "picture's height from middle to rim), in the middle",
			null, () -> scale(1));

		// The staff's words replace the cartouche's line for the length they
		// last. Back at the default GUI scale first.
		world(sink, 12, "sight_words",
			"at GUI scale 3, the staff speaking while its bearer looks into the orb (Mending is used): for "
				+ "those seconds the cartouche carries the staff's words - every word - in place of the name; "
				+ "nothing is written under the crosshair, where the window stands",
			StaffAudit::rested, () -> { scale(0); StaffClient.ask("healing", "", 0); });

		// Asked again while Mending cools, so the refusal replaces the words.
		world(sink, 6, "sight_words_refusal",
			"asked again at once: the refusal on the cartouche, in red",
			null, () -> StaffClient.ask("healing", "", 0));

		// Third person: the window opens where the bearer stands, so the
		// bearer sits behind it.
		world(sink, 20, "sight_third_person",
			"the window in third person (it opens where it stands): the same place, the bearer and the world behind it",
			null, () -> camera(CameraType.THIRD_PERSON_BACK, 70, true));

		// sweep removes the husk and the sight is ended before the player sends a Word to
		// themself.
		world(sink, 20, "word", "a Word arriving: a notice card with who speaks, from which world, and the words",
			player -> {
				sweep(player);
				com.cysator.divine.staff.StaffSight.end(player);
				com.cysator.divine.staff.StaffWord.deliver(player, player, "The pudding is ready. Come at once.");
			}, () -> camera(CameraType.FIRST_PERSON, 70, true));

		// The Keeping is opened through an ask, and the screen shot keeps it as it opens.
		screen(sink, 24, "keeping", "the Keeping: the room inside the staff as a pane of the Angel's glass, twenty-seven places, the bearer's own things below", null,
			() -> StaffClient.ask("keeping", "", 0));

		// Mars is ruined again on the server so that the Restoration ask, sent with the Mars id,
		// has something to restore.
		world(sink, 10, "restoration", "Restoration of Mars: a thin column of light from the bearer to the sky, the staff flaring",
			player -> { rested(player); AuditServer.ruin(player, mars, true); },
			() -> { camera(CameraType.THIRD_PERSON_BACK, 70, false); StaffClient.ask("restoration", "", mars); });

		// The longest wait, 36 ticks, lets the menu open.
		screen(sink, 36, "universe_travel", "Universe Travel, unchanged: the multiverse menu opened through the staff", null,
			() -> StaffClient.ask("universe", "", 0));

		// ---- leave the place as it was ----
		sink.step(20, null,
			player -> { sweep(player); StaffWard.forgetForTest(player.f_8924_, player.m_20148_()); com.cysator.divine.staff.StaffSight.end(player); AuditServer.ruin(player, mars, false); rested(player); AuditServer.pathStage(player, 0); AuditServer.stage(player); },
			() -> {
				// The client is returned to a fixed state: no screen, no forced hover, no held
				// pass, new model on, default scale.
				Minecraft provider = Minecraft.m_91087_();
				provider.m_91152_(null);
				com.cysator.client.staff.StaffRingScreen.auditHover = Integer.MIN_VALUE;
				com.cysator.client.staff.StaffFxClient.holdDoOver(-1);
				UltraClientConfig.setSwitch("staff.newModel", true);
				scale(0);
				provider.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
				provider.f_91066_.m_231837_().m_231514_(30);
				// The flag is stored inverted, as in camera, so true leaves the HUD hidden, the
				// same state camera(THIRD_PERSON_FRONT, 30, false) would give.
				provider.f_91066_.f_92062_ = true;
			});
	}
}
