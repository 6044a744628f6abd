/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the health and damage a fighter of a given power gets in a tournament. */
package com.butterjaffa.noeabosses;

public final class TournamentCombatScaling {
    public record Scale(double health, double damage) {}

    private TournamentCombatScaling() {}

    /** Health grows with the square root of power (power 1e6 gives 2000 health), damage with its fourth root. */
    public static Scale forPower(double power) {
        double p = Math.max(0.0, power);
        return new Scale(Math.max(20.0, 2.0 * Math.sqrt(p)), Math.max(1.0, Math.sqrt(Math.sqrt(p))));
    }
}
