/*
 * Shows an article as generated HTML inside a WebView and, on wide screens, pages sideways through
 * a multi-column layout. setArticle starts a background task that builds the markup, decides
 * tablet mode and the column width, and loads the page relative to the online view files
 * directory. The page script calls back through the jwindow bridge: "loaded" hides the progress
 * view and asks for the page's scroll width, and "dimensions" turns that into contentWidth and
 * pageCount and draws the dots. Flings and finger lifts then change pageIndex and animate the
 * WebView's horizontal scroll to that page, clamping the last pages to the content edge.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.article.ArticleLayoutBase;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.ArticleImage;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.util.ArticleHelper;
import com.evsanor.pressreader.android.core.util.SocketServer;
import com.evsanor.pressreader.android.textview.TextViewDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class ArticleTextWebView extends ArticleLayoutBase {

	WebView webView;
	DotPager pager;
	View progressView;
	
	/**
	 * Zero-based page shown in tablet mode, reset to 0 on every load and mirrored in the dot
	 * pager.
	 */
	int pageIndex;
	private int pageCount;
	
	/**
	 * Written by buildHtml on a pool thread and read by the handler on the view's thread, hence
	 * volatile; it is in viewport units, i.e. pixels divided by density.
	 */
	volatile int columnWidth;
	
	/**
	 * Full scroll width of the page in device pixels, set by the "dimensions" callback; it stays 0
	 * until that callback arrives.
	 */
	private int contentWidth;
	
	final JsBridge jsBridge = new JsBridge();
	
	/**
	 * Bound to the looper of the thread that built this view, so bridge calls and the snap message
	 * run there and never on the WebView's script thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is queued 250 ms after a finger lift in tablet mode and removed by
			// onFling, so it only snaps drags that did not end in a fling.
			if(msg.what == 1) {
				// Scroll offset of the current page; near the end it is pulled back so the view
				// ends at the content edge. Example: width 1000, contentWidth 2600, pageCount 3,
				// pageIndex 2 gives 2000, and 2000 + 1000 > 2600, so it becomes 1600.
				int newPos = getWidth() * pageIndex;
				if(pageIndex == pageCount - 2 && newPos + getWidth() > contentWidth)
					newPos = contentWidth - getWidth();

				if(pageIndex == pageCount - 1 && newPos + getWidth() > contentWidth)
					newPos = contentWidth - getWidth();

				int delta = newPos - webView.getScrollX();
				
				// A drag shorter than half a column snaps back to the same page; a longer one
				// moves one page toward the drag. Example: newPos 1000, scrollX 600, columnWidth
				// 300 gives delta 400, which is at least 150 and positive, so the view goes back
				// to page 0.
				if(Math.abs(delta) < columnWidth / 2) {
					scrollToPage();
	
				} else if(delta > 0) {
					pageIndex--;
					pager.setCurrentItem(pageIndex);
					scrollToPage();
				} else if(delta < 0) {
					pageIndex++;
					pager.setCurrentItem(pageIndex);
					scrollToPage();
				}
			}
		}
	};
	
	/**
	 * Exposed to the page as jwindow; the page's browserNavigate forwards every URL here.
	 */
	private final class JsBridge {
		@JavascriptInterface
		public final void call(final String url) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only URLs containing "call?" are acted on; the cmd parameter picks the
					// action and is taken out of the parsed map.
					if(url.contains("call?")) {
						Hashtable<String, String> params = SocketServer.parseQueryParams(url);
		
						final String cmd = params.remove("cmd");
						if("loaded".equals(cmd)) {
							progressView.setVisibility(GONE);
							// Asks the page to report its html scrollWidth back through the same
							// bridge as a "dimensions" call.
							final String evalString = "browserNavigate('call?cmd=dimensions&width='+document.getElementsByTagName('html')[0].scrollWidth);";
							AppLogger.instance.info(TextViewDialog.class.getSimpleName(), "runJavaScript:" + evalString);
							
							MainHandlerHolder.initMainHandler();
							MainHandlerHolder.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// evaluateJavascript only exists from KitKat on, so older
									// releases run the script as a javascript: URL.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
										webView.loadUrl(String.format("javascript:%s;", evalString));
									} else {
										webView.evaluateJavascript(evalString, null);
									}
								}
							});
						} else if("dimensions".equals(cmd)) {
							// scrollWidth comes in CSS pixels and is scaled by density to device
							// pixels. Example: 1300 at density 2.0 gives 2600, and with a view
							// width of 1000, ceil(2.6) gives 3 pages.
							float density = getResources().getDisplayMetrics().density;
							contentWidth = (int)(Integer.parseInt(params.get("width")) * density);
		
							pageCount = (int)Math.ceil((float)contentWidth / getWidth());
							pager.createDots(pageCount, pageIndex);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Inflates the layout, turns on JavaScript with the bridge, and routes WebView touches through
	 * a gesture detector for paging and long presses.
	 */
	public ArticleTextWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());
	    		
		View rootView = LayoutInflater.from(context).inflate(R.layout.article_text_webview_layout, this);
		progressView = (View) rootView.findViewById(R.id.progress);
		
		webView = (WebView) rootView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.addJavascriptInterface(jsBridge, "jwindow");
		webView.setHapticFeedbackEnabled(false);
		webView.setLongClickable(false);
		// Consuming the long click keeps the WebView's own long-press handling from running, while
		// the gesture detector still sees the long press and reports it.
		webView.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.setHorizontalScrollBarEnabled(false);

		pager = (DotPager) findViewById(R.id.pager);
		
		
		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Schedules the snap-to-page check on each finger lift in tablet mode; a fling
				// inside the 250 ms removes it.
				if(isTablet && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					handler.sendEmptyMessageDelayed(1, 250);
				}
				// Events the detector does not consume, including every fling off tablet mode,
				// still reach the WebView's own scrolling.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	@Override
	public void refresh() {
		// Only tablet mode is rebuilt, because column width and page count come from the window
		// width read when the HTML was built.
		if(isTablet)
			setArticle(article, articleLabel, currentImage);
	}
	
	/**
	 * Only the most recent load is kept; a new article cancels the one still running.
	 */
	private AsyncTask<Void, Void, String> loadTask;
	/**
	 * Decided in buildHtml on each load; false until the first build finishes.
	 */
	volatile boolean isTablet = false;
	
	@Override
	public void setArticle(Article article, String articleLabel, ArticleImage pressedArt) {
		
		// A cancelled task's HTML is thrown away, so a slow earlier build cannot replace a newer
		// article.
		if(loadTask != null)
			loadTask.cancel(true);

		this.article = article;
		this.currentImage = pressedArt;
		this.articleLabel = articleLabel;
		
		loadTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] Params) {
                    return buildHtml();
            }

            @Override
            protected void onPostExecute(Object result) {
                String html = (String)result;
                if(isCancelled())
                        return;
                // Off tablet mode the progress view is hidden at once and the pager is unused; in
                // tablet mode progress stays until the page reports "loaded".
                pageIndex = 0;
                if(!isTablet) {
                    progressView.setVisibility(View.GONE);
                    pager.setVisibility(View.GONE);
                } else {
                    pager.setVisibility(View.VISIBLE);
                }
                // The base URL makes the relative styles/, scripts/ and images/ paths resolve
                // inside the online view files directory.
                webView.loadDataWithBaseURL("file://"+OnlineResource.onlineViewFiles.getDirectory().getAbsolutePath()+"/", html, "text/html", "utf-8", null);			
                
                // Repaint the web view a second after the content was loaded
                postDelayed(new Runnable() {
                	
                	@Override
                	public void run() {
                		webView.invalidate();
                	}
                }, 1000);
            }

            @Override
            protected void onPreExecute() {
                progressView.setVisibility(View.VISIBLE);
            }
    
            // Runs on the thread pool; it also sets columnWidth and isTablet, which the
            // main-thread code reads after the load.
            private String buildHtml() {
                StringBuilder html = new StringBuilder();
                
                Rect displayFrame = new Rect();
                ((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
                int width = displayFrame.width();
                // The visible frame can be empty before layout, in which case the full display
                // width is used.
                if(width == 0)
                        width = getResources().getDisplayMetrics().widthPixels;
                
                float density = getResources().getDisplayMetrics().density;
                
                // Viewport width in density-independent units. Example: 2048 px at density 2.0
                // gives 1024.
                int viewportWidth = (int) Math.floor(width / density);
                columnWidth = viewportWidth;
                
                // Tablet paging needs a viewport wider than 640, an issue that is not reversed,
                // and DisplayUtils.screenSize above 3.
                isTablet = viewportWidth > 640 && !article.issue.reversed && DisplayUtils.screenSize > 3;

        		// Fits as many columns of about the target width as it can, then shares the
        		// viewport evenly among them. Example: 1024 with sizeClass 4 gives a target of
        		// min(512, 480) = 480, floor(2.13) = 2 columns, each 512; with sizeClass 3 the
        		// target is 320, giving 3 columns of 341.
        		if(isTablet)
        			columnWidth = (int) Math.floor(viewportWidth / Math.floor(viewportWidth / (float)Math.min(viewportWidth / 2, sizeClass > 3 ? 480 : 320))); 
                
                html.append("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN' >\n");

                html.append("<HTML lang='" + article.issue.language + "'" + (article.issue.reversed ? "dir = 'rtl'" : "") + "><head >\n ");
                html.append("<META http-equiv='Content-Type' content='text/html; charset=utf-8'>\n");
                
               	html.append("<meta name='viewport' content='width=" + viewportWidth + ", initial-scale=1.0, maximum-scale=1.0 user-scalable=no'>\n");
                
                html.append("<LINK href='styles/html5reset.css' rel='stylesheet' type='text/css'>\n");
                html.append("<LINK href='styles/style-core.css' rel='stylesheet' type='text/css'>\n");
                html.append("<LINK href='styles/style-textview.css' rel='stylesheet' type='text/css'>\n");
                html.append("<LINK href='styles/style-d-android.css' rel='stylesheet' type='text/css'>\n");
                html.append("<LINK href='styles/style-d-android-nofonts.css' rel='stylesheet' type='text/css'>\n");
                html.append("<LINK href='styles/simpleflow.css' rel='stylesheet' type='text/css'>\n");
                html.append("<script type='text/javascript' src='scripts/TVScript.js'></script>\n");
                html.append("<script type='text/javascript' src='scripts/nativeCodeAdapter.js'></script >\n");                
                html.append("<script type='text/javascript' src='scripts/utils.js'></script>\n");                

                html.append("<script type='text/javascript'>\n");
                // Hands the page script the column width and the ids of the source and destination
                // elements for the column flow.
                html.append("var colflowdef = { columnWidth:'" + columnWidth + "', padding:'12', srcelmId: 'colflowsrc', dstelmId: 'flowdst', columnHeight:0, columnClass:'text artText flowcss2' };\n");
                html.append("var iPad=" + (isTablet ? 1 : 0) + "\n");
                // Points the page's browserNavigate at the bridge, which is how "loaded" and
                // "dimensions" reach Java.
                html.append("browserNavigate = function( url ){jwindow.call(url);}");
                html.append("</script>\n");
                // Tablet mode stops vertical overflow so the text runs sideways; phones stop
                // horizontal overflow and scroll down.
                if (isTablet) {
                        html.append("<style>body { overflow-y: hidden; overflow-x: always}</style>\n");
                        
                } else{
                        html.append("<style>body { overflow-x: hidden}</style>\n");
                }
                html.append("<style>.art-byline .art-author, .art-byline .art-source, .art-byline .art-date, .art-byline .art-page {\n"
                	+ "\tbackground:none;\n"
                	+ "\tpadding-left:0px;\n"
                	+ "}\n\n"
                	
                	+ ".art-byline  span.icon {\n"
                	+ "\tdisplay:inline-block;\n"
                	+ "\twidth:16px;height:16px;\n"
                	+ "\tbackground:url(images/pd10-theme.png) no-repeat;\n"
                	+ "\tborder:0px none;\n"
                	+ "\tvertical-align: text-bottom;\n"
                	+ "}\n"
                	+ ".art-byline .art-author span.icon {\n"
                	+ "\tbackground-position: -187px 4px;\n"
                	+ "}\n"
                	+ ".art-byline .art-source span.icon {\n"
                	+ "\tbackground-position: -171px -21px;\n"
                	+ "}\n" 
                	+ ".art-byline .art-date span.icon {\n"
                	+ "\tbackground-position: -153px -46px;\n"
                	+ "}\n"
                	+ ".art-byline .art-page span.icon {\n"
                	+ "\tbackground-position: -137px -71px;\n"
                	+ "}</style>");                
                html.append("</head>\n");
                
                html.append("<body class='scale" + sizeClass + " fontset1' style='padding:" + (isTablet ? "0px" : "20px") + "' onscroll='onScroll(this)'>\n");
                html.append("<article id='mainDiv' style='%@' class='art " + (isTablet ? "art-t2" : "") + "'>\n");
                
                // The very wide destination lets columns sit side by side, while the source stays
                // hidden in tablet mode.
                if(isTablet)
                	html.append("<div id='flowdst' style='width:50000px'><div id='flowdst1' style='float:left'></div></div>");
                
                html.append("<div id='colflowsrc' style='"+ (isTablet ? "visibility:hidden" : "") +"'>\n");
                // header
                final Issue issue = article.issue;
                
				html.append("<div id='divheader'><header><hgroup>");

				if (article.title != null && article.title.text != null) {
					html.append("<h1>"); 
					html.append(article.title.text);
					html.append("</h1>");
				}
				if (article.subtitle != null && article.subtitle.text != null) {
					html.append("<h2>"); 
					html.append(article.subtitle.text);
					html.append("</h2>");
				}
				html.append("</hgroup>"); 
				html.append("<ul class='art-byline'>");
				html.append("<li class='art-source'>");
				html.append("<span class=\"icon\"></span>");

				html.append(issue.title);
				html.append(", ");
				html.append(issue.library.getTitle());
				html.append("</li>");
				html.append("<li class='art-date'>");
				html.append("<span class=\"icon\"></span>");
				
				// The date always uses the fixed pattern day/month/year, whatever the locale.
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				
				html.append(sdf.format(issue.date));
				html.append("</li><li class='art-page'><span class=\"icon\"></span>");
				html.append(article.section.pageName);
				html.append("</li>");

				if(article.byline != null && article.byline.text != null) {
					html.append("<li class='art-author'><span class=\"icon\"></span>");
					html.append(article.byline.text);
					html.append("</li>");
				}
				html.append("</ul></header></div>");
				
				// images
				html.append("<div id='flow'>");
				
				// Skipped once cancelled; entries that are null or have no rect produce no image.
				if(!isCancelled() && article.getAnchors() != null) {
					for (ArticleImage tv : article.getAnchors()) {
						if (tv == null || tv.rect == null) {
							continue;
						}
						html.append("<div class='art-pic'>");
						html.append("<a>");

						// Images narrower than a column are widened to the column less 10 dp, and
						// their height grows by the same amount. Example: column 512, rect 300 by
						// 200, 10 dp = 20 px gives width 492 and height 200 + 192 = 392; wider
						// images keep their width less 20 px and their height.
						int imageWidth = (columnWidth > tv.rect.width ? columnWidth : tv.rect.width) - DisplayUtils.dpToPx(10);
						int heightDelta = columnWidth > tv.rect.width ? columnWidth - DisplayUtils.dpToPx(10) - tv.rect.width : 0;
						
						// The source is the article label plus the image query and a fixed scale
						// of 400; the id carries the region guid.
						html.append(String.format("<img src='%s' width='%s' height='%s' id='img%s_local'/>",
								new StringBuilder()
										.append(articleLabel).append("?")
										.append(ArticleHelper.buildImageQuery(tv))
										.append("&").append("scale=").append(400)
										.toString(), 
										imageWidth,
										tv.rect.height + heightDelta,
										tv.regionGuid));
						
						if (tv.byline != null && tv.byline.text != null) {
							html.append("<em>");
							html.append(tv.byline.text);
							html.append("</em>");
						}
						html.append("</a>");
						
						if (tv.title != null && tv.title.text != null) {
							html.append("<figcaption>");
							html.append("<strong>");
							html.append(tv.title.text);
							html.append("</strong>");
							html.append("</figcaption>");
						}
						
						html.append("</div>");
					}
		        }
				
				// A failure reading the blocks is ignored, so the page still loads with its header
				// and images.
				if(!isCancelled()) {
					try {
					    for (String contentBody : article.getBlocks()) {
					        html.append("<div attr1='1' ><p>");
					        html.append(contentBody);
					        html.append("</p></div>");
					    }
					} catch (IOException ignored) {}
				}
				
				html.append("</div>");
				html.append("</div></article>");
				html.append("</body></HTML>");
				return html.toString();
            }
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void scrollToPage() {
		// Uses the same end-of-content clamping as the snap handler, so both land on the same
		// offsets.
		int position = getWidth() * pageIndex;
		
		if(pageIndex == pageCount - 2 && position + getWidth() > contentWidth)
			position = contentWidth - getWidth();

		if(pageIndex == pageCount - 1 && position + getWidth() > contentWidth)
			position = contentWidth - getWidth();
		
		webView.startAnimation(new ScrollAnimation(position));
	}
	
	/**
	 * The animation moves nothing itself; each frame scrolls the WebView between the start and
	 * target offsets.
	 */
	private final class ScrollAnimation extends Animation {
		private final float startX, endX;
		private int startScrollX = 0, targetX = 0;

	    public ScrollAnimation(int targetX) {
	    	this.targetX = targetX;
	        startScrollX = webView.getScrollX();

	        setInterpolator(new DecelerateInterpolator());
	        // 500 ms with a decelerating curve, so the scroll slows as it nears the page.
	        setDuration(500);

	        startX = resolveSize(0, startScrollX, getWidth(), contentWidth);
	        endX = resolveSize(0, this.targetX, getWidth(), contentWidth);
	    }

	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
            float nextX = startX;
            // Linear blend from start to end at the interpolated time; with equal ends it stays on
            // startX.
            if (startX != endX) 
                    nextX = startX + (endX - startX) * interpolatedTime;
            webView.scrollTo((int) nextX, 0);
	    }
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops the listener and loads a blank page, so the article's page and its bridge calls
		// stop after the view is detached.
		if(listener != null)
			listener = null;
		
		if(webView != null) {
			webView.setWebViewClient(null);
			webView.loadDataWithBaseURL("about:blank","", "text/html", "utf-8", null);
		}
		super.onDetachedFromWindow();
	}
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// Off tablet mode the fling is not consumed, and the WebView scrolls as usual.
        	if(!isTablet)
                return false;
        	
        	// Removes the pending snap so one gesture cannot move the page twice.
        	handler.removeMessages(1);
        	
        	// A negative horizontal speed means the finger moved left, so the next page is shown;
        	// the index stays within 0 to pageCount - 1.
        	if(velocityX <0) {

                if(pageIndex<pageCount-1) {
					pageIndex++;
					pager.setCurrentItem(pageIndex);
					scrollToPage();
                }
            
            } else {
				if(pageIndex>0) {
					pageIndex--;
					pager.setCurrentItem(pageIndex);
					scrollToPage();
				}
            }
             
            return true;
        }
        
        
        @Override
        public void onLongPress(MotionEvent e) {
                // Reports the press in raw screen coordinates, not relative to the WebView.
                if(listener != null)
                	listener.onImageLongPress((int)e.getRawX(), (int)e.getRawY());
                super.onLongPress(e);
        }
}
}
