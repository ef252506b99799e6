/*
 * Robolectric tests of the app's start screen and its no-network path, run on the activity and
 * helpers from the base class. Each test waits out the start delay, runs pending work with idle(),
 * then checks the window, the loaded URL, the dialogs and the toasts. The connectivity shadow's
 * active network is cleared to simulate being offline and restored to simulate reconnecting. The
 * analytics stubs log their hits, so the first test reads those logs to check which screens were
 * reported.
 */
package ua.meltevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

/** J1 start and J2 no network. */
public class StartTest extends AppTestBase {

	@Test
	public void startLoadsThePortalAndShowsItWhenLoaded() throws Exception {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		View main = activity.findViewById(R.id.LinearLayout1);
		assertEquals(R.drawable.tenet_l, shadowOf(main.getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, FragmentView.prBar.getVisibility());

		// Sleeps in real time and then runs queued work, so the checks below see the state after
		// the timed start step.
		Thread.sleep(2200);
		idle();
		assertEquals(activity.getString(R.string.url_site_dev), lastUrl());
		assertEquals(View.INVISIBLE, FragmentView.wv.getVisibility());

		// Progress is driven to 100 by hand; after that the web view must be visible, the bar
		// hidden and the background opaque black.
		web().getWebChromeClient().onProgressChanged(FragmentView.wv, 100);
		assertEquals(View.VISIBLE, FragmentView.wv.getVisibility());
		assertEquals(View.INVISIBLE, FragmentView.prBar.getVisibility());
		assertEquals(0xFF000000, ((ColorDrawable) main.getBackground()).getColor());

		String hits = ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
		// The (?s) flag lets . cross the joined log lines; the Portal screen view must be logged
		// before the FragmentView one.
		assertTrue(hits, hits.matches("(?s).*type=screenview.*screen=Portal.*type=screenview.*screen=FragmentView.*"));
	}

	@Test
	public void noNetworkAsksAndExitsOnNegative() throws Exception {
		offline().setActiveNetworkInfo(null);
		Thread.sleep(2200);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.msgtitle), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.message), shadowOf(dialog).getMessage().toString());
		// No URL is loaded while the network is missing.
		assertNull(lastUrl());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.negtoast), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noNetworkRetryLoadsThePortalAtALaterCheck() throws Exception {
		prepared();
		ShadowConnectivityManager network = offline();
		// Keeps the connected NetworkInfo before clearing it, so it can be restored below.
		NetworkInfo connected = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		Thread.sleep(2200);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		network.setActiveNetworkInfo(connected);
		// The longer wait lets a later connectivity check run and find the restored network.
		Thread.sleep(10000);
		idle();
		assertEquals(activity.getString(R.string.url_site_dev), lastUrl());
	}

	/**
	 * Returns the connectivity shadow; callers clear its active network to go offline.
	 */
	private ShadowConnectivityManager offline() {
		return shadowOf(activity.getSystemService(ConnectivityManager.class));
	}
}
