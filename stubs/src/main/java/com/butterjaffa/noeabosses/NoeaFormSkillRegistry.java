/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the registry of form skills (a mixin target; the mod calls none of its members). */
package com.butterjaffa.noeabosses;

import java.util.List;
import java.util.Locale;

public class NoeaFormSkillRegistry {

    /** The races that may learn God Ki forms. */
    private static final List<String> GOD_KI_RACES = List.of("saiyan");

    public static boolean isGodKiRace(String race) { return race != null && GOD_KI_RACES.contains(race.toLowerCase(Locale.ROOT)); }
}
