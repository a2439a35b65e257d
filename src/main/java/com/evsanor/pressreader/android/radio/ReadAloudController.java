/*
 * Adapts SpeechPlayer to the PlaybackEngine calls. load builds the player and turns its three
 * listener callbacks into handler messages with the what codes 103, 104 and 102. prepare turns one
 * article into a queue of pause markers, a title and sentences, then sends code 105. load must run
 * before the playback, reset and prepare methods, since they all read the player it sets.
 * Position, duration and seeking are not tracked.
 */
package com.evsanor.pressreader.android.radio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evsanor.pressreader.android.core.Issue;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.radio.speech.SpeechPlayer;

import java.io.IOException;
import java.text.BreakIterator;

import rx.Observable;
import rx.functions.Action1;

public final class ReadAloudController implements PlaybackEngine {
    Handler handler;
    private SpeechPlayer player;

    public ReadAloudController(Handler handler) {
        this.handler = handler;
    }

    @Override public final void load(Context context, String lang, boolean hardcoded) {
        player = new SpeechPlayer(context, lang, hardcoded, new SpeechPlayer.Listener() {
            @Override public final void onInitError() {
                handler.sendMessage(Message.obtain(null, 103));
            }

            @Override public final void onLanguageUnavailable() {
                handler.sendMessage(Message.obtain(null, 104));
            }

            @Override public final void onQueueEmpty() {
                handler.sendMessage(Message.obtain(null, 102));
            }
        });
    }

    @Override public final boolean isPlaying() {
        SpeechPlayer speech = player;
        // A paused player reports false even while the engine is still finishing speech, because
        // pause sets the flag before stopping.
        return speech.tts.isSpeaking() && !speech.paused;
    }

    @Override public final int getPosition() {
        return 0;
    }

    @Override public final void pause() {
        SpeechPlayer speech = player;
        // The flag is set before stop so the completion listener won't advance the queue, and so a
        // later prepare won't start speaking on its own.
        speech.paused = true;
        speech.stop();
    }

    @Override public final void play() {
        player.resume();
    }

    @Override public final void seekTo(Integer position) {
    }

    @Override public final int getDuration() {
        return 0;
    }

    @Override public final void release() {
        player.stop();
        player.reset();
        // Shutdown comes last because stop and reset still call into the engine.
        player.tts.shutdown();
    }

    @Override public final void reset() {
        player.reset();
    }

    @Override public final void prepare(Context context, Issue.Article article, MyLibraryItem mlItem) throws IOException {
        final SpeechPlayer speech = player;
        Article art = mlItem.articleList.findArticle(article.articleId);
        // For a titled article with one block "Hi. Bye." the queue gains: article pause, title
        // text, paragraph pause, "Hi. ", "Bye.", paragraph pause.
        speech.utterances.add("<article_pause>");
        if (art.title != null) {
            speech.utterances.add(art.title.text);
        }
        // Sentence boundaries follow the player's locale, so splitting matches the language being
        // spoken.
        final BreakIterator sentences = BreakIterator.getSentenceInstance(speech.locale);
        speech.utteranceId = art.articleId;
        speech.utterances.add("<paragraph_pause>");
        // Each block is cast to String, so getBlocks must yield strings. The subscription runs the
        // blocks in order before prepare continues.
        Observable.from(art.getBlocks()).subscribe(new Action1() {
            @Override public final void call(Object o) {
                String text = (String) o;
                sentences.setText(text);
                // first() is 0. Each next() gives the end of one sentence, which becomes the next
                // start, until -1 marks the end of the text.
                int seg_start = sentences.first();

                while (true) {
                    int seg_end = sentences.next();
                    if (seg_end == -1) break;

                    String sentence = text.substring(seg_start, seg_end);
                    speech.utterances.add(sentence);
                    seg_start = seg_end;
                }
                speech.utterances.add("<paragraph_pause>");
            }
        });

        // A paused player keeps the new queue and speaks it only when play calls resume.
        if (!speech.paused)
            speech.resume();

        handler.sendMessage(Message.obtain(null, 105));
    }
}
