/*
 * A bound service that plays an issue's articles one after another and keeps a playback
 * notification. Clients talk to it over a Messenger: RadioHandler takes their commands and the
 * engine's callbacks, and state goes back to every registered client, mostly with codes from 1000.
 * A session message builds the engine; a load or track message prepares audio; the prepared
 * callback starts playback, a one-second progress timer and the notification. Call state, audio
 * focus and noisy-output events pause and resume playback through the shared userPaused,
 * resumeOnFocus and active flags. On stop or destroy, the reading position is saved to the
 * newspaper_radio table.
 */
package com.evsanor.pressreader.android.radio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.AudioFocusHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Issue;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.db.RadioTable;
import com.evsanor.pressreader.android.core.downloading.BaseDownloadService;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.util.ArticleHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class RadioService extends BaseDownloadService implements AudioFocusHelper.RadioFocusToken {

    /**
     * Messages from clients and from engines both land on this Handler, which is bound to the
     * thread that constructs the service.
     */
    private RadioHandler handler = new RadioHandler();
    private final Messenger messenger = new Messenger(handler);
    /**
     * Guarded by its own monitor, because sendToClients also runs from the timer thread and from
     * the common task queue.
     */
    private final ArrayList<Messenger> clients = new ArrayList();

    Issue issue;
    private MyLibraryItem library;
    private Issue.Article article;
    PlaybackEngine player;
    /**
     * userPaused blocks autostart on prepare; resumeOnFocus marks playback held by a call; active
     * is false from startTrack until the prepared callback.
     */
    boolean userPaused, resumeOnFocus, active;
    private boolean useRemotePlayback;
    private boolean stopped;

    /**
     * Sends the position every second; it is replaced for each prepared track and cancelled on
     * stop.
     */
    Timer progressTimer;

    /**
     * With no engine yet, it only records the call state, so the first prepared track starts
     * paused. During a call it pauses unless the user already paused. After the call it resumes
     * only if a call paused it, the track is prepared and the call state is idle.
     */
    private final AudioFocusHelper.CallStateListener callStateListener = new AudioFocusHelper.CallStateListener() {
        @Override
        public final void onCallActiveChanged(boolean callActive) {
            if (player == null) {
                resumeOnFocus = callActive;
                return;
            }

    		if (callActive && !userPaused) {
    			AudioFocusHelper.abandonAudioFocus2(RadioService.this);
    			player.pause();
                resumeOnFocus = true;

                // Clients get 1006 with false while a call holds playback, and with true once it
                // may resume.
                sendToClients(Message.obtain(null, 1006, false));
    		} else {
    			if (resumeOnFocus && !callActive && !player.isPlaying()) {
    				if (AudioFocusHelper.isCallIdle() && active) {
    					AudioFocusHelper.requestRadioFocus(RadioService.this, player, RadioService.this);// re-request audio focus
    					postStartRunnable();
    				}

                    // This is cleared even when playback could not restart, so a later call end
                    // does not retry.
                    resumeOnFocus = false;

                    sendToClients(Message.obtain(null, 1006, true));
    			}
    		}
    	}
    };

    /**
     * Runs on the application's common queue rather than the handler thread, and tells clients
     * 1004 true before starting the engine; the same Task instance is submitted each time.
     */
    private TaskExecutor.Task startRunnable = new TaskExecutor.Task("RadioRunnable") {
        @Override
        public final void run() {
            sendToClients(Message.obtain(null, 1004, true));
            player.play();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("RadioService", "Service Started.");
        AudioFocusHelper.setCallStateListener(callStateListener);
        // Fires when audio output is about to move to the speaker, for example when headphones are
        // unplugged; it is unregistered in onDestroy.
        IntentFilter 	filter = new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    private void loadSource(boolean loadArticle) {
        // The region is empty while no issue is set.
        player.load(RadioService.this, issue != null ? issue.region : "", loadArticle);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("RadioService", "Received start id " + startId + ": " + intent);

        // START_STICKY makes the system recreate a killed service; onStartCommand only logs, so
        // playback state is not restored by this path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the engine, saves the position and cancels the notification before the noisy
        // receiver is unregistered.
        stopAndSave();
        
        unregisterReceiver(noisyReceiver);
        Log.i("RadioService", "Service Stopped.");
    }

    /**
     * The same Message goes to each client in turn; clients whose binder is gone are dropped
     * through iterator.remove, which keeps the loop valid.
     */
    final void sendToClients(Message out) {
        synchronized (clients) {
            for (Iterator<Messenger> iterator = clients.iterator(); iterator.hasNext();)
                try {
                    iterator.next().send(out);
                } catch (RemoteException e) {
                    // client dead
                    iterator.remove();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    final void postStartRunnable() {
        PressReaderApplication.instance.getCommonQueue().submit(startRunnable);
    }

    private final class RadioHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    synchronized (clients) {
                        // replyTo is the client's Messenger; adding it twice gives double
                        // delivery, and case 2 removes only the first copy.
                        clients.add(msg.replyTo);
                    }
                    break;
                case 2:
                    synchronized (clients) {
                        clients.remove(msg.replyTo);
                    }
                    break;
                case 6:{
                    stopAndSave();
                    break;
                }
                case 7: {
                    // obj must be an Integer position in milliseconds; while paused, the request
                    // is dropped.
                    if(player.isPlaying()){
                        player.seekTo((Integer) msg.obj);
                    }
                    break;
                }
                case 5: {
                    // Toggle: when playing, it pauses and clients get 1004 false. When paused,
                    // playback restarts only if the call state is idle and the track is prepared,
                    // yet clients get 1004 true either way.
                    final boolean oldState = player.isPlaying();
                    if (oldState) {
                        userPaused = true;
                        AudioFocusHelper.abandonAudioFocus2(RadioService.this);
                        player.pause();
                    } else {											// set up everything to PLAY
                        userPaused = false;
                        if (AudioFocusHelper.isCallIdle() && active) {
                            AudioFocusHelper.requestRadioFocus(RadioService.this, player, RadioService.this);
                            postStartRunnable();
                        }
                    } showNotification(false);
                    sendToClients(Message.obtain(null, 1004, !oldState));
                    break;
                }
                case 8: {
                    // obj must be a Boolean; it is passed to the engine as reloadArticle.
                    loadSource((Boolean) msg.obj);
                    break;
                }
                case 4: {
                    final Issue.Article article = (Issue.Article) msg.obj;
                    startTrack(article);
                    break;
                }
                case 3: {
                    final RadioSession session = (RadioSession) msg.obj;
                    // Each session releases the previous engine and builds a new one.
                    // Read-aloud needs both the setting and a library item.
                    issue = session.issue;
                    library = session.library;
                    stopped = false;
                    AudioFocusHelper.setCallStateListener(callStateListener);
                    useRemotePlayback = PressReaderApplication.instance.getSettings().isUseLocalTts() && library != null;
                    if (player != null) {
                        player.release();
                    }
                    player = useRemotePlayback ? new ReadAloudController(handler) : new MediaPlayerEngine(handler);
                    // Clients learn the engine kind: 1 for read-aloud, 0 for the media player.
                    sendToClients(Message.obtain(null, 1008, useRemotePlayback ? 1 : 0));
                    loadSource(false);
                    break;
                }
				case 103:{
					// Engine messages 103 and 104 are relayed to clients unchanged.
					sendToClients(Message.obtain(null, 103));
                    break;
				}
				case 104:{
					sendToClients(Message.obtain(null, 104));
                    break;
				}
				case 102:{
					// Completion advances only for a prepared track; with no issue, or when
					// ArticleHelper.isIssueCurrent returns true, clients get 1007 and playback
					// stops there.
					if (active) {
						if (issue == null || ArticleHelper.isIssueCurrent(issue)) {
							sendToClients(Message.obtain(null, 1007));
							return;
						}

						// Example: in section 2, whose last index is 4, article 4 moves to article
						// 0 of section 3, while article 3 moves to article 4.
						if (issue.currentArticle == issue.lastArticleIndex(issue.currentSection)) {
							issue.currentArticle = 0;
							issue.currentSection++;
						} else {
							issue.currentArticle++;
						}

						startTrack(issue.getArticle(issue.currentSection, issue.currentArticle));
						sendToClients(Message.obtain(null, 1003));
					}
                    break;
				}
				case 101:
					// Engine errors are forwarded as 1001.
					sendToClients(Message.obtain(null, 1001));
			        break;
				case 105: {
					// Prepared: clients get 1002 with the duration. Unless the user paused, the
					// service shows the notification, takes focus, and either starts playback or
					// pauses at once when a call holds it.
					active = true;

                    sendToClients(Message.obtain(null, 1002, player.getDuration()));
                    if (!userPaused) {
                        showNotification(true);
                        AudioFocusHelper.requestRadioFocus(RadioService.this, player, RadioService.this);
                        if (!resumeOnFocus)
                            postStartRunnable();
                        else 										//pause when call active now
                            player.pause();

                        // Schedule progress
                        if (progressTimer != null)
                            progressTimer.cancel();
                        // Timer runs on its own thread, firing at once and then every 1000 ms with
                        // 1005 and the position; it cancels itself once the engine is null.
                        progressTimer = new Timer();
                        progressTimer.schedule(new TimerTask() {
                            @Override
                            public final void run() {
                                if (player == null) {
                                    cancel();
                                    return;
                                }

                                sendToClients(Message.obtain(null, 1005, player.getPosition()));
                            }
                        }, 0, 1000L);
                    }
			        break;
				}
                default:
                    super.handleMessage(msg);
            }

        }
    }

    /**
     * Releases the engine and stops the timer. It then upserts the reading position for the
     * service and issue, updating the existing row or inserting one. Finally it drops focus and
     * the call listener and cancels notification 10001.
     */
    private void stopAndSave() {
        if (player != null) {
            player.release();
        }

        if (progressTimer != null) {
            progressTimer.cancel();
        }

        final Issue issue = this.issue;
        if(issue != null && issue.service != null) {
            final long serviceId = issue.service.rowId;
            final int currentArticle = issue.currentArticle, currentSection = issue.currentSection;
            // A null cursor means nothing is saved.
            final Cursor c = RadioTable.queryRadioByIssue(serviceId, issue);
            if (c != null) {
                if (c.getCount() > 0) {
                    final ContentValues values = new ContentValues();
                    values.put("current_article", currentArticle);
                    values.put("current_section", currentSection);
                    values.put("opened_articles", issue.openedArticles.toString());

                    final SQLiteDatabase db = DatabaseHelper.getDatabase();
                    if (db != null) {
                        try {
                            // SQLite column names ignore case, so SERVICE_ID and ISSUE_ID match
                            // the service_id and issue_id columns written on insert.
                            db.update("newspaper_radio", values, "SERVICE_ID=? AND ISSUE_ID=?", new String[] { String.valueOf(serviceId), issue.issueKey });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    final ContentValues values = new ContentValues();
                    values.put("service_id", serviceId);
                    values.put("issue_id", issue.issueKey);
                    values.put("current_article", currentArticle);
                    values.put("current_section", currentSection);
                    values.put("opened_articles", issue.openedArticles.toString());

                    final SQLiteDatabase db = DatabaseHelper.getDatabase();
                    if (db != null) {
                        try {
                            db.insert("newspaper_radio", null, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                c.close();
            }
        }

        AudioFocusHelper.abandonAudioFocus2(RadioService.this);
        AudioFocusHelper.clearCallStateListener();
        AudioFocusHelper.abandonAudioFocus2(RadioService.this);
        // After stop, and until the next session starts, showNotification returns at once, so a
        // late callback cannot show the notification again.
        stopped = true;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10001);
        Log.i("RadioService", "cancel notification");
    }

    /**
     * show true forces the pause icon; false shows the play icon unless the engine is playing. It
     * reads article, issue and player, so a track must have been started.
     */
    public final void showNotification(boolean show) {
        if (stopped) {
            return;
        }

        Log.i("RadioService", "show notification: 10001");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.evsanor.pressreader.android.channel")
                .setSmallIcon(R.drawable.logo_p);//notification icon - logo
        // Ongoing keeps the notification from being swiped away, and alert-once stops each update
        // from alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        // All three use request code 0, but their differing actions keep them as separate
        // PendingIntents.
        PendingIntent pbPendingIntent = createActionIntent(RemoteControlReceiver.ACTION_PAUSE);
        PendingIntent nextButtonPendingIntent = createActionIntent(RemoteControlReceiver.ACTION_NEXT);
        PendingIntent preViousButtonPendingIntent = createActionIntent(RemoteControlReceiver.ACTION_PREVIOUS);

        final RemoteViews views = new RemoteViews(getPackageName(), R.layout.radio_widget);
        views.setOnClickPendingIntent(R.id.playback_control_play, pbPendingIntent);
        views.setOnClickPendingIntent(R.id.playback_control_next, nextButtonPendingIntent);
        views.setOnClickPendingIntent(R.id.playback_control_prev, preViousButtonPendingIntent);
        views.setTextViewText(R.id.article_title, article.title);
        if (issue.issueTitle != null)
            views.setTextViewText(R.id.radio_issue, issue.issueTitle);
        views.setImageViewBitmap(R.id.playback_control_play, BitmapFactory.decodeResource(RadioService.this.getResources(), (!show && !player.isPlaying()) ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause));
        builder.setContent(views);
        
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(10001, builder.build());
    }

    private PendingIntent createActionIntent(String action) {
        // Explicit to the receiver: implicit broadcasts don't reach manifest receivers.
        final Intent nextIntent = new Intent(action).setClass(this, RemoteControlReceiver.class);
		// Android 12 requires apps targeting it to state mutability, and FLAG_UPDATE_CURRENT
		// refreshes any existing intent.
		return PendingIntent.getBroadcast(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    /**
     * Clears active so that completion and toggles are ignored until the prepared callback.
     * article is set only when prepare succeeds; on failure clients get 1000.
     */
    final void startTrack(final Issue.Article article) {
    	try {
            active = false;
            player.reset();
            player.prepare(getBaseContext(), article, library);
            this.article = article;
        } catch (Exception e) {
            e.printStackTrace();
            sendToClients(Message.obtain(null, 1000));
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            // pause audio because of "media becoming noisy" event
            if (active && player.isPlaying()) {
                AudioFocusHelper.abandonAudioFocus2(RadioService.this);
                player.pause();
                sendToClients(Message.obtain(null, 1004, false));
                showNotification(false);
            }

        }
    };
}
