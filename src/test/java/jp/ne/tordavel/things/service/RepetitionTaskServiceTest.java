/*
 * Saves a weekly KEEP_CYCLE repetition with two preparation days and a basis of day(1). It then
 * runs the nightly REPETITION_CHECK broadcast twice and waits each time for RepetitionTaskService
 * to stop itself. Afterwards exactly one task must exist, due on day(1), with a CREATED log, and
 * the rule's next due date must have moved one week on to day(8).
 */
package jp.ne.tordavel.things.service;

import static jp.ne.tordavel.things.ui.RepetitionsActivityTest.day;
import static jp.ne.tordavel.things.ui.RepetitionsActivityTest.jday;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.tordavel.things.model.*;

@RunWith(RobolectricTestRunner.class)
public class RepetitionTaskServiceTest {
	@Test
	public void dailyCheckCreatesDueTaskOnceAndStops() throws Exception {
		Application c = RuntimeEnvironment.getApplication();
		MRepetition r = new MRepetition();
		r.setTitle("Water plants");
		r.setType(MRepetition.RepetitionType.KEEP_CYCLE);
		r.setIntervalType(MRepetition.IntervalType.WEEKS);
		r.setPreparationDays(2);
		r.setBasisDueDate(day(1));	// to be created yesterday
		r.save(c);

		for (int i = 0; i < 2; i++) {	// the second night's check makes none
			c.sendBroadcast(new Intent("jp.ne.tordavel.things.action.REPETITION_CHECK"));
			shadowOf(Looper.getMainLooper()).idle();
			Intent i2 = shadowOf(c).getNextStartedService();
			assertEquals(RepetitionTaskService.class.getName(), i2.getComponent().getClassName());
			RepetitionTaskService s = Robolectric.buildService(RepetitionTaskService.class, i2).create().get();
			// Waits up to 100 × 50 ms, idling the main looper on each pass so the service's posted
			// work can run until it calls stopSelf.
			for (int t = 0; t < 100 && !shadowOf(s).isStoppedBySelf(); t++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(shadowOf(s).isStoppedBySelf());
		}
		// A single task after two checks shows the second run did not create a duplicate.
		assertEquals(1, MTask.findAll(c, 0, true, null).size());
		assertEquals(jday(day(1)), jday(MTask.findAll(c, 0, true, null).get(0).getDue()));
		assertEquals(MRepetitionLog.LogType.CREATED, r.findLogs(c).get(0).getLogType());
		// day(1) plus one week gives day(8).
		assertEquals(jday(day(8)), jday(MRepetition.findAllActive(c).get(0).getNextDueDate()));
	}
}
