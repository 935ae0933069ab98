/*
 * Full-screen house interstitial that shows one promotional image per launch, rotating through a
 * list of apps and skipping those already installed, and reports what happens through local
 * broadcasts. onCreate picks the ad and broadcasts 0; a tap on the image opens the store page and
 * broadcasts 1 without closing; the close button or back broadcasts 2 and finishes. Because the
 * image is scaled to fit its view, a layout listener works out where the close button belongs on
 * the scaled picture each time the view's size changes, using a fractional position stored per ad.
 */
package com.torneto.spiderinphone.houseads;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torneto.spiderinphone.R;
import com.torneto.spiderinphone.f.AdHelper;

public class HouseAds_InterstitialActivity extends Activity
{
	String[] backupAdPackages, backupAdPackagesSamsung;
	
	private Resources resources;
	private AdHelper adHelper;
	/**
	 * Chosen once in showBackupAd; the click handler and the close-button position table are both
	 * indexed by it, so the table needs a row for every package index.
	 */
	private int backupAdIndex;
	//values represent: x, y, width, height
	private int[] adBounds = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

	//close button position for each backup ad, as fractions of the ad image's width and height
	public static final float[][] backupAdPositions = new float[][]
			{
					new float[]{0.9201389f, 0.044921875f}
					, new float[]{0.87291664f, 0.052754983f}
					, new float[]{0.925f, 0.069167644f}
					, new float[]{0.9270833f, 0.94841737f}
					, new float[]{0.9166667f, 0.046893317f}
					, new float[]{0.93541664f, 0.05978898f}
                    , new float[]{0.93541664f, 0.046893317f}
			};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_houseads_interstitial);
		resources = getResources();
		adHelper = AdHelper.getInstance(this);
		// Parallel arrays, one entry per promoted app, indexed by backupAdIndex.
		backupAdPackages = resources.getStringArray(R.array.loading_backupad_packages);
		backupAdPackagesSamsung = resources.getStringArray(R.array.loading_backupad_packages_samsung);
		showBackupAd();
	}
	 
	public void onClickBackUpAd(View v)
	{
		// The activity stays open after the store page is opened; only closing it sends 2.
		adHelper.openStorePage(this, backupAdPackages[backupAdIndex], backupAdPackagesSamsung[backupAdIndex]);
		broadcastResult(1);
	}
	public void onClickExitBackUpAd(View v)
	{
        closeAndFinish();
	}

    @Override
    public void onBackPressed()
    {
        closeAndFinish();
    }

    private void closeAndFinish()
    {
        broadcastResult(2);
        finish();
    }
	private void showBackupAd()
	{
		// getPreferences is private to this activity, so this rotation is separate from the
		// banner's.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		backupAdIndex = pref.getInt("loading.backupadindex", 0);
		// Skips installed apps for at most length-1 steps; if every app is installed, the one it
		// lands on is shown anyway.
		int scanCount = backupAdPackages.length - 1;
		while (AdHelper.isAppInstalled(backupAdPackages[backupAdIndex], this) && scanCount > 0)
		{
			backupAdIndex++;
			if (backupAdIndex > backupAdPackages.length - 1) backupAdIndex = 0;
            scanCount--;
		}
		final ImageView iv_backUpAd = (ImageView)findViewById(R.id.iv_backup_ad);
		final ImageView exit = (ImageView)findViewById(R.id.image_closebutton);
		// Looked up by name as the prefix string plus the index, so drawables must be numbered
		// like the package arrays.
		final int resID = resources.getIdentifier(resources.getString(R.string.loadingScreen_backupad_res_prefix) + backupAdIndex, "drawable", getPackageName());
        iv_backUpAd.setImageResource(resID);
        // The drawable's own bounds are needed to undo the view's scaling when placing the close
        // button.
        final Rect intrinsics = AdHelper.getDrawableBounds(this, resID);
        // The ad has its size only once laid out, and again after every change of it.
        iv_backUpAd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                positionCloseButton(iv_backUpAd, exit, intrinsics);
            }
        });
		SharedPreferences.Editor editor = pref.edit();
        // Stores the next index, wrapping to 0, so the next launch shows the following ad.
        int nextIndex = backupAdIndex + 1 > backupAdPackages.length - 1 ? 0 : backupAdIndex + 1;
        editor.putInt("loading.backupadindex", nextIndex);
		editor.commit();
        // Sent once the image is set, so listeners can treat the interstitial as loaded.
        broadcastResult(0);
	}

    //msg: 0 loaded, 1 clicked, 2 closed
    private void broadcastResult(int msg)
    {
        // LocalBroadcastManager keeps this inside the app; receivers register for this action
        // string and read the int extra "msg".
        Intent intent = new Intent("Broadcast_interstitial_listener");
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs on every global layout but only moves the button when the ad's measured size differs
     * from the size last stored in adBounds. The MIN_VALUE start values make the first real
     * measurement always count as a change. Without a bitmap on the view the stored sizes are
     * reused, so nothing moves.
     */
    private void positionCloseButton(ImageView iv_backUpAd, ImageView exit, Rect intrinsics)
    {
        int startX = iv_backUpAd.getLeft();
        int startY = iv_backUpAd.getTop();
        int realWidth = adBounds[2];
        int realHeight = adBounds[3];
        boolean change = false;
        if (iv_backUpAd.getDrawable() != null && ((BitmapDrawable)iv_backUpAd.getDrawable()).getBitmap() != null)
        {
            realWidth = iv_backUpAd.getWidth();
            realHeight = iv_backUpAd.getHeight();
        }
        //recalculate only when the ad's size has changed
        if (adBounds[2] != realWidth || adBounds[3] != realHeight)
        {
            adBounds[0] = startX;
            adBounds[1] = startY;
            adBounds[2] = realWidth;
            adBounds[3] = realHeight;
            change = true;
        }
        if (change)
        {
            //scale the image to fit the ImageView, keeping its aspect ratio, to get offsets and new sizes
            float scaleX = (float)adBounds[2] / intrinsics.width();
            float scaleY = (float)adBounds[3] / intrinsics.height();
            float scaledWidth = realWidth;
            float scaledHeight = realHeight;
            float offsetLeft = 0;
            float offsetTop = 0;
            // Example: a 720x1280 image in a 1080x1600 view gives scaleX 1.5 and scaleY 1.25;
            // scaleX is larger, so the drawn width is 720 * 1.25 = 900, leaving (1080 - 900) / 2 =
            // 90 px empty on each side.
            if (scaleX < scaleY)
            {
                //means up/down space stays
                scaledHeight = intrinsics.height() * scaleX;
                offsetTop = (adBounds[3] - scaledHeight) / 2;
            } else if (scaleX > scaleY)
            {
                //means right/left space stays
                scaledWidth = intrinsics.width() * scaleY;
                offsetLeft = (adBounds[2] - scaledWidth) / 2;
            }
            //update the offsets
            RelativeLayout.LayoutParams exitParams = (RelativeLayout.LayoutParams)exit.getLayoutParams();
            // Centres the button on the ad's fraction of the drawn image, adding the empty margin
            // and the view's position and subtracting half the button size; with the example
            // above, a fraction of 0.9, the view at x 0 and a 100 px button: 90 + 0 + 810 - 50 =
            // 850. This needs fixed pixel sizes in the button's layout params.
            exitParams.leftMargin = (int)offsetLeft + adBounds[0] + (int)(backupAdPositions[backupAdIndex][0] * scaledWidth) - exitParams.width / 2;
            exitParams.topMargin = (int)offsetTop + adBounds[1] + (int)(backupAdPositions[backupAdIndex][1] * scaledHeight) - exitParams.height / 2;
            // Clamps the button inside its parent; the right and bottom clamps run first, so a
            // button larger than the parent ends up at 0.
            if (exitParams.leftMargin + exitParams.width > ((View)exit.getParent()).getWidth()) exitParams.leftMargin = ((View)exit.getParent()).getWidth() - exitParams.width;
            if (exitParams.leftMargin < 0) exitParams.leftMargin = 0;
            if (exitParams.topMargin + exitParams.height > ((View)exit.getParent()).getHeight()) exitParams.topMargin = ((View)exit.getParent()).getHeight() - exitParams.height;
            if (exitParams.topMargin < 0) exitParams.topMargin = 0;
            exit.setLayoutParams(exitParams);
        }
    }
	
}
