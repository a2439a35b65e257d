/*
 * Shows two slider rows, one for a current page and one for a next page, each with a section
 * label. bind fills both rows through bindRow, which hides the row for a null page, sets its width
 * from the page bitmap bounds and adds edge padding. It then places the labels: right-aligned and
 * cut at the start for preview libraries, left-aligned and cut at the end otherwise. One label may
 * span both rows when the other is hidden. clearItems drops the listeners and row references when
 * the view is detached.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipFile;

public class PageSliderPagesRowPair extends RelativeLayout {

    public final TextView groupName;
    public final TextView groupNameNext;
    public PageSliderPagesRow pagesRow;
    public PageSliderPagesRow pagesRowNext;
    public Page currentItem;
    public Page nextItem;

    public PageSliderPagesRowPair(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.page_slider_pages_row_pair, this);
        groupName = (TextView) findViewById(R.id.txtSliderPageGroupName);
        groupNameNext = (TextView) findViewById(R.id.txtSliderPageGroupNameNext);
        pagesRow = (PageSliderPagesRow) findViewById(R.id.sliderPages);
        pagesRowNext = (PageSliderPagesRow) findViewById(R.id.sliderPagesNext);
    }

    @Override
    public void onDetachedFromWindow() {
        clearItems();
        super.onDetachedFromWindow();
    }

    /**
     * Leaves both row fields null, so bind cannot be used on this pair afterwards.
     */
    public final void clearItems(){
        nextItem = null;
        currentItem = null;
        pagesRow.setOnClickListener(null);
        pagesRowNext.setOnClickListener(null);
        pagesRowNext = null;
        pagesRow = null;
    }

    public final void bind(PageSliderView slider, MyLibraryItem library, ZipFile zipFile, Hashtable<Integer, List<Page>> sections, Page current, Page next, Page pageToShow) {
        currentItem = current;
        nextItem = next;
        // Rows are bound before the labels are sized, because label widths and margins read each
        // row's imageWidth, which bindRow sets.
        bindRow(slider, library, zipFile, sections, current, pagesRow, pageToShow);
        bindRow(slider, library, zipFile, sections, next, pagesRowNext, pageToShow);
        int padding = PressReaderApplication.instance.getResources().getDimensionPixelSize(R.dimen.slider_item_padding);
        LayoutParams paramsGroupName = (LayoutParams) groupName.getLayoutParams();
        LayoutParams paramsGroupNameNext = (LayoutParams) groupNameNext.getLayoutParams();
        groupName.setMaxWidth(pagesRow.getImageWidth());
        groupNameNext.setMaxWidth(pagesRowNext.getImageWidth());
        if (library.isPreview()) {
            groupName.setEllipsize(TextUtils.TruncateAt.START);
            groupNameNext.setEllipsize(TextUtils.TruncateAt.START);
            paramsGroupNameNext.addRule(ALIGN_PARENT_RIGHT);
            paramsGroupName.addRule(ALIGN_PARENT_RIGHT);
            paramsGroupName.rightMargin = pagesRow.getImageWidth();
        } else {
            groupName.setEllipsize(TextUtils.TruncateAt.END);
            groupNameNext.setEllipsize(TextUtils.TruncateAt.END);
            paramsGroupName.leftMargin = padding;
            paramsGroupNameNext.leftMargin = pagesRow.getImageWidth() + padding;
        }
        bindGroupName(current, groupName);
        bindGroupName(next, groupNameNext);

        // When both rows show, one label may take their combined width, so rows of 120 and 130
        // give 250. In preview the next label widens when the first is hidden; otherwise the first
        // widens when the next is hidden.
        if (pagesRowNext.getVisibility() == View.VISIBLE) {
            int groupNameWidth = pagesRow.getImageWidth() + pagesRowNext.getImageWidth();
            if (library.isPreview()) {
                if (groupName.getVisibility() != View.VISIBLE) {
                    groupNameNext.setMaxWidth(groupNameWidth);
                }
            } else {
                if (groupNameNext.getVisibility() != View.VISIBLE) {
                    groupName.setMaxWidth(groupNameWidth);
                }
            }
        }
        else{
            // With only one row in preview, the label's right margin is 0 when the current page
            // number equals the article count, else the item padding.
            if(library.isPreview() && current.pageNumber == library.getArticleCount()){
                paramsGroupName.rightMargin = 0;
            }
            else if(library.isPreview()){
                paramsGroupName.rightMargin = padding;
            }
        }
    }

    private static void bindRow(PageSliderView slider, MyLibraryItem libraryItem, ZipFile zipFile, Hashtable<Integer, List<Page>> sections, Page pageItem, PageSliderPagesRow row, Page currentItem) {
        if (pageItem == null) {
            row.setVisibility(GONE);
            return;
        }
        // Stores the references that setPreviewActive later needs to render the thumbnail.
        row.pageItem = pageItem;
        row.slider = slider;
        row.library = libraryItem;
        row.zipFile = zipFile;

        row.pageRange = PageSliderView.getSectionRange(sections, pageItem);
        int padLeft = 0;
        int padRight = 0;
        // In reversed issues the page number sits at the right with right text padding; otherwise
        // it sits at the left with left padding.
        if (pageItem.issue.reversed) {
            row.pageNumber.setGravity(Gravity.RIGHT);
            padRight = PressReaderApplication.instance.getResources().getDimensionPixelSize(R.dimen.slider_item_padding_text);
        } else {
            row.pageNumber.setGravity(Gravity.LEFT);
            padLeft = PressReaderApplication.instance.getResources().getDimensionPixelSize(R.dimen.slider_item_padding_text);
        }
        row.pageNumber.setPadding(padLeft, row.pageNumber.getPaddingTop(), padRight, row.pageNumber.getPaddingBottom());

        // Row width follows the decoded bounds width of the page image at the row's image height.
        int pageWidth = PageBitmapLoader.createBoundsOptions(libraryItem, row.pageItem.pageNumber, row.imageHeight).outWidth;
        row.imageWidth = pageWidth;
        row.root.getLayoutParams().width = row.imageWidth;

        // First, last and left-hand pages get the item padding plus an extra trailing
        // padLastPageCount. That extra is the padding for page 1 of a preview library or for the
        // last page otherwise. Example: image width 100 and padding 8 on a last page outside
        // preview give a root width of 116.
        if (pageItem.isFirstPage() || pageItem.isLastPage() || row.pageItem.isLeftHandPage()) {
            int padding = PressReaderApplication.instance.getResources().getDimensionPixelSize(R.dimen.slider_item_padding);

            final int padLastPageCount = ((libraryItem.isPreview()) ? (pageItem.pageNumber == 1) : pageItem.isLastPage()) ? padding : 0;

            row.root.getLayoutParams().width = row.imageWidth + padding + padLastPageCount;

            // An odd page equal to the article count gets no leading padding, only the trailing
            // amount.
            if (pageItem.pageNumber == libraryItem.getArticleCount() && pageItem.pageNumber % 2 == 1) {
                PageSliderPagesRow.applyPadding(row.pageNumber, 0, padLastPageCount);
                PageSliderPagesRow.applyPadding(row.imagesLayout, 0, padLastPageCount);
            } else {
                PageSliderPagesRow.applyPadding(row.pageNumber, padding, padLastPageCount);
                PageSliderPagesRow.applyPadding(row.imagesLayout, padding, padLastPageCount);
            }

            // The marker is indented by the padding when this page starts a section.
            if (pageItem.previousPage() == null || !pageItem.sectionName.equals(pageItem.previousPage().sectionName)) {
                ((LinearLayout.LayoutParams) row.currentMarker.getLayoutParams()).leftMargin = padding;
            }

            if (padLastPageCount != 0) {
                ((LinearLayout.LayoutParams) row.currentMarker.getLayoutParams()).rightMargin = padLastPageCount;
            }
        }

        row.pageNumber.setText(pageItem.pageName);
        row.updateCurrentMarker(currentItem);
    }

    /**
     * Hides the label with INVISIBLE, keeping its space, for a null page or when the section name
     * is only the page number.
     */
    private static void bindGroupName(Page page, TextView textView){
        if (page == null || String.valueOf(page.pageNumber).equals(page.sectionName)) {
            textView.setVisibility(INVISIBLE);
            return;
        }
        String pageName = page.sectionName;

        // In reversed issues, any right-to-left character in the section name switches truncation
        // to the end; the scan stops at the first such character.
        if (page.issue.reversed) {
            String textToCheck = pageName;
            for (int charCount = 0; charCount < textToCheck.length(); charCount++) {
                boolean rtlLang = true;
                switch (Character.getDirectionality(textToCheck.charAt(charCount))) {
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        break;
                    default:
                        rtlLang = false;
                        break;
                }

                if (rtlLang) {
                    break;
                }
            }
        }

        textView.setText(pageName);
        boolean hideGroupName;
        Page adjacentPage;
        // Label only the first page of a section run, reading order chosen by reversed.
        if (page.issue.reversed) {
            adjacentPage = page.nextPage();
        } else {
            adjacentPage = page.previousPage();
        }
        // A page with no neighbour in that direction keeps its label visible.
        hideGroupName = adjacentPage != null && adjacentPage.sectionName.equals(page.sectionName);

        textView.setVisibility(hideGroupName ? INVISIBLE : VISIBLE);
    }
}
