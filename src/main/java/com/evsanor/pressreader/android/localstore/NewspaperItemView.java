/*
 * Draws one newspaper issue as a custom View: the cover bitmap or a faint loader logo, a shadow, a
 * title band with title and date text, corner ribbons, lock, favorite and smart icons, a
 * supplement indicator, and the state of a download-progress child view. A caller optionally calls
 * bindProgress, then bind with sizes, an ImageRequest and texts. bind builds the text layouts,
 * sizes the view and the progress child, and calls loadImage, which uses the shared LruCache or
 * hands off to the subclass's onLoadImage; that result comes back through setImageBitmap. onDraw
 * takes one path for List mode and delegates every other mode to drawItem, then updates the
 * progress view from the library item. All paints and drawables are static, so every instance
 * shares them and their bounds are set again right before each draw.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.downloading.AdDownloader;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.ImageRequest;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.ScaleMode;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.xmlmodel.IssueEntry;
import com.evsanor.pressreader.android.localstore.NewspaperDownloadProgress.State;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter.ViewMode;
import com.evsanor.pressreader.android.mylibrary.LibraryGroupItem;
import com.evsanor.pressreader.android.view.CarouselView;
import com.evsanor.pressreader.android.view.ImageTarget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Abstract base for issue tiles: a subclass must supply onLoadImage and can override the overlay
 * and flag hooks at the bottom, which default to drawing nothing and to false, except
 * isSampleEnabled which defaults to true.
 */
public abstract class NewspaperItemView extends View implements LibraryItemHost, CarouselView.CarouselItem, ImageTarget {

    /**
     * Optional extra strings for the title row. bind reads them in the order primary, secondary,
     * dateLabel, countLabel, tertiary, and on phones it blanks secondaryText, dateLabel and
     * countLabel on the object it is given.
     */
    public static final class TextParts {
        public String primaryText;
        public String secondaryText;
        public String tertiaryText;
        public String dateLabel;
        public String countLabel;
    }

    /**
     * Pixel sizes are fixed once from the screen density when the class loads. The vertical and
     * horizontal paddings shrink to 75% on phones; for example, density 2 on a phone gives 10 * 2
     * * 0.75 = 15 px.
     */
    protected static final int leftPadding = (int) (8 * DisplayUtils.density);
    protected static final int verticalPadding = (int) (10 * DisplayUtils.density * (DisplayUtils.isTablet() ? 1 : 0.75f));
    protected static final int horizontalPadding = (int) (10 * DisplayUtils.density * (DisplayUtils.isTablet() ? 1 : 0.75f));
    protected static final float titleSpacing = 3 * DisplayUtils.density;
    /**
     * Filled once in the static block from the supplement clip drawable's own padding, and used to
     * size the clip and to place its number text.
     */
    protected static final Rect clipPadding = new Rect();
    private static final int supplementLeftMargin = (int) (6 * DisplayUtils.density);
    private static final int supplementTopMargin = (int) (3 * DisplayUtils.density);
    private static final int supplementBottomMargin = (int) (3 * DisplayUtils.density);
    private static final int separatorHeight = (int) (DisplayUtils.density);
    private static final int separatorGap = (int) (7 * DisplayUtils.density);
    /**
     * Height of the band above the title in Newsstand mode that holds the supplement count text
     * and its arrow.
     */
    private static final int supplementAreaHeight = (int) (100 * DisplayUtils.density);
    private static final int supplementTextOffset = (int) (40 * DisplayUtils.density);
    private static final int arrowGap = (int) (14 * DisplayUtils.density);
    protected static final int iconMargin = (int) (10 * DisplayUtils.density);
    protected static final float bottomOffset = 8 * DisplayUtils.density;
    protected static final float clipOffset = 5 * DisplayUtils.density;
    protected static final float largeOffset = 20 * DisplayUtils.density;
    /**
     * Extra width added to the view when supplements are shown. drawItem splits it into six
     * strips, one per shadowPaints entry, each supplementWidth / 6 px wide using integer division;
     * density 2 gives 12 / 6 = 2 px per strip.
     */
    public static final int supplementWidth = (int) (6 * DisplayUtils.density);

    private static final LibraryGroupItem emptyMyLibraryItem = new LibraryGroupItem(new MyLibraryItem());

    /**
     * Each drawable is mutated so its state is separate from other users of the same resource.
     * Because it is static, though, every view shares its bounds, so code calls setBounds right
     * before each draw.
     */
    protected static final Drawable lockIcon = PressReaderApplication.instance.getResources().getDrawable(R.drawable.i_e_lock).mutate();
    protected static final Drawable issueShadow = PressReaderApplication.instance.getResources().getDrawable(R.drawable.issue_shadow).mutate();

    protected static final Drawable carouselShadow = PressReaderApplication.instance.getResources().getDrawable(R.drawable.carousel_shadow).mutate();

    protected static final Drawable shadowLarge = PressReaderApplication.instance.getResources().getDrawable(R.drawable.shadow2).mutate();

    protected static final Drawable newsstandBase = PressReaderApplication.instance.getResources().getDrawable(R.drawable.newsstand_base).mutate();
    protected static final Drawable newsstandGradient = PressReaderApplication.instance.getResources().getDrawable(R.drawable.newsstand_gradient).mutate();
    protected static final Drawable newsstandShadow = PressReaderApplication.instance.getResources().getDrawable(R.drawable.newsstand_shadow).mutate();
    /**
     * Base height of the title band: 52 dp on tablets and 38 dp on phones. getTitleHeight adds the
     * height of extra title lines on top of it.
     */
    protected static final float defaultTitleHeight = (DisplayUtils.isTablet() ? 52 : 38) * DisplayUtils.density;
    protected static final float newsstandTitleHeight = 64 * DisplayUtils.density;
    protected static final float newsstandGradientHeight = 40 * DisplayUtils.density;
    protected static final Drawable favoriteIcon;
    protected static final Drawable freeRibbon;
    private static final Drawable loaderLogo;
    protected static final Drawable newRibbon;
    protected static final Drawable freeRibbonCut;
    protected static final Drawable newRibbonCut;
    protected static final Drawable supplementClip;
    protected static final Paint splitterPaint;
    protected static final Paint titleBackgroundPaint;
    protected static final Paint tintPaint;
    protected static final TextPaint titlePaint;
    protected static final TextPaint titleRegularPaint;
    protected static final TextPaint datePaint;
    protected static final Paint greenPaint;
    protected static final Paint freeLabelPaint;
    protected static final TextPaint ribbonPaint;
    protected static final TextPaint listDatePaint;
    protected static final TextPaint listGreyPaint;
    protected static final Paint ribbonBoundsPaint;
    /**
     * Ribbon text paints already shrunk to fit, keyed by view mode plus ribbon text, so
     * drawRibbon's shrink loop runs once per key across all views. The initial capacity of 2 is
     * only a hint; the map grows as needed.
     */
    protected static final HashMap<String, TextPaint> textPaintCache = new LinkedHashMap<String, TextPaint>(2);
    /**
     * Height of one title line, taken from text bounds in the static block. getTitleTextHeight
     * uses it instead of the layout height whenever the title fits on one line.
     */
    protected static final float titleLineHeight;

    protected static final TextPaint titlePaintLarge;
    protected static final TextPaint titlePaintMedium;
    protected static final TextPaint titlePaintSmall;
    protected static final TextPaint datePaintLarge;
    protected static final TextPaint datePaintMedium;
    protected static final TextPaint datePaintSmall;

    private static final Drawable arrowDarkIcon;
    private static final Drawable arrowRightIcon;
    private static final Paint backgroundPaint;
    private static final Paint separatorDarkPaint;
    private static final Paint splitterPaint1;
    private static final Paint splitterPaint2;
    private static final Paint darkPaint;
    private static final Paint supplementPaint;
    private static final TextPaint supplementTextPaint;
    /**
     * Two rows of three fill paints, drawn in drawItem as the stepped strips to the right of the
     * cover when supplements are shown.
     */
    private static final Paint[][] shadowPaints;

    protected static final Drawable selectedBackground;
    protected static final Drawable downloadIcon;
    protected static final Drawable plasticBagIcon;
    protected static final Drawable smartLabel;
    protected static final Drawable smartLabelGray;

    protected static final Paint translucentPaint;
    protected static final Paint greenFillPaint;
    protected static final Paint blackPaint;
    protected static final Paint lightGreyPaint;
    private static final Paint supplementBackgroundPaint;

    /**
     * Optional progress view that setBitmapInternal hides once a bitmap arrives; it is set only
     * when bindProgress is asked to use a private progress view.
     */
    protected View progressBar;
    protected Bitmap image;
    protected int imageWidth;
    protected int imageHeight;

    /**
     * Set by setShadow through getDrawablePadding. getDataRect offsets the cover by it, and bind
     * adds it to the view's layout size.
     */
    protected Rect contentPadding;
    /**
     * Raw padding of the shadow drawable; drawItem grows the cover rect by it to get the shadow
     * bounds.
     */
    protected final Rect shadowPadding = new Rect();
    protected Drawable shadow;
    protected Drawable background;

    /**
     * Set by bind and read by nearly every drawing method. onDraw returns before using it while
     * itemData is null, and itemData is also set in bind.
     */
    protected NewspapersBaseAdapter.ViewMode viewMode;
    protected boolean newsstand;

    protected boolean clearBackground;

    protected boolean showSupplement;

    private boolean showFreeIcon = true;
    private boolean showFavoriteIcon;

    private NewspaperDownloadProgress downloadProgress;

    private boolean carousel;

    // cached
    protected StaticLayout titleLayout;
    /**
     * Smallest nonzero glyph height in the Newsstand supplement text, computed in bind. It sets
     * the height of the arrow drawn after that text.
     */
    private int supplementTextHeight;
    /**
     * Single-line layouts for the date and the text parts. List mode draws them all side by side;
     * the grid modes draw only the first.
     */
    protected TitleLayoutList titleLayouts;
    protected String supplementText;
    protected String titleText;
    protected String dateText;
    /**
     * Issue id checked against the app config by drawSampleRibbon.
     */
    protected String issueId;

    /**
     * Bounds of the title layout's last line, filled at the end of bind.
     */
    protected final Rect lastLineBounds = new Rect();
    /**
     * Text bounds of the upper-cased "new" and "free" ribbon strings, measured in bind with
     * ribbonBoundsPaint.
     */
    protected final Rect newRibbonBounds = new Rect();
    protected final Rect freeRibbonBounds = new Rect();
    /**
     * Text bounds of supplementText, set in bind. They size the supplement clip and position the
     * Newsstand supplement text.
     */
    protected final Rect supplementBounds = new Rect();

    /**
     * Each view owns its own formatters. setDateFormatCurrent chooses which one, if any,
     * setBitmapInternal uses to rewrite the date.
     */
    protected final SimpleDateFormat dateFormatLong = new SimpleDateFormat(getContext().getString(R.string.date_format_1), Locale.getDefault());
    protected final SimpleDateFormat dateFormatShort = new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
    protected final SimpleDateFormat dateFormatMonthYear = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    /**
     * When null, setBitmapInternal never rewrites the date text.
     */
    private SimpleDateFormat dateFormat;
    private boolean lastInRow;
    private boolean smartVisible;
    private boolean smartEnabled;
    private boolean inCloud;
    private LibraryGroupItem myLibraryGroupItem;
    /**
     * Optional cache shared between views, keyed by itemData.buildQuery(). loadImage reads from it
     * and setBitmapInternal writes to it.
     */
    protected android.support.v4.util.LruCache<String, Bitmap> imageCache;
    /**
     * The request passed to bind. It is the cache key source, and its width and scaleMode drive
     * cover layout.
     */
    protected ImageRequest itemData;

    /**
     * Looks up the download progress child in root and shows it; with usePrivateProgress it also
     * takes the progress view. Call it before bind, because bind reserves 44 dp of title width and
     * places the progress view only when downloadProgress is already set.
     */
    public final void bindProgress(View root, boolean usePrivateProgress) {
        downloadProgress = (NewspaperDownloadProgress) root.findViewById(R.id.downloadProgress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.VISIBLE);
        }

        if (usePrivateProgress) {
            progressBar = root.findViewById(R.id.progress);
        }

    }

    static {
        // Favorite and ribbon drawables get their intrinsic bounds once at the origin. drawRibbon
        // depends on this, since it moves the canvas and draws them without setting bounds.
        favoriteIcon = PressReaderApplication.instance.getResources().getDrawable(R.drawable.i_favorite).mutate();
        favoriteIcon.setBounds(0, 0, favoriteIcon.getIntrinsicWidth(), favoriteIcon.getIntrinsicHeight());
        freeRibbon = PressReaderApplication.instance.getResources().getDrawable(R.drawable.ribbon_free).mutate();

        freeRibbon.setBounds(0, 0, freeRibbon.getIntrinsicWidth(), freeRibbon.getIntrinsicHeight());
        loaderLogo = PressReaderApplication.instance.getResources().getDrawable(R.drawable.logo_loader).mutate();
        // The loader logo is drawn at alpha 38 out of 255, about 15% opacity, wherever no cover
        // bitmap is loaded yet.
        loaderLogo.setAlpha(38);

        newRibbon = PressReaderApplication.instance.getResources().getDrawable(R.drawable.ribbon_new).mutate();
        newRibbon.setBounds(0, 0, newRibbon.getIntrinsicWidth(), newRibbon.getIntrinsicHeight());

        freeRibbonCut = PressReaderApplication.instance.getResources().getDrawable(R.drawable.ribbon_free_cut).mutate();
        freeRibbonCut.setBounds(0, 0, freeRibbonCut.getIntrinsicWidth(), freeRibbonCut.getIntrinsicHeight());
        newRibbonCut = PressReaderApplication.instance.getResources().getDrawable(R.drawable.ribbon_new_cut).mutate();
        newRibbonCut.setBounds(0, 0, newRibbonCut.getIntrinsicWidth(), newRibbonCut.getIntrinsicHeight());

        supplementClip = PressReaderApplication.instance.getResources().getDrawable(R.drawable.supplements_clip).mutate();
        // Copies the clip drawable's padding into the shared clipPadding rect.
        supplementClip.getPadding(clipPadding);
        {
            splitterPaint = new Paint();
            splitterPaint.setAntiAlias(true);
            splitterPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.menu_item_splitter));
            splitterPaint.setStyle(Paint.Style.FILL);
        }
        {
            titleBackgroundPaint = new TextPaint();
            titleBackgroundPaint.setAntiAlias(true);
            titleBackgroundPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.newspaper_item_view_title_bg));
            titleBackgroundPaint.setStyle(Paint.Style.FILL);
        }

        {
            tintPaint = new Paint();
            tintPaint.setAntiAlias(true);
            tintPaint.setStyle(Paint.Style.FILL);
            tintPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.newspaper_item_tint));
        }

        // List title and date sizes in sp: 14 and 13 on tablets, 11 and 10 on phones.
        int listTextSize = DisplayUtils.isTablet() ? 14 : 11;
        int listDateSize = DisplayUtils.isTablet() ? 13 : 10;

        {
            titlePaint = new TextPaint();
            titlePaint.setAntiAlias(true);
            titlePaint.setColor(Color.WHITE);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, listTextSize,
                    PressReaderApplication.instance.getResources().getDisplayMetrics()));
            // Copied from titlePaint before switching to the plain typeface; bind uses it for
            // carousel titles.
            titleRegularPaint = new TextPaint(titlePaint);
            titleRegularPaint.setTypeface(Typeface.DEFAULT);
        }

        {
            datePaint = new TextPaint();
            datePaint.setAntiAlias(true);
            datePaint.setColor(Color.parseColor("#CDC7C7"));
            datePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, listDateSize,
                    PressReaderApplication.instance.getResources().getDisplayMetrics()));
        }

        {
            greenPaint = new TextPaint();
            greenPaint.setAntiAlias(true);
            greenPaint.setStyle(Paint.Style.FILL);
            greenPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.pressreader_main_green));
        }

        {
            freeLabelPaint = new TextPaint();
            freeLabelPaint.setAntiAlias(true);
            freeLabelPaint.setStyle(Paint.Style.FILL);
            freeLabelPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.label_free_background));
        }

        // Size in sp shared by listDatePaint, listGreyPaint, ribbonBoundsPaint and
        // supplementPaint: 16 on tablets, 12 on phones.
        int largeTextSize = DisplayUtils.isTablet() ? 16 : 12;

        {
            ribbonPaint = new TextPaint();
            ribbonPaint.setAntiAlias(true);
            ribbonPaint.setColor(Color.WHITE);
            ribbonPaint.setTypeface(Typeface.DEFAULT_BOLD);
            ribbonPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                    PressReaderApplication.instance.getResources().getDisplayMetrics()));
            ribbonPaint.setTextAlign(Paint.Align.CENTER);
        }
        {
            // Derived from datePaint, so it keeps that color. listGreyPaint then changes only the
            // color, and ribbonBoundsPaint, which is white, is used only to measure ribbon text in
            // bind.
            listDatePaint = new TextPaint(datePaint);
            listDatePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, largeTextSize,
                    PressReaderApplication.instance.getResources().getDisplayMetrics()));
        }
        {
            listGreyPaint = new TextPaint(listDatePaint);
            listGreyPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.grey_dark));
        }
        {
            ribbonBoundsPaint = new TextPaint(listDatePaint);
            ribbonBoundsPaint.setColor(Color.WHITE);
        }

        final Rect rect = new Rect();
        // Measures a fixed sample string with titlePaint; the height of its bounds becomes
        // titleLineHeight.
        titlePaint.getTextBounds("WjqLDM", 0, "WjqLDM".length(), rect);
        titleLineHeight = rect.height();

        datePaint.getTextBounds("WjqLDM", 0, "WjqLDM".length(), rect);

        // Three list title sizes, 21, 17 and 14 sp, used by getTitleLayoutPaint for titles of one,
        // two, and three or more lines.
        final float[] sizes = {TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21,
                PressReaderApplication.instance.getResources().getDisplayMetrics()),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, PressReaderApplication.instance
                        .getResources().getDisplayMetrics()),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, PressReaderApplication.instance
                        .getResources().getDisplayMetrics())};

        {
            titlePaintLarge = new TextPaint(titlePaint);
            titlePaintLarge.setTypeface(Typeface.DEFAULT);
            titlePaintLarge.setTextSize(sizes[0]);
        }
        {
            titlePaintMedium = new TextPaint(titlePaintLarge);
            titlePaintMedium.setTextSize(sizes[1]);
        }
        {
            titlePaintSmall = new TextPaint(titlePaintLarge);
            titlePaintSmall.setTextSize(sizes[2]);
        }
        {
            // Starts from titlePaintLarge, so it has the plain typeface, then takes the date
            // color; the medium and small variants only change the size.
            datePaintLarge = new TextPaint(titlePaintLarge);
            datePaintLarge.setColor(Color.parseColor("#CDC7C7"));
            datePaintLarge.setTextSize(sizes[0]);
        }
        {
            datePaintMedium = new TextPaint(datePaintLarge);
            datePaintMedium.setTextSize(sizes[1]);
        }
        {
            datePaintSmall = new TextPaint(datePaintLarge);
            datePaintSmall.setTextSize(sizes[2]);
        }

        arrowDarkIcon = PressReaderApplication.instance.getResources().getDrawable(R.drawable.i_arrow_right_dark).mutate();
        arrowRightIcon = PressReaderApplication.instance.getResources().getDrawable(R.drawable.i_lc_arrow_right).mutate();


        {
            backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.pressreader_main_background));
            backgroundPaint.setStyle(Paint.Style.FILL);
        }
        {
            separatorDarkPaint = new Paint();
            separatorDarkPaint.setAntiAlias(true);
            separatorDarkPaint.setColor(Color.parseColor("#3C3C3C"));
            separatorDarkPaint.setStyle(Paint.Style.FILL);
        }


        {
            splitterPaint1 = new Paint();
            splitterPaint1.setAntiAlias(true);
            splitterPaint1.setColor(PressReaderApplication.instance.getResources().getColor(R.color.list_splitter_1));
            splitterPaint1.setStyle(Paint.Style.FILL);
        }
        {
            splitterPaint2 = new Paint();
            splitterPaint2.setAntiAlias(true);
            splitterPaint2.setColor(PressReaderApplication.instance.getResources().getColor(R.color.list_splitter_2));
            splitterPaint2.setStyle(Paint.Style.FILL);
        }
        {
            darkPaint = new Paint();
            darkPaint.setAntiAlias(true);
            darkPaint.setColor(Color.parseColor("#2C2C2C"));
            darkPaint.setStyle(Paint.Style.FILL);
        }
        {
            supplementPaint = new TextPaint();
            supplementPaint.setAntiAlias(true);
            supplementPaint.setColor(Color.parseColor("#444444"));
            supplementPaint.setTypeface(Typeface.DEFAULT_BOLD);
            supplementPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, largeTextSize,
                    PressReaderApplication.instance.getResources().getDisplayMetrics()));
        }
        {
            supplementTextPaint = new TextPaint();
            supplementTextPaint.setAntiAlias(true);
            supplementTextPaint.setColor(Color.parseColor("#e0e0e0"));
            // The Newsstand supplement text is 27 sp on tablets whose DisplayUtils.screenSize is
            // below 3, and 29 sp otherwise.
            if (DisplayUtils.isTablet() && DisplayUtils.screenSize < 3) {
                supplementTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 27,
                        PressReaderApplication.instance.getResources().getDisplayMetrics()));
            } else {
                supplementTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 29,
                        PressReaderApplication.instance.getResources().getDisplayMetrics()));
            }
        }

        // Fills the 2x3 grid so that shadowPaints[i][j] gets colors[i][j].
        shadowPaints = new Paint[2][3];
        final int[][] colors = {{Color.parseColor("#888888"), Color.parseColor("#B7B7B7"), Color.parseColor("#CBCBCB")}, {Color.parseColor("#787878"), Color.parseColor("#9E9E9E"), Color.parseColor("#B3B3B3")}};
        for (int i = 0; i < shadowPaints.length; i++) {
            for (int j = 0; j < shadowPaints[i].length; j++) {
                shadowPaints[i][j] = new Paint();
                shadowPaints[i][j].setAntiAlias(true);
                shadowPaints[i][j].setStyle(Paint.Style.FILL);
                shadowPaints[i][j].setColor(colors[i][j]);
            }
        }

        selectedBackground = PressReaderApplication.instance.getResources().getDrawable(R.drawable.bg_mylibitem_selected).mutate();
        downloadIcon = PressReaderApplication.instance.getResources().getDrawable(R.drawable.i_downloadbutton).mutate();

        plasticBagIcon = PressReaderApplication.instance.getResources().getDrawable(R.drawable.plasticbag).mutate();
        smartLabel = PressReaderApplication.instance.getResources().getDrawable(R.drawable.i_label_smart).mutate();
        smartLabelGray = PressReaderApplication.instance.getResources().getDrawable(R.drawable.i_label_smart_gray).mutate();

        smartLabel.setBounds(0, 0, smartLabel.getIntrinsicWidth(), smartLabel.getIntrinsicHeight());
        smartLabelGray.setBounds(0, 0, smartLabelGray.getIntrinsicWidth(), smartLabelGray.getIntrinsicHeight());

        {
            greenFillPaint = new Paint();
            greenFillPaint.setAntiAlias(true);
            greenFillPaint.setStyle(Paint.Style.FILL);
            greenFillPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.pressreader_main_green));
        }
        {
            blackPaint = new Paint();
            blackPaint.setAntiAlias(true);
            blackPaint.setStyle(Paint.Style.FILL);
            blackPaint.setColor(Color.parseColor("#000000"));
        }

        {
            lightGreyPaint = new Paint();
            lightGreyPaint.setAntiAlias(true);
            lightGreyPaint.setStyle(Paint.Style.FILL);
            lightGreyPaint.setColor(Color.parseColor("#AAD4D4D4"));
        }

        {
            translucentPaint = new Paint();
            translucentPaint.setAntiAlias(true);
            translucentPaint.setStyle(Paint.Style.FILL);
            translucentPaint.setColor(Color.parseColor("#99000000"));
        }
        {
            supplementBackgroundPaint = new Paint();
            supplementBackgroundPaint.setAntiAlias(true);
            supplementBackgroundPaint.setStyle(Paint.Style.FILL);
            supplementBackgroundPaint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.newspaper_supplement_bg));
        }
    }


    /**
     * Sets the default issue shadow first so that contentPadding exists before any bind, then uses
     * the theme's selectable background. Optional theme fonts are set on the static titlePaint and
     * datePaint, so the most recently built view's theme decides the font for every instance.
     */
    public NewspaperItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShadow(R.drawable.issue_shadow);
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        setBackgroundResource(outValue.resourceId);

        if (theme.resolveAttribute(R.attr.i_newpaperitem_title, outValue, true)) {
            final Typeface typeFace = ResourcesCompat.getFont(getContext(), outValue.resourceId);
            titlePaint.setTypeface(typeFace);

        }
        if (theme.resolveAttribute(R.attr.i_newpaperitem_date, outValue, true)) {
            final Typeface typeFace = ResourcesCompat.getFont(getContext(), outValue.resourceId);
            datePaint.setTypeface(typeFace);
        }
    }

    public void setShowFreeIcon(boolean showFreeIcon) {
        this.showFreeIcon = showFreeIcon;
    }

    public void setShowFavoriteIcon(boolean showFavoriteIcon) {
        this.showFavoriteIcon = showFavoriteIcon;
    }

    public void setCarousel(boolean carousel) {
        this.carousel = carousel;
    }

    public boolean isShowFreeIcon() {
        return showFreeIcon;
    }

    public boolean isShowFavoriteIcon() {
        return showFavoriteIcon;
    }

    public NewspaperDownloadProgress getDownloadProgress() {
        return downloadProgress;
    }

    public void setSmartEnabled(boolean smartEnabled) {
        this.smartEnabled = smartEnabled;
    }

    public void setSmartVisible(boolean smartVisible) {
        this.smartVisible = smartVisible;
    }

    public void setIsLastItemInRow(boolean lastItemInRow) {
        this.lastInRow = lastItemInRow;
    }

    /**
     * Takes a drawable's padding and raises left and right to at least horizontalPadding and top
     * to at least verticalPadding; bottom stays as the drawable gives it. For example, a left
     * padding of 4 with horizontalPadding 15 becomes 15.
     */
    public static Rect getDrawablePadding(Drawable drawable) {
        final Rect padding = new Rect();
        drawable.getPadding(padding);
        padding.left = Math.max(horizontalPadding, padding.left);
        padding.right = Math.max(horizontalPadding, padding.right);
        padding.top = Math.max(verticalPadding, padding.top);
        return padding;
    }

    /**
     * Returns only content rect
     */
    protected Rect getDataRect() {
        // Returns a new Rect on each call, placed at the content padding and sized by the width
        // and height from bind, so callers may change it freely.
        final Rect rect = new Rect();
        rect.left = contentPadding.left;
        rect.top = contentPadding.top;
        rect.right = rect.left + imageWidth;
        rect.bottom = rect.top + imageHeight;
        return rect;
    }

    public void setImageCache(android.support.v4.util.LruCache<String, Bitmap> imageCache) {
        this.imageCache = imageCache;
    }

    public View getProgressBar() {
        return progressBar;
    }

    /**
     * The cache key for the current request; itemData must already be set by bind.
     */
    protected String getItemTag() {
        return itemData.buildQuery();
    }

    protected void setDateFormatCurrent(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Stores the bitmap, caches it when async is true and the key is not empty, hides the private
     * progress view, and may rewrite the date part. It invalidates only when notify is true and
     * the bitmap, progress visibility or date actually changed.
     */
    private void setBitmapInternal(Bitmap bitmap, boolean async, boolean notify, Object parent) {
        boolean requestLayout = bitmap != image;
        image = bitmap;
        if (image != null) {
            // The bitmap is cached under the current request key, so a later loadImage with the
            // same key skips onLoadImage.
            if (imageCache != null && async && !TextUtils.isEmpty(getItemTag())) {
                imageCache.put(getItemTag(), image);
            }
            if (progressBar != null && progressBar.getVisibility() != View.INVISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
                requestLayout = true;
            }
        }

        if (parent instanceof ImageRequest) {
            final ImageRequest item = (ImageRequest) parent;
            // The date is rewritten only for date-range requests that carry a date, when the view
            // has non-blank date text and at least one part layout.
            if (item.date != null && item.useDateRange && dateText != null && !TextUtils.isEmpty(dateText.trim()) && titleLayouts != null && !titleLayouts.isEmpty()) {
                if (dateFormat != null) {
                    String formatted = dateFormat.format(item.date);
                    if (!dateText.equals(formatted)) {
                        // The i <= 0 bound limits the check to index 0, which bind fills with
                        // dateText when it is not empty. A matching layout is replaced at the same
                        // position with the freshly formatted date.
                        for (int i = 0; i < titleLayouts.size() && i <= 0; i++) {
                            if (dateText.equals(titleLayouts.get(i).getText())) {
                                titleLayouts.remove(i);
                                titleLayouts.insertLayout(i, dateFormat.format(item.date), getTitlePaint(titleLayouts.size()));
                                break;
                            }
                        }
                        // dateText is updated even when no layout matched, so a later call
                        // compares against the new value.
                        dateText = formatted;
                        requestLayout = true;
                    }
                }
            }
        }

        if (requestLayout && notify) {
            invalidate();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, boolean async, Object parent) {
        // Always notifies. setBitmapInternal receives the negation of async, so its cache write
        // runs only when the caller passes async as false.
        setBitmapInternal(bitmap, !async, true, parent);
    }

    @Override
    public Rect getContentPadding() {
        return contentPadding;
    }

    /**
     * Only the three known shadow resources map to the shared drawables; any other id clears the
     * shadow. contentPadding is derived from the chosen shadow, so call bind again after changing
     * it so the layout size follows.
     */
    public void setShadow(int shadowResId) {
        if (shadowResId == R.drawable.issue_shadow) {
            shadow = issueShadow;
        } else if (shadowResId == R.drawable.carousel_shadow) {
            shadow = carouselShadow;
        } else if (shadowResId == R.drawable.shadow2) {
            shadow = shadowLarge;
        } else {
            shadow = null;
        }
        if (shadow != null) {
            shadow.getPadding(shadowPadding);
            contentPadding = getDrawablePadding(shadow);
        } else {
            shadowPadding.set(0, 0, 0, 0);
            contentPadding.set(0, 0, 0, 0);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        this.background = background;
        super.setBackgroundDrawable(background);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the tag and the image makes loadImage's early-return check fail, so the next
        // bind loads the image again.
        resetImage();
        super.onDetachedFromWindow();
    }

    @Override
    public void onStartTemporaryDetach() {
        // Treated like a full detach, so the bitmap reference is dropped while the view is
        // temporarily detached.
        resetImage();
        super.onStartTemporaryDetach();
    }

    /**
     * Clears only the view's own references; any imageCache entry stays, so the next loadImage can
     * still hit the cache.
     */
    public final void resetImage() {
        setTag(null);
        image = null;
    }

    /**
     * Draws a rotated corner ribbon with its label near the top-right of bounds, and nothing until
     * a cover bitmap is loaded. The canvas is saved first and restored at the end, so the
     * translate, rotate and scale do not leak into later drawing.
     */
    private void drawRibbon(Canvas canvas, Rect bounds, Drawable ribbonDrawable, String stringToDraw) {
        if (image == null) {
            return;
        }
        final int w = ribbonDrawable.getIntrinsicWidth();
        final int h = ribbonDrawable.getIntrinsicHeight();
        final int saveCount = canvas.save();
        final Rect pad = new Rect();
        ribbonDrawable.getPadding(pad);
        final float width = w - pad.left - pad.right;
        final float height = h - pad.top - pad.bottom;

        // Starts from ribbonPaint's 18 sp and lowers the size 1 px at a time until the text is no
        // wider than the padded width and its height plus 7 dp fits the padded height. For
        // example, text 95 px wide against a width of 80 keeps shrinking until its width is 80 or
        // less.
        final String textKey = viewMode + "_" + stringToDraw;

        final Rect rect = new Rect();
        TextPaint paint = textPaintCache.get(textKey);
        if (paint == null) {
            paint = new TextPaint(ribbonPaint);
            paint.getTextBounds(stringToDraw, 0, stringToDraw.length(), rect);
            while (rect.width() > width
                    || ((int) (rect.height() + 7 * DisplayUtils.density) > height)) {
                paint.setTextSize(paint.getTextSize() - 1);
                paint.getTextBounds(stringToDraw, 0, stringToDraw.length(), rect);
            }
            textPaintCache.put(textKey, paint);
        } else {
            paint.getTextBounds(stringToDraw, 0, stringToDraw.length(), rect);
        }
        // With the paint's centered alignment, x is the middle of the padded area; the baseline at
        // pad.top + (height + textHeight) / 2 centers the text vertically. List mode moves it 3 dp
        // to the right.
        float textLeft = pad.left + width / 2;
        float textTop = pad.top + (height + rect.height()) / 2;

        if (viewMode.equals(ViewMode.List)) {
            textLeft += 3 * DisplayUtils.density;
        }

        // Ribbons are drawn at 75% only on phones in GridHorizontal mode; every other case uses
        // full size.
        final float scale = (DisplayUtils.isTablet() || !viewMode.equals(ViewMode.GridHorizontal)) ? 1f : 0.75f;
        // Moves the origin relative to the right edge and the top of bounds (top clamped at 0),
        // lifted by verticalPadding and lowered 1 dp, then rotates by 45 degrees and scales. The
        // drawable is drawn at the bounds it was given in the static block.
        canvas.translate((float) ((bounds.right - w * Math.cos(45) * scale)),
                (float) (Math.max(0, bounds.top) - h * Math.cos(45) * scale - verticalPadding + DisplayUtils.dpToPx(1)));

        canvas.rotate(45);
        canvas.scale(scale, scale);
        ribbonDrawable.draw(canvas);
        canvas.drawText(stringToDraw, textLeft, textTop, paint);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Skips the load when the tag already holds this key and a bitmap is present. On a cache hit
     * it sets the bitmap without invalidating, because bind invalidates afterwards.
     */
    private void loadImage(ImageLoaderManager loader) {
        final String key = itemData.buildQuery();
        if (key.equals(getTag()) && image != null) {
            return;
        }
        setTag(key);
        Bitmap bitmap = null;
        if (imageCache != null) {
            bitmap = imageCache.get(key);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            setBitmapInternal(bitmap, false, false, itemData);
            return;
        }
        // Clearing the bitmap first makes onDraw show the loader logo until the subclass delivers
        // a result through setImageBitmap.
        setBitmapInternal(null, false, false, itemData);
        onLoadImage(loader, itemData);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // Nothing is drawn until bind has supplied a request.
        if (itemData == null) {
            return;
        }
        final int s1 = canvas.save();
        // List mode draws the cover on the left and the text row to its right, instead of
        // drawItem's tile layout.
        if (ViewMode.List.equals(viewMode)) {
            final Rect dataRect = getDataRect();
            final int s2 = canvas.save();
            final Rect b = new Rect(dataRect);
            // itemData.width is used as an absolute x coordinate, so the cover spans from the data
            // left edge to that x, with a 2 dp splitter drawn just past it.
            b.right = itemData.width;
            canvas.drawRect(b.right, b.top, b.right + 2 * DisplayUtils.density, b.bottom, splitterPaint);

            if (image == null) {
                final Rect b2 = new Rect(b);

                int imageWidth = b2.width();
                int imageHeight = 0;
                // Shrinks the logo 2 dp at a time until its scaled height fits the cover height
                // minus 30 dp; starting at height 0 forces at least one pass. For example, with
                // density 2, a cover 100x200 and a logo 100x50, the first pass gives width 96 and
                // height 48, which is at most 140, so the loop stops.
                while (imageHeight == 0 || imageHeight > (b.height() - 30 * DisplayUtils.density)) {
                    imageWidth = (int) (imageWidth - (2 * DisplayUtils.density));
                    imageHeight = (int) (loaderLogo.getIntrinsicHeight() * imageWidth * 1f
                            / loaderLogo.getIntrinsicWidth());
                }

                // Equal side margins center the logo horizontally; lifting the bottom by half the
                // vertical slack and setting top from the height centers it vertically.
                b2.left += (b.width() - imageWidth) / 2f;
                b2.right -= (b.width() - imageWidth) / 2f;
                b2.bottom -= (b.height() - imageHeight) / 2f;
                b2.top = b2.bottom - imageHeight;

                loaderLogo.setBounds(b2);
                loaderLogo.draw(canvas);
            } else {
                final Rect src = new Rect();
                // Crops the bitmap's bottom so its aspect matches the cover rect: bottom =
                // min(imageHeight, b.height * imageWidth / b.width). For example, a 300x600 image
                // in a 100x150 rect gives 150 / (100 / 300) = 450, so rows 0 to 450 are drawn.
                src.right = image.getWidth();
                src.bottom = (int) Math.min(image.getHeight(),
                        (b.height()) / (b.width() * 1f / (src.width())));
                canvas.drawBitmap(image, src, b, null);
                drawOverlay(canvas, b);
            }

            // The text block is the title plus spacing and the first part's height, centered
            // vertically in the data rect.
            float titleHeight = titleLayout.getHeight();
            if (!titleLayouts.isEmpty()) {
                titleHeight += (titleSpacing + titleLayouts.get(0).getHeight());
            }
            final float offsetTop = (dataRect.height() - titleHeight) / 2;
            canvas.translate(dataRect.left + itemData.width + 10 * DisplayUtils.density, offsetTop);
            titleLayout.draw(canvas);

            if (!titleLayouts.isEmpty()) {
                float xTop = titleLayout.getHeight() + titleSpacing;
                float xLeft = 0;
                // Each part layout is exactly as wide as its text, since TitleLayoutList builds it
                // that way, so advancing by getWidth places the parts end to end on one row.
                for (StaticLayout layout : titleLayouts) {
                    final int save = canvas.save();
                    canvas.translate(xLeft, xTop);
                    layout.draw(canvas);
                    canvas.restoreToCount(save);
                    xLeft += layout.getWidth();
                }

                if (!titleLayouts.isEmpty()) {
                    final StaticLayout layout = titleLayouts.get(titleLayouts.size() - 1);
                    // The icon height is the last part's height minus its descent. Working through
                    // iconTop gives xTop + 1 dp, so the icons start 1 dp below the top of the part
                    // row.
                    int iconHeight = layout.getHeight() - layout.getLineDescent(0);
                    int iconTop = (int) (xTop + layout.getHeight() - layout.getLineDescent(0) + DisplayUtils.density - iconHeight);

                    // The smart label is placed 10 dp after the last part, with its width scaled
                    // from its intrinsic aspect, and xLeft advances past it so the lock icon
                    // follows it.
                    if (smartVisible) {
                        final Drawable drawable = smartEnabled ? smartLabel : smartLabelGray;
                        int width = (int) ((drawable.getIntrinsicWidth() * iconHeight * 1f)
                                / drawable.getIntrinsicHeight());
                        int left = (int) (xLeft + 10 * DisplayUtils.density);
                        drawable.setBounds(left, iconTop, left + width, iconTop + iconHeight);
                        drawable.draw(canvas);
                        xLeft += width + 10 * DisplayUtils.density;
                    }

                    if (isLocked()) {
                        final int width = (int) (lockIcon.getIntrinsicWidth() * iconHeight * 1f)
                                / lockIcon.getIntrinsicHeight();
                        int left = (int) ((xLeft + 10 * DisplayUtils.density));
                        lockIcon.setBounds(left, iconTop, left + width, iconTop + iconHeight);
                        lockIcon.draw(canvas);
                    }
                }
            }

            // Restoring s2 removes the text translation, so the ribbons and overlays below use the
            // unshifted cover rect b.
            canvas.restoreToCount(s2);

            if (isShowFreeIcon()) {
                drawRibbon(canvas, b, freeRibbonCut, PressReaderApplication.instance.getString(R.string.ribbon_free).toUpperCase());
            }

            if (isNewRibbon()) {
                drawRibbon(canvas, b, newRibbonCut, PressReaderApplication.instance.getString(R.string.ribbon_new).toUpperCase());
            }

            if (hasExtraOverlay()) {
                drawHeaderOverlay(canvas, b);
            }

            // The 15 dp value sets the arrow's vertical extent and the computed value its
            // horizontal extent from the intrinsic aspect. The arrow sits 20 dp in from the data
            // rect's right edge and is centered vertically.
            if (showSupplement && !TextUtils.isEmpty(supplementText)) {
                final float iconWidth = 15 * DisplayUtils.density;
                final int iconHeight = (int) (arrowRightIcon.getIntrinsicWidth() * 1f / arrowRightIcon.getIntrinsicHeight() * iconWidth);
                final int left = (int) ((dataRect.right - iconHeight - 20 * DisplayUtils.density));
                final int top = (int) ((dataRect.height() / 2f - iconWidth / 2));
                arrowRightIcon.setBounds(left, top, left + iconHeight, (int) (top + iconWidth));
                arrowRightIcon.draw(canvas);
            }



            // draw list splitter
            final RectF rect = new RectF(dataRect);
            // Draws a 2 dp strip at the bottom in splitterPaint1, then paints over its lowest 1 dp
            // with splitterPaint2.
            rect.top = rect.bottom - 2 * DisplayUtils.density;
            canvas.drawRect(rect, splitterPaint1);
            rect.top = rect.bottom - DisplayUtils.density;
            canvas.drawRect(rect, splitterPaint2);

            // The selection area extends 2 dp above and below the data rect.
            final Rect r = getDataRect();
            r.top -= 2 * DisplayUtils.density;
            r.bottom += 2 * DisplayUtils.density;
            drawSelection(canvas, r);

            if (hasCarouselOverlay()) {
                drawCarouselOverlay(canvas, b);
            }
        } else {
            drawItem(canvas);
        }
        canvas.restoreToCount(s1);

        if (downloadProgress != null) {
            final LibraryGroupItem groupItem = getMyLibraryGroupItem();
            if (groupItem == emptyMyLibraryItem) {
                downloadProgress.setState(inCloud ? State.Cloud : State.Stopped, 0);
                return;
            } else if (groupItem.item.isDownloaded()) {
                downloadProgress.setState(State.Ready, 0);
                return;
            } else if (groupItem.item.isReadOnly()) {
                downloadProgress.setState(State.Stopped, 0);
                return;
            } else if (groupItem.item.isKeptOffline()) {
                downloadProgress.setState(State.Cloud, 0);
                return;
            } else {
                downloadProgress.setState(State.Downloading, groupItem.item.loadedPageCount.get());
            }
        }
    }

    /**
     * GridSmall uses a fixed 42 dp. Grid and GridHorizontal add the height of every title line
     * after the first, then the Newsstand or default base height is added. For example, on a phone
     * at density 2 in Grid, a two-line title 60 px high whose first line ends at 30 gives 30 + 76
     * = 106 px.
     */
    protected float getTitleHeight() {
        if (ViewMode.GridSmall.equals(viewMode)) {
            return 42 * DisplayUtils.density;
        }
        float titleHeight = viewMode.equals(ViewMode.Grid) || viewMode.equals(ViewMode.GridHorizontal) ? (titleLayout.getLineCount() > 1 ? titleLayout.getHeight() - titleLayout.getLineBottom(0) : 0) : 0;

        titleHeight += (newsstand) ? newsstandTitleHeight : defaultTitleHeight;
        return titleHeight;
    }

    /**
     * Draws tile modes in layers: background, shadow, supplement strips, cover or loader logo,
     * plastic bag, title band and text, lock, supplement indicator, favorite, selection, overlay,
     * ribbons and hooks. Each later layer paints over the earlier ones. It also queues an ad
     * download when needed.
     */
    private void drawItem(Canvas canvas) {
        final Rect dataRect = getDataRect();
        // data is the cover area, narrowed by the supplement strip width; rect is the shadow area,
        // which grows dataRect by the shadow's padding.
        Rect data = new Rect(dataRect);
        if (showSupplement) {
            data.right -= supplementWidth;
        }
        Rect rect = new Rect(dataRect.left - shadowPadding.left, dataRect.top - shadowPadding.top, dataRect.right
                + shadowPadding.right, dataRect.bottom + shadowPadding.bottom);
        Rect src = null;
        // In Newsstand mode the title band sits below the cover, so its height is taken off both
        // the cover and the shadow.
        if (newsstand) {
            data.bottom -= getTitleHeight();
            rect.bottom -= getTitleHeight();
        }

        if (showSupplement && image != null) {
            rect.right -= supplementWidth;
        }

        // logo
        if (image != null) {
            src = new Rect();
            src.right = image.getWidth();
            src.bottom = image.getHeight();
            // delta is the spare vertical room: the data height minus the height the image needs
            // at the data width. For example, data 200x300 with an image 400x500, aspect 0.8,
            // needs 250, so delta is 50.
            float imgAspect = src.width() * 1f / src.height();
            float delta = data.height() - data.width() / imgAspect;
            if (newsstand) {
                // In Newsstand mode, spare room pushes the cover down so it rests on the title
                // band; otherwise the bitmap's bottom is cropped to fit.
                if (delta >= 0) {

                    rect.top += delta;
                    data.top += delta;
                    dataRect.top += delta;
                } else {

                    src.bottom = (int) Math.min(src.height(),
                            (data.height()) / (data.width() * 1f / (src.width())));
                }
            } else if (!ScaleMode.None.equals(itemData.scaleMode)) {
                // In other modes the bottom is cropped unless the scale mode is None.
                // ScaleMode.Height with spare room also pulls the bottom of every rect up, so the
                // tile hugs the image.
                src.bottom = (int) Math.min(src.height(),
                        (data.height()) / (data.width() * 1f / (src.width())));

                if (ScaleMode.Height.equals(itemData.scaleMode) && delta >= 0) {
                    //fill whole rect height
                    rect.bottom -= delta;
                    data.bottom -= delta;
                    dataRect.bottom -= delta;
                }
            }
        }

        // background
        Rect backgroundRect = new Rect(data);
        // The background extends past the cover by the paddings, clamped at 0 on the left and top.
        // With supplements it adds supplementWidth but gives back any amount by which
        // horizontalPadding exceeds it. For example, padding 15 and width 12 move the right edge
        // out by 15 + 12 - 3 = 24.
        if (background != null) {
            backgroundRect.left = Math.max(0, backgroundRect.left - horizontalPadding);
            backgroundRect.bottom = dataRect.bottom + verticalPadding;
            backgroundRect.top = Math.max(0, backgroundRect.top - verticalPadding);
            backgroundRect.right += horizontalPadding;
            if (showSupplement) {
                backgroundRect.right += supplementWidth;
                if (horizontalPadding > supplementWidth) {
                    backgroundRect.right -= horizontalPadding - supplementWidth;
                }
            }
            background.setBounds(backgroundRect);
            background.draw(canvas);
        }

        // shadow
        if (image != null || !newsstand) {
            if (newsstand) {
                if (!lastInRow) {
                    final Rect shadowRect = new Rect(data);
                    shadowRect.left = shadowRect.right;
                    shadowRect.right = shadowRect.left + (rect.right - data.right);
                    newsstandShadow.setBounds(shadowRect);
                    newsstandShadow.draw(canvas);
                }
            } else if (shadow != null) {
                shadow.setBounds(rect);
                shadow.draw(canvas);
            }
        }

        if (showSupplement && image != null && shadow != null) {
            // projectionWidth is supplementWidth divided by the six paints. The drawable shadow is
            // drawn once per row, behind the strips that follow.
            final int blockCount = shadowPaints.length * shadowPaints[0].length;
            final int projectionWidth = supplementWidth / blockCount;

            final int top = (int) (3 * DisplayUtils.density);
            final Rect rect2 = new Rect(data);
            rect2.left = data.right - rect.left;
            for (int i = 0; i < shadowPaints.length; i++) {
                rect2.right += shadowPaints[0].length * projectionWidth;
                rect2.top += top;
                if (i == shadowPaints.length - 1) {
                    rect2.bottom = rect.bottom;
                    rect2.left = rect.left;
                }
                if (newsstand) {
                    rect2.left = data.left + shadowPadding.left;
                    rect2.bottom = data.bottom;
                }

                shadow.setBounds(new Rect(rect2.left, rect2.top - shadowPadding.top, rect2.right + shadowPadding.right, rect2.bottom));
                shadow.draw(canvas);
            }

            // Each row moves 3 dp further down, and each strip starts where the previous one ended
            // without resetting between rows, so row 1 continues to the right of row 0. With 2 px
            // strips, row 0 covers R to R+6 and row 1 covers R+6 to R+12, where R is data.right.
            final Rect rect3 = new Rect(data);
            for (final Paint[] row : shadowPaints) {
                rect3.top += top;
                for (final Paint paint : row) {
                    rect3.left = rect3.right;
                    rect3.right += projectionWidth;
                    canvas.drawRect(rect3, paint);
                }
            }
        }

        // src is set only when a bitmap exists. The bitmap is scaled into data, and in Newsstand
        // mode a 40 dp gradient covers the bottom of the cover.
        if (src != null) {
            canvas.drawBitmap(image, src, data, null);
            if (newsstand) {
                newsstandGradient.setBounds(data.left, (int) (data.bottom - newsstandGradientHeight), data.right,
                        data.bottom);
                newsstandGradient.draw(canvas);
            }
        } else {
            // With no bitmap, the loader logo is half the data width, centered, and lifted so it
            // ends at least 5 dp above the title band.
            if (clearBackground) {
                canvas.drawRect(data, backgroundPaint);
            }
            final int loaderWidth = (int) (data.width() / 2f);
            final int loaderHeight = (int) (loaderLogo.getIntrinsicHeight() * loaderWidth * 1f
                    / loaderLogo.getIntrinsicWidth());

            final Rect d = new Rect(data);
            d.left += (data.width() - loaderWidth) / 2f;
            d.right -= (data.width() - loaderWidth) / 2f;
            d.bottom -= (data.height() - loaderHeight) / 2f;

            final float titleHeight = getTitleHeight();

            if (d.bottom + (5 * DisplayUtils.density) > (data.bottom - titleHeight)) {
                d.bottom = (int) (data.bottom - titleHeight - (5 * DisplayUtils.density));
            }

            d.top = d.bottom - loaderHeight;
            loaderLogo.setBounds(d);
            loaderLogo.draw(canvas);
        }
        MyLibraryItem item = getMyLibraryGroupItem().item;
        IssueEntry ie = item.itemExtra;
        // With no issue extra, the ads count as complete. Otherwise any ad URL whose matching
        // local bag file does not exist yet triggers a download.
        boolean allAdsDownloaded = ie == null
                || !((ie.hasAdviseUrl() && !item.getAdvertisementAdviceBag().exists())
                || (ie.hasAdviseUrl() && !item
                .getAdvertisementUnreadBag().exists()) || (ie.hasUrl() && !item
                .getAdvertisementBag().exists())
                || (ie.hasNewstandUrl() && !item.getAdvertisementNewstandBag()
                .exists())
                || (ie.hasNewstandAdviceUrl() && !item
                .getAdvertisementNewstandAdviceBag().exists()) || (ie
                .hasNewstandUnreadUrl() && !item
                .getAdvertisementNewstandUnreadBag().exists()));
        if (!allAdsDownloaded) {
            AdDownloader downloader = AdDownloader.getInstance();
            AdDownloader.AdCompletionCallback adCompletionCallback = new AdDownloader.AdCompletionCallback() {

                @Override
                public final void onComplete() {
                    NewspaperItemView.this.postInvalidate();
                }
            };
            // Submission is skipped when the downloader already lists this issue as active. Its
            // completion calls postInvalidate, which can run off the UI thread, so the tile
            // redraws once the ads arrive.
            if (!downloader.activeIds.contains(item.getIssueId())) {
                PressReaderApplication.instance.getCommonQueue().submit(
                        new AdDownloader.DownloadAdsTask(downloader, 
                                "Download advertisement for : "
                                        + item.getYear(), item,
                                adCompletionCallback));
            }
        }
        // The plastic bag covers the background rect inset 3 dp on the left, top and right, and in
        // Newsstand mode it stops at the cover bottom. It needs both the new-ribbon and
        // plastic-bag hooks, and a cover when in Newsstand mode.
        if (isNewRibbon() && hasPlasticBag() && (image != null || !viewMode.equals(ViewMode.Newsstand))) {
            final Rect rib = new Rect(backgroundRect);
            final int pad = DisplayUtils.dpToPx(3);
            rib.left += pad;
            rib.top += pad;
            rib.right -= pad;
            if (newsstand) {
                rib.bottom = data.bottom;
            }
            plasticBagIcon.setBounds(rib);
            plasticBagIcon.draw(canvas);
        }

        final Rect titleBounds = new Rect(dataRect);
        // The title band is drawn in coordinates relative to the data rect's top-left corner.
        final int s1 = canvas.save();
        canvas.translate(titleBounds.left, titleBounds.top);

        if (newsstand) {
            // Newsstand draws the supplement band above the title, then a 1 dp dark separator with
            // a 7 dp gap in the background color, then the base drawable. Each piece starts 15 dp
            // left of the tile.
            if (showSupplement && !TextUtils.isEmpty(supplementText)) {
                canvas.drawRect(0, titleBounds.height() - supplementAreaHeight - getTitleHeight(),
                        titleBounds.width(),
                        titleBounds.height() - getTitleHeight(), titleBackgroundPaint);
            }
            float separatorTop = titleBounds.height() - getTitleHeight();
            final float bg_offset = (-15 * DisplayUtils.density);
            canvas.drawRect(bg_offset, separatorTop, titleBounds.width(),
                    separatorTop + separatorHeight + separatorGap, backgroundPaint);

            canvas.drawRect(bg_offset, separatorTop, titleBounds.width(),
                    separatorTop + separatorHeight, separatorDarkPaint);

            newsstandBase.setBounds((int) bg_offset, (int) (separatorTop
                    + separatorHeight + 1), titleBounds.width(),
                    (int) (separatorTop + getTotalSeparatorHeight()));
            newsstandBase.draw(canvas);

        } else {
            // Other modes draw one band of title-band height at the bottom of the data rect.
            canvas.drawRect(0, titleBounds.height() - getTitleHeight(), titleBounds.width(),
                    titleBounds.height(),
                    titleBackgroundPaint);
        }
        // Centers the title plus the first part vertically in the band. For example, a band 76 px
        // high with title 20, spacing 6 and part 16 totals 42, so the text starts 17 px below the
        // band top.
        float titleLayoutsHeight = getTitleTextHeight() + titleSpacing;
        final StaticLayout nextLayout = !titleLayouts.isEmpty() ? titleLayouts.get(0) : null;
        if (nextLayout != null) {
            titleLayoutsHeight += nextLayout.getHeight();
        }
        float offsetTop = (titleBounds.height() - getTitleHeight())
                + ((getTitleHeight() - titleLayoutsHeight) / 2);

        // GridSmall omits the title. Newsstand centers it by its first line's width; other modes
        // indent it by leftPadding.
        if (!TextUtils.isEmpty(titleText) && !ViewMode.GridSmall.equals(viewMode)) {
            final float tb_dx = newsstand ? (titleBounds.width() - titleLayout.getLineWidth(0)) / 2
                    : leftPadding;
            final int save = canvas.save();
            canvas.translate(tb_dx, offsetTop);
            titleLayout.draw(canvas);
            canvas.restoreToCount(save);
            offsetTop += getTitleTextHeight();
        }

        if (nextLayout != null) {
            final float tl_dx = newsstand ? (titleBounds.width() - nextLayout.getWidth()) / 2f
                    : leftPadding;
            final int save = canvas.save();
            // GridSmall centers the first part by itself in the band, 1 dp higher; other modes
            // place it below the title with the spacing between them.
            if (ViewMode.GridSmall.equals(viewMode)) {
                canvas.translate(tl_dx, titleBounds.height() - getTitleHeight() / 2 - 1 * DisplayUtils.density - nextLayout.getHeight() / 2f);
            } else {
                canvas.translate(tl_dx, offsetTop + titleSpacing);
            }
            nextLayout.draw(canvas);
            canvas.restoreToCount(save);
        }

        canvas.restoreToCount(s1);

        // The lock is 20 dp wide in GridSmall and at its intrinsic width elsewhere, with height
        // from its aspect. It is right-aligned with a margin and centered vertically in the band.
        if (isLocked()) {
            final int width = viewMode.equals(ViewMode.GridSmall) ? (int) (20 * DisplayUtils.density) : lockIcon.getIntrinsicWidth();
            final int height = (int) (lockIcon.getIntrinsicHeight() * width * 1f)
                    / lockIcon.getIntrinsicWidth();
            final int left = viewMode.equals(ViewMode.GridSmall) ? (int) (titleBounds.right
                    - width - 2 * DisplayUtils.density) : (titleBounds.right - width - iconMargin);
            final int top = (int) (titleBounds.bottom - getTitleHeight() / 2 - height / 2f);

            lockIcon.setBounds(left, top, left + width, top + height);
            lockIcon.draw(canvas);
        }

        if (showSupplement && !TextUtils.isEmpty(supplementText)) {
            if (newsstand) {
                // Newsstand centers the supplement text in its band. The arrow is
                // supplementTextHeight high and is placed arrowGap after the text, with its bottom
                // on the text baseline.
                final float sup_dx = (titleBounds.width() - supplementBounds.width()) / 2f
                        + titleBounds.left;
                final float sup_dy = titleBounds.height() - supplementAreaHeight - getTitleHeight()
                        + supplementBounds.height() + supplementTextOffset + titleBounds.top
                        - 7 * DisplayUtils.density;
                canvas.drawText(supplementText, sup_dx, sup_dy, supplementTextPaint);
                int width = (int) (arrowDarkIcon.getIntrinsicWidth() * 1f
                        / arrowDarkIcon.getIntrinsicHeight() * supplementTextHeight);
                arrowDarkIcon.setBounds(0, 0, width, supplementTextHeight);
                final int save = canvas.save();
                canvas.translate(sup_dx + supplementBounds.width() + arrowGap, sup_dy - supplementTextHeight);
                arrowDarkIcon.draw(canvas);
                canvas.restoreToCount(save);

            } else {
                final int save = canvas.save();

                // The clip is sized from the number's bounds plus margins and the clip padding,
                // right-aligned to overhang the tile by 3 dp, and the number is drawn inside it at
                // the left and top margins.
                final int width = getSupplementClipWidth();
                final int height = supplementBounds.height() + supplementBottomMargin + supplementTopMargin + clipPadding.top + clipPadding.bottom;

                supplementClip.setBounds(0, 0, width, height);

                if (ViewMode.GridSmall.equals(viewMode)) {
                    canvas.translate(titleBounds.right - width + 3 * DisplayUtils.density, titleBounds.height() - getTitleHeight() / 2);
                } else {
                    canvas.translate(titleBounds.right - width + 3 * DisplayUtils.density, titleBounds.bottom - (getTitleHeight() - height) / 2 - height + 3 * DisplayUtils.density);
                }

                supplementClip.draw(canvas);

                canvas.drawText(supplementText, supplementLeftMargin + clipPadding.left, supplementTopMargin + supplementBounds.height() + clipPadding.top,
                        supplementPaint);
                canvas.restoreToCount(save);
            }
        }

        if (isShowFavoriteIcon()) {
            // The favorite icon is centered vertically in the band and moves left by the progress
            // view's width so the two do not overlap.
            int top = (int) (titleBounds.bottom - getTitleHeight() / 2 - favoriteIcon.getIntrinsicHeight() / 2f);
            int left = (titleBounds.right - favoriteIcon.getIntrinsicWidth() - iconMargin);
            if (downloadProgress != null) {
                left -= downloadProgress.getLayoutParams().width;
            }
            favoriteIcon.setBounds(left, top, left + favoriteIcon.getIntrinsicWidth(),
                    top + favoriteIcon.getIntrinsicHeight());
            favoriteIcon.draw(canvas);
        }

        drawSelection(canvas, data);

        final Rect overlayRect = new Rect(data);
        // Outside Newsstand mode the overlay covers the cover minus the title band, overlapping
        // the band by 1 dp.
        if (!newsstand) {
            overlayRect.bottom -= (getTitleHeight() - DisplayUtils.density);
        }
        drawOverlay(canvas, overlayRect);

        // Ribbons are drawn in the order free, new, then sample, so a later ribbon paints over an
        // earlier one at the same corner.
        if (isShowFreeIcon()) {
            drawRibbon(canvas, data, freeRibbon, PressReaderApplication.instance.getString(R.string.ribbon_free).toUpperCase());
        }

        if (isNewRibbon()) {
            drawNewRibbon(canvas, data);
        }

        if (hasExtraOverlay()) {
            drawHeaderOverlay(canvas, data);
        }

        if (hasCarouselOverlay()) {
            drawCarouselOverlay(canvas, data);
        }

        drawSampleRibbon(canvas, data);
    }

    public void drawSampleRibbon(Canvas canvas, Rect rect) {
        // The sample ribbon reuses the free ribbon drawable with the sample label. It needs the
        // app config to mark this issueId as a sample and isSampleEnabled to be true.
        if (PressReaderApplication.instance.getAppConfig().isSampleIssue(issueId) && isSampleEnabled()) {
            drawRibbon(canvas, rect, freeRibbon,
                    PressReaderApplication.instance.getString(R.string.ribbon_sample).toUpperCase());
        }
    }

    public void drawNewRibbon(Canvas canvas, Rect rect){
        drawRibbon(canvas, rect, newRibbon, PressReaderApplication.instance.getString(R.string.ribbon_new).toUpperCase());
    }

    public void setMyLibraryGroupItem(LibraryGroupItem item) {
        myLibraryGroupItem = item;
        if (myLibraryGroupItem == null || myLibraryGroupItem.item == null) {
            myLibraryGroupItem = emptyMyLibraryItem;
        }
    }

    @Override
    public LibraryGroupItem getMyLibraryGroupItem() {
        if (myLibraryGroupItem == null) {
            return emptyMyLibraryItem;
        }
        return myLibraryGroupItem;
    }

    @Override
    public final void refresh() {
        invalidate();
    }

    private float getTotalSeparatorHeight() {
        // Separator line, gap and one extra pixel. At density 2 this is 2 + 14 + 1 = 17 px, which
        // sets where the Newsstand base drawable ends.
        return separatorHeight + separatorGap + 1;
    }

    /**
     * Draws the shared selection drawable over issueRect only when the isItemSelected hook returns
     * true.
     */
    public void drawSelection(Canvas canvas, Rect issueRect) {
        if (isItemSelected()) {
            selectedBackground.setBounds(issueRect);
            selectedBackground.draw(canvas);

            final int save = canvas.save();
            canvas.translate(issueRect.right - clipOffset, issueRect.top + clipOffset);
            canvas.restoreToCount(save);
        }
    }

    /**
     * A multi-line title uses its full layout height; a single line uses the measured
     * titleLineHeight.
     */
    protected float getTitleTextHeight() {
        return titleLayout.getLineCount() > 1 ? titleLayout.getHeight() : titleLineHeight;
    }

    public void setInCloud(boolean inCloud) {
        this.inCloud = inCloud;
    }

    /**
     * Margin, number width, strip width and clip padding. For example, 12 + 20 + 12 + 4 + 4 = 52
     * px.
     */
    private int getSupplementClipWidth() {
        return supplementLeftMargin + supplementBounds.width() + supplementWidth
                + clipPadding.left + clipPadding.right;
    }

    public final boolean isShowSupplement() {
        return showSupplement;
    }

    public void setClearBackgroundOnNoImage(boolean clearBackground) {
        this.clearBackground = clearBackground;
    }

    /**
     * In List mode the first part, index 0, gets listDatePaint and later parts get listGreyPaint;
     * other modes always use datePaint.
     */
    protected final TextPaint getTitlePaint(int count) {
        if (ViewMode.GridSmall.equals(viewMode)) {
            return NewspaperItemView.datePaint;
        } else if(ViewMode.List.equals(viewMode)) {
            if(count <= 0) {
                return listDatePaint;
            } else {
                return listGreyPaint;
            }
        } else {
            return NewspaperItemView.datePaint;
        }
    }

    /**
     * Sets all state for drawing: the text layouts, the view and progress sizes, the supplement
     * text, and the image load. The view must already have layout params, because their width and
     * height are written here.
     */
    protected final void bind(int width, int height, ImageLoaderManager loader, ImageRequest resource,
            boolean showSupplement, ViewMode viewMode, String titleText, String dateText, int supplementCount, TextParts parts) {
        titleLayouts = new TitleLayoutList();
        this.dateText = dateText;

        final String newText = PressReaderApplication.instance.getString(R.string.ribbon_new).toUpperCase();
        ribbonBoundsPaint.getTextBounds(newText, 0, newText.length(), newRibbonBounds);

        final String freeText = PressReaderApplication.instance.getString(R.string.ribbon_free).toUpperCase();
        ribbonBoundsPaint.getTextBounds(freeText, 0, freeText.length(), freeRibbonBounds);

        titleLayout = null;
        this.viewMode = viewMode;
        newsstand = ViewMode.Newsstand.equals(viewMode);

        this.showSupplement = showSupplement;

        imageWidth = width;
        imageHeight = height;

        // The view is the cover size plus the content padding; supplements add supplementWidth
        // except in List mode.
        getLayoutParams().width = imageWidth + contentPadding.left + contentPadding.right;
        getLayoutParams().height = imageHeight + contentPadding.top + contentPadding.bottom;

        if (showSupplement && !viewMode.equals(ViewMode.List)) {
            getLayoutParams().width += supplementWidth;
        }

        // 44 dp of width is reserved for the progress view only when bindProgress found one.
        final int progressWidth = downloadProgress != null ? DisplayUtils.dpToPx(44) : 0;

        this.itemData = resource;

        // A non-empty date becomes the first part layout, which setBitmapInternal may later
        // rewrite.
        if (!TextUtils.isEmpty(dateText)) {
            titleLayouts.addLayout(dateText, getTitlePaint(titleLayouts.size()));
        }


        float titleAvailableWidth;

        if (viewMode.equals(ViewMode.List)) {
            // In List mode: the list row's minimum width minus the cover width, a 10 dp gap and
            // the progress width, minus 44 dp more for a supplement arrow or smart label. For
            // example, at density 2, 700 - 150 - 20 - 88 - 88 = 354 px.
            titleAvailableWidth = resource.minWidth - resource.width - 10 * DisplayUtils.density
                    - progressWidth;

            if (showSupplement || smartVisible) {
                titleAvailableWidth -= DisplayUtils.density * 44;
            }

        } else {
            // In tile modes, three leftPaddings are taken off the cover width, adjusted for the
            // supplement clip or strip, and then for the lock in Grid mode and the progress width.
            titleAvailableWidth = width - leftPadding * 3;
            if (showSupplement && !TextUtils.isEmpty(supplementText)) {
                if (newsstand) {
                    titleAvailableWidth += supplementWidth;
                } else {
                    titleAvailableWidth = width - leftPadding - getSupplementClipWidth();
                }
            }
            if (isLocked() && ViewMode.Grid.equals(viewMode)) {
                titleAvailableWidth -= lockIcon.getIntrinsicWidth();
            }

            titleAvailableWidth -= progressWidth;
        }

        // A negative width falls back to the full image width.
        if (titleAvailableWidth < 0) {
            titleAvailableWidth = imageWidth;
        }

        if (parts != null) {
            // Parts after the first are prefixed with " / ". Only List mode turns them into
            // layouts; once the total width passes the available width, the last part is removed
            // and the remaining parts are skipped.
            if (!DisplayUtils.isTablet()) {
                parts.countLabel = "";
                parts.dateLabel = "";
                parts.secondaryText = "";
            }

            final String[] partsValues = {parts.primaryText, parts.secondaryText, parts.dateLabel, parts.countLabel, parts.tertiaryText};
            for (String part : partsValues) {
                if (!TextUtils.isEmpty(part)) {
                    String cpart = !titleLayouts.isEmpty() ? " / " + part : part;
                    if (viewMode.equals(ViewMode.List)) {
                        titleLayouts.addLayout(cpart, getTitlePaint(titleLayouts.size()));
                        float oldPartsWidth = 0;
                        for (final StaticLayout layout : titleLayouts) {
                            oldPartsWidth += layout.getWidth();
                        }

                        if (oldPartsWidth > titleAvailableWidth) {
                            titleLayouts.remove(titleLayouts.size() - 1);
                            break;
                        }
                    }
                }
            }
        }

        this.showSupplement = showSupplement;
        supplementText = "";
        // Supplement text is built only for a positive count, and only when there is no progress
        // view or the mode is List. Newsstand uses a singular or plural string resource; other
        // modes show just the number.
        if (showSupplement && supplementCount > 0 && (downloadProgress == null || viewMode.equals(ViewMode.List))) {
            if (newsstand) {
                if (supplementCount > 1) {
                    supplementText = PressReaderApplication.instance.getString(R.string.suppliment_count_huge,
                            supplementCount);
                } else {
                    supplementText = PressReaderApplication.instance.getString(R.string.suppliment_count_one,
                            supplementCount);

                }
                supplementTextPaint.getTextBounds(supplementText, 0, supplementText.length(), supplementBounds);

                final Rect bounds = new Rect();
                supplementTextHeight = 0;
                // Skips spaces and keeps the smallest nonzero glyph height. For example, glyph
                // heights 20, 15 and 0 give 15.
                for (int i = 0; i < supplementText.length(); i++) {
                    if (supplementText.charAt(i) != ' ') {
                        supplementTextPaint.getTextBounds(supplementText, i, i + 1, bounds);
                        if (bounds.height() > 0
                                && (bounds.height() < supplementTextHeight || supplementTextHeight == 0)) {
                            supplementTextHeight = bounds.height();
                        }

                    }
                }

            } else {
                supplementText = String.format("%d", supplementCount);
                supplementPaint.getTextBounds(supplementText, 0, supplementText.length(), supplementBounds);
            }
        }

        this.titleText = titleText != null ? titleText : "";

        // A width of zero or less logs a warning and drops the title text, so the layouts below
        // get empty text and a width of 0.
        if (titleAvailableWidth <= 0) {
            Log.w(NewspaperItemView.class.getSimpleName(), "Wrong title max width:" + titleAvailableWidth
                    + " Title " + this.titleText + " Image Width: " + imageWidth + " Height: " + imageHeight);
            this.titleText = "";
            titleAvailableWidth = 0;
        }

        if (ViewMode.Newsstand.equals(viewMode)) {
            // Newsstand shortens the title to one line with an ellipsis at the available width.
            this.titleText = TextUtils.ellipsize(this.titleText, titlePaint, titleAvailableWidth, TextUtils.TruncateAt.END).toString();
        }

        // List mode starts with the large paint, switches to medium if the title wraps, and to
        // small if it still takes more than two lines.
        if (ViewMode.List.equals(viewMode)) {
            final int recommendedWidth = (int) (titleAvailableWidth);
            titleLayout = new StaticLayout(this.titleText, getTitleLayoutPaint(1),
                    recommendedWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);

            if (titleLayout.getLineCount() > 1) {
                titleLayout = new StaticLayout(this.titleText, getTitleLayoutPaint(2),
                        recommendedWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
            }

            if (titleLayout.getLineCount() > 2) {
                titleLayout = new StaticLayout(this.titleText, getTitleLayoutPaint(3),
                        recommendedWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
            }

        } else {
            // Tile modes lay out the title with titlePaint, or with titleRegularPaint for carousel
            // views.
            titleLayout = new StaticLayout(this.titleText, carousel ? titleRegularPaint : titlePaint, (int) titleAvailableWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
        }

        titleLayout.getLineBounds(titleLayout.getLineCount() - 1, lastLineBounds);

        // The image is loaded after the layouts exist, because setBitmapInternal may replace the
        // date layout.
        loadImage(loader);

        if (downloadProgress != null) {
            // The progress view sits at the right edge inside the content padding with its top at
            // the title band. In List mode it spans the view's full height from the top; otherwise
            // it has the band's height.
            final Rect dataRect = getDataRect();
            downloadProgress.setBackgroundViewVisibility(viewMode.equals(ViewMode.GridSmall) || viewMode.equals(ViewMode.Grid) || viewMode.equals(ViewMode.GridHorizontal));

            ((RelativeLayout.LayoutParams) downloadProgress.getLayoutParams()).width = progressWidth;
            ((RelativeLayout.LayoutParams) downloadProgress.getLayoutParams()).leftMargin = getLayoutParams().width - progressWidth - contentPadding.right;
            ((RelativeLayout.LayoutParams) downloadProgress.getLayoutParams()).topMargin = (int) (dataRect.bottom - getTitleHeight());

            if (!viewMode.equals(ViewMode.Newsstand) && viewMode.equals(ViewMode.List)) {
                ((RelativeLayout.LayoutParams) downloadProgress.getLayoutParams()).height = getLayoutParams().height;
                ((RelativeLayout.LayoutParams) downloadProgress.getLayoutParams()).topMargin = 0;
            } else {
                ((RelativeLayout.LayoutParams) downloadProgress.getLayoutParams()).height = (int) getTitleHeight();
            }
        }

        invalidate();
    }

    /**
     * Maps a title line count to a list title paint: 1 or fewer gives large, 2 gives medium, more
     * gives small.
     */
    public TextPaint getTitleLayoutPaint(int linesCount) {
        if (linesCount <= 1) {
            return titlePaintLarge;
        } else if (linesCount == 2) {
            return titlePaintMedium;
        } else {
            return titlePaintSmall;
        }
    }

    /**
     * Hook drawn over the cover in both paths; empty by default.
     */
    public void drawOverlay(Canvas canvas, Rect b) {
    }

    /**
     * Starts loading resource's image; the result must come back through setImageBitmap.
     */
    public abstract void onLoadImage(ImageLoaderManager loader, ImageRequest resource);

    public void drawHeaderOverlay(Canvas canvas, Rect b) {
    }

    public void drawCarouselOverlay(Canvas canvas, Rect b) {
    }

    /**
     * Hooks a subclass overrides to turn on the new ribbon, plastic bag, extra overlays, sample
     * ribbon, carousel overlay, lock and selection.
     */
    public boolean isNewRibbon() {
        return false;
    }

    public boolean hasPlasticBag() {
        return false;
    }

    public boolean hasExtraOverlay() {
        return false;
    }

    public boolean isSampleEnabled() {
        return true;
    }

    public boolean hasCarouselOverlay() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isItemSelected() {
        return false;
    }

    /**
     * List of one-line StaticLayouts, each built only as wide as its text, so they can be drawn
     * end to end.
     */
    public static final class TitleLayoutList extends ArrayList<StaticLayout> {
        private Rect bounds = new Rect();

        protected TitleLayoutList() {
        }

        public final void addLayout(String string, TextPaint textPaint) {
            insertLayout(size(), string, textPaint);
        }

        /**
         * Starts at the text's measured bounds width and widens 1 px per try until the layout
         * holds one line, because StaticLayout can need a little more than the ink bounds. For
         * example, bounds of 57 px that need 59 build three layouts. The shared bounds rect is
         * reused on every call.
         */
        public final void insertLayout(int position, String string, TextPaint textPaint) {
            textPaint.getTextBounds(string, 0, string.length(), bounds);
            int availableWidth = bounds.width();
            StaticLayout layout;
            // widen until the text fits on a single line
            for (;;) {
                layout = new StaticLayout(string, textPaint, availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
                if (layout.getLineCount() <= 1) {
                    break;
                }
                availableWidth++;
            }
            add(position, layout);
        }
    }

}
