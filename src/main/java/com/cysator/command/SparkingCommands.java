/*
 * Builds the /cysator command tree when Forge fires the command-registration event, and adds a
 * /dmzu alias that redirects into it. Each builder (forms, travel, absorb) pairs a literal with an
 * optional "players" selector and hands both forms to one handler. That handler loops over the
 * targets, changes their DragonMineZ stats or absorption state, syncs the change to clients and
 * reports a count back to the caller. status instead collects green or red lines from server
 * settings, config files on disk, loaded dimensions and a self-test, then sends them in order.
 */
package com.cysator.command;

import com.cysator.CysaTor;
import com.cysator.dev.DevTools;
import com.cysator.majin.AbsorptionState;
import com.cysator.majin.AbsorptionSync;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The frequently used commands, registered under {@code /cysator} and its
 * short redirect {@code /dmzu}.
 *
 * <ul>
 *   <li>{@link #forms} - grant or clear a player's WHOLE racial form set in one
 *       command, by reusing {@link DevTools#skills}.</li>
 *   <li>{@link #travel} - a single word for the time machine's destinations.</li>
 *   <li>{@link #absorb} - add or clear absorption lines.</li>
 *   <li>{@link #status} - "is everything wired correctly?" on one screen.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class SparkingCommands {

    /** Time-machine destinations by the short names people type, mapped to the
     *  time machine's own destination keys. */
    private static final java.util.Map<String, String> DESTINATIONS =
            new java.util.LinkedHashMap<>();
    static {
        // Keys are the words players type and the words the suggestions offer; values go unchanged
        // to the time machine. Because the map is a LinkedHashMap, suggestions and the "Known:"
        // error list keep this insertion order.
        DESTINATIONS.put("earth", "erde");
        DESTINATIONS.put("future_earth", "zukunft");
        DESTINATIONS.put("other_world", "jenseits");
        DESTINATIONS.put("zeno_palace", "palast");
        DESTINATIONS.put("zeno_expo", "expo");
        DESTINATIONS.put("arena", "turnier");
        DESTINATIONS.put("world_of_void", "nullreich");
        DESTINATIONS.put("time_machine", "maschine");
        DESTINATIONS.put("beerus_planet", "zerstoererplanet");
    }
    private SparkingCommands() {}

    /** Our six dimensions (path, display name), for {@link #status}. */
    private static final String[][] OUR_LEVELS = {
            {"beerus_planet", "Beerus' planet"},
            {"future_earth", "Future Earth"},
            {"null_realm", "World of Void"},
            {"universal_arena", "U7vsU6 Arena"},
            {"zeno_expo", "Zeno Expo"},
            {"zeno_palace", "Zeno's Palace"},
    };

    /** Form files expected in DragonMineZ's config folder, for {@link #status}. */
    private static final String[] OUR_FORM_FILES = {
            "forms/frostgodforms.json",
            "forms/ultraego.json",
            "forms/ultrainstinct.json",
            "forms/friezabiodata.json",
            "forms/piccolobiodata.json",
            "races/saiyan/forms/beastforms.json",
            "races/saiyan/forms/godforms.json",
            "races/namekian/forms/superforms.json",
            "races/bioandroid/forms/cellmax.json",
            "races/bioandroid/forms/biogodforms.json",
    };

    /**
     * The suggestions are only hints, so travel still rejects a typed word that is not a key of
     * DESTINATIONS.
     */
    private static final SuggestionProvider<CommandSourceStack> DESTINATION_NAMES =
            (context, builder) ->
                    SharedSuggestionProvider.m_82970_(DESTINATIONS.keySet(), builder);

    /** Who may use the gated commands: permission level 2. */
    public static final java.util.function.Predicate<CommandSourceStack> OPERATORS =
            source -> source.m_6761_(2);

    /**
     * Gating is per child: every child wrapped in requires(OPERATORS) is hidden from
     * non-operators. The animations, journal and top children carry no requirement here, and the
     * root literal has none either, so ordinary players see /cysator with only those children.
     */
    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        // register returns the built node. It is kept as a fallback in case the dispatcher lookup
        // below finds nothing.
        final LiteralCommandNode<CommandSourceStack> root = event.getDispatcher().register(
                Commands.m_82127_("cysator")
                        .then(forms().requires(OPERATORS))
                        // Gated like the rest: it surveys the whole server.
                        .then(Commands.m_82127_("status").requires(OPERATORS)
                                .executes(context -> status(context.getSource())))
                        .then(travel().requires(OPERATORS))
                        .then(absorb().requires(OPERATORS))
                        .then(com.cysator.battlepower.SpawnCommand.node()
                                .requires(OPERATORS))
                        .then(com.cysator.divine.PlanetCommand.node().requires(OPERATORS))
                        .then(com.cysator.world.WorldEvents.command()
                                .requires(OPERATORS))
                        // Open to every player.
                        .then(com.cysator.command.PlayerSwitches.animations())
                        .then(com.cysator.journal.JournalCommand.journal())
                        .then(com.cysator.journal.JournalCommand.top())
                        .then(com.cysator.progression.RealisticProgression.command()
                                .requires(OPERATORS)));

        // The same tree under the short prefix /dmzu, redirected to the live node
        // rather than copied.
        final CommandNode<CommandSourceStack> live = event.getDispatcher().getRoot()
                .getChild("cysator");
        // The alias redirects to the node object rather than to a copy. Children merged into
        // "cysator" by later registrations, such as the test branch, are therefore reachable as
        // /dmzu too. The root fallback is used only when getChild returns null.
        event.getDispatcher().register(Commands.m_82127_("dmzu")
                .redirect(live != null ? live : (CommandNode<CommandSourceStack>) (CommandNode<?>) root));
    }

    /**
     * {@code /cysator absorb <race> [players]} adds an absorption line of that
     * race; {@code /cysator absorb clear [players]} removes all of them and
     * resets the racial skill count.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> absorb() {
        // Each race literal gets two executors: one with no arguments that targets the caller, and
        // one with a player selector.
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.m_82127_("absorb");
        // These six names become literal subcommands. "clear" is attached after the loop as their
        // sibling, so a race can never be named "clear" here.
        for (final String race : new String[] {"bioandroid", "frostdemon", "human", "majin", "namekian", "saiyan"}) {
            // The loop variable is final per iteration, so each lambda captures its own race
            // string.
            node = node.then(Commands.m_82127_(race)
                    .executes(context -> grantAbsorption(context, race))
                    .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                            .executes(context -> grantAbsorption(context, race))));
        }
        return node.then(Commands.m_82127_("clear")
                .executes(SparkingCommands::clearAbsorption)
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(SparkingCommands::clearAbsorption)));
    }

    /**
     * Brigadier throws IllegalArgumentException when a named argument was never parsed, which is
     * how the no-selector form is told apart. Any CommandSyntaxException from resolving the caller
     * as a player propagates to Brigadier, which reports it to the source.
     */
    private static java.util.Collection<ServerPlayer> absorptionTargets(final CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        try {
            return EntityArgument.m_91477_(context, "players");
        } catch (IllegalArgumentException missing) {
            // No "players" argument given: the command applies to its caller.
            return java.util.List.of(context.getSource().m_81375_());
        }
    }

    /**
     * Every call appends a new entry and never checks for one of the same race, so running the
     * command twice for "saiyan" gives a player two saiyan lines. The entry's display name is the
     * race with its first letter upper-cased ("frostdemon" gives "Frostdemon"). It also gets an
     * empty third string, fixed colour values, and a zeroed stat array sized to
     * AbsorptionState.STATS.
     */
    private static int grantAbsorption(final CommandContext<CommandSourceStack> context, final String race)
            throws CommandSyntaxException {
        int touched = 0;
        for (final ServerPlayer player : absorptionTargets(context)) {
            final AbsorptionState state = AbsorptionState.of(player);
            // race.substring(0, 1) cannot fail, because every race comes from the non-empty
            // literal list above.
            state.add(new AbsorptionState.Entry(race,
                    race.substring(0, 1).toUpperCase() + race.substring(1), "",
                    0x2B2B2B, 0xE7A6C4, 0xFFFFFF, new int[AbsorptionState.STATS.length]));
            // The state is written back to the player before the sync is broadcast, once per
            // target.
            state.saveTo(player);
            AbsorptionSync.broadcast(player);
            touched++;
        }
        // touched is copied into a final local because the message lambda can only capture
        // effectively final values.
        final int count = touched;
        // The message supplier is evaluated lazily. The true flag also relays the feedback to
        // other operators.
        context.getSource().m_288197_(() -> Component
                .m_237113_("Added " + race + " absorption for " + count + " player(s)")
                .m_130940_(ChatFormatting.GREEN), true);
        // The result is the number of players changed. It is 0 only when the selector matched
        // nobody.
        return touched;
    }

    /**
     * Each target loses its "cysator_absorb" persistent tag. When it has a stats capability, it
     * also loses the "Absorption_" bonus split on every stat in the server's Majin absorption
     * boost list and has its racial skill count set to 0. A player without the capability still
     * has the tag removed, is still broadcast and is still counted.
     */
    private static int clearAbsorption(final CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        int touched = 0;
        for (final ServerPlayer player : absorptionTargets(context)) {
            player.getPersistentData().m_128473_("cysator_absorb");
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                // Only stats named in the server config are cleared. An absorption bonus on a stat
                // missing from that list is left in place.
                for (String stat : ConfigManager.getServerConfig().getRacialSkills().getMajinAbsorptionBoosts()) {
                    data.getBonusStats().clearBonusSplit(stat, "Absorption_");
                }
                data.getResources().setRacialSkillCount(0);
            });
            AbsorptionSync.broadcast(player);
            touched++;
        }
        final int count = touched;
        context.getSource().m_288197_(() -> Component
                .m_237113_("Cleared absorptions and reset the racial skill count for " + count + " player(s)")
                .m_130940_(ChatFormatting.GREEN), true);
        return touched;
    }

    /**
     * Both grant and clear follow the same pattern: no argument targets the caller through self,
     * and a selector targets every matched player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> forms() {
        return Commands.m_82127_("forms")
                .then(Commands.m_82127_("grant")
                        .executes(context -> forms(context, List.of(self(context)), true))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(context -> forms(
                                        context, EntityArgument.m_91477_(context, "players"), true))))
                .then(Commands.m_82127_("clear")
                        .executes(context -> forms(context, List.of(self(context)), false))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(context -> forms(
                                        context, EntityArgument.m_91477_(context, "players"), false))));
    }

    /**
     * destination is a single word, so it is one token without spaces; the optional selector
     * follows it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> travel() {
        return Commands.m_82127_("travel")
                .then(Commands.m_82129_("destination", StringArgumentType.word())
                        .suggests(DESTINATION_NAMES)
                        .executes(context -> travel(context, List.of(self(context))))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(context -> travel(
                                        context, EntityArgument.m_91477_(context, "players")))));
    }

    /**
     * Used by the no-selector forms. When the source is not a player, this throws the
     * CommandSyntaxException that Brigadier shows as an error.
     */
    private static ServerPlayer self(final CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        return context.getSource().m_81375_();
    }

    /**
     * Nothing is touched if the skill configuration is missing, and the result is 0. Players
     * without stats or a character get an error line and are skipped, not counted. grant delegates
     * to DevTools.skills and reports the number it returns. The result counts players processed,
     * not skills.
     */
    private static int forms(
            final CommandContext<CommandSourceStack> context,
            final Collection<ServerPlayer> players,
            final boolean grant) {

        SkillsConfig skills = ConfigManager.getSkillsConfig();
        if (skills == null || skills.getSkills() == null) {
            context.getSource().m_81352_(Component.m_237113_(
                    "DragonMineZ' skill configuration is not loaded."));
            return 0;
        }

        int touchedPlayers = 0;
        for (ServerPlayer player : players) {
            // orElse(null) turns an absent capability into the same skip path as a missing skill
            // or character record.
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || data.getSkills() == null || data.getCharacter() == null) {
                context.getSource().m_81352_(Component.m_237113_(
                        player.m_36316_().getName() + " has no DragonMineZ character yet."));
                continue;
            }

            String race = data.getCharacter().getRaceName();
            String who = player.m_36316_().getName();

            // changed feeds both the chat message and the log line. It does not decide whether a
            // sync is sent.
            int changed;
            if (grant) {
                changed = DevTools.skills(data);
            } else {
                changed = 0;
                // clear walks every skill name in the configuration and removes only those the
                // player holds above level 0. With 40 configured skills and 3 held, changed is 3.
                // Skills the player has that the configuration does not list are left alone.
                for (String skill : skills.getSkills().keySet()) {
                    if (data.getSkills().getSkillLevel(skill) > 0) {
                        data.getSkills().removeSkill(skill);
                        changed++;
                    }
                }
            }

            // The stats sync goes to the player and everyone tracking it, even when changed is 0.
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new StatsSyncS2C(player), player);
            touchedPlayers++;

            // changed is copied into a final local for the message lambda, as in the absorption
            // handlers.
            final int total = changed;
            context.getSource().m_288197_(() -> Component.m_237113_(
                            (grant ? "Granted " : "Cleared ") + total
                                    + " skills for " + who + " (" + race + ").")
                    .m_130940_(ChatFormatting.GREEN), true);
            // Each player processed writes one server log line with the action and skill count.
            CysaTor.LOGGER.info("[Command] forms {} for {}: {} skills",
                    grant ? "grant" : "clear", who, changed);
        }
        // A selector that matched two players, one of whom has no character, returns 1.
        return touchedPlayers;
    }

    /**
     * An unknown destination fails once, before any player is handled, and returns 0. After that,
     * each player either moves or gets an error line, and the result counts only the successful
     * moves.
     */
    private static int travel(
            final CommandContext<CommandSourceStack> context,
            final Collection<ServerPlayer> players) {

        // Lower-casing with Locale.ROOT lets "Earth" match "earth" the same way on every server
        // locale.
        final String wanted = StringArgumentType.getString(context, "destination")
                .toLowerCase(java.util.Locale.ROOT);
        final String key = DESTINATIONS.get(wanted);
        if (key == null) {
            context.getSource().m_81352_(Component.m_237113_("Unknown destination. Known: "
                    + String.join(", ", DESTINATIONS.keySet())));
            return 0;
        }
        int moved = 0;
        for (ServerPlayer player : players) {
            // ride's boolean is the only success signal. The failure message sends the reader to
            // the log for details.
            if (com.cysator.quest.TimeMachine.ride(player, key)) {
                moved++;
            } else {
                context.getSource().m_81352_(Component.m_237113_(
                        "Could not move " + player.m_36316_().getName()
                                + " to " + wanted + " - see the log."));
            }
        }
        final int total = moved;
        // The summary is sent even when every move failed, for example "Moved 0 player(s) to
        // arena."
        context.getSource().m_288197_(
                () -> Component.m_237113_("Moved " + total + " player(s) to "
                        + wanted + ".").m_130940_(ChatFormatting.GREEN), true);
        return moved;
    }

    /**
     * Everything worth knowing about whether the mod is wired as intended, on
     * one screen.
     */
    private static int status(final CommandSourceStack source) {
        // Lines are collected first and sent together at the end, so the report arrives in one
        // block in a fixed order.
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        lines.add(Component.m_237113_("DMZ Ultra " + version()).m_130940_(ChatFormatting.AQUA));

        // These informational lines always pass true to mark, so they show as green and only
        // report which side owns what.
        boolean other = com.cysator.form.NoeaCompat.otherModPresent();
        boolean superPresent = com.cysator.form.SparkingServerConfig.superPresent();
        lines.add(mark(true, "Dragon Block Noea installed: " + other));
        lines.add(mark(true, "DragonMineZ Super installed: " + superPresent));
        lines.add(mark(true, "Shared form groups belong to: "
                + (com.cysator.form.NoeaCompat.weOwnForms() ? "us" : "Dragon Block Noea")));
        // The owner of ultraego and ultrainstinct is only shown when DragonMineZ Super is present.
        if (superPresent) {
            lines.add(mark(true, "ultraego and ultrainstinct belong to: "
                    + (com.cysator.form.SparkingServerConfig.preferOwnSuperForms() ? "us" : "DragonMineZ Super")));
        }

        // PVP on the server as a whole.
        boolean pvp = source.m_81377_().m_129799_();
        // A disabled server-wide PvP setting is flagged red, with a hint to set pvp=true.
        lines.add(mark(pvp, "Server allows player versus player: " + pvp
                + (pvp ? "" : "  <- nobody can hurt anybody, set pvp=true")));

        // Whether the asking player may strike the nearest other online player,
        // and whether party rules are what stops it.
        ServerPlayer asking = source.m_230896_();
        // asking is null for the console or a command block, and then every per-player check is
        // skipped.
        if (asking != null) {
            ServerPlayer near = null;
            double best = Double.MAX_VALUE;
            // Finds the closest other online player by squared distance. The asking player is
            // given Double.MAX_VALUE and the comparison is strict, so it is never chosen. When it
            // is the only player online, near stays null.
            for (ServerPlayer candidate : source.m_81377_().m_6846_().m_11314_()) {
                double d = candidate == asking ? Double.MAX_VALUE : candidate.m_20280_(asking);
                if (d < best) {
                    best = d;
                    near = candidate;
                }
            }
            if (near != null) {
                // These three values answer, for that one nearest player, whether an attack is
                // allowed and whether the party setting is what stops it.
                boolean linked = com.dragonminez.common.quest.PartyManager.areInSameParty(asking, near);
                boolean partyOn = com.dragonminez.common.quest.PartyManager.isPartyPvpEnabled(asking);
                boolean mayHit = TargetHelper.canAttack(asking, near, 64.0);
                lines.add(mark(mayHit, "You may hit " + near.m_36316_().getName() + ": "
                        + mayHit + (mayHit ? "" : "  <- DragonMineZ says no")));
                // This line turns red only when both players are in the same party and party PvP
                // is off, the case marked "THIS IS WHY".
                lines.add(mark(!linked || partyOn, "  same party: " + linked
                        + ", party pvp: " + partyOn
                        + (linked && !partyOn ? "  <- THIS IS WHY" : "")));
            }
            // Invulnerability and the Friendly Fist both look like "cannot fight".
            boolean invul = asking.m_20147_();
            // Being invulnerable is a failure here, so the line is red when the flag is set.
            lines.add(mark(!invul, "You are invulnerable: " + invul
                    + (invul ? "  <- left over from watching a fight; nothing can hurt you" : "")));
            // A player without a stats capability counts as Friendly Fist off.
            boolean fist = StatsProvider.get(StatsCapability.INSTANCE, asking)
                    .map(d -> d.getStatus().isFriendlyFistEnabled())
                    .orElse(false);
            lines.add(mark(!fist, "Your Friendly Fist: " + (fist ? "ON" : "off")
                    + (fist ? "  <- your blows on downed players are cancelled" : "")));
        }

        // Ring-out settings for duels and for fighters share one always-green line.
        lines.add(mark(true, "Ring-out: player duels " + (com.cysator.form.SparkingServerConfig.ringOutInPvp() ? "on" : "off")
                    + ", against fighters " + (com.cysator.form.SparkingServerConfig.ringOutInPve() ? "on" : "off")));

        // Ownership of Beerus' planet is reported as either this mod or the other add-on, never
        // flagged.
        lines.add(mark(true, "Beerus planet belongs to: "
                + (com.cysator.form.SparkingServerConfig.ownBeerusPlanet() ? "us" : "the other add-on")));

        // A missing form file fails silently (its forms are just absent), so
        // each expected file is checked on disk.
        java.nio.file.Path cfg = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("dragonminez");
        // Each expected path is resolved under the config folder's "dragonminez" directory and
        // must be a regular file. With two absent, the line reads "8 of 10 - missing [...]" in
        // red.
        int present = 0;
        java.util.List<String> absent = new java.util.ArrayList<>();
        for (final String form : OUR_FORM_FILES) {
            if (java.nio.file.Files.isRegularFile(cfg.resolve(form))) {
                present++;
            } else {
                absent.add(form);
            }
        }
        lines.add(mark(absent.isEmpty(), "Form files in place: " + present
                + " of " + OUR_FORM_FILES.length
                + (absent.isEmpty() ? "" : " - missing " + absent)));
        // A dimension counts as present when the server has it loaded.
        java.util.List<String> lost = new java.util.ArrayList<>();
        // The paths here are dimension ids in the "cysator" namespace, not the travel words:
        // "null_realm" here, "world_of_void" in DESTINATIONS. A null level lookup puts the display
        // name on the missing list.
        for (final String[] level : OUR_LEVELS) {
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key =
                    net.minecraft.resources.ResourceKey.m_135785_(
                            net.minecraft.core.registries.Registries.f_256858_,
                            net.minecraft.resources.ResourceLocation
                                    .fromNamespaceAndPath("cysator", level[0]));
            if (source.m_81377_().m_129880_(key) == null) {
                lost.add(level[1]);
            }
        }
        lines.add(mark(lost.isEmpty(), "Our dimensions: " + (OUR_LEVELS.length - lost.size())
                + " of " + OUR_LEVELS.length
                + (lost.isEmpty() ? "" : " - missing " + lost)));

        // The self-test findings, one line each.
        for (final String failure : com.cysator.SelfTest.check(source.m_81377_())) {
            // Self-test findings are indented in gray with no + or ! mark, so they do not count
            // toward the red and green checks.
            lines.add(net.minecraft.network.chat.Component.m_237113_("  " + failure)
                    .m_130940_(net.minecraft.ChatFormatting.GRAY));
        }

        // The lines are sent one message at a time, in the order they were added.
        for (net.minecraft.network.chat.Component line : lines) {
            source.m_243053_(line);
        }
        // The command result is the number of lines shown, so it grows with the number of
        // self-test findings.
        return lines.size();
    }

    /**
     * Prefixes "  + " in green for a passing check and "  ! " in red for a failing one. The
     * leading spaces line these up with the indented self-test lines.
     */
    private static net.minecraft.network.chat.Component mark(final boolean ok, final String text) {
        return net.minecraft.network.chat.Component.m_237113_(
                        (ok ? "  + " : "  ! ") + text)
                .m_130940_(ok ? net.minecraft.ChatFormatting.GREEN
                              : net.minecraft.ChatFormatting.RED);
    }

    /**
     * Reads the version from the loaded mod list. The placeholder text is used when no "cysator"
     * container is found.
     */
    private static String version() {
        return net.minecraftforge.fml.ModList.get().getModContainerById("cysator")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("(version unknown)");
    }

}
