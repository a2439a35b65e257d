package com.evsanor.pressreader.android;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Issue;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.radio.RadioService;
import com.evsanor.pressreader.android.radio.RadioSession;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Listen screen: plays an issue's articles one after another through {@link RadioService}, streamed
 * from the server's radio issue, or read aloud from a downloaded issue when text to speech is on.
 * It speaks the service's Messenger codes, takes the media keys that RemoteControlReceiver hands
 * on, and returns result 3 with "article_id" to show the current article in the reader.
 */
public class Radio extends AuthBaseActivity {
    protected String cid;
    protected Date date;
    private Issue issue;
    private MyLibraryItem library;
    private Messenger service;
    private boolean bound, sessionStarted;
    private TextView articleTitle, status, position;
    private ImageButton playButton;
    private SeekBar progress;
    private View loading;
    private Subscription loadSubscription;

    private final Messenger incoming = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onServiceMessage(msg);
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            send(1, null);
            startSession();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio);
        final Intent intent = getIntent();
        cid = intent.getStringExtra("issue_cid");
        date = parseDate(intent.getStringExtra("issue_date"));
        setTitle(intent.getStringExtra("issue_title"));

        loading = findViewById(R.id.radio_loading);
        articleTitle = (TextView) findViewById(R.id.article_title);
        status = (TextView) findViewById(R.id.radio_status);
        position = (TextView) findViewById(R.id.radio_position);
        progress = (SeekBar) findViewById(R.id.radio_progress);
        playButton = (ImageButton) findViewById(R.id.playback_control_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(5, null);
            }
        });
        findViewById(R.id.playback_control_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });
        findViewById(R.id.playback_control_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                send(7, seekBar.getProgress());
            }
        });
        final View showArticle = findViewById(R.id.radio_show_article);
        showArticle.setVisibility(intent.getBooleanExtra("issue_back_pageview", false) ? View.VISIBLE : View.GONE);
        showArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issue != null) {
                    setResult(3, new Intent().putExtra("article_id", currentArticle().longId));
                    finish();
                }
            }
        });

        // Started by a media key with no issue: nothing to play.
        if (cid == null) {
            finish();
            return;
        }
        startService(new Intent(this, RadioService.class));
        bound = bindService(new Intent(this, RadioService.class), connection, BIND_AUTO_CREATE);

        final Object[] retained = (Object[]) getLastCustomNonConfigurationInstance();
        if (retained != null) {
            // Recreated on a configuration change: the service still plays this session.
            library = (MyLibraryItem) retained[1];
            sessionStarted = true;
            loading.setVisibility(View.GONE);
            onIssueLoaded((Issue) retained[0]);
        } else {
            loadIssue(intent.getStringExtra("issue_service_name"));
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return sessionStarted ? new Object[] { issue, library } : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (key == null || key.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (key.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                step(1);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                step(-1);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                send(5, null);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        if (service != null) {
            if (isFinishing()) {
                send(6, null);
            }
            send(2, null);
        }
        if (bound) {
            unbindService(connection);
        }
        if (isFinishing()) {
            stopService(new Intent(this, RadioService.class));
        }
        super.onDestroy();
    }

    private static Date parseDate(String value) {
        try {
            return value != null ? new SimpleDateFormat("yyyyMMdd", Locale.US).parse(value) : new Date();
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * A downloaded issue is read aloud from its layout when text to speech is on; otherwise the
     * server's radio issue is streamed.
     */
    private void loadIssue(final String serviceName) {
        loadSubscription = Observable.fromCallable(new Callable<Issue>() {
            @Override
            public Issue call() {
                final MyLibraryItem item = PressReaderApplication.instance.getMyLibrary().findIssue(cid, date);
                if (item != null && item.isDownloaded() && PressReaderApplication.instance.getSettings().isUseLocalTts()) {
                    if (item.articleList == null) {
                        item.articleList = com.evsanor.pressreader.android.core.layout.Issue.load(item);
                    }
                    final Issue local = item.articleList != null ? Issue.fromLibrary(item) : null;
                    if (local != null) {
                        library = item;
                        return local;
                    }
                }
                return Issue.loadIssue(cid, date, ServiceRegistry.getOrDefault(serviceName));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Issue>() {
            @Override
            public void call(Issue loaded) {
                onIssueLoaded(loaded);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
                onIssueLoaded(null);
            }
        });
    }

    private void onIssueLoaded(Issue loaded) {
        if (isFinishing()) {
            return;
        }
        issue = loaded;
        if (issue == null) {
            loading.setVisibility(View.GONE);
            status.setText(R.string.radio_error_load);
            return;
        }
        final String title = getIntent().getStringExtra("issue_title");
        if (title != null) {
            issue.updateTitle(title, date);
            setTitle(issue.issueTitle);
        }
        if (!sessionStarted) {
            pickStartArticle();
        }
        articleTitle.setText(currentArticle().title);
        startSession();
    }

    /**
     * Starts at the article or page the reader names, else at the saved position.
     */
    private void pickStartArticle() {
        final String articleId = getIntent().getStringExtra("issue_article_id");
        final int page = getIntent().getIntExtra("issue_page", 0);
        if (issue.currentSection > issue.lastSectionIndex() || issue.currentArticle > issue.lastArticleIndex(issue.currentSection)) {
            issue.currentSection = 0;
            issue.currentArticle = 0;
        }
        if (articleId == null && page <= 0) {
            return;
        }
        for (int s = 0; s <= issue.lastSectionIndex(); s++) {
            for (int a = 0; a <= issue.lastArticleIndex(s); a++) {
                final Issue.Article article = issue.getArticle(s, a);
                if (articleId != null ? articleId.equals(article.fullId) || articleId.equals(article.longId) || articleId.equals(article.articleId)
                        : article.pageNumber >= page) {
                    issue.currentSection = s;
                    issue.currentArticle = a;
                    return;
                }
            }
        }
    }

    private void startSession() {
        if (service == null || issue == null || sessionStarted) {
            return;
        }
        sessionStarted = true;
        send(3, new RadioSession(issue, library));
        play();
    }

    private Issue.Article currentArticle() {
        return issue.getArticle(issue.currentSection, issue.currentArticle);
    }

    private void play() {
        final Issue.Article article = currentArticle();
        showArticle(article);
        loading.setVisibility(View.VISIBLE);
        send(4, article);
    }

    private void showArticle(Issue.Article article) {
        articleTitle.setText(article.title);
        status.setText(null);
        if (!issue.openedArticles.contains(article.articleId)) {
            issue.openedArticles.add(article.articleId);
        }
    }

    /**
     * Moves to the next (1) or previous (-1) article, across sections; stays at either end.
     */
    private void step(int delta) {
        if (issue == null || !sessionStarted) {
            return;
        }
        int section = issue.currentSection, article = issue.currentArticle + delta;
        if (article < 0) {
            if (section == 0) {
                return;
            }
            article = issue.lastArticleIndex(--section);
        } else if (article > issue.lastArticleIndex(section)) {
            if (section == issue.lastSectionIndex()) {
                return;
            }
            section++;
            article = 0;
        }
        issue.currentSection = section;
        issue.currentArticle = article;
        play();
    }

    /**
     * Codes 4 to 8 need the player, which the session (3) builds.
     */
    private void send(int what, Object obj) {
        if (service == null || (what >= 4 && what <= 8 && !sessionStarted)) {
            return;
        }
        final Message msg = Message.obtain(null, what, obj);
        msg.replyTo = incoming;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void setPlaying(boolean playing) {
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    final void onServiceMessage(Message msg) {
        switch (msg.what) {
            case 1000:
            case 1001:
                loading.setVisibility(View.GONE);
                status.setText(R.string.radio_error_play);
                setPlaying(false);
                break;
            case 1002:
                loading.setVisibility(View.GONE);
                progress.setMax((Integer) msg.obj);
                progress.setProgress(0);
                break;
            case 1003:
                showArticle(currentArticle());
                break;
            case 1004:
            case 1006:
                setPlaying((Boolean) msg.obj);
                break;
            case 1005:
                final int ms = (Integer) msg.obj;
                progress.setProgress(ms);
                position.setText(String.format(Locale.US, "%d:%02d / %d:%02d", ms / 60000, ms / 1000 % 60,
                        progress.getMax() / 60000, progress.getMax() / 1000 % 60));
                break;
            case 1007:
                setPlaying(false);
                status.setText(R.string.radio_end);
                break;
            case 1008:
                // Read aloud (1) has no position or duration.
                final int visibility = (Integer) msg.obj == 1 ? View.GONE : View.VISIBLE;
                progress.setVisibility(visibility);
                position.setVisibility(visibility);
                break;
            case 103:
                loading.setVisibility(View.GONE);
                status.setText(R.string.radio_tts_error);
                break;
            case 104:
                loading.setVisibility(View.GONE);
                new AlertDialog.Builder(this).setMessage(R.string.radio_language_unavailable)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reloads the reader in English and queues the current article again.
                                send(8, true);
                                play();
                            }
                        })
                        .setNegativeButton(R.string.btn_no, null).show();
                break;
        }
    }
}
