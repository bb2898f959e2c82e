/*
 * Robolectric tests of the start screen. They cover the launch counter kept in preferences and the
 * start button with and without a network. They check the rate dialog on exit and what each answer
 * does to the counter, and the store links with their web fallback. They also test the promoted
 * app fetched from a local HTTP server. setOnline and started are shared with the list and book
 * tests.
 */
package com.quarobex.familyprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means an active, connected Wi-Fi network; offline leaves no active network at
		// all, and the interstitial then fails to load.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		// A started link is reported by its URI and an activity by its class name; the result is
		// null when nothing more was started.
		return next == null ? null
				: next.getData() != null ? next.getData().toString() : next.getComponent().getClassName();
	}

	static String runCount(Activity a) {
		return a.getPreferences(Activity.MODE_PRIVATE).getString("run_count", null);
	}

	@Test
	public void freshStartsAreCounted() throws Exception {
		// Each launch adds one start to run_count, which is kept as a string in the launched
		// activity's own preferences.
		Activity first = StartApp.launch();
		assertTrue(first instanceof MainActivity);
		assertNotNull(first.findViewById(R.id.start_button));
		assertEquals("1", runCount(first));
		assertEquals("2", runCount(StartApp.launch()));
	}

	@Test
	public void startButtonShowsTheAdThenOpensTheList() throws Exception {
		Activity a = StartApp.launch();
		ShowAds ads = ShowAds.getInstance();
		// Online, the start screen's interstitial is loaded at launch; showing it sets lastShow,
		// and the list starts once the ad closes.
		assertTrue(ads.MainActivityAd.isLoaded());
		a.findViewById(R.id.start_button).performClick();
		assertTrue(ads.lastShow > 0);
		assertEquals(ListActivity.class.getName(), started(a));
	}

	@Test
	public void offlineStartButtonOpensTheListAtOnce() throws Exception {
		setOnline(false);
		Activity a = StartApp.launch();
		assertFalse(ShowAds.getInstance().MainActivityAd.isLoaded());
		a.findViewById(R.id.start_button).performClick();
		// With no ad loaded nothing is shown, lastShow stays 0 and the list starts straight away.
		assertEquals(0, ShowAds.getInstance().lastShow);
		assertEquals(ListActivity.class.getName(), started(a));
	}

	/** Back with the given count and, where the rate dialog shows, a tap on one of its buttons. */
	static MainActivity back(String count, int button) throws Exception {
		MainActivity a = (MainActivity) StartApp.launch();
		// run_count is forced before exit is pressed, because that count decides whether the rate
		// dialog shows.
		a.getPreferences(Activity.MODE_PRIVATE).edit().putString("run_count", count).commit();
		a.findViewById(R.id.exit_button).performClick();
		StartApp.settle();
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager()
				.findFragmentByTag("fragment_edit_name");
		// A button of 0 means the dialog is expected not to show at all.
		if (button != 0) dialog.getView().findViewById(button).performClick();
		else assertNull(dialog);
		return a;
	}

	@Test
	public void exitAsksForARatingFromTheThirdStart() throws Exception {
		// Counts 2 and 100 finish without a dialog, while 3, 50 and 98 all show it.
		assertTrue(back("2", 0).isFinishing());
		assertTrue(back("100", 0).isFinishing());

		// Rate now stores 100 and opens the store page without finishing.
		MainActivity now = back("3", R.id.btnRateNow);
		assertEquals("100", runCount(now));
		assertEquals("market://details?id=com.quarobex.familyprayers", started(now));
		assertFalse(now.isFinishing());

		// Later keeps the count as it was and finishes.
		MainActivity later = back("50", R.id.btnRateLater);
		assertEquals("50", runCount(later));
		assertTrue(later.isFinishing());

		// Never also stores 100, then finishes.
		MainActivity never = back("98", R.id.btnRateNever);
		assertEquals("100", runCount(never));
		assertTrue(never.isFinishing());
	}

	@Test
	public void storeLinks() throws Exception {
		Activity a = StartApp.launch();
		a.findViewById(R.id.more_apps_button).performClick();
		assertEquals("market://search?q=pub:Sample+Developer", started(a));
		a.findViewById(R.id.more_apps_text).performClick();
		assertEquals("market://search?q=pub:Sample+Developer", started(a));
		a.findViewById(R.id.rate_app).performClick();
		assertEquals("market://details?id=com.quarobex.familyprayers", started(a));

		// where no activity takes market: links, the web page opens instead
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW,
				android.net.Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer"));
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
		a.findViewById(R.id.more_apps_text).performClick();
		assertEquals(web.getData().toString(), started(a));
	}

	@Test
	public void promotedAppTurnsByStart() throws Exception {
		// The params file sits in an array so the handler lambda sees the replacement made further
		// down.
		byte[][] file = { Files.readAllBytes(Paths.get("stubs/promo/familyprayers.txt")) };
		URI folder = URI.create(RuntimeEnvironment.getApplication().getString(R.string.params_file_folder));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", folder.getPort()), 0);
		// asked fires when an image is first requested, and hold keeps that request waiting until
		// the test releases it.
		CountDownLatch asked = new CountDownLatch(1), hold = new CountDownLatch(1);
		server.createContext("/", exchange -> {
			// The leading slash is cut so the request path maps to a file name in the promo
			// folder.
			String name = exchange.getRequestURI().getPath().substring(1);
			if (name.endsWith(".png")) try {
				asked.countDown();
				hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) { }
			// A .txt request gets the current params file; anything else gets the file of that
			// name in the promo folder.
			byte[] body = name.endsWith(".txt") ? file[0] : Files.readAllBytes(Paths.get("stubs/promo", name));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		try {
			// a tap while the image is still coming opens nothing
			Activity slow = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			// While the image is held back the ad has nothing to open, so a tap starts nothing.
			slow.findViewById(R.id.special_ad).performClick();
			assertNull(started(slow));
			hold.countDown();
			StartApp.settle();
			// Three launches give rosary, psalms, then rosary again, so the promoted app changes
			// with each start and comes round again.
			for (String pack : new String[] { "org.example.rosary", "org.example.psalms", "org.example.rosary" }) {
				Activity a = StartApp.launch();
				ImageView ad = (ImageView) a.findViewById(R.id.special_ad);
				assertNotNull(ad.getDrawable());
				ad.performClick();
				assertEquals("market://details?id=" + pack, started(a));
			}
			// The replaced file names one app and nothing after the separator; the ad then shows
			// no image and a tap opens nothing.
			file[0] = "org.example.psalms; \n".getBytes();
			Activity a = StartApp.launch();
			ImageView ad = (ImageView) a.findViewById(R.id.special_ad);
			assertNull(ad.getDrawable());
			ad.performClick();
			assertNull(started(a));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
