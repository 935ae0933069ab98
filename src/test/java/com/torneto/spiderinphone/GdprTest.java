/*
 * Follows the consent gate from a launcher start. The network country set on the telephony shadow
 * decides whether GDPRCheckActivity asks: with "us" it stores answer 2 and moves on, with "de" it
 * shows GdprConsentDialog and stores 1 for cancel or 0 for OK. The tests then check which banner
 * the menu shows, that an answer is asked for only once until reset, that the gate gives up
 * waiting after five seconds, and that its texts rotate while back is ignored.
 */
package com.torneto.spiderinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import com.mopub.common.MoPub;
import com.torneto.spiderinphone.gdpr.GDPRCheckActivity;
import com.torneto.spiderinphone.gdpr.GdprConsentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GdprTest extends AppFixture {

    private GDPRCheckActivity startFromLauncher() throws Exception {
        // The launcher intent resolves to the gate, so this starts the app as the home screen
        // would.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void setNetworkCountry(String country) {
        // The gate's decision to ask follows this value in these tests.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
    }

    @Test
    public void outsideTheGdprListTheAppGoesToTheMainMenuWithTheMopubBanner() throws Exception {
        setNetworkCountry("us");
        startFromLauncher();
        assertEquals(2, GDPRCheckActivity.getConsentAnswer(app));
        // A country off the list is also stored as not being a GDPR country.
        assertFalse(GDPRCheckActivity.isSavedGdprCountry(app));
        assertTrue(launchNext() instanceof LoadingActivity);
        MainActivity main = launchNext();
        // Answer 2 shows the MoPub banner and hides the house banner.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_houseads_banner).getVisibility());
        // the banner request fails: the loading cover is gone
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void inAGdprCountryTheAnswerIsAskedOnceAndDecidesTheBanner() throws Exception {
        setNetworkCountry("de");
        startFromLauncher();
        GdprConsentDialog dialog = (GdprConsentDialog) ShadowDialog.getLatestDialog();
        // While the dialog waits for an answer, the gate starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Back does not close the dialog; only one of its buttons does.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_btn_cancel).performClick();
        assertEquals(1, GDPRCheckActivity.getConsentAnswer(app));
        assertTrue(launchNext() instanceof LoadingActivity);
        MainActivity main = launchNext();
        // Cancel leads to the house banner in place of the MoPub one.
        assertEquals(View.GONE, main.findViewById(R.id.adview).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_houseads_banner).getVisibility());

        // answered: straight on
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Counting shown dialogs before and after proves the second start adds none.
        startFromLauncher();
        assertTrue(launchNext() instanceof LoadingActivity);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // resetConsent clears the stored answer, so the next start asks again.
        GDPRCheckActivity.resetConsent(app);
        startFromLauncher();
        ((GdprConsentDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(0, GDPRCheckActivity.getConsentAnswer(app));
        // OK lets MoPub collect personal information.
        assertTrue(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
        assertTrue(launchNext() instanceof LoadingActivity);
    }

    @Test
    public void whenTheSdkDoesNotAnswerTheGateGoesOnAfterFiveSeconds() throws Exception {
        setNetworkCountry("us");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only created, with no idle afterwards, so the main looper never runs here.
        Robolectric.buildActivity(GDPRCheckActivity.class, launcher).create();
        // the SDK's answer waits on the main looper, which does not run
        Thread.sleep(5500);
        // The real sleep passes the five-second timeout, which starts LoadingActivity and stores
        // answer 2 without the main looper running.
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, GDPRCheckActivity.getConsentAnswer(app));
        // its late answer starts nothing more
        idle();
        // An empty queue after the late answer shows the gate moves on only once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theSettingsConsentButtonResetsTheAnswerAndAsksAgain() throws Exception {
        setNetworkCountry("de");
        startFromLauncher();
        GdprConsentDialog first = (GdprConsentDialog) ShadowDialog.getLatestDialog();
        first.findViewById(R.id.dialog_btn_ok).performClick();
        launchNext();
        MainActivity main = launchNext();
        main.onClickSettings(null);
        View consent = main.findViewById(R.id.button_consent);
        assertEquals(View.VISIBLE, consent.getVisibility());
        // Clicking consent clears the answer to -1, finishes the menu and reopens the gate.
        consent.performClick();
        assertEquals(-1, GDPRCheckActivity.getConsentAnswer(app));
        assertTrue(main.isFinishing());
        assertTrue(launchNext() instanceof GDPRCheckActivity);
        // A new dialog instance is shown, not the first one again.
        assertNotEquals(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof GdprConsentDialog);
    }

    @Test
    public void whileTheGateRunsItsTextsRotateAndBackIsIgnored() throws Exception {
        setNetworkCountry("de");
        GDPRCheckActivity gate = startFromLauncher();
        TextView text = gate.findViewById(R.id.txt_loading_gdpr);
        String[] texts = app.getResources().getStringArray(R.array.loading_txt);
        // Real sleeps let the rotation's time pass, and idle then applies what waits on the main
        // looper.
        Thread.sleep(1100);
        idle();
        String shown = text.getText().toString();
        // Each text shown comes from the loading_txt array.
        assertTrue(Arrays.asList(texts).contains(shown));
        Thread.sleep(600);
        idle();
        // Within another 600 ms the text has changed.
        assertNotEquals(shown, text.getText().toString());
        gate.onBackPressed();
        // Back is ignored while the gate runs.
        assertFalse(gate.isFinishing());
    }
}
