/*
 * Chooses once, at construction, between a MoPub banner and an in-house banner in the current
 * activity's layout, and offers a single loadBanner call for both. MoPub is used only when the
 * stored GDPR answer allows ads and AdHelper permits MoPub. Otherwise an image rotates through
 * promoted apps, skipping ones already installed, and opens the chosen app's store page on tap.
 * MoPub events, and house-banner shows and taps, are passed to an optional BannerEventListener,
 * with a null banner in the house case.
 */
package com.torneto.spiderinphone.houseads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.torneto.spiderinphone.R;
import com.torneto.spiderinphone.gdpr.GDPRCheckActivity;
import com.torneto.spiderinphone.f.AdHelper;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class BannerAdController implements MoPubView.BannerAdListener
{
    private View placementView;
	private MoPubView mopubView;
	private Resources resources;
	private ImageView bannerImage;
    private AdHelper adHelper;
	/**
	 * Index of the house banner on screen; the click handler reads it, so it always matches the
	 * shown image.
	 */
	private int backupAdIndex;
	private Activity activity;
	/**
	 * Fixed in the constructor and decides every later branch.
	 */
	boolean useMopub;
	private BannerEventListener listener;
	
	public interface BannerEventListener
	{
		public abstract void onBannerExpanded(MoPubView banner);

		public abstract void onBannerCollapsed(MoPubView banner);

		public abstract void onBannerClicked(MoPubView banner);

		public abstract void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		public abstract void onBannerLoaded(MoPubView banner);
	}
	/**
	 * Parallel arrays whose entry i names the same app for the two store calls; they are loaded
	 * only in house-ad mode.
	 */
	String[] backupPackages, backupPackagesSamsung;
	
	public BannerAdController(Activity activity)
	{
		this.activity = activity;
        resources = activity.getResources();
        adHelper = AdHelper.getInstance(activity);
        // The views are looked up in the activity's current layout, so construct this after
        // setContentView.
        placementView = activity.findViewById(R.id.houseads_placement);
        bannerImage = (ImageView) activity.findViewById(R.id.iv_houseads_banner);
        mopubView = (MoPubView) activity.findViewById(R.id.adview);
        useMopub = GDPRCheckActivity.hasConsent(activity) && AdHelper.canShowMopubAds(activity);
		if (useMopub)
		{
            mopubView.setBannerAdListener(this);
            bannerImage.setVisibility(View.GONE);
            mopubView.setVisibility(View.VISIBLE);
		}
		else //no consent or mopub ads can't be shown => house ad banner
		{
			backupPackages = resources.getStringArray(R.array.banner_houseads_packages);
			backupPackagesSamsung = resources.getStringArray(R.array.banner_houseads_packages_samsung);
            mopubView.setVisibility(View.GONE);
            bannerImage.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onBannerLoaded(MoPubView banner)
	{
		if (listener != null) listener.onBannerLoaded(banner);
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
	{
		if (listener != null) listener.onBannerFailed(banner, errorCode);
	}

	@Override
	public void onBannerClicked(MoPubView banner) 
	{
		if (listener != null) listener.onBannerClicked(banner);
	}

	@Override
	public void onBannerExpanded(MoPubView banner) 
	{
		if (listener != null) listener.onBannerExpanded(banner);
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) 
	{
		if (listener != null) listener.onBannerCollapsed(banner);
	}
	
	private void showBackupBanner()
	{
		// getPreferences is keyed by the activity, so each activity using this controller keeps
		// its own rotation position.
		SharedPreferences pref = activity.getPreferences(Activity.MODE_PRIVATE);
		backupAdIndex = pref.getInt("houseads_banners.backupadindex", 0);
		// At most length-1 steps past the stored index: with three packages, stored index 1 and
		// app 1 installed but app 2 not, the loop stops at 2; if every app is installed it stops
		// on the last one checked and shows it anyway.
		int scanCount = backupPackages.length - 1;
		while (AdHelper.isAppInstalled(backupPackages[backupAdIndex], activity) && scanCount > 0)
		{
			backupAdIndex++;
			if (backupAdIndex > backupPackages.length - 1) backupAdIndex = 0;
            scanCount--;
		}
		// The drawable is found by name, the prefix string followed by the index, so drawables
		// must be numbered to match the package arrays.
		int resID = resources.getIdentifier(resources.getString(R.string.hoseads_banner_res_prefix) + backupAdIndex, "drawable", activity.getPackageName());
		bannerImage.setImageResource(resID);
		bannerImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				adHelper.openStorePage(activity, backupPackages[backupAdIndex], backupPackagesSamsung[backupAdIndex]);
				if (listener != null) listener.onBannerClicked(null);
			}
		});
        SharedPreferences.Editor editor = pref.edit();
        // Stores the next index, wrapping to 0, so the next show starts one past this banner.
        int nextIndex = backupAdIndex + 1 > backupPackages.length - 1 ? 0 : backupAdIndex + 1;
		editor.putInt("houseads_banners.backupadindex", nextIndex);
		editor.commit();
		if (listener != null) listener.onBannerLoaded(null);
	}
	
	public void setListener(BannerEventListener listener) 
	{
		this.listener = listener;
	}
	
	public void loadBanner()
	{
        //consent given and mopub ads available
        if (useMopub) mopubView.loadAd();
		//otherwise show a house ad banner
		else showBackupBanner();
	}

	public int getVisibility()
	{
		return placementView.getVisibility();
	}

	public void setVisibility(int visibility)
	{
		placementView.setVisibility(visibility);
	}

	public void setAdUnitId(String adUnitId)
	{
		// Ignored in house-ad mode, where no MoPub request is made.
		if (useMopub) mopubView.setAdUnitId(adUnitId);
	}

	public void destroy()
	{
		// Runs in both modes; in house-ad mode the MoPub view was only hidden.
		if (mopubView != null) mopubView.destroy();
	}
}
