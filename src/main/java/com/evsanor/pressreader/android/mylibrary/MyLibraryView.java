/*
 * Renders one library item as a card or list row. bindGroupItem reads the publication from a
 * MyLibraryRequest, picks a date format and text lines, and passes them to the inherited bind. The
 * drawing hooks then read the bound request back through getMyLibraryGroupItem. When cover image
 * files exist on disk they are drawn over the default ribbons and overlays, sized and placed by
 * drawImageFromPath. libraryOptions is replaced on every bind, and its refreshPending flag decides
 * both selection and whether storage size is shown. Drawing methods dereference
 * getMyLibraryGroupItem without a null check, so a bind must come before any draw.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.xmlmodel.IssueEntry;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.localstore.NewspaperItemView;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;

import java.io.File;
import java.text.SimpleDateFormat;

public class MyLibraryView extends NewspaperItemView {

	/**
	 * Replaced on each bindGroupItem; isItemSelected and the storage-size line both read
	 * refreshPending from it.
	 */
	private MyLibraryBase libraryOptions;

	public MyLibraryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShowFreeIcon(false);
	}

	@Override
	public final void onLoadImage(ImageLoaderManager imageCache, ImageLoaderManager.ImageRequest request) {
		// The request must be a MyLibraryRequest, otherwise the cast throws ClassCastException
		// before anything is submitted.
		ImageLoaderManager.MyLibraryRequest libraryRequest = (ImageLoaderManager.MyLibraryRequest) request;
		imageCache.submit(new ImageLoaderManager.LoadMyLibraryThumbnailTask(this, libraryRequest));
	}

	public final void bindGroupItem(int groupPosition, int childPosition, ImageLoaderManager.MyLibraryRequest request, MyLibraryBase options, NewspapersBaseAdapter.ViewMode viewMode, SortSettings sortSettings) {

		// Smart mode is enabled only when the item is both ready to open and has a valid layout;
		// its visibility depends only on the trial flag.
		setSmartEnabled(request.publication.item.isReadyToOpen() && request.publication.item.hasValidLayout());
		setSmartVisible(request.publication.item.isTrial());

		this.libraryOptions = options;

		// Scheduled publications, detected from the subtitle, get day-level formats (short in
		// GridSmall, long elsewhere); all others show month and year only.
		boolean isScheduled = Publication.isSchedule(request.publication.item.subtitle);
		request.date = request.publication.item.getDate();

		SimpleDateFormat currentDateFormat = null;
		TextParts textFormatter = null;

		// A non-empty sort label means a custom card sort: GridSmall then shows no title, and
		// larger modes move the date into the title slot and blank the date line.
		boolean isCustomCardSort = !TextUtils.isEmpty(sortSettings.label);
		String title = request.publication.item.getTitle();
		String dateString = null;

		if (isScheduled) {
			if (viewMode.equals(NewspapersBaseAdapter.ViewMode.GridSmall)) {
				currentDateFormat = dateFormatShort;
			} else {
				currentDateFormat = dateFormatLong;
			}
		} else {
			currentDateFormat = dateFormatMonthYear;
		}

		setDateFormatCurrent(currentDateFormat);

		// A null date yields a single space rather than an empty string for the date line.
		if (request.date == null) {
			dateString = " ";
		} else {
			dateString = currentDateFormat.format(request.date);
		}

		this.issueId = request.publication.item.getYear();

		// Storage size appears only while refreshPending is set and the mode is not GridSmall;
		// otherwise the tertiary line is empty.
		String storageSizeString = libraryOptions.refreshPending && viewMode != NewspapersBaseAdapter.ViewMode.GridSmall
				? request.publication.item.formatStorageSize() : "";

		if (isCustomCardSort) {
			if (viewMode.equals(NewspapersBaseAdapter.ViewMode.GridSmall)) {
				title = "";
			} else {
				title = dateString;
				dateString = " ";
			}
		}

		textFormatter = new TextParts();

		// Only List mode fills region, language and page count; other modes keep the TextParts
		// defaults.
		if (viewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
			if (!TextUtils.isEmpty(request.publication.item.getRegion())) {
				textFormatter.secondaryText = request.publication.item.getRegion();
			}
			if (!TextUtils.isEmpty(request.publication.item.getLanguage())) {
				textFormatter.dateLabel = request.publication.item.getLanguage();
			}
			int pageCount = request.publication.item.getArticleCount();
			// A page count of zero or less adds no count label.
			if (pageCount > 0)
				textFormatter.countLabel = PressReaderApplication.instance.getString(R.string.count_pages, pageCount);
		}

		textFormatter.tertiaryText = storageSizeString;
		bind(groupPosition, childPosition, options.imageCache, request, false, viewMode, title, dateString, 0, textFormatter);
	}

	@Override
	public LibraryGroupItem getMyLibraryGroupItem() {
		// Returns null until a request has been bound.
		return itemData == null ? null : ((ImageLoaderManager.MyLibraryRequest) itemData).publication;
	}

	@Override
	public final void drawNewRibbon(Canvas canvas, Rect imageRect) {
		// Falls back to the inherited ribbon when no image is loaded or the unread cover file is
		// missing.
		if (image == null || !hasLocalFile()) {
			super.drawNewRibbon(canvas, imageRect);
		} else {
			drawImageFromPath(canvas, imageRect, getMyLibraryGroupItem().item.getAdvertisementUnreadBag().getAbsolutePath());
		}
	}

	private boolean hasCover() {
		return getMyLibraryGroupItem().item.itemExtra != null;
	}

	private boolean hasLocalFile() {
		File coverFile = getMyLibraryGroupItem().item.getAdvertisementUnreadBag();
		// Requires both the item's extra metadata and the unread cover file on disk.
		return hasCover() && coverFile.exists();
	}

	@Override
	public final boolean hasPlasticBag() {
		// The plastic bag is shown exactly when there is no local unread cover to draw instead.
		return !hasLocalFile();
	}

	private void drawImageFromPath(Canvas canvas, Rect imageRect, String path) {
		try{
			// Any exception, such as a failed decode or a drawable that is not a BitmapDrawable,
			// is caught below, printed, and nothing is drawn.
			Drawable d = Drawable.createFromPath(path);
	
			// One dp in pixels; the fitted image is bled this far past the rect edges on its
			// scaled axis.
			int density = DisplayUtils.dpToPx(1);
			if (isNewsstand()) {
				IssueEntry itemExtra = getMyLibraryGroupItem().item.itemExtra;
				int stretchMode = itemExtra.stretching;
				int position = itemExtra.position;
				BitmapDrawable bd = (BitmapDrawable) d;
				// A stretched axis fills the rect; an unstretched axis keeps the bitmap's natural
				// size, starting from the rect's left or top.
				boolean strechWidth = stretchMode == IssueEntry.StretchingMode.WIDTH || stretchMode == IssueEntry.StretchingMode.FULLSIZE;
				boolean strechHeight = stretchMode == IssueEntry.StretchingMode.HEIGHT || stretchMode == IssueEntry.StretchingMode.FULLSIZE;
				int left = imageRect.left;
				int top = imageRect.top;
				int right = strechWidth ? imageRect.right : (left + bd.getBitmap().getWidth());
				int bottom = strechHeight ? imageRect.bottom : (top + bd.getBitmap().getHeight());
				// Positions 0-8 anchor the image on a 3x3 grid, row by row
				if (!strechWidth) {
					// Right column: with rect 0..300 and a bitmap 100 wide, right is 100, so left
					// becomes 200 and right 300. Centre column: both move by (300-100)/2=100,
					// giving 100..200. Other positions stay left-aligned.
					if (position == 2 || position == 5 || position == 8) {
						left = imageRect.right - (right - imageRect.left);
						right += left - imageRect.left;
					} else if (position == 1 || position == 4 || position == 7) {
						left += (imageRect.right - right) / 2;
						right += (imageRect.right - right) / 2;
					}
				}
				if (!strechHeight) {
					// The same shifts vertically: bottom row aligns to the rect's bottom, middle
					// row centres, other positions stay top-aligned.
					if (position == 6 || position == 7 || position == 8) {
						top = imageRect.bottom - (bottom - imageRect.top);
						bottom += top - imageRect.top;
					} else if (position == 3 || position == 4 || position == 5) {
						top += (imageRect.bottom - bottom) / 2;
						bottom += (imageRect.bottom - bottom) / 2;
					}
				}
				d.setBounds(left, top, right, bottom);
			} else {
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				// A bitmap smaller on both axes is centred at natural size; a 100x100 bitmap in a
				// 200x300 rect starts 50 px in and 100 px down.
				if (b.getWidth() < imageRect.width() && b.getHeight() < imageRect.height()) {
					int l = imageRect.left + (imageRect.right - b.getWidth() - imageRect.left) / 2;
					int t = imageRect.top + (imageRect.bottom - b.getHeight() - imageRect.top) / 2;
					d.setBounds(l, t, l + b.getWidth(), t + b.getHeight());
				} else if (b.getWidth() > b.getHeight()) {
					float mRatio = (imageRect.width() * 1.0f) / b.getWidth();
					int scaledHeight = (int) (b.getHeight() * mRatio);
					int t = imageRect.top + (imageRect.bottom - scaledHeight - imageRect.top) / 2;
					d.setBounds(imageRect.left - density, t, imageRect.right + density, t + scaledHeight);
				} else {
					// Otherwise the bitmap is scaled to the rect's height and centred
					// horizontally.
					float mRatio = (imageRect.height() * 1.0f) / b.getHeight();
					int scaledWidth = (int) (b.getWidth() * mRatio);
					int l = imageRect.left + (imageRect.right - scaledWidth - imageRect.left) / 2;
					d.setBounds(l, imageRect.top - density, l + scaledWidth, imageRect.bottom + density);
				}
			}
			
			d.draw(canvas);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void drawSampleRibbon(Canvas canvas, Rect imageRect) {
		// The inherited ribbon is drawn first so any cover image below paints over it.
		super.drawSampleRibbon(canvas, imageRect);
		// Covers are drawn only for available items that show no new ribbon.
		if (!isUnavailable(getMyLibraryGroupItem()) && !isNewRibbon()) {
			MyLibraryItem myLibraryItem = getMyLibraryGroupItem().item;

			File coverFile = null;
 			// In Newsstand mode a newsstand-specific cover is preferred when the item has its URL
 			// and the file exists; otherwise the generic cover file is used.
 			if (isNewsstand() && myLibraryItem.itemExtra != null && 
 					myLibraryItem.itemExtra.hasNewstandUrl()) {
 				File newsstandCover = myLibraryItem.getAdvertisementNewstandBag();
 				if(newsstandCover.exists()) {
 					coverFile = newsstandCover;
 				}
 			}
			if (coverFile == null) {
				coverFile = myLibraryItem.getAdvertisementBag();
			}
			if (hasCover() && coverFile.exists()) {
				drawImageFromPath(canvas, imageRect, coverFile.getAbsolutePath());
			}
		}
	}

	@Override
	public final boolean isNewRibbon() {
		// Needs both a discardable item and app-level support for the new banner.
		return getMyLibraryGroupItem().item.canDiscard() && PressReaderApplication.instance.getAppConfig().isNewBannerSupported();
	}

	@Override
	public final boolean isLocked() {
		return getMyLibraryGroupItem().item.isSyncPending();
	}

	@Override
	public final boolean isItemSelected() {
		// Selection counts only while refreshPending is set, regardless of the item's own selected
		// flag.
		return libraryOptions.refreshPending && getMyLibraryGroupItem().selected;
	}

	@Override
	public final void drawOverlay(Canvas canvas, Rect rectContainer) {
		LibraryGroupItem groupItem = getMyLibraryGroupItem();
		// Selected items get no tint; unavailable items are tinted, except in Newsstand mode while
		// no image has loaded.
		if (isItemSelected()) {
			return;
		} else if (isUnavailable(groupItem)) {
			if(image == null && viewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand)) {
				return;
			}
			canvas.drawRect(rectContainer, tintPaint);
		}
	}

	private static boolean isUnavailable(LibraryGroupItem groupItem) {
		// An item counts as unavailable if it is not available, is read-only, or is locked.
		return !groupItem.item.isAvailable() || groupItem.item.isReadOnly() || groupItem.item.locked;
	}
	
	private boolean isNewsstand() {
		return viewMode == NewspapersBaseAdapter.ViewMode.Newsstand;
	}

	@Override
	public final boolean hasCarouselOverlay() {
		LibraryGroupItem groupItem = getMyLibraryGroupItem();
		// The carousel overlay applies only to items not yet downloaded that are read-only or kept
		// offline.
		return !groupItem.item.isDownloaded() && (groupItem.item.isReadOnly() || groupItem.item.isKeptOffline());
	}

	@Override
	public final void drawCarouselOverlay(Canvas canvas, Rect rectContainer) {
				
		File advertisementAdviceBag = getMyLibraryGroupItem().item.getAdvertisementAdviceBag();
		// An advice cover on disk replaces the download button entirely.
		if (hasCover() && advertisementAdviceBag.exists()) {
			drawImageFromPath(canvas, rectContainer, getMyLibraryGroupItem().item.getAdvertisementAdviceBag().getAbsolutePath());
			return;
		}
		Rect rect = getDataRect();
		if (NewspapersBaseAdapter.ViewMode.List.equals(viewMode))
			rect = new Rect(rectContainer);
		// The button centres horizontally in the data rect (the whole container in List mode) and
		// vertically on the container.
		int mLeft = (int) (rect.left + rect.width() / 2f);
		int w = downloadIcon.getIntrinsicWidth();
		int h = downloadIcon.getIntrinsicHeight();

		// Grid and GridHorizontal scale the icon to 60%, GridSmall and List to 50%, and other
		// modes keep full size.
		if (NewspapersBaseAdapter.ViewMode.Grid.equals(viewMode) || NewspapersBaseAdapter.ViewMode.GridHorizontal.equals(viewMode)) {
			w *= 0.6f;
			h *= 0.6f;
		} else if (NewspapersBaseAdapter.ViewMode.GridSmall.equals(viewMode) || NewspapersBaseAdapter.ViewMode.List.equals(viewMode)) {
			w *= 0.5f;
			h *= 0.5f;
		}
		int l = (int) (mLeft - w / 2f);
		int t = (int) (rectContainer.centerY() - h / 2f);
		final Rect btnRect = new Rect(l, t, l + w, t + h);

		float dp;
		if (DisplayUtils.isTablet() && viewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand)) {
			dp = DisplayUtils.density * 20.0f;
		} else {
			dp = DisplayUtils.density * 5.0f;
		}
		float padRect = DisplayUtils.density * 2.0f;
		float maxPos = getProgressRect(getDataRect()).top - padRect;
		float margin = btnRect.bottom + dp;
		
		// Moves the button up so its halo, which reaches dp below the button, stays above the
		// progress bar minus 2 dp of padding; a margin of 210 against a maxPos of 200 shifts it up
		// 10 px.
		if (margin >= maxPos) {
			float diff = margin - maxPos;
			btnRect.bottom = (int) (btnRect.bottom - diff);
			btnRect.top = (int) (btnRect.top - diff);
		}

		// The halo radius is half the button width plus dp.
		canvas.drawCircle((float) btnRect.centerX(), (float) btnRect.centerY(), btnRect.width() / 2 + dp, translucentPaint);
		downloadIcon.setBounds(btnRect);
		downloadIcon.draw(canvas);
	}

	@Override
	public final boolean hasExtraOverlay() {
		return getMyLibraryGroupItem().item.isRemovable(false);
	}

	@Override
	public final boolean isSampleEnabled() {
		// Sample mode follows the same condition as the carousel overlay.
		return hasCarouselOverlay();
	}

	private Rect getProgressRect(Rect rectContainer) {
		// Each view mode places the progress bar differently; a mode not listed returns an
		// unchanged copy of the container.
		Rect r = new Rect(rectContainer);
		if (NewspapersBaseAdapter.ViewMode.Grid.equals(viewMode) || NewspapersBaseAdapter.ViewMode.GridSmall.equals(viewMode)) {
			r.bottom = (int) (r.bottom - getTitleHeight() - DisplayUtils.density * 10.0f);
			r.top = (int) (r.bottom - bottomOffset);
			r.left = (int) (r.left + leftPadding * DisplayUtils.density);
			r.right = (int) (r.right - leftPadding * DisplayUtils.density);
		} else if (NewspapersBaseAdapter.ViewMode.Newsstand.equals(viewMode)) {
			r.bottom = (int) (r.bottom - DisplayUtils.density * 25.0f);
			r.top = (int) (r.bottom - bottomOffset);
			r.left = (int) (r.left + DisplayUtils.density * 60.0f);
			r.right = (int) (r.right - DisplayUtils.density * 60.0f);
		} else if (NewspapersBaseAdapter.ViewMode.GridHorizontal.equals(viewMode)) {
			r.bottom = (int) (r.bottom - getTitleHeight() - DisplayUtils.density * 5.0f);
			r.top = (int) (r.bottom - DisplayUtils.density * 10.0f);
			r.left = (int) (r.left + leftPadding * DisplayUtils.density);
			r.right = (int) (r.right - leftPadding * DisplayUtils.density);
		} else if (NewspapersBaseAdapter.ViewMode.List.equals(viewMode)) {
			// List mode measures from the data rect's bottom rather than the container passed in.
			r.bottom = (int) (getDataRect().bottom - DisplayUtils.density * 5.0f);
			r.top = (int) (r.bottom - bottomOffset);
			r.left = (int) (r.left + leftPadding * DisplayUtils.density);
			r.right = (int) (r.right - leftPadding * DisplayUtils.density);
		}
		return r;
	}

	@Override
	public final void drawHeaderOverlay(Canvas canvas, Rect rectContainer) {
		// loadedPageCount is read as a percentage; nothing is drawn at zero.
		int downloadProgress = getMyLibraryGroupItem().item.loadedPageCount.get();
		Rect bopRect = getProgressRect(rectContainer);
		if (downloadProgress > 0) {
			canvas.drawRect(bopRect, lightGreyPaint);
			// The fill scales with progress: a 200 px bar at 25 fills 50 px.
			bopRect.right = (int) (bopRect.left + bopRect.width() * downloadProgress / 100f);
			// Items kept offline fill in black; all others fill in green.
			if(getMyLibraryGroupItem().item.isKeptOffline()) {
				canvas.drawRect(bopRect, blackPaint);
			}else {
				canvas.drawRect(bopRect, greenFillPaint);
			}
		}
	}

	@Override
	public final TextPaint getTitleLayoutPaint(int index) {
		// With either overlay present, the first two lines use the large paint, the third the
		// medium paint, and later lines the small paint.
		if (hasCarouselOverlay() || hasExtraOverlay()) {
			if (index <= 1) return datePaintLarge;
			if (index == 2) return datePaintMedium;
			return datePaintSmall;
		}
		return super.getTitleLayoutPaint(index);
	}
}
