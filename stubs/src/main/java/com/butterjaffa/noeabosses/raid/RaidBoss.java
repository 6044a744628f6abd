/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.raid), which cannot be had here: the raid bosses, each with its title. */
package com.butterjaffa.noeabosses.raid;

public enum RaidBoss {
    BROLY("Broly"), JANEMBA("Janemba"), HIT("Hit"), JIREN("Jiren");

    public final String title;

    RaidBoss(String title) { this.title = title; }
}
