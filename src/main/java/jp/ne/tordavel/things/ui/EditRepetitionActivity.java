package jp.ne.tordavel.things.ui;

/** SKELETON */
public class EditRepetitionActivity extends ThingsBaseActivity {
}
