/*
 * On each update broadcast it starts WidgetUpdateService without passing the widget ids, so the
 * service has to find the widgets itself. When widgets are removed, it deletes the stored
 * WidgetPreference of each removed id.
 */
package jp.ne.tordavel.things.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import jp.ne.tordavel.things.pref.WidgetPreference;
import jp.ne.tordavel.things.service.WidgetUpdateService;

/**
 * Widget provider: WidgetUpdateService draws every widget of the three sizes.
 */
public class ThingsWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetUpdateService.class));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			WidgetPreference.delete(context, id);
		}
	}
}
