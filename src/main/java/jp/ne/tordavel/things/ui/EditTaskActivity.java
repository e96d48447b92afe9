package jp.ne.tordavel.things.ui;

/** SKELETON */
public class EditTaskActivity extends ThingsBaseActivity {
}
