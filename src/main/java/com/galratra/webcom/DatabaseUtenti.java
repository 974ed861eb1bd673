/*
 * Stores user records in a SQLite table named table_users, which the inner open helper creates or
 * migrates to schema version 4. Each write method opens the connection, runs one statement and
 * closes it again. The query methods read through the database field without opening it, so
 * callers must call open() first and close() only after they are done with the returned Cursor.
 * The flags are kept as text: active is "1" or "0", and notification is "0", "1" or "-1".
 */
package com.galratra.webcom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseUtenti {

	private static final String DATABASE_NAME = "db_users";
	/**
	 * Set only by open(). Until then it is null, so the query methods throw NullPointerException
	 * if open() has not been called.
	 */
	private SQLiteDatabase database;
	private DatabaseOpenHelper databaseOpenHelper;

	public DatabaseUtenti(Context ctx){
		// Version 4 is compared with the version stored in the file on the first
		// getWritableDatabase: a new file goes through onCreate, an older one through onUpgrade.
		databaseOpenHelper = new DatabaseOpenHelper(ctx, DATABASE_NAME, null, 4);
	}
	//APRO IL DATABASE
	public void open() throws SQLException{
		database = databaseOpenHelper.getWritableDatabase();
	}
	//CHIUDO IL DATABASE
	public void close(){
		// The guard makes close() before any open() do nothing.
		if(database != null)
			database.close();
	}
	//INSERISO UN UTENTE
	public void insertUser(String name, String code, String server, String url,String database, String keycode, String keypass, String registered, String xmlstatus, String notification, String active, String url_website){

		// The parameter named database shadows the field, which is why the insert below goes
		// through this.database.
		ContentValues newUserValues = new ContentValues();
		newUserValues.put("nome", name);
		newUserValues.put("codice", code);
		newUserValues.put("server", server);
		newUserValues.put("url", url);
		newUserValues.put("database", database);
		newUserValues.put("keycode", keycode);
		newUserValues.put("keypass", keypass);
		newUserValues.put("registered", registered);
		newUserValues.put("xmlstatus", xmlstatus);
		newUserValues.put("notification", notification);
		newUserValues.put("active", active);
		newUserValues.put("url_website", url_website);
		// The method opens its own connection, so the caller does not need to open one, and the
		// close afterwards releases it.
		open();
		this.database.insert("table_users", null, newUserValues);
		close();
	}
	//AGGIORNO UN UTENTE
	public void updateUser(long id, String name, String code, String server, String url, String database, String keycode, String keypass, String registered, String xmlstatus, String url_website){
		// Every column is rewritten except notification and active, which keep their values; those
		// change only through the flag methods below.
		ContentValues editUser = new ContentValues();
		editUser.put("nome", name);
		editUser.put("codice", code);
		editUser.put("server", server);
		editUser.put("url", url);
		editUser.put("database", database);
		editUser.put("keycode", keycode);
		editUser.put("keypass", keypass);
		editUser.put("registered", registered);
		editUser.put("xmlstatus", xmlstatus);
		editUser.put("url_website", url_website);
		open();
		// _id is the primary key, so at most one row matches; an unknown id updates nothing and
		// raises no error.
		this.database.update("table_users", editUser, "_id=" + id, null);
		close();
	}
	//TROVO TUTTI GLI UTENTI
	//TROVO SE CCI SONO UTENTI CON NOTIFICHE
	public Cursor getAllUsers(String selection){

		// A null selection returns every row, sorted by nome. The projection leaves out
		// url_website, xmlstatus and notification.
		return database.query("table_users", new String[]{"_id","nome","codice","server", "url", "database","keycode", "keypass", "registered", "active"},selection, null,null,null,"nome");
	}
	//CREO L'ELENCO DEI SERVER CLOUD
	public Cursor getCloudServers(){
		//OTTENGO I SERVER
		return database.query("table_users", new String[]{"server"}, null , null, "server" , null, "server", null);
	}

	//TROVO UTENTE
	public Cursor getOneUser(long id){

		// A null projection returns all columns of the matching row.
		return database.query("table_users", null, "_id=" + id, null, null, null, null);
	}

	//TROVO UTENTE ATTIVATO
	public Cursor getActiveUser(){

		// Returns every row whose active flag is "1". Nothing here limits that to a single row.
		return database.query("table_users", new String[]{"_id"}, "active=1", null, null, null, null);
	}
	
	public Cursor getUserId(String codice, String server){

		// codice and server are passed as bound arguments for the two placeholders, in that order.
		return database.query("table_users", new String[]{"_id"}, "codice=? AND server=?", new String[]{codice, server}, null, null, null);
	}

	//CANCELLO UTENTE
	public void deleteUser(long id){

		open();
		database.delete("table_users", "_id=" + id, null);
		close();
	}

	//ATTIVO UTENTE
	public void setActiveUser(long id){
		ContentValues editUserActive = new ContentValues();
		editUserActive.put("active", "1");
		open();
		database.update("table_users", editUserActive, "_id=" + id, null);
		close();
	}

	//DISATTIVO UTENTE
	public void setNoActiveUser(long id){
		ContentValues editUserActive = new ContentValues();
		editUserActive.put("active", "0");
		open();
		database.update("table_users", editUserActive, "_id=" + id, null);
		close();
	}

	//DISATTIVO TUTTI GLI UTENTI
	public void setNoActiveAllUsers(){
		ContentValues editUserActive = new ContentValues();
		editUserActive.put("active", "0");
		open();
		// Clears every active row in one statement; running it before setActiveUser leaves exactly
		// one active user.
		database.update("table_users", editUserActive, "active=1", null);
		close();
	}

	//RESETTO NOTIFICA
	public void resetNotification(long id){

		ContentValues editUser = new ContentValues();
		editUser.put("notification", "0");
		open();
		database.update("table_users", editUser, "_id=" + id, null);
		close();
	}

	//SETTO LA NOTIFICA
	public void setNotification(long id){
		ContentValues editUser = new ContentValues();
		editUser.put("notification", "1");
		open();
		database.update("table_users", editUser, "_id=" + id, null);
		close();
	}

	//SETTO LO STATO DI ERRORE
	public void setNotificationError(long id){
		ContentValues editUser = new ContentValues();
		// The notification column holds "0" after resetNotification, "1" after setNotification,
		// and "-1" here.
		editUser.put("notification", "-1");
		open();
		database.update("table_users", editUser, "_id=" + id, null);
		close();
	}

	//CREO IL DATABASE PER GLI UTENTI
	private class DatabaseOpenHelper extends SQLiteOpenHelper{

		public DatabaseOpenHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory, int version){
			super(ctx,name,factory,version);
		}

		@Override
		public void onCreate(SQLiteDatabase db){

			// A new database gets every column, url_website included, so onUpgrade never runs on a
			// fresh install.
			String createQuery = "CREATE TABLE table_users(_id integer primary key autoincrement,"+
					"nome TEXT, codice TEXT, server TEXT,url TEXT,url_website TEXT,database TEXT,keycode TEXT, keypass TEXT, registered TEXT,"+
					"xmlstatus TEXT,notification TEXT,active TEXT);";
			db.execSQL(createQuery);

		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

			// The two blocks run in order. From version 2, the first adds five columns and the
			// second adds url_website; from version 3, only the second runs. Existing rows get ''
			// in each added column.
			if(oldVersion<3){
				System.out.println("Versione del DATABASE < 3, AGGIORNAMENTO IN CORSO....");
				db.execSQL("ALTER TABLE table_users ADD COLUMN url TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE table_users ADD COLUMN database TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE table_users ADD COLUMN xmlstatus TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE table_users ADD COLUMN notification TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE table_users ADD COLUMN active TEXT DEFAULT ''");
				System.out.println("DATABASE AGGIORNATO ALLA VERSIONE 3");
			}

			// <= rather than < so that a version-3 file, which skips the first block, still gets
			// url_website.
			if(oldVersion<=3){
				System.out.println("Versione del DATABASE <= 3, AGGIORNAMENTO IN CORSO....");
				db.execSQL("ALTER TABLE table_users ADD COLUMN url_website TEXT DEFAULT ''");
				System.out.println("DATABASE AGGIORNATO ALLA VERSIONE 4");
			}

		}

	}
}
