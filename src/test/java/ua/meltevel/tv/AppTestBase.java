package ua.meltevel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as the app starts and plays the page's and the media framework's parts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void launch() {
		// The app keeps its state in statics, which outlive one test's activity.
		FragmentView.needRefresh = true;
		FragmentView.adsstart = FragmentView.adsstop = FragmentView.adsgoto = FragmentView.adsclick = false;
		FragmentView.showWindow = FragmentView.connectconst = 0;
		FragmentView.webWidth = FragmentView.webHeight = 0;
		FragmentView.listCategories = null;
		FragmentView.listDevice.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void finish() {
		controller.pause().stop().destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the bridge's thread to hand the page's calls on, then runs them. */
	static void settle() throws Exception {
		MyJavaInterface.bridgeCalls.submit(() -> { }).get();
		idle();
	}

	static ShadowWebView web() {
		return shadowOf(FragmentView.wv);
	}

	static MyJavaInterface page() {
		return (MyJavaInterface) web().getJavascriptInterface("javaint");
	}

	static void console(String message) {
		web().getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG));
	}

	static String lastUrl() {
		return web().getLastLoadedUrl();
	}

	static ShadowVideoView video() {
		return shadowOf(FragmentView.player);
	}

	/** The media framework reports the clip prepared, with a player that holds a source. */
	static MediaPlayer prepared() throws IOException {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource("clip");
		video().getOnPreparedListener().onPrepared(mp);
		idle();
		return mp;
	}

	static View view(int id) {
		return FragmentView.player.controller.findViewById(id);
	}
}
