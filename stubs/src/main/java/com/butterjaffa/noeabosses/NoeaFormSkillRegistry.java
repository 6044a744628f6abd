/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the registry of form skills (a mixin target; the mod calls none of its members). */
package com.butterjaffa.noeabosses;

public class NoeaFormSkillRegistry {
}
