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

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: the app's static state cleared before each test, as in a new process, and
 * ways to follow the app from screen to screen.
 */
public abstract class AppFixture {
    protected Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(BillingManager.class, "instance", null);
        setStatic(MoPub.class, "sdkInitialized", false);
        setStatic(MoPub.class, "personalInfoManager", null);
        setStatic(SpiderService.class, "overlayView", null);
        MainActivity.pendingShowAds = false;
        MainActivity.pendingHideRemoveButton = false;
        MainActivity.pendingPrizeUpdate = false;
        MainActivity.pendingRemoveAds = false;
        BillingClient.setOwnedForTest();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle() {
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

    /**
     * Launches the activity that the app started last, or null when it started none.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launchNext() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }
}
