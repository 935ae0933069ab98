/*
 * Persists the app's settings and flags in one private SharedPreferences file, with each key built
 * as appName plus a suffix. Getters return a fixed default when a key was never written, so
 * callers can tell a fresh install from stored values. Setters open an editor, write one key and
 * call commit(), which writes synchronously on the calling thread. Timestamp setters take no value
 * and record System.currentTimeMillis() themselves. nextTipIndex is the only method that both
 * reads and writes, advancing a stored counter on each call.
 */
package com.torneto.spiderinphone;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
	/**
	 * Prefixes both the file name and every key, so changing it makes all previously stored values
	 * unreachable.
	 */
	private static final String appName = "spiderinphone";
	public static final int getDelay(Context c) {
		SharedPreferences p = c.getSharedPreferences(appName + ".shared.name", Context.MODE_PRIVATE);

		// Returns 0 until setDelay has stored a value.
		return p.getInt(appName + ".delay", 0);
	}

	public static final void setDelay(Context c, int delay) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(appName + ".delay", delay);
		// commit() blocks until the write finishes; its boolean result is ignored here and in
		// every other setter.
		editor.commit();
	}
	
	public static final void setCustomDelay(Context c, int delay) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored under a separate key from the plain delay; getCustomDelay reads it back with a
		// default of 15.
		editor.putInt(appName + ".delay.custom", delay);
		editor.commit();
	}
	
	public static final void setSpiderSize(Context c, int spiderSize) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The key ".snakesize" must match the one getSpiderSize reads, or the size would silently
		// fall back to 0.
		editor.putInt(appName + ".snakesize", spiderSize);
		editor.commit();
	}
	
	public static final long getRatedTime(Context c) {
		SharedPreferences p = c.getSharedPreferences(appName + ".shared.name", Context.MODE_PRIVATE);

		// 0 means setRatedTime has never run.
		return p.getLong(appName + ".rated.time", 0);
	}
	
	public static final int getSpiderSize(Context c) {
		SharedPreferences p = c.getSharedPreferences(appName + ".shared.name", Context.MODE_PRIVATE);

		return p.getInt(appName + ".snakesize", 0);
	}
	
	public static final long getOtherGamesRotationTime(Context c) {
		SharedPreferences p = c.getSharedPreferences(appName + ".shared.name", Context.MODE_PRIVATE);

		// Long.MIN_VALUE as the default separates "never set" from any real timestamp written by
		// setOtherGamesRotationTime.
		return p.getLong(appName + ".othergamesrotationtime", Long.MIN_VALUE);
	}

	public static final int getOtherGamesRotationIndex(Context c) {
		SharedPreferences p = c.getSharedPreferences(appName + ".shared.name", Context.MODE_PRIVATE);

		return p.getInt(appName + ".othergamesrotationindex", 0);
	}

	public static final boolean isPressedStart(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		return prefs.getBoolean(appName + ".pressed_start", false);
	}
	
	public static final boolean hasRunAtLeastOnce(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		return prefs.getBoolean(appName + ".runs.at.least.once", false);
	}
	
	public static final boolean isTransparentIcon(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		return prefs.getBoolean(appName + ".transparent.icon", false);
	}
		
	public static final boolean isRated(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		return prefs.getBoolean(appName + ".rated", false);
	}

	public static final void setLastRemoveAdsDialogTime(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Always records the current wall-clock time; callers cannot pass their own time.
		editor.putLong(appName + ".lastTimeRemoveAdsDialog", System.currentTimeMillis());
		editor.commit(); 
	}
	
	public static final void setOtherGamesRotationTime(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(appName + ".othergamesrotationtime", System.currentTimeMillis());
		editor.commit(); 
	}
	
	public static final void setRated(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(appName + ".rated", true);
		editor.commit();
	}
	
	public static final void setRatedTime(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(appName + ".rated.time", System.currentTimeMillis());
		editor.commit();
	}
	
	public static final void setRunsAtLeastOnce(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(appName + ".runs.at.least.once", true);
		editor.commit();
	}
	
	public static final void setFirstTimeAppRunDone(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Writing false ends the first-run state, because isFirstTimeAppRun defaults to true and
		// reports a first run until this is called.
		editor.putBoolean(appName + ".firstTimeAppRun", false);
		editor.commit();
	}
	
	public static final void setPressedStart(Context c, boolean val)
	{
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(appName + ".pressed_start", val);
		editor.commit();
	}
	
	public static final void setOtherGamesRotationIndex(Context c, int index) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(appName + ".othergamesrotationindex", index);
		editor.commit(); 
	}
	
	public static final int getCustomDelay(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		// 15 is returned until setCustomDelay stores a value.
		return prefs.getInt(appName + ".delay.custom", 15);
	}

	public static final boolean isFirstTimeAppRun(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reports a first run.
		return prefs.getBoolean(appName + ".firstTimeAppRun", true);
	}
	
	public static final long getLastRemoveAdsDialogTime(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		return prefs.getLong(appName + ".lastTimeRemoveAdsDialog", 0);
	}

	/**
	 * Returns the stored counter and saves the next index, wrapping to 0 past the last tip. With
	 * totalTips 3, successive calls return 0, 1, 2, 0: from a stored 2, nextIndex 3 is greater
	 * than 2, so 0 is saved. When totalTips is 1 or less, 0 is always saved. The returned value is
	 * whatever was stored, so if totalTips fell since the last call (stored 4, totalTips 3) it
	 * returns 4 once and then restarts from 0.
	 */
	public static final int nextTipIndex(Context c, int totalTips) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		int counter = prefs.getInt(appName + ".tip.counter", 0);
		int nextIndex = counter + 1; 
		if (nextIndex > totalTips - 1) {
			nextIndex = 0;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(appName + ".tip.counter", nextIndex);
		editor.commit();
		// Returns the value read before advancing, so the first call on a fresh install yields 0.
		return counter;
	}

	public static final void setTransparentIcon(Context c, boolean transparent) {
		SharedPreferences prefs = c.getSharedPreferences(appName + ".shared.name", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(appName + ".transparent.icon", transparent);
		editor.commit();
	}
}
