/*
 * Records a player's combat stats at one moment so they can be compared and sent over the network.
 * of reads the stats capability, and withFullPower attaches a second set of power and form fields.
 * materiallyDiffers decides whether two snapshots differ enough to matter. write and read
 * serialize every field in one fixed order, and each must mirror the other.
 */
package com.cysator.arena.v2;

import com.cysator.battlepower.BattlePowerApply;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record CombatSnapshot(
    UUID id,
    String name,
    int level,
    String formKey,
    String stackKey,
    int powerRelease,
    long battlePower,
    double maxHealth,
    double defense,
    double melee,
    double strike,
    double ki,
    long fullPower,
    String fullFormKey,
    String fullStackKey
) {
    /**
     * A relative change above 2% in any compared numeric field counts as material.
     */
    public static final double MATERIAL_SHARE = 0.02;

    /**
     * Placeholder for "no player", recognised by isNobody through its empty name; a fullPower of
     * -1 means no full-power data.
     */
    public static final CombatSnapshot NOBODY = new CombatSnapshot(
        new UUID(0L, 0L), "", 0, "", "", 0, 0L, 0.0, 0.0, 0.0, 0.0, 0.0,
        -1L, "", "");

    public static CombatSnapshot of(ServerPlayer player) {
        if (player == null) return NOBODY;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player)
            .orElse(null);
        String name = player.m_36316_().getName();
        if (data == null) {
            // Without stats, only identity and max health are filled in; every other number is
            // zero.
            return new CombatSnapshot(player.m_20148_(), name, 0, "", "", 0, 0L,
                player.m_21233_(), 0.0, 0.0, 0.0, 0.0, -1L, "", "");
        }
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        String form = "";
        String stack = "";
        if (character != null) {
            if (character.hasActiveForm())
                form = "race.dragonminez." + character.getRaceName()
                    + ".form." + character.getActiveFormGroup() + "."
                    + character.getActiveForm();
            if (character.hasActiveStackForm())
                stack = "race.dragonminez.stack.form."
                    + character.getActiveStackFormGroup() + "."
                    + character.getActiveStackForm();
        }
        return new CombatSnapshot(player.m_20148_(), name,
            data.getLevel(), form, stack,
            data.getResources().getPowerRelease(),
            Math.max(0L, BattlePowerApply.trueValue(player)),
            player.m_21233_(), data.getDefense(),
            data.getMeleeDamage(), data.getStrikeDamage(),
            data.getKiDamage(), -1L, "", "");
    }

    public CombatSnapshot withFullPower(FullPower.Result full) {
        // A null or unavailable result leaves the snapshot unchanged, so fullPower stays -1 and
        // hasFullPower stays false.
        if (full == null || !full.available()) return this;
        return new CombatSnapshot(id, name, level, formKey, stackKey,
            powerRelease, battlePower, maxHealth, defense, melee, strike,
            ki, full.battlePower(), full.formKey(), full.stackKey());
    }

    public boolean isNobody() {
        return name.isEmpty();
    }

    public boolean hasFullPower() {
        return fullPower >= 0L;
    }

    public boolean materiallyDiffers(CombatSnapshot other) {
        if (other == null) return true;
        // Form, stack form and power release must match exactly; the full-power fields are never
        // compared.
        if (!formKey.equals(other.formKey)
            || !stackKey.equals(other.stackKey)
            || powerRelease != other.powerRelease) return true;
        return drifts(battlePower, other.battlePower)
            || drifts(maxHealth, other.maxHealth)
            || drifts(defense, other.defense)
            || drifts(melee, other.melee)
            || drifts(strike, other.strike)
            || drifts(ki, other.ki);
    }

    private static boolean drifts(double first, double second) {
        // Example: 100 vs 103 gives 3/103 ≈ 0.029 > 0.02, so it drifts; 100 vs 101 gives ≈ 0.0099,
        // so it does not. When both values are 0, base is 0 and the division is skipped.
        double base = Math.max(Math.abs(first), Math.abs(second));
        return base > 0.0
            && Math.abs(first - second) / base > MATERIAL_SHARE;
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130077_(id);
        buf.m_130070_(name);
        // Level and power release are written as var-ints and battle power as a var-long, while
        // fullPower is a fixed long; read must use the same order and widths.
        buf.m_130130_(level);
        buf.m_130070_(formKey);
        buf.m_130070_(stackKey);
        buf.m_130130_(powerRelease);
        buf.m_130103_(battlePower);
        buf.writeDouble(maxHealth);
        buf.writeDouble(defense);
        buf.writeDouble(melee);
        buf.writeDouble(strike);
        buf.writeDouble(ki);
        buf.writeLong(fullPower);
        buf.m_130070_(fullFormKey);
        buf.m_130070_(fullStackKey);
    }

    public static CombatSnapshot read(FriendlyByteBuf buf) {
        // Reads the fields in exactly the order write wrote them; any change to one method must be
        // made in the other.
        return new CombatSnapshot(buf.m_130259_(),
            buf.m_130277_(),
            buf.m_130242_(),
            buf.m_130277_(),
            buf.m_130277_(),
            buf.m_130242_(),
            buf.m_130258_(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readLong(),
            buf.m_130277_(),
            buf.m_130277_());
    }
}
