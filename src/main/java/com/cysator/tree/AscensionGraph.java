/*
 * Builds a flat, ordered list of AscensionNode entries that describe one player's progression tree
 * from a single AscensionCounters.Sample. build runs six section builders in a fixed order: forms,
 * skills, disciplines, gods, worlds, story. Each builder adds nodes into one shared
 * insertion-ordered map keyed by id. Build then strips every prerequisite or link id that names no
 * built node. Each node carries a kind, a chapter, a lane/slot place, a state from 0 to 3 (3
 * reached only when fully done) and Req entries typed by a small integer. nearest and firstUnmet
 * then read a built list to pick a suggestion and its first obstacle.
 */
package com.cysator.tree;

import com.butterjaffa.noeabosses.DestroyerRank;
import com.cysator.CysaTor;
import com.cysator.angelpath.AngelPath;
import com.cysator.compat.LockedForms;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.DestroyerDomains;
import com.cysator.divine.GodChamber;
import com.cysator.journal.Journal;
import com.cysator.journal.Regimens;
import com.cysator.journal.Whereabouts;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.SpaceAccess;
import com.cysator.net.GodChamberStateS2CPacket;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class AscensionGraph {

    /**
     * Skill nodes under one master fill two slots per lane, then wrap: the third ability goes to
     * lane 2, slot 0.
     */
    private static final int SKILL_COLUMNS = 2;
    /**
     * Universes are laid out four per lane, so universe 6 sits at lane (6-1)/4 = 1, slot (6-1)%4 =
     * 1.
     */
    private static final int UNIVERSE_COLUMNS = 4;

    private final ServerPlayer player;
    private final AscensionCounters.Sample sample;
    private final StatsData data;
    private final Journal.State journal;
    /**
     * Training points are read once at construction and are 0 without stats data; every price
     * requirement compares against this snapshot.
     */
    private final long points;
    /**
     * Insertion order becomes output order. Putting an existing id again replaces the node but
     * keeps the id's first position.
     */
    private final Map<String, AscensionNode> nodes = new LinkedHashMap<>();

    private AscensionGraph(ServerPlayer player, AscensionCounters.Sample sample) {
        this.player = player;
        this.sample = sample;
        this.data = sample.data();
        this.journal = sample.state();
        this.points = data == null ? 0 : data.getResources().getTrainingPoints();
    }

    /**
     * Returns an empty list when the sample has no stats data, so every section builder may use
     * data without a null check.
     */
    public static List<AscensionNode> build(ServerPlayer player, AscensionCounters.Sample sample) {
        AscensionGraph g = new AscensionGraph(player, sample);
        if (g.data == null) return List.of();
        g.forms();
        g.skills();
        g.disciplines();
        g.gods();
        g.worlds();
        g.story();
        // Un prérequis qu'on ne rend pas n'existe pas pour le joueur
        for (AscensionNode n : g.nodes.values()) {
            n.from.removeIf(id -> !g.nodes.containsKey(id));
            n.links.removeIf(id -> !g.nodes.containsKey(id));
        }
        // Returns a fresh mutable copy, so callers can reorder it without touching the internal
        // map.
        return new ArrayList<>(g.nodes.values());
    }

    /**
     * Ids are unique per build: a later node with the same id replaces the earlier one.
     */
    private AscensionNode add(AscensionNode n) {
        nodes.put(n.id, n);
        return n;
    }

    private String lineId(AscensionForms.Line line) {
        // "s:" marks stacking lines and "r:" the others, so a stacking and a non-stacking line
        // with the same key get distinct ids.
        return "line:" + (line.stack ? "s:" : "r:") + line.key;
    }

    private String formId(AscensionForms.Line line, AscensionForms.Form form) {
        // Form names are lowercased here, so two forms of one line differing only by case map to
        // the same id. The id built by hand in forms() must keep this exact format.
        return "form:" + (line.stack ? "s:" : "r:") + line.key + ":" + form.name.toLowerCase(Locale.ROOT);
    }

    /**
     * All form lines are placed in chapter 0; each line gets a head node (kind 1) and one node per
     * form, grouped under the head's id.
     */
    private void forms() {
        String race = data.getCharacter().getRaceName();
        List<AscensionForms.Line> lines = sample.lines();
        // Alias d'une ligne : sa clé, son type et sa compétence
        Map<String, AscensionForms.Line> byAlias = new HashMap<>();
        // When two lines share an alias, putIfAbsent lets the first line in sample order win.
        // Empty aliases are never registered.
        for (AscensionForms.Line line : lines) {
            for (String alias : new String[]{line.key, line.type.toLowerCase(Locale.ROOT), line.skill.toLowerCase(Locale.ROOT)}) {
                if (!alias.isEmpty()) byAlias.putIfAbsent(alias, line);
            }
        }
        int chapterIndex = 0;
        for (AscensionForms.Line line : lines) {
            String lineId = lineId(line);
            AscensionNode head = add(new AscensionNode(lineId, 1, chapterIndex, lineId));
            head.arg = line.skill;
            int next = line.level;
            // The next purchase is the price at index level. For example, level 2 with prices
            // {100, 200, 300, -1} is priced at 300; level 3 hits -1 and is not priced.
            boolean priced = next < line.prices.length && line.prices[next] >= 0;
            // State 3 needs at least one price and a level that has reached the price count.
            // Otherwise any owned level gives 2, a buyable next level gives 1, and 0 remains. For
            // example, prices {100, -1} at level 1 gives 2, not 3.
            head.state = line.level >= Math.max(1, line.prices.length) && line.prices.length > 0 ? 3
                    : line.level > 0 ? 2
                    : priced ? 1 : 0;
            head.have = line.level;
            head.need = line.prices.length;
            // A buyable level adds a kind 5 price requirement. A line with levels left but no
            // valid price, or with no price list at all, gets a kind 8 marker that is never met.
            if (priced) {
                head.cost = line.prices[next];
                head.reqs.add(AscensionNode.Req.of(5, "", points, head.cost, points >= head.cost));
            } else if (line.level < line.prices.length || line.prices.length == 0) {
                head.reqs.add(AscensionNode.Req.of(8, "", 0, 0, false));
            }
            // Master lines get a kind 7 requirement that counts as met as soon as the line has any
            // level.
            if (line.master) {
                head.reqs.add(AscensionNode.Req.of(7, "", 0, 0, line.level > 0));
            }

            // --- Les formes : profondeur pour décaler ce qui dépend de ce qui ---
            Map<String, AscensionForms.Form> byName = new HashMap<>();
            for (AscensionForms.Form form : line.forms) byName.put(form.name.toLowerCase(Locale.ROOT), form);
            Map<String, Integer> depth = new HashMap<>();
            // Fixed-point relaxation over in-line requisites, capped at forms.size()+1 passes and
            // at that depth, so a cycle cannot grow forever. For example, A with no in-line
            // requisite gets 1, B requiring line.A gets 2, and C requiring line.B gets 3.
            for (int pass = 0; pass < line.forms.size() + 1; pass++) {
                boolean changed = false;
                for (AscensionForms.Form form : line.forms) {
                    int d = 0;
                    for (String requisite : form.requisite) {
                        // A requisite is read as "alias.form". The alias picks the line and the
                        // part after the first dot picks the form.
                        AscensionForms.Line target = byAlias.get(requisite.substring(0, requisite.indexOf('.')).toLowerCase(Locale.ROOT));
                        String leg = requisite.substring(requisite.indexOf('.') + 1).toLowerCase(Locale.ROOT);
                        // Only requisites on this same line that name a known form other than
                        // itself shift the depth; cross-line requisites do not.
                        if (target == line && byName.containsKey(leg) && !leg.equals(form.name.toLowerCase(Locale.ROOT))) {
                            d = Math.max(d, depth.getOrDefault(leg, 1));
                        }
                    }
                    int want = d + 1;
                    if (depth.getOrDefault(form.name.toLowerCase(Locale.ROOT), 0) < want && want <= line.forms.size() + 1) {
                        depth.put(form.name.toLowerCase(Locale.ROOT), want);
                        changed = true;
                    }
                }
                if (!changed) break;
            }
            Map<Integer, Integer> slotUsed = new HashMap<>();
            for (AscensionForms.Form form : line.forms) {
                String name = form.name.toLowerCase(Locale.ROOT);
                AscensionNode n = add(new AscensionNode(formId(line, form), 0, chapterIndex, lineId));
                int lane = depth.getOrDefault(name, 1);
                // merge returns the new count for the lane, so the first form in a lane gets slot
                // 0, the second slot 1, and so on.
                int slot = slotUsed.merge(lane, 1, Integer::sum) - 1;
                n.place(lane, slot);
                n.arg = line.skill;
                formState(n, line, form, race);
                boolean hasRel = false;
                // Same-line requisites become from edges and cross-line ones become links.
                // Requisites whose alias matches no line are skipped.
                for (String requisite : form.requisite) {
                    AscensionForms.Line target = byAlias.get(requisite.substring(0, requisite.indexOf('.')).toLowerCase(Locale.ROOT));
                    if (target == null) continue;
                    String id = "form:" + (target.stack ? "s:" : "r:") + target.key + ":"
                            + requisite.substring(requisite.indexOf('.') + 1).toLowerCase(Locale.ROOT);
                    if (target == line) n.from.add(id);
                    else n.links.add(id);
                    hasRel |= target == line;
                }
                // A form with no same-line parent hangs directly from the line head, so every form
                // stays connected to its line.
                if (!hasRel) n.from.add(lineId);
            }
        }
    }

    /**
     * Fills the state, progress and requirements of one form node from the line level, the form's
     * requisites, an optional LockedForms quest and the price of the level the form needs.
     */
    private void formState(AscensionNode n, AscensionForms.Line line, AscensionForms.Form form, String race) {
        int level = line.level;
        boolean levelOk = level >= form.level;
        boolean reqOk = AscensionForms.requisiteMet(data, form);
        String questLine = LockedForms.present()
                ? LockedForms.requirement(line.skill, form.level, race) : "";
        boolean questOk = questLine.isEmpty() || LockedForms.met(questLine, data.getPlayerQuestData());
        // The price is for buying the form's own level, at index form.level-1. It is -1 when that
        // index is outside the price list.
        int price = form.level >= 1 && form.level <= line.prices.length ? line.prices[form.level - 1] : -1;

        n.reqs.add(AscensionNode.Req.of(0, lineId(line), level, form.level, levelOk));
        for (String requisite : form.requisite) {
            // Mastery is floored for have and the needed value is ceiled. For example, mastery
            // 49.6 against 50 shows 49/50 and is not met.
            n.reqs.add(new AscensionNode.Req(1, requisite, form.any ? "any" : "all",
                    (long) Math.floor(AscensionForms.masteryOf(data, requisite)), (long) Math.ceil(form.needMastery),
                    AscensionForms.masteryOf(data, requisite) >= form.needMastery, null));
        }
        if (!questLine.isEmpty()) {
            n.reqs.add(AscensionNode.Req.of(3, questLine, 0, 0, questOk));
            // La quête réclamée vit dans la SAGA : l'arbre la propose explicitement
            int colon = questLine.indexOf(':');
            if (colon > 0) n.links.add("saga:" + questLine.substring(0, colon));
        }

        // Owned forms show mastery progress. An unowned form with its level reached but requisites
        // unmet is state 1 and shows the best requisite mastery.
        if (form.owned) {
            n.state = form.mastered ? 3 : 2;
            n.have = (long) Math.floor(form.mastery);
            n.need = (long) Math.ceil(form.maxMastery);
        } else if (levelOk && !reqOk) {
            n.state = 1;
            double best = 0;
            for (String r : form.requisite) best = Math.max(best, AscensionForms.masteryOf(data, r));
            n.have = (long) Math.floor(best);
            n.need = (long) Math.ceil(form.needMastery);
        } else if (!levelOk && level == form.level - 1 && price >= 0 && questOk) {
            n.state = 1;
            n.cost = price;
            n.reqs.add(AscensionNode.Req.of(5, "", points, price, points >= price));
        } else {
            n.state = 0;
            if (price < 0 && !levelOk) {
                n.reqs.add(AscensionNode.Req.of(8, "", 0, 0, false));
            } else if (price >= 0 && !levelOk) {
                n.cost = price;
                n.reqs.add(AscensionNode.Req.of(5, "", points, price, points >= price));
            }
        }
    }

    /**
     * Builds one hub (kind 2) per master in chapter 1, with one node per non-form ability that
     * passes name and race checks.
     */
    private void skills() {
        SkillsConfig config = ConfigManager.getSkillsConfig();
        if (config == null || config.getSkillOfferings() == null) return;
        String race = data.getCharacter().getRaceName();
        // Une technique peut vivre chez deux maîtres : UN nœud, deux chemins
        Map<String, AscensionNode> byAbility = new HashMap<>();
        for (Map.Entry<String, List<String>> offering : config.getSkillOfferings().entrySet()) {
            String master = offering.getKey().toLowerCase(Locale.ROOT);
            // Master and ability names must be 1–40 lowercase letters, digits or underscores; the
            // node ids are built from them.
            if (!master.matches("[a-z0-9_]{1,40}")) continue;
            String hubId = "master:" + master;
            List<String> abilities = new ArrayList<>();
            for (String ability : offering.getValue()) {
                String name = ability.toLowerCase(Locale.ROOT);
                boolean isForm = config.getFormSkills().contains(ability) || config.getStackSkills().contains(ability);
                // Les formes ont leur propre ligne ; les noms invalides sont écartés
                if (isForm || !name.matches("[a-z0-9_]{1,40}")) continue;
                try {
                    // If the race check throws, the ability is kept, as if it were allowed.
                    if (!config.isSkillAllowedForRace(ability, race)) continue;
                } catch (RuntimeException ignored) {}
                abilities.add(ability);
            }
            if (abilities.isEmpty()) continue;

            AscensionNode hub = add(new AscensionNode(hubId, 2, 1, hubId));
            hub.arg = master;
            // The hub's kind 7 requirement is always added as unmet.
            hub.reqs.add(AscensionNode.Req.of(7, master, 0, 0, false));
            int learned = 0;
            int lane = 1;
            int slot = 0;
            int shown = 0;
            for (String ability : abilities) {
                String id = "skill:" + ability.toLowerCase(Locale.ROOT);
                AscensionNode node = byAbility.get(id);
                // An ability offered by a second master reuses the first node. It is recorded in
                // also and counts toward learned, but not toward shown, so hub.need counts only
                // the nodes this hub created.
                if (node != null) { // déjà vu : un SEUL nœud, deux chemins
                    node.also.add(master);
                    if (node.owned()) learned++;
                    continue;
                }
                AscensionNode n = add(new AscensionNode(id, 3, 1, hubId));
                n.place(lane, slot);
                n.arg = master;
                n.from.add(hubId);
                skillState(n, config, ability);
                if (n.owned()) learned++;
                shown++;
                byAbility.put(id, n);
                if (++slot >= SKILL_COLUMNS) { slot = 0; lane++; }
            }
            hub.have = learned;
            hub.need = shown;
            // Hubs are only ever state 1 or 2; they never lock or complete.
            hub.state = learned > 0 ? 2 : 1;
        }
    }

    /**
     * Sets one skill node's state from its configured cost list, where the list length is the
     * maximum level, and the player's skill level.
     */
    private void skillState(AscensionNode n, SkillsConfig config, String key) {
        List<Integer> costs = null;
        try { // une entrée de coûts invalide ne compte que pour elle
            SkillsConfig.SkillCosts sc = config.getSkillCosts(key);
            costs = sc == null ? null : sc.getCosts();
        } catch (RuntimeException ignored) {}
        // A missing or failing cost entry makes the skill single-level (max 1).
        int max = costs == null ? 1 : Math.max(1, costs.size());
        int level = Math.max(0, data.getSkills().getSkillLevel(key));
        boolean innate = false;
        // A technique counts as innate if its key matches an unlocked technique, ignoring case;
        // innate skills are complete regardless of level.
        for (String raceAbility : data.getTechniques().getUnlockedTechniques().keySet()) {
            if (raceAbility != null && raceAbility.equalsIgnoreCase(key)) innate = true;
        }
        n.reqs.add(AscensionNode.Req.of(7, n.arg, 0, 0, level > 0 || innate));
        if (innate || level >= max) {
            n.state = 3;
            n.have = max;
            n.need = max;
            return;
        }
        if (level > 0) {
            n.state = 2;
            n.have = level;
            n.need = max;
        } else {
            n.state = 1;
            n.need = max > 1 ? max : 0; // mononiveau : pas de barre de progression
        }
        // The cost for the next level is costs[level]. For example, costs [100, 200, 300] at level
        // 1 gives state 2, progress 1/3 and price 200.
        int price = costs != null && level < costs.size() && costs.get(level) != null ? costs.get(level) : -1;
        if (price >= 0) {
            n.cost = price;
            n.reqs.add(AscensionNode.Req.of(5, "", points, price, points >= price));
        }
    }

    /**
     * Builds three grade nodes per regimen in chapter 2. arg holds the regimen's index in
     * Regimens.ALL and the lane is grade-1.
     */
    private void disciplines() {
        boolean godki = GodChamber.hasGodKi(player);
        int idx = 0;
        for (Regimens.Regimen reg : Regimens.ALL) {
            String regId = "regimen:" + reg.id();
            // The seal count is how many grades of this regimen are done; grade n is complete once
            // seals >= n.
            int seals = journal.seals.m_128451_(reg.id());
            boolean followed = reg.id().equals(journal.regimen);
            for (int grade = 1; grade <= 3; grade++) {
                AscensionNode n = add(new AscensionNode(regId + ":" + grade, 4, 2, regId));
                n.place(grade - 1, 0);
                n.arg = Integer.toString(idx);
                if (grade > 1) {
                    n.from.add(regId + ":" + (grade - 1));
                    n.reqs.add(AscensionNode.Req.of(2, regId + ":" + (grade - 1), 0, 0, seals >= grade - 1));
                }
                // Divine regimens require god ki on every grade, but only grade 1 draws a link to
                // the godki node.
                if (grade == 1 && reg.divine()) {
                    n.links.add("godki");
                    n.reqs.add(AscensionNode.Req.of(2, "godki", 0, 0, godki));
                }
                if (grade > 1 && reg.divine()) {
                    n.reqs.add(AscensionNode.Req.of(2, "godki", 0, 0, godki));
                }
                if (seals >= grade) {
                    n.state = grade >= 3 ? 3 : 2;
                } else if (seals == grade - 1 && (!reg.divine() || godki)) {
                    n.state = 1;
                    // Step progress shows only on the regimen being followed and at the grade
                    // currently in progress; need is the step count plus one.
                    if (followed && journal.grade == grade - 1) {
                        n.have = journal.step;
                        n.need = reg.steps().length + 1;
                    }
                } else {
                    n.state = 0;
                }
            }
            idx++;
        }
    }

    /**
     * Builds chapter 3: the godki node, seven angel stages and three destroyer ranks, each a chain
     * where rank or stage n depends on n-1.
     */
    private void gods() {
        boolean godki = GodChamber.hasGodKi(player);
        AscensionNode n = add(new AscensionNode("godki", 5, 3, "path:godki"));
        n.place(0, 0);
        n.state = godki ? 3
                : GodChamber.trialAllowed(player) ? 1 : 0;
        for (GodChamberStateS2CPacket.Requirement req : GodChamber.requirements(player)) {
            // Once god ki is held, every chamber requirement shows as met, whatever its own
            // status.
            n.reqs.add(new AscensionNode.Req(6, "", "", 0, 0, req.met() || godki, req.text()));
        }
        int stage = AngelStaffAccess.pathStage(player);
        for (int s = 1; s <= 7; s++) {
            AscensionNode sn = add(new AscensionNode("angel:" + s, 6, 3, "path:angel"));
            sn.place(s - 1, 0);
            sn.arg = Integer.toString(s);
            if (s > 1) sn.from.add("angel:" + (s - 1));
            // Stage 5 is the angel stage that links to the godki node.
            if (s == 5) sn.links.add("godki");
            if (stage >= s) {
                sn.state = s >= 7 ? 3 : 2;
            } else if (stage == s - 1) {
                sn.state = 1;
                long done = 0;
                long of = 0;
                try {
                    for (AngelPath.Objective o : AngelPath.objectives(player, s)) {
                        sn.reqs.add(new AscensionNode.Req(6, "", "", 0, 0, o.met(), o.text()));
                        of++;
                        if (o.met()) done++;
                    }
                } catch (RuntimeException e) { // objectifs illisibles : un panneau vide, pas un menu mort
                    CysaTor.LOGGER.debug("[Ascension] The objectives of stage {} could not be read: {}", s, e.toString());
                }
                sn.have = done;
                sn.need = of;
            } else {
                sn.state = 0;
                sn.reqs.add(AscensionNode.Req.of(2, "angel:" + (s - 1), 0, 0, false));
            }
        }
        int rank = 0;
        try {
            DestroyerRank destroyerRank = DestroyerDomains.rank(player);
            // The rank is the enum ordinal, treated as 0 when there is no rank. A runtime failure
            // or a class linking failure also leaves it at 0.
            rank = destroyerRank == null ? 0 : Math.max(0, destroyerRank.ordinal());
        } catch (RuntimeException | LinkageError ignored) {}
        for (int rk = 1; rk <= 3; rk++) {
            AscensionNode dn = add(new AscensionNode("destroyer:" + rk, 7, 3, "path:destroyer"));
            dn.place(rk - 1, 0);
            dn.arg = Integer.toString(rk);
            if (rk > 1) {
                dn.from.add("destroyer:" + (rk - 1));
                dn.reqs.add(AscensionNode.Req.of(2, "destroyer:" + (rk - 1), 0, 0, rank >= rk - 1));
            }
            dn.state = rank >= rk ? (rk >= 3 ? 3 : 2)
                    : rank == rk - 1 ? 1 : 0;
        }
    }

    /**
     * Bit j of a universe's ray mask marks RAYS[j]; bit 0 ("landed") is what moves a universe into
     * progress.
     */
    private static final String[] RAYS = {"landed", "banner", "standing", "relic", "champion"};

    private void worlds() {
        String gate = SpaceAccess.questKey();
        // The gate key is read as "saga:index". Without a colon the saga id defaults and the
        // completion flag from SpaceAccess is kept.
        int colon = gate.indexOf(':');
        String gateSaga = colon > 0 ? gate.substring(0, colon) : "saiyan_saga";
        boolean gateDone = SpaceAccess.saiyanSagaDone(player);
        if (!SpaceAccess.ours() && colon > 0 && data.getPlayerQuestData() != null) {
            try {
                // When SpaceAccess is not ours, the gate is checked against quest data instead. A
                // non-numeric index counts as not done.
                gateDone = data.getPlayerQuestData().isQuestCompleted(
                        PlayerQuestData.sagaQuestKey(gateSaga, Integer.parseInt(gate.substring(colon + 1))));
            } catch (NumberFormatException ignored) {
                gateDone = false;
            }
        }
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            AscensionNode n = add(new AscensionNode("universe:" + universe, 8, 4, "universes"));
            n.place((universe - 1) / UNIVERSE_COLUMNS, (universe - 1) % UNIVERSE_COLUMNS);
            n.arg = Integer.toString(universe);
            // journal.rays is indexed by universe number 1–12.
            int rays = journal.rays[universe];
            // Only the five ray bits are counted. For example, rays 0b00101 gives got 2, and since
            // landed is set, state 2.
            int got = Integer.bitCount(rays & ((1 << RAYS.length) - 1));
            n.have = got;
            n.need = RAYS.length;
            for (int j = 0; j < RAYS.length; j++) {
                n.reqs.add(new AscensionNode.Req(9, RAYS[j], "", 0, 0, (rays & (1 << j)) != 0, null));
            }
            // The worlds requirement shows the count of visited worlds against 3 and is always
            // marked unmet.
            n.reqs.add(AscensionNode.Req.of(9, "worlds", Whereabouts.worlds(journal, universe), 3L, false));
            n.links.add("saga:" + gateSaga);
            if (got >= RAYS.length) {
                n.state = 3;
            } else if ((rays & 1) != 0) {
                n.state = 2;
            } else {
                // Universes not yet landed on are open only once the gate quest is done; otherwise
                // a kind 4 saga requirement is added.
                n.state = gateDone ? 1 : 0;
                if (!gateDone) {
                    n.reqs.add(AscensionNode.Req.of(4, gateSaga, 0, 0, false));
                }
            }
        }
    }

    /**
     * Builds chapter 5 with one node per saga. Each saga is placed at its depth in the
     * previousSagaId chain and chained to its predecessor.
     */
    private void story() {
        Map<String, Saga> sagas = QuestRegistry.getAllSagas();
        if (sagas == null || sagas.isEmpty() || data.getPlayerQuestData() == null) return;
        PlayerQuestData qd = data.getPlayerQuestData();
        // Profondeur de chaque saga selon previousSagaId
        Map<String, Integer> lane = new HashMap<>();
        for (int pass = 0; pass < sagas.size() + 1; pass++) {
            boolean changed = false;
            for (Saga saga : sagas.values()) {
                String prev = saga.getRequirements() == null ? "" : saga.getRequirements().previousSagaId();
                // The depth is 0 for sagas with no known predecessor, otherwise the predecessor's
                // depth plus 1. It is capped at sagas.size(), so cycles stop.
                int d = prev == null || prev.isEmpty() || !sagas.containsKey(prev) ? 0 : lane.getOrDefault(prev, 0) + 1;
                if (lane.getOrDefault(saga.getId(), -1) < d && d <= sagas.size()) {
                    lane.put(saga.getId(), d);
                    changed = true;
                }
            }
            if (!changed) break;
        }
        Map<Integer, Integer> slot = new HashMap<>();
        for (Saga saga : sagas.values()) {
            // Sagas with null ids or ids that are not 1–60 letters, digits or underscores are
            // skipped; their lane entry is unused.
            if (saga.getId() == null || !saga.getId().matches("[A-Za-z0-9_]{1,60}")) continue;
            AscensionNode n = add(new AscensionNode("saga:" + saga.getId(), 9, 5, "sagas"));
            int lane0 = lane.getOrDefault(saga.getId(), 0);
            n.place(lane0, slot.merge(lane0, 1, Integer::sum) - 1);
            n.arg = saga.getId();
            String prev = saga.getRequirements() == null ? "" : saga.getRequirements().previousSagaId();
            boolean reachable = true;
            if (prev != null && !prev.isEmpty() && sagas.containsKey(prev)) {
                n.from.add("saga:" + prev);
                // A saga is reachable only when its predecessor saga is done; sagas without a
                // known predecessor are always reachable.
                reachable = AscensionCounters.done(qd, sagas.get(prev));
                n.reqs.add(AscensionNode.Req.of(4, prev, 0, 0, reachable));
            }
            long done = 0;
            for (Quest q : saga.getQuests()) {
                if (qd.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), q.getId()))) done++;
            }
            n.have = done;
            n.need = saga.getQuests().size();
            boolean finished = AscensionCounters.done(qd, saga);
            // Completion wins over reachability, so a finished saga shows 3 even if its
            // predecessor is not done.
            n.state = finished ? 3
                    : !reachable ? 0
                    : done > 0 ? 2 : 1;
        }
    }

    /** Le plus proche non posé : nœuds ouverts d'abord, moins de prérequis ensuite, prix en dernier */
    public static AscensionNode nearest(List<AscensionNode> all) {
        // Owned nodes, master hubs and locked line heads are skipped. The score is 1000 for
        // non-open nodes, plus 100 per unmet requirement other than price and kind 7, plus 10
        // times the chapter distance, plus a cost bucket. For example, an open saga with nothing
        // unmet and no cost scores 5, and an open form costing 250000 with one unmet requirement
        // scores 112. Strict less-than keeps the earliest node on ties. Returns null when nothing
        // qualifies.
        AscensionNode best = null;
        long bestScore = Long.MAX_VALUE;
        for (AscensionNode n : all) {
            if (n.owned() || n.kind == 2) continue;
            if (n.kind == 1 && n.state == 0) continue;
            long unmet = n.reqs.stream().filter(r -> !r.met() && r.kind() != 5 && r.kind() != 7).count();
            int dist = n.chapter == 5 ? 0 : n.chapter == 0 ? 1 : 2;
            long score = (n.state == 1 ? 0 : 1000) + unmet * 100 + dist * 10
                    + (n.cost < 0 ? 5 : Math.min(9, n.cost / 100_000));
            if (score < bestScore) {
                bestScore = score;
                best = n;
            }
        }
        return best;
    }

    /** Le premier obstacle : le prérequis avant le prix */
    public static AscensionNode.Req firstUnmet(AscensionNode n) {
        // The first pass skips price and kind 7 requirements; the second returns a price only when
        // nothing else is unmet. Kind 7 is never returned, and null means no obstacle.
        for (AscensionNode.Req r : n.reqs) {
            if (!r.met() && r.kind() != 7 && r.kind() != 5) return r;
        }
        for (AscensionNode.Req r : n.reqs) {
            if (!r.met() && r.kind() != 7) return r;
        }
        return null;
    }
}
