/*
 * Stores photo rows in an SQLite table, supplying the table name, column list and create statement
 * that the base class uses to open, create and query it. The database must be opened first,
 * because sqLiteDatabase is only set there, and the table is only created by openToRead.
 * insertPics adds rows with status 0. updateStatus sets status to 1, which removes the row from
 * queryAll's "status = 0" results.
 */
package com.jalsario.fbphotos.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalsario.fbphotos.Pic;

import java.util.ArrayList;

import org.json.JSONException;

public class DBA_Pics extends DBA_Base
{	
		
	public DBA_Pics(Context c)
	{
		super(c);	
	}

	public long insertPics(ArrayList<Pic> pics) 
		throws JSONException
	{		
		// One ContentValues is reused, and each pass puts all six keys, so every row overwrites
		// the previous row's values completely.
		ContentValues newTaskValue = new ContentValues();
		String [] cols = this.getColNames();
		try
		{	
			this.sqLiteDatabase.beginTransaction();
			for (Pic pic : pics) {
				newTaskValue.put(cols[0], pic.get_p_id());
				newTaskValue.put(cols[1], pic.get_source());
				newTaskValue.put(cols[2], pic.get_created_time());
				newTaskValue.put(cols[3], pic.get_u_id());
				newTaskValue.put(cols[4], pic.get_u_name());
				newTaskValue.put(cols[5], 0);				
				// If a row with this _id already exists, the new one is skipped, so re-inserting a
				// photo keeps its stored status.
				this.sqLiteDatabase.insertWithOnConflict(getTableName(), null, newTaskValue, SQLiteDatabase.CONFLICT_IGNORE);
			}
			sqLiteDatabase.setTransactionSuccessful();
		} catch(SQLException e1)
		{
			// the transaction is not marked successful and gets rolled back
			Log.e("e", "insertPics rolled back : " + e1.getMessage());
			return 0;
		}
		finally 
		{
			this.sqLiteDatabase.endTransaction();
		}

		// Returns 1 when the batch committed, 0 when it was rolled back.
		return 1;
	}
	
	/**
	 * Returns the number of rows changed: 1 if the id exists, 0 otherwise.
	 */
	public int updateStatus(Long p_id) {
        Log.e("i","adding #"+p_id+" to the never see again list");
                    
        String strFilter = "_id="+p_id;
        ContentValues args = new ContentValues();               
        args.put("status", "1");
        return sqLiteDatabase.update(this.getTableName(), args, strFilter, null);    
    }
	
	@Override
	protected String getDBSetup(){
		String [] colNames = this.getColNames();
		return "create table if not exists " + this.getTableName() +
				" ("+colNames[0]+" integer primary key, " +
						colNames[1]+" string not null, " +
						colNames[2]+" integer, " +						
						colNames[3]+" integer not null, " +						
						colNames[4]+" string, " +
						colNames[5]+" integer not null" +
						");";
	}
	
	@Override
	public String[] getColNames() {
		// The order is relied on: index 0 is the primary key used by queryById and insertPics, and
		// index 5 is status.
		return new String[] {"_id","source", "created_time",
				"u_id", "u_name", "status" };
	}

	@Override
	public int[] getColTypes() {
		return new int[] {0,1,0,0,1,0};
	}
	@Override
	protected String getTableName() {
	    return "fbp_pics";
	}
}//end class DBA_Pics
