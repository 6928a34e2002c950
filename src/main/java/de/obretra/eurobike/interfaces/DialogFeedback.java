package de.obretra.eurobike.interfaces;

/**
 * Callback for confirming a stop
 */
public interface DialogFeedback {
    /**
     * Implementers perform the stop themselves; no arguments are passed.
     */
    void stopConfirmed();
}
