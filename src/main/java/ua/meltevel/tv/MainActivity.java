/*
 * Hosts the full-screen portal screen. Its layout holds a FragmentView, and this activity forwards
 * its lifecycle to the player and web view that FragmentView keeps in static fields. The playback
 * position is saved on pause and on state save, then used to seek again on resume, so returning to
 * the app continues near the same point. Back is routed through the fragment's full-screen, pop-up
 * window, ad and web history states. Command broadcasts are received here, gated by a custom
 * permission, and passed to the fragment's sendCommand.
 */
package ua.meltevel.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainActivity extends Activity {
	/**
	 * True between onStart and onStop, false otherwise, so it tells whether this activity is
	 * currently started.
	 */
	static boolean active = false;
    private static ProgressDialog progressDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy, so each registration is paired with
     * exactly one unregistration.
     */
    private CommandBroadcastReceiver mCommandBroadcastReceiver = new CommandBroadcastReceiver();

    /**
     * Action the receiver filters on; VideoViewScale.sendCommandPortal broadcasts with the same
     * action string.
     */
    public  static final String COMMAND_ACTION = "ua.meltevel.tv.action.SENDCOMMAND";

    boolean needRefresh = true;
    /**
     * Last non-zero player position in milliseconds, taken in onPause and onSaveInstanceState;
     * resumePlayer seeks to it only for media that is not live, has no programme start and is not
     * VOD with a controller position.
     */
    private int position = 0;

    AlertDialog.Builder ad;
    Context context;
    Thread myThread = null; 

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
		
		// Hide the status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both window changes come before setContentView, because requestWindowFeature must be
		// called before content is added to the window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
 		// Analytics
		Tracker t = ((TenetTVApplication) getApplication())
					.getTracker(TenetTVApplication.TrackerName.APP_TRACKER);
			// Set screen name.
		t.setScreenName("Portal");
			// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// Build and send an Event.
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Action")
					.setAction("Движение по порталу")
					.build());				
			
			// Установим наш view из resources
      setContentView(R.layout.activity_main_fr_dev);
        
 		  LinearLayout mainLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
		  mainLayout.setMinimumWidth(mainLayout.getMeasuredWidth());
	        
		  // The method ignores its View argument, so null is passed.
		  registerBroadcastReceiver(null);
		  context = this;

		}

		@SuppressLint("InlinedApi")
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			if (hasFocus) {
				// Reapplied on every focus gain, since the flags can be cleared while the window
				// is unfocused; IMMERSIVE_STICKY lets bars shown by a swipe hide again by
				// themselves.
				getWindow().getDecorView().setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						);
			}
		} 
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig); 
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.LinearLayout1);

        // While FragmentView's progress bar is visible, the splash image for the new orientation
        // is used; otherwise the background turns black and the player recomputes its size for the
        // rotated screen.
        if (FragmentView.prBar.getVisibility() == View.VISIBLE)
        {
	        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
	        {
	        	mainLayout.setBackgroundResource(R.drawable.tenet_l);
	        }
	        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
	        {
	        	mainLayout.setBackgroundResource(R.drawable.tenet_p);
	        }
        }
        else
        {
        	mainLayout.setBackgroundResource(R.color.BlackNoTrans);
        	FragmentView.player.changeSize();
        }
        mainLayout.invalidate();
       
       }
    
    //переопределяем кнопку НАЗАД
 	@SuppressLint("NewApi") @Override
 	public boolean onKeyDown(int keyCode,KeyEvent event){
 		// Without the fragment, the default key handling applies. Non-Back keys, or a missing web
 		// view, are reported as unhandled without calling super.
 		boolean handled = false;
 	    FragmentView fr = (FragmentView) getFragmentManager().findFragmentById(R.id.fragment_view);
 	    if (fr == null) {
            handled = super.onKeyDown(keyCode, event);
            return handled;
 	    }
 	    if (FragmentView.wv ==null || keyCode !=  KeyEvent.KEYCODE_BACK)
 	    	return handled;
     
 		// Full-screen video is checked first, so the first Back only shrinks the player and leaves
 		// the page and its history untouched.
 		if (FragmentView.player.controller.getStateSizePlayer() == VideoControllerView.StateSizePlayer.FULL) {
 			FragmentView.player.controller.closeVideoFull();
 			handled=true;
 		}
 	    else if (!fr.isAdsclick())
 	    {
	 	    // Orientation is restored on every Back that reaches the page, whether it closes a
	 	    // pop-up window or navigates history.
	 	    FragmentView.restoreOrientation(); // на случай если был на простом серфинге // потом отат. ориентацию
	 	    // Если открыто окно в окне лезем оттуда
	 	    handled = true;
	 		// handled is already true here, even when there is no history, so Back never finishes
	 		// the activity while the fragment and web view exist.
	 		if (fr.getShowWindow() == 1)
	 			fr.closeWindow();
	 		else
	 			// если можно ведем назад по истоиии
	 			if (FragmentView.wv.canGoBack()) 
	 				FragmentView.wv.goBack();
 	     }
 	    else
 	    {
		 		// After an ad was clicked, Back only resets the three ad flags, so the following
		 		// Back goes through the page logic again.
		 		fr.emptyAds(); // Для дальнейшего открытия деталей видео
		 		fr.clearAdsclick(); // очистим признак нажатия на рекламу
		 		fr.clearAdsgoto(); // очистим признак перехода на рекламу
		 	    handled = true;
 	    }


 		return handled; 
 	} 
 
 	// google analytics
 	@Override
 	protected void onStart() {
 		super.onStart();
 		active = true;
 		// Google Analytics needs start and stop reports in pairs, which onStart and onStop
 		// provide.
 		GoogleAnalytics.getInstance(this).reportActivityStart(this);
 	}

 	@Override
 	protected void onStop() {
 		super.onStop();
 		active = false;
 		// The player is paused here as well as in onPause.
 		FragmentView.player.pause();
 		GoogleAnalytics.getInstance(this).reportActivityStop(this);
 	}
 	@Override
 	protected void onDestroy() {
 		unregisterBroadcastReceiver(null);
 		super.onDestroy();
 	}

 	@Override
 	protected void onRestart() 
 	{
 		super.onRestart();
 	}

 	@Override
 	protected  void onResume() 
 	{
 		// Seeking happens before super.onResume, using the position that onPause or
 		// onRestoreInstanceState stored.
 		resumePlayer();
 		super.onResume();
 	}



      public void resumePlayer() 
      {
    	 // The web view is raised above the player, so the page is on top after returning.
    	 FragmentView.wv.bringToFront();
    	 
         // For a programme with a start time and a controller position of 300 s, this seeks to
         // (300 - 60) * 1000 = 240000 ms. Live streams always restart at 0.
         if (FragmentView.player.controller.getStateVideo() != VideoControllerView.StateVideo.LIVE)
         {
        	 //Если передача
	             if (FragmentView.player.getProgStart() != 0) {
	            	 //если выставлено время начала передачи то перемотаем на 60 секунд меньше. для предотвращения ошибок
	        	         FragmentView.player.seekTo((int) ((FragmentView.player.controller.getCurpos() - 60) * 1000L));
	                 }
	             else 
	            	 // если обыкновенное видео переводим на время паузы
	                 if ((FragmentView.player.controller.getStateVideo() == VideoControllerView.StateVideo.VOD && FragmentView.player.controller.getCurpos() != 0)) {
	                     // For VOD, the controller position is in seconds: 125 becomes 125000 ms.
	                     FragmentView.player.seekTo((int) (FragmentView.player.controller.getCurpos() * 1000L));
	                 } else
	                	// Если что-то еще просто на время паузы (видео онлайн)
	                     FragmentView.player.seekTo(position);
         } 
         else //если LIVE просто переводим на 0
         	FragmentView.player.seekTo(0);
      }

      @Override
      protected void onPause() 
      {
          super.onPause();
          // A position of 0 keeps the previous value, so a player that was already reset does not
          // erase the saved point.
          int newposition = FragmentView.player.getCurrentPosition();
          if (newposition != 0) // нулевая позиция не затирает сохраненную
              position = newposition;
          FragmentView.player.pause();
      }

      @Override
      public void onSaveInstanceState(Bundle savedInstanceState) {
      	super.onSaveInstanceState(savedInstanceState);
      	// With no player there is nothing to save; the key is written only when the controller
      	// exists.
      	if (FragmentView.player == null) return;
      	int newposition = FragmentView.player.getCurrentPosition();
      	if (newposition != 0) // нулевая позиция не затирает сохраненную
      		position = newposition;
      	if (FragmentView.player.controller != null){
      		savedInstanceState.putInt("Position", position);
      	}
      }


      @Override
      public void onRestoreInstanceState(Bundle savedInstanceState) 
      {
      	super.onRestoreInstanceState(savedInstanceState);

      	// getInt returns 0 when the key is absent, for example when the controller was null at
      	// save time.
      	position = savedInstanceState.getInt("Position");
      	if (FragmentView.player != null)
      		FragmentView.player.setCurrentPosition(position);
      }

    public void registerBroadcastReceiver(View view){
        IntentFilter filter =    new IntentFilter(COMMAND_ACTION);
        // Only senders holding the C2D_MESSAGE permission are delivered to this receiver.
        registerReceiver(mCommandBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
    }

    public void unregisterBroadcastReceiver(View view){
        unregisterReceiver(mCommandBroadcastReceiver);
    }

    /**
     * An inner class, so onReceive can use the activity's fragment manager. Extras missing from
     * the intent arrive as null strings.
     */
    public class CommandBroadcastReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("ua.meltevel.tv.broadcast.Command");
            String addArgument = intent.getStringExtra("addArgument");
            String delta = intent.getStringExtra("delta");
            String state = intent.getStringExtra("state");
            FragmentView fr = (FragmentView) getFragmentManager().findFragmentById(R.id.fragment_view);
            fr.sendCommand(command, addArgument, delta, state);
        }
    }

    /**
     * Volatile, so a change made on one thread is seen by isRunning on any other thread.
     */
    private volatile boolean running = true;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

}
