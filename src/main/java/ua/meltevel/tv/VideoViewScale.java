/*
 * A VideoView that plays the portal's streams and implements the player-control interface that
 * VideoControllerView drives. initVideoViewScale must run after the view has layout parameters. It
 * reads the screen size, creates and binds the controller, installs error and completion
 * listeners, and sizes the view. changeSize derives the on-screen size from the forced screen size
 * and the aspect mode, and onMeasure simply adopts the size the layout parameters give. Commands
 * for the web portal go out as app-scoped broadcasts, which MainActivity's receiver hands to the
 * fragment.
 */
package ua.meltevel.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.InvocationTargetException;

@SuppressLint({"NewApi", "ClickableViewAccessibility"}) 
public class VideoViewScale extends VideoView implements VideoControllerView.MediaPlayerControl {
    // Seek target used when the error listener restarts a non-live stream.
    private int position = 0;
    // Read by isFullScreen, flipped by toggleFullScreen, and set by setFullVideo, which also
    // updates the controller's size state.
    private boolean fullVideo = false;
    private StateSize stateSize = StateSize.FILL;

    // Base size in pixels that changeSize scales by multiW and multiH; initVideoViewScale sets it
    // to the real screen size.
    private int mForceHeight = 0;
    private int mForceWidth = 0;

    public float multiX = 1;
    public float multiY = 1;

    // Per-axis factors from the aspect mode; 1 means the full forced width or height.
    private float multiW = 1;
    private float multiH = 1;

    String url;

    Point appUsableSize;
    Point realSize;


    private int w;
    private int h;


    public static final String COMMAND_ACTION = "ua.meltevel.tv.action.SENDCOMMAND";
    public static final String ALARM_MESSAGE = "bridgeApp";


    private FrameLayout.LayoutParams frameParams;
    
    // FILL stretches to the forced size; the other two values letterbox or pillarbox to that ratio
    // inside it.
    public enum StateSize {
        ASPECT_4_3,
        ASPECT_16_9,
        FILL
    }

    public StateSize getStateSize() {
        return stateSize;
    }

    public void setStateSize(StateSize stateSize) {
        this.stateSize = stateSize;
    }

    public VideoViewScale(Context context) {
        super(context);
        this.stateSize = StateSize.FILL;
    }

    public VideoViewScale(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewScale(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	public VideoViewScale(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	
	 // Must run after the view is attached, because it copies getLayoutParams and changeSize casts
	 // them to FrameLayout.LayoutParams.
	 @SuppressLint("InflateParams")
	 public void initVideoViewScale() {
		   Context context = getContext();
		   
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          inflater.inflate(R.layout.fragment_view, null);
          
          // Real size includes system bars, so the video can cover the whole panel once the bars
          // are hidden.
          appUsableSize = getAppUsableScreenSize(context);
          realSize = getRealScreenSize(context);
          this.setClickable(true);

         // The controller is created here, so every method that uses controller requires this init
         // to have run first.
         controller = new VideoControllerView(context);
         controller.setMediaPlayer(this);

          // The system UI flags are applied through this view itself.
          mDecorView=this;

          // hide the navigation bar after use.
          hideSystemUI();
     
          frameParams = new FrameLayout.LayoutParams(getLayoutParams());
     try
     {
          setOnErrorListener(new MediaPlayer.OnErrorListener() {
              @Override
              public boolean onError(MediaPlayer mp, int what, int extra) {
                  // An error while playback still reports playing is marked as handled and
                  // ignored.
                  if (isPlaying())
                      return true;

                  // произошла ошибка: несколько попыток перезапуска
                  for (int iter=0;iter<6;iter++)
                  {
                  	  // The loop always runs six times with no check of the outcome, then false
                  	  // passes the error on to VideoView as unhandled.
                  	  stopPlayback();
                      resume(); // opens the same stream again
                      if (controller.getStateVideo() != VideoControllerView.StateVideo.LIVE)
                          seekTo(position); //сделать перемотку через время положения 

                  	 start();
                  }
                  return false;
              }
              
          });


         // The path is set only when url is already filled in; otherwise playback is started later
         // elsewhere.
         if (url != null)
             setVideoPath(url);
          setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mediaPlayer) {

                  // When a time-shift item ends, the portal is asked for the next one. The command
                  // carries the current position in seconds as its delta.
                  if (controller.getPlayedtype() != null && controller.getPlayedtype().equalsIgnoreCase("shift"))
                      sendCommandPortal("nextShift", "", "", "");

              }
          });
     }catch  (Exception exc) {
             exc.printStackTrace();
         } 

          requestFocus();

          // The real screen size read above becomes the forced size, so changeSize starts from
          // full-screen dimensions.
          w = realSize.x;
          h = realSize.y;

          setDimensions(w, h);
          changeSize();
          
      }

    public void setDimensions(int w, int h) {
        mForceHeight = h;
        mForceWidth = w;
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getMeasuredHeight();
        getMeasuredWidth();
        // The spec sizes are used as they are, so the view's final size is what changeSize put
        // into the layout parameters, not the video's own aspect.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public void stop() {
        stopPlayback();
    }

    @Override
    public void setDuration(int duration) {
        controller.setDuration(duration);
    }

    @Override
    public void setCurrentPosition(int curpos) {
        // нет необходимости в этой операци здесь
    }

    @Override
    public int getProgStart() {
        return controller.getProgstart();
    }

    @Override
    public void setProgStart(int progstart) {
        // нет необходимости в этой операци здесь
    }
    @Override
    public boolean isFullScreen() {
        return fullVideo;
    }

    @Override
    public void toggleFullScreen() {
        // When leaving full screen, the page is told to show its small player before the flag
        // flips and the controller redraws its button.
        if (fullVideo){
            FragmentView.wv.loadUrl("javascript:common.a.toMinPlayer()");
        }
        fullVideo = !fullVideo;
        controller.updateFullScreen();
    }

    @Override
    public void changeSize() {

           // realSize is refreshed, but the size math below uses mForceWidth and mForceHeight.
           realSize = FragmentView.getRealScreenSize(this.getContext());
            
        FragmentView.refreshMulti();

        invalidate();

        int width = mForceWidth;
        int height = mForceHeight;
        // For a landscape 1920x1080 panel, p = 1.778. ASPECT_4_3 then gives multiW = 1.333333 /
        // 1.778 = 0.75, so the view is 1440x1080 and centred.
        final float p = width * 1.0f / height;

        switch (getStateSize()) {
            case FILL:
                multiW = 1;
                multiH = 1;
                break;
            case ASPECT_4_3:
                if (p >= 1.333333f) {
                    multiW = 1.333333f / p;
                    multiH = 1f;
                } else if (p >= 1f && p < 1.333333f) {
                    multiW = 1f;
                    multiH = p / 1.333333f;
                } else {
                    multiW = 1f;
                    multiH = p / 1.333333f;
                }
                break;
            case ASPECT_16_9:
                // At 1920x1080, p is just above 1.77777, so multiW ≈ 1 and the view fills the
                // screen.
                if (p >= 1.77777f) {
                    multiW = 1.77777f / p;
                    multiH = 1f;
                } else {
                    multiW = 1f;
                    multiH = p / 1.77777f;
                }
                break;
            default:
                break;
        }

        // Mutates the current params in place and applies them. The cast throws if the parent is
        // not a FrameLayout.
        FrameLayout.LayoutParams flParam = (FrameLayout.LayoutParams) this.getLayoutParams();
        flParam.width = (int) (width * multiW);
        flParam.height = (int) (height * multiH);
        flParam.gravity = Gravity.CENTER;
        this.setLayoutParams(flParam);
        this.invalidate();
    }


    //Отправка комманд на сам портал
    @Override
    public void sendCommandPortal(String command,String addArgument,String delta,String state)
    {
         // The default delta is the current position in whole seconds; for example, 125400 ms
         // becomes "125".
         String deltaSeconds = (this.getCurrentPosition()/1000) + "";
         Intent intent = new Intent();
         intent.setAction(VideoViewScale.COMMAND_ACTION);
         // The package restriction keeps delivery inside this app; MainActivity's receiver then
         // also requires the C2D_MESSAGE permission.
         intent.setPackage(FragmentView.activity.getPackageName());
         intent.putExtra("ua.meltevel.tv.broadcast.Command", command);
         intent.putExtra("addArgument", addArgument);

        // renameDevice is the only command whose caller-supplied delta is kept.
        if (command.equalsIgnoreCase("renameDevice"))
            intent.putExtra("delta", delta);
        else
            intent.putExtra("delta", deltaSeconds);
        intent.putExtra("state", state);
        FragmentView.activity.sendBroadcast(intent);
    }

    // Any message it receives hides the system UI. delayedHide posts what 0 after a delay.
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };

    public VideoControllerView controller; //отдельный контроллер плеера
     private static final int INITIAL_HIDE_DELAY = 4000;
     private View mDecorView;
     /**
      * Schedules a call to hideSystemUI() in [delayMillis] milliseconds, canceling any
      * previously scheduled calls.
      */
     private void delayedHide(int delayMillis) {
         // The pending hide is removed first, so repeated calls leave only one hide, at the latest
         // delay.
         mHideHandler.removeMessages(0);
         mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
     }

     // Plain IMMERSIVE, not sticky: after a swipe, the bars stay visible until this is called
     // again.
     private void hideSystemUI() {
         mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                             | View.SYSTEM_UI_FLAG_FULLSCREEN
                                             | View.SYSTEM_UI_FLAG_IMMERSIVE
                                             | View.SYSTEM_UI_FLAG_LOW_PROFILE);
     }

     private void showSystemUI() {
         mDecorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                             | View.SYSTEM_UI_FLAG_FULLSCREEN);
     }

    // Display.getSize gives the area available to the app, which can leave out the navigation bar.
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // API 17 and above return the full panel size directly; API 14 to 16 use getRawWidth and
        // getRawHeight through reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {
            	  
            } catch (InvocationTargetException e) {
            	  
            } catch (NoSuchMethodException e) { 
            	 
            }
        }
        // Below API 14, or when reflection fails, the point stays at 0,0.
        return size;
    }


	// The controller mirrors this flag as FULL or BOX; MainActivity's Back handling checks for
	// FULL.
	public void setFullVideo(boolean fv) {
		this.fullVideo= fv;
		if (fullVideo)
			controller.setStateSizePlayer(VideoControllerView.StateSizePlayer.FULL);
		else
			controller.setStateSizePlayer(VideoControllerView.StateSizePlayer.BOX);
} 
}
