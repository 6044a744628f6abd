/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the galaxy map's known worlds, as sent to a client. */
package com.butterjaffa.noeabosses;

import java.util.List;

public record GalaxySnapshotPacket(double x, double y, double z, List<Node> nodes) {
    /** A named world on the map: whether it can be landed on, and whether it is still locked to the viewer. */
    public record Node(String name, DeepSpaceLandmarksPacket.Entry body, boolean landable, boolean locked) {}
}
