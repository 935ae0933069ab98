// Stand-in for the MoPub ads SDK: no ad network can be reached here. Initialization completes,
// called back later on the main thread as the SDK's would be; see MoPubView for the banner.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static boolean sdkInitialized = false;
    private static PersonalInfoManager personalInfoManager;

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * The context and configuration are ignored here, unlike the real SDK, which takes the ad unit
     * from the configuration.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sdkInitialized = true;
                personalInfoManager = new PersonalInfoManager();
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    /**
     * Null until the SDK is initialized.
     */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
