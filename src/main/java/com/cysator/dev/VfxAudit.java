/*
 * Drives a client-side audit that steps through a fixed scripted sequence of visual-effect scenes
 * and writes one log entry per still, stating what the still must show next to live counters read
 * from the effect classes. `script` builds the whole sequence up front by handing steps to a
 * `Sink`: each step has a delay, an optional still name, a server action on the `ServerPlayer` and
 * a client action. A picture's client action stores the still in the shared pending fields, and
 * `frame` later logs it through `note` once enough game time has passed. `tick` keeps the
 * `KI_CHARGE` binding and the camera entity in line with the `holdCharge` and `eye` flags that
 * script steps toggle, and only acts while `ScreenAudit.active()` is true.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.client.vfx.VfxAuras;
import com.cysator.client.vfx.VfxBlasts;
import com.cysator.client.vfx.VfxDraw;
import com.cysator.client.vfx.VfxImpacts;
import com.cysator.client.vfx.VfxOptions;
import com.cysator.client.vfx.VfxParticles;
import com.dragonminez.client.util.KeyBinds;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes only on the client distribution. All state is static and shared by the two event
 * handlers and the lambdas that `script` hands to the sink.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class VfxAudit {
private VfxAudit() {}

/**
 * Set and cleared only by client actions inside script steps; `tick` turns it into a true or false
 * call on `KI_CHARGE` every client tick.
 */
private static boolean holdCharge;
/**
 * Records that `tick` last pushed true, so false is pushed exactly once when `holdCharge` drops,
 * not on every later tick.
 */
private static boolean wasHeld;
/**
 * While true, `tick` keeps moving the camera entity to a matching armor stand; when false, it
 * moves the camera back to the player.
 */
private static boolean eye;

// Ожидающий снимок: попадает в журнал, когда истекла его задержка.
private static int count;
/**
 * Null means no still is waiting. There is one slot only: if a later picture's client action runs
 * before `frame` logs this one, it replaces it unlogged.
 */
private static String pendingShot;
private static String pendingShows;
/**
 * World time read through `m_46467_` when the picture's client action ran, or 0 if there was no
 * level then.
 */
private static long pendingSince;
private static int pendingDelay;

/**
 * Runs once per client tick at END, and does nothing unless the audit is active and both the
 * player and the level exist.
 */
@SubscribeEvent
public static void tick(TickEvent.ClientTickEvent event) {
    // The START phase is skipped so each tick's work is done once.
    if (event.phase != TickEvent.Phase.END || !ScreenAudit.active()) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null || mc.f_91073_ == null) return;
    if (holdCharge) {
        // Pushed again every tick rather than once, so the binding stays true for as long as
        // `holdCharge` holds.
        KeyBinds.KI_CHARGE.m_7249_(true);
        wasHeld = true;
    } else if (wasHeld) {
        KeyBinds.KI_CHARGE.m_7249_(false);
        wasHeld = false;
    }
    if (eye) {
        // Камера переходит к ближайшей невидимой подставке.
        ArmorStand marker = null;
        // Scans every entity from `m_104735_()` and keeps the `ArmorStand` for which `m_20145_()`
        // is true with the smallest `m_20280_` to the player; ties keep the first one found.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof ArmorStand stand && stand.m_20145_()
                    && (marker == null || stand.m_20280_(mc.f_91074_) < marker.m_20280_(mc.f_91074_))) marker = stand;
        }
        // Calls `m_91118_` only when the chosen stand is not already the camera entity, so a
        // stable pick is not reset every tick. If none is found, the camera is left as it is.
        if (marker != null && mc.m_91288_() != marker) mc.m_91118_(marker);
    } else if (mc.m_91288_() != mc.f_91074_) {
        // Runs only when `eye` is off and the camera is not the player. This is how `far_100`'s
        // view ends once the final step clears `eye`.
        mc.m_91118_(mc.f_91074_);
    }
}

// Запись снимка в журнал — в конце кадра, за тик до истечения его задержки.
@SubscribeEvent
public static void frame(TickEvent.RenderTickEvent event) {
    // Runs at the END of every render frame but returns at once unless a still is pending and the
    // audit is active.
    if (event.phase != TickEvent.Phase.END || pendingShot == null || !ScreenAudit.active()) return;
    Minecraft mc = Minecraft.m_91087_();
    // The still is logged when elapsed time reaches `pendingDelay - 1`. For example, with
    // `pendingSince` 1000 and a delay of 6, frames return until the time reaches 1005, and the
    // first frame at 1005 or later logs.
    if (mc.f_91073_ == null || mc.f_91073_.m_46467_() - pendingSince < pendingDelay - 1) return;
    note(pendingShot, pendingShows);
    // Clearing the slot makes each still log exactly once.
    pendingShot = null;
}

/**
 * The counter is bumped when the script is built, not when the step runs, so numbers follow script
 * order. The tenth call with "hit_ki" gives "vfx_10_hit_ki". `Locale.ROOT` keeps the digits ASCII
 * whatever the user locale.
 */
private static String shot(String name) {
    count++;
    return String.format(Locale.ROOT, "vfx_%02d_%s", count, name);
}

/**
 * Writes one line pairing the expected content with what the effect classes report at that moment.
 * Without a player the aura part is "-". With no measured volumes it prints "none traced";
 * otherwise the entries are joined with " / ".
 */
private static void note(String shot, String shows) {
    Minecraft mc = Minecraft.m_91087_();
    List<String> volumes = VfxDraw.measured();
    CysaTor.LOGGER.info("[Audit] {} MUST SHOW: {} | in this frame: {}; volumes: {}; blasts followed {}, impacts taken {}, rings at the hands {}, particles {}",
            shot, shows, mc.f_91074_ == null ? "-" : VfxAuras.describe(mc.f_91074_.m_19879_()),
            volumes.isEmpty() ? "none traced" : String.join(" / ", volumes),
            VfxBlasts.followed(), VfxImpacts.taken(), VfxImpacts.muzzles(), VfxParticles.live());
}

/**
 * Sets `f_92062_` to true and passes the camera type and the field-of-view number to the options.
 * Every picture that changes the view goes through here.
 */
private static void view(CameraType type, int fov) {
    Minecraft mc = Minecraft.m_91087_();
    mc.f_91066_.f_92062_ = true;
    mc.f_91066_.m_92157_(type);
    mc.f_91066_.m_231837_().m_231514_(fov);
}

/** Шаг со снимком: клиентская часть запоминает снимок, что он должен показать, и его задержку. */
private static void picture(Sink sink, int delay, String name, String shows, Consumer<ServerPlayer> server, Runnable client) {
    // Named now, at build time, so the number in the log matches the position in the script, not
    // the moment of execution.
    String shot = shot(name);
    // The server action and the given client action pass straight through; the wrapper adds the
    // pending-still bookkeeping after any client action has run.
    sink.step(delay, shot, server, () -> {
        if (client != null) client.run();
        Minecraft mc = Minecraft.m_91087_();
        pendingShot = shot;
        pendingShows = shows;
        pendingDelay = delay;
        // The start time is taken after the client action, so a view change made in that same
        // action already counts inside the delay window.
        pendingSince = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
    });
}

/** Тот же вид крупно (поле зрения 30), затем возврат к прежнему полю зрения. */
private static void close(Sink sink, String name, CameraType type, int fov) {
    // An 8-delay still shot with `view(type, 30)` and the same camera type, with no server action,
    // so only the zoom differs from the preceding wide still.
    picture(sink, 8, name + "_close",
            "the same, close on the fighter's upper body: face, hair and outfit read as they do without the aura - the fire stands BEHIND and ROUND them (rich at their outline, which it lights with a thin rim), and before them only a few thin bright tongues cross, mostly clear; no part of the body is a flat patch of the aura's colour",
            null, () -> view(type, 30));
    // An unphotographed 3-delay step that restores the caller's field of view. Callers must pass
    // the value they were using, for example 60 for front views and 70 for back views.
    sink.step(3, null, null, () -> view(type, fov));
}

private static void look(ServerPlayer player, float pitch) {
    // Feeds the player's own level and coordinate getters back into `m_8999_` with a fixed 180.0F
    // and the given pitch. Callers use pitch 4 for level views, 58 or 62 to look down and -38 to
    // tip up.
    player.m_8999_(player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 180.0F, pitch);
}

private static void day(ServerPlayer player, boolean day) {
    // True passes 6000L and false passes 18000L to `m_8615_` on the player's level.
    player.m_284548_().m_8615_(day ? 6000L : 18000L);
}

/** Поле заново, время суток сохраняется; соперник впереди, если rivalAhead больше нуля. */
private static void fresh(ServerPlayer player, double rivalAhead) {
    // Saved before `AuditServer.field` runs and written back after it, so rebuilding the field
    // keeps whatever time `day` last set.
    long time = player.m_284548_().m_46468_();
    VfxStage.clear(player);
    AuditServer.field(player);
    player.m_284548_().m_8615_(time);
    VfxStage.clear(player);
    // A `rivalAhead` of 0 or less adds no rival. The projectile scenes use 18 so the target stands
    // where the hit stills expect it.
    if (rivalAhead > 0) VfxStage.rival(player, rivalAhead);
}

// Убрать огонь вокруг игрока.
private static void sweep(ServerPlayer player) {
    ServerLevel level = player.m_284548_();
    BlockPos foot = player.m_20183_();
    // Walks every position from -30 to +30 on two axes and 0 to +7 upward from the foot, that is
    // 61 × 61 × 8 = 29,768 blocks, checking each one.
    for (BlockPos pos : BlockPos.m_121940_(foot.m_7918_(-30, 0, -30), foot.m_7918_(30, 7, 30))) {
        // Each matching block is set to the default state of `Blocks.f_50016_` with flag 3.
        if (level.m_8055_(pos).m_60713_(Blocks.f_50083_)) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
}

/** Сценарий снимков эффектов. */
public static void script(Sink sink) {
    // Numbering restarts on each build, so a second run reuses "vfx_01" and onward.
    count = 0;
    // The first step waits 60 and has no still. The server side builds the character, the field
    // and a bare stage. The client side resets every static flag and the pending slot, so a run
    // starts clean even after an aborted one.
    sink.step(60, null, player -> {
        AuditServer.character(player, "saiyan", "male", 0);
        AuditServer.field(player);
        sweep(player);
        VfxStage.clear(player);
        VfxStage.standingAura(player, false);
        VfxStage.rest(player);
    }, () -> {
        // `hold(null)` is the neutral setting that every options-off scene later returns to;
        // `hold(false)` is used only for the options-off stills.
        VfxOptions.hold(null);
        VfxDraw.measure(true);
        holdCharge = false;
        eye = false;
        pendingShot = null;
        // All the base-ki stills below assume this front camera at 60 until a step changes it.
        view(CameraType.THIRD_PERSON_FRONT, 60);
    });

    // --- базовая Ки ---
    // Старт — серия из четырёх снимков: ответ сервера может прийти с задержкой.
    picture(sink, 6, "base_start_a",
            "the charge is beginning (the key went down 6 ticks ago; the server's word may still be on its way): at the latest by the third of these four stills a ring of pressure runs out along the grass, fine dust is driven outward low over it and the flame rises",
            player -> VfxStage.power(player, 40), () -> holdCharge = true);
    // This and the two stills after it pass null server and client actions, so they only wait and
    // log. The descriptions count each delay from the previous still, which puts the four stills
    // at 6, 10, 14 and 20 ticks after the key went down.
    picture(sink, 4, "base_start_b",
            "4 ticks later: the ring running out, dust driven outward, the flame rising round the fighter (who is not painted over)",
            null, null);
    picture(sink, 4, "base_start_c",
            "4 ticks later: the ring further out and fading, the flame nearly up",
            null, null);
    picture(sink, 6, "base_start_d",
            "6 ticks later: the ring at its end or gone; the pool of light under the feet",
            null, null);

    // 10 %
    picture(sink, 40, "base_010_front",
            "10 %: a thin calm flame in the base aura colour round the fighter (whose body, face and clothes are untouched by it), a faint pool of light on the grass, a little fine dust low over the ground; no pale square sprites anywhere",
            player -> VfxStage.power(player, 10), null);
    // `close` adds two steps, the zoomed still plus a restore, so its delay of 8 + 3 sits between
    // this and the next power change.
    close(sink, "base_010", CameraType.THIRD_PERSON_FRONT, 60);

    // 40 %
    picture(sink, 40, "base_040_front",
            "40 %: a fuller flame with tongues at its top, rings running out along the ground, fine dust drawn inward (under the knee, never before the body), the first pebbles, tongues of light coming loose off the flame",
            player -> VfxStage.power(player, 40), null);
    close(sink, "base_040", CameraType.THIRD_PERSON_FRONT, 60);
    // The server side levels the gaze to pitch 4 and the client side switches to first person at
    // 70. The following unphotographed step returns to front view at 60.
    picture(sink, 14, "base_040_first_person",
            "first person at 40 %: the middle of the view clear; a soft glow of the aura's colour at both sides of the screen and a few thin tongues climbing past there; the ground's light and rings ahead; no squares, no blobs across the view",
            player -> look(player, 4), () -> view(CameraType.FIRST_PERSON, 70));
    sink.step(3, null, null, () -> view(CameraType.THIRD_PERSON_FRONT, 60));

    // 70 %
    picture(sink, 40, "base_070_front",
            "70 %: a tall raging flame, cracks of light opening from the feet, short bright sparks rising from them on curved ways (no long straight white lines), pebbles in the air",
            player -> VfxStage.power(player, 70), null);
    close(sink, "base_070", CameraType.THIRD_PERSON_FRONT, 60);

    // 100% — максимум / буря.
    picture(sink, 50, "base_100_front",
            "100 %: the storm - the flame at its tallest and widest, cracks of light across the ground, arcs of lightning, streams of air running in; the fighter inside it clear to see",
            player -> VfxStage.power(player, 100), null);
    close(sink, "base_100", CameraType.THIRD_PERSON_FRONT, 60);
    // No server action: power stays at 100 from the previous still, and only the camera moves
    // behind.
    picture(sink, 20, "base_100_back",
            "the same from behind (as the player sees themselves): the fire stands round the fighter, rich at their outline; their back, hair and clothes are their own colours",
            null, () -> view(CameraType.THIRD_PERSON_BACK, 70));
    // Restores 70, not 60, because this `close` follows a back view at 70.
    close(sink, "base_100_back", CameraType.THIRD_PERSON_BACK, 70);
    picture(sink, 25, "base_100_above",
            "from above and behind: pool, rings, cracks and the air drawn in on the ground, and the flame seen down its length",
            player -> look(player, 58), null);
    // Looks level again after the 58-pitch still above.
    picture(sink, 20, "base_100_first_person",
            "first person at 100 %: the middle of the view clear - a soft glow at both sides of the screen (the world shows through it everywhere), a few thin tongues passing at the sides, the cracks and the light on the ground ahead, sparks and pebbles; no squares, no tall blobs, nothing white-out",
         player -> look(player, 4), () -> view(CameraType.FIRST_PERSON, 70));
    picture(sink, 20, "base_100_first_person_down",
            "first person looking down: the ground's light, rings and cracks under one's own feet, the glow only at the screen's sides",
            player -> look(player, 62), null);
    // Отпускание клавиши — серия из четырёх снимков.
    picture(sink, 5, "base_release_a",
            "the key was let go 5 ticks ago (the server's word may still be on its way): at the latest by the third of these four stills a flash round the fighter (soft where it meets the grass: no straight line), a ring bursting outward along the ground, dust and pebbles thrown out, sparks",
            player -> look(player, 4), () -> { view(CameraType.THIRD_PERSON_FRONT, 60); holdCharge = false; });
    picture(sink, 4, "base_release_b",
            "4 ticks later: the burst - flash, ring, dust and pebbles thrown outward",
            null, null);
    picture(sink, 4, "base_release_c",
            "4 ticks later: the ring further out, sparks, the flame going down",
            null, null);
    picture(sink, 7, "base_release_d",
            "7 ticks later: pebbles falling and coming to rest, the last of the ring",
            null, null);

    // Снимок с выключенными опциями.
    picture(sink, 50, "base_070_options_off",
            "the area's options off: DragonMineZ' own aura quad, its ground sprite and dust squares (and, for the audit's fighter, its pale aura sprites) - exactly as before",
            player -> VfxStage.power(player, 70), () -> { VfxOptions.hold(false); holdCharge = true; });
    // Back to neutral options and no charge, with the server at rest, before the night scenes.
    sink.step(30, null, VfxStage::rest, () -> { VfxOptions.hold(null); holdCharge = false; });

    // Базовая Ки ночью.
    picture(sink, 60, "night_070_front",
            "night, 70 %: the flame glows (it adds light instead of covering), its light on the grass, cracks of light; the fighter dark against it, lit along their outline",
            player -> { day(player, false); VfxStage.power(player, 70); }, () -> holdCharge = true);
    // Still night and charging, carried over from the still above.
    close(sink, "night_070", CameraType.THIRD_PERSON_FRONT, 60);
    picture(sink, 45, "night_100_back",
            "night, 100 %, from behind: the storm lighting the field", player -> VfxStage.power(player, 100),
            () -> view(CameraType.THIRD_PERSON_BACK, 70));
    close(sink, "night_100_back", CameraType.THIRD_PERSON_BACK, 70);
    // Ends the night block by resting, setting day and stopping the charge, so the form loop
    // starts in daylight in front view.
    sink.step(30, null, player -> { VfxStage.rest(player); day(player, true); },
            () -> { holdCharge = false; view(CameraType.THIRD_PERSON_FRONT, 60); });

    // --- Формы ---
    String[][] forms = {
            {"ssj2", "supersaiyan", "supersaiyan2", "superforms", "5", "day", "gold, with blue-white lightning"},
            {"blue", "godforms", "supersaiyanblue", "godforms", "2", "night", "the cyan of Super Saiyan Blue"},
            {"ultra3", "ultraforms", "ultrassj3", "ultraforms", "3", "day", "violet, with lightning"},
    };
    // Each row is the still-name prefix, four arguments for `AuditServer.form` with the fifth
    // column parsed as an int, "day" or other for the time, and the colour wording used in the
    // descriptions.
    for (String[] form : forms) {
        // Computed outside the lambda so the step captures a fixed boolean for this row.
        boolean byDay = form[5].equals("day");
        // Drops the previous form and sets the time before the burst stills, so each form's burst
        // starts from the base state.
        sink.step(40, null, player -> { AuditServer.clearForm(player); day(player, byDay); }, null);
        picture(sink, 5, form[0] + "_burst_a",
                "the form is taken (no scene): a flash and a ring bursting out from the fighter, in " + form[6],
                player -> AuditServer.form(player, form[1], form[2], form[3], Integer.parseInt(form[4])), null);
        picture(sink, 5, form[0] + "_burst_b",
                "the burst a moment later: the ring further out, sparks", null, null);
        picture(sink, 50, form[0] + "_040_front",
                "40 % in the form's colours (" + form[6] + "); the form's hair and face clear to see",
                player -> VfxStage.power(player, 40), () -> holdCharge = true);
        close(sink, form[0] + "_040", CameraType.THIRD_PERSON_FRONT, 60);
        picture(sink, 50, form[0] + "_100_front",
                "100 % in the form's colours (" + form[6] + "): the storm, the fighter clear to see inside it",
                player -> VfxStage.power(player, 100), null);
        close(sink, form[0] + "_100", CameraType.THIRD_PERSON_FRONT, 60);
        picture(sink, 20, form[0] + "_100_back",
                "the same from behind", null, () -> view(CameraType.THIRD_PERSON_BACK, 70));
        close(sink, form[0] + "_100_back", CameraType.THIRD_PERSON_BACK, 70);
        // Only the first row gets an options-off still. It inherits power 100 and the back view
        // and switches to front at 60 itself.
        if (form[0].equals("ssj2")) {
            picture(sink, 40, "ssj2_100_options_off",
                    "Super Saiyan 2 at 100 % with the options off: DragonMineZ' own aura and lightning", null,
                    () -> { view(CameraType.THIRD_PERSON_FRONT, 60); VfxOptions.hold(false); });
        }
        // Resets options, charge and view after every form, so each row starts from the same state
        // whether or not it had the extra still.
        sink.step(30, null, VfxStage::rest, () -> { VfxOptions.hold(null); holdCharge = false;
            view(CameraType.THIRD_PERSON_FRONT, 60); });
    }

    // --- Стоячая аура ---
    picture(sink, 60, "standing_aura",
            "the standing aura (no charge): a calm flame one sees round the fighter and a faint light on the ground; the fighter untouched by it; a tongue of light or a mote coming loose now and then, no pale square sprites",
            player -> { AuditServer.clearForm(player); day(player, true);
                // Server side: the form is dropped and daylight is set before the standing aura
                // turns on, so this still is in base state.
                VfxStage.standingAura(player, true); }, null);
    close(sink, "standing_aura", CameraType.THIRD_PERSON_FRONT, 60);
    // Turns the standing aura off again before the movement stills.
    sink.step(20, null, player -> VfxStage.standingAura(player, false), null);

    // --- Рывок и исчезновение ---
    picture(sink, 3, "move_dash_a",
            "a dash towards the camera began 3 ticks ago: fine dust kicked back along the grass where it began (behind the fighter), white speed lines behind them, a small ring of light at the start",
            player -> VfxStage.dash(player, 1.3), null);
    // Only 7 ticks after the dash started, 3 + 4; the 30-tick idle step after it lets the dash
    // finish before the vanish.
    picture(sink, 4, "move_dash_b",
            "4 ticks later: the dust spreading and thinning, the last speed lines", null, null);
    sink.step(30, null, null, null);
    picture(sink, 3, "move_vanish_a",
            "a vanishing step (3 blocks to the right and 3 ahead, at once): lines of light running up and down and a ring where the fighter stood (behind them, to the picture's side), and the same where they stand now",
         player -> VfxStage.vanish(player, 3, 3), null);
    picture(sink, 4, "move_vanish_b",
            "4 ticks later: the second snap of light, at the fighter (it follows the first by three ticks)", null, null);
    sink.step(30, null, null, null);

    // --- Снаряды: полёт -> попадание -> после взрыва ---
    sink.step(30, null, player -> fresh(player, 18), () -> view(CameraType.THIRD_PERSON_BACK, 70));
    // Each row is the kind name passed to `VfxStage.fire`, two six-digit hex strings and the
    // flight description.
    String[][] kinds = {
            {"ball", "FFF2B0", "FFC83C",
                    "a ball: a white-hot heart in a golden halo, a ribbon of light behind it"},
            {"large", "FFE0E0", "FF4A4A",
                    "a great ball: a white-hot heart inside DragonMineZ' red ball, a large halo, its light on the ground under it"},
            {"disk", "FFF6C0", "FFE04A",
                    "a disc: its halo and ribbon"},
            {"laser", "F0D8FF", "B45CFF",
                    "a thin beam: a small flare where it leaves the hand, a white-hot line down it, a bright head - all as thin as the beam"},
            {"wave", "D8F4FF", "3CB4FF",
                    "a wave: a flare at the hands, a white-hot line down its middle with pulses running along it, a pushing head, light on the grass under it"}};
    for (String[] kind : kinds) {
        // Parsed base 16 into plain ints. `fire` receives the same values that `ball_options_off`
        // later passes as literals.
        int inner = Integer.parseInt(kind[1], 16);
        int outer = Integer.parseInt(kind[2], 16);
        // Fires from the field that `fresh(player, 18)` built, so the hit stills rely on the rival
        // 18 blocks ahead.
        picture(sink, 5, kind[0] + "_flight_a",
                kind[3] + "; where it left the hands a FINE SMOOTH RING OF LIGHT in its colour runs outward across its way, a second ring behind it (a wave has none: DragonMineZ draws none) - no coarse pixel ring or pixel brackets round the fighter",
                player -> VfxStage.fire(player, kind[0], inner, outer), null);
        picture(sink, 5, kind[0] + "_flight_b",
                "the same a moment later: the ring wider and fading", null, null);
        picture(sink, 7, kind[0] + "_hit_a",
                "at or near the hit (the target stands 18 blocks ahead): a snap of light and a ring on the target, or the first fire of the explosion",
                null, null);
        picture(sink, 5, kind[0] + "_hit_b",
                "the explosion: a ball of fire in the blast's own colour, white-hot inside, a shockwave on the ground, debris and sparks; the fighter before it keeps their own colours; no straight edge where its light meets the grass",
                null, null);
        picture(sink, 8, kind[0] + "_hit_c",
                "the fire emptied into a shell and tearing into rags, debris falling", null, null);
        picture(sink, 40, kind[0] + "_after",
                "what is left: smoke hanging, a scorch with embers, nothing still flying", null, null);
        // Rebuilds the field with a new rival at 18 before the next kind, so no kind sees the
        // previous one's scorch or target.
        sink.step(20, null, player -> fresh(player, 18), null);
    }
    // Шар с выключенными опциями.
    picture(sink, 5, "ball_options_off",
            "the options off: a ball fired as DragonMineZ shows it - its own coarse ring sprite round the hands",
            player -> VfxStage.fire(player, "ball", 0xFFF2B0, 0xFFC83C), () -> VfxOptions.hold(false));
    // `fresh(player, 0)` leaves no rival for the wall shots below.
    sink.step(30, null, player -> fresh(player, 0), () -> VfxOptions.hold(null));

    // --- Луч и волна: по стене в 12 и в 3 блоках ---
    String[][] beams = {{"laser", "F0D8FF", "B45CFF"}, {"wave", "D8F4FF", "3CB4FF"}};
    // The beam names and hex strings repeat the laser and wave rows above; they are parsed the
    // same way.
    for (String[] beam : beams) {
        int inner = Integer.parseInt(beam[1], 16);
        int outer = Integer.parseInt(beam[2], 16);
        boolean wave = beam[0].equals("wave");
        // The order is 12 then 3, so each beam is shot at the far wall first, then the near one.
        for (int far : new int[]{12, 3}) {
            // Задержка первого снимка — по расчётному прилёту: волна идёт 0.9 блока за тик после сбора,
            // луч — 1.6 блока за тик.
            int gathers = wave ? (int) Math.ceil(far / 0.9) + 3 : 2;
            // A wave waits `ceil(far/0.9) + 3` to gather, then travels `ceil(far/0.9)`: at 12 that
            // is 17 + 14 = 31, at 3 it is 7 + 4 = 11. A laser gathers 2 and adds `ceil(far/1.6) +
            // 1`: 11 at 12, 5 at 3.
            int arrives = wave ? gathers + (int) Math.ceil(far / 0.9) : gathers + (int) Math.ceil(far / 1.6) + 1;
            String where = beam[0] + "_impact_" + far;
            // The 3-block case adds the tint limits, because the eye is then inside the explosion.
            // This text is appended to stills b, c and d.
            String bound = far == 3
                    ? "the eye stands in or beside the fire: the view is TINTED lightly for a moment, never filled - the fighter, the wall and the grass stay clear to see; the log's `screen share` stays small and `cover` low"
                    : "the fire stands at the wall, 12 blocks off: the fighter and the grass before it keep their own colours";
            // A 20-tick rebuild before every shot, with a level gaze, so the wall and the view are
            // the same for both distances.
            sink.step(20, null, player -> { fresh(player, 0); look(player, 0.0F); }, null);
            // Three ticks before the computed arrival, but never under 4. This gives 28 and 8 for
            // the wave and 8 and 4 for the laser at 12 and 3.
            picture(sink, Math.max(4, arrives - 3), where + "_a",
                    "a " + beam[0] + " fired at a wall " + far + " blocks ahead, just before it strikes",
                player -> VfxStage.beamAt(player, beam[0], inner, outer, far), null);
            // These stills follow at 4, 3, 5 and 9 ticks, so the impact falls in b or c whatever
            // the rounding of the arrival.
            picture(sink, 4, where + "_b",
                    "the impact (in this still or the next): flash and first fire at the wall; "
                            + bound + "; NO straight horizontal or vertical edge anywhere in the picture, no rectangle of colour",
                    null, null);
            picture(sink, 3, where + "_c", "the impact a moment later: " + bound, null, null);
            picture(sink, 5, where + "_d", "the fire swollen and emptying; " + bound, null, null);
            picture(sink, 9, where + "_e", "rags of fire and smoke; the picture nearly as before the impact", null, null);
        }
    }
    // Clears the wall before the open-field explosions.
    sink.step(20, null, player -> fresh(player, 0), null);

    // --- Взрывы: малый, средний, большой ---
    picture(sink, 3, "explosion_small_a",
            "a small explosion (a ki blast's: radius 1) 7 blocks ahead: a flash with rays and a small ball of fire",
            player -> VfxStage.explosion(player, 7, 1), null);
    picture(sink, 8, "explosion_small_b",
            "the same, torn into smoke; a small scorch", null, null);
    // Unphotographed waits like this one let the earlier explosion fade before the next.
    sink.step(30, null, null, null);
    picture(sink, 3, "explosion_medium_a",
            "a medium explosion (a great ball's: radius 3) 11 blocks ahead: flash, a dome of fire, the shockwave leaving",
            player -> VfxStage.explosion(player, 11, 3), null);
    picture(sink, 7, "explosion_medium_b",
            "the dome swollen and cooling, debris in the air, the ring far out", null, null);
    picture(sink, 14, "explosion_medium_c",
            "rags of fire and dark smoke, debris landing", null, null);
    sink.step(30, null, null, null);
    // A 2-tick step with no still that logs the `VfxDraw.skyExact()` result and
    // `VfxImpacts.scorchRadius(6.0F)` just before the radius-6 explosion.
    sink.step(2, null, player -> CysaTor.LOGGER.info(
            "[Audit] vfx: the sky is copied as the sky (vfx_depth_exact in use): {}; a great explosion's (radius 6) scorch reaches {} blocks from its middle, its fireball 7.8",
            VfxDraw.skyExact(), VfxImpacts.scorchRadius(6.0F)), null);
    picture(sink, 3, "explosion_large_a",
            "a great explosion (a wave's: radius 6) 20 blocks ahead: a flash, the dome, a column of fire rising over it - ALL of it before the open sky, not only where a cloud stands behind it",
            player -> VfxStage.explosion(player, 20, 6), null);
    picture(sink, 8, "explosion_large_b",
            "the dome and the column at their height: the column whole from the dome up, no rectangle of fire hanging in the sky, no straight cut anywhere; on the ground the shockwave's ring and a dark patch under the dome NO WIDER than the dome - the grass before the fighter's feet its own green, no broad brown lines over the field",
            null, null);
    picture(sink, 14, "explosion_large_c",
            "the fire tearing into smoke, the column thinning, debris falling", null, null);
    // Гарь после большого взрыва.
    picture(sink, 22, "explosion_large_d",
            "smoke hanging over the scorch: a dark patch about seventeen blocks across (the fireball's size), darkest in its middle, ragged at its edge, hair-thin cracks in it and small embers glowing along them",
            null, null);
    picture(sink, 70, "explosion_scorch",
            "five seconds later: the scorch still there, most of its embers still alight, the smoke nearly gone",
            null, null);
    picture(sink, 20, "explosion_scorch_from_above",
            "the scorch seen from fourteen blocks up beside it: one round ragged patch of about seventeen blocks, darkest in the middle, fine cracks, a few last embers; everything round it untouched",
            player -> { player.m_150110_().f_35936_ = true; player.m_150110_().f_35935_ = true;
                player.m_6885_(); player.m_8999_(player.m_284548_(), player.m_20185_(),
                        player.m_20186_() + 14.0, player.m_20189_() - 8.0, 180.0F, 50.0F); },
            () -> view(CameraType.FIRST_PERSON, 70));
    // Clears `f_35935_` and calls `m_6885_()` again before `fresh`, so the field is rebuilt after
    // that flag is back to false.
    sink.step(10, null, player -> { player.m_150110_().f_35935_ = false; player.m_6885_();
        fresh(player, 0); look(player, 0.0F); }, () -> view(CameraType.THIRD_PERSON_BACK, 70));
    // The explosion and the -38 pitch come in one server action, so the still is 9 ticks after
    // both.
    picture(sink, 9, "explosion_column_against_the_sky",
            "the same great explosion from 16 blocks, the camera tipped up: the column of fire standing whole against the open sky to its tip",
            player -> { VfxStage.explosion(player, 16, 6); look(player, -38.0F); }, null);
    // Levels the gaze again before the close-range hit stills.
    sink.step(40, null, player -> look(player, 0.0F), null);

    // --- Попадания: ки, удар, блок, приземление ---
    picture(sink, 3, "hit_ki", "a ki hit 4 blocks ahead: a snap of blue light, a ring, sparks",
            player -> VfxStage.hit(player, 4, 0x3CC8FF, 1.2F), null);
    // Each 14-tick wait lets one hit's effect die out before the next still starts.
    sink.step(14, null, null, null);
    picture(sink, 3, "hit_blow", "a blow 3 blocks ahead: a sharp white ring, speed lines flying out, sparks",
            player -> VfxStage.blow(player, 3, 0xFFFFFF), null);
    sink.step(14, null, null, null);
    picture(sink, 3, "hit_block", "a block 3 blocks ahead: a pale blue ring and flash",
            player -> VfxStage.block(player, 3), null);
    sink.step(14, null, null, null);
    picture(sink, 4, "hit_landing_a",
            "a body struck away comes down 5 blocks ahead: splinters of the ground thrown up in a ring, fine puffs of dust in the soil's own colour along the slide (no square sprites, no olive blobs)",
            player -> VfxStage.landing(player, 5), null);
    picture(sink, 10, "hit_landing_b",
            "half a second later: the splinters falling and coming to rest, the dust drifting and thinning", null, null);
    sink.step(20, null, null, null);
    // Взрыв с выключенными опциями.
    picture(sink, 5, "explosion_options_off",
            "the options off: DragonMineZ' own explosion sprite (radius 3, 11 blocks ahead)",
            player -> VfxStage.explosion(player, 11, 3), () -> VfxOptions.hold(false));
    // After the options-off explosion, `hold(null)` returns to neutral and `fresh(player, 0)`
    // clears the field for the clash.
    sink.step(30, null, player -> fresh(player, 0), () -> VfxOptions.hold(null));

    // --- Столкновение двух встречных волн ---
    picture(sink, 10, "clash_a",
            "two beams fired at each other (blue from the player, red from the fighter 18 blocks ahead), still on their way or just meeting",
            player -> {
                // The rival comes from `VfxStage.rival` and may be null.
                LivingEntity rival = VfxStage.rival(player, 18);
                VfxStage.fire(player, "wave", 0xD8F4FF, 0x3CB4FF);
                // Without a rival only the player's wave is fired, and the clash stills then show
                // a single beam.
                if (rival != null) VfxStage.fire(rival, "wave", 0xFFE0E0, 0xFF4A4A);
            }, null);
    picture(sink, 6, "clash_b",
            "where the two heads meet: a great flickering light, a flare across it, sparks in every direction (in one of the four stills) - or the two beams' own explosions, each a tint at most where the eye stands in it",
            null, null);
    picture(sink, 6, "clash_c",
            "the clash a moment later: the light has changed (it boils), new sparks", null, null);
    picture(sink, 8, "clash_d",
            "later still: the clash, or the explosion that ends it", null, null);
    // Front view at 60 again before the distant 100 % setup.
    sink.step(40, null, player -> fresh(player, 0), () -> view(CameraType.THIRD_PERSON_FRONT, 60));

    // --- 100 % издалека, с точки обзора в 30 блоках ---
    sink.step(50, null, player -> VfxStage.power(player, 100), () -> holdCharge = true);
    // Charging has run for 50 ticks already. The server places the viewpoint with `VfxStage.eye`,
    // and setting `eye` makes the next `tick` move the camera there.
    picture(sink, 30, "far_100",
            "100 % from 30 blocks: the flame, the pool of light and the rings still read at that distance (the fighter's own body is not in this picture: the game does not draw it while the view is another's)",
            player -> VfxStage.eye(player, 4, 3, 30), () -> { eye = true; view(CameraType.FIRST_PERSON, 60); });

    // The closing step undoes everything the script turned on, on both sides. `measure(false)`
    // ends the volume tracing that `note` reports, and clearing `eye` lets `tick` return the
    // camera to the player.
    sink.step(30, null, player -> { VfxStage.clear(player); VfxStage.standingAura(player, false); VfxStage.rest(player);
        AuditServer.clearForm(player); day(player, true); }, () -> { VfxOptions.hold(null); VfxDraw.measure(false);
        holdCharge = false; eye = false; pendingShot = null; view(CameraType.THIRD_PERSON_FRONT, 30); });
}

/**
 * The only thing `script` depends on from outside: it receives every step in order and never
 * returns a result.
 */
public interface Sink {
    /**
     * `shot` is null for steps that log nothing. Either `server` or `client` may be null, though
     * `picture` always passes a non-null client.
     */
    void step(int delay, String shot, Consumer<ServerPlayer> server, Runnable client);
}
}
