/*
 * Stores places in one SQLite table and reads them back newest first. The constructor chooses the
 * file name, which lets DatabaseDropHandler run the same code on another file. The table is
 * created on first open, and each add is a single insert.
 */
package com.brivenia.appypie.taxi.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The rider's pickup history in SQLite, newest first. DatabaseDropHandler keeps drop-offs. */
public class DatabasePickupHandler extends SQLiteOpenHelper {
    private static final String TABLE = "locations";

    public DatabasePickupHandler(Context context) {
        this(context, "pickupLocations.db");
    }

    /**
     * Package-private, so only code in this package can choose a different file.
     */
    DatabasePickupHandler(Context context, String databaseName) {
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, address TEXT, latitude TEXT, longitude TEXT)");
    }

    /**
     * The version is fixed at 1, so this is never called and the table keeps its first schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addPickupLocation(String name, String formattedAddress, String latitude, String longitude) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", formattedAddress);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        // There is no uniqueness rule, so saving the same place twice stores two rows.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public List<DBLocations> getAllPickupLocations() {
        List<DBLocations> locations = new ArrayList<DBLocations>();
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"name", "address", "latitude", "longitude"}, null, null, null, null, "id DESC");
        while (cursor.moveToNext()) {
            locations.add(new DBLocations(cursor.getString(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return locations;
    }
}
