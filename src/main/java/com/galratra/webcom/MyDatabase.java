/*
 * Wraps a SQLite database named webcom that holds one devices table. The constructor only builds
 * the helper. open must be called before insertDevice or fetchDevices, because both use mDb, which
 * stays null until then; close releases it. DbHelper creates the table the first time the database
 * is opened.
 */
package com.galratra.webcom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabase
{
	private static final String DB_NAME = "webcom";
	private static final int DB_VERSION = 1;
	Context mContext = null;
	DbHelper mDbHelper;
	SQLiteDatabase mDb;
	
	static class DEVICE
	{
		static final String TABLE_NAME = "devices";
		static final String ID = "_id";
		static final String CODICE = "codice";
		static final String DESCRIZIONE = "descrizione";
		static final String ADDRESS = "address";
		static final String PIN = "pin";
		static final String STATUS = "status";
	}
	
    /**
     * Every column except address is not null, so a null codice, descrizione, pin or status makes
     * the insert fail and no row is added; SQLite assigns _id itself.
     */
    private static final String DEVICES_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + DEVICE.TABLE_NAME + " (" +
        DEVICE.ID + " integer primary key autoincrement, " + 
        
        DEVICE.CODICE + " text not null, " + 
        DEVICE.DESCRIZIONE + " text not null, " + 
        DEVICE.ADDRESS + " text, " +
        DEVICE.PIN + " text not null, " + 
        DEVICE.STATUS + " text not null" +

        ");";
    
    private class DbHelper extends SQLiteOpenHelper
    {

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) 
		{
			super(context, name, factory, version);
		}
		

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
            db.execSQL(DEVICES_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
    	
    }
    
	public MyDatabase(Context context)
	{
		mContext = context;
		mDbHelper = new DbHelper(mContext,DB_NAME, null, DB_VERSION);
	}
	
	public void open()
	{
		// On first use, getWritableDatabase creates the database file and runs DbHelper.onCreate,
		// which builds the devices table.
		mDb = mDbHelper.getWritableDatabase();
	}
	
	public void close() 
	{
		mDb.close();
	}
	
	//########## METODOD INSERT ############## 
	
	public void insertDevice(String codice,String descrizione,String address,String pin,String status)
	{
		 ContentValues contentValue = new ContentValues();
		 
		 contentValue.put(DEVICE.CODICE, codice); 
		 contentValue.put(DEVICE.DESCRIZIONE, descrizione); 
		 contentValue.put(DEVICE.ADDRESS, address); 
		 contentValue.put(DEVICE.PIN, pin);  
		 contentValue.put(DEVICE.STATUS, status);  

		 // The row id that insert returns is discarded, so callers cannot tell whether the row was
		 // written.
		 mDb.insert(DEVICE.TABLE_NAME, null, contentValue);
	 	
	}
	
	public Cursor fetchDevices()
	{
		// There is no selection, grouping or ordering, so every row and column comes back in no
		// set order; the caller must close the cursor.
		return mDb.query(DEVICE.TABLE_NAME, null, null, null, null, null, null);
	}
}
