/*
 * Keeps the client's static copy of the atlas state that the server reports, and turns the
 * chooser's actions into requests. opened() clears the selection and sends a packet with (0, 0) to
 * ask for the state. receive() overwrites position, refusal and chart and marks the state known.
 * The chooser then reads it and toggles a selection with select(), and jump() sends (1, universe)
 * only when canJump() allows. forget() drops the answer, so no jump is possible until the next
 * receive.
 */
package com.cysator.client;

import com.cysator.multiverse.Multiverse;
import com.cysator.net.AtlasUniverseC2SPacket;
import com.cysator.net.AtlasUniversesS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.Arrays;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * <p>The chooser's side of the atlas.</p>
 *
 * <p>It holds what the server last said — where the player is, which universes
 * they have charted and why the last request was refused — plus the universe
 * selected on the chooser.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class AtlasUniverseClient
{
    /** Where the player is, until the server says otherwise. */
    private static int here = 7;

    /** The universe selected on the chooser. {@code 0} means none. */
    private static int selected;

    /**
     * The charted value of each universe, as sent by the server.
     *
     * <p>{@code -1} is not charted.</p>
     */
    private static final int[] CHARTED = new int[13];

    /** What the last request was refused for, in the server's words, or {@code null}. */
    private static Component refusal;

    /** Whether the server has said anything yet. */
    private static boolean known;

    static
    {
        // Every universe reads as uncharted before the first answer arrives.
        java.util.Arrays.fill(CHARTED, -1);
    }

    private AtlasUniverseClient() {}

    /* ---------- server ---------- */

    /**
     * Clears the selection and asks the server for the chart and the position.
     */
    public static void opened()
    {
        selected = 0;
        UltraNetwork.toServer(new AtlasUniverseC2SPacket(0, 0));
    }

    /** Applies what the server said. */
    public static void receive(final AtlasUniversesS2CPacket packet)
    {
        here = packet.here();
        refusal = packet.refusal();

        // Cleared first, so entries past the end of a shorter server array read -1 instead of
        // keeping old values.
        java.util.Arrays.fill(CHARTED, -1);

        // At most 13 entries are copied: from a 20-entry array only the first 13 are kept.
        System.arraycopy(packet.charted(), 0, CHARTED, 0,
            Math.min(CHARTED.length, packet.charted().length));

        known = true;
    }

    /* ---------- read ---------- */

    /** Whether the server has answered yet. */
    public static boolean known() { return known; }

    public static int here() { return here; }

    public static int selected() { return selected; }

    /**
     * Selects a universe, or clears the selection.
     *
     * @param universe an invalid id, or the one already selected, selects nothing
     */
    public static void select(final int universe)
    {
        // Acts as a toggle: with 3 selected, select(3) gives 0 and select(5) gives 5; an id
        // Multiverse.valid rejects gives 0.
        selected = Multiverse.valid(universe) && universe != selected ? universe : 0;
    }

    /**
     * The charted value of a universe, or {@code -1} if it is not charted or not valid.
     */
    public static int charted(final int universe)
    {
        // The validity check comes before the array index, so a rejected id returns -1 without
        // reading CHARTED.
        return Multiverse.valid(universe) ? CHARTED[universe] : -1;
    }

    public static Component refusal() { return refusal; }

    /* ---------- act ---------- */

    /**
     * Whether a jump may be asked for: the server has answered, nothing was
     * refused, and a universe other than the current one is selected.
     */
    public static boolean canJump()
    {
        // With here 7, selecting 7 gives false, so no jump is asked for to where the player
        // already is.
        return known && refusal == null && selected != 0 && selected != here;
    }

    /** Asks the server to be taken to the selected universe. */
    public static void jump()
    {
        // Checked again here, so callers need not test canJump first; otherwise nothing is sent.
        if (canJump())
        {
            UltraNetwork.toServer(new AtlasUniverseC2SPacket(1, selected));
        }
    }

    /** Forgets the server's answer and the selection. */
    public static void forget()
    {
        // here and CHARTED are kept, and charted() still returns the old values, but with known
        // false canJump stays false until receive runs again.
        known = false;
        selected = 0;
        refusal = null;
    }
}
