package jp.ne.tordavel.things.widget;

import android.appwidget.AppWidgetProvider;

/** SKELETON */
public class ThingsWidgetProvider extends AppWidgetProvider {
}
