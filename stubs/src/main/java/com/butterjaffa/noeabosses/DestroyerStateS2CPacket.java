/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the Destroyer path state sent to a client (and whether to open its screen). */
package com.butterjaffa.noeabosses;

public record DestroyerStateS2CPacket(int sourceEntityId, boolean openScreen, DestroyerRank rank, String poolId,
                                      int trainingPoints, int trialsMask, int destructionEnergy, int energyCap,
                                      boolean hakaiActive, int trainingCooldownSeconds, String message) {}
