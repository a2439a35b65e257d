/*
 * Base for one-shot actions tied to an Activity. Callers set an optional title and finish,
 * complete and stop listeners through chained setters, then call execute. Each subclass implements
 * execute and reports results through notifyFinish and notifyComplete.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;

public abstract class BaseActionBuilder {
    
    public interface FinishListener {
        void onFinish();
    }

    public interface CompleteListener {
        void onComplete();
    }

    public interface StopListener {
        void onStop();
    }
    
    protected String title;
    protected FinishListener finishListener;
    protected CompleteListener completeListener;
    protected StopListener stopListener;
    protected final Activity activity;

    public BaseActionBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * The setters return the base type, so a chain that ends in subclass-only calls needs those
     * calls placed first or needs a cast.
     */
    public final BaseActionBuilder setFinishListener(FinishListener listener) {
        this.finishListener = listener;
        return this;
    }

    public final BaseActionBuilder setCompleteListener(CompleteListener listener) {
        this.completeListener = listener;
        return this;
    }

    public final BaseActionBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public final BaseActionBuilder setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public abstract void execute();

    /**
     * Each notify method does nothing when its listener was never set.
     */
    public void notifyComplete() {
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    protected final void notifyFinish() {
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }
}
