/*
 * Reuses the pickup history's table and queries on a separate database file, so drop-offs and
 * pickups stay apart.
 */
package com.brivenia.appypie.taxi.utilities;

import android.content.Context;

import java.util.List;

/** The rider's drop-off history: the same table as the pickup history, in its own database. */
public class DatabaseDropHandler extends DatabasePickupHandler {

    public DatabaseDropHandler(Context context) {
        // The file name is the only difference; the inherited methods work on whichever file the
        // helper was opened with.
        super(context, "dropLocations.db");
    }

    public void addDropLocation(String name, String formattedAddress, String latitude, String longitude) {
        addPickupLocation(name, formattedAddress, latitude, longitude);
    }

    public List<DBLocations> getAllDropLocations() {
        return getAllPickupLocations();
    }
}
