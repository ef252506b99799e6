/*
 * Shows playback controls as an overlay on an anchor view group, fills them from a
 * MediaPlayerControl, and removes them after an idle timeout. setAnchorView inflates the layout
 * and binds the buttons. show then adds the overlay and queues a FADE_OUT message, and the static
 * MessageHandler hides it and re-runs setProgress about once a second while playing. StateVideo
 * (LIVE, SHIFT, VOD) and StateSizePlayer (BOX, FULL) decide in refreshControls which widgets are
 * visible. Channel keys browse the current category, and a CountDownTimer switches channel after a
 * delay. Static FragmentView state, FragmentView.player included, must be set before the controls
 * are inflated.
 */
package ua.meltevel.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import ua.meltevel.tv.json.CategoryItem;

/**
 * A view containing controls for a MediaPlayer. Typically contains the
 * channel and program names, playback control buttons, and a progress slider.
 * It takes care of synchronizing the controls with the state of the MediaPlayer.
 * <p>
 * The controls are added to the view specified with setAnchorView() and
 * disappear after a timeout when left idle.
 */
public class VideoControllerView extends FrameLayout implements GestureDetector.OnGestureListener {
    private static final String TAG =  "VideoControllerView";
    private MediaPlayerControl  mPlayer;
    private Context             mContext;
    /**
     * Created in makeControllerView from listDevice only while still null, so a list set after the
     * first inflation does not replace an adapter that already exists.
     */
    public ArrayAdapter<Model> adapter;
    private ViewGroup           mAnchor;
    private View                mRoot;
    private ProgressBar         mProgress;
    private TextView            mEndTime, mCurrentTime;
    private TextView           tvNumber, tvName, progName;
    private TextView            mSysTime;
    private LinearLayout        mTopBar;
    private TextView            mtmpChannel;
    private Button mBtnToLive;
    /**
     * mShowing is true from the moment show adds this view to mAnchor until hide removes it. show
     * re-adds the view only when it is false, and MessageHandler stops rescheduling progress once
     * it is cleared.
     */
    private boolean             mShowing, mListenersSet;
    private ImageButton         btnTvNumber, mFullscreenButton, mBtnBack, mBtnPlay, mBtnSize;
    private ImageButton         mBtnToScreen;
    private ImageView           imgRec;
    /**
     * Fade-out delays in milliseconds passed to show: 4 s after ordinary interaction, and 999 s
     * when the play button leaves the player paused.
     */
    private static final int    sDefaultTimeout = 4000;
    private static final int    sDefaultTimeoutDevice = 60000;
    private static final int    sLargeTimeout = 999000;

    /**
     * Message codes for mHandler. FADE_OUT hides the overlay, and SHOW_PROGRESS refreshes the seek
     * bar and reschedules itself while playing.
     */
    private static final int    FADE_OUT = 1;
    private static final int    SHOW_PROGRESS = 2;
    /**
     * True while the user holds the seek bar, so that setProgress leaves the bar alone and the
     * progress loop does not reschedule.
     */
    private boolean             mDragging;
    private boolean             mUseFastForward, mFromXml;
    private View.OnClickListener mNextListener, mPrevListener;
    StringBuilder               mFormatBuilder;
    Formatter                   mFormatter;
    /**
     * MessageHandler holds this view only through a weak reference, so queued fade and progress
     * messages do not keep the controller reachable.
     */
    private Handler             mHandler = new MessageHandler(this);
    private boolean             isShowDevice = false;
    private List<Model> listDevice;
    private StateVideo stateVideo = StateVideo.LIVE;
    private StateSizePlayer stateSizePlayer;
    /**
     * posInList is the current channel's index in its category, set by setChnum. tmpposInList is
     * the index being browsed with the channel keys before the switch happens; setChnum, show()
     * and showLarge() reset it to posInList. Both use -1 for not found.
     */
    private int posInList = -1, tmpposInList = -1;
    /**
     * Number and name of the channel picked by changeChannel; the countdown timer switches to
     * tmpchnum when it finishes.
     */
    private String tmpchnum,tmpchname;
    private CountDownTimer timer;
    /**
     * Stays false while initControllerView looks up widgets. refreshControls does nothing until it
     * is true, because it touches the widgets without null checks.
     */
    private boolean isInit = false;

    /**
     * Screen sizes read from FragmentView, refreshed on every setAnchorView and
     * initControllerView.
     */
    Point realSize;
    Point appUsableSize;
    public ScreenPopup screenPopup;


    public List<Model> getList() {
        return listDevice;
    }
    /**
     * listDevice decides whether the screen button is shown, so set it before setAnchorView
     * inflates the controls. It is also handed to the adapter on the first inflation.
     */
    public void setList(List<Model> list) {
        listDevice = list;
    }


    // switches to the pending channel once the countdown finishes
    private void startTimer(int countdownMillis ) {
        // Cancelling the previous timer restarts the delay on every key press. Rapid channel
        // presses therefore switch only once, 3 s after the last one, because changeChannel passes
        // 3000.
        if (timer != null)
            timer.cancel();
        timer = new CountDownTimer(countdownMillis, 1000) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                doToTvNumber(tmpchnum);
            }
        }.start();
    }



    /**
     * BOX hides the top bar, names, clock and back button in refreshControls; FULL shows the top
     * bar, back button and names.
     */
    public enum StateSizePlayer {
        BOX,
        FULL
    }

    /**
     * In refreshControls, LIVE hides the seek bar and times. SHIFT adds the seek bar, times,
     * record image and to-live button, and VOD adds the seek bar and times. Channel keys change
     * channel only in LIVE.
     */
    public enum StateVideo {
        LIVE,
        SHIFT,
        VOD;
    }

    /**
     * Inflation constructor: fast forward on, size state BOX. Because mRoot is null here and is
     * built only by setAnchorView, onFinishInflate binds nothing for an inflated instance.
     */
    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRoot = null;
        mContext = context;
        mUseFastForward = true;
        mFromXml = true;
        stateSizePlayer = StateSizePlayer.BOX;
        Log.i(TAG, "VideoControllerView");
    }

    /**
     * Leaves stateSizePlayer null unless the single-argument constructor sets BOX afterwards. With
     * null, refreshControls takes the non-BOX branch and shows the top bar.
     */
    public VideoControllerView(Context context, boolean useFastForward) {
        super(context);
        mContext = context;
        mUseFastForward = useFastForward;
        Log.i(TAG, "VideoControllerView");

    }

    public VideoControllerView(Context context) {
        this(context, true);
        stateSizePlayer = StateSizePlayer.BOX;
        Log.i(TAG, "VideoControllerView");
    }



    @Override
    public void onFinishInflate() {
        // mRoot exists only after makeControllerView, so this binds widgets only when inflation
        // ran after setAnchorView.
        if (mRoot != null)
            initControllerView(mRoot);
        super.onFinishInflate();
    }

    /**
     * Both updates return early while mRoot is null, so calling this before setAnchorView only
     * stores the player.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlayImage();
        updateFullScreen();
    }

    /**
     * Set the view that acts as the anchor for the control view.
     * This can for example be a VideoView, or your Activity's main view.
     *
     * @param view The view to which to anchor the controller when it is visible.
     */
    public void setAnchorView(ViewGroup view) {
        mAnchor = view;

        // The controls fill this frame; show later adds the frame to the anchor at the video
        // container's measured size.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER
        );
        appUsableSize = FragmentView.getAppUsableScreenSize(mContext);
        realSize = FragmentView.getRealScreenSize(mContext);

        // Clearing the old children makes repeated calls rebuild the controls instead of stacking
        // a second copy.
        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
        v.setPadding(0, 0, 0, 0);
    }

    /**
     * Create the view that holds the widgets that control playback.
     * Derived classes can override this to create their own.
     *
     * @return The controller view.
     */
    protected View makeControllerView() {
        // Inflated without a parent; setAnchorView attaches the result to this frame with its own
        // centered full-size params.
        mRoot = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_controller, null);
        if (adapter == null)
            adapter  = new InteractiveArrayAdapter(mContext,listDevice);

        initControllerView(mRoot);

        return mRoot;
    }


    @SuppressLint("WrongViewCast")
    private void initControllerView(View v) {
        isInit = false;
        // Double taps reach GestureListener through this detector, which onTouchEvent feeds with
        // every touch.
        mDetector = new GestureDetectorCompat(mContext, new GestureListener());

        imgRec = (ImageView) v.findViewById(R.id.imageRec);
        mtmpChannel = (TextView) v.findViewById(R.id.tmpChannel);
        mTopBar =  (LinearLayout) v.findViewById(R.id.TopBar1);
        btnTvNumber = (ImageButton) v.findViewById(R.id.btnTvNumber);
        // Each widget is optional in the layout: a listener is attached only when findViewById
        // found the widget.
        if (btnTvNumber != null) {
            btnTvNumber.requestFocus();
            btnTvNumber.setOnClickListener(mBtnToTvNumberListener);
        }
        mBtnToLive = (Button) v.findViewById(R.id.btnToLive);
        if (mBtnToLive != null) {
            mBtnToLive.requestFocus();
            mBtnToLive.setOnClickListener(mBtnToLiveListener);
        }
        mBtnToScreen = (ImageButton) v.findViewById(R.id.btnToScreen);
        // The screen button is shown only when listDevice has entries. With listDevice null, its
        // visibility stays as the layout set it.
        if (mBtnToScreen != null && listDevice != null) {
            if (listDevice.size() > 0) {
                mBtnToScreen.requestFocus();
                mBtnToScreen.setOnClickListener(mBtnToScreenListener);
                mBtnToScreen.setVisibility(VISIBLE);
            } else
                mBtnToScreen.setVisibility(GONE);
        }
        mBtnBack =  (ImageButton) v.findViewById(R.id.btnBack);
        if (mBtnBack != null) {
            mBtnBack.requestFocus();
            mBtnBack.setOnClickListener(mBackListener);
        }
        mBtnPlay =  (ImageButton) v.findViewById(R.id.btnPlay);
        if (mBtnPlay  != null) {
            mBtnPlay .requestFocus();
            mBtnPlay .setOnClickListener(mBtnPlayListener);
        }
        mBtnSize =  (ImageButton) v.findViewById(R.id.btnSize);
        if (mBtnSize  != null) {
            mBtnSize .requestFocus();
            mBtnSize.setOnClickListener(mBtnSizeListener);
        }
        mFullscreenButton =  (ImageButton) v.findViewById(R.id.fullscreen);
        if (mFullscreenButton != null) {
            mFullscreenButton.requestFocus();
            mFullscreenButton.setOnClickListener(mFullscreenListener);
        }

        mProgress =  (ProgressBar) v.findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // The bar works in thousandths. setProgress maps position over duration to 0..1000,
            // and maps the buffer percent to the same range by multiplying it by 10.
            mProgress.setMax(1000);
        }

        mSysTime = (TextView) v.findViewById(R.id.curTime);
        mEndTime = (TextView) v.findViewById(R.id.time);
        mCurrentTime = (TextView) v.findViewById(R.id.time_current);
        tvNumber = (TextView) v.findViewById(R.id.tvNumber);
        tvName = (TextView) v.findViewById(R.id.tvName);
        progName = (TextView) v.findViewById(R.id.progName);

        // One shared builder and formatter back stringForTime, which clears the builder before
        // each use.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        appUsableSize = FragmentView.getAppUsableScreenSize(mContext);
        realSize = FragmentView.getRealScreenSize(mContext);
        // Applies the player's current scale mode so that the size button icon matches it.
        // FragmentView.player must already be set.
        updateSizeChange(FragmentView.player.getStateSize());
        // Only from here on may refreshControls touch the widgets.
        isInit = true;
    }


    public void show() {
        // Resetting the browse index drops any channel being previewed, so the next channel key
        // starts from the current channel.
        tmpposInList = posInList;
        show(sDefaultTimeout);
    }

    public void showLarge() {
        tmpposInList = posInList;
        show(sLargeTimeout);
    }

    private void disableUnsupportedButtons() {
        if (mPlayer == null) {
            return;
        }
    }


    /**
     * Wraps the arguments in a new Model; nothing in this view is changed.
     */
    public Model get(String mAC, String modelName, int tvalId, String name, boolean show, boolean selected) {
        return new Model(mAC, modelName, tvalId, name,  show, selected);
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after the given timeout; 0 keeps it shown.
     */
    public void show(int timeout) {
        // The view is attached only once. While it is showing, a later call only updates the play
        // icon, restarts the progress loop and resets the fade timer.
        if (!mShowing && mAnchor != null) {
            setProgress();
            disableUnsupportedButtons();

            FragmentView.player.invalidate();
            // Sized to the video container's current measured size and centered in the anchor. A
            // container that has not been measured yet gives 0 by 0.
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                    FragmentView.videoContainer.getMeasuredWidth(), FragmentView.videoContainer.getMeasuredHeight(), Gravity.CENTER
            );

            refreshControls();
            refreshTopBar();

            mAnchor. addView(this, tlp);
            mShowing = true;
        }
        updatePausePlayImage();

        // Starts the SHOW_PROGRESS loop in MessageHandler, which keeps rescheduling itself while
        // the player is playing and the view is showing.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // Marks the activity as running while the controls are up; hide clears the flag again.
        FragmentView.activity.setRunning(true);

        Message msg = mHandler.obtainMessage(FADE_OUT);
        // The new FADE_OUT replaces any pending one, so the latest timeout wins. With 0 no new
        // fade is queued and the controls stay.
        mHandler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }


    public void hide() {
        // Cleared before the anchor check, so the activity flag drops even when the controller was
        // never anchored.
        FragmentView.activity.setRunning(false);

        if (mAnchor == null) {
            return;
        }

        // If removeView throws IllegalArgumentException, the queued SHOW_PROGRESS is not removed.
        // Its next run still stops the loop, because mShowing is false by then.
        try {
            mAnchor.removeView(this);
            mHandler.removeMessages(SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        mShowing = false;
        // Hides the preview of a channel being browsed with the channel keys.
        mtmpChannel.setVisibility(INVISIBLE);

        if (FragmentView.wv != null)
            FragmentView.wv.bringToFront();
    }

    /**
     * Example: 3725000 ms gives 3725 s, that is hours 1, minutes 2 and seconds 5, shown as
     * 1:02:05. 125000 ms has no hour part and shows as 02:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // Without clearing, the Formatter would append to the previous result in the shared
        // builder.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Returns the player position in ms for the progress loop. It returns 0 when there is no
     * player, or while the user drags, so that the bar is not moved under the finger.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (mProgress != null) {
            // Example: position 90000 of duration 3600000 gives 1000*90000/3600000 = 25 on the
            // 0..1000 bar. When duration is 0 or less, the bar keeps its last value.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mProgress.setProgress( (int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            // The buffer percentage 0..100 is scaled to the same 0..1000 range, so 40% becomes
            // 400.
            mProgress.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null) {
            mEndTime.setText(stringForTime(duration));
        }
        if (mCurrentTime != null)
            mCurrentTime.setText(stringForTime(position));

        return position;
    }

    private GestureDetectorCompat mDetector;
    /**
     * Any touch shows the controls or extends their timeout, then goes to the gesture detector for
     * double taps. Returning true keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(sDefaultTimeout);
        this.mDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Shows the controls but returns false, so the trackball event is not consumed.
        show(sDefaultTimeout);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no player attached, every key is consumed and nothing happens.
        if (mPlayer == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // Acts only on the first ACTION_DOWN, ignoring repeats and key-up. The matching up events
        // of the handled keys are still consumed below.
        final boolean uniqueDown = event.getRepeatCount() == 0
            && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode ==  KeyEvent.KEYCODE_HEADSETHOOK
            ||  keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            ||  keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(sDefaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mPlayer.isPlaying()) {
                mPlayer.start();
                updatePausePlayImage();
                show(sDefaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                   || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mPlayer.isPlaying()) {
                mPlayer.pause();
                updatePausePlayImage();
                show(sDefaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                   || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                   || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys go through normal dispatch without showing the controls.
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (uniqueDown) {
                // Outside LIVE the channel keys only show the controls; they do not browse.
                if (stateVideo == StateVideo.LIVE)
                    changeChannel(keyCode == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1);
                show(sDefaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and Menu hide the controls and are consumed here, so normal dispatch does not
            // receive them.
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        // Any other key shows the controls and then goes through normal dispatch.
        show(sDefaultTimeout);
        return super.dispatchKeyEvent(event);
    }

    public void closeVideoFull() {
        // VOD and the other states hand different javascript: URLs to FragmentView.wv. The
        // controls are hidden in both cases.
        if (getStateVideo() == StateVideo.VOD) {
            FragmentView.wv.loadUrl("javascript:closeplayer()");
        }
        else{
            FragmentView.wv.loadUrl("javascript:common.a.toMinPlayer()");
        }
        hide();
    }

    public void updateMove() {
        if (mRoot == null || mPlayer == null)
            return;
    }

    /**
     * Update the play button to be correct based on the state of
     * the video player
     */
    public void updatePausePlayImage() {
        if (mRoot == null || mPlayer == null)
            return;

        if (mPlayer.isPlaying()) {
            mBtnPlay.setImageResource(R.drawable.pause_96);
        } else {
            mBtnPlay.setImageResource(R.drawable.play_96);
        }
        invalidate();
    }


    /**
     * Update the player aspect and the size button. With null the size
     * cycles FILL -> 4:3 -> 16:9 -> FILL.
     */
    public void updateSizeChange(VideoViewScale.StateSize newSize) {
        // An explicit newSize always wins. With null, the current state picks the next one: for
        // example, ASPECT_4_3 with null skips the first branch and sets ASPECT_16_9. A null with
        // any other current state leaves the size and icon unchanged.
        if ((FragmentView.player.getStateSize() == VideoViewScale.StateSize.FILL && newSize == null) ||
            newSize == VideoViewScale.StateSize.ASPECT_4_3) {
            FragmentView.player.setStateSize(VideoViewScale.StateSize.ASPECT_4_3);
            if (mBtnSize  != null)
                mBtnSize.setImageResource(R.drawable.aspect_4_3);
        } else  if ((FragmentView.player.getStateSize() == VideoViewScale.StateSize.ASPECT_4_3 && newSize == null) ||
            newSize == VideoViewScale.StateSize.ASPECT_16_9) {
            FragmentView.player.setStateSize(VideoViewScale.StateSize.ASPECT_16_9);
            if (mBtnSize  != null)
                mBtnSize.setImageResource(R.drawable.aspect_16_9);
        }else{
            if ((FragmentView.player.getStateSize() == VideoViewScale.StateSize.ASPECT_16_9 && newSize == null) ||
                newSize == VideoViewScale.StateSize.FILL) {
                FragmentView.player.setStateSize(VideoViewScale.StateSize.FILL);
                if (mBtnSize != null)
                    mBtnSize.setImageResource(R.drawable.fullscreen_48);
            }
        }
        invalidate();
    }

    /**
     * Update the fullscreen button to be correct based on the state of
     * the video player
     */
    public void updateFullScreen() {
        if (mRoot == null || mFullscreenButton == null || mPlayer == null)
            return;

        if (mPlayer.isFullScreen()) {
            mFullscreenButton.setImageResource(R.drawable.tovideofull48);
        } else {
            mFullscreenButton.setImageResource(R.drawable.tovideobox48);
        }
        // Reapplies the visibility rules for the current state after the icon changes.
        refreshControls();
        invalidate();
    }

    /**
     * Sends a toCh portal command for the number and marks the state LIVE, which re-runs
     * refreshControls. The channel timer calls this with tmpchnum.
     */
    public void doToTvNumber(String numCh) {
        if (mPlayer != null) {
            mPlayer.sendCommandPortal("toCh", numCh,"","");
            setStateVideo(StateVideo.LIVE);
        }
    }

    private void doNextShift() {
        if (mPlayer != null) {
            mPlayer.sendCommandPortal("nextShift","","","");
        }
    }
    /**
     * Returns to live through the portal and switches the controls to the LIVE layout.
     */
    private void doToLive(){
        if (mPlayer != null) {
            mPlayer.sendCommandPortal("toLive","","","");
            setStateVideo(StateVideo.LIVE);
        }
    }
    private void doToScreen(){
        if (mPlayer != null) {
            isShowDevice = true;
        }
    }
    private void doToCh(String chnum){
        if (mPlayer != null) {
            mPlayer.sendCommandPortal("toCh", chnum,"","");
            setStateVideo(StateVideo.LIVE);
        }
    }

    /**
     * Pausing also sends toScreen with state 2, and resuming sends state 1. Outside LIVE, resume
     * first seeks from curpos in seconds: if progstart is non-zero it goes 60 s earlier, so curpos
     * 600 seeks to 540000 ms; otherwise it seeks to curpos*1000 when curpos is non-zero. In LIVE,
     * resume sends only the portal command.
     */
    private void doPauseResume() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mPlayer.sendCommandPortal("toScreen","0","0","2");
            } else {
                if (stateVideo != StateVideo.LIVE) {
                     if (progstart != 0) {
                         mPlayer.seekTo((int) ((curpos - 60) * 1000L));
                     } else if (curpos != 0) {
                         mPlayer.seekTo((int) (curpos * 1000L));
                     }
                    mPlayer.start();
                }
                mPlayer.sendCommandPortal("toScreen","0","0","1");
            }
        }
    }
    /**
     * Advances the scale mode one step through updateSizeChange(null), then asks the player to
     * apply it.
     */
    private void doSizeChange() {
        if (mPlayer != null) {
            updateSizeChange(null);
            changeSize();
        }
    }
    void changeSize() {
        if (mPlayer != null)
            mPlayer.changeSize();
    }

    private void doToggleFullscreen() {
        if (mPlayer != null) {
            mPlayer.toggleFullScreen();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The progress bar is the only child switched here; the frame itself follows through
        // super.
        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        disableUnsupportedButtons();
        super.setEnabled(enabled);
    }

    /**
     * Opens the screen popup, keeps it in the public screenPopup field and restarts the fade
     * timer.
     */
    private OnClickListener mBtnToScreenListener = new OnClickListener() {
        public void onClick(View v) {
            screenPopup  = new ScreenPopup(mContext);
            screenPopup.show();
            show(sDefaultTimeout);
        }
    };

    /**
     * Tells the keypad popup which button was tapped before showing it.
     */
    private OnClickListener mBtnToTvNumberListener = new OnClickListener() {
        public void onClick(View v) {
            KeyTVPopup keyTVPopup = new KeyTVPopup(mContext);
            keyTVPopup.getKeyTV().setViewWhereClickHappen(v);
            keyTVPopup.show();
            show(sDefaultTimeout);
        }
    };
    private OnClickListener mBtnToLiveListener = new OnClickListener() {
        public void onClick(View v) {
            doToLive();
            show(sDefaultTimeout);
        }
    };

    /**
     * After toggling, a paused player keeps the controls for sLargeTimeout (999 s) and a playing
     * one for 4 s. The explicit refreshes redraw the layout and top bar, which show skips when the
     * view is already showing.
     */
    private OnClickListener mBtnPlayListener = new OnClickListener() {
        public void onClick(View v) {
            if (mPlayer != null) {
                doPauseResume();
                updatePausePlayImage();
                if (mPlayer.isPlaying())
                    show(sDefaultTimeout);
                else
                    show(sLargeTimeout);
                refreshControls();
                refreshTopBar();
            }
        }
    };
    private OnClickListener mBtnSizeListener = new OnClickListener() {
        public void onClick(View v) {
            doSizeChange();
            show(sDefaultTimeout);
        }
    };
    private OnClickListener mPauseListener = new OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            show(sDefaultTimeout);
        }
    };
    private OnClickListener mFullscreenListener = new OnClickListener() {
        public void onClick(View v) {
            doToggleFullscreen();
            show(sDefaultTimeout);
        }
    };
    /**
     * Leaves the full player through closeVideoFull, which also hides the controls.
     */
    private OnClickListener mBackListener = new OnClickListener() {
        public void onClick(View v) {
            closeVideoFull();
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // An hour-long timeout keeps the controls up while dragging. mDragging and the removed
        // SHOW_PROGRESS stop the loop from moving the bar under the finger.
        public void onStartTrackingTouch(SeekBar bar) {
            show(3600000);

            mDragging = true;
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only moves made by the user seek; progress set from code also arrives here, with
            // fromuser false.
            if (mPlayer == null || !fromuser) {
                return;
            }
            if (getStateVideo() != StateVideo.LIVE) {
                long duration = mPlayer.getDuration();
                // Maps 0..1000 back to ms: progress 250 of a 3600000 ms duration gives 900000.
                // getProgStart is in seconds and is compared with wall-clock time, so a program
                // that started 1000 s ago allows seeks up to 970000 ms.
                long newposition = (duration * progress) / 1000L;
                long starttime = mPlayer.getProgStart()*1000L;
                long curtime = System.currentTimeMillis();
                // seeking into the last 30 seconds switches back to live
                if (newposition > (curtime - starttime-30*1000) ) {
                    doToLive();
                }
                else
                {
                    mPlayer.seekTo( (int) newposition);

                    if (mCurrentTime  != null)
                        mCurrentTime.setText(stringForTime( (int) newposition));

                }
            }

        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Clearing mDragging first lets setProgress move the bar again.
            mDragging = false;
            setProgress();
            updatePausePlayImage();
            show(sDefaultTimeout);

            // Ensure that progress is properly updated in the future,
            // the call to show() does not guarantee this because it is a
            // no-op if we are already showing.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
            int position = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            long newposition = ((long) duration * position) / 1000L;
            // Outside LIVE, the portal is told about the new position through a toScreen command
            // with state 1.
            if (getStateVideo() != StateVideo.LIVE)
                mPlayer.sendCommandPortal("toScreen","0", ""+ newposition, "1");
        }
    };

    /**
     * Static class holding only a weak reference, so queued messages do not hold the view.
     * Messages are dropped once the view is collected or has no player.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<VideoControllerView> mView;

        MessageHandler(VideoControllerView view) {
            mView = new WeakReference<VideoControllerView>(view);
        }
        @Override
        public void handleMessage(Message msg) {
            VideoControllerView view = mView.get();
            if (view == null || view.mPlayer == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    view.hide();
                    break;
                case SHOW_PROGRESS:
                    pos = view.setProgress();
                    // Reschedules only while showing, playing and not dragging. The delay lands on
                    // the next whole second of playback: position 12340 ms gives 1000 - 340 = 660
                    // ms.
                    if (!view.mDragging && view.mShowing && view.mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    public VideoControllerView.StateSizePlayer getStateSizePlayer() {
        return stateSizePlayer;
    }
    /**
     * Re-lays out the controls only while they are showing; otherwise the next show applies the
     * new state through refreshControls.
     */
    public void setStateSizePlayer(VideoControllerView.StateSizePlayer stateSizePlayer) {
        this.stateSizePlayer = stateSizePlayer;
        if (mShowing)
            refreshControls();
    }

    public TextView getmSysTime() {
        return mSysTime;
    }
    public void setmSysTime(TextView mSysTime) {
        this.mSysTime = mSysTime;
    }

    public String getSysTime() {
        return sysTime;
    }
    /**
     * Writes to mSysTime unchecked, so the controls must be inflated first. refreshTopBar calls
     * this on every new show.
     */
    public void setSysTime(String sysTime) {
        this.sysTime = sysTime;
        mSysTime.setText(sysTime);
    }

    public TextView getTvNumber() {
        return tvNumber;
    }
    public void setTvNumber(TextView tvNumber) {
        this.tvNumber = tvNumber;
    }

    public String getPlayedtype() {
        return playedtype;
    }
    public void setPlayedtype(String playedtype) {
        this.playedtype = playedtype;
    }

    public String getChname() {
        return chname;
    }
    /**
     * tvName shows the line "chnum. chname. progname", built from the current values of the other
     * two fields.
     */
    public void setChname(String chname) {
        this.chname = chname;
        if (tvName != null)
            tvName.setText(chnum + ". " + chname + ". " +progname );
        invalidate();
    }

    public String getChnum() {
        return chnum;
    }

    /**
     * Also finds the channel again in the current category and resets the browse index. Set
     * curcatiptv first, because the lookup uses it; outside LIVE the index becomes -1, which
     * disables channel browsing.
     */
    public void setChnum(String chnum) {
        this.chnum = chnum;
        if (tvNumber != null)
            tvNumber.setText(chnum);
        String catName = getCurcatiptv();
        posInList =  findChannelInList(chnum, catName);
        tmpposInList = posInList;
        invalidate();
    }
    public String getCurcatiptv() {
        return curcatiptv;
    }
    public void setCurcatiptv(String curcatiptv) {
        this.curcatiptv = curcatiptv;
    }


    public void refreshChannel(){
        if (tvNumber != null)
            tvNumber.setText(chnum);
        // VOD shows fname in tvName; the other states show the "number. name. program" line.
        if (tvName != null) {
            if (getStateVideo() != StateVideo.VOD)
                tvName.setText(chnum + ". " + chname + ". " + progname);
            else
                tvName.setText(fname);
        }
        if (mtmpChannel  != null)
            mtmpChannel.setText("1111");
        invalidate();
    }

    public String getProgName() {
        return progname;
    }
    public void setProgName(String progname) {
        this.progname = progname;
        if (progName != null)
            progName.setText(progname);
    }

    public String getFname() {
        return fname;
    }
    /**
     * Shares the progName view with setProgName, so whichever setter runs last decides the text.
     */
    public void setFname(String fname) {
        this.fname = fname;
        if (progName != null)
            progName.setText(fname);
    }

    public int getChid() {
        return chid;
    }

    public void setChid(int chid) {
        this.chid = chid;
    }

    public int getProgid() {
        return progid;
    }
    public void setProgid(int progid) {
        this.progid = progid;
    }


    /**
     * Starts from a base layout: names, size button and clock visible; number, to-live button,
     * seek bar, times, record image and fullscreen button hidden. It then adds widgets for SHIFT
     * or VOD and applies the BOX or FULL layer. The to-live button is collapsed by zeroing its
     * LinearLayout width and height, and is widened again in SHIFT. Nothing happens before
     * initialization finishes.
     */
    public void refreshControls() {
        if (isInit) {
                tvNumber.setVisibility(INVISIBLE);
                tvName.setVisibility(VISIBLE);

                btnTvNumber.setVisibility(INVISIBLE);

                mBtnToLive.setVisibility(INVISIBLE);
                mBtnToLive.setEnabled(false);
                mBtnToLive.setText("");
                LinearLayout.LayoutParams flParam = (LinearLayout.LayoutParams) mBtnToLive.getLayoutParams();
                flParam.width = 0;
                flParam.height = 0;

                mProgress.setVisibility(INVISIBLE);

                mEndTime.setVisibility(INVISIBLE);
                mCurrentTime.setVisibility(INVISIBLE);
                imgRec.setVisibility(INVISIBLE);

                mFullscreenButton.setVisibility(INVISIBLE);
                mBtnSize.setVisibility(VISIBLE);
                mSysTime.setVisibility(VISIBLE);

                if (stateVideo != StateVideo.LIVE) {
                    if (stateVideo == StateVideo.SHIFT) {
                        mBtnToLive.setVisibility(VISIBLE);
                        mBtnToLive.setEnabled(true);
                        mBtnToLive.setText(" В эфир ");
                        flParam.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        flParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
                        mProgress.setVisibility(VISIBLE);

                        mEndTime.setVisibility(VISIBLE);

                        mCurrentTime.setVisibility(VISIBLE);
                        imgRec.setVisibility(VISIBLE);
                    }
                    else {
                        if (stateVideo == StateVideo.VOD) {
                            mProgress.setVisibility(VISIBLE);
                            mEndTime.setVisibility(VISIBLE);
                            mCurrentTime.setVisibility(VISIBLE);
                        }
                    }
                }
            // The size layer runs last, so in BOX it hides the name, clock and back button even in
            // SHIFT or VOD.
            if (stateSizePlayer == VideoControllerView.StateSizePlayer.BOX) {

                tvName.setVisibility(INVISIBLE);
                progName.setVisibility(INVISIBLE);
                btnTvNumber.setVisibility(INVISIBLE);
                mSysTime.setVisibility(INVISIBLE);
                mBtnBack.setVisibility(INVISIBLE);
                mTopBar.setVisibility(INVISIBLE);
            } else {
                mTopBar.setVisibility(VISIBLE);
                mBtnBack.setVisibility(VISIBLE);
                tvName.setVisibility(VISIBLE);
                progName.setVisibility(VISIBLE);
            }
            invalidate();
        }
    }

    public StateVideo getStateVideo() {
        return stateVideo;
    }

    /**
     * Re-lays out the controls only once they are inflated and a player is set.
     */
    public void setStateVideo(StateVideo stateVideo) {
        this.stateVideo = stateVideo;
        if (mRoot != null && mPlayer != null)
            refreshControls();
    }
    public Context getmContext() {
        return mContext;
    }

    public int getDuration() {
        return duration;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCurpos() {
        return curpos;
    }
    public void setCurpos(int curpos) {
        this.curpos = curpos;
    }
    public int getProgstart() {
        return progstart;
    }
    public void setProgstart(int progstart) {
        this.progstart = progstart;
    }
    public ProgressBar getmProgress() {
        return mProgress;
    }
    public void setmProgress(ProgressBar mProgress) {
        this.mProgress = mProgress;
    }


    private String playedtype;
    private String progname;
    private String fname;
    private String chname;
    private String chnum;
    private String curcatiptv;
    private String sysTime;

    private int chid;
    private int curpos;
    private int duration;
    private int progstart;
    private int progid;


    private float scale = 1f;
    /**
     * Multiplies scale by each gesture's factor and clamps it to 0.1..5.0: 4.0 times a factor of 2
     * gives 8.0, which clamps to 5.0.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale( ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            scale = Math.max(0.1f, Math.min(scale, 5.0f));
            return true;
        }
    }


    /**
     * This view's own OnGestureListener methods all decline the gestures; double taps are handled
     * by GestureListener through mDetector.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap switches between the full and the small player according to the current
            // size state. In VOD it is consumed without any action.
            if (stateVideo != StateVideo.VOD){
                if (stateSizePlayer == StateSizePlayer.FULL) {
                    FragmentView.wv.loadUrl("javascript:common.a.toMinPlayer()");
                }else if (stateSizePlayer != StateSizePlayer.FULL) {
                    FragmentView.wv.loadUrl("javascript:common.a.toFullScreenPlayer()");
                }
            }
            return true;
        }
    }

    /**
     * Searches the named category of FragmentView.listCategories linearly, comparing channel
     * numbers case-insensitively. Returns the first matching index, or -1 when none matches or the
     * state is not LIVE. getItem must return a category, because its result is used directly.
     */
    public int findChannelInList(String chnum, String catName) {
         if (stateVideo == StateVideo.LIVE ){
             CategoryItem ci = FragmentView.listCategories.getItem(catName);
             for (int i = 0; i < ci.getListChannels().size(); i++) {
                 if (ci.getListChannels().get(i).getChnum().equalsIgnoreCase(chnum))
                    return i;
             }
             return -1;
         }else
            return -1;
    }

    public void changeChannel(int delta) {
        // Needs a non-zero delta, at least two channels and a known browse position.
        if ( delta == 0)
            return;
        String catName = getCurcatiptv();
        CategoryItem ci = FragmentView.listCategories.getItem(catName);
        // Example with 5 channels: from index 4 with delta +1, pos 5 wraps to 0; from 0 with -1 it
        // wraps to 4. The picked channel is previewed in mtmpChannel and switched to 3 s later.
        // tmpposInList lets further presses continue from the preview.
        if (ci.getListChannels().size() >= 2 && tmpposInList  !=-1) {
            // wrap around the channel list
            int pos = tmpposInList + delta;
            if (pos  > ci.getListChannels().size()-1)
                pos = 0;
            else
            if (pos < 0)
                pos = ci.getListChannels().size()-1;
            {
                tmpchnum = ci.getListChannels().get(pos).getChnum();
                tmpchname = ci.getListChannels().get(pos).getName();
                mtmpChannel.setText("  " + tmpchnum + " - " + tmpchname);
                mtmpChannel.setVisibility(VISIBLE);
                tmpposInList = pos;
                startTimer(3000);
            }
        }
    }

    public View getmRoot() {
        return mRoot;
    }


    /**
     * Formats the local hour and minute as H:MM, for example 9:05, using its own builder so the
     * shared one is not touched. It then sets the clock text and the channel line.
     */
    public void refreshTopBar() {
        Date dt = new Date();
        int hours = dt.getHours();
        int minutes = dt.getMinutes();

        StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        String  t =  mFormatter.format("%d:%02d", hours, minutes).toString();
        refreshTopBar(t);
    }


    /**
     * Needs bound text views, since setSysTime writes to mSysTime without a check.
     */
    public void refreshTopBar(String sTime) {
        
        setSysTime(sTime);

        refreshChannel();
    }

    /**
     * The contract this controller drives: playback calls, portal commands made of a name plus
     * three string arguments, and time values. Positions and durations are used here as
     * milliseconds, while getProgStart is used as seconds.
     */
    public interface MediaPlayerControl {
        void    start();
        void    stop();
        void    pause();
        void sendCommandPortal(String command, String addArgument, String delta, String state);
        int     getDuration();
        int     getCurrentPosition();
        void        seekTo(int pos);
        void setCurrentPosition(int curpos);
        void setDuration(int duration);
        void setProgStart(int progstart);
        boolean     isPlaying();
        int     getBufferPercentage();
        boolean     canPause();
        boolean     canSeekBackward();
        boolean     canSeekForward();
        boolean isFullScreen();
        void toggleFullScreen();
        int getProgStart();
        void changeSize();

    }
}
