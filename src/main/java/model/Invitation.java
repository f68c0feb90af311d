/*
 * Serializable record of an invitation to a conversation, with a user's id, name and picture and
 * an update time; it has no setters, so its fields are only read here.
 */
package model;

import java.io.Serializable;

public class Invitation implements Serializable {
	private static final long serialVersionUID = -2712304290631898905L;
	
	private String conversationID;
	private String userId;
	private String lastUpdate;
	private String userName;
	private String userPicture;
	
	public String getConversationID() {
		return this.conversationID;
	}
	
	public String getUserName() {
		return this.userName;
	}
	
	public String getUserPicture() {
		return this.userPicture;
	}
	
	public String getUserId() {
		return this.userId;
	}
	
	public String getTime() {
		return this.lastUpdate;
	}
}
