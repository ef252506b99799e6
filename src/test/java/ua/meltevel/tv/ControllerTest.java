/*
 * Uses the shared harness to test the video controller overlay: the buttons, media keys, double
 * tap, seek bar, channel keypad, channel browsing with the channel keys, and the screens popup.
 * Most tests first call showFull, which gives the page's categories, starts a programme from a
 * playvideo message and opens the controls in full screen. The checks read the controller's views
 * by id, the URLs loaded into the WebView, the toasts and the player state. The main looper is
 * advanced by hand, so delayed hides and channel switches run only when a test idles it.
 */
package ua.meltevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J8 controller overlay, J9 channel keypad, J10 channel browsing and J11 screens popup. */
public class ControllerTest extends AppTestBase {

	/** The page gives its channels, starts a programme full screen, and the user taps the video. */
	private VideoControllerView showFull(String playvideo) throws Exception {
		// The categories are needed before playvideo, because channel browsing looks the channel
		// up in the named category.
		page().setCategory(PageBridgeTest.CATEGORIES);
		console(playvideo);
		page().play("http://cdn.localhost/stream.m3u8");
		settle();
		// The player only plays once the media framework reports it prepared.
		prepared();
		page().videofull();
		settle();
		// A tap on the video is what shows the controls.
		page().clickVideo();
		settle();
		return FragmentView.player.controller;
	}

	/**
	 * Text of a controller view found by id.
	 */
	private static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * The top bar shows "chnum. chname. nameprog". btnPlay toggles playback and reports each
	 * change with toScreen: the last field is '2' when paused and '1' when playing, and 100 is the
	 * curpos in seconds.
	 */
	@Test
	public void controlsShowTheProgrammeAndBtnPlayPausesAndResumes() throws Exception {
		VideoControllerView c = showFull("command:playvideo;lastplayedtype=shift;chnum=5;chname=Five;nameprog=News;curpos=100");
		assertTrue(c.isShowing());
		assertEquals(View.VISIBLE, view(R.id.TopBar1).getVisibility());
		assertEquals("5. Five. News", text(R.id.tvName));
		assertTrue(text(R.id.curTime).matches("\\d{1,2}:\\d\\d"));
		assertEquals(View.VISIBLE, view(R.id.btnToLive).getVisibility());

		view(R.id.btnPlay).performClick();
		idle();
		assertFalse(FragmentView.player.isPlaying());
		assertEquals("javascript:bridgeApp('toScreen','0','100','2')", lastUrl());
		view(R.id.btnPlay).performClick();
		idle();
		assertTrue(FragmentView.player.isPlaying());
		assertEquals("javascript:bridgeApp('toScreen','0','100','1')", lastUrl());

		// The controls hide themselves after 4 s without input.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse("hidden after 4 s idle", c.isShowing());
	}

	/**
	 * Each press of btnSize moves the aspect through 4:3, 16:9 and fill. It changes the icon and
	 * the player height, but the width always stays at the fill width.
	 */
	@Test
	public void btnSizeCyclesTheAspectAndResizesThePlayer() throws Exception {
		showFull("command:playvideo;lastplayedtype=tv;chnum=2;curcatiptv=News");
		FrameLayout.LayoutParams size = (FrameLayout.LayoutParams) FragmentView.player.getLayoutParams();
		int fillWidth = size.width, fillHeight = size.height;
		VideoViewScale.StateSize[] cycle = {VideoViewScale.StateSize.ASPECT_4_3, VideoViewScale.StateSize.ASPECT_16_9, VideoViewScale.StateSize.FILL};
		int[] icons = {R.drawable.aspect_4_3, R.drawable.aspect_16_9, R.drawable.fullscreen_48};
		int[] heights = new int[3];
		for (int i = 0; i < 3; i++) {
			view(R.id.btnSize).performClick();
			// The new size takes effect only after a layout pass, so the test idles before it
			// reads the size.
			assertTrue("the new size waits for a layout", FragmentView.player.isLayoutRequested());
			idle();
			assertEquals(cycle[i], FragmentView.player.getStateSize());
			assertEquals(icons[i], image(view(R.id.btnSize)));
			heights[i] = size.height;
			assertEquals(fillWidth, size.width);
		}
		// The test screen is portrait, so both aspects letterbox: 4:3 keeps more height than 16:9.
		assertEquals((int) (fillHeight * (fillWidth * 1f / fillHeight) / 1.333333f), heights[0]);
		// 16:9 is wider than 4:3, so at the same width it keeps less height.
		assertTrue(heights[1] < heights[0]);
		// Fill comes back to the height measured at the start.
		assertEquals(fillHeight, heights[2]);
	}

	/**
	 * In LIVE the seek bar and btnToLive are hidden. SHIFT shows both and the recording mark, VOD
	 * shows only the bar, and the box size hides the top bar.
	 */
	@Test
	public void controlsFollowTheVideoStateAndTheBoxHidesTheTopBar() throws Exception {
		VideoControllerView c = showFull("command:playvideo;lastplayedtype=tv;chnum=2;curcatiptv=News");
		assertEquals(View.INVISIBLE, view(R.id.btnToLive).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.mediacontroller_progress).getVisibility());

		c.setStateVideo(VideoControllerView.StateVideo.SHIFT);
		assertEquals(View.VISIBLE, view(R.id.btnToLive).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.mediacontroller_progress).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.imageRec).getVisibility());

		c.setStateVideo(VideoControllerView.StateVideo.VOD);
		assertEquals(View.INVISIBLE, view(R.id.btnToLive).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.mediacontroller_progress).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.imageRec).getVisibility());

		c.setStateSizePlayer(VideoControllerView.StateSizePlayer.BOX);
		assertEquals(View.INVISIBLE, view(R.id.TopBar1).getVisibility());
	}

	/**
	 * The programme started one hour ago and lasts 3600000 ms. Progress 500 moves the player to
	 * half of that, 1800000. A change that the user did not make does not seek. Releasing the bar
	 * reports 1800 s to the page.
	 */
	@Test
	public void seekingMovesThePlayerButIntoTheLast30SecondsGoesLive() throws Exception {
		long started = System.currentTimeMillis() / 1000 - 3600;
		VideoControllerView c = showFull("command:playvideo;lastplayedtype=shift;progstart=" + started);
		video().setDuration(3600000);
		SeekBar bar = (SeekBar) view(R.id.mediacontroller_progress);
		SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(bar);
		seek.onProgressChanged(bar, 500, true);
		assertEquals(1800000, FragmentView.player.getCurrentPosition());
		seek.onProgressChanged(bar, 700, false);
		assertEquals("only the user's drags seek", 1800000, FragmentView.player.getCurrentPosition());
		seek.onStopTrackingTouch(bar);
		idle();
		assertEquals("javascript:bridgeApp('toScreen','0','1800','1')", lastUrl());

		// 999 lies within the last 30 s of the programme, so the app switches to live instead of
		// seeking.
		seek.onProgressChanged(bar, 999, true);
		idle();
		assertEquals("javascript:bridgeApp('toLive','','1800','')", lastUrl());
		assertEquals(VideoControllerView.StateVideo.LIVE, c.getStateVideo());
		seek.onProgressChanged(bar, 100, true);
		// In LIVE the bar no longer moves the player.
		assertEquals("LIVE does not seek", 1800000, FragmentView.player.getCurrentPosition());
	}

	/**
	 * Checks each control in turn: btnToLive, a double tap and btnBack in full screen,
	 * closeVideoFull in vod, the fullscreen toggle, the media keys and Back. In the box size with
	 * shift, a double tap asks for the full-screen player.
	 */
	@Test
	public void buttonsKeysAndDoubleTapAct() throws Exception {
		VideoControllerView c = showFull("command:playvideo;lastplayedtype=shift;chnum=5");
		view(R.id.btnToLive).performClick();
		idle();
		assertTrue(lastUrl().startsWith("javascript:bridgeApp('toLive'"));
		assertEquals(VideoControllerView.StateVideo.LIVE, c.getStateVideo());

		doubleTap(c);
		assertEquals("javascript:common.a.toMinPlayer()", lastUrl());
		view(R.id.btnBack).performClick();
		assertEquals("javascript:common.a.toMinPlayer()", lastUrl());
		assertFalse(c.isShowing());
		console("command:playvideo;lastplayedtype=vod");
		// With vod as the last played type, closing full screen closes the player.
		c.closeVideoFull();
		assertEquals("javascript:closeplayer()", lastUrl());

		c.show();
		boolean full = FragmentView.player.isFullScreen();
		view(R.id.fullscreen).performClick();
		assertEquals(!full, FragmentView.player.isFullScreen());

		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertFalse(FragmentView.player.isPlaying());
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		assertTrue(FragmentView.player.isPlaying());
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertFalse(FragmentView.player.isPlaying());
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(c.isShowing());

		page().videobox(0, 0, 320, 180, 1280, 720);
		settle();
		console("command:playvideo;lastplayedtype=shift");
		doubleTap(c);
		assertEquals("javascript:common.a.toFullScreenPlayer()", lastUrl());
	}

	/**
	 * Two taps at the same point, 150 ms apart, each 50 ms long, with times taken from the uptime
	 * clock that MotionEvent uses.
	 */
	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		v.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.onTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/**
	 * btnTvNumber opens the keypad as a dialog, which the shadow reports as the latest dialog.
	 */
	private KeyTVPopup keypad() throws Exception {
		showFull("command:playvideo;lastplayedtype=shift;chnum=5");
		view(R.id.btnTvNumber).performClick();
		return (KeyTVPopup) ShadowDialog.getLatestDialog();
	}

	/**
	 * Keys are found by their tags, which ButtonsClickListener reads to decide what to do.
	 */
	private static void press(KeyTVPopup popup, String... keys) {
		for (String key : keys)
			popup.getKeyTV().findViewWithTag(key).performClick();
	}

	/**
	 * Typing 1 and 2 shows "12". OK sends toCh with '12', switches the controller to LIVE and
	 * closes the keypad.
	 */
	@Test
	public void keypadSendsTheTypedChannel() throws Exception {
		KeyTVPopup popup = keypad();
		assertTrue(popup.isShowing());
		press(popup, "1", "2");
		assertEquals("12", popup.getKeyTV().display.getText().toString());
		press(popup, KeyTV.OK);
		idle();
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:bridgeApp('toCh','12',"));
		assertEquals(VideoControllerView.StateVideo.LIVE, FragmentView.player.controller.getStateVideo());
		assertFalse(popup.isShowing());
	}

	/**
	 * OK on an empty display sends nothing but still closes the keypad.
	 */
	@Test
	public void keypadClearEmptiesAndOkWithNoNumberSendsNothing() throws Exception {
		KeyTVPopup popup = keypad();
		press(popup, "7", KeyTV.CLEAR);
		assertEquals("", popup.getKeyTV().display.getText().toString());
		press(popup, KeyTV.OK);
		idle();
		assertNull(lastUrl());
		assertFalse(popup.isShowing());
	}

	/**
	 * The channel keys do nothing in VOD. In LIVE on channel 2 of News, up moves to 3, and a
	 * repeated key event does not move any further. Up and down wrap at the ends of the category.
	 * The switch is sent 3 s after the last key, so nothing loads at 2.9 s and toCh '1' loads by
	 * 3.1 s.
	 */
	@Test
	public void channelKeysBrowseTheCategoryAndSwitchAfterThreeSeconds() throws Exception {
		VideoControllerView c = showFull("command:playvideo;lastplayedtype=vod;filmname=Film");
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP);
		c.dispatchKeyEvent(up);
		assertEquals("no pending channel in VOD", View.INVISIBLE, view(R.id.tmpChannel).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(lastUrl());

		console("command:playvideo;lastplayedtype=tv;chnum=2;chname=Two;curcatiptv=News");
		c.show();
		c.dispatchKeyEvent(up);
		// A repeat count of 1 marks this as a held key rather than a new press.
		c.dispatchKeyEvent(KeyEvent.changeTimeRepeat(up, up.getEventTime(), 1));
		assertEquals("  3 - Three", text(R.id.tmpChannel));
		c.dispatchKeyEvent(up);
		assertEquals(View.VISIBLE, view(R.id.tmpChannel).getVisibility());
		assertEquals("wraps around", "  1 - One", text(R.id.tmpChannel));
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
		assertEquals("wraps back", "  3 - Three", text(R.id.tmpChannel));
		c.dispatchKeyEvent(up);
		assertEquals("  1 - One", text(R.id.tmpChannel));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(lastUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:bridgeApp('toCh','1',"));
	}

	/**
	 * Two devices are listed and the one with tvalId 8 is selected. The screens button shows, and
	 * the popup opens with one row per device.
	 */
	private ListView screens() throws Exception {
		console("command:listdevice;AA:BB|BoxA|7|Living room|1;CC:DD|BoxB|8||0");
		console("command:listdeviceon;8");
		showFull("command:playvideo;lastplayedtype=tv;chnum=2;curcatiptv=News");
		assertEquals(View.VISIBLE, view(R.id.btnToScreen).getVisibility());
		view(R.id.btnToScreen).performClick();
		idle();
		ListView list = FragmentView.player.controller.screenPopup.listScreens;
		assertEquals(2, list.getChildCount());
		return list;
	}

	/**
	 * The resource id the button's drawable was created from.
	 */
	private static int image(View button) {
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A view inside the list row at the given position.
	 */
	private static View row(ListView list, int position, int id) {
		return list.getChildAt(position).findViewById(id);
	}

	/**
	 * A device with a name shows that name; one without shows "MAC (model)". Only the row with
	 * show set has its buttons visible, and the tvpult icon is active only on the selected row.
	 * pctv sends toScreen with the device's tvalId and mode '0'. tvpult on the selected row sends
	 * mode '3' and turns the icon inactive. Both actions show a toast that names the device.
	 */
	@Test
	public void screensPopupListsDevicesAndItsButtonsTellThePage() throws Exception {
		ListView list = screens();
		assertEquals("Living room", ((EditText) row(list, 0, R.id.tvScreen)).getText().toString());
		assertEquals("CC:DD (BoxB)", ((EditText) row(list, 1, R.id.tvScreen)).getText().toString());
		assertEquals(View.INVISIBLE, row(list, 0, R.id.tvpcBtn).getVisibility());
		assertEquals(View.VISIBLE, row(list, 0, R.id.layoutButtons).getVisibility());
		assertEquals(View.INVISIBLE, row(list, 1, R.id.layoutButtons).getVisibility());
		assertEquals(R.drawable.tvpult, image(row(list, 0, R.id.tvpultBtn)));
		assertEquals(R.drawable.tvpultact, image(row(list, 1, R.id.tvpultBtn)));

		row(list, 0, R.id.pctvBtn).performClick();
		idle();
		assertTrue(lastUrl(), lastUrl().matches("javascript:bridgeApp\\('toScreen','7','\\d+','0'\\)"));
		assertEquals("Перевод контента на приставку: Living room", ShadowToast.getTextOfLatestToast());

		row(list, 1, R.id.tvpultBtn).performClick();
		idle();
		assertTrue(lastUrl(), lastUrl().matches("javascript:bridgeApp\\('toScreen','8','\\d+','3'\\)"));
		assertEquals(R.drawable.tvpult, image(row(list, 1, R.id.tvpultBtn)));
		assertEquals("Удалить связь с приставкой: CC:DD (BoxB)", ShadowToast.getTextOfLatestToast());

		// The name can be edited only after a long click. Done sends renameDevice, stores the new
		// name in the model and locks the field again.
		EditText name = (EditText) row(list, 1, R.id.tvScreen);
		assertNull(name.getKeyListener());
		name.performLongClick();
		name.setText("Kitchen");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals("javascript:bridgeApp('renameDevice','8','Kitchen','')", lastUrl());
		assertEquals("Kitchen", FragmentView.listDevice.get(1).getName());
		assertNull(name.getKeyListener());
	}

	/**
	 * The tvpc button shows only when connectconst is 1; a click sends mode '5' and closes the
	 * popup.
	 */
	@Test
	public void tvpcShowsOnlyWithConnectconstAndClosesThePopup() throws Exception {
		page().setConnectConst(1);
		ListView list = screens();
		assertEquals(View.VISIBLE, row(list, 0, R.id.tvpcBtn).getVisibility());
		row(list, 0, R.id.tvpcBtn).performClick();
		idle();
		assertTrue(lastUrl(), lastUrl().matches("javascript:bridgeApp\\('toScreen','7','\\d+','5'\\)"));
		assertEquals("Перевод контента с приставки: Living room", ShadowToast.getTextOfLatestToast());
		assertFalse(FragmentView.player.controller.screenPopup.isShowing());
	}
}
