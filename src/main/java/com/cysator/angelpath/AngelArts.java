/*
 * Implements the five angel-path arts as server-side actions, each gated by staff tier or career
 * rank and tuned by per-universe lessons. A client request goes through request and use, which
 * check unlock, busy and player state, cooldown and ki cost before dispatching to the art's own
 * routine. Payment, cooldown and career credit follow only a null (success) result from that
 * routine. Three arts leave in-memory state keyed by player UUID: a glance window consumed by
 * onHurt, a step tick enabling one free follow-up step, and moment zones that tick applies every
 * server tick. Logout, death and server-stop handlers prune these maps so entries do not outlive
 * the player or the server.
 */
package com.cysator.angelpath;

import com.cysator.battlepower.BattlePowerApply;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.Domains;
import com.cysator.divine.staff.StaffRules;
import com.cysator.net.AngelReadingS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 天使路径的五招：天跃、读势、辉护、定时、重逢。
 *
 * 解锁看道石阶位或职阶；各宇宙的修正（Lessons 已学）会给对应招加成。
 * 招式的瞬态（辉护窗口、天跃追随、定时区域）只存在内存里，不落盘。
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelArts {

    /**
     * Declaration order fixes the ordinals that request receives, so reordering constants changes
     * which art a client number selects; stage is the tier needed when rank is 0.
     */
    public enum Art {
        STEP("step", 2, 0),
        READING("reading", 4, 0),
        GLANCE("glance", 5, 0),
        MOMENT("moment", 7, 1),
        WEIGHT("weight", 7, 2);

        private final String id;
        private final int stage;
        /** 0=只看道石阶位；大于 0 时要求职阶达到该值 */
        private final int rank;

        Art(String id, int stage, int rank) {
            this.id = id;
            this.stage = stage;
            this.rank = rank;
        }

        public String id() {
            return id;
        }

        public int stage() {
            return stage;
        }

        public int rank() {
            return rank;
        }

        /**
         * The key is the id with a prefix, e.g. STEP gives "art_step", and it is the name
         * StaffRules stores the cooldown under.
         */
        public String cooldownKey() {
            return "art_" + id;
        }

        public Component title() {
            return Component.m_237115_("angelpath.cysator.art." + id + ".name");
        }

        /**
         * Out-of-range ordinals, e.g. -1 or 5, give null so request can drop bad input instead of
         * throwing.
         */
        public static Art of(int ordinal) {
            Art[] all = values();
            return ordinal < 0 || ordinal >= all.length ? null : all[ordinal];
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private AngelArts() {
    }

    // ------------------------------------------------------------------
    // 解锁
    // ------------------------------------------------------------------

    public static boolean enabled(Art art) {
        // Both the global arts switch and the per-art switch must be on, e.g. step needs "arts.on"
        // and "step.on".
        return AngelOptions.on("arts.on") && AngelOptions.on(art.id() + ".on");
    }

    /** 招式开启且满足阶位（或职阶）要求才算会用。 */
    public static boolean unlocked(Player player, Art art) {
        if (!enabled(art)) {
            return false;
        }
        // ServerPlayers read their tier from AngelStaffAccess.tier; any other Player falls back to
        // pathStage.
        int tier = player instanceof ServerPlayer sp ? AngelStaffAccess.tier(sp)
                : AngelStaffAccess.pathStage(player);
        // Rank-gated arts (MOMENT, WEIGHT) ignore tier and need the career option on, finished
        // stages, and a rank of at least art.rank().
        if (art.rank() > 0) {
            return AngelOptions.on("career.on") && AngelCareer.finishedStages(player)
                    && AngelCareer.rank(player) >= art.rank();
        }
        return tier >= art.stage();
    }

    /** 没解锁的招显示的要求。 */
    public static Component requirement(Art art) {
        // Mirrors unlocked: rank-gated arts show the rank name, the rest show the stage number and
        // its title.
        if (art.rank() > 0) {
            return Component.m_237110_("angelpath.cysator.art.req_rank",
                    AngelCareer.rankName(art.rank()));
        }
        return Component.m_237110_("angelpath.cysator.art.req_stage",
                art.stage(), AngelPathStage.of(art.stage()).title());
    }

    // ------------------------------------------------------------------
    // 修正
    // ------------------------------------------------------------------

    /** 这人有没有某座宇宙的修正。 */
    public static boolean variant(Player player, int universe) {
        return Lessons.learned(player, universe);
    }

    /** 第 9 宇宙的修正让消耗缩 10%。 */
    public static int costPct(Player player, Art art) {
        // Rounding happens after the cut, e.g. a configured 25 percent becomes round(22.5) = 23; a
        // negative config clamps to 0.
        int value = AngelOptions.get(art.id() + ".costPct");
        if (variant(player, 9)) {
            value = (int) Math.round(value * 0.9);
        }
        return Math.max(0, value);
    }

    public static int waitSeconds(Player player, Art art) {
        // Universe 8 shortens only STEP and universe 11 only GLANCE, each to three quarters, e.g.
        // 10 seconds becomes round(7.5) = 8.
        int value = AngelOptions.get(art.id() + ".wait");
        if (art == Art.STEP && variant(player, 8)) {
            value = (int) Math.round(value * 0.75);
        }
        if (art == Art.GLANCE && variant(player, 11)) {
            value = (int) Math.round(value * 0.75);
        }
        return Math.max(0, value);
    }

    /**
     * Each range or duration getter adds a flat bonus when the matching universe is learned, e.g.
     * universe 3 adds 6 to step.range, so 20 becomes 26.
     */
    public static int stepRange(Player player) {
        return AngelOptions.get("step.range") + (variant(player, 3) ? 6 : 0);
    }

    public static int readingRadius(Player player) {
        return AngelOptions.get("reading.radius") + (variant(player, 1) ? 16 : 0);
    }

    public static int readingSeconds(Player player) {
        return AngelOptions.get("reading.seconds") + (variant(player, 4) ? 4 : 0);
    }

    public static int glanceSeconds(Player player) {
        return AngelOptions.get("glance.seconds") + (variant(player, 2) ? 4 : 0);
    }

    public static int momentSeconds(Player player) {
        return AngelOptions.get("moment.seconds") + (variant(player, 6) ? 2 : 0);
    }

    public static int weightRadius(Player player) {
        return AngelOptions.get("weight.radius") + (variant(player, 10) ? 3 : 0);
    }

    public static int weightDepth(Player player) {
        // Depth is the effect amplifier weight gives mobs: 2 normally, 3 with universe 5.
        return 2 + (variant(player, 5) ? 1 : 0);
    }

    // ------------------------------------------------------------------
    // 发动
    // ------------------------------------------------------------------

    /** 剩余冷却（tick）。 */
    public static int waitLeft(ServerPlayer player, Art art) {
        // Value is in ticks, not seconds; use converts it to whole seconds for the refusal
        // message.
        return StaffRules.cooldownLeft(player, art.cooldownKey());
    }

    public static void request(ServerPlayer player, int artOrdinal) {
        Art art = Art.of(artOrdinal);
        if (art == null) {
            return;
        }
        // use always returns a component, a refusal or the done message, so one is always shown
        // here; the refresh runs either way so the client view follows cost and cooldown changes.
        Component refuse = use(player, art);
        if (refuse != null) {
            player.m_5661_(refuse, true);
        }
        AngelService.refresh(player);
    }

    /** @return 给玩家看的结果：成功时是完成消息，否则是拒绝原因。 */
    public static Component use(ServerPlayer player, Art art) {
        // Repeating the option check separates an art switched off (refuse.off) from one that is
        // on but not yet earned (refuse.locked with its requirement).
        if (!unlocked(player, art)) {
            return AngelOptions.on("arts.on") && AngelOptions.on(art.id() + ".on")
                    ? Component.m_237110_("angelpath.cysator.art.refuse.locked",
                    art.title(), requirement(art))
                    : Component.m_237110_("angelpath.cysator.art.refuse.off", art.title());
        }
        Component busy = StaffRules.busy(player);
        if (busy != null) {
            return busy;
        }
        // Any of these four player-state checks refuses before cooldown or cost is looked at.
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_()
                || player.m_5803_()) {
            return Component.m_237115_("angelpath.cysator.art.refuse.state");
        }
        // 第 12 宇宙修正：上次天跃后的一小段时间内可免费再跃一次
        boolean followFree = art == Art.STEP && variant(player, 12)
                && STEPPED.containsKey(player.m_20148_())
                && player.f_8924_.m_129921_() - STEPPED.get(player.m_20148_()) <= STEP_FOLLOW_TICKS;
        // A free follow-up ignores a running cooldown; the window is inclusive, so a step stamped
        // at tick 1000 allows a free one through tick 1060.
        int wait = waitLeft(player, art);
        if (wait > 0 && !followFree) {
            // (wait + 19) / 20 rounds ticks up to whole seconds, e.g. 21 ticks shows 2 and 20
            // shows 1.
            return Component.m_237110_("angelpath.cysator.art.refuse.wait",
                    art.title(), (wait + 19) / 20);
        }
        // Cost is a fraction for StaffRules, e.g. 20 percent becomes 0.2F; a zero cost skips the
        // canPay check.
        float cost = followFree ? 0F : costPct(player, art) / 100F;
        if (cost > 0F && !StaffRules.canPay(player, cost)) {
            return Component.m_237110_("angelpath.cysator.art.refuse.ki",
                    art.title(), costPct(player, art));
        }
        // Art routines return null on success or a failure message; a failure leaves ki, cooldown
        // and the step record untouched.
        Component fail = perform(player, art);
        if (fail != null) {
            return fail;
        }
        // 成功才收款、才起 CD
        if (cost > 0F) {
            StaffRules.pay(player, cost);
        }
        // A free step consumes the record so it cannot chain; only a paid step stamps a new tick,
        // so steps go paid, free, paid.
        if (followFree) {
            STEPPED.remove(player.m_20148_());
        } else if (art == Art.STEP) {
            STEPPED.put(player.m_20148_(), (long) player.f_8924_.m_129921_());
        }
        // waitSeconds is read again here so the cooldown uses the same lesson-adjusted value;
        // seconds times 20 gives ticks, e.g. 8 becomes 160.
        if (!followFree && waitSeconds(player, art) > 0) {
            StaffRules.startCooldown(player, art.cooldownKey(), waitSeconds(player, art) * 20);
        }
        // Career credit and flourish run only after a successful, paid cast.
        AngelCareer.addUsed(player, art.id());
        Lessons.flourish(player);
        return Component.m_237115_("angelpath.cysator.art." + art.id() + ".done");
    }

    private static Component perform(ServerPlayer player, Art art) {
        // Exhaustive switch over Art; a new constant needs a branch here and in about.
        return switch (art) {
            case STEP -> step(player);
            case READING -> reading(player);
            case GLANCE -> glance(player);
            case MOMENT -> moment(player);
            case WEIGHT -> weight(player);
        };
    }

    // ------------------------------------------------------------------
    // 天跃：沿视线瞬移
    // ------------------------------------------------------------------

    private static final int STEP_FOLLOW_TICKS = 60;

    /** 上次天跃的 tick，供免费追随判断。 */
    private static final Map<UUID, Long> STEPPED = new ConcurrentHashMap<>();

    /** 沿视线找最远的可站立脚下位置；太近或落在该流体中返回 null。 */
    public static Vec3 stepTarget(ServerPlayer player, double range) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        double height = player.m_20192_();
        Vec3 foot = null;
        // Samples every half block from 1 to range along the look line, lowered by height so each
        // sample is a foot position under an eye-line point; the first blocked box, or a sample
        // with y below level.m_141937_() + 1, stops the scan, so foot is the last clear sample
        // before any obstacle and never a point past it.
        for (double d = 1D; d <= range; d += 0.5D) {
            Vec3 at = eye.m_82549_(look.m_82490_(d)).m_82492_(0D, height, 0D);
            AABB box = player.m_6972_(player.m_20089_()).m_20393_(at);
            if (!level.m_45756_(player, box) || at.f_82480_ < level.m_141937_() + 1) {
                break;
            }
            foot = at;
        }
        // Null when even the first sample is blocked, or when the m_82557_ value against the
        // player's position is under 4, i.e. a landing too close to be worth moving.
        if (foot == null || foot.m_82557_(player.m_20182_()) < 4D) {
            return null;
        }
        // 落点所在格或下一格含该类流体则不可用
        BlockPos below = BlockPos.m_274561_(foot.f_82479_, foot.f_82480_ + 0.1D, foot.f_82481_);
        if (level.m_6425_(below).m_205070_(FluidTags.f_13132_)
                || level.m_6425_(below.m_7495_()).m_205070_(FluidTags.f_13132_)) {
            return null;
        }
        return foot;
    }

    private static Component step(ServerPlayer player) {
        // A null target fails with step.nowhere, so nothing is paid and no cooldown starts.
        Vec3 target = stepTarget(player, stepRange(player));
        if (target == null) {
            return Component.m_237115_("angelpath.cysator.art.step.nowhere");
        }
        ServerLevel level = player.m_284548_();
        Vec3 from = player.m_20182_();
        // 轨迹：一串光点沿线铺开
        int seg = 14;
        for (int i = 0; i <= seg; i++) {
            double t = (double) i / seg;
            level.m_8767_(i % 3 == 0 ? UltraParticles.STAR_MOTE.get()
                            : UltraParticles.LIGHT_MOTE.get(),
                    from.f_82479_ + (target.f_82479_ - from.f_82479_) * t,
                    from.f_82480_ + 0.9D + (target.f_82480_ - from.f_82480_) * t,
                    from.f_82481_ + (target.f_82481_ - from.f_82481_) * t, 1, 0.05D, 0.1D, 0.05D, 0D);
        }
        // The trail above uses the old position; everything after carry uses the target, and the
        // sound plays at the player's position after the move.
        StaffRules.carry(player, level, target.f_82479_, target.f_82480_, target.f_82481_,
                player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0F;
        level.m_8767_(UltraParticles.STAR_MOTE.get(),
                target.f_82479_, target.f_82480_ + 1.0D, target.f_82481_,
                8, 0.3D, 0.6D, 0.3D, 0.02D);
        level.m_5594_(null, player.m_20183_(),
                UltraSounds.INSTINCT_EVADE.get(), SoundSource.PLAYERS, 0.9F, 1.2F);
        return null;
    }

    // ------------------------------------------------------------------
    // 读势：把附近战斗者的强弱档位发给客户端
    // ------------------------------------------------------------------

    private static final int GREAT_FIGHTERS = 24;

    /**
     * 对方真值相对自己真值的档位：0 无/远弱，1 较弱，2 相当，3 较强，4 远强，5 无上限。
     */
    public static int band(long mine, long theirs) {
        // With mine 1000: theirs 200 gives ratio 0.2, band 0; 900 gives 0.9, band 2; 3000 gives
        // 3.0, band 3; 5000 gives 5.0, band 4. Long.MAX_VALUE short-circuits to 5, and mine of 0
        // or less is treated as 1.
        if (theirs == Long.MAX_VALUE) {
            return 5;
        }
        if (theirs <= 0L) {
            return 0;
        }
        double ratio = (double) theirs / Math.max(1L, mine);
        return ratio < 0.25D ? 0
                : ratio < 0.85D ? 1
                : ratio <= 1.2D ? 2
                : ratio <= 4.0D ? 3
                : 4;
    }

    /** 只标记玩家、敌对生物和有战力的 mob。 */
    private static boolean fighter(LivingEntity entity) {
        // Players and Enemy instances always count; any other Mob counts only with a positive true
        // value.
        return entity instanceof Player
                || entity instanceof Enemy
                || entity instanceof Mob mob && BattlePowerApply.trueValue(mob) > 0L;
    }

    private static Component reading(ServerPlayer player) {
        double radius = readingRadius(player);
        // The query box is the player's bounds grown by radius; the predicate then trims it to a
        // sphere by comparing against radius squared.
        AABB box = player.m_20191_().m_82400_(radius);
        long mine = BattlePowerApply.trueValue(player);
        List<LivingEntity> found = player.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && !e.m_5833_() && fighter(e)
                        && e.m_20280_(player) <= radius * radius);
        // Nearest first, so the cap of 24 marks keeps the closest fighters.
        found.sort(Comparator.comparingDouble(e -> e.m_20280_(player)));
        List<AngelReadingS2CPacket.Mark> marks = new ArrayList<>();
        for (LivingEntity e : found) {
            if (marks.size() >= GREAT_FIGHTERS) {
                break;
            }
            // Players passing either of these two checks are skipped without taking a slot.
            if (e instanceof ServerPlayer sp && (sp.m_7500_() || sp.m_5833_())) {
                continue;
            }
            long theirs = BattlePowerApply.trueValue(e);
            // Each mark carries the entity id, its band, 1 for players or 0 otherwise, and a float
            // position snapshot taken at cast time.
            marks.add(new AngelReadingS2CPacket.Mark(e.m_19879_(), band(mine, theirs),
                    e instanceof Player ? 1 : 0, (float) e.m_20185_(), (float) e.m_20186_(), (float) e.m_20189_()));
        }
        // An empty result fails, so reading costs nothing when no one qualifies.
        if (marks.isEmpty()) {
            return Component.m_237115_("angelpath.cysator.art.reading.none");
        }
        // The packet goes out only when f_8906_ is set, yet the cast still succeeds; duration is
        // readingSeconds in ticks, e.g. 8 seconds gives 160.
        if (player.f_8906_ != null) {
            UltraNetwork.toPlayer(player, new AngelReadingS2CPacket(
                    readingSeconds(player) * 20, marks));
        }
        player.m_284548_().m_5594_(null, player.m_20183_(),
                UltraSounds.STAFF_SIGHT.get(), SoundSource.PLAYERS, 0.7F, 1.2F);
        return null;
    }

    // ------------------------------------------------------------------
    // 辉护：窗口内下一次受击按比例减伤
    // ------------------------------------------------------------------

    /** 辉护窗口的截止 tick，只存内存。 */
    private static final Map<UUID, Long> GLANCING = new ConcurrentHashMap<>();

    private static Component glance(ServerPlayer player) {
        // Stores the deadline tick, e.g. tick 2000 with 6 seconds gives 2120; recasting replaces
        // the entry, so windows never stack.
        GLANCING.put(player.m_20148_(),
                player.f_8924_.m_129921_() + (long) glanceSeconds(player) * 20L);
        ServerLevel level = player.m_284548_();
        level.m_8767_(UltraParticles.LIGHT_MOTE.get(),
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                14, 0.5D, 0.8D, 0.5D, 0.01D);
        level.m_5594_(null, player.m_20183_(),
                UltraSounds.STAFF_CHIME.get(), SoundSource.PLAYERS, 0.8F, 1.1F);
        return null;
    }

    public static boolean glancing(ServerPlayer player) {
        Long until = GLANCING.get(player.m_20148_());
        // Inclusive of the deadline tick; an expired entry stays in the map until onHurt, logout,
        // death or clear removes it.
        return until != null && player.f_8924_.m_129921_() <= until;
    }

    /**
     * LOWEST priority runs after handlers at higher priorities, so the cut applies to the amount
     * they have already adjusted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        // The isEmpty check skips the lookup on every hurt event while no one holds a window.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0F
                || GLANCING.isEmpty()) {
            return;
        }
        Long until = GLANCING.get(player.m_20148_());
        if (until == null) {
            return;
        }
        // An expired window is dropped without softening the hit.
        if (player.f_8924_.m_129921_() > until) {
            GLANCING.remove(player.m_20148_());
            return;
        }
        // 一个窗口只护一次
        GLANCING.remove(player.m_20148_());
        // softenPercent 40 keeps 0.6, so 10 damage becomes 6; a value above 100 makes keep
        // negative and the max clamps damage to 0.
        float keep = 1F - AngelOptions.get("glance.softenPercent") / 100F;
        event.setAmount(Math.max(0F, event.getAmount() * keep));
        ServerLevel level = player.m_284548_();
        level.m_8767_(UltraParticles.SPARK.get(),
                player.m_20185_(), player.m_20186_() + 1.2D, player.m_20189_(),
                10, 0.3D, 0.4D, 0.3D, 0.1D);
        level.m_5594_(null, player.m_20183_(),
                UltraSounds.INSTINCT_EVADE.get(), SoundSource.PLAYERS, 0.8F, 1.5F);
        player.m_5661_(Component.m_237115_("angelpath.cysator.art.glance.turned"), true);
    }

    // ------------------------------------------------------------------
    // 定时：施法者周围一段时间内友方加速、敌方减速、投射物减速
    // ------------------------------------------------------------------

    /** 同队、结盟或驯服者同队的实体算友方。 */
    public static boolean allied(ServerPlayer caster, Entity entity) {
        // The caster is always its own ally, which tick relies on for any entity equal to the
        // caster.
        if (entity == caster) {
            return true;
        }
        if (entity instanceof ServerPlayer other) {
            return StaffRules.sameParty(caster, other) || caster.m_7307_(other);
        }
        // Tamed animals are allied when the owner UUID is the caster's, or when that owner is
        // found online and in the caster's party; an offline owner counts only by UUID.
        if (entity instanceof TamableAnimal tame && tame.m_21805_() != null) {
            ServerPlayer owner = caster.f_8924_.m_6846_().m_11259_(tame.m_21805_());
            return tame.m_21805_().equals(caster.m_20148_())
                    || owner != null && StaffRules.sameParty(caster, owner);
        }
        // Any other entity falls back to the caster's own m_7307_ check.
        return caster.m_7307_(entity);
    }

    /**
     * Holds the caster reference, the dimension id string at cast time and the end tick; one
     * moment per caster, and recasting replaces it.
     */
    private record Moment(ServerPlayer caster, String dimension, long until) {
    }

    private static final Map<UUID, Moment> MOMENTS = new ConcurrentHashMap<>();

    private static Component moment(ServerPlayer player) {
        MOMENTS.put(player.m_20148_(), new Moment(player,
                player.m_9236_().m_46472_().m_135782_().toString(),
                player.f_8924_.m_129921_() + (long) momentSeconds(player) * 20L));
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, player.m_20183_(),
                UltraSounds.TIMESKIP_START.get(), SoundSource.PLAYERS, 1.0F, 1.3F);
        // Radius here and in tick is the plain option; only the duration gains a lesson bonus.
        ring(level, player.m_20182_(), AngelOptions.get("moment.radius"), 28);
        return null;
    }

    public static boolean momentRunning(ServerPlayer player) {
        // True from cast until tick removes the entry, which happens on the first tick where now
        // exceeds until.
        return MOMENTS.containsKey(player.m_20148_());
    }

    /** 绕身一圈粒子：地面一环碎片、高处一环光点。 */
    private static void ring(ServerLevel level, Vec3 center, double radius, int points) {
        // Points sit at angle 2π·i/points, e.g. 28 points are about 12.9 degrees apart; each gets
        // a shard at center y + 0.2 and a light mote radius × 0.8 above center.
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2D * i / points;
            level.m_8767_(UltraParticles.TIME_SHARD.get(),
                    center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.2D,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0D, 0D, 0D, 0D);
            level.m_8767_(UltraParticles.LIGHT_MOTE.get(),
                    center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + radius * 0.8D,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0D, 0D, 0D, 0D);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each zone applies once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tick(event.getServer());
    }

    public static void tick(MinecraftServer server) {
        if (MOMENTS.isEmpty()) {
            return;
        }
        long now = server.m_129921_();
        // radius and pvp are read once per tick and shared by every active moment.
        double radius = AngelOptions.get("moment.radius");
        boolean pvp = server.m_129799_();
        Iterator<Map.Entry<UUID, Moment>> it = MOMENTS.entrySet().iterator();
        while (it.hasNext()) {
            Moment moment = it.next().getValue();
            ServerPlayer caster = moment.caster();
            // Expiry or a caster failing m_6084_ ends the moment with the end sound and message;
            // removal goes through the iterator of the concurrent map's entry view.
            if (caster == null || !caster.m_6084_() || now > moment.until()) {
                it.remove();
                if (caster != null) {
                    caster.m_284548_().m_5594_(null, caster.m_20183_(),
                            UltraSounds.TIMESKIP_END.get(), SoundSource.PLAYERS, 0.8F, 1.3F);
                    caster.m_5661_(Component.m_237115_("angelpath.cysator.art.moment.over"), true);
                }
                continue;
            }
            ServerLevel level = caster.m_284548_();
            // A dimension change drops the moment silently, without the end sound or message.
            if (!level.m_46472_().m_135782_().toString().equals(moment.dimension())) {
                it.remove();
                continue;
            }
            // 每 tick 重套短效果，窗口结束后自然消失
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 6, 0, true, false, false));
            AABB box = caster.m_20191_().m_82400_(radius);
            for (Entity entity : level.m_6249_(caster, box,
                    e -> e.m_20280_(caster) <= radius * radius)) {
                // Allied living entities get the same short effect as the caster; allied
                // non-living entities are left alone.
                if (allied(caster, entity)) {
                    if (entity instanceof LivingEntity ally) {
                        ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 6, 0, true, false, false));
                    }
                    continue;
                }
                if (entity instanceof ServerPlayer sp) {
                    // 其他玩家只在允许 PvP 且可伤害时减速
                    if (pvp && !sp.m_7500_() && !sp.m_5833_() && caster.m_7099_(sp)) {
                        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6, 1, true, false, false));
                    }
                    continue;
                }
                // Other living non-players get amplifier 4 and have horizontal velocity scaled to
                // 0.4 every tick, keeping vertical speed, so they crawl while inside.
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6, 4, true, false, false));
                    living.m_20256_(living.m_20184_().m_82542_(0.4D, 1.0D, 0.4D));
                    continue;
                }
                if (entity instanceof Projectile projectile) {
                    // 非友方的投射物被拖慢
                    Entity owner = projectile.m_19749_();
                    if (owner == null || !allied(caster, owner)) {
                        // Velocity is scaled by 0.35 on every tick inside the zone, so after two
                        // ticks a projectile keeps about 0.12 of its speed; f_19864_ is set with
                        // it.
                        projectile.m_20256_(projectile.m_20184_().m_82490_(0.35D));
                        projectile.f_19864_ = true;
                    }
                }
            }
            // Redraws a 20-point ring every 10 ticks rather than every tick.
            if (now % 10L == 0L) {
                ring(level, caster.m_20182_(), radius, 20);
            }
        }
    }

    // ------------------------------------------------------------------
    // 重逢：压住周围的敌人
    // ------------------------------------------------------------------

    private static Component weight(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        double radius = weightRadius(player);
        // ticks is weight.seconds × 20, e.g. 5 gives 100; the universe 5 lesson raises the
        // amplifier, not the duration.
        int ticks = AngelOptions.get("weight.seconds") * 20;
        boolean pvp = player.f_8924_.m_129799_();
        AABB box = player.m_20191_().m_82400_(radius);
        int stomped = 0;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && e.m_20280_(player) <= radius * radius)) {
            if (allied(player, entity)) {
                continue;
            }
            if (entity instanceof ServerPlayer sp) {
                // 玩家只在允许 PvP 且可伤害时受影响，时长最多 3 秒
                if (pvp && !sp.m_7500_() && !sp.m_5833_() && player.m_7099_(sp)
                        && StaffRules.busy(sp) == null) {
                    // Players get at most 60 ticks at amplifier 1, and only when StaffRules.busy
                    // reports nothing for them.
                    sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Math.min(ticks, 60), 1,
                            false, true, true));
                    stomped++;
                }
                continue;
            }
            // Mobs qualify if they are Enemy, have a non-null m_5448_(), or have a positive true
            // value; each also gets 0.5 taken off its vertical velocity.
            if (entity instanceof Mob mob && (entity instanceof Enemy || mob.m_5448_() != null
                    || BattlePowerApply.trueValue(entity) > 0L)) {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, weightDepth(player),
                        false, true, true));
                entity.m_20256_(entity.m_20184_().m_82520_(0D, -0.5D, 0D));
                stomped++;
            }
        }
        // Affecting no one counts as failure, so use charges no ki and starts no cooldown.
        if (stomped == 0) {
            return Component.m_237115_("angelpath.cysator.art.weight.none");
        }
        ring(level, player.m_20182_(), radius, 30);
        level.m_5594_(null, player.m_20183_(),
                UltraSounds.STAFF_STILL.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
        return null;
    }

    // ------------------------------------------------------------------
    // 说明文字
    // ------------------------------------------------------------------

    /** 招式说明，带当前数值。 */
    public static Component about(Player player, Art art) {
        // Numbers come from the same lesson-adjusted getters used at cast time; moment radius,
        // glance percent and weight seconds are read straight from options, as those have no
        // bonus.
        MutableComponent component = switch (art) {
            case STEP -> Component.m_237110_("angelpath.cysator.art.step.about", stepRange(player));
            case READING -> Component.m_237110_("angelpath.cysator.art.reading.about",
                    readingRadius(player), readingSeconds(player));
            case GLANCE -> Component.m_237110_("angelpath.cysator.art.glance.about",
                    AngelOptions.get("glance.softenPercent"), glanceSeconds(player));
            case MOMENT -> Component.m_237110_("angelpath.cysator.art.moment.about",
                    AngelOptions.get("moment.radius"), momentSeconds(player));
            case WEIGHT -> Component.m_237110_("angelpath.cysator.art.weight.about",
                    weightRadius(player), AngelOptions.get("weight.seconds"));
        };
        return component;
    }

    /** 这招可受哪些宇宙的修正，已有和未有分开显示。 */
    public static List<Component> variantsOf(Player player, Art art) {
        List<Component> out = new ArrayList<>();
        // Walks universes 1 to 12, skipping 7 and any whose Signature entry is not this art;
        // universe 9 has a null entry, so it never shows here even though its lesson cuts every
        // cost.
        for (int number = 1; number <= 12; number++) {
            if (number == 7 || Signature.art(number) != art) {
                continue;
            }
            Component name = Domains.of(number).angel().display();
            out.add(Component.m_237110_(variant(player, number)
                            ? "angelpath.cysator.art.variant.have" : "angelpath.cysator.art.variant.lack",
                    name, Component.m_237115_("angelpath.cysator.signature." + number + ".gift")));
        }
        return out;
    }

    // ------------------------------------------------------------------
    // 各宇宙对应的招
    // ------------------------------------------------------------------

    /** 每个宇宙的修正作用在哪一招；第 7、9 宇宙没有对应的招。 */
    public static final class Signature {

        private Signature() {
        }

        /**
         * 13 slots so universe numbers index directly; slots 0 and 7 stay null.
         */
        private static final Art[] TABLE = new Art[13];

        static {
            TABLE[1] = Art.READING;
            TABLE[2] = Art.GLANCE;
            TABLE[3] = Art.STEP;
            TABLE[4] = Art.READING;
            TABLE[5] = Art.WEIGHT;
            TABLE[6] = Art.MOMENT;
            TABLE[8] = Art.STEP;
            TABLE[9] = null;
            TABLE[10] = Art.WEIGHT;
            TABLE[11] = Art.GLANCE;
            TABLE[12] = Art.STEP;
        }

        public static Art art(int universe) {
            // Out-of-range universes give null, the same as slots with no art.
            return universe < 1 || universe >= TABLE.length ? null : TABLE[universe];
        }

        /** 第 7 宇宙不教招。 */
        public static boolean teaches(int universe) {
            // Universe 9 counts as teaching even though its TABLE slot is null.
            return universe >= 1 && universe <= 12 && universe != 7;
        }
    }

    public static String key(Art art, String suffix) {
        // key(Art.STEP, "done") gives angelpath.cysator.art.step.done, the same key use builds on
        // success.
        return "angelpath.cysator.art." + art.id().toLowerCase(Locale.ROOT) + "." + suffix;
    }

    // ------------------------------------------------------------------
    // 生命周期：瞬态不落盘
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops all three kinds of state, the step record included.
        UUID id = event.getEntity().m_20148_();
        GLANCING.remove(id);
        STEPPED.remove(id);
        MOMENTS.remove(id);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death clears the glance window and the moment but keeps the step record.
        if (event.getEntity() instanceof ServerPlayer player) {
            GLANCING.remove(player.m_20148_());
            MOMENTS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The maps are static, so clearing on stop keeps entries from carrying into a later server
        // in the same JVM.
        clear();
    }

    public static void clear() {
        GLANCING.clear();
        STEPPED.clear();
        MOMENTS.clear();
    }

    /** 给调试命令用：当前招式状态（只读）。 */
    public static Map<String, Object> debug(ServerPlayer player) {
        // Builds a fresh map on each call from glancing and momentRunning.
        Map<String, Object> out = new HashMap<>();
        out.put("glancing", glancing(player));
        out.put("moment", momentRunning(player));
        return out;
    }
}
