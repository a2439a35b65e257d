/*
 * Binds one catalog issue's thumbnail request into a local-store item view. It picks the title,
 * the date line and the list-mode text parts, then passes them to the inherited bind. The request
 * is kept as itemData, and the free, favorite and overlay overrides read the issue back from it,
 * so they depend on bindItem having supplied an IssueThumbnailRequest.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.ImageRequest;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.IssueThumbnailRequest;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter.ViewMode;

import java.text.SimpleDateFormat;

public class LocalStoreNewspaperView extends NewspaperItemView {

	public LocalStoreNewspaperView(final Context context,
	        final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Rect getDataRect() {
		// increase right boundary
		final Rect rect = super.getDataRect();
		// Outside list mode a shown supplement sits beside the cover, so the data area's right
		// edge grows by supplementWidth.
		if (showSupplement && !viewMode.equals(ViewMode.List)) {
			rect.right += supplementWidth;
		}
		return rect;
	}

	@Override
	public final void onLoadImage(final ImageLoaderManager manager, final ImageRequest request) {
		manager
		        .loadIssueThumbnail(this,
		                (IssueThumbnailRequest) request);
	}

	public final void bindItem(final int currentValue,
	        final int i, ImageLoaderManager imageLoaderManager,
	        Publication selected, final IssueThumbnailRequest request,
	        final boolean selectionEnabled, final ViewMode viewMode,
	        final NewspaperFilter filter) {

		final Publication issue = request.issue;

		issueId = issue.catalogId;
		setSmartEnabled(true);

		setSmartVisible(issue.smartEnabled);

		SimpleDateFormat dateFormat = null;

		String secondary = null;
		String title = issue.title;
		// This only applies when a publication is selected. If it is the same publication at a
		// date other than its latest issue, the title is blanked. Otherwise an issue with a parent
		// shows its supplement name. With no selection the issue title stays.
		if (selected != null) {
			if (selected.catalogId.equals(issue.catalogId)
			        && ((request.date != null)
			                && !request.date.equals(selected.getLatestIssueDate()))) {

				title = "";
			}
			else if (issue.hasParent()) {
				title = issue.supplementName;
			}
		}

		// Scheduled publications show a day date, short in the small grid and long elsewhere;
		// unscheduled ones show only month and year.
		if (Publication.isSchedule(issue.schedule)) {
			if (viewMode.equals(ViewMode.GridSmall)) {
				dateFormat = dateFormatShort;
			}
			else {
				dateFormat = dateFormatLong;
			}
		}
		else {
			dateFormat = dateFormatMonthYear;
		}

		setDateFormatCurrent(dateFormat);

		// Falls back to a single space when there is no date or the issue is blocked.
		secondary = (request.date != null)
				&& !request.issue.isBlocked ? dateFormat.format(request.date) : " ";

		TextParts textParts = null;
		// Text parts are built only in list mode with a filter. displayOrder picks the singular
		// string when it is 1 and the plural one above 1. Country and language appear only when
		// the filter has none or a different one.
		if ((filter != null) && viewMode.equals(ViewMode.List)) {
			textParts = new TextParts();
			if (request.issue.displayOrder > 0) {
				if (request.issue.displayOrder == 1) {
					textParts.primaryText = PressReaderApplication.instance.getString(
					        R.string.suppliment_count_one,
					        request.issue.displayOrder);
				}
				else {
					textParts.primaryText = PressReaderApplication.instance.getString(
					        R.string.suppliment_count_huge,
					        request.issue.displayOrder);
				}
			}
			if (request.issue.primaryCategory != null) {
				if ((filter.country == null)
				        || !filter.country.isoCode
				                .equals(request.issue.primaryCategory.isoCode)) {
					textParts.secondaryText = request.issue.primaryCategory.name;
				}
			}
			if (request.issue.language != null) {
				if ((filter.language == null)
				        || !filter.language.isoCode
				                .equals(request.issue.language.isoCode)) {
					textParts.dateLabel = request.issue.language.displayName;
				}
			}
			// A count line replaces the date text by setting the secondary text to empty.
			if (!TextUtils.isEmpty(textParts.primaryText)) {
				secondary = "";
			}
		}

		bind(currentValue, i, imageLoaderManager, request,
		        selectionEnabled, viewMode, title, secondary, issue.displayOrder, textParts);
	}

	@Override
	public boolean isShowFreeIcon() {
		return super.isShowFreeIcon()
		        && ((IssueThumbnailRequest) itemData).issue.free && PressReaderApplication.instance.getAppConfig().isFreeBannerSupported();
	}

	@Override
	public boolean isShowFavoriteIcon() {
		return super.isShowFavoriteIcon()
		        && ((IssueThumbnailRequest) itemData).issue.favorite;
	}

	@Override
	public void drawOverlay(final Canvas canvas, final Rect bitmapRect) {
		// Hidden issues get the tint paint drawn over their cover rectangle.
		if (!((IssueThumbnailRequest) itemData).issue.visible) {
			canvas.drawRect(bitmapRect, tintPaint);
		}
	}
}
