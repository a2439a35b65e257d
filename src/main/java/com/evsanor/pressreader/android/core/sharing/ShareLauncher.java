/*
 * Turns share requests into Android ACTION_SEND intents. shareContent and shareArticle each build
 * a subject and a text, then hand them to send, which picks the target app by share type.
 * shareEmail builds its own e-mail intent with recipients. The JSON helpers first and join read
 * optional fields leniently, so missing or empty fields simply drop out of the message.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.sharing.types.ShareType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;

/**
 * Sends an article, or what the text view picked to share, to another app: the app of the share
 * type when it is installed, an e-mail app for {@link ShareType#Email}, else the system share sheet.
 */
public final class ShareLauncher {

    public ShareLauncher() {
    }

    /**
     * Shares the data the text view hands over: its JSON (title or subject, text or body, url or
     * link), or plain text.
     */
    public static void shareContent(Activity activity, Service service, ShareType type, String payload) {
        // A missing activity or an empty payload does nothing rather than opening an empty share.
        if (activity == null || TextUtils.isEmpty(payload)) {
            return;
        }
        String subject = null;
        String text = payload;
        try {
            // A payload that is not a JSON object throws here. Text then keeps the whole payload
            // and subject stays null.
            JSONObject json = new JSONObject(payload);
            subject = first(json, "title", "subject");
            // For {"title":"T","text":"B","url":"U"} this gives subject "T" and text "B\nU". With
            // only "link":"U" the text is "U". With none of these fields the text ends up null.
            text = join(first(json, "text", "body", "summary"), first(json, "url", "link"));
        } catch (JSONException e) {
            // plain text
        }
        send(activity, type, subject, text);
    }

    /**
     * Shares an article of an issue: its title, byline, issue, date, page and lead.
     */
    public static void shareArticle(Activity activity, Service service, ShareType type, Article article, String issueId, Integer page) {
        if (activity == null || article == null) {
            return;
        }
        // Also used as the subject in send, so an article without a title is shared with no
        // subject.
        String title = article.title != null ? article.title.text : null;
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(title)) {
            sb.append(title).append('\n');
        }
        if (article.byline != null && !TextUtils.isEmpty(article.byline.text)) {
            sb.append(article.byline.text).append('\n');
        }
        if (article.issue != null) {
            sb.append(article.issue.title);
            if (article.issue.date != null) {
                // The date is formatted with the device's default locale, for example "5 March
                // 2015".
                sb.append(", ").append(new SimpleDateFormat("d MMMM yyyy").format(article.issue.date));
            }
            // Page numbers that are null, zero or negative are left out.
            if (page != null && page > 0) {
                sb.append(", p. ").append(page);
            }
            sb.append('\n');
        }
        if (article.annotation != null && !TextUtils.isEmpty(article.annotation.text)) {
            sb.append('\n').append(article.annotation.text).append('\n');
        }
        sb.append('\n').append(PressReaderApplication.instance.buildCopyright(
                activity.getString(R.string.copyright_send_by_email), activity.getString(R.string.copyright_receipt_email)));
        send(activity, type, title, sb.toString());
    }

    /**
     * Opens an e-mail app on the text view's mail: to (a string or an array), subject and body
     * (plain or HTML).
     */
    public static void shareEmail(Activity activity, JSONObject data) {
        if (activity == null || data == null) {
            return;
        }
        String body = first(data, "body", "text");
        // Any '<' in the body is taken as HTML and turned into styled text, so a plain body that
        // happens to contain '<' is also parsed as HTML.
        CharSequence text = body != null && body.contains("<") ? Html.fromHtml(body) : body;
        Intent intent = emailIntent(first(data, "subject", "title"), text);
        // optJSONArray gives null when "to" is a single string, which lets the else branch below
        // pick it up as one address.
        JSONArray toList = data.optJSONArray("to");
        if (toList != null) {
            String[] to = new String[toList.length()];
            for (int i = 0; i < to.length; i++) {
                // optString turns a non-string entry into its text form, and a missing one into an
                // empty string.
                to[i] = toList.optString(i);
            }
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        } else if (!TextUtils.isEmpty(first(data, "to", "email"))) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{first(data, "to", "email")});
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    static void send(Activity activity, ShareType type, String subject, CharSequence text) {
        // E-mail always goes through a chooser of apps that accept message/rfc822, whatever
        // packageName says.
        if (type == ShareType.Email) {
            activity.startActivity(Intent.createChooser(emailIntent(subject, text), activity.getString(R.string.app_name)));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Email, with its null package, and a null type both skip the direct launch and go
        // straight to the chooser.
        if (type != null && type.packageName != null) {
            Intent direct = new Intent(intent).setPackage(type.packageName);
            // resolveActivity gives null when the package is not installed or has no matching
            // ACTION_SEND activity, so the chooser below is used instead.
            if (direct.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(direct);
                return;
            }
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    private static Intent emailIntent(String subject, CharSequence text) {
        // The message/rfc822 type narrows the chooser to mail apps.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return intent;
    }

    private static String first(JSONObject json, String... names) {
        for (String name : names) {
            // The null fallback means a missing key returns null. Empty values are skipped just
            // like missing ones, so first(json, "title", "subject") with title "" returns the
            // subject.
            String value = json.optString(name, null);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * For ("B", "U") it returns "B\nU", for (null, "U") "U", and for ("B", "") "B".
     */
    private static String join(String text, String link) {
        if (TextUtils.isEmpty(link)) {
            return text;
        }
        return TextUtils.isEmpty(text) ? link : text + "\n" + link;
    }
}
