/*
 * Shows article images as full-width pages in a swipeable pager on a black background. showPages
 * installs an adapter that inflates each page on demand, binds its caption, page counter and a
 * bitmap from the caller's LruCache, and tags the view with its ArticleImage. A missing bitmap is
 * fetched and decoded on the common task queue, then posted to the main thread to be cached and
 * bound to the view still carrying that tag, with the detached flag and the activity's finishing
 * state stopping the work at each step.
 */
package com.evsanor.pressreader.android.article;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.layout.ArticleImage;
import com.evsanor.pressreader.android.core.util.ArticleHelper;
import com.evsanor.pressreader.android.view.FontHolder;

import ep.odyssey.ImageLoader;

import java.io.File;
import java.util.List;

public class ArticleGallery extends ViewPager {
	
	protected ImageLoader imageLoader;
	boolean detached;
	/**
	 * Shared by all pages: a tap flips it and bindView applies it, so pages bound later show the
	 * caption in the same state.
	 */
	private boolean dataHidden;
	private List<ArticleImage> pages;
	
	public ArticleGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(0xFF000000);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		detached = true;
		super.onDetachedFromWindow();
	}
	
	/**
	 * Falls back to the screen width when the visible window frame is empty; the context must be
	 * an Activity or the cast throws.
	 */
	private int getImageMaxWidth() {
		Rect bounds = new Rect();
		((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
		int maxWidth = bounds.width();
		if (maxWidth == 0) {
			maxWidth = getResources().getDisplayMetrics().widthPixels;
		}
		
		return maxWidth;
	}
	
	public final void showPages(final List<ArticleImage> pageList, ArticleImage currentPage, final LruCache<ArticleImage, Bitmap> thumbnails, ImageLoader il) {
		this.imageLoader = il;
		pages = pageList;
		
		setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return pageList.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View galleryItem = LayoutInflater.from(getContext()).inflate(R.layout.article_gallery_item, null);
				
				((TextView) galleryItem.findViewById(R.id.title)).setTypeface(FontHolder.robotoMedium);
				((TextView) galleryItem.findViewById(R.id.index)).setTypeface(FontHolder.robotoRegular);
				((TextView) galleryItem.findViewById(R.id.author)).setTypeface(FontHolder.robotoRegular);
				
				final ArticleImage page = pageList.get(position);
				
				bindView(galleryItem, page);
				// For a 1080 px width and a 400 by 300 rect, height is 1080 * 300 / 400 = 810; the
				// float factor avoids integer truncation midway.
				final int width = getImageMaxWidth();
				// keep the image's aspect ratio at the full available width
				final int height = (int) (1.0f * width * page.rect.height / page.rect.width);
				
				if (thumbnails.get(page) == null) {
					PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("Load thumbnail") {
						
						@Override
						public void run() {
							// These checks repeat before the fetch, after it, after decoding and
							// on the main thread, since the page can be closed at any point while
							// the task waits or runs.
							if (detached || ((Activity) getContext()).isFinishing()) {
								return;
							}
							final File thumbnail = ArticleHelper.getArticleImage(imageLoader, page, width, height);
							
							if (detached || ((Activity) getContext()).isFinishing()) {
								return;
							}
							// Missing or empty files are not decoded, so the progress bar stays.
							if (!thumbnail.exists() ) {
								return;
							}
							if (thumbnail.length() == 0){
								return;
							}
							final Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
							if (bitmap == null) {
								return;
							}
							if (detached || ((Activity) getContext()).isFinishing()) {
								return;
							}
							
							// Caching and binding run on the main thread; findViewWithTag finds
							// the page only while it is still in the pager, and otherwise the
							// cached bitmap is bound when that page is instantiated again.
							MainHandlerHolder.initMainHandler();
							MainHandlerHolder.mainHandler.post(new Runnable() {

								@Override
								public void run() {
									if (detached || ((Activity) getContext()).isFinishing()) {
										return;
									}
									
									thumbnails.put(page, bitmap);
									
									View v = findViewWithTag(page);
									if (v != null) {
										bindView(v, page);
									}
								}
							});
						}
					});
				}
				
				container.addView(galleryItem);
				
				galleryItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the tapped page changes at once; other live pages pick up the new
						// state when bindView next runs for them.
						dataHidden = !dataHidden;
						
						v.findViewById(R.id.dataLayout).setVisibility(dataHidden ? View.INVISIBLE : View.VISIBLE);
						onToggleHook();
					}
				});
				
				return galleryItem;
			}

			final void bindView(View galleryItem, final ArticleImage page) {
				ImageView image = (ImageView) galleryItem.findViewById(R.id.image);
				TextView title = (TextView) galleryItem.findViewById(R.id.title);
				TextView index = (TextView) galleryItem.findViewById(R.id.index);
				TextView author = (TextView) galleryItem.findViewById(R.id.author);
				ProgressBar progress = (ProgressBar) galleryItem.findViewById(R.id.progressBar);
				View dataLayout = galleryItem.findViewById(R.id.dataLayout);
				
				dataLayout.setVisibility(dataHidden ? View.INVISIBLE : View.VISIBLE);
				// The counter is one-based: the third of five pages passes 3 and 5 to title_page,
				// and it is hidden for a single page.
				index.setText(PressReaderApplication.instance.getString(R.string.title_page, pageList.indexOf(page) + 1, getCount()));
				index.setVisibility(getCount() > 1 ? View.VISIBLE : View.INVISIBLE);
				
				author.setText("");
				if (page.byline != null) {
					author.setText(page.byline.text);
				}
				title.setText("");
				if (page.title != null) {
					title.setText(page.title.text);
				}
				
				// The loader's findViewWithTag matches this tag by ArticleImage equality.
				galleryItem.setTag(page);
				
				final Bitmap bitmap = thumbnails.get(page);
				progress.setVisibility(bitmap != null ? View.GONE : View.VISIBLE);
				image.setImageBitmap(bitmap);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		
		// indexOf finds currentPage by equality; the adapter is set first so the pager has pages
		// to select.
		setCurrentItem(pageList.indexOf(currentPage));
	}
	
	protected static void onToggleHook() {
	    
	}
	
}
