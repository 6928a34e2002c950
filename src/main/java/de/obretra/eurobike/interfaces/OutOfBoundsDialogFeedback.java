/*
 * Single-method callback; implementers receive showConfirmed with no arguments.
 */
package de.obretra.eurobike.interfaces;

public interface OutOfBoundsDialogFeedback {

    void showConfirmed();
}
