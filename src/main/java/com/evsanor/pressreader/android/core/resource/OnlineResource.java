/*
 * Describes named resource bundles kept on local storage. Each has a key, a saved version, a
 * folder under resources/ and an optional entry file whose presence makes it count as available.
 * One shared instance per key is created statically and registered under that key in registry.
 * Subclasses change which folder is used and when a resource counts as available or downloadable.
 * compareVersions orders version strings numerically, part by part.
 */
package com.evsanor.pressreader.android.core.resource;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class OnlineResource {
   public static final OnlineResource.DialogsResource dialogs = new OnlineResource.DialogsResource();
   public static final OnlineResource.HelpCenterResource helpCenter = new OnlineResource.HelpCenterResource();
   public static final OnlineResource.OnlineViewResource onlineView = new OnlineResource.OnlineViewResource();
   public static final OnlineResource onlineViewFiles;
   public static final OnlineResource onlineViewFonts;
   public static final OnlineResource.PdfFontsResource pdfFonts = new OnlineResource.PdfFontsResource();
   public static final ConcurrentHashMap<String, OnlineResource> registry = new ConcurrentHashMap(6);
   /**
    * Read by isDownloadable for every key except the two online-view keys. The help-center and
    * online-view subclasses turn it off.
    */
   protected boolean downloadable = true;
   /**
    * When set, isAvailable checks for this file inside the directory instead of just the
    * directory.
    */
   public String entryFile;
   public String folder;
   public boolean hasEntryPage = false;
   /**
    * Needed before the app may start: the start-up download fetches only these.
    */
   public boolean important = false;
   public final String key;
   public final List<String> names = new ArrayList();
   public String title = "";
   public String version = "";

   static {
      onlineViewFonts = new OnlineResource("online-view-fonts");
      onlineViewFiles = new OnlineResource("online-view-files");
      registry.put("online-view-files", onlineViewFiles);
      registry.put("online-view-fonts", onlineViewFonts);
      registry.put("dialogs", dialogs);
      registry.put("pdf-fonts-files", pdfFonts);
      registry.put("online-view", onlineView);
      registry.put("help-center", helpCenter);
   }

   public OnlineResource(String key) {
      this.folder = key;
      this.key = key;
      // The version falls back to "0" when none has been saved for this key.
      this.version = PressReaderApplication.instance.getSharedPreferences("resource_url_downloader_settings", 0).getString(key, "0");
      // The fonts resource shares the files folder and counts as available once a fonts entry
      // exists there.
      if("online-view-fonts".equalsIgnoreCase(key)) {
         this.folder = "online-view-files";
         this.entryFile = "fonts";
      } else if("online-view-files".equalsIgnoreCase(key)) {
         this.entryFile = "ftvhtmlmain.html";
         this.hasEntryPage = true;
         this.important = true;
      }

   }

   // Compares dot-separated versions part by part as numbers
   public static int compareVersions(String first, String second) {
      // Equal strings, ignoring case, return 0 at once. Otherwise parts are compared as integers
      // up to the longer length. For example "1.10" against "1.9" compares 1=1, then 10>9, and
      // returns 1. "2" against "2.0" treats the missing part as 0 and returns 0.
      int result = 0;
      if(first.equalsIgnoreCase(second)) {
         result = 0;
      } else {
         String[] firstParts = first.split("\\.");
         String[] secondParts = second.split("\\.");
         int count = Math.max(firstParts.length, secondParts.length);
         int index = 0;

         while(index < count) {
            int firstPart = parseVersionPart(index, firstParts);
            int secondPart = parseVersionPart(index, secondParts);
            if(firstPart != secondPart) {
               result = firstPart > secondPart ? 1 : -1;
               break;
            }

            ++index;
         }
      }

      return result;
   }

   /**
    * Returns 0 for a missing, empty or non-numeric part, so "1.a" compares equal to "1.0".
    */
   private static int parseVersionPart(int index, String[] parts) {
      if(index < parts.length && !TextUtils.isEmpty(parts[index])) {
         try {
            return Integer.parseInt(parts[index]);
         } catch (NumberFormatException e) {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Resolves to resources/<folder> under the storage directory returned for true. The fonts
    * resource therefore points into the files folder.
    */
   public File getDirectory() {
      return new File(DataStorageHelper.getStorageDir(true), "resources/" + this.folder);
   }

   public boolean isAvailable() {
      if(!TextUtils.isEmpty(this.entryFile)) {
         return new File(this.getDirectory(), this.entryFile).exists();
      } else {
         return this.getDirectory().exists();
      }
   }

   public boolean isDownloadable() {
      // The two online-view keys are always downloadable, whatever the flag says.
      return this.key.equals("online-view-files") || this.key.equals("online-view-fonts")?true:this.downloadable;
   }

   /**
    * Dialog pages, marked important. Their files may sit in the base folder or in a dialogs_new
    * subfolder, and the resource is available once alert3.html exists in whichever folder
    * getDirectory picks.
    */
   public static final class DialogsResource extends OnlineResource {
      public DialogsResource() {
         super("dialogs");
         this.entryFile = "alert3.html";
         this.hasEntryPage = true;
         this.important = true;
      }

      public final File getAlertFile() {
         return new File(this.getDirectory(), "alert3.html");
      }

      @Override
      public final File getDirectory() {
         // Uses the base folder if it holds platformAdapter.js, otherwise dialogs_new if that
         // holds one. With neither it falls back to the base folder.
         File baseDirectory = super.getDirectory();
         File directory;
         if(new File(baseDirectory, "platformAdapter.js").exists()) {
            directory = baseDirectory;
         } else if((new File(baseDirectory, "dialogs_new/platformAdapter.js")).exists()) {
            directory = new File(baseDirectory, "dialogs_new");
         } else {
            directory = baseDirectory;
         }

         return directory;
      }

      public final File getLearnMoreFile() {
         return new File(this.getDirectory(), "alert_learn_more.html");
      }

      public final File getRegConfirmationFile() {
         return new File(this.getDirectory(), "alert_reg_confirmation.html");
      }

      @Override
      public final boolean isAvailable() {
         return this.getAlertFile().exists();
      }
   }

   /**
    * Help center pages, never downloadable. Its first name is a URL string resource that is used
    * when the device is online.
    */
   public static final class HelpCenterResource extends OnlineResource {
      public HelpCenterResource() {
         super("help-center");
         this.downloadable = false;
         this.entryFile = "help.html";
         this.names.add(PressReaderApplication.instance.getResources().getString(R.string.online_help_center));
      }

      /**
       * Uses the first name when it exists and the network is connected. Otherwise it uses
       * help.html inside the online-view-files folder, and returns null if that file is missing
       * too.
       */
      public final String getUrl() {
         String url;
         if(!this.names.isEmpty() && NetworkUtils.isConnected()) {
            url = this.names.get(0);
         } else {
            File file = new File(OnlineResource.onlineViewFiles.getDirectory(), this.entryFile);
            if(file.exists()) {
               String absolutePath = file.getAbsolutePath();
               url = new StringBuilder("file://").append(absolutePath.startsWith("/") ? "" : "/").append(absolutePath).toString();
            } else {
               url = null;
            }
         }

         if(TextUtils.isEmpty(url)) {
            return null;
         }

         if(TextUtils.isEmpty(null)) {
            // Appends the UI language, Android release and app version name as query parameters.
            return String.format("%s?uiLanguage=%s&systemName=%s&osVersion=%s&appVersion=%s", url, Locale.getDefault().getLanguage(), "Android", Build.VERSION.RELEASE, PressReaderApplication.instance.appInfo.versionName);
         }

         return String.format("%s/%s?uiLanguage=%s&systemName=%s&osVersion=%s&appVersion=%s", url, null, Locale.getDefault().getLanguage(), "Android", Build.VERSION.RELEASE, PressReaderApplication.instance.appInfo.versionName);
      }
   }

   /**
    * Gives the base URL of the online web views, never downloadable.
    */
   public static final class OnlineViewResource extends OnlineResource {
      public OnlineViewResource() {
         super("online-view");
         this.downloadable = false;
      }

      /**
       * Returns null when the service has a custom URL but an empty hash. Otherwise it tries, in
       * order, the service hash, the first registered name and the online_services string
       * resource.
       */
      public final String getBaseUrl(Service service) {
         String url = null;
         if(service != null && service.hasCustomUrl() && TextUtils.isEmpty(service.hash)) {
            return null;
         }

         if(service != null) {
            url = service.hash;
         }

         if(!TextUtils.isEmpty(url)) {
            return url;
         }

         if(!this.names.isEmpty()) {
            return this.names.get(0);
         }

         return PressReaderApplication.instance.getResources().getString(R.string.online_services);
      }

      /**
       * Appends path, a slash and the URI-encoded token as the accessToken query to the base URL.
       * For example, base B with path p gives B + "p/?accessToken=" + encoded token. Returns null
       * when no base URL is found.
       */
      public final String getUrlWithToken(Service service, String accessToken, String path) {
         String baseUrl = this.getBaseUrl(service);
         if(TextUtils.isEmpty(baseUrl)) {
            baseUrl = null;
         } else {
            baseUrl = baseUrl + String.format("%s/?accessToken=%s", path, Uri.encode(accessToken));
         }

         return baseUrl;
      }
   }

   /**
    * PDF font files. They count as available once the folder holds at least one entry, and are
    * downloadable exactly when the app reports PDF support.
    */
   public static final class PdfFontsResource extends OnlineResource {
      public PdfFontsResource() {
         super("pdf-fonts-files");
      }

      @Override
      public final boolean isAvailable() {
         File directory = this.getDirectory();
         // list() returns null when the directory is missing or not a directory, and the null
         // check covers that.
         String[] files = directory.list();
         return directory.exists() && files != null && files.length > 0;
      }

      @Override
      public final boolean isDownloadable() {
         return PressReaderApplication.isPdfSupported();
      }
   }

   /**
    * Runnable that clears the WebView cache, disk files included, through a new WebView. Creating
    * a WebView needs the main thread.
    */
   static final class ClearWebViewCacheTask implements Runnable {
      final OnlineResource resource;

      ClearWebViewCacheTask(OnlineResource resource) {
         this.resource = resource;
      }

      @Override
      public final void run() {
         (new WebView(PressReaderApplication.instance)).clearCache(true);
      }
   }
}
