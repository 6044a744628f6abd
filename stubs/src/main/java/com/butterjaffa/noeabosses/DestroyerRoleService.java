/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: a player's Destroyer seat, energy cap and the state sync to the client (delivered as a message is, after those sent before it). */
package com.butterjaffa.noeabosses;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.butterjaffa.noeabosses.client.V095ClientDestroyerState;

import net.minecraft.server.level.ServerPlayer;

public final class DestroyerRoleService {
    /** Players with Hakai switched on. */
    private static final Set<UUID> HAKAI = ConcurrentHashMap.newKeySet();
    /** Worlds each Destroyer has erased. */
    private static final Map<UUID, Set<Long>> ERASED = new ConcurrentHashMap<>();

    private DestroyerRoleService() {}

    /** The player's seat; an unseated player gets a NONE assignment. */
    public static DestroyerRoleSavedData.Assignment assignment(ServerPlayer player) {
        DestroyerRoleSavedData.Assignment a = DestroyerRoleSavedData.get(player.m_284548_()).assignment(player.m_20148_());
        return a != null ? a : new DestroyerRoleSavedData.Assignment(player.m_20148_(), player.m_36316_().getName(),
                "", DestroyerRank.NONE, "", 0L);
    }

    public static int energyCap(DestroyerRank rank) {
        V095ServerPolicySnapshot policy = V095ServerPolicySnapshot.current();
        if (rank == DestroyerRank.DESTROYER) return policy.destroyerAppointedEnergyCap();
        if (rank == DestroyerRank.APPRENTICE) return policy.destroyerApprenticeEnergyCap();
        return 0;
    }

    /** Holds the stored energy to the cap of the rank now held, and Hakai off without a rank that has it. */
    public static void reconcile(ServerPlayer player) {
        DestroyerRank rank = assignment(player).rank();
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        int cap = energyCap(rank);
        if (progress.destructionEnergy() > cap) {
            DestroyerProgressData.save(player, progress.energy(cap, cap, player.m_284548_().m_46467_()));
        }
        if (cap == 0) HAKAI.remove(player.m_20148_());
    }

    public static boolean hakaiActive(ServerPlayer player) { return HAKAI.contains(player.m_20148_()); }

    public static void setHakai(ServerPlayer player, boolean on) {
        if (on) HAKAI.add(player.m_20148_()); else HAKAI.remove(player.m_20148_());
    }

    /** Records the planet as erased by that destroyer; true when it was recorded (NoeaDestroyerDomainsMixin reads the answer). */
    public static boolean completePlanetaryErasure(ServerPlayer destroyer, long planet) {
        return destroyer != null && ERASED.computeIfAbsent(destroyer.m_20148_(), k -> ConcurrentHashMap.newKeySet()).add(planet);
    }

    public static Set<Long> erased(UUID destroyer) { return Set.copyOf(ERASED.getOrDefault(destroyer, Set.of())); }

    /** Sends the player their path state; open asks the client to show the screen. */
    public static void sync(ServerPlayer player, int sourceEntityId, boolean open, String message) {
        // The state goes to that player's client: here, only the connected client's player has one.
        if (player != net.minecraftforge.network.NetworkRegistry.getConnectedPlayer()) return;
        DestroyerRoleSavedData.Assignment seat = assignment(player);
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        long since = player.m_284548_().m_46467_() - progress.lastTrainingGameTime();
        int cooldown = progress.lastTrainingGameTime() <= 0L ? 0
                : (int) Math.max(0L, V095ServerPolicySnapshot.current().destroyerTrainingCooldownSeconds() - since / 20L);
        DestroyerStateS2CPacket state = new DestroyerStateS2CPacket(sourceEntityId, open, seat.rank(), seat.poolId(),
                progress.trainingPoints(), progress.trialsMask(), progress.destructionEnergy(), energyCap(seat.rank()),
                hakaiActive(player), cooldown, message == null ? "" : message);
        net.minecraftforge.network.NetworkRegistry.deliver(() -> V095ClientDestroyerState.apply(state));
    }

    /** A Destroyer path request from the client: training with Whis, or opening the screen. */
    public static void handle(ServerPlayer player, DestroyerAction action, int sourceEntityId) {
        if (action == DestroyerAction.TRAIN_WITH_WHIS) train(player, sourceEntityId);
        else if (action == DestroyerAction.OPEN) sync(player, sourceEntityId, true, "");
    }

    /** One training session: a training point, then the new state to the client. */
    private static void train(ServerPlayer player, int sourceEntityId) {
        DestroyerProgressData.save(player, DestroyerProgressData.get(player).train(player.m_284548_().m_46467_(), 1));
        sync(player, sourceEntityId, false, "");
    }

    /** Ends the planet trial with its outcome; true when it was recorded. */
    public static boolean completePlanetaryJudgment(ServerPlayer player, long planet, boolean liberated) {
        DestroyerProgressData.save(player, DestroyerProgressData.get(player).planetTrial(planet, liberated ? "liberated" : "destroyed"));
        return true;
    }
}
