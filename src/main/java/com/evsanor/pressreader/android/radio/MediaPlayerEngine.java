/*
 * Plays an article's audio URL through MediaPlayer and reports events to the service Handler as
 * bare messages: 105 when prepared, 102 on completion and 101 on error. load must run before any
 * other method, because every other method dereferences the player it creates. A second load keeps
 * the existing player. Preparing is asynchronous, so playback is started only after message 105.
 */
package com.evsanor.pressreader.android.radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.evsanor.pressreader.android.core.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.IOException;

public final class MediaPlayerEngine implements PlaybackEngine, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private MediaPlayer player;
    private Handler handler;

    public MediaPlayerEngine(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void load(Context context, String issueRegion, boolean reloadArticle) {
        if (player != null) {
            return;
        }

        this.player = new MediaPlayer();

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off; this needs the
        // WAKE_LOCK permission.
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // For MEDIA_ERROR_UNKNOWN with extra -1, the player is reset to idle and the error
                // is reported; unlike other errors, this one is returned as unhandled.
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -1) {
                    mediaPlayer.reset();
                    handler.sendMessage(Message.obtain(null, 101));
                    return false;
                }

                // Every other error is reported to the service and marked handled, so no
                // completion callback follows.
                handler.sendMessage(Message.obtain(null, 101));
                return true;
            }
        });
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
    }

    @Override
    public final int getPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public final boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public final void pause() {
        player.pause();
    }

    @Override
    public final void play() {
        player.start();
    }

    @Override
    public final void release() {
        player.release();
    }

    @Override
    public final void seekTo(Integer newPosition) {
        // newPosition is in milliseconds and is unboxed, so it must not be null.
        player.seekTo(newPosition);
    }

    @Override
    public final void reset() {
        player.reset();
    }

    @Override
    public final void prepare(Context context, Issue.Article article, MyLibraryItem library) throws  IOException {
        // setDataSource works only on an idle player, so RadioService.startTrack resets first;
        // only the article's audioUrl is used.
        player.setDataSource(context, Uri.parse(article.audioUrl));
        // prepareAsync returns at once; onPrepared later posts 105, and RadioService starts
        // playback on that message.
        player.prepareAsync();
    }

    @Override
    public final int getDuration() {
        return player.getDuration();
    }

    /**
     * Buffering progress is ignored.
     */
    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        handler.sendMessage(Message.obtain(null, 102));
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        handler.sendMessage(Message.obtain(null, 105));
    }
}
