/*
 * Row type for an ORMLite table that stores a response string with a key and a Long time value,
 * read back through getCachedResponse and getTime.
 */
package model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Cache {

	@DatabaseField
	private String key;
	
	@DatabaseField
	private Long date;
	
	/**
	 * The response text itself is the id column of the table.
	 */
	@DatabaseField(id=true)
	private String cachedResponse;
	
	public Cache(){
		
	}
	
	public Cache(String key,Long date,String cachedResponse){
		this.key=key;
		this.date=date;
		this.cachedResponse=cachedResponse;
	}
	
	public String toString(){
		String res = this.key+" "+this.date+" "+this.cachedResponse;
		return res;
	}
	
	public String getCachedResponse(){
		return this.cachedResponse;
	}
	
	
	public Long getTime(){
		return this.date;
	}
}
