/*
 * Callback that hands the chosen WayPointMarker to the implementer via wayPointSelected.
 */
package de.obretra.eurobike.interfaces;

import de.obretra.eurobike.views.WayPointMarker;

public interface WayPointSelectionCallback {

    void wayPointSelected(WayPointMarker wp);
}
