/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the requests a client sends about the Destroyer path. */
package com.butterjaffa.noeabosses;

public enum DestroyerAction {
    OPEN, BEGIN_CANDIDACY, TRAIN_WITH_WHIS, ATTEMPT_NEXT_TRIAL, ACCEPT_APPRENTICESHIP, SEEK_APPOINTMENT,
    TOGGLE_HAKAI, CHANNEL_HAKAI_GRAB, TOGGLE_UNIFORM, UNIFORM_HUE_PREVIOUS, UNIFORM_HUE_NEXT, RESIGN
}
