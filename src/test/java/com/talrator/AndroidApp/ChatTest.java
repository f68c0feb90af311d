/*
 * Drives the messaging screens end to end through the test host. A signed-in user opens the
 * conversation list, reads its rows, picks friends through the autocomplete field, opens a
 * conversation, sends messages and answers invitations. The static helpers find rows by id or by
 * last message and render a row through the adapter to read its text. They also wait on
 * asynchronous loads with TestHost.waitFor, which the tests chain together.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import model.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import utils.AutoCompleteSpinner;

/** Conversations, messages and invites, from the drawer's Messages item. */
@RunWith(TestHost.Runner.class)
public class ChatTest {

	/** The screen the drawer's Messages item opens. */
	static ActivityController<ConversationsActivity> conversations(Activity from) {
		// performClick returns true only when a click listener ran, so this fails if the drawer
		// item has none.
		assertTrue(from.findViewById(R.id.drawer_messages_item).performClick());
		ActivityController<ConversationsActivity> c = TestHost.opening(ConversationsActivity.class);
		final ListView list = (ListView) c.get().findViewById(android.R.id.list);
		// The list fills in asynchronously, so this waits for at least one row before handing back
		// the controller.
		TestHost.waitFor("conversations", () -> list.getCount() > 0);
		return c;
	}

	/** Waits for the requests under way, then comes back to the screen (onResume reloads it). */
	static void back(ActivityController<?> screen) {
		TestHost.settle();
		// Pause then resume reruns the screen's resume path without recreating it, so views the
		// test already holds stay valid.
		screen.pause().resume();
	}

	/** The conversation row whose last message is text, or null. */
	static Conversation withLast(ConversationsActivity screen, String text) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(((Conversation) list.getItemAtPosition(i)).getLastMessageBribe()))
				return (Conversation) list.getItemAtPosition(i);
		return null;
	}

	/**
	 * Gives -1 when no row has the id; the tests use -1 to show that a conversation is absent.
	 */
	static int position(ConversationsActivity screen, String id) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (id.equals(((Conversation) list.getItemAtPosition(i)).getId()))
				return i;
		return -1;
	}

	static String names(ConversationsActivity screen, String id) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Builds the row fresh from the adapter instead of reading an on-screen child, so it works
		// for rows not currently laid out.
		View row = list.getAdapter().getView(position(screen, id), null, list);
		return ((TextView) row.findViewById(R.id.list_row_friend_name)).getText().toString();
	}

	/** Types the start of a friend's name and takes the first suggestion. */
	static void pick(ConversationsActivity screen, String start) {
		final AutoCompleteSpinner picker = (AutoCompleteSpinner) screen.findViewById(R.id.edit_friend);
		// The friend list loads asynchronously, and until the field has an adapter it cannot
		// suggest anyone.
		TestHost.waitFor("friends", () -> picker.getAdapter() != null);
		picker.setText(start);
		picker.clearFocus();
		picker.requestFocus(); // the field shows its suggestions when it gets the focus
		// Waits until exactly one suggestion remains, so position 0 is the intended friend; a
		// prefix that matches two friends times out here.
		TestHost.waitFor("suggestion", () -> picker.isPopupShowing() && picker.getAdapter().getCount() == 1);
		picker.setListSelection(0);
		// performCompletion applies the selected suggestion as if it were tapped; the tests then
		// find the friend in the invited list.
		picker.performCompletion();
	}

	static void send(Activity messages, String text) {
		EditText edit = (EditText) messages.findViewById(R.id.edit_msg);
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
	}

	static ListView messages(final Activity screen, final int min) {
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Waits for at least min rows, since messages load after the screen opens.
		TestHost.waitFor("messages", () -> list.getCount() >= min);
		return list;
	}

	/** The row at the bottom, the newest message: sender and text. */
	static String newest(ListView list) {
		// The last adapter position holds the newest message, read back as "sender: text".
		View row = list.getAdapter().getView(list.getCount() - 1, null, list);
		return ((TextView) row.findViewById(R.id.list_row_sender_name)).getText() + ": "
				+ ((TextView) row.findViewById(R.id.list_row_msg)).getText();
	}

	@Test
	public void conversationsShowTheOthersAndPickedFriendsStartOne() throws Exception {
		// Conversation 9001 lists its two other members joined by ", " and 9002 lists one.
		ConversationsActivity convs = conversations(TestHost.signIn("alice", "Alice-pw-1").get()).get();
		assertEquals("Bob Nguyen, Carla Diaz", names(convs, "9001"));
		assertEquals("Frank Okafor", names(convs, "9002"));
		// a Facebook picture gets its width once, whatever the number of conversations
		ListView list = (ListView) convs.findViewById(android.R.id.list);
		for (Conversation.ConversationUser u : ((Conversation) list.getItemAtPosition(position(convs, "9001"))).getUsersInConversation())
			if (u.getName().equals("Carla Diaz"))
				assertEquals("https://graph.facebook.com/100000000000031/picture?type=large&width=100", u.getImg());

		// Picks add up: the invited field lists friends in the order picked, and the started
		// intent carries their ids in that same order, 1006 then 1005.
		pick(convs, "Fra");
		pick(convs, "Ev");
		assertEquals("Frank Okafor, Eve Laurent", TestHost.text(convs, R.id.invited_friends));
		convs.findViewById(R.id.create_conversation).performClick();
		Intent create = shadowOf(convs).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(Arrays.asList("1006", "1005"), create.getStringArrayListExtra("usersInConv"));
	}

	@Test
	public void conversationShowsItsMessagesAndSends() throws Exception {
		ConversationsActivity convs = conversations(TestHost.signIn("alice", "Alice-pw-1").get()).get();
		ListView list = (ListView) convs.findViewById(android.R.id.list);
		// Opens conversation 9001 and waits for its 12 stored messages, with the newest at the
		// bottom.
		ProfileTest.click(list, position(convs, "9001"));
		Activity chat = TestHost.next(convs);
		ListView shown = messages(chat, 12);
		assertEquals("Carla Diaz: Sending you The Paper Lanterns - Brick and Ivy, trust me", newest(shown));

		send(chat, "See you at the concert");
		// The sent message shows at once as "Me", and the field is emptied before the server
		// answers; settle then waits for the request.
		assertEquals("Me: See you at the concert", newest(shown));
		assertEquals("", TestHost.text(chat, R.id.edit_msg));
		TestHost.settle();
		ProfileTest.click(list, position(convs, "9001"));
		// Reopened, the list has 13 rows and the newest shows the sender's full name instead of
		// "Me", as loaded from the server.
		final ListView again = messages(TestHost.next(convs), 13);
		TestHost.waitFor("reloaded", () -> newest(again).equals("Alice Martin: See you at the concert"));
	}

	/** The first message of a new conversation creates it and invites the picked friend; the next only sends. */
	@Test
	public void firstMessageCreatesTheConversationAndInvitesTheFriend() throws Exception {
		ActivityController<ConversationsActivity> screen = conversations(TestHost.signIn("alice", "Alice-pw-1").get());
		ConversationsActivity convs = screen.get();
		pick(convs, "Fra");
		convs.findViewById(R.id.create_conversation).performClick();
		final Activity chat = TestHost.next(convs);
		send(chat, "A new chat, Frank");
		send(chat, "A new chat, Frank"); // pressed twice before the conversation exists
		// A single row after the double press means the second send, made while the conversation
		// was being created, did not add a row.
		TestHost.waitFor("created", () -> ((ListView) chat.findViewById(android.R.id.list)).getCount() == 1);
		send(chat, "And a second line");
		assertEquals(2, ((ListView) chat.findViewById(android.R.id.list)).getCount());
		back(screen);
		// Back on the list, the new conversation's row carries the latest message, and no row
		// still shows the first one.
		TestHost.waitFor("listed", () -> withLast(convs, "And a second line") != null);
		assertNull(withLast(convs, "A new chat, Frank"));

		// The invited friend, once signed in, sees the invites button after the invitation loads;
		// the one invite names the sender.
		ConversationsActivity frank = conversations(TestHost.signIn("frank", "Frank-pw-6").get()).get();
		final View invites = frank.findViewById(R.id.get_invites_btn);
		TestHost.waitFor("invites button", () -> invites.getVisibility() == View.VISIBLE);
		invites.performClick();
		ListView rows = (ListView) TestHost.next(frank).findViewById(R.id.invitesList);
		assertEquals(1, rows.getCount());
		assertTrue(TestHost.screenText(rows).contains("Alice Martin"));
	}

	/** Accepting joins the conversation, refusing drops it; the screen closes with the last invite. */
	@Test
	public void invitesAcceptedOrRefused() throws Exception {
		ActivityController<ConversationsActivity> screen = conversations(TestHost.signIn("alice", "Alice-pw-1").get());
		ConversationsActivity convs = screen.get();
		final View button = convs.findViewById(R.id.get_invites_btn);
		TestHost.waitFor("invites button", () -> button.getVisibility() == View.VISIBLE);
		// Conversation 9003 is absent before its invitation is accepted.
		assertEquals(-1, position(convs, "9003"));
		button.performClick();
		Activity invites = TestHost.next(convs);
		final ListView rows = (ListView) invites.findViewById(R.id.invitesList);
		TestHost.waitFor("rows", () -> rows.getChildCount() == 2);
		for (String from : new String[] { "Bob Nguyen", "Dan Kim" }) {
			// One invite is accepted and the other refused; after each click the test waits until
			// that sender's row is gone.
			for (int i = 0; i < rows.getChildCount(); i++)
				if (TestHost.screenText(rows.getChildAt(i)).contains(from))
					rows.getChildAt(i).findViewById(from.equals("Bob Nguyen") ? R.id.btn_accept : R.id.btn_refuse).performClick();
			TestHost.waitFor("row gone", () -> !TestHost.screenText(rows).contains(from));
		}
		assertTrue(invites.isFinishing());

		back(screen);
		// Back on the list, the accepted 9003 shows its members, the refused 9004 is missing, and
		// the invites button is hidden because none remain.
		TestHost.waitFor("accepted conversation", () -> position(convs, "9003") >= 0);
		assertEquals("Bob Nguyen, Carla Diaz", names(convs, "9003"));
		assertEquals(-1, position(convs, "9004"));
		assertEquals(View.GONE, button.getVisibility());
		// Started without invitations, the screen closes.
		assertTrue(Robolectric.buildActivity(InvitesActivity.class).setup().get().isFinishing());
	}
}
