/*
 * Callback pair: one method for OK clicks, one for cancel presses.
 */
package de.obretra.eurobike.interfaces;

public interface OkButtonClickedFeedback {

    void okButtonClicked();
    void cancelPressed();

}
