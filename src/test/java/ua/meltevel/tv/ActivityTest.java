/*
 * Starts MainActivity through the shared harness, then feeds it Back keys, lifecycle steps,
 * rotations, WebView client calls and media player callbacks. Each test sets the app's state
 * through bridge calls or console messages. It then checks the reaction through the last URL
 * loaded into the WebView, the player position, the requested orientation or the background.
 * Statics in FragmentView carry state between steps, so the order of calls inside a test matters.
 */
package ua.meltevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** J12 Back key, J13 lifecycle, J14 page links and J15 player events. */
public class ActivityTest extends AppTestBase {

	/**
	 * The fragment that holds the portal WebView and player, found by its layout id.
	 */
	private FragmentView fragment() {
		return (FragmentView) activity.getFragmentManager().findFragmentById(R.id.fragment_view);
	}

	/**
	 * The key must be reported as handled; a false return fails the calling test.
	 */
	private void back() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	/**
	 * Back acts on the innermost layer first: full-screen video shrinks, then an open page window
	 * closes, and only then does the WebView go back in history.
	 */
	@Test
	public void backClosesFullVideoThenInnerWindowThenGoesBackInHistory() throws Exception {
		prepared();
		page().videofull();
		settle();
		back();
		// In full screen, Back asks the page for the small player instead of leaving it.
		assertEquals("javascript:common.a.toMinPlayer()", lastUrl());

		page().videobox(0, 0, 320, 180, 1280, 720);
		console("command:adsstart");
		// adsstart locks landscape; closing the window below must release the lock again.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		page().setShowWindow(1);
		settle();
		back();
		assertEquals("javascript:closeWindowForApp()", lastUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		page().setShowWindow(0);
		// History can only be used once no window is open and the WebView reports that it can go
		// back.
		web().setCanGoBack(true);
		back();
		assertEquals(1, web().getGoBackInvocations());
	}

	@Test
	public void backAfterAnAdClickStopsTheAdAndClearsItsFlags() {
		console("command:adsgoto");
		console("command:adsclick");
		// After an ad click, Back stops the ad instead of going back.
		back();
		assertEquals("javascript:stopads()", lastUrl());
		assertFalse(fragment().isAdsclick());
		assertFalse(fragment().isAdsgoto());
		assertEquals(0, web().getGoBackInvocations());
	}

	/**
	 * On resume the position depends on the last played type: LIVE starts again at 0, vod goes to
	 * curpos seconds times 1000, and shift gives 540000 here from curpos 600 and progstart 1000.
	 */
	@Test
	public void resumeSeeksByStateAndThePositionIsSavedAndRestored() throws Exception {
		VideoViewScale player = FragmentView.player;
		prepared();
		player.seekTo(5000);
		controller.pause().resume();
		assertEquals("LIVE restarts at 0", 0, player.getCurrentPosition());

		console("command:playvideo;lastplayedtype=vod;curpos=30");
		controller.pause().resume();
		assertEquals(30000, player.getCurrentPosition());

		console("command:playvideo;lastplayedtype=shift;curpos=600;progstart=1000");
		controller.pause().resume();
		assertEquals(540000, player.getCurrentPosition());

		// With curpos and progstart both 0, the 7000 ms taken at pause wins over the seek to 0
		// made while paused.
		console("command:playvideo;lastplayedtype=shift;curpos=0;progstart=0");
		player.seekTo(7000);
		controller.pause();
		player.seekTo(0);
		controller.resume();
		assertEquals("the position kept on pause", 7000, player.getCurrentPosition());

		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved);
		assertEquals(7000, saved.getInt("Position"));
		// The saved 7000 is replaced by 9000, so the check shows that restore reads the bundle and
		// not a position kept elsewhere.
		saved.putInt("Position", 9000);
		controller.stop().restoreInstanceState(saved).start().resume();
		assertEquals(9000, player.getCurrentPosition());
	}

	/**
	 * While the progress bar shows, the background is the splash for the new orientation. Once it
	 * is hidden, the background turns black and the player is laid out again for its aspect.
	 */
	@Test
	public void rotationMovesTheSplashWhileLoadingElseTurnsBlackAndResizesThePlayer() {
		View main = activity.findViewById(R.id.LinearLayout1);
		rotate(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(R.drawable.tenet_p, shadowOf(main.getBackground()).getCreatedFromResId());
		rotate(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(R.drawable.tenet_l, shadowOf(main.getBackground()).getCreatedFromResId());

		// Hiding the bar marks loading as finished, which selects the resize branch.
		FragmentView.prBar.setVisibility(View.INVISIBLE);
		FragmentView.player.setStateSize(VideoViewScale.StateSize.ASPECT_4_3);
		rotate(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(0xFF000000, ((ColorDrawable) main.getBackground()).getColor());
		assertEquals(FragmentView.realSize.x, FragmentView.player.getLayoutParams().width);
		// At 4:3 on a portrait screen the full width is used and the height is cut below the
		// screen height.
		assertTrue(FragmentView.player.getLayoutParams().height < FragmentView.realSize.y);
	}

	private void rotate(int orientation) {
		// A copy of the current configuration, so only the orientation differs.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = orientation;
		controller.configurationChange(config);
	}

	/**
	 * An .mp4 link is taken over and stored as the video URL; other links load in the WebView
	 * until adsgoto is set. After that, portal links still load there, and any other link opens a
	 * browser intent.
	 */
	@Test
	public void videoLinksAreKeptAdLinksOpenInABrowserAndErrorsShowTheirText() {
		WebViewClient client = web().getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(FragmentView.wv, "http://cdn.localhost/film.mp4"));
		assertEquals("http://cdn.localhost/film.mp4", fragment().videoUrl);
		assertFalse(client.shouldOverrideUrlLoading(FragmentView.wv, "http://shop.localhost/"));

		page().adsgoto();
		assertFalse(client.shouldOverrideUrlLoading(FragmentView.wv, "http://tv.tenet.localhost/page"));
		// A portal link during an ad must not start a browser.
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(FragmentView.wv, "http://shop.localhost/"));
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://shop.localhost/"), browser.getData());

		client.onReceivedError(FragmentView.wv, -2, "host lookup", "http://tv.tenet.localhost/");
		// A load error replaces the page with text that names the error code.
		assertEquals("Error loading page, errorCode:-2", web().getLastLoadData().data);
	}

	/**
	 * Completion on vod loads nothing, while shift asks the page for the next shift. An error
	 * after playback was stopped reopens the stream and plays again.
	 */
	@Test
	public void aFinishedShiftAsksForTheNextAndAnErrorWhileStoppedRetries() throws Exception {
		MediaPlayer mp = prepared();
		console("command:playvideo;lastplayedtype=vod");
		video().getOnCompletionListener().onCompletion(mp);
		idle();
		assertNull(lastUrl());
		console("command:playvideo;lastplayedtype=shift");
		video().getOnCompletionListener().onCompletion(mp);
		idle();
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:bridgeApp('nextShift','',"));

		FragmentView.player.stopPlayback();
		video().getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// RESUME as the previous state shows the stream was opened again before start.
		assertTrue(FragmentView.player.isPlaying());
		assertEquals("the stream is opened again before start", ShadowVideoView.RESUME, video().getPrevVideoState());
	}

	/**
	 * A second activity is started, then the first is finished and the second is destroyed.
	 * needRefresh is cleared and the test waits 2.5 s, so any online check still scheduled would
	 * have set it true again.
	 */
	@Test
	public void destroyedPortalsStopTheirOnlineCheckWhenAnotherTookTheWebView() throws Exception {
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		finish();
		second.pause().stop().destroy();
		FragmentView.needRefresh = false;
		Thread.sleep(2500);
		idle();
		assertFalse("a destroyed portal's check ran", FragmentView.needRefresh);
		// teardown destroys the controller again, so a fresh activity is needed here.
		launch();
	}
}
