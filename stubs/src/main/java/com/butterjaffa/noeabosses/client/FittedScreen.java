/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the mark of a screen that draws a fitted panel rather than filling the screen. */
package com.butterjaffa.noeabosses.client;

public interface FittedScreen {
}
