/*
 * Tests the two-way bridge between the portal page and the app. The page's calls go through the
 * javaint interface, and its console messages go through the chrome client. The app's answers
 * arrive as javascript: URLs loaded into the WebView. Bridge calls that touch the player run on a
 * separate thread, so those tests call settle before they check anything. CATEGORIES is shared
 * with ControllerTest, which needs the same channel list.
 */
package ua.meltevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.net.NetworkInterface;

/** J3 page asks, J4 page sets state, J5 playback from the page, J6 console commands, J7 app tells the page. */
public class PageBridgeTest extends AppTestBase {

	/**
	 * Kids has no channels; News has channels 1 to 3, so chnum "2" sits at index 1.
	 */
	static final String CATEGORIES = "{\"listCategories\":[{\"name\":\"Kids\",\"listChannels\":[]},"
			+ "{\"name\":\"News\",\"listChannels\":[{\"chnum\":\"1\",\"name\":\"One\"},"
			+ "{\"chnum\":\"2\",\"name\":\"Two\"},{\"chnum\":\"3\",\"name\":\"Three\"}]}]}";

	/** What the machine's own interface reports, as hex pairs joined by ':'. */
	private static String mac(String name) throws Exception {
		NetworkInterface intf = NetworkInterface.getByName(name);
		byte[] address = intf == null ? null : intf.getHardwareAddress();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; address != null && i < address.length; i++)
			sb.append(i == 0 ? "" : ":").append(String.format("%02X", address[i]));
		return sb.toString();
	}

	@Test
	public void pageAsksForAddressesVersionAndPlaying() throws Exception {
		// The page gets the MACs as the machine reports them, the version "1.46", and playing only
		// after the player is prepared.
		assertEquals(mac("wlan0"), page().getWifiMac());
		assertEquals(mac("eth1"), page().getEth1Mac());
		assertEquals("1.46", page().getVersion());
		assertFalse(page().isPlaying());
		prepared();
		assertTrue(page().isPlaying());

		page().play("http://cdn.localhost/live.m3u8");
		settle();
		String eth0 = "Eth MAC: " + mac("eth0");
		// Playing a URL logs the eth0 MAC under the fragment's tag.
		assertTrue(ShadowLog.getLogsForTag("FragmentView").stream().anyMatch(l -> l.msg.equals(eth0)));
	}

	/**
	 * setCategory accepts whitespace around the JSON. setSizePortal sets each player multiplier to
	 * the real screen size divided by the portal size, such as realSize.x / 1280.
	 */
	@Test
	public void pageSetsTheStateThatTheAppReads() throws Exception {
		FragmentView fragment = (FragmentView) activity.getFragmentManager().findFragmentById(R.id.fragment_view);
		page().setShowWindow(1);
		page().setConnectConst(1);
		page().setSizePortal(1280, 720);
		page().adsgoto();
		page().setCategory(" " + CATEGORIES + "\n");
		assertEquals(1, fragment.getShowWindow());
		assertEquals(1, FragmentView.getConnectconst());
		assertEquals(FragmentView.realSize.x / 1280f, FragmentView.player.multiX, 1e-6);
		assertEquals(FragmentView.realSize.y / 720f, FragmentView.player.multiY, 1e-6);
		assertTrue(fragment.isAdsgoto());
		assertEquals("Three", FragmentView.listCategories.getItem("News").getListChannels().get(2).getName());

		page().setUseApplication();
		assertEquals("javascript:setUseApplication(2)", lastUrl());
	}

	/**
	 * For shift, play sets the path and seeks to curpos, 120 s giving 120000 ms, but playback
	 * waits for prepared.
	 */
	@Test
	public void pagePlaysPausesSetsVolumeAndStops() throws Exception {
		console("command:playvideo;lastplayedtype=shift;curpos=120;progstart=0");
		page().play("http://cdn.localhost/shift.m3u8");
		settle();
		assertEquals("http://cdn.localhost/shift.m3u8", video().getVideoPath());
		assertEquals(120000, FragmentView.player.getCurrentPosition());
		assertFalse(FragmentView.player.isPlaying());

		MediaPlayer mp = prepared();
		assertTrue(FragmentView.player.isPlaying());
		page().setVolume(50);
		settle();
		// The volume is logarithmic: for 50 the left volume is 1 - ln 50 / ln 100, about 0.15.
		assertEquals(1 - Math.log(50) / Math.log(100), shadowOf(mp).getLeftVolume(), 1e-6);

		page().pause();
		settle();
		assertFalse(FragmentView.player.isPlaying());
		// A pause from the page also shows the controls.
		assertTrue(FragmentView.player.controller.isShowing());
		page().stop();
		settle();
		assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
	}

	/**
	 * videofull sizes the container to the screen width and keeps the WebView on top. videobox
	 * places the container at the page's coordinates scaled by the multipliers, so a width of 320
	 * becomes 320 * multiX. videoToFront and videoToBack swap which child is last. clickVideo
	 * brings the video to the front and shows the controls.
	 */
	@Test
	public void pagePlacesAndLayersThePlayer() throws Exception {
		prepared();
		FrameLayout main = (FrameLayout) FragmentView.wv.getParent();
		page().videofull();
		settle();
		assertEquals(VideoControllerView.StateSizePlayer.FULL, FragmentView.player.controller.getStateSizePlayer());
		assertEquals(FragmentView.realSize.x, FragmentView.videoContainer.getLayoutParams().width);
		assertEquals(FragmentView.wv, main.getChildAt(main.getChildCount() - 1));

		page().videobox(100, 50, 320, 180, 1280, 720);
		settle();
		FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) FragmentView.videoContainer.getLayoutParams();
		assertEquals(VideoControllerView.StateSizePlayer.BOX, FragmentView.player.controller.getStateSizePlayer());
		assertEquals((int) (320 * FragmentView.player.multiX), box.width);
		assertEquals((int) (50 * FragmentView.player.multiY), box.topMargin);

		page().videoToFront();
		settle();
		assertEquals(FragmentView.videoContainer, main.getChildAt(main.getChildCount() - 1));
		page().videoToBack();
		settle();
		assertEquals(FragmentView.wv, main.getChildAt(main.getChildCount() - 1));
		page().clickVideo();
		settle();
		assertEquals(FragmentView.videoContainer, main.getChildAt(main.getChildCount() - 1));
		assertTrue(FragmentView.player.controller.isShowing());
	}

	/**
	 * Entries are separated by ';' and fields by '|', in the order MAC, model, tvalId, name and
	 * show. An empty name stays "". listdeviceon marks as selected the entry with that tvalId.
	 */
	@Test
	public void consoleListsDevicesAndMarksTheSelected() {
		console("command:listdevice;AA:BB|BoxA|7|Living room|1;CC:DD|BoxB|8||0");
		console("command:listdeviceon;8");
		assertEquals(2, FragmentView.listDevice.size());
		Model first = FragmentView.listDevice.get(0), second = FragmentView.listDevice.get(1);
		assertEquals("AA:BB BoxA 7 Living room", first.getMAC() + " " + first.getModelName() + " " + first.getTvalId() + " " + first.getName());
		assertTrue(first.isShow());
		assertFalse(first.isSelected());
		assertEquals("", second.getName());
		assertFalse(second.isShow());
		assertTrue(second.isSelected());
	}

	/**
	 * For tv, playvideo fills the controller's channel and programme fields, and channel 2 is
	 * found at index 1 in News. Under shift the lookup returns -1. The controller's device list is
	 * the same list FragmentView keeps.
	 */
	@Test
	public void consolePlayvideoSetsTheControllersChannelAndState() {
		page().setCategory(CATEGORIES);
		VideoControllerView c = FragmentView.player.controller;
		console("command:playvideo;lastplayedtype=tv;chid=11;chnum=2;chname=Two;nameprog=Morning;curcatiptv=News;playcurprogid=5;duration=3600;curpos=10;progstart=0");
		assertEquals(VideoControllerView.StateVideo.LIVE, c.getStateVideo());
		assertEquals("2 Two Morning 11 5 3600 10", c.getChnum() + " " + c.getChname() + " " + c.getProgName() + " " + c.getChid() + " " + c.getProgid() + " " + c.getDuration() + " " + c.getCurpos());
		assertEquals(1, c.findChannelInList("2", "News"));
		assertEquals(FragmentView.listDevice, c.getList());

		console("command:playvideo;lastplayedtype=shift;progstart=1700000000");
		assertEquals(VideoControllerView.StateVideo.SHIFT, c.getStateVideo());
		assertEquals(1700000000, c.getProgstart());
		assertEquals("shift does not browse channels", -1, c.findChannelInList("2", "News"));
		console("command:playvideo;lastplayedtype=vod;filmname=Film");
		assertEquals(VideoControllerView.StateVideo.VOD, c.getStateVideo());
		assertEquals("Film", c.getFname());
	}

	/**
	 * adsstart sets landscape. adsclick after adsgoto clicks the page's play and pause button.
	 * adsstop clears all three flags and releases the orientation.
	 */
	@Test
	public void consoleAdCommandsSetTheFlagsAndOrientation() {
		FragmentView fragment = (FragmentView) activity.getFragmentManager().findFragmentById(R.id.fragment_view);
		console("command:adsstart");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(FragmentView.adsstart);
		console("command:adsgoto");
		console("command:adsclick");
		assertTrue(fragment.isAdsgoto() && fragment.isAdsclick());
		assertEquals("javascript: $('#playpause').click()", lastUrl());
		console("command:adsstop");
		assertTrue(FragmentView.adsstop);
		assertFalse(FragmentView.adsstart || fragment.isAdsgoto() || fragment.isAdsclick());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		console("command:setUseApplication");
		assertEquals("javascript:setUseApplication(2)", lastUrl());
	}

	/**
	 * For toLive the third argument is replaced by the position in whole seconds, so 125400 ms
	 * gives '125'; for renameDevice it is kept. Quotes are written as \x27 and \x22, and a
	 * backslash is doubled, so the text cannot end the JavaScript string.
	 */
	@Test
	public void appCommandsReachThePageEscapedWithThePositionInSeconds() throws Exception {
		prepared();
		FragmentView.player.seekTo(125400);
		FragmentView.player.sendCommandPortal("toLive", "a'b\\c", "ignored", "1");
		idle();
		assertEquals("javascript:bridgeApp('toLive','a\\x27b\\\\c','125','1')", lastUrl());
		FragmentView.player.sendCommandPortal("renameDevice", "7", "Kid's \"room\"", "");
		idle();
		assertEquals("javascript:bridgeApp('renameDevice','7','Kid\\x27s \\x22room\\x22','')", lastUrl());
	}
}
