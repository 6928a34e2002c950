/*
 * Callback pair: reports a picked file path as a String, or cancellation.
 */
package de.obretra.eurobike.interfaces;

public interface FilePickCallback {

    void filePicked(String filePath);
    void cancelled();
}
