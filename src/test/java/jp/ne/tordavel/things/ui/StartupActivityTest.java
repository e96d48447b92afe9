package jp.ne.tordavel.things.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	private Intent start() {
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsWelcomeThenSummary() {
		assertEquals(WelcomeActivity.class.getName(), start().getComponent().getClassName());
		assertEquals(SummaryActivity.class.getName(), start().getComponent().getClassName());
	}
}
