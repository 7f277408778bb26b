/*
 * Drives MainActivity under Robolectric through its start paths: offline start, analytics hits,
 * the update check against a local UpdateServer, the download and install prompt, and the
 * failures. Tests aim the app through the migames.vcheck.url system property, which
 * Utility.getVCheckURL reads. They then launch the activity and pump the main looper with waitFor
 * until background work shows a dialog or finishes the activity. The server is stopped after each
 * test. The app field keeps the latest controller, so later checks reach the current activity.
 */
package com.lansavel.migames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import portal.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The repeated text stands as the APK so the download can be compared byte for byte: 18
	 * characters times 300 gives 5400 bytes.
	 */
	static final byte[] APK = "MiGames build 2.0\n".repeat(300).getBytes();
	/**
	 * Must match the app's error message character for character.
	 */
	static final String ERROR = "Some error occured. Please try again.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	ActivityController<MainActivity> app;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times, 100 ms apart, so about 10 s in all, and idles the main looper
		// each round so posted results run. It returns quietly on timeout, so callers assert
		// afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling after the click lets work posted by the button's listener run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void goOffline() {
		// With no active network info, Utility.checkNetwork returns 0.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static String closedPortURL() throws Exception {
		// Binds a free port and closes it at once, giving an address where nothing listens, so the
		// app's POST fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/vcheck";
		}
	}

	// starts the stubs/ update server offering MiGames.apk as the version, and points the app at it
	String serve(String version) throws Exception {
		Path apk = folder.newFile("MiGames.apk").toPath();
		Files.write(apk, APK);
		// Port 0 lets the system pick a free port, and the real one is read back from the server's
		// address.
		server = UpdateServer.start(0, version, apk);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The property stays set after the test, so tests that need another server set it again
		// before launching.
		System.setProperty("migames.vcheck.url", base + "/vcheck");
		return base;
	}

	MainActivity launch() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		return app.get();
	}

	AlertDialog launchForAlert() throws Exception {
		// An alert from an earlier launch may still be the latest one, so this waits for a
		// different dialog rather than for any dialog.
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		assertNotSame(previous, ShadowAlertDialog.getLatestAlertDialog());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void assertOpensPortal(MainActivity activity, ComponentName component) throws Exception {
		// The portal is opened only after the background check, so this waits for the activity to
		// finish before reading the started intent.
		waitFor(activity::isFinishing);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://portal.example", intent.getDataString());
		// Null means an implicit intent. When a browser is registered as a launcher, the app is
		// expected to target it explicitly.
		assertEquals(component, intent.getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineStartOffersNetworkSettings() {
		goOffline();
		MainActivity activity = launch();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Alert", shadowOf(dialog).getTitle());
		dialog.findViewById(R.id.button_setting).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		dialog.findViewById(R.id.button_cancel).performClick();
		// Cancel is expected to kill the app's own process, which ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void onlineStartReportsToAnalytics() throws Exception {
		// A closed port makes the version check fail quickly, since only the analytics log matters
		// here.
		System.setProperty("migames.vcheck.url", closedPortURL());
		launch();

		// The Tracker stub logs fields through a TreeMap, so keys appear sorted, with &tid coming
		// from the tracker itself.
		assertEquals(Arrays.asList(
				"send {&cd=MiGames_To_AppCenter, &t=appview, &tid=UA-XXXXXXXX-X}",
				"send {&cd=MiGames_To_AppCenter, &ea=open, &ec=games, &el=migames/appcenter, &t=event, &tid=UA-XXXXXXXX-X}"),
				ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg).collect(Collectors.toList()));
	}

	@Test
	public void noNewerVersionOpensPortalInBrowser() throws Exception {
		serve("1.0");
		assertOpensPortal(launch(), null);

		// The second launch registers a browser activity with a MAIN/LAUNCHER filter and expects
		// the portal intent to name that component.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		ShadowPackageManager packageManager = shadowOf(app.get().getPackageManager());
		packageManager.addActivityIfNotPresent(browser);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(browser, launcher);
		assertOpensPortal(launch(), browser);
	}

	@Test
	public void newerVersionOffersUpdateAndCancelOpensPortal() throws Exception {
		serve("2.0");
		AlertDialog dialog = launchForAlert();

		assertEquals("Version 2.0 available", shadowOf(dialog).getTitle());
		// The model name the app sends is echoed back in the update message by UpdateServer.
		assertEquals("MiGames 2.0 is ready for ROBOLECTRIC.", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertOpensPortal(app.get(), null);
	}

	@Test
	public void updateDownloadsAndPromptsInstall() throws Exception {
		serve("2.0");
		click(launchForAlert(), AlertDialog.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertFalse(progress.isShowing());

		File apk = new File(Environment.getExternalStorageDirectory(), "download/MiGames.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		Intent install = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		assertTrue(install.filterEquals(shadowOf(app.get()).getNextStartedActivity()));
		// Pausing and resuming must prompt for the install again, and after that the activity must
		// be finishing.
		app.pause().resume();
		assertTrue(install.filterEquals(shadowOf(app.get()).getNextStartedActivity()));
		assertTrue(app.get().isFinishing());

		AlertDialog dialog = launchForAlert();
		// With the server stopped the second download fails, and the wake lock must still be
		// released.
		server.stop(0);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void updateWithoutNetworkShowsAlert() throws Exception {
		serve("2.0");
		AlertDialog dialog = launchForAlert();
		// Going offline after the alert is shown checks that the network is tested again when
		// Update is tapped, and that nothing is written then.
		goOffline();
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		assertEquals("No Network Available. Please check your network settings",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "download/MiGames.apk").exists());
	}

	@Test
	public void failedUpdateCheckShowsError() throws Exception {
		System.setProperty("migames.vcheck.url", closedPortURL());
		assertEquals(ERROR, shadowOf(launchForAlert()).getMessage());

		// No context matches /missing, so the JDK server answers 404 and postMethod returns null,
		// which leads to the same error.
		System.setProperty("migames.vcheck.url", serve("2.0") + "/missing");
		assertEquals(ERROR, shadowOf(launchForAlert()).getMessage());
	}
}
