/*
 * Client side of DownloadService. connect binds the service, and when the binder arrives the
 * client registers its own messenger so the service can report page events. requestDownload sends
 * a code 3 start message and retries every second until the binding has produced a service
 * messenger. Events with code 5 are passed to the ItemEventListener held in the service field.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Timer;
import java.util.TimerTask;

public final class DownloadServiceClient {

    public interface ItemEventListener {
        void onItemEvent(long itemId);
    }

    public interface DownloadStateListener {

    }

    /* --------------------------------------------------------
     * Instantiation / lifecycle
     * -------------------------------------------------------- */
    public DownloadServiceClient(Context context) {
        this.context = context;
    }

    /* --------------------------------------------------------
     * Fields
     * -------------------------------------------------------- */
    public final Context context;
    public Messenger serviceMessenger;
    /**
     * The Handler is created when the client is constructed, so event callbacks run on that
     * thread's looper.
     */
    public final Messenger clientMessenger = new Messenger(new ClientHandler());

    public ItemEventListener service;
    DownloadStateListener listener;
    public boolean bound;

    /* --------------------------------------------------------
     * Public API
     * -------------------------------------------------------- */
    public final void connect() {
        Intent i = new Intent(context, DownloadService.class);

        // BIND_AUTO_CREATE starts the service if it is not running; bound records whether the bind
        // request was accepted.
        bound = context.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    public final void requestDownload(final long itemId) {
        // Each retry uses a fresh Timer that cancels itself after firing. This ends its thread
        // before the next attempt. Retries continue every second until onServiceConnected sets the
        // messenger.
        if (serviceMessenger == null) {
            // service not bound yet, retry later
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    requestDownload(itemId);
                }
            }, 1000);
        } else {
            try {
                // The item ID is narrowed to int for arg1, the form DownloadService reads it in.
                serviceMessenger.send(Message.obtain(null, 3, (int)itemId, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /* --------------------------------------------------------
     * Internal
     * -------------------------------------------------------- */
    public final ServiceConnection connection = new ServiceConnection() {
        @Override

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            serviceMessenger = new Messenger(binder);
            try {
                try {
                    // Code 1 registers clientMessenger in the service's client list. Without it no
                    // page events come back.
                    Message msg = Message.obtain(null, 1);
                    msg.replyTo = clientMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } finally {
                if (listener != null) {

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the messenger makes later requestDownload calls fall back to the retry
            // timer until the service reconnects.
            serviceMessenger = null;
        }
    };

    private final class ClientHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (service != null) {
                        // arg1 is the item's library ID as sent by the service, widened back to
                        // long for the listener.
                        service.onItemEvent(msg.arg1);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
