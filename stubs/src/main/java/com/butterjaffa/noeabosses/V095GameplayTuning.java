/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the gameplay scales (deep-space enemy power, destruction rewards per body kind). */
package com.butterjaffa.noeabosses;

public final class V095GameplayTuning {
    private V095GameplayTuning() {}

    public static double deepSpaceEnemyPower(double base) { return base; }

    /** Stars pay four times, gas giants twice, moons half of a planet's reward. */
    public static double rewardMultiplier(int bodyKind) {
        return switch (bodyKind) {
            case 4 -> 4.0;
            case 2 -> 2.0;
            case 1 -> 0.5;
            default -> 1.0;
        };
    }
}
