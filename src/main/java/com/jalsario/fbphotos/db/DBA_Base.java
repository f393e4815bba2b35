package com.jalsario.fbphotos.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalsario.fbphotos.LoginScreen;

import java.util.Calendar;

/**
 * Base for one table in the shared database file. Subclasses supply the table name, the column
 * names and the create statement.
 */
public abstract class DBA_Base
{
	private static final String MYDATABASE_NAME = "fbp_db";
	private static final int MYDATABASE_VERSION = 1;
	
	protected Context context;
	protected SQLiteDatabase sqLiteDatabase;
	protected SQLiteHelper sqLiteHelper;
	
	public DBA_Base(Context c) {
		context = c;
	}	
	
	/**
	 * these next inherited public functions are used
	 * to open/close the databases
	 */
	public DBA_Base openToRead() throws SQLException
	{
		// Both open methods reuse an existing helper and an open handle, so repeated calls open the
		// database only once, and a call after close opens it again.
		if (sqLiteHelper == null) {
			sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME , null, MYDATABASE_VERSION);
		}
		if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) { 
			sqLiteDatabase = sqLiteHelper.getWritableDatabase();
	    }
		
		// make sure the table exists: the next line runs the
		// table definition against the opened sqliteDatabase instance
		sqLiteHelper.forceIt(sqLiteDatabase);
		
		return this;
	} 

	public DBA_Base openToWrite() throws SQLException
	{
		if (sqLiteHelper == null) {
			sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME , null, MYDATABASE_VERSION);
		}
		if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) { 
			sqLiteDatabase = sqLiteHelper.getWritableDatabase();
	    }
		
		return this;
	}
		
	public void close() {
		sqLiteHelper.close();
	}

	public void deleteAll()
	{
		sqLiteDatabase.delete(this.getTableName(), null, null);
	}
	
	public boolean isReadOnly() {
		return (sqLiteDatabase.isReadOnly());
	}
	
	public boolean isOpen() {
		return (sqLiteDatabase.isOpen());
	}
	
	/**
	 * LOAD ALL RECORDS WITH STATUS 0, OPTIONALLY LIMITED BY AGE
	 */
	public Cursor queryAll(int date_limit)
	{
		int dayOffset = 0;
		String where = "status = 0";
		// PICS_ALL means no age limit. PICS_WEEK, PICS_MONTH and PICS_YEAR keep the last 7, 31 and
		// 365 days. Any other code also applies no limit.
		if (date_limit != LoginScreen.PICS_ALL) {
			Calendar cal = Calendar.getInstance();
			switch (date_limit){
				case LoginScreen.PICS_WEEK:
					dayOffset = -7;
					break;
				case LoginScreen.PICS_MONTH:
					dayOffset = -31;
					break;
				case LoginScreen.PICS_YEAR:
					dayOffset = -365;
					break;
				default:
					break;
			}
				
			if (dayOffset != 0) {
				// created_time is compared in epoch milliseconds. For example, PICS_WEEK keeps rows
				// created after now minus 7 days.
				cal.add(Calendar.DAY_OF_YEAR, dayOffset);
				where += " AND created_time > " + cal.getTimeInMillis();
			}
		}
		
		return sqLiteDatabase.query(getTableName(),	
							getColNames(),
							where,	
							null,	
							null,	
							null,	
							"created_time DESC");
	}  
	
	/**
	 * LOAD A SINGLE RECORD
	 */
	public Cursor queryById(int id)
	{

		// The first column is taken as the key. Only that column is returned, and the cursor is
		// empty when no row matches.
		String colName = getColNames()[0];
		
		return sqLiteDatabase.query(getTableName(),	
							new String[]{colName},
							colName + " = " + id,	
							null,	
							null,	
							null,	
							null);
	}  
		
	/**
	 * onCreate builds nothing, so tables exist only after forceIt runs.
	 */
	public class SQLiteHelper extends SQLiteOpenHelper {
		  public SQLiteHelper(Context context, String name,
	        SQLiteDatabase.CursorFactory factory, int version) {
	   super(context, name, factory, version);
		  }

		  // Method is called during creation of the database
		  @Override
		  public void onCreate(SQLiteDatabase database) {
		  }

		  // Method is called during an upgrade of the database,
		  // e.g. if you increase the database version
		  @Override
		  public void onUpgrade(SQLiteDatabase database, int oldVersion,
		    int newVersion) {
		  
		  }//end method onUpgrade
		  
		  // This method will force the creation of the schema
		  // each time openToRead is called
		  public void forceIt(SQLiteDatabase database){
			  // This runs on every openToRead, so the statement must tolerate an existing table,
			  // as "if not exists" does.
			  database.execSQL(getDBSetup());
		  }//end forceIt
	}
	
	public abstract String[] getColNames();
	public abstract int [] getColTypes();
	protected abstract String getDBSetup();

	protected abstract String getTableName();
	
	
}
