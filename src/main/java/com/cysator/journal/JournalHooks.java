/*
 * Turns server-side game events into journal mission progress through Journal.progress, and for
 * some actions into Study notes or a one-time saga reward through Renown. Every handler filters
 * first and returns early on a null player, a canceled event or a non-positive amount. Most
 * handlers also return early when the other party is a player, so only actions against non-player
 * foes count. A single event may feed several Trigger values at once. Quest completion is credited
 * to the whole party, and a saga's final quest pays out once per player through a flag kept in
 * that player's journal state.
 */
package com.cysator.journal;

import com.cysator.battlepower.BattlePowerApply;
import com.cysator.journal.Missions.Trigger;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event hooks that count the player's deeds toward the journal's missions.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class JournalHooks {

    private JournalHooks() {}

    // ----- slaying ---------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // This handler runs at lowest priority, so every other listener has already had its chance
        // to cancel the death before the canceled check below.
        LivingEntity foe = event.getEntity();
        if (foe.m_9236_().m_5776_()) return;
        if (event.isCanceled()) return;
        DamageSource source = event.getSource();
        // Only a death whose source resolves to a ServerPlayer counts; deaths with no player
        // behind them return here.
        Entity by = source.m_7639_();
        if (!(by instanceof ServerPlayer killer)) return;
        // Killing another player never advances these missions.
        if (foe instanceof Player) return;

        // A foe qualifies if it matches any one of the three types; a creature that matches none
        // of them gives nothing.
        boolean countsAsBeast = foe instanceof Enemy
            || foe instanceof DBSagasEntity
            || foe instanceof IBattlePower;
        if (!countsAsBeast) return;

        // DEFEAT is counted before the strength comparison, so every qualifying kill adds to it
        // whatever the two power values are.
        Journal.progress(killer, Trigger.DEFEAT, 1);

        long foePower = BattlePowerApply.trueValue(foe);
        long myPower = BattlePowerApply.trueValue(killer);
        // A tie counts as strong: a foe of power 500 against a killer of power 500 passes, while a
        // foe of 499 does not.
        if (foePower >= myPower) Journal.progress(killer, Trigger.DEFEAT_STRONG, 1);

        // This check is independent of the strength check, so one kill can add to DEFEAT,
        // DEFEAT_STRONG and DEFEAT_TRANSFORMED together.
        if (transformed(killer)) Journal.progress(killer, Trigger.DEFEAT_TRANSFORMED, 1);
    }

    /**
     * True only when the stats capability is present, holds a character, and that character has
     * either a regular or a stacked form active; a missing capability or a null character gives
     * false.
     */
    private static boolean transformed(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
            .map(data -> data.getCharacter() != null
                && (data.getCharacter().hasActiveForm() || data.getCharacter().hasActiveStackForm()))
            .orElse(false);
    }

    // ----- striking --------------------------------------------------------

    @SubscribeEvent
    public static void onBlow(DMZEvent.DamageDealtEvent event) {
        if (!(event.getAttacker() instanceof ServerPlayer warrior)) return;
        // The negated comparison also rejects NaN as well as zero and negative amounts, and
        // blocked blows never count.
        if (!(event.getAmount() > 0) || event.isBlocked()) return;
        if (event.getVictim() instanceof Player) return;
        Journal.progress(warrior, Trigger.HITS, 1);
        // With a null source type the blow still counts toward HITS but no Study note is written;
        // any source type other than KI or STRIKE is noted as Melee.
        if (event.getSourceType() != null) {
            String school = switch (event.getSourceType()) {
                case KI -> "Ki";
                case STRIKE -> "Strike";
                default -> "Melee";
            };
            Study.note(warrior, school, 1);
        }
    }

    @SubscribeEvent
    public static void onKi(DMZEvent.KiAttackFireEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer warrior)) return;
        // Each ki fire also adds to STRIKES, so STRIKES totals ki fires and strike fires together.
        Journal.progress(warrior, Trigger.KI_ATTACKS, 1);
        Journal.progress(warrior, Trigger.STRIKES, 1);
    }

    @SubscribeEvent
    public static void onStrike(DMZEvent.StrikeAttackFireEvent event) {
        // Only a null check guards this handler; the player is passed straight to Journal.progress
        // without the ServerPlayer test the other handlers use.
        if (event.getPlayer() == null) return;
        Journal.progress(event.getPlayer(), Trigger.STRIKES, 1);
    }

    // ----- defending -------------------------------------------------------

    @SubscribeEvent
    public static void onEvade(DMZEvent.PlayerEvasionEvent event) {
        if (event.getPlayer() == null) return;
        // A null attacker is not an instance of Player, so evasions with no known attacker still
        // count.
        if (!(event.getAttacker() instanceof Player)) {
            Journal.progress(event.getPlayer(), Trigger.EVADES, 1);
            // Evading also counts as study.
            Study.note(event.getPlayer(), "Evades", 1);
        }
    }

    @SubscribeEvent
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        if (event.getVictim() == null) return;
        // As with evasion, a block with a null attacker still counts.
        if (event.getAttacker() instanceof Player) return;
        Journal.progress(event.getVictim(), Trigger.BLOCKS, 1);
        Study.note(event.getVictim(), "Blocks", 1);
    }

    @SubscribeEvent
    public static void onDash(DMZEvent.PlayerDashEvent event) {
        if (event.getPlayer() == null) return;
        Journal.progress(event.getPlayer(), Trigger.DASHES, 1);
    }

    // ----- tales completed -------------------------------------------------

    @SubscribeEvent
    public static void onQuest(DMZEvent.QuestCompletedEvent event) {
        // Everyone in the finisher's party shares the completion; if the roster
        // cannot be read, the finisher alone counts.
        ServerPlayer player = event.getPlayer();
        if (player == null) return;
        // The set removes duplicates, so a finisher who also appears in the party list is credited
        // once, and insertion order keeps the finisher first.
        Set<ServerPlayer> doers = new LinkedHashSet<>();
        doers.add(player);
        try {
            List<ServerPlayer> party = event.getPartyMembers();
            if (party != null) {
                for (ServerPlayer member : party) {
                    // Null entries in the roster are skipped.
                    if (member != null) doers.add(member);
                }
            }
        } catch (RuntimeException ignored) {
            // a roster we cannot read simply means the finisher alone
        }
        for (ServerPlayer doer : doers) {
            questDone(doer, event.getSaga(), event.getQuest());
        }
    }

    private static void questDone(ServerPlayer player, Saga saga, Quest quest) {
        // QUESTS is credited for every completed quest before any saga check, including when the
        // saga or quest is null.
        Journal.progress(player, Trigger.QUESTS, 1);
        // The final quest of a saga completes it; the saga is rewarded
        // only once, so replaying it never repeats the reward.
        List<Quest> steps = saga == null ? null : saga.getQuests();
        if (quest == null || steps == null || steps.isEmpty()) return;
        // Only the saga's last listed quest completes the saga; any other quest stops here.
        if (steps.get(steps.size() - 1).getId() != quest.getId()) return;
        // A player with no journal created still has QUESTS counted above but never reaches the
        // saga flag or reward.
        if (!Journal.created(player)) return;
        Journal.State state = Journal.of(player);
        String key = "Saga_" + saga.getId();
        // The Saga_ key for this saga id is checked and then set before the reward, so a second
        // completion of the same saga returns here.
        if (state.seen.m_128471_(key)) return;
        state.seen.m_128379_(key, true);
        state.touch();
        Journal.progress(player, Trigger.SAGAS, 1);
        Renown.award(player, Renown.Deed.SAGA, "@" + saga.getName());
    }

    // ----- the climb -------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTp(DMZEvent.TPGainEvent event) {
        // Also runs at lowest priority, so a gain canceled by any other listener is skipped.
        if (event.isCanceled()) return;
        if (!(event.getPlayer() instanceof ServerPlayer warrior)) return;
        if (event.getTpGain() <= 0) return;
        // The full gain is credited, so a gain of 3 TP adds 3 to TP_GAINED.
        Journal.progress(warrior, Trigger.TP_GAINED, event.getTpGain());
    }

    @SubscribeEvent
    public static void onDragon(DMZEvent.DragonSummonedEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer summoner)) return;
        Journal.progress(summoner, Trigger.DRAGON, 1);
    }

    @SubscribeEvent
    public static void onStackForm(DMZEvent.StackFormChangeEvent event) {
        // Only an actual transformation into a named form counts.
        if (event.getPlayer() == null || !event.isTransform()) return;
        String to = event.getNewForm();
        if (to == null || to.isEmpty()) return;
        Journal.progress(event.getPlayer(), Trigger.TRANSFORMS, 1);
    }

    @SubscribeEvent
    public static void onForm(DMZEvent.FormChangeEvent event) {
        if (event.getPlayer() == null) return;
        // Unlike the stacked-form handler, this one has no isTransform check; any change into a
        // non-empty form name counts.
        String to = event.getNewForm();
        if (to == null || to.isEmpty()) return;
        Journal.progress(event.getPlayer(), Trigger.TRANSFORMS, 1);
    }
}
