/*
 * Runs the app's settings screen and its paid-membership flow. onCreate loads the preference XML
 * and layout, binds the Play billing service into mService and registers an Amazon purchasing
 * listener; onPostCreate then wires the screen's buttons and preferences. The premium button leads
 * to a dialog that offers either a Facebook friends invite or a paid plan. Paid plans go through
 * Play, whose result returns to onActivityResult, or through Amazon, whose result arrives in
 * onPurchaseResponse. Every route then reports to ApiManager with a setPremiumUser callback, which
 * updates the User singleton and redraws the premium button, so context and premium must be set
 * before any of these callbacks run.
 */
package com.talrator.AndroidApp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import api.ApiManager;
import api.DownloadFileFromLink;
import api.NetworkHelper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import db.DatabaseHelper;
import db.DatabaseManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import utils.User;
import utils.Utils;

/**
 * Implements OnSharedPreferenceChangeListener so that list preference summaries follow saved
 * values; the listener is only registered between onStart and onStop.
 */
public class SettingsActivity extends PreferenceActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener {
 
	/**
	 * Because this is false, isSimplePreferences depends only on the SDK level and the screen
	 * size.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = false;
    /**
     * Play billing binder: set in onServiceConnected and reset to null on disconnect. It stays
     * null until the bind from onCreate connects, and the googleBuy methods catch the
     * NullPointerException that a null value causes.
     */
    IInAppBillingService mService;
    /**
     * Taken from the "premium" intent extra in onCreate. When it is true and the user is not VIP,
     * setUiForPremiumUser clicks the premium button by itself. Nothing clears it, so every later
     * non-VIP refresh does this again.
     */
    private boolean premium_open;
    /**
     * Found in onPostCreate; setUiForPremiumUser and the setPremiumUser callback both use it, so
     * neither may run before that assignment.
     */
    private Button premium;
    /**
     * Set to this in onPostCreate before setUiForPremiumUser runs; the dialog builders and the VIP
     * confirmation toast use it.
     */
    private Context context;
    
	@Override
	protected void onStart() {
        super.onStart();
        // Registered on the preference screen's own SharedPreferences, so writes to the private
        // "com.talrator.AndroidApp" file do not reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Runs on every return to the screen: sends a "Settings" screen view, then asks Amazon for
	 * user and product data, whose answers arrive asynchronously in amazonPurchasingListener.
	 */
	public void onResume() {
		super.onResume();
		
		Tracker mTracker = ((MyApplication) getApplication()).getTracker(
				MyApplication.TrackerName.APP_TRACKER);
		mTracker.setScreenName("Settings");
		mTracker.send(new HitBuilders.AppViewBuilder().build());
		// Sends queued hits now instead of waiting for the next scheduled dispatch.
		GoogleAnalytics.getInstance(this.getApplication())
				.dispatchLocalHits();
		Log.v("Analytics", "Sending Screen " + "Settings");
		
        PurchasingService.getUserData();
        Set<String> productSkus = new HashSet<String>();
        productSkus.add("com.amazon.example.iap.subscription");
        // The product data response is only logged; purchases use their own SKUs in amazonBuyMonth
        // and amazonBuyYear.
        PurchasingService.getProductData(productSkus);
	}
	
	/**
	 * Opens a Facebook session that may show the login UI, and only when the network is reachable;
	 * without a network it shows a toast and stops. Once the session callback reports an open
	 * session it continues to sendRequestDialog, and any other state shows the login error toast.
	 */
	private void renewFB()
	{
		Boolean hasConnection = NetworkHelper.isInternetAvailable(this);
		if (!hasConnection)
		{
			String internet_error = getResources().getString(R.string.default_internet_error);
			Toast.makeText(this, internet_error, Toast.LENGTH_LONG).show();
		}
		else
		Session.openActiveSession(this, true, new Session.StatusCallback() {
	          @Override
	          public void call(Session session, SessionState state, Exception exception) {
	              // callback when session changes state
	              if(session.isOpened())
	              {
	            	  sendRequestDialog();
	              }
	              else
	            	  Toast.makeText(getApplication(),
	      					getApplicationContext().getResources().getString(R.string.settings_login_facebook_error),
	      					Toast.LENGTH_SHORT).show();
	          }
	       });
	}    
	
	
	/**
	 * Shows the Facebook friend request dialog when an open session exists and otherwise hands off
	 * to renewFB. Its completion handler turns a request to at least five friends into a VIP
	 * invite call.
	 */
	private void sendRequestDialog() {
	    Bundle params = new Bundle();
	    // Text sent with every friend request.
	    params.putString("message", "Learn how to make your Android apps social");
	   
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened())
		{
			WebDialog requestsDialog = (
		            new WebDialog.RequestsDialogBuilder(this,
		                    Session.getActiveSession(),
		                    params))
		                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
		
		                    @Override
		                    public void onComplete(Bundle values,
		                        FacebookException error) {
		                        // Any error, cancellation included, ends here without a message to
		                        // the user.
		                        if (error != null) {
		                            if (error instanceof FacebookOperationCanceledException) {
		                            }
		                        } else {
		                            // The invite counts only when a fifth recipient exists, which
		                            // is key "to[4]". For example, inviting three friends fills
		                            // to[0] to to[2], so to[4] is null and the invite_rule toast
		                            // appears.
		                            final int nbrRequired = 5;
		                        	final int nbr = nbrRequired - 1;
		                            final String requestId = values.getString("request");
		                            final String fifthMember = values.getString("to["+nbr+"]");
		                            Log.v("facebook request", values.toString());
		                            if (fifthMember != null)
		                            {
			                            // Joins recipient ids with commas and no trailing comma,
			                            // for example "a,b,c,d,e".
			                            boolean first = true;
			                            String inviteId = "";
		                            	// Only the first five recipients are sent even if more
		                            	// were selected; with seven friends, to[5] and to[6] are
		                            	// dropped.
		                            	for (int i = 0; i < nbrRequired;i++)
		                            	{
		                            		if (!first)
			                                    inviteId += ",";
		                                    inviteId += values.getString("to["+i+"]");
		                                    first = false;
		                            	}
		                            	Log.v("facebook request", requestId);
		                            	Tracker mTracker = ((MyApplication) getApplication()).getTracker(
												MyApplication.TrackerName.APP_TRACKER);
										mTracker.send(new HitBuilders.EventBuilder()
												.setCategory("NewVIP")
												.setAction("Friends")
												.setLabel(User.getInstance().getId())
												.setValue(1L)
												.build());
										GoogleAnalytics.getInstance(SettingsActivity.this).dispatchLocalHits();
										// The server decides the VIP status; setPremiumUser
										// applies its JSON reply and redraws the button.
										ApiManager.VipFriendsInvite(SettingsActivity.this, new setPremiumUser(),
												User.getInstance(),
												inviteId);
		                            }
		                            else
		        						Toast.makeText(getApplicationContext(),
		        								getResources().getString(R.string.invite_rule),
		        								Toast.LENGTH_LONG).show();
		                        }
		                    }
		
		                })
		                .build();
		        requestsDialog.show();
		}
		else
			renewFB();
	}
	
	/**
	 * Maps a stored cache size in megabytes, as a string, to its label, for example "1000" to "1
	 * Go". Both "-1" and "1" map to "Unlimited". Any other value, such as "2000", gives an empty
	 * summary, and a null argument throws at equals.
	 */
	private String getSummaryFromStr(String stringValue) {
		// Set the summary to reflect the new value.
		String summary = "";
		if (stringValue.equals("256"))
			summary = "256 Mo";
		else if (stringValue.equals("512"))
			summary = "512 Mo";
		else if (stringValue.equals("1000"))
			summary = "1 Go";
		else if (stringValue.equals("3000"))
			summary = "3 Go";
		else if (stringValue.equals("5000"))
			summary = "5 Go";
		else if (stringValue.equals("-1"))
	        summary = "Unlimited";
		else if (stringValue.equals("1"))
	        summary = "Unlimited";
		
		return summary;
	}
	
	/**
	 * Static so any screen can offer membership when credits run out. The dialog cannot be
	 * cancelled by back or outside taps. Yes reopens this activity with "premium"=true, which
	 * makes it click the premium button automatically; No only dismisses.
	 */
	public static void creditPremiumPopup(final Context ctx)
	{
		AlertDialog.Builder mustLoginDialog = new AlertDialog.Builder(ctx);
		mustLoginDialog.setMessage(ctx.getResources().getString(R.string.non_premium_credits))
				.setCancelable(false)
				.setPositiveButton(ctx.getResources().getString(R.string.button_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
						        Intent intent = new Intent(ctx, SettingsActivity.class);
						        intent.putExtra("premium", true);
						        ctx.startActivity(intent);}})
				.setNegativeButton(ctx.getResources().getString(R.string.button_negative),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
							}
						}).setTitle(ctx.getResources().getString(R.string.settings_premium_msg)).setIcon(R.drawable.vip_icon).create()
				.show();
	}
	
	/**
	 * Same flow as creditPremiumPopup, with the non_premium message instead of
	 * non_premium_credits.
	 */
	public static void becomePremiumPopup(final Context ctx)
	{
		AlertDialog.Builder mustLoginDialog = new AlertDialog.Builder(ctx);
		mustLoginDialog.setMessage(ctx.getResources().getString(R.string.non_premium))
				.setCancelable(false)
				.setPositiveButton(ctx.getResources().getString(R.string.button_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
						        Intent intent = new Intent(ctx, SettingsActivity.class);
						        intent.putExtra("premium", true);
						        ctx.startActivity(intent);}})
				.setNegativeButton(ctx.getResources().getString(R.string.button_negative),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
							}
						}).setTitle(ctx.getResources().getString(R.string.settings_premium_msg)).setIcon(R.drawable.vip_icon).create()
				.show();
	}
	
	
	/**
	 * Yes sends the user to MainActivity; No only dismisses.
	 */
	private void mustBeLogged()
	{
		AlertDialog.Builder mustLoginDialog = new AlertDialog.Builder(SettingsActivity.this);
		mustLoginDialog.setMessage(getResources().getString(R.string.yz_must_connect))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.button_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
						        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
						        startActivity(intent);
							}
						})
				.setNegativeButton(getResources().getString(R.string.button_negative),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
							}
						}).create()
				.show();
	}
	
	/**
	 * A VIP user sees the expiry text on a white button that ignores clicks. Anyone else gets a
	 * click handler that checks the login and offers the invite-or-pay dialog. This runs once from
	 * onPostCreate and again after each server reply through setPremiumUser.
	 */
	private void setUiForPremiumUser()
	{
        if (User.getInstance().isUserVip())
        {
            premium.setText(getResources().getText(R.string.vip_until) + " " + User.getInstance().getVipText());
            premium.setBackgroundResource(R.color.white);
            premium.setClickable(false);
        }
        else
        {

	        premium.setClickable(true);
	        premium.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The login is checked at click time, so logging out elsewhere takes effect
					// without rebuilding the listener.
					if (User.getInstance().isConnected())
					 {	
						// Positive means invite friends and is added only for Facebook users;
						// negative means pay and leads to the plan choice in inAppPurchase.
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        switch (which){
						        case DialogInterface.BUTTON_POSITIVE:
						        {
						        	// Checks the provider again at click time because this
						        	// listener handles both buttons.
						        	if (User.getInstance() != null &&
						        		User.getInstance().isConnected() &&
						        		User.getInstance().getProvider() != null &&
						        		User.getInstance().getProvider().contentEquals("facebook"))
						        	{
						        		
						        		// With no session at all, renewFB opens one; otherwise
						        		// sendRequestDialog runs, and it falls back to renewFB if
						        		// that session is not open.
						        		if (Session.getActiveSession() == null)
						           		 	renewFB();
						        		else
						        			sendRequestDialog();
						        	}
						        	else
							        	Toast.makeText(getApplication(),
												getApplicationContext().getResources().getString(R.string.settings_login_facebook),
												Toast.LENGTH_SHORT).show();
						        } break;

						        case DialogInterface.BUTTON_NEGATIVE:
						         inAppPurchase();
						         break;
						        }
						    }
						};
		
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// Skips the dialog when the activity is closing, because a dialog cannot
						// be shown in a window that is going away.
						if (!isFinishing())
						{
							builder.setTitle(getApplicationContext().getResources().getString(R.string.settings_premium_msg))
							.setIcon(R.drawable.vip_icon)
							.setNegativeButton(getApplicationContext().getResources().getString(R.string.settings_premium_button_pay), dialogClickListener);
							// Users who are not on Facebook see only the pay button.
							if (User.getInstance() != null &&
										        		User.getInstance().isConnected() &&
										        		User.getInstance().getProvider() != null &&
										        		User.getInstance().getProvider().contentEquals("facebook"))
										        	{
								builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.settings_premium_button_invite_friends), dialogClickListener);
										        	}
							builder.show();
						}
					}
					else
						mustBeLogged();
				}
			});
	        //if the user has click on a premium button from an activity
			if (premium_open)
				premium.performClick();
        }
	}
	
	   /**
	    * Handles the Play purchase flow started by googleBuyMonth or googleBuyYear, which both use
	    * request code 1001. On RESULT_OK it reads productId, orderId and purchaseToken from the
	    * purchase JSON, records a NewVIP/Subscription event and sends the purchase to the server.
	    * Other result codes do nothing.
	    */
	   @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    if (requestCode == 1001) {           
		        // Read before the try, so a null data intent throws here and not inside the
		        // handled block.
		        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		        if (resultCode == RESULT_OK) {
		            try {
		                // Expects an object such as
		                // {"productId":"vip_unlimited","orderId":"...","purchaseToken":"..."};
		                // getString throws JSONException when a key is missing.
		                JSONObject jo = new JSONObject(purchaseData);
		                String productId = jo.getString("productId");
		                String orderId = jo.getString("orderId");
		                String purchaseToken = jo.getString("purchaseToken");
			    		Tracker mTracker = ((MyApplication) getApplication()).getTracker(
								MyApplication.TrackerName.APP_TRACKER);
						mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("NewVIP")
								.setAction("Subscription")
								.setLabel(User.getInstance().getId())
								.setValue(1L)
								.build());
						GoogleAnalytics.getInstance(this).dispatchLocalHits();
		                // setPremiumUser receives the server's JSON and sets the VIP state from
		                // it.
		                ApiManager.VipSubscription(this, new setPremiumUser(),
		                		User.getInstance(),
		                		orderId,
		                		productId,
		                		purchaseToken);
		            }
		            catch (JSONException e) {
		                Log.v("IAP", "Failed to parse purchase data.");
		                e.printStackTrace();
		            }
		            catch (NullPointerException  e)
		            {}
		        }
		    } 
		}
	   
	    /**
	     * Asks the billing service (API version 3) for a buy intent for the "vip_unlimited"
	     * subscription, with the user id as developer payload, then launches it under code 1001 so
	     * the result arrives in onActivityResult. If the service is not connected yet, the
	     * NullPointerException is only printed and the user sees nothing.
	     */
	    private void googleBuyMonth()
	    {
	    	Log.d("Purchase", "Purchase month on playstore");
	       	try {
	       		Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "vip_unlimited", "subs", User.getInstance().getId());
	       	    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	       	    startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	       	} catch (RemoteException e) {
	       		e.printStackTrace();
	       	} catch (IntentSender.SendIntentException e) {
	       		e.printStackTrace();
	       	} catch (NullPointerException  e)
	       	{
	       		e.printStackTrace();
	       	}
	    }
	    
	    /**
	     * Same as googleBuyMonth, but for the "vip_unlimited_year" SKU.
	     */
	    private void googleBuyYear()
	    {
	    	Log.d("Purchase", "Purchase year on playstore");
	       	try {
	       		Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "vip_unlimited_year", "subs", User.getInstance().getId());
	       	    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	       	    startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	       	} catch (RemoteException e) {
	       		e.printStackTrace();
	       	} catch (IntentSender.SendIntentException e) {
	       		e.printStackTrace();
	       	} catch (NullPointerException  e)
	       	{
	       		e.printStackTrace();
	       	}
	    }
	    
	    /**
	     * The result comes back asynchronously in amazonPurchasingListener.onPurchaseResponse.
	     */
	    private void amazonBuyMonth()
	    {
	    	Log.d("Purchase", "Purchase month on amazon");
	        PurchasingService.purchase("amazon_vip_unlimited_1month");
	    }
	    
	    private void amazonBuyYear()
	    {
	    	Log.d("Purchase", "Purchase year on amazon");
	        PurchasingService.purchase("amazon_vip_unlimited_1year");
	    }
	    
	    /**
	     * Positive buys the year plan and negative buys the month plan. The store is picked when
	     * the button is pressed, using Utils.isAppOnTheAmazonStore.
	     */
	    private void inAppPurchase()
	    {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	if (Utils.isAppOnTheAmazonStore(context))
			        		amazonBuyYear();
			        	else
			        		googleBuyYear();
			        	break;

			        case DialogInterface.BUTTON_NEGATIVE:
			        	if (Utils.isAppOnTheAmazonStore(context))
			        		amazonBuyMonth();
			        	else
			        		googleBuyMonth();
			        	break;
			        }
			    }
			};
	
			if (!isFinishing())
			{
				builder.setTitle(getApplicationContext().getResources().getString(R.string.settings_premium_second_button_title))
				.setIcon(R.drawable.vip_icon)
				.setNegativeButton(getApplicationContext().getResources().getString(R.string.settings_premium_second_button_one_month), dialogClickListener);
				builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.settings_premium_second_button_one_year), dialogClickListener);
				builder.show();
			}
	    }
	    
	    /**
	     * Keeps mService in step with the binding, so the purchase methods and onDestroy can test
	     * it for null.
	     */
	    ServiceConnection mServiceConn = new ServiceConnection() {
	        @Override
	        public void onServiceDisconnected(ComponentName name) {
	           mService = null;
	        }
	        
	        @Override
	        public void onServiceConnected(ComponentName name, 
	           IBinder service) {
	           mService = IInAppBillingService.Stub.asInterface(service);
	        }
	     };
	     
		/**
		 * Adds nothing to PreferenceFragment and loads no preferences of its own.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public static class GeneralPreferenceFragment extends PreferenceFragment {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
			}
		}
		
		/**
		 * Finishes directly, without the RESULT_FIRST_USER that the home button sets.
		 */
		public void onBackPressed() {
			finish();
	     }
		
		/**
		 * Runs after onCreate has set the layout and loaded the preferences, so both findViewById
		 * and findPreference can find their targets here.
		 */
		@Override
		protected void onPostCreate(Bundle savedInstanceState) {
			super.onPostCreate(savedInstanceState);
			setupSimplePreferencesScreen();
			
			Button button = (Button) findViewById(R.id.pref_cache_clear_button);
			button.setOnClickListener(new Button.OnClickListener() {
			    public void onClick(View v) {
			      // Clears only the cached data; offline songs are handled by the separate button
			      // below.
			      DatabaseHelper db = DatabaseManager.getInstance(getApplicationContext()).getHelper();
			      db.clearCache();
			      String settings_cache = getResources().getString(R.string.settings_cache);
			      Toast.makeText(SettingsActivity.this, settings_cache, Toast.LENGTH_LONG).show();
			    }
			  });

			// Must be assigned before setUiForPremiumUser, because an automatic premium click
			// builds a dialog with this context.
			context = this;
			final SettingsActivity activity = this;
			button = (Button) findViewById(R.id.pref_songs_clear_button);
			button.setOnClickListener(new Button.OnClickListener() {
			    public void onClick(View v) {

			        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                switch (which){
			                case DialogInterface.BUTTON_POSITIVE:
			                	DatabaseHelper db = DatabaseManager.getInstance(getApplicationContext()).getHelper();
			  			      	db.clearOfflineSongs();
			  			      	// Clears the database records and the downloaded files together,
			  			      	// so the two stay consistent.
			  			      	DownloadFileFromLink.clearOfflineSongs();
			  			      	String settings_remove = getResources().getString(R.string.settings_remove_songs);
			  			      	Toast.makeText(SettingsActivity.this, settings_remove, Toast.LENGTH_LONG).show();
			                    break;

			                case DialogInterface.BUTTON_NEGATIVE:
			                    //No button clicked
			                    break;
			                }
			            }
			        };

			        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			        builder.setMessage(getApplicationContext().getResources().getString(R.string.alert_clear)).setPositiveButton(getApplicationContext().getResources().getString(R.string.button_positive), dialogClickListener)
			            .setNegativeButton(getApplicationContext().getResources().getString(R.string.button_negative), dialogClickListener).show();

			    }
			  });
			
			//invite friends/pub
			Button invite = (Button) findViewById(R.id.pref_friends_button);
			// Any exception during the invite is caught. The user sees a generic error toast, and
			// the stack trace goes to Crashlytics.
			invite.setOnClickListener(new Button.OnClickListener() {
			    public void onClick(View v) {
			    	try
			    	{
					    if (User.getInstance().isConnected() && 
					    	User.getInstance().getProvider() != null &&
					    	User.getInstance().getProvider().contentEquals("facebook"))
					    {
							if (Session.getActiveSession() == null)
				           		renewFB();
				        	else
								sendRequestDialog();
					    }
					    else
				        	Toast.makeText(getApplication(),
									getApplicationContext().getResources().getString(R.string.settings_login_facebook),
									Toast.LENGTH_SHORT).show();
			    	}
			    	catch (Exception e)
			    	{
		 				Toast.makeText(SettingsActivity.this,
		 						getApplicationContext().getResources().getString(R.string.default_error),
		 						Toast.LENGTH_SHORT).show();
		 				// Writes the stack trace into a string so Crashlytics can log it as text.
		 				StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							e.printStackTrace(pw);
		        		Crashlytics.log(Log.ERROR, "Error invite friends ", sw.toString());
			    	}
					    
			    }
			  });

			//premium
			premium = (Button) findViewById(R.id.pref_premium_button);
			// Placed after premium and context are assigned, because it may call performClick
			// right away.
			setUiForPremiumUser();

			//change user or log in
			Preference buttonLogout = findPreference("logout_button");
			// Logged-in case: disconnects the user and returns to MainActivity, whose CLEAR_TOP
			// flag clears the activities above it. The block at the end replaces this listener
			// when nobody is logged in.
			buttonLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
	      			String settings_loggingout = SettingsActivity.this.getResources().getString(R.string.settings_logout);
	      			Toast.makeText(SettingsActivity.this, settings_loggingout, Toast.LENGTH_LONG).show();
	          		User.getInstance().disconnect(SettingsActivity.this);
					Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        SettingsActivity.this.startActivity(intent);
					return true;
				}
			});

			//change cache size
			Preference cacheSize = findPreference("cache_list");
			// The cache size is stored as an int in the private file. With no stored value the
			// default 512 gives the summary "512 Mo".
			final SharedPreferences prefs = getSharedPreferences("com.talrator.AndroidApp", MODE_PRIVATE);
			int cacheMax = prefs.getInt("cache_size", 512);
			cacheSize.setSummary(getSummaryFromStr("" + cacheMax));
			cacheSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object stringValue) {
		            // Set the summary to reflect the new value.
					String summary = getSummaryFromStr((String) stringValue);
		            preference.setSummary(summary);
		            
		    		// Falls back to -1 when the value is not an integer; -1 is also shown as
		    		// "Unlimited".
		    		int result = -1;
		            try
		            {
		            	result = Integer.parseInt((String) stringValue);
		            }
		            catch (NumberFormatException e) {
		            	
		            }
		            // The int goes into the private "com.talrator.AndroidApp" file, separate from
		            // the default preferences the ListPreference itself writes to.
		            prefs.edit().putInt("cache_size", result).commit();
		            // Returning true lets the ListPreference save its own string copy, which then
		            // triggers onSharedPreferenceChanged and replaces this summary with the entry
		            // label.
		            return true;
				}
			});
			// Copies the switch state into "mode_private" in the private file. A value that is not
			// a Boolean returns false, so the change is rejected and nothing is written.
			SwitchPreference modePrivate = (SwitchPreference) findPreference("pref_private_mode");
			modePrivate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				    SharedPreferences prefs = getSharedPreferences("com.talrator.AndroidApp", MODE_PRIVATE);
					 if (newValue instanceof Boolean) {
				          boolean enabled = (Boolean) newValue;
					      prefs.edit().putBoolean("mode_private", enabled).commit();
				          return true;
				     }
				     return false;
				 }
			});
			
			// With no user logged in, private mode cannot be changed and the logout entry becomes
			// a login entry whose listener replaces the logout one.
			boolean usrConnected = User.getInstance().isConnected();
			if (!usrConnected)
			{
				modePrivate.setEnabled(false);
				buttonLogout.setTitle(getResources().getString(R.string.settings_login));
				buttonLogout.setSummary(getResources().getString(R.string.settings_login_button));
				buttonLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
			        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	SettingsActivity.this.startActivity(intent);
						return false;
					}
				});
			}
		}

		/**
		 * Order matters: the preferences and layout are loaded before onPostCreate looks them up.
		 * premium_open is read here before setUiForPremiumUser uses it. The billing bind starts
		 * here, but mService is only set once onServiceConnected runs later.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			setContentView(R.layout.settings);
			premium_open = getIntent().getBooleanExtra("premium", false);
		    Intent serviceIntent = 
		            new Intent("com.android.vending.billing.InAppBillingService.BIND");
		        // Makes the bind intent explicit, as bindService requires on Android 5.0 and
		        // later.
		        serviceIntent.setPackage("com.android.vending");
		        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		        
		        // Registered with the application context, so the listener's lifetime is not tied
		        // to this activity instance.
		        PurchasingService.registerListener(this.getApplicationContext(), new amazonPurchasingListener());
		}
		
		@Override
		public void onDestroy() {
		    super.onDestroy();
		    // Unbinds only while a connection is recorded; after onServiceDisconnected sets
		    // mService to null, this step is skipped.
		    if (mService != null) {
		        unbindService(mServiceConn);
		    }
		}

	/**
	 * Keys that have no preference on this screen return null, fail the instanceof test and are
	 * ignored. For list preferences the summary becomes the chosen entry's label, not the raw
	 * value.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key)
	{
	      Preference pref = findPreference(key);
	      
	      Log.v("result", key);
	      if (pref instanceof ListPreference) {
	          ListPreference listPref = (ListPreference) pref;
	          pref.setSummary(listPref.getEntry());
	      }
	}

	/**
	 * The home/up button finishes with RESULT_FIRST_USER; every other menu item returns false and
	 * is left to other handlers.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
	            	// The back key finishes without setting a result.
	            	setResult(RESULT_FIRST_USER, new Intent());
	            	finish();
	    	    return true;
		}
		return false;
	}

	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this)) {
			return;
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// Since isSimplePreferences is true on any screen that is not xlarge, this is true only on
		// xlarge screens running Honeycomb or later.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	private static boolean isXLargeTablet(Context context) {
		// The mask keeps only the screen-size bits, so other layout flags do not affect the
		// comparison.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * True on pre-Honeycomb devices or on screens that are not xlarge.
	 */
	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
	}

	/**
	 * Accepts every change by returning true, and changes no summary.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			return true;
		}
	};

	/**
	 * Attaches the shared listener and calls it once with the current stored string, or "" when
	 * the key is unset, so it also sees the initial value.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}
	
	/**
	 * The shared callback for the friends invite, Play and Amazon server calls. It stores the VIP
	 * state parsed from the reply, saves the user locally, redraws the premium button and confirms
	 * with a toast only when the user is now VIP.
	 */
	public class setPremiumUser implements ApiManager.OnResultCallback {

		@Override
		public void OnResult(String json) {
			try {
				User usr = User.getInstance();
				usr.setVip(json);
				User.saveUserToLocalPrefs(SettingsActivity.this, usr.getId());
				setUiForPremiumUser();
				if (User.getInstance().isUserVip())
					Toast.makeText(context, context.getString(R.string.vip_confirmation), Toast.LENGTH_SHORT).show();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Receives the asynchronous Amazon responses: user and product data requested in onResume, and
	 * purchases started by amazonBuyMonth and amazonBuyYear.
	 */
	private class amazonPurchasingListener implements PurchasingListener{

        private String currentUserId = null;
        private String currentMarketplace = null;

        @Override
        public void onUserDataResponse(UserDataResponse response) {
        	Log.d("iap", "on user data response");
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                // Only a successful response updates these fields; FAILED and NOT_SUPPORTED keep
                // the previous values, which start as null.
                case SUCCESSFUL:
                    currentUserId = response.getUserData().getUserId();
                    currentMarketplace = response.getUserData().getMarketplace();
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                break;
            }
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
        	Log.d("iap", "on product data response");
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
            	case SUCCESSFUL:
                    // Only logs; unavailable SKUs are not removed from the purchase dialog.
                    for (String s : response.getUnavailableSkus()) {
                        Log.v("Amazon IAP", "Unavailable SKU:" + s);
                    }
                    final Map<String, Product> products = response.getProductData();
                    for (String key : products.keySet()) {
                        Product product = products.get(key);
                        Log.v("Amazon IAP", String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));
                    }break;
                // Logs and then falls through to the shared break of NOT_SUPPORTED.
                case FAILED:
                    Log.v("Amazon IAP", "ProductDataRequestStatus: FAILED");
                case NOT_SUPPORTED:
                break;
            }
        }

        /**
         * Acts only on SUCCESSFUL responses whose receipt is not canceled. It records the
         * subscription event, sends the receipt id, SKU and Amazon user id to the server, then
         * marks the receipt FULFILLED. Every other status is ignored.
         */
        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
        	Log.d("iap", "on purchase response");
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    final Receipt receipt = response.getReceipt();
                    if (!receipt.isCanceled())
                    {
                    	Tracker mTracker = ((MyApplication) getApplication()).getTracker(
        								MyApplication.TrackerName.APP_TRACKER);
    					mTracker.send(new HitBuilders.EventBuilder()
    							.setCategory("NewVIP")
    							.setAction("Subscription")
    							.setLabel(User.getInstance().getId())
    							.setValue(1L)
    							.build());
    					GoogleAnalytics.getInstance(SettingsActivity.this).dispatchLocalHits();
                    	ApiManager.VipSubscriptionAmazon(SettingsActivity.this, new setPremiumUser(),
    	                		User.getInstance(),
    	                		receipt.getReceiptId(),
    	                		receipt.getSku(),
    	                		response.getUserData().getUserId());
                    	// Fulfillment is reported as soon as the server call has been issued,
                    	// without waiting for the setPremiumUser reply.
                    	PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    }
                    break;
                case FAILED:
                case INVALID_SKU:
                case NOT_SUPPORTED:
                case PENDING:
                default:
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        }
    }
}
