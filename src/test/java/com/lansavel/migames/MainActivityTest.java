package com.lansavel.migames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static void goOffline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static String closedPortURL() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/vcheck";
		}
	}

	@Test
	public void offlineStartOffersNetworkSettings() {
		goOffline();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Alert", shadowOf(dialog).getTitle());
		dialog.findViewById(R.id.button_setting).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		dialog.findViewById(R.id.button_cancel).performClick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void onlineStartReportsToAnalytics() throws Exception {
		System.setProperty("migames.vcheck.url", closedPortURL());
		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals(Arrays.asList(
				"send {&cd=MiGames_To_AppCenter, &t=appview, &tid=UA-XXXXXXXX-X}",
				"send {&cd=MiGames_To_AppCenter, &ea=open, &ec=games, &el=migames/appcenter, &t=event, &tid=UA-XXXXXXXX-X}"),
				ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg).collect(Collectors.toList()));
	}
}
