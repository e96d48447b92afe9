package jp.ne.tordavel.things.widget;

/** SKELETON */
public class Things21WidgetProvider extends ThingsWidgetProvider {
}
