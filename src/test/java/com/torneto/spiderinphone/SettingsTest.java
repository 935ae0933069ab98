/*
 * Robolectric tests of the settings page: the choices made there must be saved, shown again when
 * the page reopens, and passed as extras in the intent that starts SpiderService. The @Before
 * method grants the overlay permission and marks the first run and the rating as done, so
 * onClickStart goes straight to starting the service instead of asking for permission or a rating.
 * The second test checks the custom-delay rules: each invalid entry shows the error dialog and
 * starts nothing, and afterwards both the field and the saved value read 15.
 */
package com.torneto.spiderinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppFixture {

    @Before
    public void overlayAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        AppPrefs.setFirstTimeAppRunDone(app);
        AppPrefs.setRated(app);
    }

    @Test
    public void theChosenSettingsAreKeptAndReachTheSpider() throws Exception {
        MainActivity main = openSettings();
        ViewAnimator pages = main.findViewById(R.id.viewAnimator);
        assertEquals(1, pages.getDisplayedChild());
        ((RadioGroup) main.findViewById(R.id.rg_group)).check(R.id.rg_10sec);
        ((CheckBox) main.findViewById(R.id.checkbox_noticon)).setChecked(true);
        SeekBar size = main.findViewById(R.id.sb_animalZoom);
        // Progress 40 shows at once as preview scale 1.4, but the saved size stays 0 until
        // tracking stops.
        size.setProgress(40);
        assertEquals(1.4f, main.findViewById(R.id.iv_zoomPreview).getScaleX(), 0.001f);
        assertEquals(0, AppPrefs.getSpiderSize(app));
        // setProgress does not fire onStopTrackingTouch, so the test calls the listener itself to
        // make the size be saved.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        main.onBackPressed();
        assertEquals(0, pages.getDisplayedChild());

        main = openSettings();
        assertEquals(R.id.rg_10sec, ((RadioGroup) main.findViewById(R.id.rg_group)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) main.findViewById(R.id.checkbox_noticon)).isChecked());
        assertEquals(40, ((SeekBar) main.findViewById(R.id.sb_animalZoom)).getProgress());
        main.onClickStart(null);
        Intent start = shadowOf(app).getNextStartedService();
        // Index 1 is what the 10-second radio choice sends; 40 is the saved size.
        assertEquals(1, start.getIntExtra("bundle.delay.index", -1));
        assertTrue(start.getBooleanExtra("bundle.transparent.icon", false));
        assertEquals(40, start.getIntExtra("bundle.spider_size", -1));

        SpiderService spider = runSpiderService(start).get();
        // The hidden-icon checkbox reaches the service as its foreground notification's small
        // icon.
        assertEquals(R.drawable.transparent_icon, shadowOf(spider).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void aCustomDelayFrom0To600StartsTheSpiderAndTheThirdWrongOneResetsIt() throws Exception {
        MainActivity main = openSettings();
        ((RadioGroup) main.findViewById(R.id.rg_group)).check(R.id.rg_custom);
        EditText delay = main.findViewById(R.id.ed_delay_custom);
        // "abc" is not a number, 601 is above the 600 limit and the empty text has no value; after
        // the third rejection the delay is back to 15.
        for (String wrong : new String[]{"abc", "601", ""}) {
            delay.setText(wrong);
            main.onClickStart(null);
            assertNull(shadowOf(app).getNextStartedService());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.incorrect_customdelay_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.dismiss();
        }
        assertEquals("15", delay.getText().toString());
        assertEquals(15, AppPrefs.getCustomDelay(app));

        delay.setText("600");
        main.onClickStart(null);
        Intent start = shadowOf(app).getNextStartedService();
        // Index 2 is sent for the custom choice, and 600, the highest value accepted, is both sent
        // and saved.
        assertEquals(2, start.getIntExtra("bundle.delay.index", -1));
        assertEquals(600, start.getIntExtra("bundle.delay.time", -1));
        assertEquals(600, AppPrefs.getCustomDelay(app));
    }
}
