/*
 * Hosts a TV player screen in which a page loaded in a WebView drives a native VideoViewScale laid
 * over or under it. The page talks to native code in two ways: console messages parsed in
 * onConsoleMessage (ads state, device lists, playback metadata), and static methods such as
 * videobox, play and setVolume that post String commands to one Handler, which changes the player
 * on the thread that created the view. Native code talks back by loading javascript: URLs into the
 * WebView. A Timer checks connectivity every ten seconds, loading or reloading the page once the
 * network is up and showing a blocking dialog while it is down. Much of the state is static, so
 * the static entry points act on whichever view onCreateView last set up.
 */
package ua.meltevel.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crash.FirebaseCrash;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ua.meltevel.tv.json.CategoriesList;
import ua.meltevel.tv.utils.Utils;

/**
 * The static fields below are written in onCreateView, so none of the static methods that post to
 * the handler or touch wv may be called before it has run.
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class FragmentView  extends Fragment  {

	// Shared WebView; set in onCreateView and set to null in onDestroy, and the timer tick checks
	// it for null before loading into it.
	static WebView wv;
	// True while the page still needs a load; set on each offline tick, cleared when a load
	// reaches 100 percent or after an online tick has handled it.
	static boolean needRefresh = true;

	// Ad state flags set from the page's command:ads* console messages; adsgoto also sends
	// off-site links to an external app, and callers read and reset adsgoto and adsclick through
	// the getters and clear methods below.
	static boolean adsstart = false;
	static boolean adsstop = false;
	static boolean adsgoto = false;
	static boolean adsclick = false;

	static int showWindow = 0;
    static int connectconst = 0;

	static MainActivity activity = null;

	static VideoViewScale player;
    // Width and height of the page layout that videobox coordinates refer to; refreshMulti divides
    // the real screen size by them to get the scale factors.
    static int webWidth = 0;
	static int webHeight = 0;
	// Video box in page coordinates, written by the videobox and videofull messages and scaled
	// onto the screen by resizePlayer.
	static int posx = 0;
	static int posy = 0;
	static int width = 0;
	static int height = 0;

	private static Handler handler;
	// Player of the last prepared source, null until the first onPrepared; setVolume messages
	// apply to it directly.
	private static MediaPlayer mediaPlayer;
	// Last volume from a setVolume message, 1 being full volume; it is re-applied each time a
	// source is prepared.
	private static float volume = 1;

	// Physical screen size in pixels, refreshed on configuration changes; resizePlayer clamps the
	// video box to it.
	static Point realSize;
	static Point appUsableSize;
	FrameLayout fl_main;
	static FrameLayout videoContainer;
	
	// Built as non-cancelable, so offlineDialogShown is cleared only by its two buttons.
	AlertDialog.Builder offlineDialog;
	Timer tOnline;

	String videoUrl;
	String fromJavascript;
	public static Context context;
	
	public String curURL;

	static ProgressBar prBar;

	private static int orientation;
    boolean firstLoad = true;

	// Devices parsed from command:listdevice, with selection flags from command:listdeviceon; the
	// same list object is handed to the controller on each playvideo message.
	final static ArrayList<Model> listDevice = new ArrayList<Model>();
    private boolean  isConnected =true;
    static CategoriesList listCategories;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// activity must be set before getRealScreenSize is called further down, since that method
		// reads the window manager from it.
		activity = (MainActivity) getActivity();
		context=getActivity();

		final View viewHierarchy = inflater.inflate(R.layout.fragment_view, container,false); 
		
		prBar = (ProgressBar)viewHierarchy.findViewById(R.id.prBar);
		wv = (WebView) viewHierarchy.findViewById(R.id.wv);
		wv.setBackgroundColor(Color.TRANSPARENT);
		videoContainer = (FrameLayout)viewHierarchy.findViewById(R.id.videoSurfaceContainer);
		fl_main = (FrameLayout)viewHierarchy.findViewById(R.id.fl_main);


		realSize = getRealScreenSize(context);

		player = (VideoViewScale) viewHierarchy.findViewById(R.id.vv);


        player.initVideoViewScale();
		// On prepare, the controller is anchored to the video container, the stored volume is
		// applied and playback starts; the play message later installs an identical listener.
		player.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				
				FrameLayout fr = (FrameLayout) viewHierarchy.findViewById(R.id.videoSurfaceContainer);

				player.controller.setAnchorView(fr);
				
				mediaPlayer = mp;
				mediaPlayer.setVolume(volume, volume);
				player.start();
				
				
			}
			
		});
		
			    
		   
		// Runs on the thread that created the fragment view, so the static methods below can be
		// called from other threads, such as the JavaScript bridge, and still change views here.
		// Each message obj must be a String command.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				String tmpStr = (String)msg.obj;


				if (tmpStr.equals("pause")) {
					player.pause();
					player.controller.showLarge();
				}
				else if (tmpStr.equals("stop")) {
					player.stop();
				}
				else if (tmpStr.equals("videofull")) {
					// Full screen uses the whole real screen at the origin; resizePlayer still
					// multiplies this by the scale factors and then clamps, so 1920 wide times a
					// factor of 1.5 is clamped back to 1920.
					width = FragmentView.realSize.x;
					height = FragmentView.realSize.y;
					posx = 0;
					posy = 0;
                    player.controller.hide();
                    player.setFullVideo(true);

					FragmentView.this.resizePlayer();

		            // The WebView is raised above the video container so the page stays on top of
		            // the video.
		            wv.bringToFront();
					player.controller.refreshControls();
					
				}
				else if (tmpStr.startsWith("videobox")) {

					
					String fullMessage = tmpStr;
					String tmpString = "videobox:";
					// Prefixing ';' makes the first split element empty, so the loop starts at 1;
					// '=|=' is accepted as an alternative separator. For videobox:posx=10;posy=20;
					// the elements are '', 'posx=10', 'posy=20'.
					fullMessage = ";"+ fullMessage.substring(tmpString.length()).replace("=|=", ";");
					String[] arrayMessage = fullMessage.split("\\;");
				    String tmpStr2 ;
				    for( int i=1; i < arrayMessage.length; i++ )
				    {
				    	 tmpStr2 = arrayMessage[i].trim();

				        if (tmpStr2.indexOf("posx=")!=-1) {
				        	posx = Integer.parseInt(tmpStr2.substring("posx=".length()));
				        }
				        if (tmpStr2.indexOf("posy=")!=-1) {
				        	posy = Integer.parseInt(tmpStr2.substring("posy=".length()));
				        }
				        // startsWith rather than indexOf keeps webwidth= from also setting width,
				        // since webwidth= contains width=; the same holds for height.
				        if (tmpStr2.startsWith("width=")) {
				        	width = Integer.parseInt(tmpStr2.substring("width=".length()));
				        }
				        if (tmpStr2.startsWith("height=")) {
				        	height = Integer.parseInt(tmpStr2.substring("height=".length()));
				        }
				        if (tmpStr2.startsWith("webwidth=")) {
				        	webWidth = Integer.parseInt(tmpStr2.substring("webwidth=".length()));
				        }
				        if (tmpStr2.startsWith("webheight=")) {
				        	webHeight = Integer.parseInt(tmpStr2.substring("webheight=".length()));
				        }
				    

				    }
				    

                    player.controller.hide();

                    player.setFullVideo(false);

                    FragmentView.this.resizePlayer();

		            wv.bringToFront();
					player.controller.refreshControls();
					
				}
				else if (tmpStr.equals("clickvideo")) {
                    // A click raises the video above the page and shows the playback controls.
                    videoContainer.bringToFront();
					player.controller.show();
				}

                else if (tmpStr.equals("dblclickvideo")) {

                }


				else if (tmpStr.equals("videotofront")) {

					videoContainer.bringToFront();
				}
				else if (tmpStr.equals("videotoback")) {
					wv.bringToFront();
				}
				else if (tmpStr.startsWith("play ")) {
                    try
                    {
                        // The thrown exception is caught at once, so every play request logs the
                        // user agent, IP and MAC addresses and reports an exception to Firebase
                        // Crash before the rest of this block switches the source.
                        throw (new NullPointerException());
                    }
                    catch(NullPointerException ex)
                    {
                        FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "UserAgent: " + wv.getSettings().getUserAgentString());
                        FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "IP: " + Utils.getIPAddress(true).replace('.',':'));
                        FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "WiFi MAC: " + Utils.getWifiMacAddress());
                        FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "Eth MAC: " + Utils.getEthMacAddress());
                        FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "VERSION_CODE: 46");
                        FirebaseCrash.report(ex);
                        if (tmpStr.indexOf("play ") != -1) {
                            curURL = tmpStr.substring("play ".length());
                        }
                        try {
                            // Playback stops and the prepared listener is replaced before the new
                            // path is set, so the new source starts itself once prepared.
                            player.stopPlayback();
                            player.setOnPreparedListener(null);
                            player.setOnPreparedListener(new OnPreparedListener() {
                                public void onPrepared(MediaPlayer mp) {
                                    FrameLayout fr = (FrameLayout) viewHierarchy.findViewById(R.id.videoSurfaceContainer);
                                    player.controller.setAnchorView(fr);
                                    mediaPlayer = mp;
                                    mediaPlayer.setVolume(volume, volume);
                                    player.start();

                                }
                            });

                        } catch (Exception e) {
                            FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "UserAgent: " + wv.getSettings().getUserAgentString());
                            FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "IP: " + Utils.getIPAddress(true).replace('.', ':'));
                            FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "WiFi MAC: " + Utils.getWifiMacAddress());
                            FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "Eth MAC: " + Utils.getEthMacAddress());
                            FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "VERSION_CODE: 46");
                            FirebaseCrash.report(e);
                            e.printStackTrace();
                        }
                        try {
                            player.setVideoPath(curURL);
                        } catch (Exception ex1) {
                            System.out.println("error:  " + ex1.getMessage() + " curURL:" + curURL);
                        }
                        // In time-shift mode the new stream seeks to the controller position in
                        // seconds: with a programme start set it goes back 60 s, so curpos 300
                        // seeks to 240000 ms; otherwise curpos 300 seeks to 300000 ms, and curpos
                        // 0 does not seek.
                        if (player.controller.getStateVideo() == VideoControllerView.StateVideo.SHIFT) {
                            if (player.controller.getProgstart() != 0) {
                                player.seekTo((int) ((player.controller.getCurpos() - 60) * 1000L));
                            } else {
                                if (player.controller.getCurpos() != 0) {
                                    player.seekTo((int) (player.controller.getCurpos() * 1000L));
                                }
                            }
                        }
                    }
				}
				else if (tmpStr.startsWith("setVolume")) {
					
					String fullMessage = tmpStr;
					String tmpString = "setVolume:";
					fullMessage = ";"+ fullMessage.substring(tmpString.length()).replace("=|=", ";");
					String[] arrayMessage = fullMessage.split("\\;");
				    String tmpStr2 ;
				    // Volume 10 is used if the message has no vol= field.
				    int vol = 10;
				    for( int i=1; i < arrayMessage.length; i++ )
				    {
				    	 tmpStr2 = arrayMessage[i].trim();

				        if (tmpStr2.indexOf("vol=")!=-1) {
				        	vol = Integer.parseInt(tmpStr2.substring("vol=".length()));
				        }
				    }
				    // Worked values: vol 0 gives 1 - log 100 / log 100 = 0, vol 90 gives 1 - log
				    // 10 / log 100 = 0.5, vol 99 gives 1 - 0 = 1.
				    int max = 100;
				    // logarithmic volume curve; at or above max the volume is full
				    volume = (float) (1.0 - (max - vol > 0 ? Math.log(max - vol) : 0.0) / Math.log(max));
				    
					// This needs a prepared player, since mediaPlayer is null before the first
					// onPrepared.
					mediaPlayer.setVolume(volume, volume);
				}

			}
		};
		

		prBar.setProgress(0);
		
		// Get tracker.
		Tracker t = ((TenetTVApplication) activity.getApplication()).getTracker(TenetTVApplication.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("FragmentView");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory("Action")
		    .setAction("Просмотр контента fragment").build());
		
		
		
		WebSettings webSettings = wv.getSettings();
		// JavaScript is required: the page issues commands through console output and the javaint
		// interface, and native code answers with javascript: URLs.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		// No cache mode, together with the cleared history, form data and cache below, makes each
		// start fetch the page fresh.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		wv.clearHistory();
		wv.clearFormData();
		wv.clearCache(true);


		webSettings.setAllowFileAccess(true);
		wv.addJavascriptInterface(new MyJavaInterface(), "javaint");
		wv.setNetworkAvailable(isConnected);
		// Start page; the positive button of the offline dialog also resets curURL to it.
		curURL = getResources().getString(R.string.url_site_dev);

		// The orientation requested at creation is saved so ads can force landscape and
		// restoreOrientation can put it back.
		setOrientation(((Activity) context).getRequestedOrientation());

		String title = getResources().getString(R.string.msgtitle);
		String message = getResources().getString(R.string.message);
		String buttonPosString = getResources().getString(R.string.postext);
		String buttonNegString = getResources().getString(R.string.negtext);
		offlineDialogShown = false;
		offlineDialog = new AlertDialog.Builder(context);
		offlineDialog.setTitle(title); // заголовок
		offlineDialog.setMessage(message); // сообщение
		offlineDialog.setPositiveButton(buttonPosString, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the flag lets the next timer tick test connectivity again; an
				// IllegalStateException from prepareAsync is only printed.
				offlineDialogShown = false;
				try {
					FragmentView.getMediaPlayer().prepareAsync();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				player.getCurrentPosition();
				if (player.controller.getStateVideo() ==VideoControllerView.StateVideo.LIVE) {
					
				}
				curURL = getResources().getString(R.string.url_site_dev);


			}
		});
		offlineDialog.setNegativeButton(buttonNegString, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining shows a toast and ends the activity.
				Toast.makeText(FragmentView.context, getResources().getString(R.string.negtoast), Toast.LENGTH_LONG).show();
				offlineDialogShown = false;
				((Activity) context).finish();
			}
		});

		offlineDialog.setCancelable(false);
		


    	// Created on the fragment's thread, so each timer tick posted here runs where the views
    	// can be touched.
    	final Handler handlerOnline = new Handler();
        tOnline = new Timer();              
        // First tick after 2 seconds, then every 10 seconds until onDestroy cancels the timer.
        tOnline.schedule(new TimerTask() {                    
            @Override
            public void run() {
                handlerOnline.post(new Runnable() {                          
                    @Override
                    public void run() {
                    	System.out.println("handlerOnline progress isOnline(): "+isOnline()+" needRefresh: "+needRefresh);
                    	// isOnline shows the offline dialog on the first failed check and then
                    	// keeps returning false until a dialog button resets it, so needRefresh
                    	// stays true throughout the outage.
                    	if (isOnline()) {

                    		if (needRefresh) {
                            	if (wv != null) {
    	                    		prBar.setVisibility(View.VISIBLE);
    	                    		wv.setVisibility(View.INVISIBLE);

	                    			// Below 100 percent progress the page is hidden behind the
	                    			// progress bar and loaded: the first time from curURL, later
	                    			// by reloading the current page.
	                    			if (prBar.getProgress() < 100) {
	    	                    		prBar.setVisibility(View.VISIBLE);
	    	                    		wv.setVisibility(View.INVISIBLE);
										if (firstLoad) {
											wv.loadUrl(curURL);
										}
										else {
											wv.reload();
										}
	                            	}
	                            	else
	                            	{
	                            		// A load that has already finished only reveals the page.
	                            		wv.setVisibility(View.VISIBLE);
	                            		getView().setVisibility(View.VISIBLE);
	                            		prBar.setVisibility(View.INVISIBLE);
										needRefresh = false;
										firstLoad = false;
	                            	}
                            	}

							}
                			// Cleared after every online tick, so once the network is back the
                			// load or reload is issued only once; onProgressChanged reveals the
                			// page when it finishes.
                			needRefresh = false;
						}
                    	else{
							needRefresh = true;
                    	}
                                    	                                                            
                    }
                });
            }
        }, 2000, 10000); 

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

		wv.setWebChromeClient(new WebChromeClient() {

		    public void onCloseWindow(WebView window) {
		        super.onCloseWindow(window);
		    }
		    
		    public boolean onConsoleMessage(ConsoleMessage cm) {
		    	// Every console line from the page is checked against command prefixes with
		    	// indexOf == 0, one block after another, and the default handling runs at the end
		    	// for every line.
		    	if (cm.message() == null) { return super.onConsoleMessage(cm); }

                if (cm.message().indexOf("tvalid:") == 0) {
                    if (cm.message().trim().length() > 7) {
                       
                    } else {
                        
                    }
                }

                if (cm.message().indexOf("command:stop;") == 0) {

                    String fullMessage = cm.message();
                    String tmpString = "command:stop;";
                    fullMessage = ";" + fullMessage.substring(tmpString.length()).replace("=|=", ";");
                    String[] arrayMessage = fullMessage.split("\\;");
                    String tmpStr;
                    for (int i = 1; i < arrayMessage.length; i++) {
                        tmpStr = arrayMessage[i].trim();

                        if (tmpStr.indexOf("message=") != -1) {
                            tmpStr.substring("message=".length());

                        }

                    }


                }

		    	// Ads start forces landscape; adsstop below restores the saved orientation.
		    	if (cm.message().indexOf("command:adsstart") == 0) 
		    	{
		    		adsstart = true;
		    		adsstop = false;
		    		adsgoto = false;
		    		
		    		((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    	}
		    	
		    	if (cm.message().indexOf("command:adsstop") == 0) 
		    	{
		    		adsstart = false;
		    		adsstop = true;
		    		adsgoto = false;
		    		adsclick = false;
		    		((Activity) context).setRequestedOrientation(getOrientation());
		    		
		    	}
				if (cm.message().indexOf("command:adsclick") == 0)
				{

					adsclick = true;
					// Triggers a click on the page element with id playpause.
					wv.loadUrl("javascript: $('#playpause').click()");

				}

				if (cm.message().indexOf("command:adsgoto") == 0)
		    	{
		    		
		    		adsgoto = true;
		    		
		    	}
                if (cm.message().indexOf("command:setUseApplication") == 0) {
                    wv.loadUrl("javascript:setUseApplication(2)");
                }

		    	// The ';' after listdevice keeps this from matching command:listdeviceon;, whose
		    	// next character is 'o'. The list is rebuilt from scratch on each message.
		    	if (cm.message().indexOf("command:listdevice;") == 0) 
		    	{

		    		listDevice.clear();
		    		
		    		String fullMessage = cm.message();
					String tmpString = "command:listdevice;";
					fullMessage = ";"+ fullMessage.substring(tmpString.length()).replace("=|=", ";");
					String[] arrayMessage = fullMessage.split("\\;");
				    
				    for( int i=1; i < arrayMessage.length; i++ )
				    {
						// Each entry is mac|model|tvalId|name|show; the leading '|' makes index 0
						// empty so the fields sit at 1 to 5. After the replace, show is true for 1
						// or true in any case, while 0 gives false.
						String[] arrayMessageDetal = ("|"+arrayMessage[i]).trim().split("\\|");
				    	 
				    	 listDevice.add(get(arrayMessageDetal[1],arrayMessageDetal[2],Integer.parseInt(arrayMessageDetal[3]), arrayMessageDetal[4], Boolean.valueOf(arrayMessageDetal[5].replace("1", "true")), false));
				    	 
				    }
				    
		    	}

		    	if (cm.message().indexOf("command:listdeviceon;") == 0) 
		    	{

		    		// All selections are cleared first, then each listed tvalId marks matching
		    		// devices, so devices absent from this message end up unselected.
		    		for( int ind = 0; ind < listDevice.size(); ind ++ )
				    {
		    			listDevice.get(ind).setSelected(false);
		    		}
		    		
		    		String fullMessage = cm.message();
					String tmpString = "command:listdeviceon;";
					fullMessage = ";"+ fullMessage.substring(tmpString.length()).replace("=|=", ";");
					String[] arrayMessage = fullMessage.split("\\;");
				    
				    
				    for( int i=1; i < arrayMessage.length; i++ )
				    {
				    	String[] arrayMessageDetal = ("|"+arrayMessage[i]).trim().split("\\|");
				    	 
				    	for( int ind = 0; ind < listDevice.size(); ind ++ )
					    {
				    		if (listDevice.get(ind).getTvalId()==Integer.parseInt(arrayMessageDetal[1])) {
				    			
				    			listDevice.get(ind).setSelected(true);
				    		}
				    		
				    	}
				    }
				    
		    	}

		    	// Fields are split on ';' without a prefix, so element 0 is the command name and
		    	// is skipped.
		    	if (cm.message().indexOf("command:playvideo;") == 0)
		    	{

		    		String playedtype = "";
		    		String chname = "";
					String chnum = "";
					String nameprog = "";
					String fname = "";
					int chid = 0;
					int progid = 0;
					int duration = 0;
					int curpos = 0;
					int progstart = 0;
					String curcatiptv = "";

		    		String fullMessage = cm.message();
					String[] arrayMessage = fullMessage.split("\\;");
				    String tmpStr ;
				    for( int i=1; i < arrayMessage.length; i++ )
				    {
				    	tmpStr = arrayMessage[i].trim();

				        // Keys are found with indexOf but read by cutting off the key length, so
				        // each key must start its element; progname= is cut with the length of
				        // nameprog=, which is the same nine characters.
				        if (tmpStr.indexOf("lastplayedtype=") != -1) {
				            playedtype = tmpStr.substring("lastplayedtype=".length());
				        }
				        if (tmpStr.indexOf("chid=")!=-1) {
				        	chid = Integer.parseInt(tmpStr.substring("chid=".length()));
				        }
				        if (tmpStr.indexOf("playcurprogid=")!=-1) {
				        	progid = Integer.parseInt(tmpStr.substring("playcurprogid=".length()));
				        }
				        if (tmpStr.indexOf("chname=")!=-1) {
				        	chname = tmpStr.substring("chname=".length());
				        }
				        if (tmpStr.indexOf("chnum=")!=-1) {
				        	chnum = tmpStr.substring("chnum=".length());
				        }
				        if (tmpStr.indexOf("nameprog=")!=-1 || tmpStr.indexOf("progname=")!=-1 ) {
				        	nameprog = tmpStr.substring("nameprog=".length());
				        }
				        if (tmpStr.indexOf("filmname=")!=-1) {
				        	fname = tmpStr.substring("filmname=".length());
				        }
				        if (tmpStr.indexOf("duration=")!=-1) {
				        	duration = Integer.parseInt(tmpStr.substring("duration=".length()));
				        }
				        if (tmpStr.indexOf("curpos=")!=-1) {
				        	curpos = Integer.parseInt(tmpStr.substring("curpos=".length()));
				        }
				        if (tmpStr.indexOf("progstart=")!=-1) {
				        	progstart = Integer.parseInt(tmpStr.substring("progstart=".length()));
				        }
				        if (tmpStr.indexOf("curcatiptv=")!=-1) {
				        	curcatiptv = tmpStr.substring("curcatiptv=".length());
				        }


				    }

                    player.controller.setPlayedtype(playedtype);
                    if (player.controller != null) {
                        // Only shift, tv and vod change the state; any other type leaves the
                        // previous state in place.
                        if (playedtype.equalsIgnoreCase("shift")) {
                            player.controller.setStateVideo(VideoControllerView.StateVideo.SHIFT);
                        } else if (playedtype.equalsIgnoreCase("tv")) {
                            player.controller.setStateVideo(VideoControllerView.StateVideo.LIVE);
                        } else if (playedtype.equalsIgnoreCase("vod")) {
                            player.controller.setStateVideo(VideoControllerView.StateVideo.VOD);
                        }
                    }

                    // The parsed values replace the controller's playback metadata; curpos and
                    // progstart are used later by the play message when seeking in time-shift
                    // mode.
                    player.controller.setList(listDevice);
                    player.controller.setCurcatiptv(curcatiptv);
                    player.controller.setPlayedtype(playedtype);
                    player.controller.setChnum(chnum);
                    player.controller.setChname(chname);
                    player.controller.setProgName(nameprog);
                    player.controller.setFname(fname);
                    player.controller.setChid(chid);
                    player.controller.setProgid(progid);
                    player.controller.setDuration(duration);
                    player.controller.setCurpos(curpos);
                    player.controller.setProgstart(progstart);

		    	}
		    	
		    	return super.onConsoleMessage(cm);
		    	
		    }

			// Factory for the device entries built by command:listdevice.
			public Model get(String mAC, String modelName, int tvalId, String name, boolean show, boolean selected) { 
		    	return new Model(mAC, modelName, tvalId, name, show, selected); 
		    } 
		   
		    public void onProgressChanged(WebView view, int progress) {
		    	
				System.out.println("progress: "+progress);
		    	// Progress is shown only while online; at 100 percent the page is revealed, the
		    	// loading flag cleared and the activity's root layout background switched.
		    	if (isOnline() ) {
					prBar.setProgress(progress);

					if (progress >= 100) {
						wv.setVisibility(View.VISIBLE);
						getView().setVisibility(View.VISIBLE);

                        prBar.setVisibility(View.INVISIBLE);
						needRefresh = false;
						((LinearLayout)activity.findViewById(R.id.LinearLayout1)).setBackgroundResource(R.color.BlackNoTrans); 
					}

				
		    	}
		    }   		
		});


        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // A failed load is replaced by a short text page with the error code.
                view.stopLoading();
                view.loadData("Error loading page, errorCode:" + errorCode, "text/html", "utf-8");
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // URLs containing one of these media extensions anywhere are not navigated to;
                // they are only remembered in videoUrl.
                if (!(url.contains(".m3u8") || url.contains(".avi") || url.contains(".ts") || url.contains(".mp4") || url.contains(".webm") || url.contains(".flv"))) {

                    // During an ads goto, links whose URL lacks the site host fragment are handed
                    // to an external app via ACTION_VIEW; all other page links load in the
                    // WebView, because the default returns false.
                    if (!url.contains("tenet.") && adsgoto) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                } else {
                    videoUrl = url;
                }
                return true;
            }

        });
		
		
	    // Until the page sends a play command, the player is pointed at a bundled raw resource.
	    player.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/"+R.raw.dad));	

 return viewHierarchy;
	}


	
	// Maps the page-coordinate video box onto the screen: with a 1920x1080 screen and a 1280x720
	// page the factors are 1.5, so a 640x360 box at (100,50) becomes 960x540 with margins 150 and
	// 75; sizes beyond the screen are clamped to it.
	public void resizePlayer() {

            // Factors are recomputed first because webWidth and webHeight may have changed with
            // the last videobox message.
            refreshMulti();

            int maxX = (int)(width * player.multiX);
            int maxY = (int)(height * player.multiY);

            if ((int) (width * player.multiX) > realSize.x) {
                maxX = realSize.x;
            }
            if ((int) (height * player.multiY)> realSize.y) {
                maxY = realSize.y;
            }

            player.setDimensions(maxX, maxY);

        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(maxX, maxY);
        containerLayoutParams.setMargins((int) (posx * player.multiX), (int) (posy * player.multiY), 0, 0);
        videoContainer.setLayoutParams(containerLayoutParams);

        videoContainer.invalidate();
        videoContainer.setVisibility(View.VISIBLE);

        player.changeSize();
    }
	
	@Override
	public void onPause() {
        if (wv != null)
		    wv.onPause();

		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		wv.onResume();

	}

	@Override
	public void onDestroy() {
            // The timer is cancelled before the WebView is destroyed; the tick's load branch
            // checks wv for null before using it.
            tOnline.cancel();
            try {
                wv.destroy();
                wv = null;
            }
            catch (Exception e)
                {
                    FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "UserAgent: " + (wv == null ? null : wv.getSettings().getUserAgentString()));
                    FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "IP: " + Utils.getIPAddress(true).replace('.',':'));
                    FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "WiFi MAC: " + Utils.getWifiMacAddress());
                    FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "Eth MAC: " + Utils.getEthMacAddress());
                    FirebaseCrash.logcat(Log.DEBUG, "FragmentView", "VERSION_CODE: 46");
                    FirebaseCrash.report(e);
                }
            super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Page state is saved along with the fragment's instance state.
		wv.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	// Set while the offline dialog is open; it makes isOnline answer false without rechecking, so
	// the dialog is not shown again on each tick.
	boolean offlineDialogShown ;
	// Returns false when detached; when there is no connected active network it shows the offline
	// dialog, so calling it has that side effect.
	public boolean isOnline() {
		if (offlineDialogShown) return false;
		if (getActivity() == null) return false;
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected()) {
			return true;
		} else {
			offlineDialog.show();
			offlineDialogShown = true;
			return false;
		}
	}

	// Reapplies the orientation saved by setOrientation; context must be an Activity.
	public static void restoreOrientation() 
	{
		((Activity) context).setRequestedOrientation (getOrientation());
	}

	public boolean isAdsgoto() {
		return adsgoto;
		
	}
	
	public void clearAdsgoto() {
		adsgoto = false;
		
	}

	public boolean isAdsclick() {
		return adsclick;

	}

	public void clearAdsclick() {
		adsclick = false;

	}

	// Tells the page to stop ads and puts the saved orientation back.
	public void emptyAds() {
        wv.loadUrl("javascript:stopads()");
		restoreOrientation();
	}

	public void closeWindow() {
        wv.loadUrl("javascript:closeWindowForApp()");
		restoreOrientation();
	}

	// Builds a call such as javascript:bridgeApp('ch','5','0','on') with each argument escaped, so
	// quotes or backslashes in the values cannot end the string literals.
	public void sendCommand(String command, String addArgument, String delta, String state)
	{
        String jsCommand = "javascript:bridgeApp('"+escapeJsString(command)+"','"+escapeJsString(addArgument)+"','"+escapeJsString(delta)+"','"+escapeJsString(state)+"')";
        wv.loadUrl(jsCommand);
        restoreOrientation();
	}

	// Escapes a value for a single-quoted JavaScript literal inside a javascript: URL; null
	// becomes the text null. Quotes become hex escapes, so it's becomes it\x27s, and % becomes
	// \x25 so no %xx sequence is left in the URL. Other control characters below 0x20 become \x
	// with two hex digits, so a tab becomes \x09.
	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\x27"); break;
				case '"': sb.append("\\x22"); break;
				case '%': sb.append("\\x25"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				// Line and paragraph separators end lines in JavaScript source, so they are
				// escaped too.
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\x%02x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	public int getShowWindow()
	{
		return showWindow;
	}
	
	public static int getConnectconst()
	{
		return connectconst;
	}

	// Posts a videobox message in the format the handler parses, such as
	// videobox:posx=0;posy=0;width=640;...; the handler must already exist, so onCreateView must
	// have run.
	public  static  void videobox(int posx, int posy, int width, int height,int webwidth, int webheight)
	{
		Message msg = new Message();
		msg.obj = "videobox:posx="+posx+";"+"posy="+posy+";"+"width="+width+";"+"height="+height+";"+"webwidth="+webwidth+";"+"webheight="+webheight+";";
		handler.sendMessage(msg);
	}
	
	public  static  void videofull()
	{
		Message msg = new Message();
		msg.obj = "videofull";
		handler.sendMessage(msg);
	}
	// Posted rather than run directly so the player is switched on the handler's thread.
	public  static  void play(String url)
	{

		Message msg = new Message();
		msg.obj = "play "+url;
		handler.sendMessage(msg);

	}
	public  static  void setVolume(int vol)
	{
		Message msg = new Message();
		msg.obj = "setVolume:vol="+vol+";";
		handler.sendMessage(msg);
	}
	public  static  void pause()
	{

		Message msg = new Message();
		msg.obj = "pause";
		handler.sendMessage(msg);

	}
	public  static  void stop()
	{

		Message msg = new Message();
		msg.obj = "stop";
		handler.sendMessage(msg);

	}

    public  static  void videoToFront()
	{
		Message msg = new Message();
		msg.obj = "videotofront";
		handler.sendMessage(msg);

	}
	public  static  void videoToBack()
	{
		Message msg = new Message();
		msg.obj = "videotoback";
		handler.sendMessage(msg);

	}
	
	
	// Unlike the posting methods, this calls wv directly, so it must run on the WebView's thread.
	public  static  void setUseApplication()
	{
		wv.loadUrl("javascript:setUseApplication(2)");
		
	}


	// Returns the physical display size including system bars on API 17 and up, and reads the raw
	// size methods by reflection on API 14 to 16. It leaves (0,0) below that or if reflection
	// fails. The window manager comes from the static activity, not the parameter.
	public static Point getRealScreenSize(Context context) {

	   	WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	   	Display display = windowManager.getDefaultDisplay();

	    Point size = new Point();

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        display.getRealSize(size);
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        try {
	            size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
	            size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
	        } catch (IllegalAccessException e) {} 
	        	catch (InvocationTargetException e) {}
	        	catch (NoSuchMethodException e) {}
	    }

	    return size;
	}

	  // Этот метод позволяет получить видимые размеры рабочей области экрана.
	  public static Point getAppUsableScreenSize(Context context) {
	    // getSize gives the area available to the app, which is smaller than the real size when
	    // system bars take space.
	    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    return size;
	  }
	  
	// Scale factors from page to screen coordinates; both page sizes must be set by a videobox
	// message first, as float division by zero gives infinity.
	public static void refreshMulti()
	{
        player.multiX = 1.0f * realSize.x / webWidth;
        player.multiY = 1.0f * realSize.y / webHeight;

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        player.controller.hide();

		super.onConfigurationChanged(newConfig);
		realSize = getRealScreenSize(context);
		player.setDimensions(realSize.x,realSize.y);
		refreshMulti();
	}

	public static boolean isPlaying()
	{
            return player.isPlaying();
    }

	public static void clickVideo()
	{

		Message msg = new Message();
		msg.obj = "clickvideo";
		handler.sendMessage(msg);

	}
	public static MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

    public static void dblclickVideo()
    {
        Message msg = new Message();
        msg.obj = "dblclickvideo";
        handler.sendMessage(msg);

    }

    // Orientation saved at creation and restored after ads.
    public static int getOrientation() {
        return orientation;
    }

    public static void setOrientation(int orientation) {
        FragmentView.orientation = orientation;
    }
}
