/*
 * Holds one downloadable map's name, size, download url and whether it is on the device, which
 * starts as false.
 */
package de.obretra.eurobike.download;

public class MapItem {

    /**
     * Model class for the downloadable map files
     */

    public String name;
    public String url;
    public long size;
    public boolean isLocallyAvailable;

    public MapItem(String name, long size, String url){

        this.name = name;
        this.size = size;
        this.url = url;

        isLocallyAvailable = false;
    }
}
