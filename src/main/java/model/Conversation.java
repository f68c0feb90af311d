/*
 * Serializable holder for a conversation: its id, last message text and update time, plus the
 * users taking part, each a ConversationUser. The user list is created in the constructor and only
 * grows, since setUsersInConversation and addUserToConversation both append to it.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

public class Conversation implements Serializable{
	private static final long serialVersionUID = 5545101429153597024L;

	/**
	 * Non-static inner class, so each instance keeps a reference to an enclosing Conversation;
	 * only its picture can be changed after creation.
	 */
	public class ConversationUser implements Serializable{
		private static final long serialVersionUID = -5313663183639571466L;
		private String 		conversationID;
		private String 		userID;
		private String 		userName;
		private String		userPicture;
		
		public String toString(){
			String res = this.userID + " " + this.userName + " " + this.userPicture + " convID:" + this.conversationID;
			return res;
		}
		
		public String getConversationId() {
			return this.conversationID;
		}
		
		public String getName() {
			return this.userName;
		}
		
		public String getImg() {
			return this.userPicture;
		}
		
		public String getID() {
			return this.userID;
		}
		
		public void setImg(String newPicture) {
			this.userPicture = newPicture;
		}
	}
		
   	private String 		id;
   	private String 		lastMessageBribe;
	private String 		lastUpdate;
	private ArrayList<ConversationUser>	usersInConversation;
	
	public Conversation(){
		this.usersInConversation = new ArrayList<ConversationUser>();
	}
	
	public String toString(){
		String res = this.id + " " + this.lastMessageBribe + " at : " + this.lastUpdate;
		res += " User in conv : ";
		for(ConversationUser usr : this.usersInConversation)
			res += usr.toString() + " ";
		return res;
	}
	
	/**
	 * Returns the live list, so changes made by the caller show up in this conversation.
	 */
	public ArrayList<ConversationUser> getUsersInConversation(){
		return this.usersInConversation;
	}

	/**
	 * Appends the given users instead of replacing the list; calling it twice with the same list
	 * adds each user twice.
	 */
	public void setUsersInConversation(ArrayList<ConversationUser> usersInConversation){
		this.usersInConversation.addAll(usersInConversation);
	}

	public void addUserToConversation(ConversationUser usr) {
		this.usersInConversation.add(usr);
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getLastMessageBribe() {
		return this.lastMessageBribe;
	}
	
	public String getLastUpdate() {
		return this.lastUpdate;
	}
}
