/*
 * Base frame layout for article views, holding the article, header image, label, image loader and
 * listener that a subclass uses to render and report events. Subclasses implement setArticle and
 * refresh, and may replace the default header height of 0 and the empty scrollToTop.
 */
package com.evsanor.pressreader.android.article;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.ArticleImage;

import ep.odyssey.ImageLoader;

public abstract class ArticleLayoutBase extends FrameLayout {
	/**
	 * Read once from the app settings when the class is initialised and shared by every layout.
	 */
	public static int sizeClass = PressReaderApplication.instance.getSettings().getTextViewScale();
	public Article article;
	protected ArticleImage currentImage;
	protected String articleLabel;
	protected ImageLoader pdfController;
    /**
     * Receives long presses and scroll offsets from subclasses; it may be null.
     */
    protected ArticleListener listener;

	public ArticleLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
	
	public Article getArticle() {
		return article;
	}
	
	public int getTopImageHeight() {
		return 0;
	}

	public void setPdfController(ImageLoader pdfController) {
		this.pdfController = pdfController;
	}
	
	public abstract void setArticle(Article article, String articleLabel,
			ArticleImage currentImage);

	public abstract void refresh();
	
    public void setListener(ArticleLayoutBase.ArticleListener listener) {
        this.listener = listener;
    }

	public void scrollToTop() {
	}
	
	/**
	 * onImageLongPress gets the press position and onScrolled gets the new and previous vertical
	 * offsets.
	 */
	public static interface ArticleListener {
        void onImageLongPress(int x, int y);
		void onScrolled(int scroll, int oldscroll);
	}
}
