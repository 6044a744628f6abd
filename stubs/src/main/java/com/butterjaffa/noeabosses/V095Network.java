/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the client's requests to the server; in the one-JVM game the Destroyer requests are queued for the server to take. */
package com.butterjaffa.noeabosses;

import java.util.ArrayList;
import java.util.List;

public final class V095Network {
    /** A Destroyer path request: what, from which god's entity, in which order. */
    public record DestroyerRequest(DestroyerAction action, int sourceEntityId, int sequence) {}

    private static final List<DestroyerRequest> PENDING = new ArrayList<>();

    private V095Network() {}

    public static synchronized void requestDestroyer(DestroyerAction action, int sourceEntityId, int sequence) {
        PENDING.add(new DestroyerRequest(action, sourceEntityId, sequence));
    }

    /** Takes the requests sent since the last call. */
    public static synchronized List<DestroyerRequest> drain() {
        List<DestroyerRequest> out = List.copyOf(PENDING);
        PENDING.clear();
        return out;
    }
}
