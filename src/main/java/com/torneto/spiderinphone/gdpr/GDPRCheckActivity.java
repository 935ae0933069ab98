/*
 * Decides at app start whether to ask for GDPR consent, then hands off to LoadingActivity. Users
 * who bought ad removal skip straight on. Otherwise a country guess from the phone's network or
 * SIM is saved and MoPub is initialised. Whichever comes first, the SDK's ready callback or a
 * five-second fallback timer, picks between showing the consent dialog and recording that GDPR
 * does not apply. The consent answer and the country flag live in one private SharedPreferences
 * file, which the static helpers let other classes, such as the banner controller, read.
 */
package com.torneto.spiderinphone.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.torneto.spiderinphone.LoadingActivity;
import com.torneto.spiderinphone.R;
import com.torneto.spiderinphone.e.BillingManager;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GDPRCheckActivity extends Activity implements ConsentAnswerListener
{
	String[] loadingTexts;
	TextView loadingText;
	/**
	 * rotationTimer lives only between onStart and onStop; timeoutTimer exists only while MoPub is
	 * initialising and is cancelled once the SDK is ready or the activity is destroyed.
	 */
	Timer rotationTimer, timeoutTimer;
    /**
     * Starts as the country-list guess and is replaced by MoPub's own answer once the SDK knows
     * it.
     */
    boolean isGdprCountry = false;
    /**
     * Set by the fallback task, so a late SDK callback does not run the consent flow a second
     * time.
     */
    boolean timedOut = false;

    /**
     * Lowercase two-letter codes, matched exactly against the lowercase result of
     * getUserCountryCode.
     */
    private static final String[] gdprCountryCodes = new String[]{"at", "be", "bg", "hr", "cy", "cz", "dk", "ee"
            , "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb"};
    /**
     * Holds the most recently created dialog; each showConsentDialog call replaces it.
     */
    private static GdprConsentDialog consentDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gdprcheck);
        // With ads bought there is nothing to consent to; the return keeps the country check and
        // SDK setup below from running.
        if (BillingManager.wereAdsBought(this))
        {
            openLoadingActivity();
            finish();
            return;
        }
		loadingTexts = getResources().getStringArray(R.array.loading_txt);
		loadingText = (TextView) findViewById(R.id.txt_loading_gdpr);
		isGdprCountry = isInGdprCountryList();
        // The list-based guess is saved at once, so it is on record even if MoPub never reports
        // ready.
        saveIsGdprCountry(this, isGdprCountry);
        initMopubSdk();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Cancelling here keeps the fallback task from opening LoadingActivity after this screen
        // is gone.
        if (timeoutTimer != null) timeoutTimer.cancel();
        timeoutTimer = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A fresh Timer on every start, because onStop cancels the old one and a cancelled
		// java.util.Timer cannot schedule new tasks.
		rotationTimer = new Timer();
		rotationTimer.schedule(new CountryTextRotationTask(), 500L, 500L);
	}

    //back is blocked while the check is running
    @Override
    public void onBackPressed()
    {

    }

    @Override
	protected void onStop() {
		if (rotationTimer != null) rotationTimer.cancel();
		super.onStop();
	}
	
	class CountryTextRotationTask extends TimerTask
	{
		/**
		 * Starts at -1 so the first tick shows entry 0; with three texts the ticks show 0, 1, 2, 0
		 * and so on.
		 */
		private int currentIndex = -1;

		@Override
		public void run()
		{
			// TimerTask runs on the timer's own thread, so the TextView is only touched through
			// the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{
					currentIndex++;
					if (currentIndex > getActivity().loadingTexts.length - 1) currentIndex = 0;
					getActivity().loadingText.setText(getActivity().loadingTexts[currentIndex]);
				}
			});
		}
		GDPRCheckActivity getActivity()
		{
			return GDPRCheckActivity.this;
		}
	}
	private static void showConsentDialog(Activity activity, ConsentAnswerListener listener)
    {
        consentDialog = new GdprConsentDialog(activity);
        consentDialog.setPositiveButton(activity.getString(R.string.gdpr_dialog_button_agree), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                listener.onConsentAnswered(0);
            }
        });
        consentDialog.setNegativeButton(activity.getString(R.string.gdpr_dialog_button_disagree), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                listener.onConsentAnswered(1);
            }
        });
        consentDialog.setMessages(activity.getString(R.string.gdpr_consent_msg), activity.getString(R.string.gdpr_consent_decline_msg));
        // Showing is skipped for a finishing activity, so no dialog is attached to a window that
        // is being torn down.
        if (!activity.isFinishing()) consentDialog.show();
	}

    private void initMopubSdk()
    {
        // If the SDK is already up, the ready path runs at once and no timeout is started.
        if (!MoPub.isSdkInitialized())
        {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getString(R.string.mopub_banner_phone_id))
                    .withLegitimateInterestAllowed(false)
                    .build();
            MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener()
            {
                @Override
                public void onInitializationFinished()
                {
                    onMopubReady();
                }
            });
            // If MoPub has not reported ready within five seconds, ConsentFallbackTask decides
            // from the saved country guess instead.
            timeoutTimer = new Timer();
			timeoutTimer.schedule(new ConsentFallbackTask(), 5000L);
        } else
        {
            onMopubReady();
        }
    }
	private void onMopubReady()
    {
        // Once the fallback has fired, the decision has already been made.
        if (timedOut) return;
        if (timeoutTimer != null) timeoutTimer.cancel();
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        // gdprApplies() is null while unknown; only a definite answer overrides the country-list
        // guess.
        if (personalInfoManager.gdprApplies() != null)
        {
            isGdprCountry = personalInfoManager.gdprApplies();
            saveIsGdprCountry(this, isGdprCountry);
        }
        //mopub SDK is ready
        if (isGdprCountry) checkConsent();
        else proceedAsNonGdpr();
    }

    private void proceedAsNonGdpr()
    {
        // Stores 2, which hasConsent treats as allowing ads and checkConsent still treats as
        // unanswered if GDPR applies on a later run.
        saveConsentAnswer(this, 2);
        openLoadingActivity();
    }

    private boolean isInGdprCountryList()
    {
        String countryCode = getUserCountryCode(this);
        // A null code, meaning the country could not be read, counts as outside the list.
        if (countryCode != null)
        {
            for (int i = 0; i < gdprCountryCodes.length; i++)
            {
                if (countryCode.compareTo(gdprCountryCodes[i]) == 0) return true;
            }
        }
        return false;
    }

    private void checkConsent()
    {
        int consentAnswer = getConsentAnswer(this);
        //not answered yet, or saved as "GDPR doesn't apply" => ask for consent
        if (consentAnswer == -1 || consentAnswer == 2)
		{
            // This activity is the listener, so the answer comes back to onConsentAnswered; the
            // UI-thread helper matters because the fallback timer reaches this off the main
            // thread.
            showConsentDialogOnUiThread(this, this);
        }
        //no need to show consent window, just proceed
		else openLoadingActivity();
    }

	@Override
	public void onConsentAnswered(int consentAnswer)
	{
        // Saved before navigating, so LoadingActivity and later ad code read the new answer
        // through hasConsent.
        saveConsentAnswer(this, consentAnswer);
		PersonalInfoManager pim = MoPub.getPersonalInformationManager();
		if (pim != null)
		{
			// The SDK's consent follows the answer: agree (0) grants it, disagree (1) revokes it.
			if (consentAnswer == 0) pim.grantConsent();
			else pim.revokeConsent();
		}
        openLoadingActivity();
	}

    private void openLoadingActivity()
    {
        Intent intent_loading = new Intent(this, LoadingActivity.class);
        // NEW_TASK with CLEAR_TASK drops this activity from the task, so back cannot return to the
        // check.
        intent_loading.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent_loading);
    }

    private void saveIsGdprCountry(Context ctx, boolean isGdprCountry)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences("shared_gdpr_info.spiderinphone", Context.MODE_PRIVATE).edit();
		editor.putBoolean("shared_gdpr_info.isgdprcountry", isGdprCountry);
		editor.commit();
	}

	public static void showConsentDialogOnUiThread(final Activity activity, final ConsentAnswerListener listener)
	{

		if (Looper.myLooper() == Looper.getMainLooper()) showConsentDialog(activity, listener);
		else activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showConsentDialog(activity, listener);
			}
		});
	}

	//consent answers: -1 not answered, 0 agreed, 1 declined, 2 GDPR doesn't apply
	public static boolean hasConsent(Context ctx)
	{
		// The stored default of -1 and the declined answer 1 both give false.
		int answer = getConsentAnswer(ctx);
		if (answer == 0 || answer == 2) return true;
		return false;
	}

	public static int getConsentAnswer(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences("shared_gdpr_info.spiderinphone", Context.MODE_PRIVATE);
		return prefs.getInt("shared_gdpr_info.consentAnswer", -1);
	}

	public static void resetConsent(Context ctx)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences("shared_gdpr_info.spiderinphone", Context.MODE_PRIVATE).edit();
		// Only the answer is reset; the stored timestamp is left as is, and the next GDPR check
		// shows the dialog again.
		editor.putInt("shared_gdpr_info.consentAnswer", -1);
		editor.commit();
	}

	private void saveConsentAnswer(Context ctx, int answer)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences("shared_gdpr_info.spiderinphone", Context.MODE_PRIVATE).edit();
		editor.putInt("shared_gdpr_info.consentAnswer", answer);
		// Epoch-millisecond time of the answer, kept beside it.
		editor.putLong("shared_gdpr_info.consentAnswer_time", System.currentTimeMillis());
		editor.commit();
	}
	public static boolean isSavedGdprCountry(Context ctx)
	{
		// Gives false when the flag was never saved.
		return ctx.getSharedPreferences("shared_gdpr_info.spiderinphone", Context.MODE_PRIVATE)
				.getBoolean("shared_gdpr_info.isgdprcountry", false);
	}

	public static String getUserCountryCode(Context context)
	{
		try
		{
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			String networkCountry = null;
			// Non-CDMA phones use the registered network's country; CDMA phones use the SIM's.
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
			{ // not a CDMA phone
				// => use NETWORK based country detection
				networkCountry = tm.getNetworkCountryIso();
				// Only a two-letter code is accepted; anything else falls through to null.
				if (networkCountry != null && networkCountry.length() == 2)
				{ // network country ok
					// Locale.US keeps the lowercasing independent of the device language.
					return networkCountry.toLowerCase(Locale.US);
				}
			} else
			{ // CDMA phone
				// => use SIM based country detection
				if (simCountry != null && simCountry.length() == 2)
				{ // SIM country ok
					return simCountry.toLowerCase(Locale.US);
				}
			}
		} catch (Exception e)
		{
		}

		// Reached on a bad code or any exception, such as a missing telephony service.
		return null;
	}

	/**
	 * Runs on the timer thread when MoPub has not reported ready in time, proceeding on the
	 * country-list decision.
	 */
	class ConsentFallbackTask extends TimerTask
    {
		@Override
		public void run()
		{
			// Set first, so a later onMopubReady returns without acting.
			timedOut = true;
			if (isGdprCountry) checkConsent();
			else proceedAsNonGdpr();

		}
	}
}
