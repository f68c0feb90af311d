/*
 * Covers how the settings screen offers and grants VIP: the premium popup, Facebook invites, and
 * purchases through Google Play or Amazon. Each is checked against the VIP date the test server
 * holds. Friend picks are set through a static field on WebDialog, and store outcomes through
 * static flags on PurchasingService and stubserver.Store. The Amazon test resets both flags in
 * finally, so later tests start unpaid. assertVipUntilServersDate is the shared success check: the
 * user, the button, the toast and the stored preference must all match the server's date.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.amazon.device.iap.PurchasingService;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import utils.User;

/** Premium: VIP shown or offered; pay through the store the app came from; invite five friends. */
@RunWith(TestHost.Runner.class)
public class PremiumTest {

	private static Button premium(Activity settings) {
		return (Button) settings.findViewById(R.id.pref_premium_button);
	}

	/** The VIP end date the server holds for the user. */
	private static String serverVip(String id) throws Exception {
		// Reads VIP_UNTIL from the user's basic info as a string, so it can be compared exactly
		// with what the app stores.
		return TestHost.basicInfo(id).get("VIP_UNTIL").getAsString();
	}

	private static void assertVipUntilServersDate(Activity settings, String id) throws Exception {
		// The VIP grant arrives asynchronously; without this wait the following checks would read
		// the old state.
		TestHost.waitFor("the VIP date", () -> User.getInstance().isUserVip());
		String date = serverVip(id);
		assertEquals(date, User.getInstance().getVip());
		// split(" ")[0] keeps the text before the first space, so the button shows the date
		// without any time part the server adds.
		assertEquals(settings.getString(R.string.vip_until) + " " + date.split(" ")[0], premium(settings).getText().toString());
		// A VIP's button is not clickable, so the offer cannot be opened again.
		assertFalse(premium(settings).isClickable());
		assertEquals(settings.getString(R.string.vip_confirmation), ShadowToast.getTextOfLatestToast());
		assertEquals(date, TestHost.prefs().getString("vip", null));
	}

	private static void pick(String... facebookIds) {
		// Sets WebDialog's static picked field to these ids, which the invite flow then reads as
		// the chosen friends.
		ReflectionHelpers.setStaticField(WebDialog.class, "picked", facebookIds);
	}

	@Test
	public void facebookUserInvitesFiveFriendsFromThePremiumPopupAndIsVipUntilTheServersDate() throws Exception {
		Activity home = SettingsTest.home("1009", "tok-1009-4a6e0c3b", "facebook", "100000000000105", "Jon");
		SettingsActivity.becomePremiumPopup(home);
		TestHost.yes();
		// Accepting the popup starts SettingsActivity; next returns the activity the home screen
		// started.
		Activity settings = TestHost.next(home);
		assertTrue(settings instanceof SettingsActivity);
		assertEquals(settings.getString(R.string.settings_premium_msg), premium(settings).getText().toString());

		// The popup opened the premium choice at once: pay or invite friends.
		pick("100000000000031", "100000000000072", "100000000000083", "100000000000094", "100000000000116");
		// Five ids meet the invite rule; the positive button sends the invitations.
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertVipUntilServersDate(settings, "1009");
	}

	@Test
	public void fewerThanFiveInvitedFriendsEarnNothing() throws Exception {
		Activity settings = SettingsTest.settings(
				SettingsTest.home("1007", "tok-1007-9c1e7a64", "facebook", "100000000000072", "Hugo"));
		String before = serverVip("1007");
		// Four ids, one short of five: only the invite_rule toast appears, and neither the user
		// nor the server date changes.
		pick("100000000000031", "100000000000083", "100000000000094", "100000000000105");
		settings.findViewById(R.id.pref_friends_button).performClick();
		TestHost.waitForToast(settings.getString(R.string.invite_rule));
		assertFalse(User.getInstance().isUserVip());
		assertEquals(before, serverVip("1007"));
		assertEquals(settings.getString(R.string.settings_premium_msg), premium(settings).getText().toString());
	}

	@Test
	public void googlePlayLeavesTheUserUnpaidUntilATestPaysIt() throws Exception {
		Activity settings = SettingsTest.settings(
				SettingsTest.home("1004", "tok-1004-d40b6c21", "google", "109000000000000000041", "Dan"));
		String before = serverVip("1004");

		// Not a Facebook user: pay is offered, invite is not. The unpaid store opens no purchase.
		premium(settings).performClick();
		// For a non-Facebook user the positive button, the invite choice, is hidden, leaving only
		// pay.
		assertEquals(View.GONE, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		TestHost.press(DialogInterface.BUTTON_NEGATIVE);
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		TestHost.settle();
		// No intent sender request means no purchase screen was launched, since the store is
		// unpaid.
		assertNull(shadowOf(settings).getLastIntentSenderRequest());
		assertFalse(User.getInstance().isUserVip());
		assertEquals(before, serverVip("1004"));

		// Paid: the store's screen hands the order back, and the server records a year.
		TestHost.buyVip(settings);
		assertVipUntilServersDate(settings, "1004");
	}

	@Test
	public void amazonStaysUnpaidUntilATestPaysBothStores() throws Exception {
		Activity settings = SettingsTest.settings(
				SettingsTest.home("1005", "tok-1005-e51f0d93", "twitter", "2900000051", "Eve"));
		String before = serverVip("1005");

		// Installed from Amazon: its store declines.
		settings.getPackageManager().setInstallerPackageName(settings.getPackageName(), "com.amazon.venezia");
		premium(settings).performClick();
		TestHost.press(DialogInterface.BUTTON_NEGATIVE);
		TestHost.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(User.getInstance().isUserVip());
		assertEquals(settings.getString(R.string.settings_premium_msg), premium(settings).getText().toString());

		try {
			// The app's store paid, the server's check not: the server refuses.
			ReflectionHelpers.setStaticField(PurchasingService.class, "paid", true);
			TestHost.payForAYear(settings);
			// The wait ends once the server's answer set a VIP value at all. The refused purchase
			// must still leave the user without VIP and the server date unchanged.
			TestHost.waitFor("the server's refusal", () -> User.getInstance().getVip() != null);
			assertFalse(User.getInstance().isUserVip());
			assertEquals(before, serverVip("1005"));

			// Both paid: a year, stored as the server dates it.
			stubserver.Store.storePaid = true;
			TestHost.payForAYear(settings);
			assertVipUntilServersDate(settings, "1005");
		} finally {
			// Reset in finally, so a failed assertion cannot leave the stores paid for the tests
			// that follow.
			stubserver.Store.storePaid = false;
			ReflectionHelpers.setStaticField(PurchasingService.class, "paid", false);
		}
	}
}
