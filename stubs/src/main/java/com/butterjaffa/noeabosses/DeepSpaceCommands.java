/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the deep-space commands (a mixin target; the mod calls none of its members). */
package com.butterjaffa.noeabosses;

public class DeepSpaceCommands {
}
