/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.events), which cannot be had here:
   the mod's Forge events, posted on the Forge bus with what they carry. */
package com.dragonminez.common.events;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class DMZEvent extends Event {
    public enum DamageSourceType { MELEE, STRIKE, KI, OTHER }

    /** Damage one entity deals another, before it is applied; the amount can be changed. */
    @Cancelable
    public static class DamageModifyEvent extends DMZEvent {
        private final Player attacker;
        private final LivingEntity victim;
        private final DamageSourceType sourceType;
        private double amount;
        public DamageModifyEvent(Player attacker, LivingEntity victim, DamageSourceType sourceType, double amount) {
            this.attacker = attacker; this.victim = victim; this.sourceType = sourceType; this.amount = amount;
        }
        public Player getAttacker() { return attacker; }
        public LivingEntity getVictim() { return victim; }
        public DamageSourceType getSourceType() { return sourceType; }
        public double getAmount() { return amount; }
        public void setAmount(double v) { amount = v; }
    }

    /** Damage that was dealt. */
    public static class DamageDealtEvent extends DMZEvent {
        private final LivingEntity attacker, victim;
        private final DamageSourceType sourceType;
        private final double amount;
        private final boolean blocked;
        public DamageDealtEvent(LivingEntity attacker, LivingEntity victim, DamageSourceType sourceType, double amount, boolean blocked) {
            this.attacker = attacker; this.victim = victim; this.sourceType = sourceType; this.amount = amount; this.blocked = blocked;
        }
        public LivingEntity getAttacker() { return attacker; }
        public LivingEntity getVictim() { return victim; }
        public DamageSourceType getSourceType() { return sourceType; }
        public double getAmount() { return amount; }
        public boolean isBlocked() { return blocked; }
    }

    /** A player blocks a hit: the damage left and the poise it costs can be changed. */
    @Cancelable
    public static class PlayerBlockEvent extends DMZEvent {
        private final ServerPlayer victim;
        private final LivingEntity attacker;
        private final float originalDamage;
        private float finalDamage, poiseDamage;
        public PlayerBlockEvent(ServerPlayer victim, LivingEntity attacker, float originalDamage, float finalDamage, float poiseDamage) {
            this.victim = victim; this.attacker = attacker; this.originalDamage = originalDamage; this.finalDamage = finalDamage; this.poiseDamage = poiseDamage;
        }
        public ServerPlayer getVictim() { return victim; }
        public LivingEntity getAttacker() { return attacker; }
        public float getOriginalDamage() { return originalDamage; }
        public float getFinalDamage() { return finalDamage; }
        public void setFinalDamage(float v) { finalDamage = v; }
        public float getPoiseDamage() { return poiseDamage; }
        public void setPoiseDamage(float v) { poiseDamage = v; }
    }

    /** A player evades a hit, paying ki. */
    @Cancelable
    public static class PlayerEvasionEvent extends DMZEvent {
        private final ServerPlayer player;
        private final LivingEntity attacker;
        private int kiCost;
        public PlayerEvasionEvent(ServerPlayer player, LivingEntity attacker, int kiCost) { this.player = player; this.attacker = attacker; this.kiCost = kiCost; }
        public ServerPlayer getPlayer() { return player; }
        public LivingEntity getAttacker() { return attacker; }
        public int getKiCost() { return kiCost; }
        public void setKiCost(int v) { kiCost = v; }
    }

    @Cancelable
    public static class PlayerDashEvent extends DMZEvent {
        private final ServerPlayer player;
        public PlayerDashEvent(ServerPlayer player) { this.player = player; }
        public ServerPlayer getPlayer() { return player; }
    }

    /** A player gains TP; the gain can be changed. */
    @Cancelable
    public static class TPGainEvent extends DMZEvent {
        private final Player player;
        private int tpGain;
        private final boolean shareWithParty;
        public TPGainEvent(Player player, int tpGain, boolean shareWithParty) { this.player = player; this.tpGain = tpGain; this.shareWithParty = shareWithParty; }
        public Player getPlayer() { return player; }
        public int getTpGain() { return tpGain; }
        public void setTpGain(int v) { tpGain = v; }
        public boolean getShareWithParty() { return shareWithParty; }
    }

    /** A player changes form (group and form before and after; "" for base). */
    @Cancelable
    public static class FormChangeEvent extends DMZEvent {
        private final ServerPlayer player;
        private final String oldGroup, oldForm, newGroup, newForm;
        public FormChangeEvent(ServerPlayer player, String oldGroup, String oldForm, String newGroup, String newForm) {
            this.player = player; this.oldGroup = oldGroup; this.oldForm = oldForm; this.newGroup = newGroup; this.newForm = newForm;
        }
        public ServerPlayer getPlayer() { return player; }
        public String getOldGroup() { return oldGroup; }
        public String getOldForm() { return oldForm; }
        public String getNewGroup() { return newGroup; }
        public String getNewForm() { return newForm; }
    }

    /** A player changes stack form; isTransform is false when the stack form is released. */
    @Cancelable
    public static class StackFormChangeEvent extends DMZEvent {
        private final ServerPlayer player;
        private final String oldGroup, oldForm, newGroup, newForm;
        private final boolean transform;
        public StackFormChangeEvent(ServerPlayer player, String oldGroup, String oldForm, String newGroup, String newForm, boolean transform) {
            this.player = player; this.oldGroup = oldGroup; this.oldForm = oldForm; this.newGroup = newGroup; this.newForm = newForm;
            this.transform = transform;
        }
        public ServerPlayer getPlayer() { return player; }
        public String getOldGroup() { return oldGroup; }
        public String getOldForm() { return oldForm; }
        public String getNewGroup() { return newGroup; }
        public String getNewForm() { return newForm; }
        public boolean isTransform() { return transform; }
    }

    public static class FusionEvent extends DMZEvent {
        private final ServerPlayer initiator, partner;
        public FusionEvent(ServerPlayer initiator, ServerPlayer partner) { this.initiator = initiator; this.partner = partner; }
        public ServerPlayer getInitiator() { return initiator; }
        public ServerPlayer getPartner() { return partner; }
    }

    @Cancelable
    public static class KiAttackCastEvent extends DMZEvent {
        private final ServerPlayer player;
        private final KiAttackData kiAttack;
        public KiAttackCastEvent(ServerPlayer player, KiAttackData kiAttack) { this.player = player; this.kiAttack = kiAttack; }
        public ServerPlayer getPlayer() { return player; }
        public KiAttackData getKiAttack() { return kiAttack; }
    }

    public static class KiAttackFireEvent extends DMZEvent {
        private final Player player;
        private final KiAttackData kiAttack;
        public KiAttackFireEvent(Player player, KiAttackData kiAttack) { this.player = player; this.kiAttack = kiAttack; }
        public Player getPlayer() { return player; }
        public KiAttackData getKiAttack() { return kiAttack; }
    }

    @Cancelable
    public static class StrikeAttackCastEvent extends DMZEvent {
        private final ServerPlayer player;
        private final StrikeAttackData strike;
        public StrikeAttackCastEvent(ServerPlayer player, StrikeAttackData strike) { this.player = player; this.strike = strike; }
        public ServerPlayer getPlayer() { return player; }
        public StrikeAttackData getStrike() { return strike; }
    }

    public static class StrikeAttackFireEvent extends DMZEvent {
        private final ServerPlayer player;
        private final StrikeAttackData strike;
        private final LivingEntity target;
        public StrikeAttackFireEvent(ServerPlayer player, StrikeAttackData strike, LivingEntity target) { this.player = player; this.strike = strike; this.target = target; }
        public ServerPlayer getPlayer() { return player; }
        public StrikeAttackData getStrike() { return strike; }
        public LivingEntity getTarget() { return target; }
    }

    /** A player finished a quest (with the party members who share it). */
    public static class QuestCompletedEvent extends DMZEvent {
        private final ServerPlayer player;
        private final Saga saga;
        private final Quest quest;
        private final List<ServerPlayer> partyMembers;
        public QuestCompletedEvent(ServerPlayer player, Saga saga, Quest quest, List<ServerPlayer> partyMembers) {
            this.player = player; this.saga = saga; this.quest = quest; this.partyMembers = partyMembers;
        }
        public ServerPlayer getPlayer() { return player; }
        public Saga getSaga() { return saga; }
        public Quest getQuest() { return quest; }
        public List<ServerPlayer> getPartyMembers() { return partyMembers; }
    }

    public static class DragonSummonedEvent extends DMZEvent {
        private final Player player;
        public DragonSummonedEvent(Player player) { this.player = player; }
        public Player getPlayer() { return player; }
    }
}
