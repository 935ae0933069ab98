/*
 * Makes every placed home-screen widget open LoadingActivity when its iv_widget image is tapped,
 * by attaching a PendingIntent to the widget's RemoteViews and pushing them for each id.
 */
package com.torneto.spiderinphone;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			Intent intent = new Intent(context, LoadingActivity.class);
			// Request code 0 and no flags give all widgets one equal PendingIntent with no extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
			views.setOnClickPendingIntent(R.id.iv_widget, pendingIntent);
			appWidgetManager.updateAppWidget(id, views);
		}
	}

}
