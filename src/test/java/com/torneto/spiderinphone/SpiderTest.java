/*
 * Robolectric tests of starting and showing the spider: from the main menu, through the
 * overlay-permission request, behind the rating prompt, and from a watch message. Native graphics
 * mode is needed because spiderAt renders a real frame of FieldSurfaceView into a bitmap and finds
 * the spider from its drawn pixels. ShadowSystemClock moves time on past the start delay and
 * through the spider's movement. message builds a minimal MessageEvent in which only the path
 * varies.
 */
package com.torneto.spiderinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpiderTest extends AppFixture {

    @Test
    public void startFromMainMenuShowsTheSpiderAfterTheDelayAndItMoves() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Delay index 1 gives the timings checked below: nothing at 9.8 s, the spider at 10.1 s.
        AppPrefs.setDelay(app, 1);
        AppPrefs.setSpiderSize(app, 50);
        MainActivity main = openMainMenu();
        main.onClickStart(null);

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SpiderService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("bundle.delay.index", -1));
        assertEquals(50, start.getIntExtra("bundle.spider_size", -1));
        // Starting closes the menu and records that start was pressed.
        assertTrue(main.isFinishing());
        assertTrue(AppPrefs.isPressedStart(app));

        SpiderService service = runSpiderService(start).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        FieldSurfaceView field = service.surfaceView;
        // The window manager holds the field's parent, not the field itself.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(field.getParent()));

        assertEquals(null, spiderAt(field));
        // 9.8 s after the start is still within the delay, so no pixel is drawn.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9800));
        assertEquals(null, spiderAt(field));
        // 9.8 s + 0.3 s = 10.1 s, past the delay: the spider appears.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Point first = spiderAt(field);
        assertNotNull(first);
        // Half a second later the centre of its pixels must have moved.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        Point second = spiderAt(field);
        assertNotNull(second);
        assertNotEquals(first, second);
    }

    @Test
    public void withoutOverlayPermissionTheAppAsksRechecksAndExplains() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = openMainMenu();
        main.onClickStart(null);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // Both permission requests must use this same request code.
        assertEquals(546, ask.requestCode);

        // refused: the dialog explains, and its button asks again
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // Running the main looper 500 ms ahead lets the steps that follow the result run before
        // the dialog is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_msg), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedService());
        // The positive button asks for the permission again instead of starting the spider.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(546, ask.requestCode);

        // granted: the spider starts
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theRateDialogComesAfterTheFirstRunAtMostEveryFiveMinutes() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // After the first run, start shows the rate dialog instead of starting; the negative
        // button lets the start go on.
        AppPrefs.setRunsAtLeastOnce(app);
        MainActivity main = openMainMenu();
        main.onClickStart(null);
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(shadowOf(app).getNextStartedService());

        // asked less than five minutes ago: straight on
        MainActivity again = openMainMenu();
        again.onClickStart(null);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aWatchMessageStartsTheSpiderOnlyOnItsPath() throws Exception {
        WearMessageListenerService listener = Robolectric.buildService(WearMessageListenerService.class).create().get();
        ShadowSettings.setCanDrawOverlays(true);
        AppPrefs.setSpiderSize(app, 30);
        // A path other than the button path starts nothing.
        listener.onMessageReceived(message("/other"));
        assertNull(shadowOf(app).getNextStartedService());

        // Both /Button_Pressed and /button_pressed are acted on, so the path is matched without
        // regard to case; a watch start sends delay index 0 and the saved size.
        listener.onMessageReceived(message("/Button_Pressed"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(0, start.getIntExtra("bundle.delay.index", -1));
        assertEquals(30, start.getIntExtra("bundle.spider_size", -1));
        assertTrue(AppPrefs.isPressedStart(app));

        // without the overlay permission it only says what to do
        ShadowSettings.setCanDrawOverlays(false);
        listener.onMessageReceived(message("/button_pressed"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.wearable_run_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Request id 0, empty data and a fixed source node; only the path varies between calls.
     */
    static MessageEvent message(final String path) {
        return new MessageEvent() {
            public int getRequestId() {
                return 0;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return new byte[0];
            }

            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    /**
     * Draws a frame of the field and returns the middle of the spider's pixels, or null.
     */
    static Point spiderAt(FieldSurfaceView field) {
        // A new bitmap starts fully transparent (0), so any non-zero pixel is something drawFrame
        // painted.
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        field.drawFrame(new Canvas(bitmap));
        long sumX = 0, sumY = 0, count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != 0) {
                    sumX += x;
                    sumY += y;
                    count++;
                }
            }
        }
        // The integer centre of all painted pixels; null when nothing was drawn, as before the
        // delay ends.
        return count == 0 ? null : new Point((int) (sumX / count), (int) (sumY / count));
    }
}
