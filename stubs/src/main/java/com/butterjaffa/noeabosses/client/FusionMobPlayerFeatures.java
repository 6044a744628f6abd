/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: fusion features drawn at a player's head (a mixin target). */
package com.butterjaffa.noeabosses.client;

public class FusionMobPlayerFeatures {
}
