/*
 * Turns a laid-out article into several outputs: clipboard text, a JSON description for an article
 * view, and cached JPEG crops of its image regions or of whole pages. buildArticleJson writes
 * image Url values with buildImageQuery, and getPageImage parses those same artId and regid
 * parameters (or page and width) back out of a URL to choose between rendering a page thumbnail
 * and calling loadArticleImage. Region images are cached in the issue's article_html_image
 * subdirectory under names built from the issue id, article key, region and size, so a non-empty
 * file already on disk skips rendering. Rendering uses the PDF document when a loader is given and
 * the issue allows it; otherwise it falls back to the issue's page images.
 */
package com.evsanor.pressreader.android.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Issue;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.ArticleImage;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ep.odyssey.ImageLoader;

public final class ArticleHelper {

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyArticleToClipboard(Article article) {
        StringBuilder sb = new StringBuilder();
        // The title is kept separately because it becomes the ClipData label. It stays empty when
        // the article has no title text.
        String title = "";

        if (article.title != null && article.title.text != null) {
            title = article.title.text;
            sb.append(title);
            sb.append("\n");
        }
        if (article.byline != null) {
            sb.append(article.byline.text);
            sb.append("\n");
        }
        if (article.copyright != null) {
            sb.append(article.copyright.text);
            sb.append("\n");
        }
        sb.append(article.issue.title);
        sb.append("\n");

        // The date uses the default locale: an unpadded day, the full month name and a four-digit
        // year.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
        sb.append(sdf.format(article.issue.date));
        sb.append("\n");
        sb.append("\n");

        // The annotation is joined to the first paragraph with ". " rather than a line break.
        if (article.annotation != null) {
            sb.append(article.annotation.text);
            sb.append(". ");
        }

        try {
            for (String paragraph : article.loadBlocks(true, false)) {
                sb.append(paragraph);
                sb.append("\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        sb.append("\n\n");

        sb.append(PressReaderApplication.instance.buildCopyright(
                PressReaderApplication.instance.getString(R.string.copyright_send_by_article),
                PressReaderApplication.instance.getString(R.string.copyright_receipt_article)));

        final int sdkVersion = Build.VERSION.SDK_INT;

        // Above API 10 (GINGERBREAD_MR1), the content ClipboardManager is used with a labelled
        // ClipData. Older devices use the deprecated text clipboard, which is why the deprecation
        // and NewApi warnings are suppressed.
        if (sdkVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) PressReaderApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(title, sb.toString());

            clipboard.setPrimaryClip(clip);

        } else {

            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) PressReaderApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(sb.toString());
        }

        Toast.makeText(PressReaderApplication.instance, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * A JSONException stops the filling at that point, and the partly built object is still
	 * returned. A non-empty baseUrl changes only how the image URLs are formed.
	 */
	public static JSONObject buildArticleJson(Article article, String baseUrl) {
		final com.evsanor.pressreader.android.core.layout.Issue issue = article.issue;
    	
        final JSONObject root = new JSONObject();
        
        try {
        	// Uid holds the numeric article id. Id and ArticleId hold the keys of this article and
        	// of its root article.
        	root.put("Uid", article.articleId);
        	root.put("Id", article.getKey());
        	root.put("ArticleId", article.getRootArticle().getKey());
            if (article.byline != null) {
                root.put("Byline", article.byline.text);
            }
            if (article.subtitle != null) {
                root.put("Subtitle", article.subtitle.text);
            }
            if (article.copyright != null) {
                root.put("Copyright", article.copyright.text);
            }
            if (article.annotation != null) {
                root.put("Annotation", article.annotation.text);
            }
            root.put("Rate", article.rate);
            root.put("PostsCount", article.pageSpan);
            root.put("LikeItVotes", article.lastPage);
            root.put("HateItVotes", article.columnIndex);
            root.put("BookmarkId", article.summaryText);
            root.put("Page", article.section.pageNumber);
            // The issue language is written under both Language and OriginalLanguage.
            root.put("Language", issue.language);
            root.put("OriginalLanguage", issue.language);
            root.put("isDetailed", 1);
            
            JSONObject issueJson = new JSONObject();
            issueJson.put("Id", article.issue.id);
            issueJson.put("isRadioAvailable", article.issue.library.canReadWithoutPurchase() ? 1 : 0);
            issueJson.put("mid", article.issue.library.getMediaId());
            issueJson.put("Title", article.issue.title);
            root.put("Issue", issueJson);
            
            // title itself may be null here, like the guarded fields above.
            if (article.title != null && article.title.text != null) {
                root.put("Title", article.title.text);
            } else {
            	root.put("Title", "");
            }
            
            // The blocks of every linked article are joined into one array.
            // totalArticlesCharactersCount counts blocks rather than characters, so
            // firstArticleBlockIdx becomes the block index where this article begins. For example,
            // if the linked articles have 3 and 5 blocks and this article is the second,
            // StartBlockIdx is 3.
            int firstArticleBlockIdx = 0;
            int totalArticlesCharactersCount = 0;
            int currentArticleCharactersCount = 0;
        	JSONArray blocksJson = new JSONArray();
            for (Article art : article.getLinkedArticles(true)) {
            	// The == 0 guard keeps the first match. When this article comes first, the index
            	// simply stays 0.
            	if (art.getKey().equals(article.getKey()) && firstArticleBlockIdx == 0) {
            		firstArticleBlockIdx = totalArticlesCharactersCount;
            	}
            	
            	try {
            		for (String block : art.loadBlocks(false, true)) {
						blocksJson.put(block);
						// Only the lengths of this article's own blocks add to CurrentTextLength;
						// blocks of the other linked articles are not counted.
						if (art.getKey().equals(article.getKey())) {
							currentArticleCharactersCount += block.length();
						}
						totalArticlesCharactersCount++;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}	
            }
            
            if (PressReaderApplication.instance.getAppConfig().isRssCopyrightEnabled()) {
            	blocksJson.put(String.format(
						PressReaderApplication.instance.getResources().getString(R.string.rss_copyright), 
						Calendar.getInstance().get(Calendar.YEAR)));
            }
            
            root.put("Blocks", blocksJson);
            
            // Lengths under 10 characters are reported as 0. For example, a total of 7 becomes 0,
            // while 10 is kept.
            if (currentArticleCharactersCount < 10) {
            	currentArticleCharactersCount = 0;
            }
            
            root.put("CurrentTextLength", currentArticleCharactersCount);
            root.put("StartBlockIdx", firstArticleBlockIdx);
            
        // ContinuedFrom keys are written only when the link resolves to an article that has a
        // page. resolveArticle is called up to three times here.
        if (article.fromLink != null && 
        	article.fromLink.resolveArticle() != null && 
        	article.fromLink.resolveArticle().section != null) {
            	Page continuedFrom = article.fromLink.resolveArticle().section;
            	
            	root.put("ContinuedFromPage", continuedFrom.pageNumber);
            	root.put("ContinuedFromPageName", continuedFrom.pageName);
            }
            
            // Service thumbnail url, used only when no base url is given
            String thumbnailUrl = null;
            // The lookup runs only when baseUrl is empty. If the service has no thumbnail URLs,
            // thumbnailUrl stays null and every image is skipped below.
            if (TextUtils.isEmpty(baseUrl)) {
				List<String> urls = WebServiceApi.getThumbnailUrls(ServiceRegistry.getByName(issue.library.getServiceName()));
				if (urls != null && !urls.isEmpty()) {
					thumbnailUrl = urls.get(0);
				}
			}
            
            JSONArray images = new JSONArray();
            
            List<ArticleImage> anchors = article.getAnchors();
            // Id is the anchor's position plus one, so skipped anchors leave gaps. For example, if
            // the second anchor has no rect, the ids are 1 and 3.
            for (int i = 0; anchors != null && i < anchors.size(); ++i) {
                ArticleImage articleImageItem = anchors.get(i);
                
                if (articleImageItem.rect == null) {
                    continue;
                }
                
                JSONObject image = new JSONObject ();
                
                // With a baseUrl, the URL is "baseUrl?artId=…&regid=…", which getPageImage can
                // serve without network access. Without one, the image is dropped when the device
                // is offline, images are disabled, or no thumbnail URL exists.
                if (!TextUtils.isEmpty(baseUrl)) {
					image.put("Url", baseUrl + "?" + buildImageQuery(articleImageItem));
				} else {
					if (!NetworkUtils.isConnected() || PressReaderApplication.instance.getAppConfig().isImagesDisabled()) {
						continue;
					}
					
					if (!TextUtils.isEmpty(thumbnailUrl)) {
						final String serviceUrl = thumbnailUrl;
						image.put("Url", String.format("%s?regionguid=%s&file=%s", serviceUrl, articleImageItem.regionGuid, issue.library.getIssueId()));
					} else {
						continue;
					}
				}
                
                image.put("Id", i + 1);
                
                image.put("Width", articleImageItem.rect.width);
                image.put("Height", articleImageItem.rect.height);
                
                // Captions and bylines default to an empty string, so the keys are always present.
                image.put("Text", articleImageItem.title != null ? articleImageItem.title.text : "");
                image.put("Byline", articleImageItem.byline != null ? articleImageItem.byline.text : "");
                
                images.put(image);
            }
            
            root.put("Images", images);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		return root;
	}
	
    /**
     * Sends an articles/GetArticleInfo request whose articleid is appended as-is, and returns
     * whatever executeSync yields for the given service.
     */
    public static JsonElement fetchArticleInfo(Service service, String artKey) {
        JsonWebRequest request = new JsonWebRequest("articles/GetArticleInfo");
        request.extraParams = "articleid=" + artKey;

        return request.executeSync(service);
    }
    
    /**
     * builds image query from article image
     * 
     * @param image article image
     * @return query string with the article key and the region id
     */
    public static String buildImageQuery(final ArticleImage image) {
    	// For example, article key abc and region r1 give "artId=abc&regid=r1", which is exactly
    	// the region form that getPageImage parses.
    	return String.format("artId=%s&regid=%s", image.parser.getKey(), image.regionGuid);
    }
	
	//-------------------------------------------------------------------------------
    // Article image loader
    //-------------------------------------------------------------------------------
    /**
     * Render article image region of the given pixel size
     * 
     * @param loader document loader
     * @param image article image
     * @param pixelWidth width of the rendered image
     * @param pixelHeight height of the rendered image
     * @return file for the image content or null if image has no region
     */
    public static File getArticleImage(ImageLoader loader, final ArticleImage image, int pixelWidth, int pixelHeight) {

		if (image == null || image.rect == null)
			return null;
		
		final Article article = image.parser;
		final Page page = article.section;
		
    	// The region is trimmed by 2 units on each side, and k maps the trimmed width onto
    	// pixelWidth. For example, with pixelWidth 200 and rect.width 104, k is 2, and the slice
    	// starts at ((left+2)*2, (top+2)*2). Height uses the same k, so pixelHeight sets only the
    	// size of the bitmap.
    	final float k = pixelWidth * 1f / (image.rect.width-4);
		final File imagePath = article.issue.library.getSubDir("article_html_image/");
		// Width and height are part of the name, so each requested size is cached as its own file.
		final File image_file = new File(imagePath, String.format(Locale.US, "%s_%s_%s_w%sh%s", page.issue.id, article.getKey(), image.regionGuid, pixelWidth, pixelHeight));
		
		if(image_file.exists() && image_file.length() > 0) return image_file;
		
		try {
			// Rendering happens only with a loader, PDF support and the issue's PDF flag. In any
			// other case nothing is written here.
			if(loader != null && PressReaderApplication.isPdfSupported() 
					&& page.issue.library.hasPdfFlag()) {
				Bitmap bm = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.RGB_565);
				if(loader.document.renderPageSliceToBitmap(bm, page.pageNumber, Math.max(0, (int)((image.rect.left+2)*k)), Math.max(0, (int)((image.rect.top+2)*k)), (int)(image.rect.width-4), (int)(image.rect.height-4), k, k)) {
					FileOutputStream fos = new FileOutputStream(image_file);
					try {
						bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						bm.recycle();
					} finally {
						fos.close();
					}
				} else {
					return image_file;
				}
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
			
		// After the null check, every path returns image_file whether or not anything was written,
		// so a caller can only detect success by checking that the file exists and is non-empty.
		if(image_file.exists() && image_file.length() > 0) return image_file;

		return image_file;
	}
    
    /**
     * Retrieve article image region from the page
     * 
     * @param loader document loader
     * @param image article image
     * @param quality image quality - low (100) or high(400)
     * @return file with image content or null if image not found
     */
    private static File loadArticleImage( ImageLoader loader, final ArticleImage image, final int quality) {
    	
	    	if ( image == null || image.rect == null) {
				return null;
			}
			
			final Article article = image.parser;
			final Page page = article.section;
			
			final File imagePath = article.issue.library.getSubDir("article_html_image/");
			// Any quality other than 400 uses the 100 name and source. For example, 200 gets the
			// suffix 100 and the page-image path.
			final File image_file = new File(imagePath, String.format(Locale.US, "%s_%s_%s_%s", page.issue.id, article.getKey(), image.regionGuid, (quality == 400 ? 400 : 100)));
	
			if ( image_file.exists() && image_file.length() != 0 ) {
				return image_file;
			}
			
			try { 
				Bitmap bg_image = null; 
						
				int page_num = page.pageNumber;
				FileOutputStream fos;
				
				// Only quality 400 tries a sharper source: first a PDF slice rendered at 4x,
				// otherwise the zoom directory's p{n}_bg.jpg. If neither applies or yields a
				// bitmap, the page image is read from the pages zip.
				if (quality == 400) {

					if(loader != null
							&& PressReaderApplication.isPdfSupported() && page.issue.library.hasPdfFlag() && loader.document != null) {
						// The bitmap is the region size times 4, matching the 4f scale, so the
						// rendered slice fills it exactly.
						bg_image = Bitmap.createBitmap((int)(image.rect.width*4), (int)(image.rect.height*4), Bitmap.Config.RGB_565);
						if(loader.document.renderPageSliceToBitmap(bg_image, page_num, Math.max(0, (int)(image.rect.left*4)), Math.max(0, (int)(image.rect.top*4)), image.rect.width, image.rect.height, 4f, 4f)) {
							fos = new FileOutputStream(image_file);
							try {
								bg_image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								bg_image.recycle();
							} finally {
								fos.close();
							}
						} else {
							return image_file;
						}
						
						// Once the PDF output is written, it is returned without cropping.
						if ( image_file.exists() && image_file.length() > 0 )
							return image_file;
							
					} else if (article.issue.library.getZoomsDir().exists()) {
						bg_image = PageBitmapLoader.loadBitmap(article.issue.library.getZoomsDir(), "p" + page_num + "_bg.jpg");
					}
				}
				
				if (bg_image == null) {
					ZipFile file = new ZipFile(article.issue.library.getPagesDir());
					
					// Entries are tried in the order p{n}.jpg, p{n}.png, p{n}_bg.jpg. If none
					// exists, the read fails, the outer handler catches it, and null is returned.
					ZipEntry bg_entry = file.getEntry("p" + page_num + ".jpg");
					if ( bg_entry == null) {
						bg_entry = file.getEntry("p" + page_num + ".png");
						if ( bg_entry == null ) {
							bg_entry = file.getEntry("p" + page_num + "_bg.jpg");
						}
					}
					
					BufferedInputStream bg_image_stream = null;	
					
					try {	
						BitmapFactory.Options mutableOptions = new BitmapFactory.Options();
						// inMutable is available only from API 11. On older devices the decoded
						// bitmap is immutable and is copied below before drawing.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mutableOptions.inMutable = true;
						}
									
						bg_image_stream = new BufferedInputStream(file.getInputStream(bg_entry));
						bg_image = BitmapFactory.decodeStream(bg_image_stream, null, mutableOptions);
						
						// When a p{n}_fg.png layer exists, it is drawn over the background at the
						// origin. Drawing needs a mutable bitmap, which is why an immutable one is
						// copied as RGB_565 first.
						ZipEntry fg_entry = file.getEntry("p" + page_num + "_fg.png");
						
						if ( fg_entry != null ) {
							Bitmap mutable_bg_image = null;

							if (!bg_image.isMutable()) {
								mutable_bg_image = bg_image.copy(Bitmap.Config.RGB_565, true);
								bg_image.recycle();
							} else {
								mutable_bg_image = bg_image;
							}
							
							bg_image = mutable_bg_image;
							BufferedInputStream fg_image_stream = null;
							
							try {
								fg_image_stream = new BufferedInputStream(file.getInputStream(fg_entry));
								Canvas c = new Canvas(bg_image);
								Bitmap fg_image = BitmapFactory.decodeStream(fg_image_stream);
								c.drawBitmap(fg_image, 0, 0, null);
							} 
							catch ( Exception e) {
								e.printStackTrace();
							}
							catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
							finally {
								if ( fg_image_stream != null ) {
									try {
										fg_image_stream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
						
					} finally {
						// The streams and the zip file are closed even if decoding fails.
						if ( bg_image_stream != null ) {
							try {
								bg_image_stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						try {
							file.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					
				}
				
				// scale converts page layout units into bitmap pixels. For example, a bitmap 2000
				// pixels wide over page bounds 1000 units wide gives a scale of 2, so a left edge
				// at 100 becomes 200.
				float scale = bg_image.getWidth() / (float) page.bounds.width;
				
	            RectF rect = image.rect.toRectF(scale);
	            
	            // The crop is clamped to the bitmap so that createBitmap does not go out of range.
	            // For example, a right edge of 2100 on a 2000-pixel-wide bitmap becomes 2000.
	            if ( rect.right > bg_image.getWidth() ) {
	            	rect = new RectF(rect.left, rect.top, bg_image.getWidth(), rect.bottom);
	            }
	            if (rect.bottom > bg_image.getHeight() ) {
	            	rect =  new RectF(rect.left, rect.top, rect.right, bg_image.getHeight());
	            }
	            if ( rect.left < 0 ) {
	            	rect.left = 0;
	            }
	            if ( rect.top < 0 ) {
	            	rect.top = 0;
	            }
	            
				// The full page bitmap is recycled as soon as the crop exists, before the crop is
				// written to disk.
				Bitmap selection = Bitmap.createBitmap(bg_image, (int)rect.left, (int)rect.top, (int)rect.width(), (int)rect.height() );
				bg_image.recycle();
				
				fos = new FileOutputStream(image_file);
				try
				{
					selection.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					selection.recycle();
				} finally {	
					fos.close();
				}				
			} 
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			return image_file;
	}
    
    /**
     * Get page image.
     * 
     * @param documentLoader Document loader. Can be null. 
     * @param url Url
     * @return File of image or null
     */
    public static File getPageImage(final ImageLoader documentLoader, final com.evsanor.pressreader.android.core.layout.Issue issue, final String url) {
    	
    	// Two URL forms are served: page plus width gives a page thumbnail, and regid plus artId
    	// gives an article region. If neither pair is present, the method returns null.
    	final Hashtable<String, String> params = SocketServer.parseQueryParams(url);
    	
    	File imageFile = null;
    	
    	if (params.containsKey("page") && params.containsKey("width")) {

            // Integer.parseInt is not guarded, so a non-numeric width, page or scale throws a
            // NumberFormatException to the caller.
            final int pageWidth = Integer.parseInt(params.get("width"));

            final int page_num = Integer.parseInt(params.get("page"));

            imageFile = issue.library.getThumbnail(true, page_num, pageWidth, 0);

            // An existing non-empty thumbnail is returned without rendering again.
            if (imageFile.exists() && imageFile.length() > 0)
            	return imageFile;

            // Rendering bypasses the cache, allows resizing, and decodes as RGB_565. The PDF
            // document is used only when a loader is supplied.
            final PageBitmapLoader.RenderSettings settings = new PageBitmapLoader.RenderSettings();
            settings.useCache = false;
            settings.resizeEnabled = true;
            settings.decodeOptions = new BitmapFactory.Options();
            settings.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            if(documentLoader != null) {
            	settings.document = documentLoader.document;
            }

            try {
            	ZipFile zipFile = new ZipFile(issue.library.getPagesDir());
                PageBitmapLoader.renderPage(imageFile, issue.library, page_num, zipFile, pageWidth, 0, settings);
              
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        } else if (params.containsKey("regid") && params.containsKey("artId")) {

            // These parameters match the output of buildImageQuery. scale is optional and defaults
            // to 100; for example, scale=400 asks for the 4x source.
            final String artKey = params.get("artId");
            final String regionId = params.get("regid");
            int quality = 100;
            
            if (params.containsKey("scale")) {
            	quality = Integer.parseInt(params.get("scale"));
            }

            final com.evsanor.pressreader.android.core.layout.Issue localIssue = issue;
            // The anchor is looked up by region id in the article found by artKey. If the anchor
            // is null, loadArticleImage returns null.
            imageFile = loadArticleImage(documentLoader, localIssue.findArticle(artKey).findAnchor(regionId), quality);
        } 
    	
        return imageFile;
    }
    
	/**
	 * Returns true only when the current section is the last section and the current article is
	 * the last article of that section, that is, when the reading position is at the very end of
	 * the issue.
	 */
	public static boolean isIssueCurrent(Issue issue) {
		return (issue.currentSection == issue.lastSectionIndex() && issue.currentArticle == issue.lastArticleIndex(issue.currentSection));
	}
}
