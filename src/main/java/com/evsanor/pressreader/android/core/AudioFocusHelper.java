/*
 * Tracks phone call state and holds audio focus for one playback target at a time. Loading the
 * class registers a phone state listener that reports a ringing or off-hook phone as an active
 * call to whichever CallStateListener is currently set. requestRadioFocus and requestPlayerFocus
 * each drop any focus already held, install a new focus listener that pauses or resumes their
 * player, and then ask the AudioManager for permanent music-stream focus. Both share the one
 * static focusListener, so the last request wins, and abandonAudioFocus2 releases it.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.radio.PlaybackEngine;

/**
 * Helper for managing the audio focus
 */
public final class AudioFocusHelper {
    /**
     * Fetched once in the static initializer, which needs PressReaderApplication.instance to be
     * set before this class is first used.
     */
    private static final TelephonyManager telephonyManager;

    /**
     * Holds the listener from the most recent request, or null after focus is abandoned; the same
     * object goes to both request and abandon so AudioManager can match them.
     */
    private static AudioManager.OnAudioFocusChangeListener focusListener;

    public interface CallStateListener {

        public void onCallActiveChanged(boolean isCallActive);
    };

    static {
        telephonyManager = (TelephonyManager)PressReaderApplication.instance.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (callStateListener != null) {
                    // Ringing and off-hook both count as an active call, so an incoming call
                    // reports true before it is answered; only the idle state reports false.
                    callStateListener.onCallActiveChanged(state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK);
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Only one listener is held, and setting a new one replaces the old.
     */
    private static CallStateListener callStateListener;

    public static void setCallStateListener(CallStateListener listener) {
        callStateListener = listener;
    }

    public static void clearCallStateListener() {
        callStateListener = null;
    }

    /**
     * Reads the current state directly instead of relying on the last broadcast.
     */
    public static boolean isCallIdle() {
        return telephonyManager.getCallState() ==  TelephonyManager.CALL_STATE_IDLE;
    }

    private static void requestAudioFocus2(Context context) {
        AudioManager audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
        // Requests permanent focus on the music stream; the grant result is not checked, so the
        // listener stays installed either way.
        audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus2(Context context) {
        // On releases at or below ECLAIR_MR1 nothing is abandoned and the listener stays set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            AudioManager audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
            audioManager.abandonAudioFocus(focusListener);
            focusListener = null;
        }
    }

    public interface RadioFocusToken {};

    public static void requestRadioFocus(Context context, final PlaybackEngine player, final RadioFocusToken token) {
        // Releasing the previous listener first keeps a single focus owner, so a radio stream can
        // be replaced by a media player.
        if (focusListener != null) {
            abandonAudioFocus2(context);
        }

        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // With no player the callback does nothing, although focus is still requested.
                if (player == null)
                    return;

                try {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (!player.isPlaying())
                                player.play();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        // Permanent and transient loss are handled the same way: playback pauses
                        // and resumes only on a later gain callback.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (player.isPlaying())
                                player.pause();
                            break;
                        // A transient loss where ducking is allowed leaves playback as it is.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                        // Any other change resumes playback.
                        default:
                            if (!player.isPlaying())
                                player.play();
                            break;
                    }
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        };

        requestAudioFocus2(context);
    }

    public interface PlayerFocusToken {};

    public static void requestPlayerFocus(Context context, final MediaPlayer player, final PlayerFocusToken token) {
        if (focusListener != null) {
            abandonAudioFocus2(context);
        }

        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (player == null)
                    return;

                try {
                    // MediaPlayer.start and pause throw IllegalStateException when called in a
                    // state that does not allow them, for example before prepare; the catch below
                    // logs it.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (!player.isPlaying())
                                player.start();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (player.isPlaying())
                                player.pause();
                            break;
                        // As in the radio listener, a duckable loss leaves the player running.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                        default:
                            if (!player.isPlaying())
                                player.start();
                            break;
                    }
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        };

        requestAudioFocus2(context);
    }
}
