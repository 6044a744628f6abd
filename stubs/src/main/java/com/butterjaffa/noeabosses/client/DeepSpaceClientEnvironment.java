/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: what the client knows of deep space (target shown, tier, kind, planet, whether the Moon is gone). */
package com.butterjaffa.noeabosses.client;

public final class DeepSpaceClientEnvironment {
    private static volatile boolean target;
    private static volatile int tier;
    private static volatile int kind;
    private static volatile long planet;
    private static volatile boolean moonDestroyed;

    private DeepSpaceClientEnvironment() {}

    public static void receive(boolean shown, int newTier, int newKind, long newPlanet) {
        target = shown;
        tier = newTier;
        kind = newKind;
        planet = newPlanet;
    }

    public static void receiveMoonState(boolean destroyed) { moonDestroyed = destroyed; }

    public static int getTier() { return tier; }

    public static int getKind() { return kind; }

    public static long getPlanet() { return planet; }

    public static boolean hasTarget() { return target; }

    public static boolean isMoonDestroyed() { return moonDestroyed; }
}
