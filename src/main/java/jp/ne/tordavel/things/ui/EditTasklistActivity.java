package jp.ne.tordavel.things.ui;

/** SKELETON */
public class EditTasklistActivity extends ThingsBaseActivity {
}
