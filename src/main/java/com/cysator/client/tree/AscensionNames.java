/*
 * Builds display components for ascension tree nodes, lanes, rail chapters, ladders, Regalia
 * entries and requirement ids. Each builder tries a fixed order of lang keys through has and
 * first, and humanizes the id only when none of them is present. Node ids are colon-separated, and
 * each kind reads its fields by position: for example, a form id's second part "s" marks a stack,
 * and its third and fourth parts are the line and the form. Form and line names depend on the
 * local player's race, which is read fresh on every call. Node names are cached in a static map
 * that forget empties.
 */
package com.cysator.client.tree;

import com.cysator.client.utilities.FormNames;
import com.cysator.journal.Factions;
import com.cysator.tree.AscensionNode;
import com.cysator.tree.AscensionTable;
import com.cysator.utilities.FormGuide;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The shared bank of display names for the tree.
 *
 * <p>Names resolve from lang entries wherever one exists and only fall back to a
 * generated title (via {@link FormNames#humanize}) when no entry is present.
 */
@OnlyIn(Dist.CLIENT)
public final class AscensionNames {

    private AscensionNames() { }

    /**
     * Any RuntimeException from the I18n lookup counts as the key being absent, so callers fall
     * through to their next key instead of failing.
     */
    private static boolean has(String key) {
        try {
            return I18n.m_118936_(key);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** First key present in the lang file, else a humanized fallback — the lookup primitive. */
    private static Component first(String fallbackId, String... keys) {
        // Keys are tried left to right, so their order sets priority; with no keys, or none
        // present, the fallback id is humanized.
        for (String key : keys) if (has(key)) return Component.m_237115_(key);
        return Component.m_237113_(FormNames.humanize(fallbackId));
    }

    /**
     * The local player's race — the selector that drives form / transformation
     * naming. A missing player or a failed capability read degrades to saiyan.
     */
    public static String race() {
        try {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player == null) return "saiyan";
            // The capability may be absent on the player, and an empty result also yields saiyan.
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map((StatsData data) -> data.getCharacter().getRaceName())
                    .orElse("saiyan");
        } catch (RuntimeException | LinkageError ignored) {
            return "saiyan"; // an informational read must never crash
        }
    }

    /**
     * The Master's name: DragonMineZ's own {@code master_<id>} entry before Ultra's
     * and other packs' entries.
     */
    public static Component master(String masterId) {
        // When none of the three keys exists, the raw master id is humanized.
        return first(masterId,
                "entity.dragonminez.master_" + masterId,
                "entity.cysator.master_" + masterId,
                "entity.noeabosses.master_" + masterId);
    }

    /** A technique's name from the game's own skill entries, else generated. */
    public static Component skill(String skillId) {
        // Ultra's technique key is tried before DragonMineZ's and before both skill keys, so an
        // Ultra entry takes precedence.
        return first(skillId,
                "technique.cysator." + skillId,
                "technique.dragonminez." + skillId,
                "skill.dragonminez." + skillId,
                "skill.cysator." + skillId);
    }

    /**
     * A saga's name from {@code QuestRegistry}, else Ultra's own lang entry
     * {@code dmz.saga.<id>}, else a generated title.
     */
    public static Component saga(String sagaId) {
        try {
            Saga saga = QuestRegistry.getClientSaga(sagaId);
            // A saga whose name is null or empty is treated as unknown and goes to the id path.
            if (saga != null && saga.getName() != null && !saga.getName().isEmpty()) {
                // The saga's name is itself tried as a lang key; when it is not one, everything up
                // to the last dot is stripped before humanizing, so a.b.final_saga is titled from
                // final_saga.
                return has(saga.getName())
                        ? Component.m_237115_(saga.getName())
                        : Component.m_237113_(FormNames.humanize(saga.getName().replaceAll("^.*\\.", "")));
            }
        } catch (RuntimeException ignored) {
            // fall through to the id path
        }
        // Reached both when the registry has no usable saga and when the registry call throws.
        return first(sagaId, "dmz.saga." + sagaId);
    }

    /** Drop the name cache. */
    static void forget() {
        // Cached form and line names embed the race that was read when they were built, and the
        // cache key omits race, so those names stay as built until this clears the map.
        NAMES.clear();
    }

    // ---------------------------------------------------------------- the tree's own vocabulary

    /** Full name of a node. */
    public static Component name(AscensionNode node) {
        // Names are cached by kind, id and arg.
        String key = node.kind + "|" + node.id + "|" + node.arg;
        // Two nodes with the same kind, id and arg share one cached component.
        Component named = NAMES.get(key);
        if (named == null) {
            named = made(node);
            // Bounded so the cache cannot grow without limit.
            if (NAMES.size() > 2000) NAMES.clear();
            // The map is emptied whole, not trimmed, once it holds more than 2000 entries, so it
            // never exceeds 2001.
            NAMES.put(key, named);
        }
        return named;
    }

    /**
     * A plain HashMap with no locking, shared by every caller of name and nameOf.
     */
    private static final Map<String, Component> NAMES = new HashMap<>();

    /**
     * The race is read once per call, even for kinds that never use it.
     */
    private static Component made(AscensionNode node) {
        String id = node.id;
        String race = race();
        // Fields are positional after splitting on colons; a missing part falls back to the whole
        // id or to an empty line.
        String[] p = id.split(":");
        return switch (node.kind) {
            case 0 -> {
                // For form:s:ssj:ssj3, the node is a stack form on line ssj named ssj3, and null
                // is passed in place of the race; form:x:ssj:ssj3 passes the player's race.
                boolean stack = p.length > 1 && "s".equals(p[1]);
                String line = p.length > 2 ? p[2] : "";
                String form = p.length > 3 ? p[3] : id;
                // The form component is flattened to its string here, so the cached name keeps the
                // text as it resolved at this moment.
                yield Component.m_237113_(FormNames.form(stack ? null : race, line, form).getString());
            }
            case 1 -> {
                boolean stack = p.length > 1 && "s".equals(p[1]);
                String line = p.length > 2 ? p[2] : id;
                // Stack lines pass the marker "*stack" in place of the race, and the node's arg
                // goes along to FormNames.line.
                yield FormNames.line(stack ? "*stack" : race, line, node.arg);
            }
            case 2 -> master(p.length > 1 ? p[1] : id);
            case 3 -> skill(p.length > 1 ? p[1] : id);
            case 4 -> {
                String regimen = p.length > 1 ? p[1] : id;
                // The seal entry wins over the regimen's plain name.
                String key = "regimen.cysator." + regimen + ".seal";
                // The seal key is checked first; only without it are the regimen's plain key and
                // then the humanized regimen id tried.
                yield has(key) ? Component.m_237115_(key)
                        : first(regimen, "regimen.cysator." + regimen);
            }
            case 5 -> Component.m_237115_("gui.cysator.ascension.node.godki");
            case 6 -> {
                // A missing stage part gives 1, and a non-numeric one also parses to 1, so angel:x
                // names stage 1.
                int n = p.length > 1 ? parse(p[1]) : 1;
                yield Component.m_237115_("angelpath.cysator.stage." + n + ".name");
            }
            case 7 ->
                    Component.m_237115_("gui.cysator.ascension.node.destroyer." + (p.length > 1 ? parse(p[1]) : 1));
            // A missing universe part defaults to 0, but a non-numeric part parses to 1.
            case 8 ->
                    Component.m_237110_("gui.cysator.ascension.node.universe", (p.length > 1 ? parse(p[1]) : 0));
            case 9 -> saga(p.length > 1 ? p[1] : id);
            // Kinds outside 0 to 9 are named from the humanized full id.
            default -> Component.m_237113_(FormNames.humanize(id));
        };
    }

    /**
     * A name for an id that is only known as a prerequisite. A requirement naming
     * another node reads as that node's name when the table has it; anything else
     * is named from the id's kind prefix, or humanized.
     */
    public static Component nameOf(String id, Map<String, AscensionNode> byId) {
        AscensionNode known = byId.get(id);
        // A node found in byId is named through the cache exactly as it is on the tree.
        if (known != null) return name(known);
        String[] p = id.split(":");
        // The prefix before the first colon maps to the same kind numbers that made switches on;
        // an id with no colon is its own prefix.
        int kind = switch (p[0]) {
            case "form" -> 0;
            case "line" -> 1;
            case "master" -> 2;
            case "skill" -> 3;
            case "regimen" -> 4;
            case "godki" -> 5;
            case "angel" -> 6;
            case "destroyer" -> 7;
            case "universe" -> 8;
            case "saga" -> 9;
            default -> -1;
        };
        if (kind < 0) return Component.m_237113_(FormNames.humanize(id));
        // Name a stand-in node built from the id, so a requirement and its target agree.
        return name(new AscensionNode(id, kind, 0, ""));
    }

    /**
     * Non-numeric text becomes 1, not 0; callers that want a different default check whether the
     * part is present first.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The quiet line under a node's name — its place and kind at a glance. */
    public static Component sub(AscensionNode node) {
        String[] p = node.id.split(":");
        return switch (node.kind) {
            case 0 -> {
                boolean stack = p.length > 1 && "s".equals(p[1]);
                String line = p.length > 2 ? p[2] : "";
                // A form's sub line is the name of its line, using the same stack rule as made.
                yield FormNames.line(stack ? "*stack" : race(), line, node.arg);
            }
            case 4 -> {
                // The grade minus one is clamped to 0..2, so grade 1 gives .grade.0, grade 5 gives
                // .grade.2, and grade 0 or a negative grade gives .grade.0.
                int grade = p.length > 2 ? parse(p[2]) : 1;
                yield Component.m_237115_("regimen.cysator.grade."
                        + Math.max(0, Math.min(2, grade - 1)));
            }
            case 8 ->
                    // The faction the universe belongs to.
                    Component.m_237115_(Factions.of(p.length > 1 ? parse(p[1]) : 7).key());
            case 3 -> Component.m_237115_("gui.cysator.ascension.kind.skill");
            // Kinds without a case of their own here, including 1, 2 and 9, use the kind key from
            // kindId.
            default -> Component.m_237115_("gui.cysator.ascension.kind." + kindId(node.kind));
        };
    }

    public static String kindId(int kind) {
        // Every number outside 0..8, including negatives, maps to saga, so kind 9 and unknown
        // kinds share one key.
        return switch (kind) {
            case 0 -> "form";
            case 1 -> "line";
            case 2 -> "master";
            case 3 -> "skill";
            case 4 -> "regimen";
            case 5 -> "godki";
            case 6 -> "angel";
            case 7 -> "destroyer";
            case 8 -> "universe";
            default -> "saga";
        };
    }

    /** A rail entry's name, for a chapter index clamped to the table's chapters. */
    public static Component rail(int chapter) {
        // The index is clamped, so -1 gives the first chapter and any index past the end gives the
        // last.
        return Component.m_237115_("gui.cysator.ascension.rail."
                + AscensionTable.CHAPTERS[Math.max(0, Math.min(AscensionTable.CHAPTERS.length - 1, chapter))]);
    }

    /** A rail heading, for a screen that groups by chapter itself. */
    public static Component chapter(int chapter) {
        // This uses the same clamp as rail, but against AscensionNode.CHAPTERS and the chapter key
        // prefix.
        return Component.m_237115_("gui.cysator.ascension.chapter."
                + AscensionNode.CHAPTERS[Math.max(0, Math.min(AscensionNode.CHAPTERS.length - 1, chapter))]);
    }

    /**
     * A lane's name, taken from the kind of its first card, else from its group id.
     */
    public static Component lane(String group, List<AscensionNode> cards) {
        String id = group;
        // The group id, not a card's id, supplies the split parts used for form and regimen lanes.
        String[] p = id.split(":");
        if (!cards.isEmpty()) {
            AscensionNode first = cards.get(0);
            return switch (first.kind) {
                case 0 -> {
                    boolean stack = p.length > 1 && "s".equals(p[1]);
                    String line = p.length > 2 ? p[2] : "";
                    yield FormNames.line(stack ? "*stack" : race(), line, first.arg);
                }
                // Line and master lanes take the cached full name of their first card.
                case 2, 1 -> name(first);
                // Skill lanes are named as a master, using the first card's arg as the master id.
                case 3 -> master(first.arg);
                case 4 ->
                        first(p.length > 1 ? p[1] : id, "regimen.cysator." + (p.length > 1 ? p[1] : id));
                default -> lanePath(group);
            };
        }
        // An empty card list goes straight to the fixed group names.
        return lanePath(group);
    }

    private static Component lanePath(String group) {
        return switch (group) {
            case "path:godki" -> Component.m_237115_("gui.cysator.ascension.lane.godki");
            case "path:angel" -> Component.m_237115_("gui.cysator.ascension.lane.angel");
            case "path:destroyer" -> Component.m_237115_("gui.cysator.ascension.lane.destroyer");
            case "universes" -> Component.m_237115_("gui.cysator.ascension.lane.universes");
            case "sagas" -> Component.m_237115_("gui.cysator.ascension.lane.sagas");
            // Unlisted groups drop everything up to the last colon before humanizing, so a group
            // a:b:c is titled from c.
            default -> Component.m_237113_(FormNames.humanize(group.replaceAll("^.*:", "")));
        };
    }

    // ---------------------------------------------------------------- the ladders

    /** A ladder's name, else a generated title. */
    public static Component ladder(String ladderId) {
        String key = "ascension.cysator.ladder." + ladderId;
        return has(key) ? Component.m_237115_(key) : Component.m_237113_(FormNames.humanize(ladderId));
    }

    /** A ladder's one-line description, else empty. */
    public static Component ladderAbout(String ladderId) {
        String key = "ascension.cysator.ladder." + ladderId + ".about";
        // Without the about key, the result is an empty component rather than generated text.
        return has(key) ? Component.m_237115_(key) : Component.m_237119_();
    }

    /** A Regalia title's name. */
    public static Component title(String key) {
        // The key is used directly, with no has check and no fallback.
        return Component.m_237115_("regalia.cysator.title." + key);
    }

    /** A Regalia look's name: the seam entry, else the trail entry, else generated. */
    public static Component look(String key) {
        return has("regalia.cysator.seam." + key)
                ? Component.m_237115_("regalia.cysator.seam." + key)
                : has("regalia.cysator.trail." + key)
                        ? Component.m_237115_("regalia.cysator.trail." + key)
                        : Component.m_237113_(FormNames.humanize(key));
    }

    // ---------------------------------------------------------------- readable numbers

    /** {@code 10000} → {@code "10,000"}. Exact, for where the number is wanted. */
    public static String number(long value) {
        // Locale.ROOT fixes comma grouping whatever the player's locale is; for example, -1234567
        // gives -1,234,567.
        return String.format(Locale.ROOT, "%,d", value);
    }

    /** {@code 1000000} → {@code "1M"}; {@code 250000} → {@code "250K"}; small numbers stay exact. */
    public static String short_(long value) {
        // Millions are shortened only when the value divides by 100,000: 1,000,000 gives 1M and
        // 2,500,000 gives 2.5M, but 1,250,000 falls through and gives 1250K.
        if (value >= 1_000_000 && value % 100_000 == 0) {
            return (value % 1_000_000 == 0
                    ? Long.toString(value / 1_000_000)
                    : String.format(Locale.ROOT, "%.1f", value / 1_000_000.0)) + "M";
        }
        // 10,000 gives 10K, while 9,000 and 12,345 stay exact; negative values always stay exact.
        if (value >= 10_000 && value % 1_000 == 0) return (value / 1_000) + "K";
        return number(value);
    }

    /** The unit a ladder counts in, else empty. */
    public static Component unit(String ladderId) {
        String key = "ascension.cysator.ladder." + ladderId + ".unit";
        return has(key) ? Component.m_237115_(key) : Component.m_237119_();
    }

    /** Whether the ladder table is loaded. */
    public static boolean known() {
        return AscensionTable.ladders() != null;
    }

    // ---------------------------------------------------------------- tokens & ids

    /** A {@code "form:..."} / {@code "transformation:..."} token, named. */
    public static Component token(String token) {
        // The race is read fresh, so a token is named for the player's current race.
        return FormNames.reference(race(), token);
    }

    /** The lang key of a form — for screens that style it rather than read it. */
    public static String formKey(String group, String form) {
        // Like token, this key depends on the player's race at the moment of the call.
        return FormGuide.formNameKey(race(), group, form);
    }
}
