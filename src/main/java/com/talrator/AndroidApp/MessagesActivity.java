/*
 * Chat screen: loads an existing conversation's messages, or starts a new conversation on the
 * first send. A send from the edit_msg field puts the message at index 0 of messageList, refreshes
 * the adapter and posts it to the server under conversationId. When no conversationId came with
 * the intent, the first send creates the conversation, invites usersInConv and only then posts the
 * message. The conversationId and creatingConversation fields carry that state between the editor
 * callback and the API callbacks. Server results arrive in ManageChatMsg, which replaces the whole
 * list.
 */
package com.talrator.AndroidApp;

import adapters.MessageListArrayAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import model.Conversation;
import model.Message;

public class MessagesActivity extends DrawerActivity{

	private LayoutInflater inflater;

	private ArrayList<Message> messageList;
	private ListView mListView;
	private MessageListArrayAdapter messageAdapter;

	private String conversationId;
	private ArrayList<String> usersInConv;



	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Cleared at each editor action and set in the send paths.
	 */
	boolean handled = false;

	/**
	 * True from the first send of a new chat until the conversation is created, so a second send
	 * meanwhile creates no second conversation.
	 */
	boolean creatingConversation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_messages, frame, true);

		Intent intent = this.getIntent();
		
		// Stays null when the idstonames extra is missing, and is passed to the adapter either way
		// to map user ids to users.
		HashMap<String, Conversation.ConversationUser> userIdToName = null;
		if(intent.hasExtra("idstonames")){
			userIdToName = (HashMap<String, Conversation.ConversationUser>) intent.getSerializableExtra("idstonames");
		}
		
		// A null conversationId means a new chat: no messages are fetched, and the first send
		// creates the conversation.
		conversationId = intent.getStringExtra("conversationID");

		// Read only when a conversation is created, as the users to invite into it.
		usersInConv = intent.getStringArrayListExtra("usersInConv");

		messageList = new ArrayList<Message>();

		mListView = (ListView) findViewById(android.R.id.list);

		messageAdapter = new MessageListArrayAdapter(
				this, android.R.layout.simple_list_item_1, messageList);
		messageAdapter.setUserIdToUserMap(userIdToName);
		mListView.setAdapter(messageAdapter);
		
		EditText editText = (EditText)findViewById(R.id.edit_msg);

		editText.requestFocus();

		//Set press send to send 
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
				handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					// The text is read when send is pressed.
					final String text = v.getText().toString();

					// No conversation yet: while one is being created, further send presses return
					// true and are dropped, and their text stays in the field.
					if(conversationId == null){
						if (creatingConversation)
							return true;
						creatingConversation = true;
						//create conversation & invite users & send msg
						ApiManager.CreateChatConversation(MessagesActivity.this, new ApiManager.OnResultCallback() {
							@Override 
							public void OnResult(final String convId) {
								// Once the id arrives, later sends take the direct path below,
								// even before the invite finishes.
								creatingConversation = false;
								conversationId = convId;
								ApiManager.ChatConversationInviteUsers(MessagesActivity.this, new ApiManager.OnResultCallback() {
									@Override
									public void OnResult(String json){
										// The message is added only after the invite returns, at
										// index 0 with the label Now, and the field is then
										// cleared.
										Message msg = new Message(null, text, "Now");
										messageList.add(0, msg);
										messageAdapter.notifyDataSetChanged();
										v.setText(null);
										Toast.makeText(MessagesActivity.this, "SENDING MSG", Toast.LENGTH_LONG).show();
										ApiManager.SendChatMessage(MessagesActivity.this, null, conversationId, msg.getMessage());
										handled = true;
									}
								}, convId, usersInConv);

							}
						});

					}else{
						//send msg 
						Message msg = new Message(null, v.getText().toString(), "Now");
						messageList.add(0, msg);
						messageAdapter.notifyDataSetChanged();
						v.setText(null);
						Toast.makeText(MessagesActivity.this, "SENDING MSG", Toast.LENGTH_LONG).show();
						ApiManager.SendChatMessage(MessagesActivity.this, null, conversationId, msg.getMessage());
						handled = true;
					}
				}
				// When a conversation is still being created, handled is set later in the
				// callback, so this return sees false.
				return handled;
			}
		});


		// Messages are fetched only for an existing conversation, and ManageChatMsg handles the
		// result.
		if(conversationId != null)
			ApiManager.GetChatMessages(this, new ManageChatMsg(), conversationId, 0);
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	private class ManageChatMsg implements ApiManager.OnResultCallback{
		@Override
		public void OnResult(final String json) {
			// A null result, or one without a table, leaves the list untouched.
			if(json != null){

				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();

				JsonArray table = ApiResults.getTable(json);

				if(table != null && !table.isJsonNull()){

					ArrayList<Message> messages = new ArrayList<Message>();
					messages.addAll(Arrays.asList(gson.fromJson(table.toString(), Message[].class)));

					// The server's messages replace the list, including any messages added locally
					// before this result arrived.
					messageList.clear();
					messageList.addAll(messages);
					messageAdapter.notifyDataSetChanged();
				}
			}
		}
	};
}
