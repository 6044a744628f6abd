/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the GeckoLib appearance layer (a mixin target). */
package com.butterjaffa.noeabosses.client;

public class V090GeoAppearanceLayer {
}
