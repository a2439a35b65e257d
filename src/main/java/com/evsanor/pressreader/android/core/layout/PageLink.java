/*
 * Links an article to a page number, with the bounds parsed from its rect child element.
 */
package com.evsanor.pressreader.android.core.layout;

public final class PageLink 
{
	private final Article sourceArticle;
	public final int pageNumber;
	
	public Bounds rect;
	
	public PageLink(Article sourceArticle, int pageNumber) 
	{
		this.sourceArticle = sourceArticle;
		this.pageNumber = pageNumber;
	}

}
