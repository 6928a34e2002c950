/*
 * Single-method callback; implementers receive stopTracking with no arguments.
 */
package de.obretra.eurobike.interfaces;

public interface TargetReachedFeedback {

    void stopTracking();
}
