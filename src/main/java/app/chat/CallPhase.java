package app.chat;

/** The phase of a call, mesh or internet (the code switches on the ordinals: keep this order). */
public enum CallPhase {
    IDLE,
    OUTGOING,
    INCOMING,
    ACTIVE
}
