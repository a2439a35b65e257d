/*
 * Shows one article in a scrolling view: a header image sized from the window width, then title,
 * subtitle, author line, body text and a strip of further images, and tapping any image opens a
 * full-screen gallery. setArticle resets every view, then starts two AsyncTasks, one joining the
 * text blocks and one fetching, decoding and possibly tinting the header image, and each posts its
 * result only if it was not cancelled. A coloured strip over the status bar fades in as the header
 * image scrolls away, and scroll and long-press events go to the listener. Detaching cancels both
 * tasks and empties the bitmap cache that the galleries share.
 */
package com.evsanor.pressreader.android.article;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.util.ArticleHelper;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.ArticleImage;
import com.evsanor.pressreader.android.view.FontHolder;

import java.io.File;
import java.util.List;

public class ArticleLayout extends ArticleLayoutBase {
	private View toolBar;
	private View statusBarView;
	private ImageView imageView;
	private TextView imageTitleView;
	private TextView titleView;
	private TextView subtitleView;
	private TextView authorView;
	private TextView bodyView;
	private ArticleImages articleImages;
	private AsyncTask<Void, Void, Void> textTask;
	private AsyncTask<Void, Void, Void> imageTask;
	/**
	 * Holds at most 20 entries, since LruCache counts each entry as 1 unless sizeOf is overridden;
	 * it stores untinted header bitmaps, is passed to every gallery, and is emptied on detach.
	 */
	private LruCache<ArticleImage, Bitmap> imageCache = new LruCache<ArticleImage, Bitmap>(20);
	private ScrollView scrollView;
	/**
	 * Set on every scroll and overscroll; a long press within one second after it is ignored.
	 */
	private long lastScrollTime;

	public ArticleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        View body = LayoutInflater.from(context).inflate(R.layout.article_layout, null);
        
        // Fed from the scroll view's onInterceptTouchEvent, so it sees each touch before the child
        // views do.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
			@Override
			public void onLongPress(MotionEvent e) {
				// Math.abs of the gap must exceed 1000 ms, so a finger resting after a drag is not
				// reported as a long press on an image.
				if (listener != null && Math.abs(lastScrollTime - System.currentTimeMillis()) > 1000) {
					listener.onImageLongPress((int)e.getX(), (int)e.getY());
				}
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				lastScrollTime = System.currentTimeMillis();
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
        });
        
        scrollView = new ScrollView(getContext(), null) {
        	@Override
        	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        		lastScrollTime = System.currentTimeMillis();
        		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        	}
        	
        	@Override
        	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        		super.onScrollChanged(l, t, oldl, oldt);
        		lastScrollTime = System.currentTimeMillis();
        		// Ties the status bar strip's opacity to the vertical scroll offset.
        		setStatusBarAlpha(t);
        		if (listener != null) {
        			listener.onScrolled(t, oldt);
        		}
        	}
        	
        	@Override
        	public boolean onInterceptTouchEvent(MotionEvent e) { 
        		// When the detector reports the event handled, the scroll view takes the gesture
        		// away from its children.
        		if (gestureDetector.onTouchEvent(e)) {
        			return true;
        		}
        		return super.onInterceptTouchEvent(e);
        	}
        };
        scrollView.addView(body);
        addView(scrollView);
        
        statusBarView = new View(getContext(), null);
        statusBarView.setVisibility(View.GONE);
        // Grey is the fallback when the theme gives no colorPrimaryDark; the typed array is
        // recycled in finally whatever happens.
        int defColor = Color.parseColor("#7f7f7f");
        TypedArray arr =  getContext().getTheme().obtainStyledAttributes(new int[] {
        		R.attr.colorPrimaryDark});
        try {
        	if (arr != null && arr.length() > 0) {
        		statusBarView.setBackgroundColor(arr.getColor(0, defColor));
        	} else {
        		statusBarView.setBackgroundColor(defColor);
        	}
        } finally {
        	if (arr != null) {
        		arr.recycle();
        	}
        }
		addView(statusBarView);
		// The height can only be set after addView, because the layout params are created when the
		// view is added and are null before.
		statusBarView.getLayoutParams().height = getStatusBarHeight();
		statusBarView.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);
        
        toolBar = findViewById(R.id.toolBarExtra);
        imageView = (ImageView) findViewById(R.id.image);
        imageTitleView = (TextView) findViewById(R.id.imageTitle);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subTitle);
        authorView = (TextView) findViewById(R.id.author);
        bodyView = (TextView) findViewById(R.id.text);
        articleImages = (ArticleImages) findViewById(R.id.articleImages);
        
        imageTitleView.setTypeface(FontHolder.robotoMedium);
        titleView.setTypeface(FontHolder.robotoMedium);
        subtitleView.setTypeface(FontHolder.robotoRegular);
        authorView.setTypeface(FontHolder.robotoLight);
        bodyView.setTypeface(FontHolder.robotoLight);
        bodyView.setLineSpacing(5 * DisplayUtils.density, 1.0f);
        // A tap in the image strip opens a full-screen dialog gallery starting at the tapped
        // image; the header image is put first in the list from getImages when it is not already
        // in it.
        articleImages.setListener(new ArticleImages.ImageClickListener() {
			@Override
			public void onImageClick(ArticleImage image) {
				if (image != null) {
	        		final Dialog dlg = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
	                final ArticleGallery gallery = new ArticleGallery(getContext(), null);
	                dlg.setContentView(gallery);
	                dlg.setOnDismissListener(new Dialog.OnDismissListener() {
	
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Marks the gallery detached once its dialog is dismissed.
							gallery.detached = true;
						}
	                	
	                });
	        		List<ArticleImage> images = articleImages.getImages();
	        		if (currentImage != null && !images.contains(currentImage)) {
	        			images.add(0, currentImage);
	        		}
	        		gallery.showPages(images, image, imageCache, pdfController);
	        		dlg.show();
		        }
			}
        });
        // Same gallery flow for the header image, which is read from the view's tag that
        // setArticle fills.
        imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleImage image = (ArticleImage) v.getTag();
				if (image != null) {
	        		final Dialog dlg = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
	                final ArticleGallery gallery = new ArticleGallery(getContext(), null);
	                dlg.setContentView(gallery);
	                dlg.setOnDismissListener(new Dialog.OnDismissListener() {
	
						@Override
						public void onDismiss(DialogInterface dialog) {
							gallery.detached = true;
						}
	                	
	                });
	        		List<ArticleImage> images = articleImages.getImages();
	        		if (currentImage != null && !images.contains(currentImage)) {
	        			images.add(0, currentImage);
	        		}
	        		gallery.showPages(images, image, imageCache, pdfController);
	        		dlg.show();
		        }
			}
		});
        
        // Each sizeClass step above 1 adds 5 sp to title, subtitle, author and body, and 1 or less
        // adds nothing; for example sizeClass 3 gives 10, so the title is 40 sp and the body 24
        // sp, while the image caption stays at 12 sp.
        int sizeAdd = Math.max(0, (sizeClass - 1) * 5);
        imageTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f + sizeAdd);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f + sizeAdd);
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f + sizeAdd);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f + sizeAdd);
	}

	@Override
	public int getTopImageHeight() {
		// The height is the one setArticle computed for the header image; a hidden header counts
		// as 0.
		if (imageView.getVisibility() == View.VISIBLE) {
			return imageView.getLayoutParams().height;
		}
		return 0;
	}
	
	/**
	 * While the header is visible and scroll is below its height, diff is the header part still on
	 * screen: alpha stays 0.5 while diff is at least the strip height, then rises linearly to 1.
	 * For example header 600, strip 75, scroll 560 gives diff 40 and alpha 1 - 40 × 0.5 / 75 ≈
	 * 0.73; past the header the strip is opaque.
	 */
	private void setStatusBarAlpha(int scroll) {
		if (imageView.getVisibility() == View.VISIBLE && scroll < imageView.getLayoutParams().height) {
			float diff = (imageView.getLayoutParams().height - scroll);
			float maxshow = statusBarView.getLayoutParams().height;
			if (diff >= maxshow ) {
				statusBarView.setAlpha(0.5f);
			} else {
				statusBarView.setAlpha(1.0f - (diff * 0.5f / statusBarView.getLayoutParams().height));
			}
		} else {
			statusBarView.setAlpha(1.0f);
		}
	}
	
	@Override
	public final void scrollToTop() {
		scrollView.scrollTo(0, 0);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (textTask != null) {
			// cancel(false) lets running background work finish but keeps onPostExecute from
			// running, so nothing is posted to detached views.
			textTask.cancel(false);
			textTask = null;
		}
		if (imageTask != null) {
			imageTask.cancel(false);
			imageTask = null;
		}
		articleImages.detached = true;
		// A negative size makes trimToSize evict every entry.
		imageCache.trimToSize(-1);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Uses the visible frame of the activity's window, so the context must be an Activity; the
	 * frame width is 0 before the window is laid out, hence the fallback to the display width.
	 */
	private int getImageMaxWidth() {
		Rect rect = new Rect();
		Window win = ((Activity) getContext()).getWindow();
		win.getDecorView().getWindowVisibleDisplayFrame(rect);
		int w = rect.width();
		if (w == 0) {
			w = getResources().getDisplayMetrics().widthPixels;
		}
		return w;
	}
	
	@Override
	public final void setArticle(Article article, String articleLabel, ArticleImage currentImage) {
		// Computed once here and captured by both tasks and the image strip layout.
		final int w = getImageMaxWidth();
		
		// Cancelling the previous tasks keeps their onPostExecute from writing an older article's
		// text or image over this one.
		if (textTask != null) {
			textTask.cancel(true);
		}
		if (imageTask != null) {
			imageTask.cancel(true);
		}
		
		// The image strip stays hidden until the text task posts the body.
		articleImages.setVisibility(View.INVISIBLE);
		
		this.article = article;
		this.articleLabel = articleLabel;
		this.currentImage = currentImage;
		
		// Views are reused across calls, so each is cleared and hidden first, then shown only when
		// its text is non-empty.
		titleView.setText("");
		titleView.setVisibility(View.GONE);
        if (this.article.title != null && this.article.title.text != null && !TextUtils.isEmpty(this.article.title.text)) {
        	titleView.setText(this.article.title.text);
			titleView.setVisibility(View.VISIBLE);
        } 
        
        
        subtitleView.setText("");
        subtitleView.setVisibility(View.GONE);
        if (this.article.subtitle != null && this.article.subtitle.text != null && !TextUtils.isEmpty(this.article.subtitle.text)) {
        	subtitleView.setText(this.article.subtitle.text);
			subtitleView.setVisibility(View.VISIBLE);
        }
        
        authorView.setText("");
        authorView.setVisibility(View.GONE);
        if (this.article.copyright != null && !TextUtils.isEmpty(article.copyright.text)) {
        	authorView.setText(article.copyright.text);
        	authorView.setVisibility(View.VISIBLE);
        } else if (this.article.byline != null && !TextUtils.isEmpty(article.byline.text)) {
        	authorView.setText(article.byline.text);
        	authorView.setVisibility(View.VISIBLE);
        }

        textTask = new AsyncTask<Void, Void, Void>() {
			// Filled on the worker thread and read in onPostExecute on the UI thread.
			private StringBuffer builder = new StringBuffer();

			@Override
			protected Void doInBackground(Void... params) {
				if (!isCancelled()) {
					try {
						// Each block is followed by a newline and cancellation is checked after
						// each one; any Throwable ends the loop silently, and whatever was joined
						// so far is still posted.
						List<String> blocks = ArticleLayout.this.article.getBlocks();
						for (String block : blocks) {
							builder.append(block).append("\n");
							if (isCancelled()) {
								return null;
							}
						}
					} catch (Throwable t) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!isCancelled()) {
					// The body and the image strip appear together.
					bodyView.setText(builder.toString());
					articleImages.setVisibility(View.VISIBLE);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        imageTitleView.setVisibility(View.GONE);
        imageTitleView.setText("");
        imageView.setVisibility(View.GONE);
        imageView.setImageBitmap(null);
        // The tag carries the header image for the click handler and the image task, and decides
        // below whether that task runs at all.
        imageView.setTag(currentImage);

        if (currentImage != null) {
			// Height follows the image's aspect at full width, then is capped at 45% of the
			// display height: width 1080 and rect 400 × 300 give 810, which stays under the 864
			// cap of a 1920-pixel display.
			int h = (int) (w * 1.0f * currentImage.rect.height / currentImage.rect.width);
			final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			final DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			h = (int) Math.min(h, metrics.heightPixels * 0.45f);
			imageView.setVisibility(View.VISIBLE);
			imageView.getLayoutParams().height = h;
			imageView.requestLayout();
		}
        // Puts the strip at the opacity of scroll 0 for the new header state.
        setStatusBarAlpha(0);
        // The tag is non-null exactly when currentImage is; the toolbar is hidden while the header
        // image is shown.
        if (imageView.getTag() != null) {
        	toolBar.setVisibility(View.GONE);
        	imageView.setVisibility(View.VISIBLE);
        	// Captured for the scaling matrix in onPostExecute.
        	final int h = imageView.getLayoutParams().height;
			imageTask = new AsyncTask<Void, Void, Void>() {
				private Bitmap decodedBitmap;
				private Bitmap originalBitmap;
		
				@Override
				protected Void doInBackground(Void... params) {
					if (!isCancelled()) { 
						final ArticleImage current = (ArticleImage) imageView.getTag();
						if (current != null) {
							// Requested height is capped, the width shrinks to keep the aspect ratio
							int maxSsize = 2400;
							int imageMaxWidth =  w;
							// For example width 1080 and rect 200 × 600 give a height of 3240, so
							// the request becomes 800 × 2400.
							int imageMaxHeight =  (int) (imageMaxWidth * 1.0f * current.rect.height / current.rect.width);
							if (imageMaxHeight > maxSsize) {
								imageMaxHeight = maxSsize;
								imageMaxWidth =  (int) (current.rect.width * 1.0f * maxSsize / current.rect.height);
							}
							final File file = ArticleHelper.getArticleImage(pdfController, current, imageMaxWidth, imageMaxHeight);
							if (!isCancelled()) {
								// decodeFile returns null for an unreadable file, which skips
								// tinting and leaves the view empty; originalBitmap keeps the
								// untinted bitmap for the cache.
								decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
								originalBitmap = decodedBitmap;
								try {
									if (decodedBitmap != null) {
										// The image counts as special when the decoded width is at
										// least four times the rect width, e.g. 800 against 200;
										// it is then tinted with the dark vibrant swatch colour,
										// or black when there is none.
										boolean isSpecialFormat = decodedBitmap.getWidth() * 1.0f / current.rect.width >= 4;
										int fillForegroundColor = Color.BLACK;
										boolean fillForeground = false;
										if (isSpecialFormat) {
											fillForeground = true;
											final Palette.Swatch swatch = Palette.generate(decodedBitmap).getSwatchForTarget(Target.DARK_VIBRANT);
											if (swatch != null) {
												fillForegroundColor = swatch.getRgb();
											}
										}
										// An image with a caption is tinted, in black.
										if (!fillForeground && current.title != null && !TextUtils.isEmpty(current.title.text)) {
											fillForeground = true;
										}
										// Otherwise only the top strip, at most 100 dp tall, is
										// sampled; the image is tinted when the light muted or
										// light vibrant swatch has HSL lightness (index 2) of at
										// least 0.5.
										if (!fillForeground) {
											final Palette palette = Palette.generate(Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), Math.min(decodedBitmap.getHeight(), DisplayUtils.dpToPx(100))));
											Palette.Swatch swatch = palette.getSwatchForTarget(Target.LIGHT_MUTED);
									        if(swatch != null){
									        	float[] hls = swatch.getHsl();
									        	fillForeground = fillForeground || hls[2] >= 0.5f;
									        }
									        swatch = palette.getSwatchForTarget(Target.LIGHT_VIBRANT);
									        if(swatch != null){
									        	float[] hls = swatch.getHsl();
									        	fillForeground = fillForeground || hls[2] >= 0.5f;
									        }
										}
										if (fillForeground) {
											// Translucent overlay drawn over a copy of the decoded image
											Bitmap fillBitmap = Bitmap.createBitmap(decodedBitmap.getWidth(), decodedBitmap.getHeight(), Bitmap.Config.RGB_565);
									        Canvas canvas = new Canvas(fillBitmap);
									        Paint bitmapPaint = new Paint();
									        bitmapPaint.setAntiAlias(true);
									        canvas.drawBitmap(decodedBitmap, 0, 0, bitmapPaint);
									        Paint paint = new Paint();
									        paint.setAntiAlias(true);
									        paint.setColor(fillForegroundColor);
									        // Alpha 50 of 255 is about 20% opacity; the RGB_565
									        // copy has no alpha channel of its own.
									        paint.setAlpha(50);
									        paint.setStyle(Paint.Style.FILL);
									        canvas.drawPaint(paint);
									        decodedBitmap = fillBitmap;
										}
									}
								} catch (Throwable t) {
									// The error is printed and decodedBitmap keeps whatever stage
									// it reached, so an untinted image may still be shown.
									t.printStackTrace();
								}
							}
						}
					}
					return null;
				}
		
				@Override
				protected void onPostExecute(Void result) {
					if (!isCancelled()) {
						ArticleImage current = (ArticleImage) imageView.getTag();
						// The caption is shown whenever a title object exists, even with empty
						// text.
						if (current.title != null) {
							imageTitleView.setVisibility(View.VISIBLE);
							imageTitleView.setText(current.title.text);
						}
						// With the MATRIX scale type the matrix alone places the bitmap, from the
						// top-left corner.
						imageView.setScaleType(ImageView.ScaleType.MATRIX);
						Matrix matrix = new Matrix();
						if (decodedBitmap != null) {
							// The matrix scales by view size over decoded size, taken separately
							// for each axis, only when the bitmap is smaller than the view on
							// either axis.
							if (decodedBitmap.getWidth() < w || decodedBitmap.getHeight() < h) {
								// View 1080 × 810 and bitmap 800 × 600 give a scale of 1.35 on
								// both axes; unequal ratios stretch the image.
								matrix.preScale(w * 1.0f / decodedBitmap.getWidth(), h * 1.0f / decodedBitmap.getHeight());
							} else {
								matrix.preScale(1.0f, 1.0f);
							}					
							if (originalBitmap != null) {
			    	        	// The untinted bitmap is cached under its image for the gallery.
			    	        	imageCache.put((ArticleImage) imageView.getTag(), originalBitmap);
							}
						}
						imageView.setImageMatrix(matrix);
						imageView.setImageBitmap(decodedBitmap);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        		// The toolbar is made 44 dp tall plus the status bar height.
        		toolBar.getLayoutParams().height = DisplayUtils.dpToPx(44) + getStatusBarHeight();
        	}
        	toolBar.setVisibility(View.VISIBLE);
        	imageView.setVisibility(View.GONE);
        }
        
        // The strip width leaves 20 dp of margin on each side of the window width.
        articleImages.layoutImages(this.article, this.currentImage, pdfController, w - (DisplayUtils.dpToPx(20) * 2));
        scrollView.requestLayout();
	}

	private int getStatusBarHeight() {
		return DisplayUtils.getStatusBarHeight();
	}
	
	@Override
	public final void refresh() {
		// Replays the last setArticle call, restarting both tasks; setArticle must have run first,
		// since the stored article is dereferenced.
		setArticle(article, articleLabel, currentImage);
	}
}
