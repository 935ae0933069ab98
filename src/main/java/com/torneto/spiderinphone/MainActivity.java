/*
 * Hosts the launcher screen that configures a background SpiderService, starts it and then
 * finishes itself. A ViewAnimator switches between three panels: child 0 is the main menu, child 1
 * is settings and child 2 is the more-apps list. Starting goes through the overlay permission
 * check on API 23+, then an optional rate dialog, then custom delay validation, and only then the
 * service start. Billing and banner callbacks call showAds and hideAds, which act only while the
 * activity is visible. Otherwise they set static pending flags that onResume, HideLoadingTask or
 * the banner callbacks later replay through applyPendingAdState.
 */
package com.torneto.spiderinphone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.torneto.spiderinphone.e.BillingListener;
import com.torneto.spiderinphone.e.BillingManager;
import com.torneto.spiderinphone.gdpr.GDPRCheckActivity;
import com.torneto.spiderinphone.houseads.BannerAdController;
import com.torneto.spiderinphone.f.AdHelper;
import com.torneto.spiderinphone.f.AppEntry;
import com.torneto.spiderinphone.f.MoreAppsList;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements BannerAdController.BannerEventListener, BillingListener {

    /**
     * The position in this array is the delay index stored by AppPrefs. setupSettings maps index
     * to radio id and back, and startSpiderService treats index 2 as the custom delay typed into
     * customDelayEdit, so the order must match both.
     */
    public static final int[] delayOptionIds = {R.id.rg_immediately, R.id.rg_10sec, R.id.rg_custom};
    /**
     * Passed to MoreAppsList.init and used by IconShakeThread, which picks one of these buttons at
     * random to animate.
     */
    private final int[] topAppButtonIds = {R.id.topapps_0, R.id.topapps_1, R.id.topapps_2, R.id.topapps_3};
    //state values
    static boolean pendingShowAds = false;
    /**
     * These flags are static, so every instance of this activity in the process shares them. Each
     * is set when a billing result arrives while isVisible is false and is cleared when the change
     * is finally applied on screen.
     */
    static boolean pendingHideRemoveButton = false;
    static boolean pendingPrizeUpdate = false;
    static boolean pendingRemoveAds = false;
    /**
     * initAnimations loads these once. The settings and more-apps paths call it before their first
     * slide, and the way back to the menu reuses the same objects.
     */
    Animation slideInLeftAnim;
    Animation slideOutRightAnim;
    Animation slideInRightAnim;
    Animation slideOutLeftAnim;
    /**
     * The thread is non-null only while it is running. startShakeThread creates a thread only when
     * this field is null, and stopShakeThread sets it back to null.
     */
    IconShakeThread shakeThread;
    //resources
    Resources resources;
    //ui elements
    ViewAnimator viewAnimator;
    ListView topAppsList;
    /**
     * Chooses mirrored slide directions so panels enter from the side that fits the layout
     * direction.
     */
    boolean isArabicLayout;
    EditText customDelayEdit;
    /**
     * Runs HideLoadingTask after the configured delay. onPause cancels it, and so does the
     * banner's first answer.
     */
    Timer loadingTimer;
    //functionality elements
    AdHelper navigator;
    /**
     * True between onResume and onPause. showAds, hideAds, onBillingSetupFailed, onPrizeUpdated
     * and the shake runnable use it to decide whether to touch views now or defer.
     */
    boolean isVisible = false;
    /**
     * Becomes true once the banner has either loaded or failed. From then on onResume no longer
     * shows the loading overlay.
     */
    boolean bannerResolved = false;
    boolean isTablet = false;
    /**
     * Read from the launch intent and cleared after the remove-ads dialog is shown, so that prompt
     * happens at most once per instance.
     */
    boolean spiderWasRemoved = false;
    /**
     * Guards setupSettings so the settings listeners are attached only on the first visit.
     */
    boolean settingsBuilt = false;
    /**
     * Ensures loadBanner is requested at most once per activity instance, even though both
     * onCreate and showAds call loadBannerAd.
     */
    boolean bannerRequested = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * IconShakeThread run on the UI thread and can touch views.
     */
    Handler handler = new Handler();

    private BillingManager billing;
    private BannerAdController bannerAd;
    private Button removeAdsButton;
    private Button consentButton;
    private RelativeLayout loadingLayout;

    /**
     * Counts consecutive invalid custom delay entries. showWrongDelayDialog resets it on the
     * third, and a valid start resets it too.
     */
    private int wrongDelayCount = 0;
    /**
     * Loop condition of IconShakeThread. stopShakeThread clears it, and each new thread sets it
     * back to true when it starts running.
     */
    private boolean shakeRunning = true;

    //  ----------- UTIL METHODS ------------------

    private boolean wasSpiderRemoved() {
        // Without extras the spider is treated as not removed. With extras, Bundle.getBoolean
        // yields false when the key is absent.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        }

        return extras.getBoolean("com.just4funmobile.main.SpiderWasRemoved");
    }


    /**
     * If overlay drawing is not granted, opens the system overlay settings for this package with
     * request code 546, which onActivityResult matches. If it is already granted, continues
     * straight into startSpiderFlow.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestOverlayPermission() {
        if (!Settings.canDrawOverlays(MainActivity.this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), 546);
            return;
        }

        startSpiderFlow();
    }

    /**
     * When both pending flags are set, the stored purchase decides which one wins. For example,
     * both true with ads bought clears pendingShowAds, so hideAds runs. Both true without a
     * purchase clears pendingRemoveAds, so showAds runs.
     */
    private void applyPendingAdState() {
        if (MainActivity.pendingShowAds && MainActivity.pendingRemoveAds) {
            if (BillingManager.wereAdsBought(this)) {
                MainActivity.pendingShowAds = false;
            }
            else {
                MainActivity.pendingRemoveAds = false;
            }
        }
        if (MainActivity.pendingShowAds) {
            this.showAds();
        }
        else if (MainActivity.pendingRemoveAds) {
            this.hideAds();
        }
    }

    /**
     * Runs after returning from the overlay settings screen. If permission is still denied, dialog
     * 3's retry button calls requestOverlayPermission again, so the user can loop until they grant
     * it or cancel.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void onOverlayPermissionChecked() {
        if (!Settings.canDrawOverlays(MainActivity.this)) {
            showDialog(3);
            return;
        }

        startSpiderFlow();
    }

    /**
     * Becomes true once the spider has been started, because startSpiderService calls
     * setPressedStart. Later launches are then redirected to LoadingActivity from onCreate.
     */
    private boolean needsLoadingScreen() {
        return AppPrefs.isPressedStart(this);
    }

    private void initAnimations() {
        if (slideInLeftAnim == null) {
            slideInLeftAnim = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            slideOutRightAnim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            slideInRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            slideOutLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        }
    }

    /**
     * The ad unit depends on isTablet, which is true at 600dp or wider. Registering this activity
     * as the listener is what lets onBannerLoaded and onBannerFailed end the loading overlay.
     */
    private void loadBannerAd() {
        if (!this.bannerRequested) {
            this.bannerAd.setAdUnitId(this.getResources().getString((isTablet) ? (R.string.mopub_banner_tablet_id) : (R.string.mopub_banner_phone_id)));
            this.bannerAd.setListener(this);
            this.bannerAd.loadBanner();
            this.bannerRequested = true;
        }
    }

    /**
     * Rebuilds the adapter on every visit to the more-apps panel. An entry with a null packageName
     * opens the developer page, and any other entry opens its own app page with its alternate
     * package name.
     */
    private void populateTopApps() {
        this.initAnimations();

        final AppEntry[] entries = MoreAppsList.getMoreApps(this);
        this.topAppsList = (ListView) findViewById(R.id.listView_topApps);
        this.topAppsList.setAdapter(new ItemAdapter(this, R.id.rowLayout, entries));
        this.topAppsList.setCacheColorHint(resources.getColor(R.color.mainmenu_back));
        this.topAppsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                if (entries[position].packageName == null) {
                    navigator.openDeveloperPage(MainActivity.this, "TorneTo");
                } else {
                    navigator.openAppPage(MainActivity.this, entries[position].packageName, entries[position].altPackageName);
                }
            }
        });
    }

    /**
     * Binds each settings control to its AppPrefs value and writes changes back as they happen,
     * except the size slider, which saves only when released.
     */
    private void setupSettings() {
        //The animations we'll need on the settings menu if its the first time we visit it:
        this.initAnimations();

        if (settingsBuilt == false) {
            //setup RadioGroup for settings
            RadioGroup rg = (RadioGroup) findViewById(R.id.rg_group);
            // The stored delay index selects which radio button starts checked, so it must be 0, 1
            // or 2.
            rg.check(delayOptionIds[AppPrefs.getDelay(MainActivity.this)]);
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int i;
                    // Maps the checked id back to its array position. For example, rg_custom gives
                    // 2, which startSpiderService then treats as the custom delay.
                    for (i = 0; i < delayOptionIds.length; i++) {
                        if (checkedId == delayOptionIds[i]) {
                            break;
                        }
                    }
                    // no matching option: fall back to index 1
                    if (i >= delayOptionIds.length) {
                        i = 1;
                    }
                    AppPrefs.setDelay(MainActivity.this, i);
                }
            });

            //setup transparent icon checkbox for settings
            CheckBox checkboxWithNoIcon = (CheckBox) findViewById(R.id.checkbox_noticon);
            checkboxWithNoIcon.setChecked(AppPrefs.isTransparentIcon(MainActivity.this));
            checkboxWithNoIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppPrefs.setTransparentIcon(MainActivity.this, isChecked);
                }
            });

            //Setup animal's zoom seekbar
            final AnimalZoomPreview zoomPreview = (AnimalZoomPreview) findViewById(R.id.iv_zoomPreview);
            // Zoom is 1 plus the size divided by 100. For example, a stored size of 50 shows the
            // preview at 1.5x.
            zoomPreview.setZoom(1 + AppPrefs.getSpiderSize(MainActivity.this) / 100.0f);

            SeekBar zoomSeek = (SeekBar) findViewById(R.id.sb_animalZoom);
            zoomSeek.setProgress(AppPrefs.getSpiderSize(MainActivity.this));
            // Progress changes only redraw the preview, and the size is written to AppPrefs in
            // onStopTrackingTouch. A drag is therefore saved once, when the finger lifts.
            zoomSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    final float animalZoom = 1 + seekBar.getProgress() / 100.0f;
                    zoomPreview.setZoom(animalZoom);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    AppPrefs.setSpiderSize(MainActivity.this, seekBar.getProgress());
                }
            });

            // The consent button appears only for a saved GDPR country when ads were not bought.
            // Tapping it resets consent, finishes this activity and relaunches the app from its
            // launch intent with CLEAR_TOP, so the consent flow runs again.
            if (GDPRCheckActivity.isSavedGdprCountry(this) && !BillingManager.wereAdsBought(this)) {
                this.consentButton.setVisibility(View.VISIBLE);
                this.consentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GDPRCheckActivity.resetConsent(MainActivity.this);
                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(mStartActivity);
                    }
                });
            }


            // at the end
            settingsBuilt = true;
        }
    }

    /**
     * Asks for a rating only when the app has run before, is not rated, and the last prompt was
     * over 300000 ms (five minutes) ago. The timestamp is saved before the dialog opens, so the
     * next prompt waits again. Dialog 2's decline button starts the service, while accepting opens
     * the store page and does not start it.
     */
    private void startSpiderFlow() {
        //show rate dialog if need to show.
        if (AppPrefs.hasRunAtLeastOnce(MainActivity.this) && !AppPrefs.isRated(MainActivity.this) && (System.currentTimeMillis() - AppPrefs.getRatedTime(MainActivity.this)) > 300000) {
            AppPrefs.setRatedTime(MainActivity.this);
            showDialog(2);
        } else {
            AppPrefs.setRunsAtLeastOnce(MainActivity.this);
            startSpiderService();
        }
    }

    /**
     * Only the third invalid attempt in a row does the reset. Counts 1 and 2 just show dialog 1,
     * while count 3 restores the field and the preference to 15, zeroes the counter, and still
     * shows the dialog.
     */
    private void showWrongDelayDialog() {
        this.wrongDelayCount++;
        if (this.wrongDelayCount > 2) {
            customDelayEdit.setText("15");
            AppPrefs.setCustomDelay(this, 15);
            this.wrongDelayCount = 0;
        }
        showDialog(1);

    }

    /**
     * Runs only on API 14+. The null check prevents a second thread from starting while one is
     * already alive.
     */
    private void startShakeThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (this.shakeThread == null) {
                this.shakeThread = new IconShakeThread();
                this.shakeThread.start();
            }
        }
    }

    /**
     * Index 2 means custom delay, so the typed value must parse as an integer from 0 to 600
     * inclusive. For example, "45" is saved and the service starts, while "700" or "abc" lands in
     * the catch, shows the wrong-delay dialog and returns without starting.
     */
    private void startSpiderService() {
        //getting the user selected delay time (and checking validation if need to)
        int delayIndex = AppPrefs.getDelay(MainActivity.this);
        if (delayIndex == 2) {
            String num = customDelayEdit.getText().toString().trim();
            try {
                int numInt = Integer.parseInt(num);
                if (numInt < 0 || numInt > 600) {
                    throw new Exception();
                }
                AppPrefs.setCustomDelay(MainActivity.this, numInt);
            } catch (Exception e) {
                // Wrong delay inserted
                this.showWrongDelayDialog();
                return;
            }
        }
        this.wrongDelayCount = 0;

        // These extras carry the chosen delay index, custom delay, transparent-icon flag and
        // spider size into SpiderService when it starts.
        Intent mainSpiderService = new Intent(MainActivity.this, SpiderService.class);

        //data to put in the intent bundle on start
        mainSpiderService.putExtra("bundle.delay.index", delayIndex);
        mainSpiderService.putExtra("bundle.delay.time", AppPrefs.getCustomDelay(MainActivity.this));
        mainSpiderService.putExtra("bundle.transparent.icon", AppPrefs.isTransparentIcon(MainActivity.this));
        mainSpiderService.putExtra("bundle.spider_size", AppPrefs.getSpiderSize(MainActivity.this));
        //start the spider service
        MainActivity.this.startService(mainSpiderService);

        // Marks that the spider was started, so the next onCreate redirects to LoadingActivity.
        // The activity then finishes and leaves the spider running.
        AppPrefs.setPressedStart(this, true);

        MainActivity.this.finish();
    }

    /**
     * Clearing the flag ends the loop. The interrupt wakes the thread from its 5000 ms sleep, and
     * that InterruptedException is swallowed by the loop's catch. Nulling the field lets
     * startShakeThread create a fresh thread later.
     */
    private void stopShakeThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shakeRunning = false;
            if (shakeThread != null) {
                shakeThread.interrupt();
                shakeThread = null;
            }
        }
    }

    /**
     * onCreate calls this, so opening the menu stops any spider that is already running.
     */
    private void stopSpiderService() {
        Intent stopSpiderService = new Intent(MainActivity.this, SpiderService.class);
        stopService(stopSpiderService);
    }


    //  --------- OVERRIDE METHODS --------------


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay settings request code is handled, and any other result is ignored.
        if (requestCode == 546) {
            // on O+ re-check the permission after a short delay
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onOverlayPermissionChecked();
                    }
                }, 500);
            } else {
                onOverlayPermissionChecked();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While settings or more-apps is shown, back returns to the main menu instead of leaving
        // the activity.
        if (viewAnimator.getDisplayedChild() > 0) {
            onClickBackToMainMenu(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        // Success and failure are handled the same way. Either result ends the loading screen and
        // applies the pending ad changes in place of HideLoadingTask, and bannerResolved keeps
        // later onResume calls from showing it again.
        if (this.loadingTimer != null) {
            this.loadingTimer.cancel();
        }
        this.loadingLayout.setVisibility(View.INVISIBLE);
        this.bannerResolved = true;
        this.applyPendingAdState();
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        if (this.loadingTimer != null) {
            this.loadingTimer.cancel();
        }
        this.loadingLayout.setVisibility(View.INVISIBLE);
        this.bannerResolved = true;
        this.applyPendingAdState();
    }

    @Override
    public void onBannerClicked(MoPubView banner) {

    }

    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }


    // ----- XML BINDING METHODS -------------

    public void onClickStart(View view) {
        //if running android 6.0 or greater, need permission to draw over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The rest of the start flow continues from requestOverlayPermission or, after the
            // settings screen, from onActivityResult.
            requestOverlayPermission();
            return;
        }

        startSpiderFlow();
    }

    /**
     * Restores the main menu: the top-app buttons are shown again and the shake thread restarts,
     * since settings and more-apps stop it. The slide direction is the mirror of the one used to
     * leave the menu.
     */
    public void onClickBackToMainMenu(View view) {
        MoreAppsList.showApps(MainActivity.this);
        startShakeThread();
        if (isArabicLayout) {
            //Slide to right animation
            viewAnimator.setInAnimation(this.slideInRightAnim);
            viewAnimator.setOutAnimation(this.slideOutLeftAnim);
        } else {
            //Slide to left animation
            viewAnimator.setInAnimation(this.slideInLeftAnim);
            viewAnimator.setOutAnimation(this.slideOutRightAnim);
        }
        viewAnimator.setDisplayedChild(0);
    }

    /**
     * The shake thread stops while the menu is hidden. The remove-ads button is shown only when
     * billing is ready and ads have not been bought.
     */
    public void onClickSettings(View view) {

        this.setupSettings();

        stopShakeThread();
        if (!this.billing.isBillingReady() || BillingManager.wereAdsBought(MainActivity.this)) {
            removeAdsButton.setVisibility(View.GONE);
        } else {
            removeAdsButton.setVisibility(View.VISIBLE);
        }
        if (isArabicLayout) {
            //Slide to left animation
            viewAnimator.setInAnimation(this.slideInLeftAnim);
            viewAnimator.setOutAnimation(this.slideOutRightAnim);
        } else {
            //Slide to right animation
            viewAnimator.setInAnimation(this.slideInRightAnim);
            viewAnimator.setOutAnimation(this.slideOutLeftAnim);
        }
        viewAnimator.setDisplayedChild(1);
    }

    public void onClickInfo(View view) {
        showDialog(4);
    }

    public void onClickShare(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The shared text is the share string followed by the store listing address built from
        // this app's package name.
        intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_txt) + " https://play.google.com/store/apps/details?id=" + getPackageName());
        intent.setType("text/plain");
        this.startActivity(intent);
    }

    /**
     * Rebuilds the top-apps list before sliding to child 2.
     */
    public void onClickMoreApps(View view) {
        populateTopApps();
        stopShakeThread();
        if (isArabicLayout) {
            //Slide to left animation
            viewAnimator.setInAnimation(this.slideInLeftAnim);
            viewAnimator.setOutAnimation(this.slideOutRightAnim);
        } else {
            //Slide to right animation
            viewAnimator.setInAnimation(this.slideInRightAnim);
            viewAnimator.setOutAnimation(this.slideOutLeftAnim);
        }
        viewAnimator.setDisplayedChild(2);
    }

    public void onClickTwitter(View view) {
        AdHelper.openTwitter(MainActivity.this);
    }

    /**
     * Tries the Facebook app first through AdHelper's intent. If no activity can handle it, the
     * catch opens the same page's web address with ACTION_VIEW instead.
     */
    public void onClickFacebook(View view) {
        Intent intent = null;
        String url = resources.getString(R.string.facebook_www);

        try {
            intent = AdHelper.getFacebookIntent(getPackageManager(), url, resources.getString(R.string.facebook_pageID));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * When billing is not ready the tap does nothing. A purchase attempt reports back through
     * onRemoveAdsPurchased or onPurchaseFailed.
     */
    public void onClickRemoveAds(View view) {
        if (this.billing.isBillingReady()) {
            this.billing.startPurchaseFlow("com.just4funmobile.purchase.spiderinphone.removeads");
        }
    }

    public void onClickConsume(View view) {
        this.billing.queryPurchases(true);
    }


    // ------------ MAIN METHODS -------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the spider was already started once, this launches LoadingActivity in a cleared
        // task and finishes. Setup below still runs in this instance.
        super.onCreate(savedInstanceState);
        if (this.needsLoadingScreen()) {
            Intent loadActivity = new Intent(MainActivity.this, LoadingActivity.class);
            loadActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            MainActivity.this.startActivity(loadActivity);
            MainActivity.this.finish();
        }
        this.resources = this.getResources();
        this.spiderWasRemoved = wasSpiderRemoved();
        setContentView(R.layout.activity_main);
        // Screen width decides the banner unit. For example, a width of 720dp counts as a tablet
        // and uses the tablet ad unit.
        this.isTablet = AdHelper.getScreenWidthDp(this) >= 600;

        // get the removeAdsButton and billing
        this.isArabicLayout = this.resources.getString(R.string.isArabicLayout).compareTo("true") == 0;
        this.removeAdsButton = (Button) findViewById(R.id.button_removeAds);
        final boolean adsBought = BillingManager.wereAdsBought(this);

        //mopub
        this.loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        this.bannerAd = new BannerAdController(this);
        // The banner is requested only on API 16+ and only when ads have not been bought, and in
        // every other case it stays hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !adsBought) {
            this.loadBannerAd();
        } else {
            this.bannerAd.setVisibility(View.GONE);
        }
        navigator = AdHelper.getInstance(MainActivity.this);

        customDelayEdit = (EditText) findViewById(R.id.ed_delay_custom);
        customDelayEdit.setText("" + AppPrefs.getCustomDelay(MainActivity.this));

        //get the viewAnimator (aka MainView)
        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator);

        //init more apps module
        MoreAppsList.init(this, topAppButtonIds);

        //stop the running spider service
        stopSpiderService();

        this.consentButton = (Button) findViewById(R.id.button_consent);
        // This activity becomes the billing listener, so connecting leads to the billing callbacks
        // further down, such as onBillingReady or onBillingSetupFailed.
        this.billing = BillingManager.getInstance(this, this);
        this.billing.connect();
        if (adsBought) {
            this.hideAds();
        }

        // A prize that billing already knows is applied right away. Otherwise it arrives later
        // through onPrizeUpdated.
        String prize = this.billing.getPurchasePrize();
        if (prize != null) {
            this.onPrizeUpdated(prize);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the dialog for each id passed to showDialog. Activity keeps the dialog it creates
        // for an id, so each message here, including dialog 5's prize text, is built at the first
        // show.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        switch (id) {
            case 5: // Remove ads dialog
                // Uses the stored prize, and a null prize selects the message that leaves out the
                // price.
                String prize = BillingManager.readPurchasePrize(MainActivity.this);

                builder.setTitle(R.string.removeads_title);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(buildRemoveAdsMessage(prize));
                builder.setPositiveButton(R.string.removeads_possitive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (MainActivity.this.billing.isBillingReady()) {
                            MainActivity.this.billing.startPurchaseFlow("com.just4funmobile.purchase.spiderinphone.removeads");
                        }
                    }
                });
                builder.setNegativeButton(R.string.removeads_negative, null);
                dialog = builder.create();
                break;

            case 4: // Info dialog
                // onResume shows this dialog before marking the first run done, so the welcome
                // title appears on the first launch only.
                builder.setTitle((AppPrefs.isFirstTimeAppRun(MainActivity.this)) ? (R.string.dialog_info_welcome) : (R.string.app_name));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(resources.getString(R.string.dialog_info_msg));
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case 3: // No overlay permission dialog
                builder.setTitle(R.string.permission_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.permission_msg);
                builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestOverlayPermission();
                    }
                });
                builder.setNegativeButton(R.string.permission_cancel, null);
                dialog = builder.create();
                break;
            case 2: // Rate dialog
                View rateLayout = LayoutInflater.from(MainActivity.this).inflate(R.layout.rate_layout, null);
                // The store name is inserted into the localized rating message through its format
                // placeholder.
                String msg = String.format(getString(R.string.ratemsg), StoreInfo.getStoreName());
                TextView rateText = (TextView) rateLayout.findViewById(R.id.msg_text);
                rateText.setText(msg);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setView(rateLayout);
                builder.setPositiveButton(R.string.rateok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marking the app rated stops future rate prompts. This path opens the
                        // app's own store page and does not start the spider.
                        AppPrefs.setRated(MainActivity.this);
                        navigator.openAppPage(MainActivity.this, getPackageName(), getPackageName());
                    }
                });
                builder.setNegativeButton(R.string.rateno, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSpiderService();
                    }
                });
                dialog = builder.create();
                break;

            case 1: // Wrong delay dialog
                builder.setTitle(R.string.incorrect_customdelay);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(R.string.incorrect_customdelay_msg);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity is torn down, and then stops the shake thread.
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
        }
        super.onDestroy();
        stopShakeThread();
    }

    @Override
    public void onPause() {
        // With isVisible false, later billing results turn into pending flags. Cancelling the
        // timer keeps HideLoadingTask from running while paused, and onResume schedules a new one
        // if the banner is still unresolved.
        super.onPause();
        this.isVisible = false;
        if (this.loadingTimer != null) {
            this.loadingTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the loading overlay when the banner has not answered and ads were not bought.
        // Shows the first-run or remove-ads dialog, replays deferred billing updates, and applies
        // pending ad changes unless the overlay is up.
        this.isVisible = true;
        // While the loading screen is up, pending ad changes are not applied here. HideLoadingTask
        // or the banner's answer applies them.
        boolean showAds = true;

        //if its the first time we visiting and we didn't resolve its size yet, we need to do it now.
        if (bannerResolved || BillingManager.wereAdsBought(MainActivity.this)) {
            //we resolved the banners ad already
            this.loadingLayout.setVisibility(View.INVISIBLE);
        } else { // we didn't resolve the mopub yet
            // The overlay is used only on API 16+, matching the banner condition in onCreate. On
            // older versions showAds stays true and pending ad changes apply immediately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.loadingLayout.setVisibility(View.VISIBLE);
                this.loadingTimer = new Timer();
                this.loadingTimer.schedule(new HideLoadingTask(), getResources().getInteger(R.integer.loadingScreen_inMainView_duration));
                showAds = false;
            }
        }

        MoreAppsList.showApps(MainActivity.this);

        startShakeThread();

        //if its our first time run, we need to show a dialog.

        if (AppPrefs.isFirstTimeAppRun(MainActivity.this)) {
            this.showDialog(4);
            AppPrefs.setFirstTimeAppRunDone(MainActivity.this);
        } else if (this.spiderWasRemoved && this.billing.isBillingReady() && !BillingManager.wereAdsBought(this)) {
            if (System.currentTimeMillis() - AppPrefs.getLastRemoveAdsDialogTime(MainActivity.this) > 3600000) {
                this.spiderWasRemoved = false;
                this.showDialog(5);
                AppPrefs.setLastRemoveAdsDialogTime(MainActivity.this);
            }
        }

        // check if billing needed to update remove ads button.
        if (MainActivity.pendingHideRemoveButton) {
            MainActivity.pendingHideRemoveButton = false;
            this.removeAdsButton.setVisibility(View.GONE);
        }
        if (MainActivity.pendingPrizeUpdate) {
            MainActivity.pendingPrizeUpdate = false;
            this.updateRemoveAdsButtonText(this.billing.getPurchasePrize());
        }
        if (showAds) {
            this.applyPendingAdState();
        }
    }

    /**
     * Formats the prize into the message when one is known, and falls back to the message without
     * a price when it is null.
     */
    private String buildRemoveAdsMessage(String prize) {
        String msg;
        if (prize == null) {
            msg = this.resources.getString(R.string.removeads_msg_without_prize);
        } else {
            msg = String.format(this.resources.getString(R.string.removeads_msg_with_prize), prize);
        }
        return msg;
    }

    /**
     * Billing callbacks
     **/
    @Override
    public void onPurchaseFailed() {
        // A failed purchase restores the banner and the purchase buttons.
        this.showAds();
    }

    @Override
    public void onBillingReady() {
        if (BillingManager.wereAdsBought(this)) {
            this.hideAds();
        } else {
            this.showAds();
        }
    }

    @Override
    public void onBillingSetupFailed() {
        // Billing cannot sell anything after a failed setup, so the remove-ads button is hidden
        // now or flagged to hide on the next onResume.
        if (this.isVisible) {
            this.removeAdsButton.setVisibility(View.GONE);
        } else {
            MainActivity.pendingHideRemoveButton = true;
        }
    }

    @Override
    public void onRemoveAdsNotOwned() {
        // Same path as a failed purchase: ads stay on.
        this.showAds();
    }

    /**
     * When visible, loads the banner if it was not yet requested and makes it visible on API 16+,
     * then shows the remove-ads button and, for a saved GDPR country, the consent button. When not
     * visible it only records pendingShowAds.
     */
    public void showAds() {
        if (this.isVisible) {
            MainActivity.pendingShowAds = false;
            if (this.bannerAd != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.loadBannerAd();
                if (this.bannerAd.getVisibility() != View.VISIBLE) {
                    this.bannerAd.setVisibility(View.VISIBLE);
                }
            }
            if (this.removeAdsButton != null && this.removeAdsButton.getVisibility() != View.VISIBLE) {
                this.removeAdsButton.setVisibility(View.VISIBLE);
            }
            if (this.consentButton != null && this.consentButton.getVisibility() != View.VISIBLE && GDPRCheckActivity.isSavedGdprCountry(this)) {
                this.consentButton.setVisibility(View.VISIBLE);
            }
        } else {
            MainActivity.pendingShowAds = true;
        }
    }

    /**
     * When visible, hides the banner, the remove-ads button and the consent button. When not
     * visible it records pendingRemoveAds for applyPendingAdState.
     */
    public void hideAds() {
        if (this.isVisible) {
            MainActivity.pendingRemoveAds = false;
            if (this.bannerAd != null) {
                if (this.bannerAd.getVisibility() != View.GONE) {
                    this.bannerAd.setVisibility(View.GONE);
                }
            }
            if (this.removeAdsButton != null) {
                if (this.removeAdsButton.getVisibility() != View.GONE) {
                    this.removeAdsButton.setVisibility(View.GONE);
                }
            }
            if (this.consentButton != null && this.consentButton.getVisibility() != View.GONE) {
                this.consentButton.setVisibility(View.GONE);
            }
        } else {
            MainActivity.pendingRemoveAds = true;
        }
    }

    private void updateRemoveAdsButtonText(String prize) {
        // Inserts the prize into the button title through the format placeholder of
        // removeads_title_withprize.
        this.removeAdsButton.setText(String.format(this.resources.getString(R.string.removeads_title_withprize), prize));
    }

    @Override
    public void onRemoveAdsOwned() {
        // Owning the remove-ads purchase hides every ad-related view.
        this.hideAds();
    }

    @Override
    public void onPrizeUpdated(String prize) {
        // A null prize is ignored. While hidden, only the flag is stored and onResume fetches the
        // current prize from billing.
        if (prize != null) {
            if (this.isVisible) {
                this.updateRemoveAdsButtonText(prize);
            } else {
                MainActivity.pendingPrizeUpdate = true;
            }
        }
    }

    @Override
    public void onRemoveAdsPurchased() {
        // Completing the purchase hides ads, or defers the change to the next visible moment.
        this.hideAds();
    }


    //  ----- SUB CLASSES ----------------

    class HideLoadingTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, so it switches to the UI thread before hiding the
         * overlay and applying the pending ad state.
         */
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.loadingLayout.setVisibility(View.INVISIBLE);
                    MainActivity.this.applyPendingAdState();
                }
            });
        }
    }

    /**
     * Every 5000 ms posts a runnable to the UI handler. That runnable picks a random index from 0
     * to 3 and, only while the activity is visible and that button is visible, plays the shake
     * animation on it.
     */
    public class IconShakeThread extends Thread {
        @Override
        public void run() {
            shakeRunning = true;
            while (shakeRunning) {
                try {
                    Thread.sleep(5000);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible) {
                                int randomIndex = new Random().nextInt(topAppButtonIds.length);
                                View buttonToShake = findViewById(topAppButtonIds[randomIndex]);
                                if (buttonToShake != null && buttonToShake.getVisibility() == View.VISIBLE) {
                                    buttonToShake.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.icon_shake));
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                }
            }
        }
    }
}
