/*
 * Turns dishes offered to the player's teacher into favour points and favour steps, and reads
 * those steps back as a price discount and as a count of lessons that may be taken out of order.
 * Points are the dish count plus feast points, both stored through AngelCareer, while each step's
 * threshold comes from AngelOptions, so editing the file moves a player's step without touching
 * stored data. serve records a new dish and the timestamps that decide feasts; askEarly spends one
 * of the early lessons earlyLeft counts.
 */
package com.cysator.angelpath;

import net.minecraft.server.level.ServerPlayer;

/**
 * WHIS'S TABLE — offerings of dishes, and the favour they earn.
 *
 * <p>Every new dish served to the teacher adds to the player's favour points;
 * three new dishes within the feast window make a feast worth two more. The
 * favour steps lower Whis's prices and, from the third step on, each step
 * grants one earlier domain's lesson out of order.
 */
public final class AngelTable {

    /** The number of favour steps. */
    public static final int STEPS = 4;

    /** The most a table can ever earn off a merchant's prices: a half. */
    private static final int MOST_DISCOUNT = 50;

    private AngelTable() {}

    // ══════════════════════════════════════════════════════════════════════
    // THE DIALS
    // ══════════════════════════════════════════════════════════════════════

    public static boolean enabled() {
        return AngelOptions.on("table.on");
    }

    /** The points a favour step asks, from the file. */
    private static int threshold(int step) {
        // The step is clamped to 1 through STEPS before the key is built, so threshold(0) reads
        // table.step1 and threshold(9) reads table.step4.
        return AngelOptions.get("table.step" + Math.max(1, Math.min(STEPS, step)));
    }

    // ══════════════════════════════════════════════════════════════════════
    // THE STANDING
    // ══════════════════════════════════════════════════════════════════════

    /** Favour points: the dishes served plus the feast points. */
    public static int points(ServerPlayer player) {
        return AngelCareer.dishCount(player) + AngelCareer.feastPoints(player);
    }

    /** The player's favour step. */
    public static int step(ServerPlayer player) {
        return stepOf(points(player));
    }

    /** The favour step for a given amount of points (0 below the first). */
    public static int stepOf(int points) {
        // Each step is tested on its own and the highest one met wins, so thresholds set out of
        // order still give an answer; with the defaults 3, 8, 15 and 25, 10 points give step 2 and
        // 2 points give 0.
        int step = 0;
        for (int s = 1; s <= STEPS; s++) {
            if (points >= threshold(s)) step = s;
        }
        return step;
    }

    /** The points the next step asks, or -1 once the last step is reached. */
    public static int nextThreshold(int step) {
        // Past the last step there is nothing to reach, hence -1; otherwise step 1 asks
        // threshold(2), which is 8 by default.
        return step >= STEPS ? -1 : threshold(step + 1);
    }

    /** The points at which a step was won (0 for step 0). */
    public static int previousThreshold(int step) {
        // This is the threshold of the step itself, so previousThreshold(2) is 8 by default, the
        // floor of that step's band.
        return step <= 0 ? 0 : threshold(step);
    }

    /** The display name of a favour step. */
    public static net.minecraft.network.chat.Component stepName(int step) {
        return net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.favour." + Math.max(0, Math.min(STEPS, step)) + ".name");
    }

    /** The take from a merchant's price (0% before the first step; up to 50%). */
    public static int discountPercent(ServerPlayer player) {
        if (!enabled()) return 0;
        // With the default of 5 percent per step, step 3 takes 15 percent; at the top of the
        // dial's range, 20 per step, step 3 would reach 60 and is held to MOST_DISCOUNT.
        return Math.min(MOST_DISCOUNT, step(player) * AngelOptions.get("table.discountPerStep"));
    }

    /** A price with the table's discount off it (never below 1). */
    public static long discounted(ServerPlayer player, long price) {
        int off = discountPercent(player);
        // Rounded to the nearest whole unit: a price of 99 at 15 percent off gives 84.15 and so
        // 84, while a price of 1 at 50 percent gives 0.5, which rounds to 1.
        return off <= 0 ? price : Math.max(1L, Math.round(price * (100 - off) / 100.0));
    }

    /** Early lessons still open: one per step past the second, less those taken. */
    public static int earlyLeft(ServerPlayer player) {
        // Steps 1 and 2 earn none, step 3 earns one and step 4 two; the lessons already taken are
        // subtracted, and the result never drops below 0, even when the step falls under what was
        // taken.
        int earned = Math.max(0, step(player) - 2);
        return Math.max(0, earned - AngelCareer.early(player));
    }

    // ══════════════════════════════════════════════════════════════════════
    // THE DISHES
    // ══════════════════════════════════════════════════════════════════════

    /** Item paths refused as uncooked. */
    private static final java.util.Set<String> RAW = java.util.Set.of(
            "beef", "porkchop", "chicken", "mutton", "rabbit",
            "cod", "salmon", "tropical_fish", "potato", "dried_kelp", "kelp");

    /**
     * The dish key for an item, or null when it is no fit offering: it must be
     * food with some nutrition, not raw or spoiled, and without harmful effects.
     */
    public static String dishOf(net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41614_()) return null;
        net.minecraft.world.food.FoodProperties food = stack.m_41720_().m_41473_();
        if (food == null || food.m_38744_() < 2) return null; // too little nutrition
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        String path = id.m_135815_().toLowerCase(java.util.Locale.ROOT);
        // RAW is matched against the whole path, while the other words are matched anywhere in it,
        // so a path such as raw_beef or cooked_poison_stew is refused too.
        if (RAW.contains(path) || path.contains("raw") || path.contains("rotten")
                || path.contains("spider_eye") || path.contains("poison")
                || path.contains("pufferfish") || path.contains("senzu")
                || path.contains("uncooked") || path.contains("chorus")) return null;
        for (var effect : food.m_38749_()) {
            if (effect.getFirst() != null && effect.getFirst().m_19544_().m_19483_()
                    == net.minecraft.world.effect.MobEffectCategory.HARMFUL) return null;
        }
        // The full id, namespace included, is the key, so items with the same path from two
        // namespaces count as two dishes.
        return id.toString();
    }

    /** A dish the player carries: its slot, key, name, and whether it is new to the table. */
    public record Offering(int slot, String dish, net.minecraft.network.chat.Component name, boolean fresh) {}

    /** Each distinct dish in the inventory once, new ones first. */
    public static java.util.List<Offering> offerings(ServerPlayer player) {
        // Inventory order is kept within each list, and fresh is returned with known appended, so
        // new dishes lead.
        java.util.List<Offering> fresh = new java.util.ArrayList<>();
        java.util.List<Offering> known = new java.util.ArrayList<>();
        java.util.List<String> seen = new java.util.ArrayList<>();
        int size = player.m_150109_().m_6643_();
        for (int i = 0; i < size; i++) {
            net.minecraft.world.item.ItemStack stack = player.m_150109_().m_8020_(i);
            String dish = dishOf(stack);
            // Only the first slot holding a dish is offered; later stacks of the same dish are
            // skipped, so the slot in each Offering is where serve will take from.
            if (dish == null || seen.contains(dish)) continue;
            seen.add(dish);
            boolean isNew = !AngelCareer.served(player, dish);
            (isNew ? fresh : known).add(new Offering(i, dish, stack.m_41786_(), isNew));
        }
        fresh.addAll(known);
        return fresh;
    }

    /** The outcome of an offering: the teacher's word and whether the dish was taken. */
    public record Served(net.minecraft.network.chat.Component message, boolean done) {}

    /** Serve the dish in a slot to the teacher. A new dish takes one item from the slot. */
    public static Served serve(ServerPlayer player, int slot) {
        // The checks run in a fixed order, and each refusal returns done false with nothing
        // changed: table or career off, path not begun, teacher not near, slot out of range, then
        // no fit dish in the slot.
        if (!enabled() || !AngelOptions.on("career.on")) return new Served(net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.table.refuse.off"), false);
        if (AngelPath.stage(player) < 1) return new Served(net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.table.refuse.not_begun"), false);
        if (!AngelPath.nearTeacher(player)) return new Served(net.minecraft.network.chat.Component.m_237110_("angelpath.cysator.table.refuse.far", AngelPath.teacherName(player)), false);
        if (slot < 0 || slot >= player.m_150109_().m_6643_()) return new Served(net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.table.refuse.gone"), false);
        net.minecraft.world.item.ItemStack stack = player.m_150109_().m_8020_(slot);
        String dish = dishOf(stack);
        if (dish == null) return new Served(net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.table.refuse.gone"), false);
        net.minecraft.network.chat.Component name = stack.m_41786_();
        net.minecraft.network.chat.Component teacher = AngelPath.teacherName(player);
        // A dish served before is named but not taken; only new dishes cost an item and count.
        if (AngelCareer.served(player, dish)) {
            return new Served(net.minecraft.network.chat.Component.m_237110_("angelpath.cysator.table.known", teacher, name), false);
        }
        // The step is read before the dish is added, so the notice below fires only when this
        // serving actually crosses a threshold.
        int before = step(player);
        stack.m_41774_(1);
        AngelCareer.addDish(player, dish);
        // Three new dishes within the feast window make a feast, worth two
        // more favour points; the window then starts over.
        long now = System.currentTimeMillis();
        long window = AngelOptions.get("table.feastMinutes") * 60_000L;
        long[] recent = AngelCareer.recentDishes(player);
        java.util.List<Long> kept = new java.util.ArrayList<>();
        // Stamps outside the window are dropped before now is added: with the default ten minutes,
        // stamps 2 and 12 minutes old leave two in all and no feast, while two stamps inside the
        // window plus now make three.
        for (long at : recent) if (now - at <= window) kept.add(at);
        kept.add(now);
        boolean feast = kept.size() >= 3;
        if (feast) {
            AngelCareer.addFeastPoints(player, 2);
            // Clearing the list keeps a feast's three dishes from counting toward the next one;
            // the stored array is then empty.
            kept.clear();
        }
        long[] store = new long[kept.size()];
        for (int i = 0; i < store.length; i++) store[i] = kept.get(i);
        AngelCareer.setRecentDishes(player, store);
        AngelJournal.deed(player, 1);
        player.m_284548_().m_5594_(null, player.m_20183_(), com.cysator.sound.UltraSounds.UI_CONFIRM.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1.30f);
        // Read after both the dish and any feast points are stored, so a feast can lift the step
        // too.
        int after = step(player);
        com.cysator.CysaTor.LOGGER.info("[AngelPath] {} served {} ({} dishes, favour step {}).",
                player.m_36316_().getName(), dish, AngelCareer.dishCount(player), after);
        if (after > before) {
            AngelService.notice(player, "angel_favour", 0xCDBBFF, 0,
                    net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.notice.favour.head"),
                    net.minecraft.network.chat.Component.m_237110_("angelpath.cysator.notice.favour.line",
                            teacher, stepName(after)),
                    1, -1f);
        }
        return new Served(net.minecraft.network.chat.Component.m_237110_(feast ? "angelpath.cysator.table.feast" : "angelpath.cysator.table.new", teacher, name), true);
    }

    // ══════════════════════════════════════════════════════════════════════
    // EARLY LESSONS
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Take an earlier domain's lesson out of order. Refused without an early
     * lesson left (see {@link #earlyLeft}); when granted, the lesson is marked
     * learned at once.
     */
    public static Served askEarly(ServerPlayer player, int universe) {
        if (!enabled() || !Lessons.enabled()) return new Served(net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.table.refuse.off"), false);
        if (AngelPath.stage(player) < 1) return new Served(net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.table.refuse.not_begun"), false);
        if (!com.cysator.multiverse.Multiverse.valid(universe) || Lessons.entry(universe) == null)
            return new Served(net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.table.refuse.no_lesson"), false);
        if (Lessons.learned(player, universe)) return new Served(net.minecraft.network.chat.Component.m_237115_("angelpath.cysator.table.refuse.have_lesson"), false);
        if (earlyLeft(player) <= 0) {
            return new Served(net.minecraft.network.chat.Component.m_237110_("angelpath.cysator.table.refuse.favour", AngelPath.teacherName(player)), false);
        }
        // The early count is raised before the lesson is marked, so earlyLeft is one lower for the
        // next request.
        AngelCareer.addEarly(player);
        Lessons.setLearned(player, universe, true);
        Lessons.flourish(player);
        player.m_284548_().m_5594_(null, player.m_20183_(), com.cysator.sound.UltraSounds.ANGEL_PATH_ADVANCE.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.20f);
        AngelJournal.deed(player, 1);
        com.cysator.divine.Domains.Domain domain = com.cysator.divine.Domains.of(universe);
        return new Served(net.minecraft.network.chat.Component.m_237110_("angelpath.cysator.table.early.done", AngelPath.teacherName(player), domain.angel().display()), true);
    }
}
