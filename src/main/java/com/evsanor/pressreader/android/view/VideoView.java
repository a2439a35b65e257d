/*
 * Embeds an inflated video player with its own control panel (play and pause, a seek bar, elapsed
 * time and a full-screen toggle), shown either inline or at display size. playVideo starts
 * playback at once, but wires the touch, button and seek handlers only once the media is prepared,
 * so the controls do nothing before then. Two self-posting runnables drive the periodic progress
 * refresh and the auto-hide of the controls. The full-screen toggle animates this view's own
 * FrameLayout params between the saved inline geometry and the real display size. The fields
 * controlsLocked, alwaysFullScreen and fullScreen decide which controls are shown and whether
 * touches are consumed.
 */
package com.evsanor.pressreader.android.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

@SuppressLint("ViewConstructor")
public class VideoView extends BaseVideoView {
    /**
     * When true, touches never toggle the control panel. The play and full-screen buttons start
     * hidden, and the video is kept invisible (alpha 0) whenever it is not full screen.
     */
    boolean controlsLocked;
    android.widget.VideoView videoPlayer;
    LinearLayout controlPanel;
    private TextView progressText;
    SeekBar progressSeekBar;
    ImageView playButton, floatPlayButton;
    ImageView fullScreenButton;
    View loadingIndicator;
    /**
     * Copy of the inline margins and size taken just before expanding; it is the start point of
     * the expand animation and the target of the collapse.
     */
    FrameLayout.LayoutParams fullLayoutParams;

    /**
     * Refreshes the time label and seek bar from the player position in milliseconds, then reposts
     * itself every 1000 ms until stopPlayback removes it.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            progressText.setText(String.format("%s", formatTime(videoPlayer.getCurrentPosition())));
            progressSeekBar.setProgress(videoPlayer.getCurrentPosition());
            progressSeekBar.postDelayed(progressUpdater, 1000);
        }
    };
    /**
     * Posted 3000 ms after a touch shows the panel; removed again if a second touch hides it
     * first.
     */
    Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            controlPanel.setVisibility(GONE);
        }
    };

    public VideoView(Context context, boolean alwaysFullScreen, boolean controlsLocked, VideoCallback callback) {
        super(context);
        this.alwaysFullScreen = alwaysFullScreen;
        this.controlsLocked = controlsLocked;
        this.callback = callback;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view, so every findViewById below searches the inflated layout.
        layoutInflater.inflate(R.layout.video_view, this);

        videoPlayer = findViewById(R.id.video_view);
        controlPanel = findViewById(R.id.control_panel);
        progressText = findViewById(R.id.progress_text);
        progressSeekBar = findViewById(R.id.progress_seekbar);
        playButton = findViewById(R.id.play);
        fullScreenButton = findViewById(R.id.full_screen);
        floatPlayButton = findViewById(R.id.float_play);
        loadingIndicator = findViewById(R.id.loading_indicator);

        // MULTIPLY tints the existing progress drawable with the grey color instead of replacing
        // it.
        progressSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.grey_3), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void playVideo(String url) {
        videoPlayer.setVideoPath(url);
        videoPlayer.requestFocus();
        // Start is requested before preparation; loading state and controls are adjusted below,
        // and the real handlers only appear in onPrepared.
        videoPlayer.start();

        floatPlayButton.setVisibility(GONE);
        playButton.setImageResource(android.R.drawable.ic_media_pause);

        // Locked mode shows a loading indicator and hides both buttons; onPrepared later restores
        // only the play button, so the full-screen button stays hidden.
        if (controlsLocked) {
            controlPanel.setVisibility(VISIBLE);
            loadingIndicator.setVisibility(VISIBLE);
            playButton.setVisibility(GONE);
            fullScreenButton.setVisibility(GONE);

            if (!alwaysFullScreen) {
                videoPlayer.setAlpha(0);
            }
        }

        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer player) {
                loadingIndicator.setVisibility(GONE);
                playButton.setVisibility(VISIBLE);

                // Only ACTION_DOWN toggles the panel. Returning fullScreen consumes touches while
                // full screen and lets them pass to views underneath while inline.
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!controlsLocked && event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (controlPanel.getVisibility() == GONE) {
                                controlPanel.setVisibility(VISIBLE);
                                controlPanel.postDelayed(hideControlsTask, 3000);
                            } else {
                                controlPanel.setVisibility(GONE);
                                controlPanel.removeCallbacks(hideControlsTask);
                            }
                        }
                        return fullScreen;
                    }
                });
                // Duration and current position are both in milliseconds, so seek bar progress
                // maps directly to a playback position.
                progressSeekBar.setMax(player.getDuration());
                // Removing before posting keeps a single updater chain running if the player is
                // prepared again.
                progressSeekBar.removeCallbacks(progressUpdater);
                progressSeekBar.postDelayed(progressUpdater, 1000);

                playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (player.isPlaying()) {
                            playButton.setImageResource(android.R.drawable.ic_media_play);
                            videoPlayer.pause();

                            // The floating play button is offered only inline and unlocked; in
                            // full screen the panel's play button is the way to resume.
                            if (!isFullScreen() && !controlsLocked) {
                                floatPlayButton.setVisibility(VISIBLE);
                            }
                        } else {
                            playButton.setImageResource(android.R.drawable.ic_media_pause);
                            videoPlayer.start();
                            floatPlayButton.setVisibility(GONE);
                        }
                    }
                });

                floatPlayButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playButton.setImageResource(android.R.drawable.ic_media_pause);
                        videoPlayer.start();
                        floatPlayButton.setVisibility(GONE);
                    }
                });

                fullScreenButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With permanent full screen nothing is resized; the callback is told of
                        // the request, but only while playing.
                        if (alwaysFullScreen) {
                            if (playing) {
                                callback.onFullScreenChanged();
                            }
                            return;
                        }

                        // The same params object is mutated and re-applied on every animation
                        // frame; the cast requires a FrameLayout parent.
                        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                        animator.setDuration(350);
                        animator.setInterpolator(new AccelerateInterpolator());
                        animator.setRepeatCount(0);

                        // Real display size, used as the full-screen target width (x) and height
                        // (y).
                        final Point point = DisplayUtils.getRealDisplaySize(getContext());
                        if (!fullScreen) {
                            videoPlayer.setAlpha(1);

                            if (fullLayoutParams == null) {
                                fullLayoutParams = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
                            }
                            // Refreshed on every expand so a later collapse returns to the most
                            // recent inline geometry, not the first one.
                            fullLayoutParams.leftMargin = layoutParams.leftMargin;
                            fullLayoutParams.topMargin = layoutParams.topMargin;
                            fullLayoutParams.width = layoutParams.width;
                            fullLayoutParams.height = layoutParams.height;

                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (Float) animator.getAnimatedValue();
                                    // Margins shrink to 0 and size grows to the display as value
                                    // goes 0→1. With left 100, width 400 and display width 1080,
                                    // value 0.5 gives left 100−50 = 50 and width 400+340 = 740.
                                    layoutParams.leftMargin = fullLayoutParams.leftMargin - (int) (fullLayoutParams.leftMargin * value);
                                    layoutParams.topMargin = fullLayoutParams.topMargin - (int) (fullLayoutParams.topMargin * value);
                                    layoutParams.width = fullLayoutParams.width + (int) ((point.x - fullLayoutParams.width) * value);
                                    layoutParams.height = fullLayoutParams.height + (int) ((point.y - fullLayoutParams.height) * value);
                                    setLayoutParams(layoutParams);
                                }
                            });
                            fullScreenButton.setImageResource(R.drawable.am_fullscreen_collapse);
                            animator.start();
                        } else {
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (Float) animator.getAnimatedValue();
                                    // Mirror of the expand: value 0 sits at the display size with
                                    // zero margins, and value 1 restores the saved inline
                                    // geometry. With the same numbers, value 0.5 gives left 50 and
                                    // width 1080−340 = 740.
                                    layoutParams.leftMargin = (int) (fullLayoutParams.leftMargin * value);
                                    layoutParams.topMargin = (int) (fullLayoutParams.topMargin * value);
                                    layoutParams.width = point.x - (int) ((point.x - fullLayoutParams.width) * value);
                                    layoutParams.height = point.y - (int) ((point.y - fullLayoutParams.height) * value);
                                    setLayoutParams(layoutParams);
                                }
                            });
                            fullScreenButton.setImageResource(R.drawable.am_fullscreen);
                            animator.start();

                            if (controlsLocked) {
                                // Locked inline playback goes back to being invisible, as it was
                                // before the first expand.
                                videoPlayer.setAlpha(0);
                            }
                        }
                        // The flag flips as soon as the animation starts, so touches during the
                        // 350 ms already follow the new state.
                        fullScreen = !fullScreen;
                    }
                });

                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from progressUpdater also reach this method with
                        // fromUser false; without the check each refresh would seek the player.
                        if (fromUser) {
                            player.seekTo(progress);
                        }
                    }
                });
            }
        });

        // Permanent full-screen mode skips the animation and applies display-sized params at the
        // origin directly.
        if (alwaysFullScreen) {
            fullScreenButton.setImageResource(R.drawable.am_fullscreen_collapse);
            fullScreen = true;
            Point point = DisplayUtils.getRealDisplaySize(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(point.x, point.y);
            params.leftMargin = 0;
            params.topMargin = 0;
            setLayoutParams(params);
        }
        playing = true;
    }

    @Override
    public void setBounds(RectF rect) {
    }

    @Override
    public boolean isFullScreen() {
        return alwaysFullScreen || fullScreen;
    }

    @Override
    public void stopPlayback(ViewGroup parent) {
        // Stops the once-per-second refresh; the parent argument is not used here.
        progressSeekBar.removeCallbacks(progressUpdater);
        videoPlayer.stopPlayback();
    }

    /**
     * Whole minutes and the seconds left over, with no hour field: 125000 ms gives 2 and 5, shown
     * as "2:05", and 3725000 ms gives "62:05".
     */
    public static String formatTime(int milliseconds) {
        int minute = milliseconds / 60000;
        int second = (milliseconds / 1000) % 60;
        return String.format("%d:%02d", minute, second);
    }
}
