/*
 * Keeps the app's settings as text values such as "0" and "1" in an SQLite table named webcom. The
 * inner helper creates that table at schema version 4, seeds it with one row, or migrates an older
 * file. Each setter opens the database, updates every row with no WHERE clause and closes it
 * again. The getters query the database field without opening it, so they need open() first and
 * close() after the Cursor has been read.
 */
package com.galratra.webcom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database {
    private static final String DATABASE_NAME = "db_webcom";
    private SQLiteDatabase database;
    private DatabaseOpenHelper databaseOpenHelper;

    public Database(Context context)
    {
        // When the file on the device has an older version, the first open runs onUpgrade with
        // that oldVersion and 4 as newVersion.
        databaseOpenHelper =
                new DatabaseOpenHelper(context, DATABASE_NAME, null, 4);
    }


    public void open() throws SQLException
    {
        // getWritableDatabase creates or upgrades the file on its first call, so onCreate or
        // onUpgrade run here, not in the constructor.
        database = databaseOpenHelper.getWritableDatabase();
    }


    public void close()
    {
        // database stays null until open() has run, so a close() before any open() does nothing.
        if (database != null)
            database.close();
    }

    /**
     * Adds a further row with only notification_sound set and the other columns at their defaults;
     * since the setters update every row, all rows then get the same new values.
     */
    public void insertConfiguration(String value)
    {
        ContentValues newweb = new ContentValues();
        newweb.put("notification_sound", value);
        open();
        database.insert("webcom", null, newweb);
        close();
    }

    public void setNotificationSound(String notification_sound)
    {
        ContentValues editTicket = new ContentValues();
        editTicket.put("notification_sound", notification_sound);
        open();
        // A null whereClause updates every row; on an empty table nothing changes, which the row
        // seeded in onCreate avoids.
        database.update("webcom", editTicket, null, null);
        close();
    }

    public Cursor getNotificationSound()
    {
        // Queries the database field directly: before any open(), or after a setter has closed it,
        // this fails, so wrap it in open() and close(). The caller also closes the Cursor.
        return database.query("webcom", new String[]{"notification_sound"},
                null, null, null, null, null);
    }

    public void setNotificationConnectionError(String notification_connection_error)
    {
        ContentValues editTicket = new ContentValues();
        editTicket.put("notification_connection_error", notification_connection_error);
        open();
        database.update("webcom", editTicket, null, null);
        close();
    }

    public Cursor getNotificationConnectionError()
    {
        return database.query("webcom", new String[]{"notification_connection_error"},
                null, null, null, null, null);
    }

    public void setPin(String pin)
    {
        ContentValues editTicket = new ContentValues();
        editTicket.put("pin", pin);
        open();
        database.update("webcom", editTicket, null, null);
        close();
    }

    public Cursor getPin()
    {
        return database.query("webcom", new String[]{"pin"},
                null, null, null, null, null);
    }

    public void setNotificationErrorCount(String notification_error_count)
    {
        ContentValues editTicket = new ContentValues();
        editTicket.put("notification_error_count", notification_error_count);
        open();
        database.update("webcom", editTicket, null, null);
        close();
    }

    public Cursor getNotificationErrorCount()
    {
        return database.query("webcom", new String[]{"notification_error_count"},
                null, null, null, null, null);
    }

    public void setUnlocked()
    {
        ContentValues editTicket = new ContentValues();
        // Stores the flag as the text "1" (setLocked writes "0"), the same value as the column
        // default, so a new database starts unlocked.
        editTicket.put("unlocked", "1");
        open();
        database.update("webcom", editTicket, null, null);
        close();
    }

    public void setLocked()
    {
        ContentValues editTicket = new ContentValues();
        editTicket.put("unlocked", "0");
        open();
        database.update("webcom", editTicket, null, null);
        close();
    }

    public Cursor checkUnlocked()
    {
        return database.query("webcom", new String[]{"unlocked"},
                null, null, null, null, null);
    }

    private class DatabaseOpenHelper extends SQLiteOpenHelper
    {
        public DatabaseOpenHelper(Context context, String name,
                                  SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE webcom(" +
                    "notification_connection_error TEXT DEFAULT '0', " +
                    "notification_sound TEXT DEFAULT '1', " +
                    "pin TEXT DEFAULT '', " +
                    "unlocked TEXT DEFAULT '1', " +
                    "notification_error_count TEXT DEFAULT '0' " +
                    ");");
            // Seeds the row that the setters update; the other columns take their defaults.
            db.execSQL("INSERT INTO webcom (notification_sound) VALUES ('1');");
            System.out.println("DATABASE webcom CREATO");

        }



        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Each branch adds only the columns the code treats as missing at that version: four
            // below 2, two at 2, one at 3. A file already at version 4 never reaches onUpgrade.
            if(oldVersion < 2) {
                System.out.println("Versione del DATABASE < 2, AGGIORNAMENTO IN CORSO....");
                db.execSQL("ALTER TABLE webcom ADD COLUMN notification_connection_error TEXT DEFAULT '0'");
                db.execSQL("ALTER TABLE webcom ADD COLUMN notification_error_count TEXT DEFAULT '0'");
                db.execSQL("ALTER TABLE webcom ADD COLUMN pin TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE webcom ADD COLUMN unlocked TEXT DEFAULT '1'");
                System.out.println("DATABASE AGGIORNATO ALLA VERSIONE 4");
            } else if (oldVersion == 2) {
                    System.out.println("Versione del DATABASE == 2, AGGIORNAMENTO IN CORSO....");
                    db.execSQL("ALTER TABLE webcom ADD COLUMN notification_connection_error TEXT DEFAULT '0'");
                    db.execSQL("ALTER TABLE webcom ADD COLUMN notification_error_count TEXT DEFAULT '0'");
                    System.out.println("DATABASE AGGIORNATO ALLA VERSIONE 4");
            } else if (oldVersion == 3) {
                    System.out.println("Versione del DATABASE == 3, AGGIORNAMENTO IN CORSO....");
                    db.execSQL("ALTER TABLE webcom ADD COLUMN notification_connection_error TEXT DEFAULT '0'");
                    System.out.println("DATABASE AGGIORNATO ALLA VERSIONE 4");
                }
        }
    }
}
