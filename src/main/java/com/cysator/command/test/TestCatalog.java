/*
 * Holds a fixed, ordered list of test command descriptions, each giving its group, usage syntax,
 * an example, a short key and a bit set of effect flags. The static initializer fills the list
 * once: in() sets a shared current group, and each following add() stamps that group onto a new
 * Entry, so the order of the calls decides grouping. Callers read the list through all(), of() and
 * isGroup(). Keys, groups and flags become translation keys through the Entry methods and the
 * static helpers, and each flag also gets a colour. Nothing changes the list after class
 * initialization.
 */
package com.cysator.command.test;

import java.util.ArrayList;
import java.util.List;

/**
 * Every "test.cysator.*" command the mod has, labelled by group and effect.
 */
public final class TestCatalog {

    /** Does this command touch your screen. */
    public static final int PICTURE = 1;
    /** Does this command move you. */
    public static final int MOVES = 2;
    /** Does this command change your character. */
    public static final int CHARACTER = 4;
    /** Does this command change the world around you. */
    public static final int WORLD = 8;
    /** Does this command spend something. */
    public static final int PAYS = 16;
    /** Does this command need "confirm" typed out. */
    public static final int CONFIRM = 32;
    /** Does this command touch nothing. */
    public static final int SAFE = 64;
    /** Does this command put you somewhere. */
    public static final int PLACE = 128;

    /**
     * The flags that get their own label and colour, in display order. SAFE and CONFIRM are not
     * among them, so code that walks this array to draw a command's flags never shows those two.
     * Each constant is a distinct power of two, which lets them be ORed into one int per entry and
     * tested apart by Entry.has.
     */
    public static final int[] FLAGS = { PICTURE, MOVES, CHARACTER, WORLD, PAYS, PLACE };

    /**
     * One catalog row. The flags field is the OR of the constants above, so a single int holds any
     * mix of effects, and zero means no flag is set. As a record it gets value-based equals and
     * hashCode over all five fields.
     */
    public record Entry(String group, String syntax, String example, String key, int flags) {
        /**
         * Tests bits with a mask. For MOVES | PAYS, which is 18, has(PAYS) gives 18 & 16 = 16,
         * true, and has(CHARACTER) gives 18 & 4 = 0, false. A combined mask is true if any one of
         * its bits is set, and has(0) is always false.
         */
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        /** The translation key of this command. */
        public String textKey() {
            // Prefixes the short key, so key raid.noea becomes test.cysator.cmd.raid.noea. Each
            // command gets its own text only while keys stay distinct across the catalog.
            return "test.cysator.cmd." + key;
        }

        /** The command without its arguments. */
        public String path() {
            // Keeps the leading literal words of the syntax and stops at the first word that is an
            // argument, so only the fixed command words remain.
            StringBuilder path = new StringBuilder();
            // Splits on single spaces, and the syntax strings here use exactly one space between
            // words, so no empty words appear.
            for (String word : syntax.split(" ")) {
                // A word stops the walk when it starts with < or [ or holds a | choice. For raid
                // noea <boss> [difficulty] the result is raid noea, and for cutscenes preview
                // fold|hole it is cutscenes preview. For jump <universe> force it is just jump,
                // since everything after the first argument is dropped. Several entries can share
                // a path this way, such as conquest scaling and conquest scaling party|tier|off.
                if (word.startsWith("<") || word.startsWith("[") || word.contains("|")) break;
                // Adds a separator only between words, so the result has no leading or trailing
                // space.
                if (path.length() > 0) path.append(' ');
                path.append(word);
            }
            return path.toString();
        }
    }

    /**
     * Group names in display order. They match the names passed to in() below, and isGroup checks
     * against this array rather than against the entries.
     */
    public static final String[] GROUPS = {
        "core", "events", "raids", "cinema", "journal", "paths", "chambers",
        "sanctuary", "conquest", "arena", "abilities", "look", "space"
    };

    /**
     * Filled only by add() during class initialization. It is declared before the static block, so
     * it already exists when that block runs; moving the block above this line would make add()
     * hit a null list.
     */
    private static final List<Entry> ALL = new ArrayList<>();
    /**
     * The group stamped on each new entry: in() sets it and add() reads it. It only matters while
     * the static block runs, and afterwards it keeps the last group set, space.
     */
    private static String group;

    static {
        // core
        in("core");
        // Arguments are the usage syntax, a sample command line, the key that textKey() builds on,
        // and the flags.
        add("list [group]", "list events", "list", SAFE);
        add("where [player]", "where", "where", SAFE);
        add("stop [player]", "stop", "stop", SAFE);
        add("reset [player]", "reset", "reset", SAFE);
        // reset and reset character share their first word, but path() gives reset for the first
        // and reset character for the second, and their keys differ.
        add("reset character", "reset character", "reset.character", CHARACTER);

        // events
        in("events");
        // Flags combine freely, even SAFE with PAYS. has() tests each bit on its own, so no
        // combination is rejected.
        add("event invasion [player]", "event invasion", "event.invasion", SAFE | PAYS);
        add("event raid [player]", "event raid", "event.raid", PAYS);
        add("event outbreak [player]", "event outbreak", "event.outbreak", PAYS);
        add("event ambush [universe] [player]", "event ambush 6", "event.ambush", PAYS);
        add("event win", "event win", "event.win", SAFE | PAYS);
        add("event withdraw", "event withdraw", "event.withdraw", SAFE);
        add("event stop", "event stop", "event.stop", SAFE);
        add("event list", "event list", "event.list", SAFE);
        add("event status", "event status", "event.status", SAFE);
        // PLACE is 128, the highest bit in use, so together with PAYS this entry's flags are 144.
        add("event natural [dice]", "event natural", "event.natural", PLACE | PAYS);
        add("event landing <universe>", "event landing 6", "event.landing", PAYS);
        add("event call", "event call", "event.call", PLACE | PAYS);
        add("event call reset", "event call reset", "event.call.reset", SAFE);

        // raids
        in("raids");
        add("raid noea <boss> [difficulty]", "raid noea broly story", "raid.noea", MOVES | PAYS);
        add("raid noea start", "raid noea start", "raid.noea.start", PLACE);
        add("raid noea leave", "raid noea leave", "raid.noea.leave", MOVES);
        add("raid noea menu", "raid noea menu", "raid.noea.menu", PICTURE);
        add("raid noea core", "raid noea core", "raid.noea.core", CHARACTER);
        add("raid dmz start [type]", "raid dmz start saiyan_assault", "raid.dmz.start", PAYS);
        // With zero flags, has() is false for every flag, so nothing is labelled for this entry.
        add("raid dmz stop", "raid dmz stop", "raid.dmz.stop", 0);
        add("raid dmz info", "raid dmz info", "raid.dmz.info", 0);

        // cinema
        in("cinema");
        add("blackhole picture [full|brief]", "blackhole picture brief", "blackhole.picture", PICTURE);
        add("blackhole fall [full|brief]", "blackhole fall brief", "blackhole.fall", MOVES);
        add("blackhole ahead [distance]", "blackhole ahead 150", "blackhole.ahead", MOVES | PLACE);
        add("voyage <destination>", "voyage namek", "voyage", MOVES);
        add("jump picture <universe>", "jump picture 6", "jump.picture", PICTURE);
        add("jump <universe>", "jump 6", "jump", MOVES | PLACE);
        // jump and jump <universe> force have different keys, but path() gives jump for both
        // because the argument comes before the word force.
        add("jump <universe> force", "jump 6 force", "jump.force", MOVES | PLACE);
        add("departure", "departure", "departure", PICTURE | SAFE);
        add("travel <universe> [world]", "travel 6", "travel", MOVES);
        add("arrival [universe]", "arrival 7", "arrival", PICTURE | SAFE);
        add("arrival forget", "arrival forget", "arrival.forget", CHARACTER);
        add("cutscene <temper> [full|brief]", "cutscene rage full", "cutscene", PICTURE | SAFE);
        // The call spans two lines; path() stops at <race>, giving cutscene form.
        add("cutscene form <race> <group> <form> [full|brief]", "cutscene form saiyan ssgrades supersaiyan brief",
            "cutscene.form", PICTURE);
        add("cutscene surge", "cutscene surge", "cutscene.surge", PICTURE | SAFE);
        add("cutscene again", "cutscene again", "cutscene.again", SAFE);
        add("cutscenes", "cutscenes", "cutscenes", CHARACTER);
        // set is a literal word, so path() keeps it and gives cutscenes set, while the bare
        // cutscenes entry above gives cutscenes.
        add("cutscenes set <scene> <mode>", "cutscenes set transforms quick", "cutscenes.set", CHARACTER);
        add("cutscenes length", "cutscenes length", "cutscenes.length", CHARACTER);
        add("cutscenes skip", "cutscenes skip", "cutscenes.skip", SAFE);
        add("cutscenes page", "cutscenes page", "cutscenes.page", PICTURE | SAFE);
        // A bare choice list counts as an argument, so path() stops at fold|hole.
        add("cutscenes preview fold|hole", "cutscenes preview hole", "cutscenes.preview", PICTURE);
        add("cutscenes legacy on|off", "cutscenes legacy on", "cutscenes.legacy", CHARACTER);
        add("cutscenes reset", "cutscenes reset", "cutscenes.reset", CHARACTER);

        // journal
        in("journal");
        add("journal open [page] [about]", "journal open legend", "journal.open", PICTURE);
        add("journal renown <amount>", "journal renown 1650", "journal.renown", CHARACTER);
        add("journal rank <rank>", "journal rank 5", "journal.rank", CHARACTER);
        add("journal deed <deed> [with]", "journal deed trial", "journal.deed", PAYS | CHARACTER);
        add("journal ray <universe> <ray>", "journal ray 6 5", "journal.ray", CHARACTER);
        add("journal landing <universe> [name]", "journal landing 6 Sadala", "journal.landing", PAYS | CHARACTER);
        add("journal crossing rift|jump", "journal crossing rift", "journal.crossing", PAYS | CHARACTER);
        add("journal banner <universe> freed|taken", "journal banner 6 freed", "journal.banner", PAYS | CHARACTER);
        add("journal breath <count>", "journal breath 3", "journal.breath", CHARACTER);
        add("journal pledge <regimen>", "journal pledge tide", "journal.pledge", CHARACTER);
        add("journal lesson", "journal lesson", "journal.lesson", PAYS | CHARACTER);
        add("journal report", "journal report", "journal.report", CHARACTER);
        add("journal writ post <kind> [universe] [place]", "journal writ post mark 7 1", "journal.writ.post", CHARACTER);
        add("journal writ take [universe] [place]", "journal writ take 7 1", "journal.writ.take", CHARACTER);
        add("journal writ mark", "journal writ mark", "journal.writ.mark", 0);
        add("journal writ seal", "journal writ seal", "journal.writ.seal", PAYS | CHARACTER);
        add("journal writ drop", "journal writ drop", "journal.writ.drop", CHARACTER);
        add("journal standing <universe> <points>", "journal standing 6 16", "journal.standing", CHARACTER);
        add("journal champion [universe]", "journal champion 6", "journal.champion", PAYS | CHARACTER);
        add("journal nemesis call", "journal nemesis call", "journal.nemesis.call", PAYS | CHARACTER);
        add("journal nemesis grudge <grudge>", "journal nemesis grudge 5", "journal.nemesis.grudge", CHARACTER);
        add("journal nemesis teach <answer>", "journal nemesis teach iron_hide", "journal.nemesis.teach", CHARACTER);
        add("journal voyage <voyage>", "journal voyage 1", "journal.voyage", CHARACTER);
        add("journal relic <relic>", "journal relic 12", "journal.relic", CHARACTER);
        add("journal starmarks <amount>", "journal starmarks 40", "journal.starmarks", CHARACTER);
        // Here confirm is an optional argument inside brackets, and the entry carries no CONFIRM
        // flag, unlike the entries whose syntax holds a bare confirm word.
        add("journal day <days> [confirm]", "journal day 1", "journal.day", WORLD);
        add("journal omen <omen>", "journal omen red_sky", "journal.omen", WORLD);
        add("journal dawn", "journal dawn", "journal.dawn", 0);
        // CONFIRM is set here, and confirm is a literal word in the syntax, so path() keeps it:
        // journal reset confirm.
        add("journal reset confirm", "journal reset confirm", "journal.reset", CONFIRM | CHARACTER);

        // paths
        in("paths");
        add("angelpath [players]", "angelpath", "angelpath", CHARACTER);
        add("angelpath stage <stage> [player]", "angelpath stage 3", "angelpath.stage", CHARACTER);
        add("angelpath teacher <universe>", "angelpath teacher 6", "angelpath.teacher", CHARACTER);
        add("angelpath drill <stage>", "angelpath drill 2", "angelpath.drill", CHARACTER);
        add("angelpath menu", "angelpath menu", "angelpath.menu", PICTURE);
        add("angelpath attire on|off|hue", "angelpath attire on", "angelpath.attire", CHARACTER);
        add("destroyerpath [players]", "destroyerpath", "destroyerpath", CHARACTER | WORLD);
        add("destroyerpath under <universe> [rank] [player]", "destroyerpath under 6 destroyer",
            "destroyerpath.under", CHARACTER | WORLD);
        add("destroyerpath menu [universe]", "destroyerpath menu 6", "destroyerpath.menu", PICTURE);

        // the god of destruction
        add("destroyer", "destroyer", "destroyer", CHARACTER | WORLD);
        // The destroyer entries, from the line above on, follow no new in() call and so are still
        // in the paths group. The same holds for the kai, angel, staff, demand and lesson entries
        // below, up to the chambers call.
        add("destroyer menu [universe]", "destroyer menu 6", "destroyer.menu", PICTURE);
        add("destroyer worlds", "destroyer worlds", "destroyer.worlds", CHARACTER | WORLD);
        add("destroyer decree <world>", "destroyer decree 1", "destroyer.decree", CHARACTER | WORLD);
        add("destroyer withdraw <world>", "destroyer withdraw 1", "destroyer.withdraw", CHARACTER | WORLD);
        add("destroyer stand", "destroyer stand", "destroyer.stand", CHARACTER | WORLD);
        add("destroyer table", "destroyer table", "destroyer.table", CHARACTER);
        add("destroyer serve", "destroyer serve", "destroyer.serve", CHARACTER);
        add("destroyer favour <n>", "destroyer favour 40", "destroyer.favour", CHARACTER);
        add("destroyer rest [force]", "destroyer rest force", "destroyer.rest", CHARACTER | PLACE);
        add("destroyer series win|draw|loss [universe]", "destroyer series win 6",
            "destroyer.series", CHARACTER | WORLD);
        add("destroyer balance <delta>", "destroyer balance -10", "destroyer.balance", WORLD);
        add("destroyer away <hours>", "destroyer away 100", "destroyer.away", CHARACTER);
        add("destroyer options", "destroyer options", "destroyer.options", WORLD);
        add("destroyer reset", "destroyer reset", "destroyer.reset", CHARACTER);

        // the Kai
        add("kai", "kai", "kai", PICTURE);
        add("kai rank <rank> [universe]", "kai rank 4 6", "kai.rank", CHARACTER | WORLD);
        add("kai energy full|empty", "kai energy full", "kai.energy", CHARACTER);
        // Three flags are set here: CHARACTER | WORLD | PLACE is 4 + 8 + 128 = 140.
        add("kai duty sow|restock|regrow|gather|watch", "kai duty sow", "kai.duty", CHARACTER | WORLD | PLACE);
        add("kai worlds", "kai worlds", "kai.worlds", PICTURE);
        add("kai rebuild <world>", "kai rebuild 1", "kai.rebuild", CHARACTER | WORLD);
        add("kai appeal <world>", "kai appeal 1", "kai.appeal", CHARACTER | WORLD);
        add("kai menu", "kai menu", "kai.menu", PICTURE);
        add("kai npc", "kai npc", "kai.npc", WORLD);
        add("kai addon on|off|auto", "kai addon off", "kai.addon", WORLD);
        add("kai create <id>", "kai create meadow", "kai.create", CHARACTER | WORLD | PLACE);
        add("kai requests", "kai requests", "kai.requests", PICTURE);
        add("kai link force|break", "kai link force", "kai.link", CHARACTER);
        add("kai potential now", "kai potential now", "kai.potential", CHARACTER);
        add("kai lesson <1-3>", "kai lesson 2", "kai.lesson", CHARACTER);
        add("kai balance <n>", "kai balance 10", "kai.balance", WORLD);
        // Single-letter placeholders are arguments like any other <...> word, so path() gives kai
        // design.
        add("kai design <world> <d> <n> <a>", "kai design 1 4 2 0", "kai.design", CHARACTER | WORLD);
        add("kai sentence <world>", "kai sentence 1", "kai.sentence", PICTURE);
        add("kai leave", "kai leave", "kai.leave", CHARACTER);
        add("kai retire", "kai retire", "kai.retire", CHARACTER);
        add("kai options", "kai options", "kai.options", PICTURE);
        add("kai admin", "kai admin", "kai.admin", PICTURE);

        // the way of Angel
        add("angel", "angel", "angel", PICTURE);
        // Range-style placeholders such as <0-3> still start with <, so path() yields angel rank.
        add("angel rank <0-3>", "angel rank 2", "angel.rank", CHARACTER);
        add("angel dishes <n>", "angel dishes 8", "angel.dishes", CHARACTER);
        add("angel teach <player>", "angel teach Steve", "angel.teach", CHARACTER);
        add("angel step", "angel step", "angel.step", PICTURE);
        add("angel art step|reading|glance|moment|weight", "angel art step", "angel.art", CHARACTER);
        add("angel post <universe>", "angel post 6", "angel.post", CHARACTER);
        add("angel report", "angel report", "angel.report", CHARACTER);
        add("angel menu [page]", "angel menu 2", "angel.menu", PICTURE);
        add("angel reset", "angel reset", "angel.reset", CHARACTER);

        // kai reset sits after the angel entries but before the next in(), so it also belongs to
        // paths. of("paths") returns it in this position, after angel reset.
        add("kai reset", "kai reset", "kai.reset", CHARACTER | WORLD);
        add("staff", "staff", "staff", CHARACTER);
        add("staff use <function> [choice]", "staff use healing", "staff.use", CHARACTER);
        add("staff ready", "staff ready", "staff.ready", CHARACTER);
        add("staff sight", "staff sight", "staff.sight", PICTURE);
        // The example carries several words for <words>, but only the syntax goes through path(),
        // so the example's extra words have no effect there.
        add("staff word <words>", "staff word Come at once", "staff.word", PICTURE);
        add("staff strike", "staff strike", "staff.strike", PICTURE);
        add("staff depart", "staff depart", "staff.depart", MOVES);
        add("demand status [universe]", "demand status 6", "demand.status", SAFE);
        add("demand met <universe>", "demand met 6", "demand.met", CHARACTER);
        add("demand open <universe>", "demand open 6", "demand.open", CHARACTER);
        add("demand supply <universe>", "demand supply 6", "demand.supply", 0);
        add("demand act", "demand act", "demand.act", CHARACTER | PLACE);
        add("lesson status", "lesson status", "lesson.status", SAFE);
        add("lesson learn <universe>|all", "lesson learn 6", "lesson.learn", CHARACTER);
        add("lesson forget <universe>|all", "lesson forget all", "lesson.forget", CHARACTER);
        add("lesson ask", "lesson ask", "lesson.ask", CHARACTER | PLACE);

        // chambers, trial and the training halls
        in("chambers");
        add("chamber enter", "chamber enter", "chamber.enter", MOVES);
        add("chamber leave", "chamber leave", "chamber.leave", MOVES);
        add("chamber trial", "chamber trial", "chamber.trial", MOVES | CHARACTER | PAYS);
        // Four optional arguments follow the literal words, so path() stops at [each], giving
        // chamber training.
        add("chamber training [each] [waves] [power] [enemy]",
            "chamber training 4 3 100 mixed", "chamber.training", MOVES | PAYS);
        add("chamber drill <stage>", "chamber drill 2", "chamber.drill", MOVES | PAYS);
        add("chamber clear", "chamber clear", "chamber.clear", PAYS | PLACE);
        add("chamber win", "chamber win", "chamber.win", CHARACTER | PAYS | PLACE);
        add("chamber stop", "chamber stop", "chamber.stop", SAFE);
        add("chamber status", "chamber status", "chamber.status", SAFE);
        add("godki on", "godki on", "godki.on", CHARACTER);
        add("godki off confirm", "godki off confirm", "godki.off", CONFIRM | CHARACTER);
        add("timechamber enter", "timechamber enter", "timechamber.enter", MOVES);
        add("timechamber leave", "timechamber leave", "timechamber.leave", MOVES);

        // sanctuary
        in("sanctuary");
        // 2 | 4 | 8 is the same value as MOVES | CHARACTER | WORLD, 14, so has() treats both
        // spellings alike.
        add("sanctuary go <universe> [whole]", "sanctuary go 6", "sanctuary.go", 2 | 4 | 8);
        add("sanctuary view <universe> <place>", "sanctuary view 6 air", "sanctuary.view", 2 | 4 | 8);
        add("sanctuary raise <universe>", "sanctuary raise 6", "sanctuary.raise", WORLD);
        // The literal confirm comes after an argument, so path() has already stopped at <universe>
        // and returns sanctuary rebuild.
        add("sanctuary rebuild <universe> confirm", "sanctuary rebuild 6 confirm", "sanctuary.rebuild", CONFIRM | WORLD);
        add("sanctuary planet <universe>", "sanctuary planet 6", "sanctuary.planet", MOVES);
        add("sanctuary chart <universe>", "sanctuary chart 6", "sanctuary.chart", CHARACTER);
        add("sanctuary chart all", "sanctuary chart all", "sanctuary.chart.all", CHARACTER);
        add("sanctuary forget", "sanctuary forget", "sanctuary.forget", CHARACTER);
        add("sanctuary invite <universe>", "sanctuary invite 6", "sanctuary.invite", CHARACTER);
        add("sanctuary plate <universe> <plate> [value]", "sanctuary plate 6 arrived", "sanctuary.plate", PICTURE);
        add("sanctuary board <universe>", "sanctuary board 6", "sanctuary.board", SAFE);
        add("sanctuary status", "sanctuary status", "sanctuary.status", SAFE);
        add("sanctuary leave", "sanctuary leave", "sanctuary.leave", MOVES | PLACE);

        // conquest
        in("conquest");
        add("conquest status", "conquest status", "conquest.status", SAFE);
        // full is a literal word, so this entry's path is conquest status full, distinct from the
        // plain conquest status entry above.
        add("conquest status full", "conquest status full", "conquest.status.full", PLACE);
        add("conquest scaling", "conquest scaling", "conquest.scaling", SAFE);
        // The bare conquest scaling above and this choice form share the path conquest scaling but
        // keep their own keys.
        add("conquest scaling party|tier|off", "conquest scaling party", "conquest.scaling.set", WORLD | PLACE);
        add("conquest kind", "conquest kind", "conquest.kind", SAFE | PLACE);
        add("conquest kind saiyan|elite|none|seed", "conquest kind saiyan", "conquest.kind.set",
            WORLD | PLACE);
        add("conquest turn", "conquest turn", "conquest.turn", WORLD | PLACE);
        add("conquest start [rescue|conquest]", "conquest start", "conquest.start", WORLD | PLACE);
        add("conquest act <act>", "conquest act 2", "conquest.act", WORLD | PLACE);
        add("conquest objective", "conquest objective", "conquest.objective", WORLD | PLACE);
        add("conquest champion", "conquest champion", "conquest.champion", WORLD | PLACE);
        add("conquest claim", "conquest claim", "conquest.claim", WORLD | PAYS | PLACE);
        add("conquest counter", "conquest counter", "conquest.counter", PLACE);
        add("conquest skip <seconds>", "conquest skip 10", "conquest.skip", WORLD | PLACE);
        add("conquest reset confirm", "conquest reset confirm", "conquest.reset", CONFIRM | WORLD | PLACE);
        add("conquest hud <what> [faction]", "conquest hud begin frieza", "conquest.hud", PICTURE);
        add("conquest fx <what>", "conquest fx pylon", "conquest.fx", PICTURE);
        add("conquest scene", "conquest scene", "conquest.scene", PICTURE);
        add("conquest prop pylon|seed|cage", "conquest prop pylon", "conquest.prop", 0);

        // arena, tournament and sparring
        in("arena");
        // Bracketed choice lists start with [, so path() returns arena pve.
        add("arena pve <fighter> [matched|original] [easy|normal|hard]", "arena pve saga_vegeta matched normal",
            "arena.pve", PLACE | PAYS);
        add("arena leave", "arena leave", "arena.leave", SAFE);
        // The tournament entries are in the arena group, because the group comes from the last
        // in() call and not from a command's first word.
        add("tournament open [places]", "tournament open 8", "tournament.open", WORLD | PLACE);
        add("tournament fill", "tournament fill", "tournament.fill", WORLD);
        add("tournament draw", "tournament draw", "tournament.draw", WORLD);
        add("tournament resume", "tournament resume", "tournament.resume", WORLD);
        add("tournament status", "tournament status", "tournament.status", SAFE);
        add("tournament cancel", "tournament cancel", "tournament.cancel", WORLD);
        add("tournament setup tenkaichi|power", "tournament setup tenkaichi", "tournament.setup", PICTURE | PLACE);
        add("spar <fighter> [easy|even|hard]", "spar saga_vegeta even", "spar", MOVES | PAYS);
        add("spar stop", "spar stop", "spar.stop", SAFE);

        // abilities and the kit
        in("abilities");
        add("race [race]", "race saiyan", "race", CHARACTER);
        add("racial", "racial", "racial", 0);
        add("racial ready", "racial ready", "racial.ready", 0);
        add("racial fury <amount>", "racial fury 100", "racial.fury", 0);
        add("technique cast <id>", "technique cast galactic_donut", "technique.cast", PICTURE);
        add("technique fire <id>", "technique fire galactic_donut", "technique.fire", 0);
        add("technique mark <kind> [self]", "technique mark bind self", "technique.mark", PICTURE | SAFE);
        add("technique target [distance]", "technique target 8", "technique.target", 0);
        add("dummy [soft]", "dummy", "dummy", SAFE);
        add("lineup <fighters>", "lineup saga_vegeta saga_cui", "lineup", 0);
        add("bystanders", "bystanders", "bystanders", 0);
        add("clear", "clear", "clear", SAFE);
        add("kit skills|mastery|techniques", "kit skills", "kit", CHARACTER);
        add("kit restore", "kit restore", "kit.restore", 0);
        add("rewind mark [seconds]", "rewind mark 10", "rewind.mark", SAFE);
        add("rewind", "rewind", "rewind", MOVES);

        // screens and pop-ups
        in("look");
        add("menu <name>", "menu stats", "menu", PICTURE);
        add("notice <kind>", "notice complete", "notice", PICTURE | SAFE);
        add("notice card <tone> [weight] [words]", "notice card success big",
            "notice.card", PICTURE | SAFE);
        add("hud techniques|charge|clash", "hud clash", "hud", PICTURE | SAFE);
        add("hud notices <which>", "hud notices three", "hud.notices", PICTURE | SAFE);
        add("hud piece <piece>", "hud piece event_wave", "hud.piece", PICTURE | SAFE);
        add("hud option <option> <state>", "hud option banners toggle", "hud.option", 0);
        add("hud actionbar [words]", "hud actionbar", "hud.actionbar", PICTURE | SAFE);
        add("look on|off|toggle", "look toggle", "look", SAFE);
        add("look report", "look report", "look.report", SAFE);

        // space
        in("space");
        // The syntax word look-at and the key lookat differ. textKey() uses only the key, so the
        // translation key is test.cysator.cmd.lookat while path() gives look-at.
        add("look-at star|world|moon|gas|ringed [class]", "look-at star", "lookat", MOVES);
        add("look-at hole [distance]", "look-at hole 600", "lookat.hole", MOVES);
        add("look-at destroy", "look-at destroy", "lookat.destroy", PICTURE | PLACE);
        add("look-at back", "look-at back", "lookat.back", MOVES | SAFE);
        add("end picture world|moon|ringed|star [seconds]", "end picture moon 20", "end.picture", MOVES | PICTURE);
        // Four flags are set here: WORLD | PAYS | PLACE | CONFIRM is 8 + 16 + 128 + 32 = 184.
        add("end destroy confirm", "end destroy confirm", "end.destroy", WORLD | PAYS | PLACE | CONFIRM);
        add("end restore", "end restore", "end.restore", WORLD);
        add("end remains", "end remains", "end.remains", PICTURE | SAFE);
        add("end civilization", "end civilization", "end.civilization", WORLD);

        // Vegeta
        add("vegeta", "vegeta", "vegeta", PICTURE | SAFE);
        // The vegeta entries follow no new in() call, so they belong to space, the last group set.
        add("vegeta go [place]", "vegeta go palace", "vegeta.go", MOVES);
        add("vegeta space [near]", "vegeta space near", "vegeta.space", MOVES);
        add("vegeta arrival", "vegeta arrival", "vegeta.arrival", PICTURE | SAFE);
        add("vegeta proving [moon]", "vegeta proving", "vegeta.proving", PLACE | PAYS | CHARACTER);
        add("vegeta fell", "vegeta fell", "vegeta.fell", PLACE | PAYS);
        add("vegeta stop", "vegeta stop", "vegeta.stop", 0);
        add("vegeta provoke", "vegeta provoke", "vegeta.provoke", PLACE);
        add("vegeta calm", "vegeta calm", "vegeta.calm", 0);
        add("vegeta tank", "vegeta tank", "vegeta.tank", CHARACTER);
        add("vegeta forget", "vegeta forget", "vegeta.forget", CHARACTER);
        add("vegeta rebuild", "vegeta rebuild", "vegeta.rebuild", WORLD);
    }

    /**
     * Private and empty because the class offers only static members, so it is never instantiated.
     */
    private TestCatalog() {
    }

    /**
     * Only sets the shared group and has no effect on entries already added.
     */
    private static void in(String name) {
        group = name;
    }

    /**
     * Appends in call order, so all() and of() return entries in the order they are written above.
     * Duplicate keys or syntax are not checked.
     */
    private static void add(String syntax, String example, String key, int flags) {
        ALL.add(new Entry(group, syntax, example, key, flags));
    }

    /**
     * Returns an unmodifiable copy, so callers cannot add to or remove from the catalog; the
     * entries are records whose fields cannot be reassigned.
     */
    public static List<Entry> all() {
        return List.copyOf(ALL);
    }

    /**
     * A linear scan that keeps catalog order and returns a new mutable list on each call. An
     * unknown name, or null, matches no entry and gives an empty list, since equals is called on
     * the stored group.
     */
    public static List<Entry> of(String group) {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : ALL) {
            if (entry.group().equals(group)) out.add(entry);
        }
        return out;
    }

    /**
     * Checks only against GROUPS. null, or a name in different case, gives false, since
     * String.equals is exact.
     */
    public static boolean isGroup(String name) {
        for (String known : GROUPS) {
            if (known.equals(name)) return true;
        }
        return false;
    }

    /** The translation key of a group's name. */
    public static String groupKey(String group) {
        // No check is made that the group exists. groupKey("core") gives test.cysator.group.core,
        // and any other string is prefixed the same way.
        return "test.cysator.group." + group;
    }

    /** The translation key of a flag's name. */
    public static String flagKey(int flag) {
        // Each value from FLAGS gets its own name. Anything else, including SAFE, CONFIRM, 0 or a
        // combined mask, falls to the default and is named place, the same as PLACE.
        String name = switch (flag) {
            case PICTURE -> "picture";
            case MOVES -> "moves";
            case CHARACTER -> "character";
            case WORLD -> "world";
            case PAYS -> "pays";
            default -> "place";
        };
        return "test.cysator.flag." + name;
    }

    /** The colour a flag is drawn in. */
    public static int flagColour(int flag) {
        // Uses the same cases and the same default as flagKey, so a flag's name and colour always
        // pair up. PLACE and any unlisted value share the last colour.
        return switch (flag) {
            case PICTURE -> 0x7FD4FF;
            case MOVES -> 0xFFD35A;
            case CHARACTER -> 0xFF9A3C;
            case WORLD -> 0xFF6B6B;
            case PAYS -> 0x74F5A2;
            default -> 0xC9A6FF;
        };
    }
}
