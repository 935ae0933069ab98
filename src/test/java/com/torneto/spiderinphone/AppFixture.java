/*
 * Base class for the Robolectric tests. newProcess resets static fields of app and SDK classes,
 * which outlive a test in the same JVM, through reflection. The static helpers drive the main
 * looper, the services' loopers and activity launches the way the system would, so a test can
 * follow the intents the app starts one screen at a time.
 */
package com.torneto.spiderinphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.mopub.common.MoPub;
import com.torneto.spiderinphone.e.BillingManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the tests share: the app's static state cleared before each test, as in a new process, and
 * ways to follow the app from screen to screen.
 */
public abstract class AppFixture {
    protected Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fields are looked up by name as strings, so renaming any of them fails only at run time
        // with NoSuchFieldException.
        setStatic(BillingManager.class, "instance", null);
        setStatic(MoPub.class, "sdkInitialized", false);
        setStatic(MoPub.class, "personalInfoManager", null);
        setStatic(SpiderService.class, "overlayView", null);
        MainActivity.pendingShowAds = false;
        MainActivity.pendingHideRemoveButton = false;
        MainActivity.pendingPrizeUpdate = false;
        MainActivity.pendingRemoveAds = false;
        // Called with no items; BillingTest passes an item to this call to make it owned.
        BillingClient.setOwnedForTest();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // A null target is what sets a static field.
        field.set(null, value);
    }

    static void idle() {
        // Runs the tasks now due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs what waits on every looper, the services' worker threads' included.
     */
    static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    static MainActivity openMainMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Starts SpiderService as the system would for this intent, and lets its worker run until the
     * overlay's first frame has laid it out.
     */
    static ServiceController<SpiderService> runSpiderService(Intent start) {
        // Creates the service, then delivers onStartCommand with flags 0 and startId 1; a later
        // command on the same controller uses the next id.
        ServiceController<SpiderService> service = Robolectric.buildService(SpiderService.class, start).create().startCommand(0, 1);
        idleAll();
        // The 20 ms step lets tasks posted with a short delay come due, and the second idleAll
        // runs them.
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        idleAll();
        return service;
    }

    static MainActivity openSettings() {
        MainActivity main = openMainMenu();
        main.onClickSettings(null);
        return main;
    }

    /**
     * Launches the activity that the app started next, or returns null when it started none.
     */
    <T extends Activity> T launchNext() throws Exception {
        // getNextStartedActivity takes the intent off the queue, so each call moves one screen on;
        // an intent with no component, such as a store link, gives null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : launch(intent);
    }

    /**
     * Launches an activity as the system would: one that finishes in onCreate goes no further.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // An activity that finished in onCreate is not started or resumed, as on a device.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        // The unchecked cast fails at the caller's assignment when T does not match the launched
        // class.
        return (T) controller.get();
    }
}
