/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: fusion render events (a mixin target). */
package com.butterjaffa.noeabosses.client;

public class FusionMobRenderEvents {
}
