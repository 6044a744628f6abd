/*
 * Declares every sound event the mod uses as a static handle and queues each one on a single Forge
 * DeferredRegister for the sound-event registry. Each field initializer calls the private register
 * helper, which adds a named supplier to SOUNDS. That supplier builds the SoundEvent under the
 * same namespace only when Forge runs registration. Loading the class runs all these initializers
 * in textual order, so the whole list is queued as soon as any field, including SOUNDS itself, is
 * first touched. Callers read a sound through its RegistryObject after registration has run.
 */
package com.cysator.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Sound events for the mod. */
public final class UltraSounds {

    /**
     * SOUNDS must stay declared above every field that calls register. Static initializers run top
     * to bottom, so a field placed earlier would reach SOUNDS while it is still null and fail
     * class initialization with a NullPointerException. The "cysator" namespace here has to equal
     * the one given to ResourceLocation in register, so that each registry key and the
     * SoundEvent's own location name the same id. Nothing is registered until this
     * DeferredRegister is attached to the mod event bus, and Forge rejects entries added after its
     * registry event has fired.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "cysator");

    /**
     * No instances are made; the class only carries static state. Because SOUNDS lives in this
     * class, touching it to attach the register first initializes the class, and that queues every
     * entry below before attachment.
     */
    private UltraSounds() {}

    /**
     * Worked example: register("pod_ignition") queues a supplier under the key
     * cysator:pod_ignition, and the SoundEvent it later builds carries the same location,
     * cysator:pod_ignition. The field holds only the RegistryObject handle, so calling get()
     * before Forge has run registration finds no value.
     */
    public static final RegistryObject<SoundEvent> POD_IGNITION = register("pod_ignition");
    public static final RegistryObject<SoundEvent> POD_LIFTOFF = register("pod_liftoff");
    public static final RegistryObject<SoundEvent> POD_ENGINE = register("pod_engine");
    public static final RegistryObject<SoundEvent> POD_WHOOSH = register("pod_whoosh");
    public static final RegistryObject<SoundEvent> POD_SPACE_HUM = register("pod_space_hum");
    /**
     * Each field name is its id string in upper case, but the registry sees only the string.
     * Renaming a field changes nothing at runtime, while changing the string changes the id that
     * every lookup of this sound uses.
     */
    public static final RegistryObject<SoundEvent> POD_ENTRY = register("pod_entry");

    /**
     * Blank lines and block comments between groups mean nothing to the registry. Every entry
     * lands in the same SOUNDS register no matter which group it sits in.
     */
    public static final RegistryObject<SoundEvent> POD_SONIC_BOOM = register("pod_sonic_boom");
    public static final RegistryObject<SoundEvent> POD_THRUSTERS = register("pod_thrusters");

    public static final RegistryObject<SoundEvent> POD_TOUCHDOWN = register("pod_touchdown");
    public static final RegistryObject<SoundEvent> POD_HATCH = register("pod_hatch");

    /* Black hole layers. */
    public static final RegistryObject<SoundEvent> BH_DRONE = register("bh_drone");
    /**
     * Ids must be unique across the whole register, not just within a group. Registering a name
     * that is already queued makes DeferredRegister throw, which aborts class initialization and
     * leaves every field here unusable.
     */
    public static final RegistryObject<SoundEvent> BH_PULL = register("bh_pull");
    public static final RegistryObject<SoundEvent> BH_TEAR = register("bh_tear");
    public static final RegistryObject<SoundEvent> BH_VOID = register("bh_void");
    public static final RegistryObject<SoundEvent> BH_WORMHOLE = register("bh_wormhole");
    public static final RegistryObject<SoundEvent> BH_EXIT = register("bh_exit");

    /* Whis. */
    public static final RegistryObject<SoundEvent> WHIS_TAP     = register("whis_tap");
    public static final RegistryObject<SoundEvent> WHIS_GATHER  = register("whis_gather");
    public static final RegistryObject<SoundEvent> WHIS_COLUMN  = register("whis_column");
    public static final RegistryObject<SoundEvent> WHIS_LAUNCH  = register("whis_launch");
    public static final RegistryObject<SoundEvent> WHIS_FLASH    = register("whis_flash");

    public static final RegistryObject<SoundEvent> SPHINX_RIDDLE = register("sphinx_riddle");
    public static final RegistryObject<SoundEvent> SPHINX_BREAK = register("sphinx_break");

    public static final RegistryObject<SoundEvent> TIMESKIP_START = register("timeskip_start");
    /**
     * An id may only use the characters ResourceLocation accepts: lower-case letters, digits,
     * underscore, hyphen, dot and slash. An upper-case or spaced name is rejected with an
     * exception instead of producing a sound.
     */
    public static final RegistryObject<SoundEvent> TIMESKIP_END = register("timeskip_end");

    public static final RegistryObject<SoundEvent> GRACE_DODGE = register("grace_dodge");
    public static final RegistryObject<SoundEvent> INSTINCT_EVADE = register("instinct_evade");
    public static final RegistryObject<SoundEvent> ZENKAI_SURGE = register("zenkai_surge");

    public static final RegistryObject<SoundEvent> STAFF_HEAL = register("staff_heal");
    public static final RegistryObject<SoundEvent> STAFF_CHIME = register("staff_chime");
    public static final RegistryObject<SoundEvent> STAFF_GATHER = register("staff_gather");
    public static final RegistryObject<SoundEvent> STAFF_PASSAGE = register("staff_passage");
    public static final RegistryObject<SoundEvent> STAFF_ARRIVE = register("staff_arrive");
    public static final RegistryObject<SoundEvent> STAFF_WARD = register("staff_ward");
    /**
     * An id with several underscores, such as staff_ward_hit, is still one flat path. Its shared
     * prefix with staff_ward creates no link between the two events.
     */
    public static final RegistryObject<SoundEvent> STAFF_WARD_HIT = register("staff_ward_hit");
    public static final RegistryObject<SoundEvent> STAFF_WARD_FADE = register("staff_ward_fade");
    public static final RegistryObject<SoundEvent> STAFF_STILL = register("staff_still");

    // Staff guide cues.
    public static final RegistryObject<SoundEvent> STAFF_WORD = register("staff_word");
    public static final RegistryObject<SoundEvent> STAFF_SIGHT = register("staff_sight");
    public static final RegistryObject<SoundEvent> STAFF_DOOVER = register("staff_doover");
    public static final RegistryObject<SoundEvent> STAFF_REFUSE = register("staff_refuse");
    public static final RegistryObject<SoundEvent> STAFF_RESTORE = register("staff_restore");
    public static final RegistryObject<SoundEvent> STAFF_KEEPING = register("staff_keeping");

    /**
     * STAFF_RING, TRAVEL_RING and BH_RING are separate events because uniqueness is decided on the
     * full id string. A shared suffix therefore never collides.
     */
    public static final RegistryObject<SoundEvent> STAFF_RING = register("staff_ring");

    public static final RegistryObject<SoundEvent> STAFF_PICK = register("staff_pick");

    /* Angel's Path advance. */
    public static final RegistryObject<SoundEvent> ANGEL_PATH_ADVANCE = register("angel_path_advance");

    public static final RegistryObject<SoundEvent> KI_IMPACT = register("ki_impact");

    // Moro's drain and the spirit-fission release.
    public static final RegistryObject<SoundEvent> MORO_DRAIN = register("moro_drain");
    public static final RegistryObject<SoundEvent> SPIRIT_FISSION = register("spirit_fission");

    public static final RegistryObject<SoundEvent> TIME_MACHINE = register("time_machine");

    public static final RegistryObject<SoundEvent> SCOUTER_BLIP = register("scouter_blip");
    public static final RegistryObject<SoundEvent> SCOUTER_TYPE = register("scouter_type");
    /**
     * Interface cues go through the same register as gameplay sounds, and the registry keeps no
     * category for them. Where and how a sound plays is decided entirely by the code that plays
     * it.
     */
    public static final RegistryObject<SoundEvent> UI_CONFIRM = register("ui_confirm");

    /* Heavy Cleave. */
    public static final RegistryObject<SoundEvent> M1_HEAVY_CLEAVE = register("m1_heavy_cleave");

    /* Ki weapon abilities. */
    public static final RegistryObject<SoundEvent> KI_BLADE_SWING = register("ki_blade_swing");
    public static final RegistryObject<SoundEvent> KI_BLADE_FLASH = register("ki_blade_flash");
    public static final RegistryObject<SoundEvent> KI_SCYTHE_REAP = register("ki_scythe_reap");
    public static final RegistryObject<SoundEvent> KI_LANCE_DRILL = register("ki_lance_drill");

    /* Ki techniques: one cue on cast, one on fire. */
    public static final RegistryObject<SoundEvent> TECH_DONUT_CAST   = register("tech_donut_cast");
    /**
     * Nothing links a _CAST entry to its _FIRE entry apart from the names. Each is its own
     * registry key, so adding a technique means adding both lines.
     */
    public static final RegistryObject<SoundEvent> TECH_DONUT_FIRE   = register("tech_donut_fire");
    public static final RegistryObject<SoundEvent> TECH_HELLZONE_CAST = register("tech_hellzone_cast");
    public static final RegistryObject<SoundEvent> TECH_HELLZONE_FIRE = register("tech_hellzone_fire");
    public static final RegistryObject<SoundEvent> TECH_EYEBEAM_CAST = register("tech_eyebeam_cast");
    public static final RegistryObject<SoundEvent> TECH_EYEBEAM_FIRE = register("tech_eyebeam_fire");
    public static final RegistryObject<SoundEvent> TECH_METEOR_CAST  = register("tech_meteor_cast");
    public static final RegistryObject<SoundEvent> TECH_METEOR_FIRE  = register("tech_meteor_fire");
    public static final RegistryObject<SoundEvent> TECH_HEAL_CAST    = register("tech_heal_cast");
    public static final RegistryObject<SoundEvent> TECH_HEAL_FIRE    = register("tech_heal_fire");
    public static final RegistryObject<SoundEvent> TECH_MAFUBA_CAST  = register("tech_mafuba_cast");
    public static final RegistryObject<SoundEvent> TECH_MAFUBA_FIRE  = register("tech_mafuba_fire");

    /* Strikes. */
    public static final RegistryObject<SoundEvent> STRIKE_RUSH = register("strike_rush");
    public static final RegistryObject<SoundEvent> STRIKE_HURRICANE = register("strike_hurricane");
    public static final RegistryObject<SoundEvent> STRIKE_HAMMER = register("strike_hammer");

    /* Afterimage and Battle Focus. */
    public static final RegistryObject<SoundEvent> AFTERIMAGE = register("afterimage");
    public static final RegistryObject<SoundEvent> BATTLE_FOCUS = register("battle_focus");
    /* Transformation charge and burst. */
    public static final RegistryObject<SoundEvent> TRANSFORM_CHARGE = register("transform_charge");
    public static final RegistryObject<SoundEvent> TRANSFORM_BURST = register("transform_burst");

    /* Pod hyperspace. */
    public static final RegistryObject<SoundEvent> POD_HYPERSPACE = register("pod_hyperspace");
    /* Travel spool and tick. */
    public static final RegistryObject<SoundEvent> TRAVEL_SPOOL = register("travel_spool");
    public static final RegistryObject<SoundEvent> TRAVEL_TICK = register("travel_tick");
    /* Wormhole travel. */
    public static final RegistryObject<SoundEvent> TRAVEL_MOUTH = register("travel_mouth");
    public static final RegistryObject<SoundEvent> TRAVEL_PLUNGE = register("travel_plunge");
    public static final RegistryObject<SoundEvent> TRAVEL_TUNNEL = register("travel_tunnel");
    public static final RegistryObject<SoundEvent> TRAVEL_STRAIN = register("travel_strain");
    public static final RegistryObject<SoundEvent> TRAVEL_FORK = register("travel_fork");
    public static final RegistryObject<SoundEvent> TRAVEL_EXIT = register("travel_exit");
    /* Travel streak, arrival and seal. */
    public static final RegistryObject<SoundEvent> TRAVEL_STREAK = register("travel_streak");
    public static final RegistryObject<SoundEvent> TRAVEL_ARRIVE = register("travel_arrive");
    public static final RegistryObject<SoundEvent> TRAVEL_SEAL = register("travel_seal");
    /* Travel lift and punch. */
    public static final RegistryObject<SoundEvent> TRAVEL_LIFT = register("travel_lift");
    public static final RegistryObject<SoundEvent> TRAVEL_PUNCH = register("travel_punch");
    /* Pod flight. */
    public static final RegistryObject<SoundEvent> TRAVEL_RING = register("travel_ring");
    public static final RegistryObject<SoundEvent> TRAVEL_CRUISE = register("travel_cruise");
    public static final RegistryObject<SoundEvent> TRAVEL_SHIELD = register("travel_shield");
    public static final RegistryObject<SoundEvent> TRAVEL_CRASH = register("travel_crash");
    public static final RegistryObject<SoundEvent> TRAVEL_STEAM = register("travel_steam");
    /* Whis passage. */
    public static final RegistryObject<SoundEvent> WHIS_PASSAGE = register("whis_passage");
    /* Encounter events. */
    public static final RegistryObject<SoundEvent> INVASION_ALARM = register("invasion_alarm");
    public static final RegistryObject<SoundEvent> AMBUSH_STING = register("ambush_sting");
    /* Planet break and blast. */
    public static final RegistryObject<SoundEvent> PLANET_BREAK = register("planet_break");
    public static final RegistryObject<SoundEvent> PLANET_BLAST = register("planet_blast");
    /* Black hole event. */
    public static final RegistryObject<SoundEvent> BH_CAPTURE = register("bh_capture");
    public static final RegistryObject<SoundEvent> BH_TIDAL = register("bh_tidal");
    public static final RegistryObject<SoundEvent> BH_HORIZON = register("bh_horizon");
    public static final RegistryObject<SoundEvent> BH_RUSH = register("bh_rush");
    public static final RegistryObject<SoundEvent> BH_RING = register("bh_ring");
    public static final RegistryObject<SoundEvent> BH_INTERIOR = register("bh_interior");
    public static final RegistryObject<SoundEvent> BH_EJECT = register("bh_eject");
    /* Event wave, victory and end. */
    public static final RegistryObject<SoundEvent> EVENT_WAVE = register("event_wave");
    public static final RegistryObject<SoundEvent> EVENT_VICTORY = register("event_victory");
    public static final RegistryObject<SoundEvent> EVENT_OVER = register("event_over");
    /* Pod whistle and impact. */
    public static final RegistryObject<SoundEvent> POD_WHISTLE = register("pod_whistle");
    public static final RegistryObject<SoundEvent> POD_IMPACT = register("pod_impact");
    /* Sprout burst and blink arrival. */
    public static final RegistryObject<SoundEvent> SPROUT_BURST = register("sprout_burst");
    public static final RegistryObject<SoundEvent> BLINK_IN = register("blink_in");
    /* Scene cues. */
    public static final RegistryObject<SoundEvent> SCENE_HEARTBEAT = register("scene_heartbeat");
    public static final RegistryObject<SoundEvent> SCENE_RUMBLE = register("scene_rumble");
    public static final RegistryObject<SoundEvent> SCENE_THUNDER = register("scene_thunder");
    public static final RegistryObject<SoundEvent> SCENE_RISE = register("scene_rise");
    public static final RegistryObject<SoundEvent> SCENE_IMPACT = register("scene_impact");
    public static final RegistryObject<SoundEvent> SCENE_AWAKEN = register("scene_awaken");
    public static final RegistryObject<SoundEvent> SCENE_AURA = register("scene_aura");
    public static final RegistryObject<SoundEvent> SCENE_DIVINE = register("scene_divine");
    public static final RegistryObject<SoundEvent> SCENE_HUSH = register("scene_hush");
    public static final RegistryObject<SoundEvent> SCENE_FROST = register("scene_frost");
    public static final RegistryObject<SoundEvent> SCENE_SHATTER = register("scene_shatter");
    public static final RegistryObject<SoundEvent> SCENE_DARK = register("scene_dark");
    public static final RegistryObject<SoundEvent> SCENE_TICK = register("scene_tick");
    public static final RegistryObject<SoundEvent> SCENE_GONG = register("scene_gong");
    public static final RegistryObject<SoundEvent> SCENE_COCOON = register("scene_cocoon");
    public static final RegistryObject<SoundEvent> SCENE_ROAR = register("scene_roar");
    public static final RegistryObject<SoundEvent> SCENE_STOMP = register("scene_stomp");
    public static final RegistryObject<SoundEvent> SCENE_COSMOS = register("scene_cosmos");
    public static final RegistryObject<SoundEvent> SCENE_WIND = register("scene_wind");
    public static final RegistryObject<SoundEvent> SCENE_INHALE = register("scene_inhale");
    public static final RegistryObject<SoundEvent> SCENE_CRACK = register("scene_crack");
    public static final RegistryObject<SoundEvent> SCENE_SHOCKWAVE = register("scene_shockwave");
    /**
     * A new scene cue needs only one more register line anywhere below SOUNDS. Class loading still
     * queues it before the register is attached.
     */
    public static final RegistryObject<SoundEvent> SCENE_SETTLE = register("scene_settle");

    /* CQ cues. */
    public static final RegistryObject<SoundEvent> CQ_HORN = register("cq_horn");
    public static final RegistryObject<SoundEvent> CQ_ACT = register("cq_act");
    public static final RegistryObject<SoundEvent> CQ_WAVE = register("cq_wave");
    public static final RegistryObject<SoundEvent> CQ_CHAMPION = register("cq_champion");
    public static final RegistryObject<SoundEvent> CQ_SHIELD_HIT = register("cq_shield_hit");
    public static final RegistryObject<SoundEvent> CQ_SHIELD_BREAK = register("cq_shield_break");
    public static final RegistryObject<SoundEvent> CQ_BREAK = register("cq_break");
    public static final RegistryObject<SoundEvent> CQ_PLANT = register("cq_plant");
    public static final RegistryObject<SoundEvent> CQ_AURORA = register("cq_aurora");
    public static final RegistryObject<SoundEvent> CQ_VICTORY = register("cq_victory");
    public static final RegistryObject<SoundEvent> CQ_HALTED = register("cq_halted");
    public static final RegistryObject<SoundEvent> CQ_IMPACT = register("cq_impact");
    public static final RegistryObject<SoundEvent> CQ_LAND = register("cq_land");
    public static final RegistryObject<SoundEvent> CQ_SURGE = register("cq_surge");
    public static final RegistryObject<SoundEvent> CQ_FALL = register("cq_fall");

    /* Shared ability and projectile VFX. */
    public static final RegistryObject<SoundEvent> VFX_CHARGE_START = register("vfx_charge_start");
    /**
     * A _LOOP suffix sets no looping here. register builds every event the same way from its id
     * alone, so any repeating is up to the code that plays it.
     */
    public static final RegistryObject<SoundEvent> VFX_CHARGE_LOOP = register("vfx_charge_loop");
    public static final RegistryObject<SoundEvent> VFX_CHARGE_RELEASE = register("vfx_charge_release");
    public static final RegistryObject<SoundEvent> VFX_BLAST_WHOOSH = register("vfx_blast_whoosh");
    public static final RegistryObject<SoundEvent> VFX_IMPACT_SMALL = register("vfx_impact_small");
    public static final RegistryObject<SoundEvent> VFX_IMPACT_MEDIUM = register("vfx_impact_medium");
    /**
     * The three impact sizes are independent ids with nothing shared between them. Choosing small,
     * medium or large is left to the caller.
     */
    public static final RegistryObject<SoundEvent> VFX_IMPACT_LARGE = register("vfx_impact_large");

    /* End set. */
    public static final RegistryObject<SoundEvent> END_STRIKE = register("end_strike");
    public static final RegistryObject<SoundEvent> END_FRONT  = register("end_front");
    public static final RegistryObject<SoundEvent> END_BURST  = register("end_burst");
    public static final RegistryObject<SoundEvent> END_MEND   = register("end_mend");
    public static final RegistryObject<SoundEvent> END_HUSH   = register("end_hush");
    /**
     * This is the last entry queued. New fields may go anywhere after SOUNDS, as long as they stay
     * below it.
     */
    public static final RegistryObject<SoundEvent> END_NOVA   = register("end_nova");

    /**
     * register queues one entry and returns its handle at once. The supplier is not called here;
     * Forge calls it during registration, so the SoundEvent object exists only from then on. The
     * returned RegistryObject can still be stored in a static field straight away.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        // The lambda captures name, so each supplier builds only its own id; for example,
        // "end_nova" becomes cysator:end_nova. SoundEvent.m_262824_ receives that location alone,
        // with no other settings passed.
        return SOUNDS.register(name,
                () -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("cysator", name)));
    }
}
