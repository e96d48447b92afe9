package jp.ne.tordavel.things.widget;

/** SKELETON */
public class Things41WidgetProvider extends ThingsWidgetProvider {
}
