/*
 * Turns notification button broadcasts and media-button intents into a media key event and
 * forwards it to the Radio activity. The activity is started with NEW_TASK and SINGLE_TOP, so an
 * instance already on top receives it through onNewIntent. Other broadcasts are ignored.
 */
package com.evsanor.pressreader.android.radio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.evsanor.pressreader.android.PressReaderApplication;

public class RemoteControlReceiver extends BroadcastReceiver {
    /**
     * Built from the package name when the class loads, so the application instance must already
     * exist.
     */
    public static final String ACTION_PAUSE = PressReaderApplication.instance.getPackageName() + ".ACTION_NOTIFICATION_BUTTON_PAUSE";
    public static final String ACTION_NEXT = PressReaderApplication.instance.getPackageName() + ".ACTION_NOTIFICATION_BUTTON_NEXT";
    public static final String ACTION_PREVIOUS = PressReaderApplication.instance.getPackageName() + ".ACTION_NOTIFICATION_BUTTON_PREV";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String intentAction = intent.getAction();
        boolean isActionFromNotification = false;

        for (String actionName : new String[] { ACTION_PAUSE, ACTION_NEXT, ACTION_PREVIOUS }) {
            if (actionName.equals(intentAction)) {
                isActionFromNotification = true;
                break;
            }
        }

        if (!isMediaButton(intent) && !isActionFromNotification) {
            return;
        }

        if (isActionFromNotification) {
            // NEXT maps to KEYCODE_MEDIA_NEXT, PREVIOUS to KEYCODE_MEDIA_PREVIOUS and PAUSE to
            // play/pause, stored under EXTRA_KEY_EVENT as in a real media-button intent.
            final KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, intentAction.equals(ACTION_NEXT) ? KeyEvent.KEYCODE_MEDIA_NEXT : intentAction.equals(ACTION_PREVIOUS) ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        }

        // The edition's Radio screen, the one the intent factory opens, so SINGLE_TOP reaches it.
        final Intent intent2 = new Intent().setComponent(PressReaderApplication.instance.getSharedState().radioIntent(null, null, null, null, false).getComponent());
        // Copies every extra of the incoming intent, including the key event.
        intent2.putExtras(intent);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent2);

        if (isMediaButton(intent)) {
            // Only media-button deliveries report RESULT_OK back to the broadcast.
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    /**
     * Returns true if the intent is ACTION_MEDIA_BUTTON.
     */
    private static boolean isMediaButton(Intent intent){
        return (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()));
    }
}
