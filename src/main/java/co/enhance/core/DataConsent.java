package co.enhance.core;

/**
 * Holds only the two consent enums; the class keeps no state.
 */
public class DataConsent {
    /** Where an SDK stands on the user's data consent. */
    public enum Status { UNKNOWN, OPTED_IN, OPTED_OUT, SDK_DIALOG_WAITING }

    /** How an SDK prefers to ask for consent. */
    public enum Type { SDK_DIALOG }
}
