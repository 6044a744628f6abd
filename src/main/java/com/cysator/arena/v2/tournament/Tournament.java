/*
 * Keeps the state of one single-elimination tournament and moves it through its phases as the
 * organiser and ring service call in. Sign-up builds entrants with contiguous slots 0..n-1, and
 * close hands those slots to Bracket.draw. After that, report, settleAbsent and the withdraw
 * methods mark slots out and feed winners to the bracket, and settle picks the next note or ends
 * the tournament. Persistent changes end in changed(), which runs the listener set by watch. save
 * and load round-trip the state as tags, and a running tournament comes back paused.
 */
package com.cysator.arena.v2.tournament;

import com.cysator.arena.v2.Participant;
import com.cysator.arena.v2.Ring;
import com.cysator.journal.Journal;
import com.dragonminez.common.quest.Difficulty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * An organiser-run single elimination tournament.
 *
 * <p>The lifecycle runs {@code SIGNUP -> RUNNING -> DONE}. The bracket is drawn the moment sign-up
 * closes, and from then on the pairings are fought one at a time on the ring. Free places can be
 * filled with roster fighters during sign-up.
 *
 * <p>The ring service drives the tournament through the seams below: {@link #calledAt()} reports when
 * a pairing was last called to the ring, the fight-resolution hooks report outcomes back, and
 * {@link #nameOf(int)} gives participant names.
 */
public final class Tournament {

  /** How long a called pairing may stand before absent entrants are struck. */
  public static final int WALKOVER_TICKS = 20 * 60;

  /** The pause after a fight before the next one. */
  public static final int REST_TICKS = 20 * 10;

  /** How long a failed arena match spawn waits before trying again. */
  public static final int RETRY_TICKS = 20 * 5;

  /** A pairing held for the organiser after this many replays with nobody winning. */
  public static final int HOLD_AFTER = 3;

  /** Default number of places. */
  public static final int DEFAULT_PLACES = 8;

  /** Limits for the chosen number of places. */
  public static final int MIN_PLACES = 2;

  /**
   * Upper bound checked by configure and enforced again when load clamps a saved place count.
   */
  public static final int MAX_PLACES = 64;

  /** Lifecycle phase of a tournament. */
  public enum Phase {
    /** Open for sign-ups; no bracket yet. */
    SIGNUP,
    /** Bracket drawn; pairings are being fought. */
    RUNNING,
    /** Paused; resumes later. */
    PAUSED,
    /** A pairing is held - an organiser decides what happens next. */
    HELD,
    /** Finished or cancelled. */
    DONE
  }

  /**
   * Fixed for the tournament's life; a new tournament gets a random one, and a loaded one keeps
   * its saved id.
   */
  private final UUID id;
  /**
   * A snapshot of the ring taken at construction, so the tournament can be saved and restored
   * without a live Ring.
   */
  private final RingSpec ring;
  /**
   * Apart from load, only close moves the phase out of SIGNUP, and only cancel and settle set
   * DONE.
   */
  private Phase phase = Phase.SIGNUP;
  /**
   * List order matches slot order, since slots are assigned as the list index and renumber
   * restores that after a sign-up removal. Entries are never removed after the draw, so slots stay
   * stable for the bracket.
   */
  private final List<Entrant> entrants = new ArrayList<>();
  /** Slot -> reason, for every entrant who has been eliminated or has withdrawn. */
  private final Map<Integer, String> out = new LinkedHashMap<>();
  /**
   * Null until close draws it; current(), view and load all treat a null bracket as no draw yet.
   */
  private Bracket bracket;
  /** Game time the current pairing was called to the ring, {@code -1} when not called. */
  private long calledAt = -1;
  /** Game time until which the ring rests after a fight. */
  private long restUntil = 0;
  /** Game time before which a failed arena spawn is not retried. */
  private long retryAt = 0;
  /** Id of the arena match currently standing for the bout; {@code ""} when none. */
  private String matchId = "";
  /** Replay count from which drawn runs are counted again after a held pairing is replayed. */
  private int holdBase;
  /**
   * Free text shown to viewers through view; most transitions overwrite it with what happens next.
   */
  private String note = "Sign-up is open.";
  /** Places the organiser is working to, 8 by default. */
  private int places = DEFAULT_PLACES;
  /** Whether free places are filled with roster fighters. */
  private boolean cpuFill = true;
  /** Strength of the automatically chosen fighters. */
  private Difficulty cpuDifficulty = Difficulty.NORMAL;
  /**
   * Starts as a no-op so changed() does nothing harmful before any holder calls watch.
   */
  private Runnable dirty = () -> { };
  /** How often the current pairing failed to stage in a row. */
  private int stageFailures;

  /**
   * New tournaments get a random id and copy the ring's fields into a RingSpec.
   */
  public Tournament(Ring ring) {
    this(UUID.randomUUID(), RingSpec.of(ring));
  }

  /**
   * Used by load to rebuild a tournament under its saved id.
   */
  private Tournament(UUID id, RingSpec ring) {
    this.id = id;
    this.ring = ring;
  }

  /** Registers the change listener (the saved data) that is run on every mutation. */
  public void watch(Runnable dirty) {
    // A null listener falls back to a no-op, so changed() never needs a null check.
    this.dirty = dirty == null ? () -> { } : dirty;
  }

  /** Every mutation goes through here, so the listener learns of each change. */
  private void changed() {
    dirty.run();
  }

  // ---------------------------------------------------------------------------------------------
  // Read-only state
  // ---------------------------------------------------------------------------------------------

  public UUID id() {
    return id;
  }

  public Phase phase() {
    return phase;
  }

  public RingSpec ring() {
    return ring;
  }

  /**
   * Returns a copy; changing it leaves the tournament's own list untouched.
   */
  public List<Entrant> entrants() {
    return new ArrayList<>(entrants);
  }

  public Bracket bracket() {
    return bracket;
  }

  public String note() {
    return note;
  }

  public String matchId() {
    return matchId;
  }

  /** Game time the current pairing was called to the ring, or {@code -1}. */
  public long calledAt() {
    return calledAt;
  }

  public long restUntil() {
    return restUntil;
  }

  public long retryAt() {
    return retryAt;
  }

  /**
   * Linear search by slot; returns null for -1 or any slot nobody holds, which nameOf turns into
   * "-".
   */
  public Entrant entrant(int slot) {
    for (Entrant entrant : entrants) {
      if (entrant.slot() == slot) {
        return entrant;
      }
    }
    return null;
  }

  public Entrant entrantOf(UUID player) {
    for (Entrant entrant : entrants) {
      // A null player never matches, so roster entrants (null player) are never found by this
      // lookup.
      if (player != null && player.equals(entrant.player())) {
        return entrant;
      }
    }
    return null;
  }

  /** The slot a participant occupies, or {@code -1}. A fighter belongs to the first live roster entry. */
  public int slotOf(Participant who) {
    // A player maps to their entry whether or not they are already out.
    if (who instanceof Participant.PlayerParticipant player) {
      Entrant entrant = entrantOf(player.playerId());
      return entrant == null ? -1 : entrant.slot();
    }
    if (who instanceof Participant.RosterParticipant roster) {
      for (Entrant entrant : entrants) {
        // fill may enter the same fighter id more than once. Skipping entries already out lets the
        // live copy answer: with the fighter in slots 2 and 5 and slot 2 out, this returns 5.
        if (entrant.cpu() && entrant.fighterId().equals(roster.fighterId()) && !out.containsKey(entrant.slot())) {
          return entrant.slot();
        }
      }
    }
    return -1;
  }

  public boolean isOut(int slot) {
    return out.containsKey(slot);
  }

  public String outReason(int slot) {
    return out.getOrDefault(slot, "");
  }

  /** True if this player is a live entrant of an unfinished tournament. */
  public boolean binds(UUID player) {
    // Once DONE nobody is bound, not even the champion.
    if (phase == Phase.DONE) {
      return false;
    }
    Entrant entrant = entrantOf(player);
    return entrant != null && !out.containsKey(entrant.slot());
  }

  /** True while the tournament holds the ring (running, paused, or held). */
  public boolean holdsRing() {
    return phase == Phase.RUNNING || phase == Phase.PAUSED || phase == Phase.HELD;
  }

  public Bracket.Pairing current() {
    // Null before the draw; otherwise whatever pairing the bracket reports as next, which the
    // methods below treat as the pairing standing on the ring.
    return bracket == null ? null : bracket.next();
  }

  /**
   * CPU entrants are those without a player id; humanCount is the rest of the list.
   */
  public int cpuCount() {
    int count = 0;
    for (Entrant entrant : entrants) {
      count += entrant.cpu() ? 1 : 0;
    }
    return count;
  }

  public int places() {
    return places;
  }

  public boolean cpuFill() {
    return cpuFill;
  }

  public Difficulty cpuDifficulty() {
    return cpuDifficulty;
  }

  public int humanCount() {
    return entrants.size() - cpuCount();
  }

  public String ringLabel() {
    // Used by view to show where the tournament is fought, as a label built from the ring's level
    // key and its centre position.
    BlockPos centre = ring.centre();
    return ring.level().m_135782_().m_135815_() + "  " + centre.m_123341_() + " " + centre.m_123342_() + " "
        + centre.m_123343_();
  }

  /**
   * Sets places, the CPU fill, and the difficulty. Only allowed during sign-up.
   *
   * @return an error message, or {@code null} on success
   */
  public String configure(int places, boolean cpuFill, Difficulty cpuDifficulty) {
    // Any phase past sign-up is refused, because the bracket already fixes the field.
    if (phase != Phase.SIGNUP) {
      return "The settings are fixed once the draw is made.";
    }
    if (places < MIN_PLACES || places > MAX_PLACES) {
      return "Places must be between " + MIN_PLACES + " and " + MAX_PLACES + ".";
    }
    // The field cannot be shrunk below its current size: with 6 entrants, asking for 4 places
    // returns an error naming 6.
    if (places < entrants.size()) {
      return entrants.size() + " are already in - choose at least " + entrants.size() + " places.";
    }
    this.places = places;
    this.cpuFill = cpuFill;
    // A null difficulty is stored as NORMAL, so save can always write its name.
    this.cpuDifficulty = cpuDifficulty == null ? Difficulty.NORMAL : cpuDifficulty;
    changed();
    return null;
  }

  /**
   * Takes one entrant off the list. During sign-up only - a draw that has been made stands.
   *
   * @return an error message, or {@code null} on success
   */
  public String remove(UUID player) {
    if (phase != Phase.SIGNUP) {
      return "Sign-up is closed - an entrant leaves by withdrawing.";
    }
    // Delegates to withdraw, which in sign-up removes the entry and renumbers the remaining slots.
    return entrantOf(player) == null ? "Nobody by that name is signed up." : withdraw(player);
  }

  // ---------------------------------------------------------------------------------------------
  // Sign-up (organiser seam: add / remove entrants)
  // ---------------------------------------------------------------------------------------------

  /**
   * Signs a player up. Only allowed during the {@link Phase#SIGNUP} phase.
   *
   * @return an error message, or {@code null} on success
   */
  public String signup(UUID player, String name) {
    if (phase != Phase.SIGNUP) {
      return "Sign-up is closed.";
    }
    // Each player may hold only one slot; roster fighters are added through fill instead.
    if (entrantOf(player) != null) {
      return "You are already signed up.";
    }
    // Humans and roster fighters both count toward places.
    if (entrants.size() >= places) {
      return "The field is full (" + places + " places).";
    }
    // The new slot is the list index, which keeps slots contiguous from 0.
    entrants.add(new Entrant(entrants.size(), player, "", name));
    changed();
    return null;
  }

  /**
   * A player leaves: back out of sign-up, or forfeit out of a running tournament. If their pairing is
   * the current one, it is settled without them.
   *
   * @return an error message, or {@code null} on success
   */
  public String withdraw(UUID player) {
    Entrant entrant = entrantOf(player);
    if (entrant == null) {
      return "You are not in the tournament.";
    }
    if (phase == Phase.SIGNUP) {
      // Before the draw an entrant can be dropped outright. renumber then closes the gap so slots
      // stay equal to list positions.
      entrants.remove(entrant);
      renumber();
      changed();
      return null;
    }
    // After the draw the entry stays in the list and is only marked out, so the bracket's slot
    // numbers keep pointing at the right names.
    if (phase == Phase.DONE || out.containsKey(entrant.slot())) {
      return "You are already out.";
    }
    markOut(entrant.slot(), "withdrew");
    // Concede the pending fight to the opponent and settle it.
    Bracket.Pairing pairing = current();
    // If the entrant is not in the current pairing, they are only marked out here.
    if (pairing != null && pairing.has(entrant.slot())) {
      // settleAbsent finds the slot already out and awards the pairing to the other side, if that
      // side is still in.
      settleAbsent(List.of(entrant.slot()));
    }
    changed();
    return null;
  }

  /**
   * Adds the given roster fighter ids as entrants, if enough places are left.
   *
   * @return an error message, or {@code null} on success
   */
  public String fill(List<String> fighterIds, Function<String, String> nameOf) {
    if (phase != Phase.SIGNUP) {
      return "Sign-up is closed.";
    }
    // Filling is all-or-nothing: with 8 places, 6 entrants and 3 ids, nothing is added and the
    // message says 2 of 8 are left.
    if (entrants.size() + fighterIds.size() > places) {
      return "Only " + (places - entrants.size()) + " of " + places + " places are left.";
    }
    for (String id : fighterIds) {
      // Roster entrants carry a null player and take the next free slot; their name comes from the
      // supplied lookup.
      entrants.add(new Entrant(entrants.size(), null, id, nameOf.apply(id)));
    }
    changed();
    return null;
  }

  /**
   * Every record is rebuilt because Entrant is immutable. For example, slots 0, 1, 2 with slot 1
   * removed become 0, 1, and the old slot 2 now holds slot 1.
   */
  private void renumber() {
    List<Entrant> again = new ArrayList<>();
    for (int i = 0; i < entrants.size(); i++) {
      Entrant entrant = entrants.get(i);
      again.add(new Entrant(i, entrant.player(), entrant.fighterId(), entrant.name()));
    }
    entrants.clear();
    entrants.addAll(again);
  }

  // ---------------------------------------------------------------------------------------------
  // Draw / running (organiser seam: start, resume, pause, cancel)
  // ---------------------------------------------------------------------------------------------

  /**
   * Closes sign-up and draws the bracket.
   *
   * @return an error message, or {@code null} on success
   */
  public String close(long seed) {
    if (phase != Phase.SIGNUP) {
      return "Sign-up is already closed.";
    }
    // Two entrants are needed regardless of places; free places left unfilled do not appear in the
    // draw.
    if (entrants.size() < 2) {
      return "A tournament needs at least two entrants.";
    }
    // Only entrant slots go into the draw, so the bracket sees 0..n-1 for n entrants.
    List<Integer> slots = new ArrayList<>();
    for (Entrant entrant : entrants) {
      slots.add(entrant.slot());
    }
    bracket = Bracket.draw(slots, seed);
    phase = Phase.RUNNING;
    note = "The draw is made.";
    changed();
    return null;
  }

  public String resume() {
    // Works from both PAUSED and HELD. Unlike replayHeld, it leaves holdBase unchanged.
    if (phase != Phase.PAUSED && phase != Phase.HELD) {
      return "There is nothing to resume.";
    }
    phase = Phase.RUNNING;
    // The current pairing is simply called again.
    calledAt = -1;
    matchId = "";
    note = "Resumed.";
    changed();
    return null;
  }

  public void pause(String why) {
    // Only a running tournament pauses; in any other phase the call does nothing and the note
    // stays.
    if (phase == Phase.RUNNING) {
      phase = Phase.PAUSED;
      // Nobody is fighting - the pairing waits for the organiser.
      calledAt = -1;
      matchId = "";
      note = why;
      changed();
    }
  }

  /** Cancels the tournament. */
  public void cancel() {
    // There is no phase check, so this also ends a tournament still in sign-up and rewrites the
    // note of a finished one.
    phase = Phase.DONE;
    calledAt = -1;
    matchId = "";
    note = "The tournament was cancelled.";
    changed();
  }

  // ---------------------------------------------------------------------------------------------
  // Ring service seams
  // ---------------------------------------------------------------------------------------------

  /** Stamps when the current pairing is called to the ring - once, the moment it first stands. */
  public void called(long now) {
    // Repeated calls while the pairing stands keep the first stamp, which the walkover wait is
    // measured from. report, settleAbsent, pause, hold, resume and replayHeld reset it to -1, so
    // the next call stamps afresh.
    if (calledAt < 0) {
      calledAt = now;
      changed();
    }
  }

  /** Records the arena id of the bout in progress. */
  public void staged(String matchId) {
    // report compares its id with this one to ignore results from any other match.
    this.matchId = matchId;
    changed();
  }

  /** A failed spawn is tried again after the holdoff, never immediately. */
  public void retryLater(long now) {
    // Not followed by changed() and not written by save, so the holdoff lives only in memory.
    retryAt = now + RETRY_TICKS;
  }

  /**
   * Reported when a tournament bout ends on the ring. Drawn fights are replayed; a decided fight marks
   * the loser out and advances the winner. Ignores reports that do not match the standing pairing.
   */
  public void report(String matchId, int winner, boolean aborted, long now) {
    // A report for any other match id, including one arriving after the pairing was reset, is
    // dropped without touching rest or call state.
    if (!this.matchId.equals(matchId)) {
      return;
    }
    Bracket.Pairing pairing = current();
    // Every accepted report clears the match and call stamp and starts the rest, so the ring waits
    // REST_TICKS even after an interrupted bout.
    this.matchId = "";
    calledAt = -1;
    restUntil = now + REST_TICKS;
    // With no pairing standing there is nothing to record, only the reset above.
    if (pairing == null) {
      changed();
      return;
    }
    // An aborted bout is not passed to the bracket, so it is not reported as a drawn run toward
    // the hold.
    if (aborted) {
      // An interrupted bout is not a result - it is fought again.
      note = "The pairing was interrupted and will be fought again.";
      changed();
      return;
    }
    if (winner == -1) {
      // A drawn result is reported with winner -1. The hold test then counts the pairing's replays
      // since holdBase: with holdBase 0, a replay count of 3 gives 3 - 0 >= 3 and the pairing is
      // held. After replayHeld sets holdBase to 3, the count must reach 6.
      bracket.report(pairing, -1, true);
      if (pairing.replays() - holdBase >= HOLD_AFTER) {
        phase = Phase.HELD;
        note = "Nobody won " + HOLD_AFTER + " times - the organiser decides.";
      } else {
        note = "Nobody won - the pairing is fought again.";
      }
      changed();
      return;
    }
    // If opponentOf gives -1, nobody is marked out, but the winner is still reported.
    int loser = pairing.opponentOf(winner);
    if (loser != -1) {
      markOut(loser, "defeated");
    }
    bracket.report(pairing, winner, false);
    // settle resets the hold and staging counters and either ends the tournament or names the next
    // pairing.
    settle(now);
  }

  /**
   * These slots are away from the current pairing. Absent entrants are struck and the pairing is
   * settled in favour of whoever is still in.
   */
  public void settleAbsent(List<Integer> absent) {
    Bracket.Pairing pairing = current();
    // Does nothing before the draw or for an empty list.
    if (pairing == null || absent.isEmpty()) {
      return;
    }
    // Slots already out, such as a withdrawing entrant, keep their first reason.
    for (int slot : absent) {
      if (!out.containsKey(slot)) {
        markOut(slot, "absent");
      }
    }
    // The last side still in wins. For example, if a is absent and b present, b wins. If both
    // sides are out, the pairing is reported with winner -1 as a decided result rather than a
    // drawn run.
    int winner = -1;
    for (int slot : new int[] { pairing.a(), pairing.b() }) {
      if (slot != -1 && !out.containsKey(slot)) {
        winner = slot;
      }
    }
    bracket.report(pairing, winner, false);
    // No rest is set here, unlike report, so the next pairing can be called straight away.
    calledAt = -1;
    matchId = "";
    settle(0);
  }

  /**
   * A player quits during a fight on the ring and is marked out of the tournament.
   *
   * @return an error message, or {@code null} on success
   */
  public String withdrawInPlay(UUID player) {
    // Unlike withdraw, this only marks the slot out and leaves the pairing to be settled by the
    // bout's own report.
    Entrant entrant = entrantOf(player);
    if (entrant == null) {
      return "You are not in the tournament.";
    }
    if (phase == Phase.DONE || out.containsKey(entrant.slot())) {
      return "You are already out.";
    }
    markOut(entrant.slot(), "withdrew");
    changed();
    return null;
  }

  /** Holds the current pairing for the organiser, giving the reason as the note. */
  public void hold(String why) {
    // Only from RUNNING; the bout in progress is forgotten by clearing the match id and call
    // stamp.
    if (phase == Phase.RUNNING) {
      phase = Phase.HELD;
      calledAt = -1;
      matchId = "";
      note = why;
      changed();
    }
  }

  /** Counts a failed staging; returns the count of failures in a row. */
  public int stagingFailed() {
    // The count is not persisted or passed to the listener; settle and replayHeld reset it for
    // each new pairing or replay.
    stageFailures += 1;
    return stageFailures;
  }

  public void stagingWorked() {
    stageFailures = 0;
  }

  /**
   * The organiser's decision after a hold: fight the same pairing again. Drawn runs are counted from
   * here, so the pairing gets another {@link #HOLD_AFTER} tries.
   */
  public String replayHeld() {
    if (phase != Phase.HELD) {
      return "No pairing is held.";
    }
    Bracket.Pairing pairing = current();
    // Drawn runs from here are counted against this base, so a pairing held at 3 replays is held
    // again at 6.
    holdBase = pairing == null ? 0 : pairing.replays();
    // The staging failure streak starts over with the replay.
    stageFailures = 0;
    phase = Phase.RUNNING;
    calledAt = -1;
    matchId = "";
    note = "The held pairing is fought again.";
    changed();
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Internal settlement
  // ---------------------------------------------------------------------------------------------

  private void markOut(int slot, String why) {
    // Marking a slot that is already out replaces its reason but keeps its place in the map's
    // insertion order.
    out.put(slot, why);
  }

  private void settle(long now) {
    // Both counters belong to the pairing just settled, so they return to zero for the next one.
    holdBase = 0;
    stageFailures = 0;
    if (bracket.finished()) {
      phase = Phase.DONE;
      // The champion slot comes from the bracket; a slot with no entrant gives the no-champion
      // note.
      int champion = bracket.champion();
      Entrant entrant = entrant(champion);
      note = entrant == null ? "The tournament ends without a champion." : entrant.name() + " wins the tournament!";
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      // The journal entry needs a player, so a roster champion, a missing server or a null lookup
      // result skips it.
      ServerPlayer winner = entrant == null || entrant.player() == null || server == null
          ? null : server.m_6846_().m_11259_(entrant.player());
      if (winner != null) {
        Journal.tournamentWon(winner);
      }
    } else {
      // The next pairing is named from its two slots, and nameOf gives "-" for a side with no
      // entrant.
      Bracket.Pairing next = current();
      note = next == null ? "Next round." : "Next: " + nameOf(next.a()) + " vs " + nameOf(next.b());
    }
    changed();
  }

  /** Name of the entrant in a slot, or {@code "-"}. */
  public String nameOf(int slot) {
    Entrant entrant = entrant(slot);
    return entrant == null ? "-" : entrant.name();
  }

  // ---------------------------------------------------------------------------------------------
  // View
  // ---------------------------------------------------------------------------------------------

  /** Bundles the whole state for a viewing player. */
  public TournamentView view(UUID viewer) {
    // Each entrant's view carries their out flag and reason, which is empty while they are still
    // in.
    List<TournamentView.Entrant> entrantViews = new ArrayList<>();
    for (Entrant entrant : entrants) {
      entrantViews.add(new TournamentView.Entrant(entrant.slot(), entrant.name(), entrant.cpu(),
          out.containsKey(entrant.slot()), out.getOrDefault(entrant.slot(), ""), entrant.player()));
    }
    List<List<TournamentView.PairingView>> rounds = new ArrayList<>();
    // Stays empty unless some pairing is the same object as bracket.next(). Otherwise it is
    // "round/index", e.g. "1/0" for the first pairing of the second round.
    String current = "";
    if (bracket != null) {
      for (int r = 0; r < bracket.rounds().size(); r++) {
        List<TournamentView.PairingView> round = new ArrayList<>();
        List<Bracket.Pairing> pairings = bracket.rounds().get(r);
        for (int i = 0; i < pairings.size(); i++) {
          Bracket.Pairing pairing = pairings.get(i);
          round.add(new TournamentView.PairingView(pairing.a(), pairing.b(), pairing.winner(), pairing.replays()));
          if (pairing == bracket.next()) {
            current = r + "/" + i;
          }
        }
        rounds.add(round);
      }
    }
    // The viewer's own slot, or -1 for a viewer who is not entered.
    Entrant me = entrantOf(viewer);
    return new TournamentView(phase.name(), entrantViews, rounds, me == null ? -1 : me.slot(), current, note,
        places, cpuFill, cpuDifficulty.name(), humanCount(), cpuCount(), ringLabel());
  }

  // ---------------------------------------------------------------------------------------------
  // Persistence
  // ---------------------------------------------------------------------------------------------

  public CompoundTag save() {
    // calledAt, restUntil, retryAt, matchId and stageFailures are not written, so after a load
    // they start from their defaults.
    CompoundTag tag = new CompoundTag();
    tag.m_128362_("id", id);
    tag.m_128365_("ring", ring.save());
    tag.m_128359_("phase", phase.name());
    ListTag list = new ListTag();
    for (Entrant entrant : entrants) {
      list.add(entrant.save());
    }
    tag.m_128365_("entrants", list);
    ListTag outs = new ListTag();
    for (Map.Entry<Integer, String> o : out.entrySet()) {
      CompoundTag t = new CompoundTag();
      t.m_128405_("slot", o.getKey());
      t.m_128359_("why", o.getValue());
      outs.add(t);
    }
    tag.m_128365_("out", outs);
    if (bracket != null) {
      tag.m_128365_("bracket", bracket.save());
    }
    tag.m_128359_("note", note);
    tag.m_128405_("holdBase", holdBase);
    // Place settings go under their own keys, which load treats as optional.
    tag.m_128405_("plaetze", places);
    tag.m_128379_("cpu_auffuellen", cpuFill);
    tag.m_128359_("cpu_schwierigkeit", cpuDifficulty.name());
    return tag;
  }

  /** Restores a tournament, or returns {@code null} if the saved state is unreadable. */
  public static Tournament load(CompoundTag tag) {
    // Without an id or ring tag the save cannot be rebuilt and is rejected.
    if (!tag.m_128403_("id") || !tag.m_128441_("ring")) {
      return null;
    }
    RingSpec ring = RingSpec.load(tag.m_128469_("ring"));
    if (ring == null) {
      return null;
    }
    Tournament t = new Tournament(tag.m_128342_("id"), ring);
    try {
      // An unknown phase name rejects the whole save.
      t.phase = Phase.valueOf(tag.m_128461_("phase"));
    } catch (IllegalArgumentException unknown) {
      return null;
    }
    ListTag list = tag.m_128437_("entrants", 10);
    for (int i = 0; i < list.size(); i++) {
      t.entrants.add(Entrant.load(list.m_128728_(i)));
    }
    ListTag outs = tag.m_128437_("out", 10);
    for (int i = 0; i < outs.size(); i++) {
      CompoundTag o = outs.m_128728_(i);
      t.out.put(o.m_128451_("slot"), o.m_128461_("why"));
    }
    // A missing bracket tag leaves bracket null, which the final check accepts only in sign-up.
    if (tag.m_128441_("bracket")) {
      t.bracket = Bracket.load(tag.m_128469_("bracket"));
    }
    t.note = tag.m_128461_("note");
    t.holdBase = tag.m_128451_("holdBase");
    // Saves without the place settings keep the defaults.
    if (tag.m_128441_("plaetze")) {
      // Stored places are clamped to 2..64, so a saved 70 becomes 64.
      t.places = Math.max(MIN_PLACES, Math.min(MAX_PLACES, tag.m_128451_("plaetze")));
      t.cpuFill = tag.m_128471_("cpu_auffuellen");
      try {
        // An unknown difficulty falls back to NORMAL instead of failing the load.
        t.cpuDifficulty = Difficulty.valueOf(tag.m_128461_("cpu_schwierigkeit"));
      } catch (IllegalArgumentException unknown) {
        t.cpuDifficulty = Difficulty.NORMAL;
      }
    }
    // Places never drop below the field: 5 entrants with 4 saved places gives 5, keeping
    // configure's rule true after a load.
    t.places = Math.max(t.places, t.entrants.size());
    // A running tournament restored after a restart resumes paused - the organiser decides when.
    if (t.phase == Phase.RUNNING) {
      t.phase = Phase.PAUSED;
      t.note = "Paused after a restart - the organiser resumes.";
    }
    // Past sign-up, a tournament without a bracket is unusable.
    if (t.phase == Phase.SIGNUP || t.bracket != null) {
      return t;
    }
    return null;
  }

  /** One registered fighter. A {@code null} player marks a roster (CPU) fighter. */
  public record Entrant(int slot, UUID player, String fighterId, String name) {
    /**
     * The player id alone decides the kind. fighterId is empty for players signed up here and
     * holds the roster id for fill entrants.
     */
    public boolean cpu() {
      return player == null;
    }

    public Participant participant() {
      return cpu() ? new Participant.RosterParticipant(fighterId, null) : new Participant.PlayerParticipant(player);
    }

    CompoundTag save() {
      CompoundTag tag = new CompoundTag();
      tag.m_128405_("slot", slot);
      // Roster entrants get no player key, which Entrant.load reads back as null.
      if (player != null) {
        tag.m_128362_("player", player);
      }
      tag.m_128359_("fighter", fighterId);
      tag.m_128359_("name", name);
      return tag;
    }

    static Entrant load(CompoundTag tag) {
      return new Entrant(tag.m_128451_("slot"),
          tag.m_128403_("player") ? tag.m_128342_("player") : null,
          tag.m_128461_("fighter"), tag.m_128461_("name"));
    }
  }

  /** The ring a tournament is fought on - persisted so the ring survives a restart. */
  public record RingSpec(ResourceKey<Level> level, BlockPos centre,
      BlockPos floor, BlockPos spotA, BlockPos spotB, AABB bounds) {

    /** Lifts the relevant parts out of a recorded ring. */
    public static RingSpec of(Ring ring) {
      // Copies the six fields, so the spec no longer depends on the Ring object.
      return new RingSpec(ring.level(), ring.centre(), ring.floor(), ring.spotA(), ring.spotB(), ring.bounds());
    }

    /**
     * Builds a fresh Ring from the stored fields, for example after a load.
     */
    public Ring toRing() {
      return new Ring(level, centre, floor, spotA, spotB, bounds);
    }

    /** True if this spec describes the given ring. */
    public boolean same(Ring other) {
      // Only level and centre are compared, so two rings at the same centre with different bounds
      // count as the same.
      return other != null && other.level().equals(level) && other.centre().equals(centre);
    }

    CompoundTag save() {
      CompoundTag tag = new CompoundTag();
      tag.m_128359_("level", level.m_135782_().toString());
      tag.m_128365_("centre", NbtUtils.m_129224_(centre));
      tag.m_128365_("floor", NbtUtils.m_129224_(floor));
      tag.m_128365_("a", NbtUtils.m_129224_(spotA));
      tag.m_128365_("b", NbtUtils.m_129224_(spotB));
      // The box is stored as six separate numbers and rebuilt into a new AABB by load.
      tag.m_128347_("minX", bounds.f_82288_);
      tag.m_128347_("minY", bounds.f_82289_);
      tag.m_128347_("minZ", bounds.f_82290_);
      tag.m_128347_("maxX", bounds.f_82291_);
      tag.m_128347_("maxY", bounds.f_82292_);
      tag.m_128347_("maxZ", bounds.f_82293_);
      return tag;
    }

    static RingSpec load(CompoundTag tag) {
      // A null parsed location returns null, which makes Tournament.load reject the whole save.
      ResourceLocation where = ResourceLocation.m_135820_(tag.m_128461_("level"));
      if (where == null) {
        return null;
      }
      return new RingSpec(ResourceKey.m_135785_(Registries.f_256858_, where),
          NbtUtils.m_129239_(tag.m_128469_("centre")), NbtUtils.m_129239_(tag.m_128469_("floor")),
          NbtUtils.m_129239_(tag.m_128469_("a")), NbtUtils.m_129239_(tag.m_128469_("b")),
          new AABB(tag.m_128459_("minX"), tag.m_128459_("minY"), tag.m_128459_("minZ"),
              tag.m_128459_("maxX"), tag.m_128459_("maxY"), tag.m_128459_("maxZ")));
    }
  }
}
