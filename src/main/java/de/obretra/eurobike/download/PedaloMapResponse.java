package de.obretra.eurobike.download;

import java.util.List;

/**
 * Class containing the response from the map server
 * in regard of available downloads for map files
 *
 */
public class PedaloMapResponse {

    public String string;
    /**
     * Gson maps this field by name to the "map_entries" key, so renaming it breaks parsing.
     */
    public List<MapItem> map_entries;
}
