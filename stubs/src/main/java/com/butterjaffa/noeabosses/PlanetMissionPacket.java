/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the state of the mission on the world a client stands on, as sent to it. */
package com.butterjaffa.noeabosses;

public record PlanetMissionPacket(long id, boolean active, int stage, int status, int kills, int target, String owner,
                                  int faction, boolean own, boolean canConquer, boolean canStart, boolean hidden) {}
