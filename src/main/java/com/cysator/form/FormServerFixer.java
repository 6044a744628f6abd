/*
 * Keeps the added forms, their price levels and the form skills in place on the server, and
 * explains form access to operators and players. A check runs at every server start, and at most
 * once every 30 seconds on a player join. It asks FormInstaller whether each of the three parts is
 * present, reinstalls the missing ones and checks again. When all three are back, it resends each
 * affected race's character file and the skills file to every connected player through
 * SyncServerConfigS2C. The commands turn report, accessReport and the mastery switch into chat
 * lines, and the shared static lastCheck is what limits the join checks.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.cysator.net.UltraNetwork;
import com.cysator.net.WaiveMasteryS2CPacket;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.commands.DMZPermissions;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forms, server side: checks at server start and on joins (rate limited) that the
 * added forms, their price levels and the form skills are installed, puts back what
 * is missing and sends the repaired files to the connected players. Also registers
 * the /cysator formdoctor, formcheck and mastery commands.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class FormServerFixer {

    /**
     * Time in milliseconds of the last check that a join started. It begins at 0, so the first
     * join after loading always passes the 30 second test. Server start checks do not update it,
     * so a join soon after startup still runs its own check.
     */
    private static long lastCheck;

    private FormServerFixer() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The server start check is never rate limited.
        check(event.getServer(), "the server started");
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Every joining player gets the current waive setting before the rate limit is tested, so
        // the client knows it even when the form check is skipped.
        if (event.getEntity() instanceof ServerPlayer joined) {
            com.cysator.net.UltraNetwork.toPlayer(joined,
                    new com.cysator.net.WaiveMasteryS2CPacket(SparkingServerConfig.waiveMasteryRequisites()));
        }
        // Without a server object from m_20194_() there is nothing to check or push to, so the
        // join is ignored after the waive packet.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // lastCheck is set before check runs, so a failing check still blocks the next 30 seconds.
        // For example, if the last check ran at T, joins at T+20,000 are skipped and a join at
        // T+31,000 runs a new check.
        if (now - lastCheck > 30_000) {
            lastCheck = now;
            check(player.m_20194_(), player.m_36316_().getName() + " joined");
        }
    }

    /**
     * @return true when something was wrong (and has been done about it)
     */
    static boolean check(MinecraftServer server, String why) {
        // Any RuntimeException from FormInstaller or the pushes is logged, and the result is
        // false, the same as when nothing was missing.
        try {
            boolean forms = FormInstaller.additionsPresent();
            boolean levels = FormInstaller.pricesPresent();
            boolean skills = FormInstaller.skillRegistered();
            // When all three parts are present, nothing is logged, installed or sent.
            if (forms && levels && skills) {
                return false;
            }

            CysaTor.LOGGER.warn(
                    "[Forms] On the server, when {}: missing - added forms {}, price levels {},"
                            + " form skills listed {}. Putting them back.",
                    why, forms ? "ok" : "MISSING", levels ? "ok" : "MISSING",
                    skills ? "ok" : "MISSING");

            // Only missing forms call installAdditions. Missing prices or a missing skill listing
            // both lead to the single registerSkills call, so prices missing with forms present
            // runs registerSkills alone.
            if (!forms) {
                FormInstaller.installAdditions();
            }
            if (!levels || !skills) {
                FormInstaller.registerSkills();
            }

            // All three are queried again instead of trusting the install calls. Only full
            // presence counts as repaired and leads to the resend.
            boolean healed = FormInstaller.additionsPresent()
                    && FormInstaller.pricesPresent()
                    && FormInstaller.skillRegistered();
            if (healed) {
                CysaTor.LOGGER.info("[Forms] Repaired on the server ({}). Players are sent the corrected files.", why);
                /*
                 * Send the whole picture, not a piece: whatever the server now holds
                 * of each race's character file and of the shared skills file goes to
                 * every connected player, so nobody has to leave the server for the
                 * fix to show.
                 */
                for (String race : FormInstaller.racesWithAdditions()) {
                    // The key "races/<race>/character" is the path that push hands to
                    // ConfigManager.getSpecificConfigJson. Each race's file goes out as its own
                    // packet.
                    push(server, "races/" + race + "/character");
                }
                push(server, "skills");
            } else {
                CysaTor.LOGGER.error("[Forms] Still missing after the repair."
                        + " Run /cysator formdoctor on the server and send its output.");
            }
            // The result is true whether or not the repair worked: it means something was found
            // missing.
            return true;
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.error("[Forms] The server-side check of the forms failed: {}",
                    failure.toString());
            return false;
        }
    }

    /**
     * Sends the config file at the given path, as the server holds it now, to every
     * connected player.
     */
    private static void push(MinecraftServer server, String path) {
        // Runtime and linkage errors are logged at debug level only. This keeps one failed path
        // from stopping the pushes of the other paths.
        try {
            String json = ConfigManager.getSpecificConfigJson(path);
            // A null or blank config sends nothing, so players keep what they already hold.
            if (json == null || json.isBlank()) {
                return;
            }
            // Every player in the m_11314_() list gets the same JSON text for the same path.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                NetworkHandler.sendToPlayer(
                        new SyncServerConfigS2C(path, json, false), player);
            }
        } catch (RuntimeException | LinkageError failure) {
            CysaTor.LOGGER.debug("[Forms] {} could not be pushed: {}", path, failure.toString());
        }
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Restricted to permission level 2 or the DMZ admin permission. Each report line is sent
        // as a separate message, and the number of lines is the command's result.
        LiteralArgumentBuilder<CommandSourceStack> doctor = Commands.m_82127_("formdoctor")
                .requires(source -> source.m_6761_(2)
                        || DMZPermissions.hasPermission(source, DMZPermissions.ADMIN))
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    List<String> lines = report();
                    for (String line : lines) {
                        source.m_288197_(() -> Component.m_237113_(line), false);
                    }
                    return lines.size();
                });

        // Has no requires, so any source that reaches /cysator can run it. It reports on the
        // player returned by m_81375_() and returns the number of lines.
        LiteralArgumentBuilder<CommandSourceStack> root = (LiteralArgumentBuilder<CommandSourceStack>)
                Commands.m_82127_("formcheck").executes(context -> {
                    CommandSourceStack source = context.getSource();
                    ServerPlayer player = source.m_81375_();
                    List<String> lines = accessReport(player);
                    for (String line : lines) {
                        source.m_288197_(() -> Component.m_237113_(line), false);
                    }
                    return lines.size();
                });

        // On its own it reports the setting and returns 1 when waived, 0 when kept. The "on" and
        // "off" children go to setMastery. It has the same permission rule as formdoctor.
        LiteralArgumentBuilder<CommandSourceStack> mastery = (LiteralArgumentBuilder<CommandSourceStack>)
                Commands.m_82127_("mastery")
                        .requires(source -> source.m_6761_(2)
                                || DMZPermissions.hasPermission(source, DMZPermissions.ADMIN))
                        .executes(context -> {
                            boolean waived = SparkingServerConfig.waiveMasteryRequisites();
                            context.getSource().m_288197_(() -> Component.m_237113_(
                                    "Mastery requisites of bought forms: " + (waived
                                            ? "WAIVED - a form you have bought is usable at once."
                                            : "KEPT - DragonMineZ' chain of masteries"
                                                    + " (Full Power needs Buffed at 25% ...).")
                                            + " /cysator mastery on|off changes it."), false);
                            return waived ? 1 : 0;
                        })
                        .then(Commands.m_82127_("on").executes(context ->
                                setMastery(context.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(context ->
                                setMastery(context.getSource(), false)));

        // All three commands are attached under one root literal "cysator". The root has no
        // executes of its own.
        event.getDispatcher().register(
                Commands.m_82127_("cysator")
                        .then(doctor)
                        .then(root)
                        .then(mastery));
    }

    /**
     * Explains, group by group, which forms of the player's race are unlocked and
     * selectable on this server right now, and what holds back the rest.
     */
    public static List<String> accessReport(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        // Without the stats capability, the report is a single line.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            out.add("DMZ Ultra form check: no character data.");
            return out;
        }
        String raceName = stats.getCharacter().getRace();
        out.add("DMZ Ultra form check for " + player.m_36316_().getName()
                + " - race " + raceName
                + ", form selected: " + stats.getCharacter().getSelectedFormGroup()
                + "/" + stats.getCharacter().getSelectedForm()
                + ", stack: " + stats.getCharacter().getSelectedStackFormGroup()
                + "/" + stats.getCharacter().getSelectedStackForm());

        // A missing or empty group map ends the report after the header and one explaining line.
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(raceName);
        if (groups == null || groups.isEmpty()) {
            out.add("  this server has NO form groups loaded for the race " + raceName
                    + " (the forms are not there to be reached).");
            return out;
        }
        int shown = 0;
        for (Map.Entry<String, FormConfig> entry : groups.entrySet()) {
            FormConfig group = entry.getValue();
            // Groups without forms or a form type are skipped and are not counted in shown.
            if (group == null || group.getForms() == null
                    || group.getFormType() == null || group.getFormType().isEmpty()) {
                continue;
            }
            // The skill name comes from the group's form type. A group is listed only when the
            // player has a level above 0 or holds the skill at level 0.
            String skillName = TransformationsHelper.getSkillNameForType(group.getFormType());
            int level = stats.getSkills().getSkillLevel(skillName);
            if (level <= 0 && !stats.getSkills().hasSkill(skillName)) {
                continue;
            }
            shown++;
            List<FormConfig.FormData> unlocked = TransformationsHelper.getUnlockedForms(
                    stats, raceName, entry.getKey());
            List<String> selectable = TransformationsHelper.getSelectableFormNames(
                    stats, raceName, entry.getKey());
            Skill skill = stats.getSkills().getSkill(skillName);
            // Prices are looked up through getRaceName(), while the groups are found through
            // getRace(). Both come from the player's character data.
            RaceCharacterConfig character = ConfigManager.getRaceCharacter(
                    stats.getCharacter().getRaceName());
            // With no character file, prices stays null and the line says "NO" price levels.
            Integer[] prices = character == null ? null : character.getFormSkillTpCosts(skillName);

            out.add("  group " + entry.getKey() + " (skill " + skillName
                    + ", you hold level " + level + " of at most "
                    + (skill == null ? "?" : skill.getMaxLevel())
                    + "; the race has " + (prices == null ? "NO" : prices.length)
                    + " price level(s) for it):");
            // The sort works on a copied list, so the order of the config's form map is untouched.
            // A null unlock level sorts as 0.
            List<FormConfig.FormData> forms = new ArrayList<>(group.getForms().values());
            forms.sort((a, b) -> Integer.compare(
                    a.getUnlockOnSkillLevel() == null ? 0 : a.getUnlockOnSkillLevel(),
                    b.getUnlockOnSkillLevel() == null ? 0 : b.getUnlockOnSkillLevel()));
            for (FormConfig.FormData form : forms) {
                int need = form.getUnlockOnSkillLevel() == null ? 0 : form.getUnlockOnSkillLevel();
                // Selectability is matched by form name, ignoring case. Unlocked status is tested
                // by list membership.
                boolean unlockedNow = unlocked != null && unlocked.contains(form);
                boolean selectableNow = selectable != null && selectable.stream().anyMatch(
                        name -> name != null && name.equalsIgnoreCase(form.getName()));
                String why = "";
                // Locked with need 3 and level 2 gives "needs skill level 3". Locked with need 2
                // and level 2 gives "NOT unlocked although the skill level is enough". Unlocked
                // but not selectable names the form requisite whose mastery is missing, when the
                // form has one.
                if (!unlockedNow) {
                    why = need > level
                            ? "needs skill level " + need
                            : "NOT unlocked although the skill level is enough";
                } else if (!selectableNow) {
                    String req = form.getFormRequisite() != null
                            && !form.getFormRequisite().isBlank()
                            ? form.getFormRequisite() : "";
                    why = req.isEmpty()
                            ? "unlocked but not selectable"
                            : "unlocked, selectable once " + req + " has its mastery";
                }
                // A non-null answer from FormLocks.plain is added after any earlier reason,
                // separated by "; ".
                String heldBack = com.cysator.form.FormLocks.plain(stats, entry.getKey(), form);
                if (heldBack != null) {
                    why = (why.isEmpty() ? "" : why + "; ") + heldBack;
                }
                out.add("    " + form.getName() + " (level " + need + "): "
                        + (unlockedNow ? "unlocked" : "locked") + ", "
                        + (selectableNow ? "selectable" : "not selectable")
                        + (why.isEmpty() ? "" : " - " + why)
                        + levelGate(form));
            }
        }
        // Every group was skipped, because none of their skills is held.
        if (shown == 0) {
            out.add("  you hold no form skill of this race yet.");
        }
        out.add("  Send this to the server owner if a form you bought cannot be reached.");
        return out;
    }

    /**
     * Sets whether the mastery requisites of bought forms are waived and tells every
     * connected player at once.
     */
    private static int setMastery(CommandSourceStack source, boolean waive) {
        // The setting is changed first, then every online player is sent the new value, so clients
        // stop applying the old rule without rejoining.
        SparkingServerConfig.setWaiveMasteryRequisites(waive);
        MinecraftServer server = source.m_81377_();
        // Without a server, only the setting and the reply happen.
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                com.cysator.net.UltraNetwork.toPlayer(player,
                        new com.cysator.net.WaiveMasteryS2CPacket(waive));
            }
        }
        source.m_288197_(() -> Component.m_237113_(waive
                ? "Mastery requisites are WAIVED: a form a player has bought is usable at once,"
                        + " whatever they have mastered."
                : "Mastery requisites are KEPT: DragonMineZ' chain of masteries holds again"
                        + " (Full Power needs Buffed at 25% ...)."), true);
        return 1;
    }

    /**
     * The Revamp level gate of a form, read by reflection: "" = no gate, otherwise how
     * it stands on this server - kept, or ignored because of forms.ignoreLevelGates.
     */
    private static String levelGate(FormConfig.FormData form) {
        try {
            // The getter is looked up by name at runtime. When the form class has no such method,
            // the exception is caught and the form shows no gate.
            Object gate = form.getClass().getMethod("dmzrevamp$getRequiredDMZLevel").invoke(form);
            // A result that is not an Integer, or is 0 or below, means no gate. The returned text
            // starts with "; " so it can be appended directly to a report row.
            if (!(gate instanceof Integer required) || required <= 0) {
                return "";
            }
            return SparkingServerConfig.formLevelGatesOff()
                    ? "; Revamp's level " + required + " is ignored (forms.ignoreLevelGates)"
                    : "; character level " + required + " is needed (Revamp)";
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * The picture, as a list of lines: for every form skill of this server and every
     * race that has it, whether the skill is listed, how many price levels the race
     * has and, form by form, whether it can be bought.
     */
    static List<String> report() {
        List<String> out = new ArrayList<>();
        out.add("DMZ Ultra form doctor - what THIS server sees (a purchase is decided here):");
        SkillsConfig skillsConfig = ConfigManager.getSkillsConfig();
        for (Map.Entry<String, String[]> entry : FormInstaller.skillRaces().entrySet()) {
            String skill = entry.getKey();
            // A skill counts as listed when formSkills holds its name, ignoring case. A missing
            // skills config marks every skill as not listed.
            boolean listed = skillsConfig != null && skillsConfig.getFormSkills().stream()
                    .anyMatch(s -> s.equalsIgnoreCase(skill));
            for (String raceName : entry.getValue()) {
                RaceCharacterConfig character = ConfigManager.getRaceCharacter(raceName);
                // A race without a loaded character file gets one line, and its forms are not
                // examined.
                if (character == null) {
                    out.add(raceName + " / " + skill + ": the race's character file is not loaded.");
                    continue;
                }
                Integer[] prices = character.getFormSkillTpCosts(skill);
                int levels = prices == null ? 0 : prices.length;
                out.add(raceName + " / " + skill
                        + ": skill " + (listed ? "listed" : "NOT LISTED in skills.json formSkills")
                        + ", race " + (character.hasFormSkill(skill) ? "has it" : "does NOT have it")
                        + ", " + levels + " price level(s)"
                        + (character.isFormSkillBuyFromMaster(skill) ? ", bought from a master only" : "")
                        + ".");

                Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(raceName);
                if (groups == null) {
                    continue;
                }
                /* Every form of this race for this skill; each row starts with its
                   zero-padded unlock level so that sorting orders them by level. */
                List<String> rows = new ArrayList<>();
                for (FormConfig group : groups.values()) {
                    // Only groups whose form type equals this skill, ignoring case, give rows for
                    // it.
                    if (group.getFormType() == null || !group.getFormType().equalsIgnoreCase(skill)
                            || group.getForms() == null) {
                        continue;
                    }
                    for (FormConfig.FormData form : group.getForms().values()) {
                        int level = form.getUnlockOnSkillLevel() == null ? 0
                                : form.getUnlockOnSkillLevel();
                        String verdict;
                        // Levels are 1-based indexes into the price list. With prices [100, 250,
                        // -1], level 2 reads prices[1] and gives "buyable for 250 TP". Level 3
                        // finds -1 and gives "not for sale". Level 4 is past the list and gives
                        // "no price at level 4 (the list has 3)".
                        if (level <= 0) {
                            verdict = "free for everyone";
                        } else if (prices != null && level <= prices.length) {
                            if (prices[level - 1] != null && prices[level - 1] >= 0) {
                                verdict = "buyable for " + prices[level - 1] + " TP";
                            } else {
                                verdict = "BLOCKED: not for sale (price " + prices[level - 1] + ")";
                            }
                        } else {
                            verdict = "BLOCKED: no price at level " + level
                                    + " (the list has " + levels + ")";
                        }
                        // A missing mastery value counts as 0. It is printed with no decimals
                        // under Locale.ROOT, so 25.0 shows as "25" on any server locale.
                        double mastery = form.getUnlockOnMastery() == null ? 0
                                : form.getUnlockOnMastery();
                        String requirement = form.getFormRequisite() != null
                                && !form.getFormRequisite().isBlank()
                                ? "; needs " + String.format(Locale.ROOT, "%.0f", mastery)
                                        + "% of " + form.getFormRequisite() : "";
                        // "%03d" turns level 7 into "007" and level 12 into "012". This makes the
                        // plain string sort match numeric order, and puts the three-digit prefix
                        // and its space in fixed positions.
                        rows.add(String.format(Locale.ROOT, "%03d", level) + " " + form.getName()
                                + " (" + group.getGroupName() + "): " + verdict + requirement + levelGate(form));
                    }
                }
                // Rows with the same level are then ordered by the form name that follows the
                // prefix.
                rows.sort(String::compareTo);
                for (String row : rows) {
                    // The regex strips leading zeros but keeps a lone zero, so "007" becomes "7"
                    // and "000" becomes "0". substring(4) drops the prefix and its space.
                    out.add("   level " + row.substring(0, 3).replaceFirst("^0+(?!$)", "")
                            + " " + row.substring(4));
                }
            }
        }
        return out;
    }
}
