/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.raid), which cannot be had here: the raid difficulties, each with its title and boss health factor. */
package com.butterjaffa.noeabosses.raid;

public enum RaidDifficulty {
    STANDARD("Standard", 1.0), HEROIC("Heroic", 2.0), LEGENDARY("Legendary", 4.0), STORY("Story", 0.5);

    public final String title;
    public final double healthFactor;

    RaidDifficulty(String title, double healthFactor) {
        this.title = title;
        this.healthFactor = healthFactor;
    }
}
