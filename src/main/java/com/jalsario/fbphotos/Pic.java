/*
 * Holds one photo record: ids, image URL, creation time and user name. Fields start at -1 or
 * empty, so isValid can detect a record without a p_id or source.
 */
package com.jalsario.fbphotos;

import android.database.Cursor;

public class Pic {

	private long p_id = -1;
	private String source = "";
	private long created_time = -1;
	private long u_id = -1;
	private String u_name = "";
	
	public void set_p_id(long p_id) {
		this.p_id = p_id;
	}
	public void set_source(String source) {
		this.source = source;
	}
	public void set_created_time(Long created_time) {
		this.created_time = created_time;
	}
	public void set_u_id(long u_id) {
		this.u_id = u_id;
	}
	public void set_u_name(String u_name) {
		this.u_name = u_name;
	}
	
	public long get_p_id() {
		return p_id;
	}
	public String get_source() {
		return source;
	}
	public Long get_created_time() {
		return created_time;
	}
	public long get_u_id() {
		return u_id;
	}
	public String get_u_name() {
		return u_name;
	}
	
	public boolean isValid(){
		return !(p_id == -1 || source.equals(""));
	}

	/**
	 * Columns are read by position, so the query must select p_id, source, created_time, u_id and
	 * u_name in that order.
	 */
	public static Pic setFromCursor(Cursor c){
		Pic pic = new Pic();
		pic.set_p_id(c.getLong(0));
		pic.set_source(c.getString(1));
		pic.set_created_time(c.getLong(2));
		pic.set_u_id(c.getLong(3));
		pic.set_u_name(c.getString(4));
		return pic;
	}

}
