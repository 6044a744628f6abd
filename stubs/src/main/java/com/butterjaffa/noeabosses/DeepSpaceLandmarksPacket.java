/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the landmark list a client is sent. */
package com.butterjaffa.noeabosses;

import java.util.List;

public record DeepSpaceLandmarksPacket(List<Entry> entries) {
    /** One landmark: type 0 a body, 1 a black hole; bodyKind 0 planet, 1 moon, 2 gas giant, 4 star. */
    public record Entry(byte type, long id, long seed, double x, double y, double z, int bodyKind, int palette, int state) {
        public boolean isStar() { return type == 0 && bodyKind == 4; }
    }
}
