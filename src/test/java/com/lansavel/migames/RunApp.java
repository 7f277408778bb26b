/*
 * Waits until an alert appears or the activity finishes, using MainActivityTest.waitFor. It
 * therefore gives up after about 10 s and reports whatever is showing then.
 */
package com.lansavel.migames;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test (the normal test run leaves it out): launches MainActivity as the host does,
 * against the update server that -Dmigames.vcheck.url points at, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || activity.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null dialog means the activity started another screen, such as the portal, or the wait
		// timed out, in which case the started intent may print as null.
		System.out.println(dialog == null ? "Started: " + shadowOf(activity).getNextStartedActivity()
				: "Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
	}
}
