/*
 * Shows the user's chat conversations, lets the user pick friends to start a new one, and shows
 * pending invitations. onCreate builds the views and requests the friend list once; onResume
 * requests invites and conversations again every time the screen returns. Three callback classes
 * parse server JSON into fields shared with the click listeners: conversations backs the list
 * adapter, usersInConv gathers the ids of picked friends for the create button, and invitesList is
 * handed to InvitesActivity. Tapping a conversation opens MessagesActivity with that
 * conversation's id and a map of its users; the create button opens it with the picked ids
 * instead.
 */
package com.talrator.AndroidApp;

import adapters.ConversationListArrayAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import model.Conversation;
import model.Invitation;

import utils.AutoCompleteSpinner;

public class ConversationsActivity extends DrawerActivity {

    private ArrayList<Conversation> conversations;
    private ConversationListArrayAdapter conversationAdapter;
    private ArrayList<Invitation> invitesList;
    private ListView mListView;
    private LayoutInflater inflater;
    private AutoCompleteSpinner friendSelector;
    private HashMap<String, String> userFriends;
    private TextView friends;
    private Button checkInvites;
    /**
     * Friend ids picked in the selector, in pick order; add does no duplicate check, and nothing
     * in this class clears the list.
     */
    private ArrayList<String> usersInConv;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_conversations, frame, true);
        userFriends = new HashMap<>();
        conversations = new ArrayList<>();
        usersInConv = new ArrayList<>();
        invitesList = new ArrayList<>();
        friends = (TextView) findViewById(R.id.invited_friends);
        checkInvites = (Button) findViewById(R.id.get_invites_btn);
        ImageView createBtn = (ImageView) findViewById(R.id.create_conversation);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create button does nothing until at least one friend has been picked.
                if(usersInConv != null && !usersInConv.isEmpty()) {
                    Intent intent = new Intent(ConversationsActivity.this, MessagesActivity.class);
                    intent.putStringArrayListExtra("usersInConv", usersInConv);
                    startActivity(intent);
                }
            }
        });
        mListView = (ListView) findViewById(android.R.id.list);
        // The adapter wraps the same conversations list that ManageConversations clears and
        // refills, so notifyDataSetChanged is enough to refresh the rows.
        conversationAdapter = new ConversationListArrayAdapter(ConversationsActivity.this, android.R.layout
                .simple_list_item_1,
                conversations);
        mListView.setAdapter(conversationAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conv = conversations.get(position);
                ArrayList<Conversation.ConversationUser> users = conv.getUsersInConversation();
                // Users are keyed by id, so when an id appears twice the later user overwrites the
                // earlier one; HashMap is Serializable, which selects the Serializable overload of
                // putExtra.
                HashMap<String, Conversation.ConversationUser> userIdToUser = new HashMap<>();
                for(Conversation.ConversationUser usr : users) {
                    userIdToUser.put(usr.getID(), usr);
                }
                Intent intent = new Intent(ConversationsActivity.this, MessagesActivity.class);
                intent.putExtra("idstonames", userIdToUser);
                intent.putExtra("conversationID", conv.getId());
                startActivity(intent);
            }
        });
        friendSelector = (AutoCompleteSpinner) findViewById(R.id.edit_friend);
        // The friend list is fetched only here, once per creation, while invites and conversations
        // are fetched again on each resume.
        ApiManager.GetUserFriends(this, new ManageUserFriends());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The invites button is hidden on every resume and shown again only when ManageInvites
        // receives a table, so it stays hidden when there are no invites.
        if (checkInvites != null) {
            checkInvites.setVisibility(View.GONE);
        }
        ApiManager.ChatConversationGetInvites(this, new ManageInvites());
        ApiManager.GetChatConversations(this, new ManageConversations());
    }

    private class ManageConversations implements ApiManager.OnResultCallback {

        @Override
        public void OnResult(String json) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            JsonParser p = new JsonParser();
            JsonElement jsonElements = p.parse(json);
            JsonArray jRes = jsonElements.getAsJsonArray();
            // The response must be a JSON array with "Conversations" in element 0 and
            // "UsersInConversations" in element 1; if element 0 has no "Conversations", the
            // displayed list stays as it was.
            if(jRes.get(0).getAsJsonObject().get("Conversations") != null) {
                JsonArray jsonConversations = jRes.get(0).getAsJsonObject().get("Conversations").getAsJsonArray();
                ArrayList<Conversation> conversationList = new ArrayList<>();
                conversationList.addAll(Arrays.asList(gson.fromJson(jsonConversations.toString(), Conversation[].class)));
                JsonArray jsonUsers = jRes.get(1).getAsJsonObject().get("UsersInConversations").getAsJsonArray();
                // This local variable shadows the field of the same name; it holds users returned
                // by the server, not the ids of picked friends.
                ArrayList<Conversation.ConversationUser> usersInConv = new ArrayList<>();
                usersInConv.addAll(Arrays.asList(gson.fromJson(jsonUsers.toString(), Conversation
                        .ConversationUser[].class)));
                // Users are matched to conversations by conversation id over every pair, so 3
                // conversations and 10 users mean 30 comparisons; with no conversations the loop
                // never runs and no image URL is changed.
                for(int i = 0; i < conversationList.size(); i++) {
                    Conversation conv = conversationList.get(i);
                    for(int j = 0; j < usersInConv.size(); j++) {
                        Conversation.ConversationUser usr = usersInConv.get(j);
                        // Once per user: the users are walked again for each conversation.
                        if(i == 0 && usr.getImg().contains("facebook")) {
                            usr.setImg(usr.getImg() + "&width=100");
                        }
                        if(usr.getConversationId().contentEquals(conv.getId())) {
                            conv.addUserToConversation(usr);
                        }
                    }
                }
                // The list is cleared and refilled in place, not replaced, so the adapter's
                // reference stays valid.
                conversations.clear();
                conversations.addAll(conversationList);
                conversationAdapter.notifyDataSetChanged();
            }
        }
    }

    private class ManageUserFriends implements ApiManager.OnResultCallback {

        @Override
        public void OnResult(String json) {
            // Any exception while parsing or wiring the selector is logged, and the selector is
            // left without a list.
            try {
                JsonArray jFriends = ApiResults.getTable(json);
                if (jFriends != null && !jFriends.isJsonNull()) {
                    ArrayList<String> friendNames = new ArrayList<>();
                    for (int i = 0; i < jFriends.size(); ++i) {
                        JsonObject jFriend = jFriends.get(i).getAsJsonObject();
                        // userFriends maps a display name to an id, so two friends with the same
                        // name keep only the last id, while friendNames still lists both.
                        userFriends.put(jFriend.get("facebookName").getAsString(), jFriend.get("id").getAsString());
                        friendNames.add(jFriend.get("facebookName").getAsString());
                    }
                    friendSelector.setAdapter(new ArrayAdapter<>(ConversationsActivity.this, android.R.layout
                            .simple_list_item_1, friendNames));
                    friendSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                            // The chosen name is read from the selector's text, not from pos, and
                            // then turned into an id through userFriends; picking "A" and then "B"
                            // shows "A, B".
                            String selected = friendSelector.getText().toString();
                            if(friends.getText() != null && friends.getText().length() != 0) {
                                friends.setText(friends.getText() + ", " + selected);
                            } else {
                                friends.setText(selected);
                            }
                            usersInConv.add(userFriends.get(selected));
                            // The text is cleared so the field is empty for the next pick.
                            friendSelector.setText(null);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("JSON PARSING ERROR : ", "", e);
            }
        }
    }

    private class ManageInvites implements ApiManager.OnResultCallback {
        @Override
        public void OnResult(String json) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            JsonArray table = ApiResults.getTable(json);
            // The list is cleared before the table is checked, so a response with no table leaves
            // it empty and the button stays hidden.
            invitesList.clear();
            if (table != null && !table.isJsonNull()) {
                invitesList.addAll(Arrays.asList(gson.fromJson(table, Invitation[].class)));
                Toast.makeText(ConversationsActivity.this, "You have " + invitesList.size() + " invite(s)",
                        Toast.LENGTH_LONG).show();
                // The listener reads invitesList only when clicked, so it sends whatever the
                // latest response put there; an ArrayList passes as a Serializable extra.
                checkInvites.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ConversationsActivity.this, InvitesActivity.class);
                        intent.putExtra("invites", invitesList);
                        startActivity(intent);
                    }
                });
                checkInvites.setVisibility(View.VISIBLE);
            }
        }
    }

}
