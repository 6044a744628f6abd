/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.events), which cannot be had here: the ki sense overlay's events (nothing is drawn here). */
package com.dragonminez.client.events;

public class KiSenseEvent {
}
