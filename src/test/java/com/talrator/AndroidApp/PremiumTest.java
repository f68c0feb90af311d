package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import api.ApiManager;
import api.ApiResults;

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

	private static void press(int which) {
		Button button = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The VIP end date the server holds for the user. */
	private static String serverVip(Activity a, String id) throws Exception {
		return ApiResults.getTable(SettingsTest.reply(cb -> ApiManager.GetUserBasicInfo(a, cb, id))).get(0)
				.getAsJsonObject().get("VIP_UNTIL").getAsString();
	}

	private static void assertVipUntilServersDate(Activity settings, String id) throws Exception {
		TestHost.waitFor("the VIP date", () -> User.getInstance().isUserVip());
		String date = serverVip(settings, id);
		assertEquals(date, User.getInstance().getVip());
		assertEquals(settings.getString(R.string.vip_until) + " " + date.split(" ")[0], premium(settings).getText().toString());
		assertFalse(premium(settings).isClickable());
		assertEquals(settings.getString(R.string.vip_confirmation), ShadowToast.getTextOfLatestToast());
		assertEquals(date, settings.getSharedPreferences("com.talrator.AndroidApp", 0).getString("vip", null));
	}

	private static void pick(String... facebookIds) {
		ReflectionHelpers.setStaticField(WebDialog.class, "picked", facebookIds);
	}

	@Test
	public void facebookUserInvitesFiveFriendsFromThePremiumPopupAndIsVipUntilTheServersDate() throws Exception {
		Activity home = SettingsTest.home("1009", "tok-1009-4a6e0c3b", "facebook", "100000000000105", "Jon");
		SettingsActivity.becomePremiumPopup(home);
		SettingsTest.yes();
		Activity settings = TestHost.next(home);
		assertTrue(settings instanceof SettingsActivity);
		assertEquals(settings.getString(R.string.settings_premium_msg), premium(settings).getText().toString());

		// The popup opened the premium choice at once: pay or invite friends.
		pick("100000000000031", "100000000000072", "100000000000083", "100000000000094", "100000000000116");
		press(DialogInterface.BUTTON_POSITIVE);
		assertVipUntilServersDate(settings, "1009");
	}

	@Test
	public void fewerThanFiveInvitedFriendsEarnNothing() throws Exception {
		Activity settings = SettingsTest.settings(
				SettingsTest.home("1007", "tok-1007-9c1e7a64", "facebook", "100000000000072", "Hugo"));
		String before = serverVip(settings, "1007");
		pick("100000000000031", "100000000000083", "100000000000094", "100000000000105");
		settings.findViewById(R.id.pref_friends_button).performClick();
		TestHost.waitFor("the invite rule", () -> settings.getString(R.string.invite_rule).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(User.getInstance().isUserVip());
		assertEquals(before, serverVip(settings, "1007"));
		assertEquals(settings.getString(R.string.settings_premium_msg), premium(settings).getText().toString());
	}

	@Test
	public void payingStaysUnpaidUntilATestPaysBothStores() throws Exception {
		Activity settings = SettingsTest.settings(
				SettingsTest.home("1005", "tok-1005-e51f0d93", "twitter", "2900000051", "Eve"));
		String before = serverVip(settings, "1005");

		// Not a Facebook user: pay is offered, invite is not. Google Play answers nothing.
		premium(settings).performClick();
		assertEquals(View.GONE, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		press(DialogInterface.BUTTON_NEGATIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(User.getInstance().isUserVip());

		// Installed from Amazon: its store declines.
		settings.getPackageManager().setInstallerPackageName(settings.getPackageName(), "com.amazon.venezia");
		premium(settings).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(User.getInstance().isUserVip());
		assertEquals(settings.getString(R.string.settings_premium_msg), premium(settings).getText().toString());

		try {
			// The app's store paid, the server's check not: the server refuses.
			ReflectionHelpers.setStaticField(PurchasingService.class, "paid", true);
			premium(settings).performClick();
			press(DialogInterface.BUTTON_NEGATIVE);
			press(DialogInterface.BUTTON_POSITIVE);
			TestHost.waitFor("the server's refusal", () -> User.getInstance().getVip() != null);
			assertFalse(User.getInstance().isUserVip());
			assertEquals(before, serverVip(settings, "1005"));

			// Both paid: a year, stored as the server dates it.
			stubserver.Store.storePaid = true;
			premium(settings).performClick();
			press(DialogInterface.BUTTON_NEGATIVE);
			press(DialogInterface.BUTTON_POSITIVE);
			assertVipUntilServersDate(settings, "1005");
		} finally {
			stubserver.Store.storePaid = false;
			ReflectionHelpers.setStaticField(PurchasingService.class, "paid", false);
		}
	}
}
