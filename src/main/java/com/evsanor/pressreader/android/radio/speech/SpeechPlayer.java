/*
 * Speaks a queue of text items one at a time through the platform TextToSpeech engine, playing two
 * marker strings as silence instead of speech. The engine starts asynchronously. The latch is
 * released only after a successful init with a usable language, and until then speakNext does
 * nothing, so callers can fill utterances early and init starts playback. Each item stays at the
 * head of the queue while it is spoken and is removed in the completion callback, which then
 * speaks the next item or tells the listener the queue is empty. The paused and speaking flags
 * together decide whether a completion advances the queue.
 */
package com.evsanor.pressreader.android.radio.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

public final class SpeechPlayer {
    private HashMap<String, String> utteranceParams = new HashMap<>();
    public Locale locale;
    boolean speaking;
    public boolean paused;
    public TextToSpeech tts;
    CountDownLatch initLatch = new CountDownLatch(1);
    public String utteranceId;

    public Queue<String> utterances = new LinkedList<>();


    public SpeechPlayer(Context context, String lang, boolean hardcoded, final Listener listener) {
        // With hardcoded set, lang is ignored and the language check in onInit is skipped.
        locale = hardcoded ? Locale.ENGLISH : new Locale(lang);

        this.tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override public final void onInit(int status) {
                if (status != 0) {
                    if (listener != null)
                        listener.onInitError();
                    tts.shutdown();
                } else {
                    int result = tts.setLanguage(locale);
                    // The results -1 and -2 are the engine's missing-data and not-supported codes.
                    // They are acted on only when a listener exists; otherwise the latch stays
                    // closed and nothing is spoken.
                    if (!hardcoded && ParseUtils.contains(result, -1, -2)) {
                        if (listener != null) {
                            tts.shutdown();
                            listener.onLanguageUnavailable();
                        }
                    } else {
                        // The stored rate is divided by 20, so a setting of 20 gives the normal
                        // rate 1.0 and 30 gives 1.5.
                        tts.setSpeechRate(PressReaderApplication.instance.getSettings().getPlaybackRate() / 20f);
                        initLatch.countDown();
                        tts.stop();
                        resume();
                    }
                }
            }
        });

        tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override public final void onUtteranceCompleted(String utteranceId) {
                // speaking is false after stop, so a completion that arrives after an interruption
                // leaves the interrupted item at the head, and resume speaks it again.
                if (speaking) {
                    utterances.poll();
                }
                if (!paused) {
                    if (utterances.isEmpty()) {
                        listener.onQueueEmpty();
                    } else {
                        speakNext();
                    }
                }
            }
        });
    }

    final void speakNext() {
        // element() below only peeks. Removal waits for the completion callback, so the head is
        // always the item in flight.
        if (utterances.isEmpty() || paused || initLatch.getCount() != 0 /*not initialized*/) {
            return;
        }

        String current = utterances.element();
        if (current != null) {
            // Every request carries the utterance id because the completion listener only reports
            // utterances that have one.
            utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

            switch (current) {
                case "<article_pause>":
                    // QUEUE_FLUSH replaces anything still queued in the engine, so at most one
                    // item is in flight.
                    tts.playSilence(2000, TextToSpeech.QUEUE_FLUSH, utteranceParams);
                    break;

                case "<paragraph_pause>":
                    tts.playSilence(250, TextToSpeech.QUEUE_FLUSH, utteranceParams);
                    break;

                default:
                    tts.speak(current, TextToSpeech.QUEUE_FLUSH, utteranceParams);
                    break;
            }

            speaking = true;
        }
    }

    public final void stop() {
        speaking = false;
        tts.stop();
    }

    public final void resume() {
        paused = false;
        //not initialized yet (initialization will resume this)
        //or already speaking
        if (initLatch.getCount() == 0 && !tts.isSpeaking()) {
            speakNext();
        }
    }

    public final void reset() {
        // The queue is cleared before stop, so no later completion can speak leftover items.
        utterances.clear();
        stop();
    }


    public interface Listener {
        void onInitError();
        void onLanguageUnavailable();
        void onQueueEmpty();
    }
}
