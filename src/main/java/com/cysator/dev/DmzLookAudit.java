/*
 * Lays out a scripted run of timed steps, handed one by one to a Sink, that opens each DragonMineZ
 * menu, quest view, dialogue, machine screen, training game, strip notice and HUD plate and
 * photographs it with the restyle setting on and then off. script is the entry point: it resets
 * the shot counter and appends steps through both, menu and notices, while the other private
 * methods drive single screens by reflection on their private fields and methods. Static state
 * links steps that run at different times: shots numbers the photograph names, machineSeen carries
 * a client check into a later server action, and holdRadial tells keepRadialOpen to act while
 * ScreenAudit is active. The steps depend on their order, since many act on whatever screen an
 * earlier step left open.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.dmzlook.DmzHud;
import com.cysator.client.dmzlook.DmzLook;
import com.cysator.client.dmzlook.DmzLookClient;
import com.cysator.client.dmzlook.DmzNotices;
import com.cysator.client.notify.UltraNotices;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.radial.nodes.ReleaseNode;
import com.dragonminez.common.network.C2S.SetStoryDifficultyC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The client's half of the DragonMineZ restyle audit: walks every DragonMineZ menu, machine screen, strip notice
 * and HUD plate, photographing each with the restyle on and off.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class DmzLookAudit {

	/** Photographs in this run, in order. */
	private static int shots;

	/** While set, the radial menu is kept from closing during the audit. */
	private static boolean holdRadial;

	/** The DragonMineZ menus walked first, in order. */
	private static final String[] MENUS = { "stats", "hexagon", "skills", "kiattacks", "forms", "strikes", "quests" };

	/** The machine screens, each opened by the server at a placed block. */
	private static final String[] MACHINES = { "station", "generator", "gravity" };

	/** Whether the last check found the machine's screen open. */
	private static volatile boolean machineSeen;

	/** The DragonMineZ training games. */
	private static final String[] GAMES = { "control", "gravity", "rhythm", "precision" };

	/**
	 * No instances are made; every member is static and reached through script or the event bus.
	 */
	private DmzLookAudit() {
	}

	/**
	 * Every on/off pair depends on this flag, so each pair ends with a step that sets it back to
	 * true and the next item starts restyled.
	 */
	private static void restyle(boolean on) {
		UltraClientConfig.setRestyleDmzMenus(on);
	}

	/** Every photograph gets its own numbered name, so no two overwrite one another. */
	private static String name(String what) {
		// The pre-increment makes the first name 01, and %02d pads to two digits: the third call
		// with "stats" gives dmzmenus_03_stats. Past 99 the number simply grows to three digits.
		return String.format(Locale.ROOT, "dmzmenus_%02d_%s", ++shots, what);
	}

	/** Shows something with the restyle on, photographs it, then photographs it again with the restyle off. */
	private static void both(Sink s, String what, int wait, Runnable show) {
		// One number serves both photographs, so a pair shares its base and differs only in the
		// _on and _off suffix.
		String base = name(what);
		// Only this step runs show; the _off step just flips the setting, so the same screen is
		// photographed both ways.
		s.step(wait, base + "_on", null, () -> {
			restyle(true);
			show.run();
		});
		s.step(8, base + "_off", null, () -> restyle(false));
		// The unnamed closing step turns the restyle back on before the next item's steps.
		s.step(2, null, null, () -> restyle(true));
	}

	/** Opens one DragonMineZ menu and photographs it on both sides of the restyle. */
	private static void menu(Sink s, String menu) {
		both(s, menu, 34, () -> {
			// A menu that fails to open is only logged; the photograph steps still run on whatever
			// is showing.
			if (!DmzLookClient.open(menu)) {
				CysaTor.LOGGER.warn("[Audit] DragonMineZ' menu '{}' did not open", menu);
			}
		});
	}

	/**
	 * Previews the given strip notices and photographs them on both sides of the restyle, either over the open
	 * menu or with the screen closed.
	 */
	private static void notices(Sink s, String what, boolean overMenu, String... kinds) {
		String base = name(what);
		// Two steps are built, one per value; each lambda captures its own on, so the first step
		// photographs restyled and the second plain.
		for (boolean on : new boolean[] { true, false }) {
			s.step(30, base + (on ? "_on" : "_off"), null, () -> {
				Minecraft mc = Minecraft.m_91087_();
				mc.m_91300_().m_94919_();
				// The notice lane is cleared before every preview, so notices from the previous
				// shot do not pile up.
				UltraNotices.clear();
				restyle(on);
				// With overMenu set, the current screen is left as it is, which is how
				// notice_over_menu appears over the stats menu.
				if (!overMenu) {
					mc.m_91152_(null);
				}
				for (String kind : kinds) {
					DmzNotices.preview(kind);
				}
			});
		}
		// Cleanup step with no photograph, leaving the restyle on for whatever follows.
		s.step(4, null, null, () -> {
			Minecraft.m_91087_().m_91300_().m_94919_();
			restyle(true);
		});
	}

	/** Lays out the whole run as a chain of steps. */
	public static void script(Sink s) {
		// The counter is reset here, so every run names its photographs again from 01.
		shots = 0;
		// One step can carry a server action and a client action; here the server sets up the
		// player's character, skill and stage while the client prepares its own options.
		s.step(40, null, player -> {
			AuditServer.character(player, "saiyan", "male", 0);
			AuditServer.skill(player, "superforms", 3);
			AuditServer.stage(player);
		}, () -> {
			Minecraft mc = Minecraft.m_91087_();
			mc.f_91066_.f_92062_ = false;
			mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
			mc.f_91066_.m_231837_().m_231514_(70);
			mc.m_91300_().m_94919_();
			restyle(true);
		});

		for (String menu : MENUS) {
			menu(s, menu);
		}

		// The story's difficulty is chosen before the quest screens are driven.
		s.step(14, null, null, DmzLookAudit::chooseDifficulty);

		// Runs after the difficulty step, because selectFirstQuest needs the quest tree to show a
		// node it can pick.
		both(s, "quests_detail", 30, DmzLookAudit::selectFirstQuest);

		// The pop-up is written onto the quest tree left open by the previous pair, or reopens it
		// if another screen is up.
		both(s, "quests_popup", 12, DmzLookAudit::questPopup);

		for (String menu : new String[] { "party", "training", "settings" }) {
			menu(s, menu);
		}

		// Dialogue with real masters, spawned beside the player and removed afterwards.
		s.step(30, null, AuditServer::spawnPopo, () -> Minecraft.m_91087_().m_91152_(null));
		both(s, "dialogue", 50, () -> talkTo("master_popo"));
		// A server-only step: the client action is empty.
		s.step(4, null, AuditServer::removeMasters, () -> {
		});
		s.step(30, null, AuditServer::spawnWhis, () -> Minecraft.m_91087_().m_91152_(null));
		both(s, "dialogue_whis", 50, () -> talkTo("master_whis"));
		s.step(4, null, AuditServer::removeMasters, () -> {
		});

		menu(s, "shop");
		menu(s, "master");
		menu(s, "wishes");
		// chooseFirstWish reads the screen currently open, so it relies on the wishes menu from
		// the line above still showing.
		both(s, "wishes_chosen", 10, DmzLookAudit::chooseFirstWish);

		menu(s, "pod");

		menu(s, "transmission");

		// The radial menu is held open while it is photographed.
		s.step(2, null, null, () -> {
			Minecraft.m_91087_().m_91152_(null);
			// The flag is set before the radial menu opens, so keepRadialOpen acts from the first
			// tick the screen exists.
			holdRadial = true;
		});
		menu(s, "radial");
		both(s, "radial_options", 10, DmzLookAudit::radialOptions);
		s.step(4, null, null, () -> {
			// Cleared only after both radial photographs; the final step clears it again in case
			// this step is never reached.
			holdRadial = false;
			Minecraft.m_91087_().m_91152_(null);
		});

		for (String creator : new String[] { "race", "customize", "hair", "creator" }) {
			menu(s, creator);
		}

		// Relies on the creator menu opened in the loop above, but colourPicker reopens it if
		// another screen is up.
		both(s, "creator_colour", 10, DmzLookAudit::colourPicker);
		menu(s, "camera");
		for (String menu : new String[] { "files", "fileedit", "beta" }) {
			menu(s, menu);
		}

		// Each machine is placed and used by the server; the client checks that the machine's own screen opened,
		// and if it did not, the server uses the machine once more before the photographs.
		for (String machine : MACHINES) {
			// The name is taken once per machine, before the steps that use it, so its number
			// falls between the surrounding photographs.
			String base = name("machine_" + machine);
			s.step(14, null, player -> AuditServer.machineDown(player, machine), () -> {
				Minecraft.m_91087_().m_91152_(null);
				restyle(true);
				// Reset so that a true left over from the previous machine cannot skip the retry
				// below.
				machineSeen = false;
			});
			s.step(16, null, AuditServer::machineUse, () -> {
			});
			// The check runs on the client shortly after the use and stores its answer in
			// machineSeen for the next step's server action.
			s.step(3, null, null, () -> machineLook(machine, "after its use"));
			s.step(16, null, player -> {
				// Read when the server action of this step runs, so it depends on the client check
				// in the step before having already run.
				if (!machineSeen) {
					CysaTor.LOGGER.warn("[Audit] machine '{}': the client showed no screen - using it once more", machine);
					AuditServer.machineUse(player);
				}
			}, () -> {
			});
			// The check is repeated and logged under the picture's name, recording what was
			// actually on screen when the photograph was taken.
			s.step(6, base + "_on", null, () -> machineLook(machine, "for the picture " + base + "_on"));
			s.step(8, base + "_off", null, () -> {
				// Hook counts are logged before the restyle is switched off, so they cover the
				// machine's restyled use.
				machineHooks(machine);
				restyle(false);
			});
			s.step(2, null, null, () -> restyle(true));
		}
		// Runs once after all machines, with the restyle left on.
		s.step(8, null, AuditServer::machineAway, () -> restyle(true));

		both(s, "pause_links", 20, () -> Minecraft.m_91087_().m_91152_(new PauseScreen(true)));
		s.step(4, null, null, () -> Minecraft.m_91087_().m_91152_(null));

		// The training games, each opened and clicked once so it is photographed while playing.
		menu(s, "control");
		for (String game : GAMES) {
			both(s, game + "_playing", 16, () -> {
				Minecraft mc = Minecraft.m_91087_();
				// The click happens only when open reports success and a screen is present; either
				// failure is logged instead.
				if (DmzLookClient.open(game) && mc.f_91080_ != null) {
					mc.f_91080_.m_6375_(0, 0, 0);
				} else {
					CysaTor.LOGGER.warn("[Audit] the training game '{}' did not open", game);
				}
			});
		}
		s.step(4, null, null, () -> Minecraft.m_91087_().m_91152_(null));

		notices(s, "notice_objective_complete", false, "pair");
		notices(s, "notice_started_failed", false, "started", "failed");
		notices(s, "notice_invite_refused", false, "invite", "refused");
		notices(s, "notice_update", false, "update");

		// The notices over an open DragonMineZ menu.
		s.step(34, null, null, () -> DmzLookClient.open("stats"));
		notices(s, "notice_over_menu", true, "pair");

		// A notice raised under an open menu should wait until the menu closes.
		s.step(2, null, null, () -> {
			UltraNotices.clear();
			Minecraft.m_91087_().m_91300_().m_94919_();
			DmzNotices.preview("pair");
			// The lane's state is logged next to the expected one, so the log shows whether the
			// held notice waited as it should.
			CysaTor.LOGGER.info("[Audit] a quest's last blow under an open menu: the notice lane holds {} (must be 0 shown, 1 waiting, held)", UltraNotices.describe());
		});
		// This photograph is taken after the menu goes, with no _off counterpart, to show the
		// waiting notice arriving.
		s.step(14, name("notice_after_menu") + "_on", null, () -> Minecraft.m_91087_().m_91152_(null));
		s.step(2, null, null, () -> UltraNotices.clear());

		// The HUD plates, each previewed over the world.
		for (String plate : new String[] { "techniques", "charge", "clash" }) {
			// Each plate gets only an _on photograph; there is no restyle-off pair for the HUD.
			s.step(16, name("hud_" + plate) + "_on", null, () -> {
				Minecraft.m_91087_().m_91152_(null);
				restyle(true);
				DmzHud.preview(plate, 4000);
			});
		}
		// Final step: the server removes the masters, and the client ends the HUD preview with an
		// empty name and 0, drops the radial hold, leaves the restyle on and logs the hook report.
		s.step(10, null, AuditServer::removeMasters, () -> {
			Minecraft mc = Minecraft.m_91087_();
			DmzHud.preview("", 0);
			holdRadial = false;
			restyle(true);
			mc.m_91300_().m_94919_();
			mc.m_91152_(null);
			mc.f_91066_.f_92062_ = true;
			mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
			mc.f_91066_.m_231837_().m_231514_(30);
			CysaTor.LOGGER.info("[Audit] DragonMineZ restyle, hooks {}", DmzLook.report());
		});
	}

	/** The package DragonMineZ's machine screens live in. */
	private static final String PLATES = "com.dragonminez.client.init.menu.screens.";

	/** Logs whether the open screen is a machine's screen, and remembers the answer. */
	private static void machineLook(String machine, String when) {
		Screen screen = Minecraft.m_91087_().f_91080_;
		// Both conditions must hold: a container screen whose class lies in PLATES or any package
		// below it; any other container screen counts as not the machine's.
		boolean there = screen instanceof AbstractContainerScreen<?> && screen.getClass().getName().startsWith(PLATES);
		// The answer is stored even when false, which is what makes the following server step use
		// the machine again.
		machineSeen = there;
		if (there) {
			CysaTor.LOGGER.info("[Audit] machine '{}' {}: the open screen is {} (family {})", machine,
					when, screen.getClass().getName(), DmzLook.familyOf(screen));
		} else {
			CysaTor.LOGGER.warn("[Audit] machine '{}' {}: the open screen is {} - NOT the machine's",
					machine, when, screen == null ? "NONE" : screen.getClass().getName());
		}
	}

	/** Logs how often the machine-related hooks have been reached so far. */
	private static void machineHooks(String machine) {
		CysaTor.LOGGER.info("[Audit] machine '{}': hooks reached so far - MACHINE_PANEL {}, MACHINE_GAUGE {},"
				+ " PLAIN_LABEL {}, PLAIN_BUTTON {}, PLAIN_FIELD {}",
				machine, DmzLook.hits(DmzLook.Hook.MACHINE_PANEL), DmzLook.hits(DmzLook.Hook.MACHINE_GAUGE),
				DmzLook.hits(DmzLook.Hook.PLAIN_LABEL), DmzLook.hits(DmzLook.Hook.PLAIN_BUTTON),
				DmzLook.hits(DmzLook.Hook.PLAIN_FIELD));
	}

	/** Interacts with the nearest loaded entity of the given master type within 8 blocks of the player. */
	private static void talkTo(String master) {
		Minecraft mc = Minecraft.m_91087_();
		// Without a world, player or the third object, the method returns without a warning.
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91072_ == null) {
			return;
		}
		Entity nearest = null;
		for (Entity entity : mc.f_91073_.m_104735_()) {
			ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
			// Only the key's path is compared, so an entity type of any namespace with the path
			// master_popo matches. Entities 8 blocks away or more are skipped.
			if (key == null || !key.m_135815_().equals(master) || entity.m_20270_(mc.f_91074_) >= 8.0F) {
				continue;
			}
			// The distance is recomputed for each comparison; on a tie the entity met first is
			// kept.
			if (nearest == null || entity.m_20270_(mc.f_91074_) < nearest.m_20270_(mc.f_91074_)) {
				nearest = entity;
			}
		}
		if (nearest != null) {
			mc.f_91072_.m_105226_(mc.f_91074_, nearest, InteractionHand.MAIN_HAND);
		} else {
			CysaTor.LOGGER.warn("[Audit] no {} within reach to talk to", master);
		}
	}

	/** Clicks the first entry of the wish list, placed from the screen's own left and top edges and its scale. */
	private static void chooseFirstWish() {
		Screen screen = Minecraft.m_91087_().f_91080_;
		// Each pattern both checks the type and binds the value; if any of the three is missing or
		// of another type, no click is made.
		if (!(DmzLook.peek(screen, "guiLeft") instanceof Integer left)
				|| !(DmzLook.peek(screen, "guiTop") instanceof Integer top)
				|| !(DmzLook.peek(screen, "uiScale") instanceof Float cap)) {
			CysaTor.LOGGER.warn("[Audit] the wish list's place could not be read: no wish chosen");
			return;
		}
		// With guiLeft 100, guiTop 50 and uiScale 2.0, the click lands at ((100+30)*2, (50+45)*2),
		// that is (260, 190).
		screen.m_6375_((left + 30) * cap, (top + 35 + 10) * cap, 0);
	}

	/** Opens the quest tree's confirmation pop-up with preview text, written straight into the screen's fields. */
	private static void questPopup() {
		Screen screen = Minecraft.m_91087_().f_91080_;
		// Opens the quest tree only when another screen is showing, then checks the result again
		// below.
		if (!(screen instanceof QuestTreeScreen)) {
			DmzLookClient.open("quests");
			screen = Minecraft.m_91087_().f_91080_;
		}
		if (!(screen instanceof QuestTreeScreen)) {
			return;
		}
		// The three fields are set in order; if a later one fails, the ones already written stay
		// set.
		try {
			set(screen, "confirmTitle", Component.m_237115_("gui.cysator.dmzlook.preview.popup.title"));
			set(screen, "confirmBody", Component.m_237115_("gui.cysator.dmzlook.preview.popup.body"));
			set(screen, "confirmOverlayOpen", Boolean.TRUE);
		} catch (ReflectiveOperationException | RuntimeException e) {
			CysaTor.LOGGER.warn("[Audit] could not open the quest tree's pop-up: {}", e.toString());
		}
	}

	/** Asks the server to set the story's difficulty to normal. */
	private static void chooseDifficulty() {
		try {
			// LinkageError is caught as well as runtime failures, so a missing packet or enum
			// class ends only in a warning.
			NetworkHandler.sendToServer(new SetStoryDifficultyC2S(Difficulty.NORMAL));
		} catch (RuntimeException | LinkageError e) {
			CysaTor.LOGGER.warn("[Audit] could not choose the story's difficulty: {}", e.toString());
		}
	}

	/** Opens the quest tree and selects the quest of its first node, so the detail pane is shown. */
	private static void selectFirstQuest() {
		DmzLookClient.open("quests");
		Screen screen = Minecraft.m_91087_().f_91080_;
		if (!(screen instanceof QuestTreeScreen)) {
			return;
		}
		try {
			Object first = null;
			// A missing field, a non-list value or an empty list all leave first null and end in
			// the warning below.
			if (DmzLook.peek(screen, "nodeRenders") instanceof List<?> nodes && !nodes.isEmpty()) {
				Object node = nodes.get(0);
				Method quest = node.getClass().getDeclaredMethod("quest");
				quest.setAccessible(true);
				first = quest.invoke(node);
			}
			if (first == null) {
				CysaTor.LOGGER.warn("[Audit] the quest tree shows no node to pick");
				return;
			}
			// The method is found by name and parameter count rather than exact types, and the
			// first match is called with the node's quest and false.
			for (Method method : QuestTreeScreen.class.getDeclaredMethods()) {
				if (method.getName().equals("selectQuest") && method.getParameterCount() == 2) {
					method.setAccessible(true);
					method.invoke(screen, first, Boolean.FALSE);
					return;
				}
			}
			CysaTor.LOGGER.warn("[Audit] the quest tree has no selectQuest any more");
		} catch (ReflectiveOperationException | RuntimeException e) {
			CysaTor.LOGGER.warn("[Audit] could not pick a quest in the tree: {}", e.toString());
		}
	}

	/** Opens the release option list on the radial menu by writing the menu's panel fields. */
	private static void radialOptions() {
		Screen screen = Minecraft.m_91087_().f_91080_;
		if (!(screen instanceof UtilityMenuScreen)) {
			DmzLookClient.open("radial");
			screen = Minecraft.m_91087_().f_91080_;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (!(screen instanceof UtilityMenuScreen) || mc.f_91074_ == null) {
			return;
		}
		try {
			// A player without the stats capability yields null and the method returns without a
			// warning.
			StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
			if (stats == null) {
				return;
			}
			// The release node builds both the option list and the title from the same stats, so
			// the panel shows that node's real options.
			ReleaseNode release = new ReleaseNode();
			set(screen, "panelOptions", release.buildOptions(stats));
			set(screen, "panelTitle", release.label(stats));
			set(screen, "panelScrollable", Boolean.TRUE);
			set(screen, "panelAngleDeg", 0f);
			set(screen, "panelLevel", 1);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			CysaTor.LOGGER.warn("[Audit] could not open the radial menu's list: {}", e.toString());
		}
	}

	/** Opens the technique creator's colour picker for the interior colour. */
	private static void colourPicker() {
		Screen screen = Minecraft.m_91087_().f_91080_;
		// The screen is recognised by its simple class name, so any class named
		// TechniqueCreatorScreen counts.
		if (screen == null || !screen.getClass().getSimpleName().equals("TechniqueCreatorScreen")) {
			DmzLookClient.open("creator");
			screen = Minecraft.m_91087_().f_91080_;
		}
		if (screen == null) {
			return;
		}
		try {
			// Looked up on the screen's own class only; a method declared on a superclass is not
			// found and ends in the warning.
			Method show = screen.getClass().getDeclaredMethod("showColorPicker", String.class);
			show.setAccessible(true);
			show.invoke(screen, "interior");
		} catch (ReflectiveOperationException | RuntimeException e) {
			CysaTor.LOGGER.warn("[Audit] could not open the technique creator's colour picker: {}", e.toString());
		}
	}

	private static void set(Object owner, String field, Object value) throws ReflectiveOperationException {
		// getDeclaredField searches only the object's own runtime class, so a field declared on a
		// superclass throws NoSuchFieldException.
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/** Keeps the radial menu from closing while it is held during an active audit. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void keepRadialOpen(TickEvent.ClientTickEvent event) {
		// Both the hold flag and an active audit are required, so a stray true outside an audit
		// does nothing.
		if (!holdRadial || !ScreenAudit.active()) {
			return;
		}
		Screen screen = Minecraft.m_91087_().f_91080_;
		// The field is rewritten on every client tick, at the lowest priority, so it runs after
		// other listeners of the same tick.
		if (screen instanceof UtilityMenuScreen) {
			try {
				set(screen, "closing", Boolean.FALSE);
			} catch (ReflectiveOperationException | RuntimeException e) {
				// On the first failure the hold is dropped, so the warning is logged once instead
				// of on every tick.
				holdRadial = false;
				CysaTor.LOGGER.warn("[Audit] could not hold the radial menu open: {}", e.toString());
			}
		}
	}

	/** Receives the run's steps: a wait in ticks, an optional photograph name, and server and client actions. */
	@FunctionalInterface
	public interface Sink {
		/**
		 * A null shot means no photograph and a null server action means nothing runs on the
		 * server; the client action is always given, sometimes empty.
		 */
		void step(int ticks, String shot, Consumer<ServerPlayer> server, Runnable client);
	}
}
