/*
 * Callback pair: receives a selected path as a String, or cancellation.
 */
package de.obretra.eurobike.interfaces;

public interface FileSelectionCallback {

        void fileSelected(String path);
        void cancelled();
}
