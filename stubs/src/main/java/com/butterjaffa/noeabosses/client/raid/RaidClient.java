/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client.raid), which cannot be had here: whether the raid panel shows on the client. */
package com.butterjaffa.noeabosses.client.raid;

public final class RaidClient {
    private static volatile boolean visible;

    private RaidClient() {}

    public static boolean visible() { return visible; }

    public static void setVisible(boolean on) { visible = on; }
}
