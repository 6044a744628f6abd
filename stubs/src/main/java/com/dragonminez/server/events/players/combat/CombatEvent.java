/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players.combat), which cannot be had here: the mod's combat event handlers (not rebuilt). */
package com.dragonminez.server.events.players.combat;

public class CombatEvent {
}
