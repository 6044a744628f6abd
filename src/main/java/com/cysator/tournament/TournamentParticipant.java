/*
 * One entrant of a tournament: a player, or a roster fighter named by its id. Each holds the slot
 * the tournament gave it, its team, where it stands in the event (status and downed), the seat it
 * was given in the stands, and, for a player, where to send them home and the game mode and
 * abilities they had before being seated or made a spectator. save writes all of it to a
 * CompoundTag and load reads it back, so an entrant outlives a server restart.
 */
package com.cysator.tournament;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entrant of a tournament: a player or a roster fighter, with its slot, team and standing. */
public final class TournamentParticipant {

    /** Where an entrant stands in the event. */
    public enum Status {
        /** Still in, waiting for their next fight. */
        WAITING,
        /** In the ring now. */
        FIGHTING,
        /** Out, sitting in the stands. */
        STANDS,
        /** Watching, flying above the ring with nothing able to hurt them. */
        SPECTATOR,
        /** Out, and gone from the event. */
        ELIMINATED
    }

    private final int slot;
    private final int team;
    /** Null for a roster fighter. */
    private final UUID playerId;
    /** Null for a player. */
    private final String fighterId;

    private Status status = Status.WAITING;
    private boolean downed;
    private BlockPos seat;

    /** The game mode name the player had before the stands; null while none is recorded. */
    private String priorMode;
    private boolean priorInvulnerable;
    private boolean priorNoGravity;
    private boolean priorMayFly;
    private boolean priorFlying;

    private ResourceKey<Level> returnLevel;
    private Vec3 returnTo;
    private float returnYaw;
    private float returnPitch;

    private TournamentParticipant(int slot, int team, UUID playerId, String fighterId) {
        this.slot = slot;
        this.team = team;
        this.playerId = playerId;
        this.fighterId = fighterId;
    }

    /** A player entrant; remembers where the player stands now, to send them back there at the end. */
    public static TournamentParticipant of(int slot, ServerPlayer player, int team) {
        TournamentParticipant entrant = new TournamentParticipant(slot, team, player.m_20148_(), null);
        entrant.returnLevel = player.m_9236_().m_46472_();
        entrant.returnTo = player.m_20182_();
        entrant.returnYaw = player.m_146908_();
        entrant.returnPitch = player.m_146909_();
        return entrant;
    }

    /** A roster fighter entrant, named by its entity id. */
    public static TournamentParticipant of(int slot, String fighterId, int team) {
        return new TournamentParticipant(slot, team, null, fighterId);
    }

    public int slot() { return slot; }
    public int team() { return team; }
    public boolean isPlayer() { return playerId != null; }
    public UUID playerId() { return playerId; }
    public String fighterId() { return fighterId; }

    /** Whether this entrant can still be drawn for a fight: waiting or fighting. */
    public boolean inTheRunning() {
        return status == Status.WAITING || status == Status.FIGHTING;
    }

    public Status status() { return status; }
    public void status(Status status) { this.status = status; }

    /** Whether the entrant took a blow that would have killed them during their fight. */
    public boolean downed() { return downed; }
    public void downed(boolean downed) { this.downed = downed; }

    /** The seat in the stands, or null when none is held. */
    public BlockPos seat() { return seat; }
    public void seat(BlockPos seat) { this.seat = seat; }

    public String priorMode() { return priorMode; }
    public void priorMode(String mode) { this.priorMode = mode; }

    /** Records the four body flags the stands or spectating override. */
    public void rememberBody(boolean invulnerable, boolean noGravity, boolean mayFly, boolean flying) {
        this.priorInvulnerable = invulnerable;
        this.priorNoGravity = noGravity;
        this.priorMayFly = mayFly;
        this.priorFlying = flying;
    }

    public boolean priorInvulnerable() { return priorInvulnerable; }
    public boolean priorNoGravity() { return priorNoGravity; }
    public boolean priorMayFly() { return priorMayFly; }
    public boolean priorFlying() { return priorFlying; }

    /** The level a player came from, or null for a roster fighter. */
    public ResourceKey<Level> returnLevel() { return returnLevel; }
    public Vec3 returnTo() { return returnTo; }
    public float returnYaw() { return returnYaw; }
    public float returnPitch() { return returnPitch; }

    /** Writes everything about this entrant. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("slot", slot);
        tag.m_128405_("team", team);
        if (playerId != null) tag.m_128362_("player", playerId);
        if (fighterId != null) tag.m_128359_("fighter", fighterId);
        tag.m_128359_("status", status.name());
        tag.m_128379_("downed", downed);
        if (seat != null) tag.m_128356_("seat", seat.m_121878_());
        if (priorMode != null) {
            tag.m_128359_("priorMode", priorMode);
            tag.m_128379_("priorInvulnerable", priorInvulnerable);
            tag.m_128379_("priorNoGravity", priorNoGravity);
            tag.m_128379_("priorMayFly", priorMayFly);
            tag.m_128379_("priorFlying", priorFlying);
        }
        if (returnLevel != null && returnTo != null) {
            tag.m_128359_("returnLevel", returnLevel.m_135782_().toString());
            tag.m_128347_("returnX", returnTo.f_82479_);
            tag.m_128347_("returnY", returnTo.f_82480_);
            tag.m_128347_("returnZ", returnTo.f_82481_);
            tag.m_128350_("returnYaw", returnYaw);
            tag.m_128350_("returnPitch", returnPitch);
        }
        return tag;
    }

    /** Reads an entrant back; null when the tag names neither a player nor a fighter. */
    public static TournamentParticipant load(CompoundTag tag) {
        UUID player = tag.m_128403_("player") ? tag.m_128342_("player") : null;
        String fighter = tag.m_128441_("fighter") ? tag.m_128461_("fighter") : null;
        if (player == null && (fighter == null || fighter.isEmpty())) return null;
        TournamentParticipant entrant = new TournamentParticipant(tag.m_128451_("slot"), tag.m_128451_("team"),
                player, player == null ? fighter : null);
        try {
            entrant.status = Status.valueOf(tag.m_128461_("status"));
        } catch (IllegalArgumentException unknown) {
            entrant.status = Status.WAITING;
        }
        entrant.downed = tag.m_128471_("downed");
        entrant.seat = tag.m_128441_("seat") ? BlockPos.m_122022_(tag.m_128454_("seat")) : null;
        if (tag.m_128441_("priorMode")) {
            entrant.priorMode = tag.m_128461_("priorMode");
            entrant.rememberBody(tag.m_128471_("priorInvulnerable"), tag.m_128471_("priorNoGravity"),
                    tag.m_128471_("priorMayFly"), tag.m_128471_("priorFlying"));
        }
        if (tag.m_128441_("returnLevel")) {
            ResourceLocation level = ResourceLocation.m_135820_(tag.m_128461_("returnLevel"));
            if (level != null) {
                entrant.returnLevel = ResourceKey.m_135785_(Registries.f_256858_, level);
                entrant.returnTo = new Vec3(tag.m_128459_("returnX"), tag.m_128459_("returnY"), tag.m_128459_("returnZ"));
                entrant.returnYaw = tag.m_128457_("returnYaw");
                entrant.returnPitch = tag.m_128457_("returnPitch");
            }
        }
        return entrant;
    }
}
