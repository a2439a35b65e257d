/*
 * Models a media region placed on a page: its media type, layout bounds, thumbnail bitmap and
 * links to video, gallery or web content. Items are built either by MediaItemLoader, which hangs
 * Android SAX listeners on XML read from a zip archive and from a remote media descriptor, or
 * rebuilt from the JSON that toJson writes. Both paths end in loadThumbnail, which picks a bundled
 * icon when no thumbnail name is known and otherwise fetches the image into the app cache
 * directory and decodes it. drawInRect later paints that bitmap, scaled by zoom and centred in the
 * padded on-screen rectangle.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;

public class MediaItem
{
	/**
	 * Minimum region size in pixels: the loader raises any smaller layout width or height to these
	 * values, so every region is at least 60 by 50 dp.
	 */
	public static final int thumbnailWidth = DisplayUtils.dpToPx(60);
	public static final int thumbnailHeight = DisplayUtils.dpToPx(50);
	/**
	 * toJson stores the ordinal and fromOrdinal reads it back, so reordering or inserting
	 * constants changes how saved JSON is read.
	 */
	public enum MediaType
	{
		video, imageGallery, webView, youtube, audio;

		/**
		 * The exact constant name is tried first and is case-sensitive, so "youtube" matches but
		 * "YouTube" does not. An unknown name makes valueOf throw, which leaves result null. The
		 * numeric and capitalised aliases are then checked, and anything else, for example "Video"
		 * or "10", becomes video.
		 */
		public static MediaType parse(String value)
		{
			MediaType result = null;

			try
			{
				result = MediaType.valueOf(value);
			}
			catch (Exception e)
			{
			}

			if (result == null)
			{
				if (value.equals("20") || value.equals("ImageGallery"))
				{
					result = MediaType.imageGallery;
				}
				else if (value.equals("30") || value.equals("WebView"))
				{
					result = MediaType.webView;
				}
				else if (value.equals("Audio"))
				{
					result = MediaType.audio;
				}
				else
				{
					result = MediaType.video;
				}
			}

			return result;
		}

		/**
		 * Indexes values() directly, so a stored value outside 0 to 4 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static MediaType fromOrdinal(int value)
		{
			return MediaType.values()[value];
		};
	};

	protected int pageNumber;
	protected String mediaId;
	protected String thumbnail;
	protected String videoUrl;
	/**
	 * Holds "<mediaFileId>_<version>.xml/", prepended to thumbnail and gallery paths; for id "m7"
	 * and version "3" it is "m7_3.xml/".
	 */
	protected String xmlPrefix;
	protected String webViewUrl;
	protected MediaType mediaType;
	protected Bounds layoutRect;
	protected ArrayList<String> galleryLinks;
	/**
	 * Set by loadThumbnail and null when decoding fails; drawScaled then draws nothing.
	 */
	protected Bitmap bitmap;

	/**
	 * With no thumbnail name, an icon is chosen by type: the three playable types share one, and
	 * gallery and web view each have their own. Otherwise the prefixed thumbnail path goes through
	 * the download cache.
	 */
	private static void loadThumbnail(MediaItem item)
	{
		if (item.thumbnail == null)
		{
			int id = 0;
			switch (item.mediaType)
			{
				case video:
				case youtube:
				case audio:
					id = R.drawable.adget_video;
					break;
				case imageGallery:
					id = R.drawable.adget_gallery;
					break;
				case webView:
					id = R.drawable.adget_url;
					break;
				default:
					break;
			}

			if (id != 0)
			{
				BitmapDrawable dr = (BitmapDrawable) PressReaderApplication.instance
						.getResources().getDrawable(id);
				item.bitmap = dr.getBitmap();
			}
		}
		else
		{
			item.bitmap = loadCachedBitmap(item.xmlPrefix + item.thumbnail);
		}
	}

	/**
	 * The cache name is the url with '/' turned into '_', so "m7_3.xml/thumb.jpg" becomes
	 * "m7_3.xml_thumb.jpg". downloadMedia writes under the same name, so the decode reads what was
	 * just fetched. A failed download leaves no file, and the result is then null.
	 */
	public static Bitmap loadCachedBitmap(String url)
	{
		String fileName = url.replace("/", "_");
		File file = new File(PressReaderApplication.instance.getCacheDir(),
				fileName);
		if (file.exists() == false)
		{
			downloadMedia(url);
		}
		return decodeBitmap(file);
	}

	/**
	 * fileName is a relative path appended to the media service base URL. Network and file I/O
	 * block the calling thread.
	 */
	private static void downloadMedia(String fileName)
	{
		URL u = null;
		try
		{
			u = new URL("http://download.mediahost.example/mediaservice/"
					+ fileName);
		}
		catch (MalformedURLException e4)
		{
			e4.printStackTrace();
		}

		InputStream in = null;
		FileOutputStream out = null;
		ReadableByteChannel rbc = null;
		FileChannel outChannel = null;

		try
		{
			in = u.openStream();
			rbc = Channels.newChannel(in);
			File file = new File(PressReaderApplication.instance.getCacheDir(),
					fileName.replace("/", "_"));
			out = new FileOutputStream(file);
			outChannel = out.getChannel();

			// A 256 KiB buffer is reused: flip readies the bytes just read for writing, and clear
			// resets it for the next read.
			final ByteBuffer bb = ByteBuffer.allocate(256 * 1024);

			while (rbc.read(bb) != -1)
			{
				bb.flip();
				outChannel.write(bb);
				bb.clear();
			}
			bb.flip();

		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The partial file is deleted so that the exists() check in loadCachedBitmap never
			// treats a truncated download as cached.
			new File(PressReaderApplication.instance.getCacheDir(),
					fileName.replace("/", "_")).delete();
		}
		finally
		{
			FileUtils.closeQuietly(in);
			FileUtils.closeQuietly(rbc);
			FileUtils.closeQuietly(out);
			FileUtils.closeQuietly(outChannel);
		}
	}

	/**
	 * Returns null when the file is missing or cannot be decoded. OutOfMemoryError is also caught,
	 * so an oversized image yields null instead of ending the process.
	 */
	private static Bitmap decodeBitmap(File file)
	{
		Bitmap b = null;
		try
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			b = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		catch (OutOfMemoryError outOfMemoryError)
		{
			outOfMemoryError.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return b;
	}

	public MediaItem()
	{
	}

	public final void setPageNumber(int value)
	{
		pageNumber = value;
	}

	public final int getPageNumber()
	{
		return pageNumber;
	}

	public final Bounds getLayoutRect()
	{
		return layoutRect;
	}

	public final boolean isPlayable()
	{
		return mediaType == MediaType.video || mediaType == MediaType.youtube || mediaType == MediaType.audio;
	}
	
	public final ArrayList<String> getGalleryLinks()
	{
		return galleryLinks;
	}

	public final MediaType getMediaType()
	{
		return mediaType;
	}
	
	public final String getWebViewUrl()
	{
		return webViewUrl;
	}

	/**
	 * Widens actualRect outward by the padding on each side, which changes the caller's RectF. A
	 * rectangle that is still empty, for example left 10 and right 10, draws nothing.
	 */
	public final void drawInRect(Canvas canvas, float zoom, RectF actualRect,
			Rect paddingRect)
	{
		actualRect.left -= paddingRect.left;
		actualRect.right += paddingRect.right;
		actualRect.top -= paddingRect.top;
		actualRect.bottom += paddingRect.bottom;
		if (actualRect.width() <= 0 || actualRect.height() <= 0) {
			return;
		}
		drawScaled(canvas, null, zoom, actualRect);
	}

	/**
	 * Scales the bitmap by zoom. Only when both sides overflow the rect is it resized to exactly
	 * the rect, which does not keep the aspect ratio. It is then centred on each axis where it is
	 * smaller. Example: a 100x80 bitmap at zoom 1.5 becomes 150x120; in a 200x100 rect only the
	 * height overflows, so it stays 150x120 with dx = 25 and dy = 0.
	 */
	protected void drawScaled(Canvas canvas, Paint paint, float zoom,
			RectF actualRect)
	{	
		Bitmap bmp = bitmap;
		if (bmp == null) {
			return;
		}
		Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * zoom), (int)(bmp.getHeight() * zoom), false);
		if (actualRect.width() < scaledBmp.getWidth() && actualRect.height() < scaledBmp.getHeight()) {
			scaledBmp = Bitmap.createScaledBitmap(bitmap, (int)actualRect.width(), (int)actualRect.height(), false);
		}
		int dx = 0;
		int dy = 0;
		if (actualRect.width() > scaledBmp.getWidth()) {
			dx = (int)(actualRect.width() - scaledBmp.getWidth()) / 2;
		}
		if (actualRect.height() > scaledBmp.getHeight()) {
			dy = (int)(actualRect.height() - scaledBmp.getHeight()) / 2;
		}
		canvas.drawBitmap(scaledBmp, actualRect.left + dx, actualRect.top + dy, paint);
	}

	/**
	 * The base class does nothing here; handleClick and recycle are likewise empty, and
	 * handleClick reports no click handled.
	 */
	public void bindView(ViewGroup viewGroup)
	{
	}

	public boolean handleClick(ViewGroup view)
	{
		return false;
	}

	public void recycle()
	{
	}

	// Returns the 11-character YouTube video id of the url, or an empty string
	private static String extractYoutubeId(String videoUrl)
	{
		String id = "";
		// Only non-blank strings starting with "http" are examined, so a bare id passes through as
		// an empty result.
		if (videoUrl != null && videoUrl.trim().length() > 0
				&& videoUrl.startsWith("http"))
		{
			String expression = "^.*(?:youtu.be\\/|v\\/|\\/u\\/\\w\\/|embed\\/|watch\\?|shared\\?)\\??(?:v)?(?:ci)?=?([^#\\&\\?]*)[^$]*";
			CharSequence input = videoUrl;
			Pattern pattern = Pattern.compile(expression,
					Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
			if (matcher.matches())
			{
				String groupIndex1 = matcher.group(1);
				// Any capture that is not exactly 11 characters is rejected, and the empty string
				// is kept.
				if (groupIndex1 != null && groupIndex1.length() == 11)
				{
					id = groupIndex1;
				}
			}
		}
		return id;
	}

	/**
	 * Values of a panel's refType attribute; valueOf is case-sensitive and throws on any other
	 * text.
	 */
	public enum RefType
	{
		Form, MediaContent, VideoUrl, YouTubeId
	}

	/**
	 * Listeners run during the caller's parse of root. mediaItem is replaced at each element
	 * start, so every element builds its own item, and finished items collect in items, which
	 * stays null until the first one is added.
	 */
	public static final class MediaItemLoader
	{
		private String title = null;
		RefType refType;
		String refId;
		String mediaFileId;
		String version;
		String videoRef;

		List<MediaItem> items = null;
		MediaItem mediaItem;

		public MediaItemLoader(final File zipFile, final Element root)
		{
			root.setStartElementListener(new StartElementListener() {

				@Override
				public void start(Attributes attributes)
				{
					mediaItem = new MediaItem();
				}
			});
			// The rect text is parsed into Bounds and then widened to the thumbnail minimums; a
			// null parse result is left as it is.
			Element rect = root.getChild("rect");
			rect.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body)
				{
					mediaItem.layoutRect = Bounds.parse(body);
					if (mediaItem.layoutRect != null) {
						if (mediaItem.layoutRect.width < thumbnailWidth) {
							mediaItem.layoutRect.width = thumbnailWidth;
						}
						if (mediaItem.layoutRect.height < thumbnailHeight) {
							mediaItem.layoutRect.height = thumbnailHeight;
						}
					}
				}
			});
			Element mediaObjectId = root.getChild("mediaObjectId");
			mediaObjectId
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body)
						{
							mediaItem.mediaId = body;
						}

					});
			// Runs when the element closes, so mediaObjectId must already have been read; the
			// nested parse of "media_<mediaId>.xml" from the same zip runs synchronously inside
			// this callback.
			root.setEndElementListener(new EndElementListener() {

				@Override
				public void end()
				{
					RootElement root = new RootElement("root");
					Element view = root.getChild("view");
					Element mainPanel = view.getChild("mainPanel");
					Element panel = mainPanel.getChild("panel");

					panel.setStartElementListener(new StartElementListener() {

						@Override
						public void start(Attributes attributes)
						{
							refType = RefType.valueOf(attributes
									.getValue("refType"));
							String refIdAttr = attributes.getValue("refId");
							
							if (refType == RefType.VideoUrl || refType == RefType.YouTubeId) {
								// refId holds "<id>|<video url or YouTube id>"
								String[] parts = refIdAttr.split("\\|");
								// A refId without exactly one '|' adds no item.
								if (parts.length == 2) {
									
									refId = parts[0];
									videoRef = parts[1];
									mediaItem.videoUrl = videoRef;
									// A VideoUrl whose url yields a YouTube id is promoted to
									// youtube and its url replaced by the id. For YouTubeId the
									// value is a bare id, so extractYoutubeId returns "" and the
									// id is kept unchanged.
									mediaItem.mediaType = refType == RefType.VideoUrl ? MediaType.video : MediaType.youtube;
									String id = extractYoutubeId(videoRef);
									if (mediaItem.mediaType == MediaType.video && !ParseUtils.isBlank(id)) {
										mediaItem.mediaType = MediaType.youtube;
									}
									if (mediaItem.mediaType == MediaType.youtube && !ParseUtils.isBlank(id)) {
										mediaItem.videoUrl = id;
									}
									loadThumbnail(mediaItem);
									
									if (items == null)
									{
										items = new ArrayList<MediaItem>();
									}
									// Playable items are added wrapped in a VideoRegion; the rest
									// are added as they are.
									if (mediaItem.isPlayable()) {
										items.add(new VideoRegion(mediaItem));
									}
									else {
										items.add(mediaItem);
									}
								}
							}
							else {
								// Form and MediaContent refs read the zip entry
								// "mediaContent_<refId>.xml", whose root start fetches the remote
								// descriptor.
								refId = refIdAttr;
								RootElement mediaContent = new RootElement(
										"mediaContent");
								mediaContent
										.setStartElementListener(new StartElementListener() {

											@Override
											public void start(
													Attributes attributes)
											{
												mediaItem.mediaType = MediaType
														.parse(attributes
																.getValue("type"));
												version = attributes
														.getValue("version");
												mediaFileId = attributes
														.getValue("id");

												mediaItem.xmlPrefix = mediaFileId
														+ "_" + version + ".xml/";
												// Descriptor URL: the service base followed by
												// "<id>_<version>.xml".
												final String xmlFile = "http://download.mediahost.example/mediaservice/"
														+ mediaFileId
														+ "_"
														+ version + ".xml";
												try
												{
													// The remote descriptor is fetched and parsed
													// synchronously while the zip entry parse is still
													// open.
													InputStream inputStream = new BufferedInputStream(
															new URL(xmlFile).openStream());
													RootElement element = new RootElement(
															"root");
													Element thumb = element
															.getChild("thumbnail");
													thumb.setEndTextElementListener(new EndTextElementListener() {

														@Override
														public void end(
																String body)
														{
															// Spaces become %20 before the name is used as a URL
															// path. The thumbnail is fetched into the cache
															// here, so the later loadThumbnail only decodes it.
															mediaItem.thumbnail = body.replace(" ", "%20");
															loadCachedBitmap(mediaItem.xmlPrefix + mediaItem.thumbnail);
														}

													});
													Element files = element
															.getChild("files");
													Element file = files
															.getChild("file");
													file.setEndTextElementListener(new EndTextElementListener() {

														@Override
														public void end(
																String body)
														{
															// The list is created on the first file entry; each
															// entry adds xmlPrefix plus the encoded name.
															if (mediaItem.galleryLinks == null) {
																mediaItem.galleryLinks = new ArrayList<String>();
															}
															mediaItem.galleryLinks.add(mediaItem.xmlPrefix + body.replace(" ", "%20"));
														}
													});
													Element fileUrl = element
															.getChild("file");
													fileUrl.setEndTextElementListener(new EndTextElementListener() {

														@Override
														public void end(
																String body)
														{
															mediaItem.videoUrl = xmlFile + "/" + body;
														}
													});
													Element url = element
															.getChild("url");
													url.setEndTextElementListener(new EndTextElementListener() {

														@Override
														public void end(
																String body)
														{
															mediaItem.webViewUrl = body.replace(" ", "%20");
															if (!mediaItem.webViewUrl.startsWith("http")) {
																mediaItem.webViewUrl = "http://" + mediaItem.webViewUrl;
															}
														}
													});
													// The item is added only when the descriptor's root
													// element closes, so a descriptor that fails to
													// parse adds nothing.
													element.setEndElementListener(new EndElementListener() {

														@Override
														public void end()
														{
															loadThumbnail(mediaItem);
															
															if (items == null)
															{
																items = new ArrayList<MediaItem>();
															}
															if (mediaItem.isPlayable()) {
																items.add(new VideoRegion(mediaItem));
															}
															else {
																items.add(mediaItem);
															}
														}
													});

													try
													{
														Xml.parse(inputStream,
																Xml.Encoding.UTF_8,
																element.getContentHandler());
													}
													catch (Exception e3)
													{
														e3.printStackTrace();
													}
													finally
													{
														try
														{
															inputStream.close();
														}
														catch (IOException e4)
														{
														}
													}

												}
												catch (Exception e2)
												{
													e2.printStackTrace();
												}
											}
										});
								// Parsed from the same zip archive before the panel listener
								// returns.
								String fileName = "mediaContent_" + refId + ".xml";
								loadZipEntry(zipFile, fileName, mediaContent);
								}
							}
							});
							String fileName = "media_" + mediaItem.mediaId + ".xml";
							loadZipEntry(zipFile, fileName, root);
							// Runs after all nested parses have returned, so it decodes the bitmap
							// again from whatever thumbnail they set.
							loadThumbnail(mediaItem);
					}

				});
		}

		/**
		 * Opens the archive anew on every call and parses the named entry as UTF-8. A missing
		 * entry makes getInputStream throw, which is printed, and nothing is parsed. Stream and
		 * archive are closed on every path.
		 */
		public static void loadZipEntry(File zipFile, String fileName, RootElement root)
		{
			ZipFile zip = null;
			InputStream inputStream = null;
			try
			{
				zip = new ZipFile(zipFile);
				ZipEntry entry = zip.getEntry(fileName);
				inputStream = zip.getInputStream(entry);
				Xml.parse(inputStream, Xml.Encoding.UTF_8,
						root.getContentHandler());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
					}
				}
				if (zip != null)
				{
					try
					{
						zip.close();
					}
					catch (IOException ex)
					{
					}
				}
			}
		}
	}

	/**
	 * Returns null for a missing key and for any value getAsString rejects, such as a JSON object,
	 * an array or a JSON null.
	 */
	private static String getStringOrNull(JsonObject object, String key)
	{
		String result = null;
		if (object.has(key) == false)
		{
			return result;
		}

		try
		{
			result = object.get(key).getAsString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * page_number, layout_rect and media_type are required: a missing key makes get return null
	 * and throws. The same YouTube promotion as in the loader is applied, and loadThumbnail may
	 * download on a cache miss.
	 */
	public MediaItem(JsonObject object)
	{
		pageNumber = object.get("page_number").getAsInt();
		layoutRect = Bounds.parse(object.get("layout_rect").getAsString());
		mediaType = MediaType.fromOrdinal(object.get("media_type").getAsInt());
		xmlPrefix = getStringOrNull(object, "xml_prefix");
		thumbnail = getStringOrNull(object, "thumbnail");
		videoUrl = getStringOrNull(object, "video_url");
		webViewUrl = getStringOrNull(object, "web_view_url");
		String id = extractYoutubeId(videoUrl);
		if (mediaType == MediaType.video && !ParseUtils.isBlank(id)) {
			mediaType = MediaType.youtube;
		}
		if (mediaType == MediaType.youtube && !ParseUtils.isBlank(id)) {
			videoUrl = id;
		}
		if (object.has("gallery_links"))
		{
			galleryLinks = new ArrayList<String>();
			JsonArray array = object.getAsJsonArray("gallery_links");
			for (JsonElement jsonElement : array)
			{
				galleryLinks.add(jsonElement.getAsString());
			}
		}
		loadThumbnail(this);
	}

	/**
	 * layout_rect is written as "left top width height" separated by spaces, the string the JSON
	 * constructor hands back to Bounds.parse. media_type is written as its ordinal. mediaId and
	 * the bitmap are not written; the bitmap is rebuilt by loadThumbnail on load.
	 */
	public final String toJson()
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("page_number", pageNumber);
		obj.addProperty(
				"layout_rect",
				layoutRect.left + " " + layoutRect.top + " "
						+ layoutRect.width + " " + layoutRect.height);
		addIfNotNull(obj, "xml_prefix", xmlPrefix);
		addIfNotNull(obj, "thumbnail", thumbnail);
		addIfNotNull(obj, "video_url", videoUrl);
		addIfNotNull(obj, "web_view_url", webViewUrl);
		obj.addProperty("media_type", mediaType.ordinal());
		if (galleryLinks != null)
		{
			JsonArray jsonArray = new JsonArray();
			for (String string : galleryLinks)
			{
				jsonArray.add(string);
			}
			obj.add("gallery_links", jsonArray);
		}
		return obj.toString();
	}
	
	/**
	 * Null values are left out, so on reload getStringOrNull returns null for those keys.
	 */
	private static void addIfNotNull(JsonObject obj, String key, String value)
	{
		if (value != null)
		{
			obj.addProperty(key, value);
		}
	}


}
