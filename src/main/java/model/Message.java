/*
 * Serializable chat message holding the sender's user id, the text and the sent date as strings;
 * all three are set once by the constructor and afterwards only read.
 */
package model;

import java.io.Serializable;

public class Message implements Serializable {
	private static final long serialVersionUID = 6688110775658361747L;
	private String fromUserID;
	private String message;
	private String sentDate;
	
	public Message(String from, String msg, String date) {
		this.fromUserID = from;
		this.message = msg;
		this.sentDate = date;
	}
	
	public String toString(){
		String res = "from : "+this.fromUserID + " " + this.message + " at : " + this.sentDate;
		return res;
	}
	
	public String getUserId() {
		return this.fromUserID;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public String getDateSent() {
		return this.sentDate;
	}
}
