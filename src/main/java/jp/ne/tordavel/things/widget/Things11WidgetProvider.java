package jp.ne.tordavel.things.widget;

/** SKELETON */
public class Things11WidgetProvider extends ThingsWidgetProvider {
}
