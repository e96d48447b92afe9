/*
 * Adds nothing: all update and delete handling comes from ThingsWidgetProvider.
 */
package jp.ne.tordavel.things.widget;

public class Things11WidgetProvider extends ThingsWidgetProvider {
}
