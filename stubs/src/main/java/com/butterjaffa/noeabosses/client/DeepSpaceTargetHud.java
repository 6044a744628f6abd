/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the deep-space target HUD panels (a mixin target). */
package com.butterjaffa.noeabosses.client;

public class DeepSpaceTargetHud {
}
