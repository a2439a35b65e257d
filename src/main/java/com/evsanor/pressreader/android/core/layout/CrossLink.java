/*
 * Points from an article to another article of the same issue by UUID; resolveArticle looks it up
 * on each call.
 */
package com.evsanor.pressreader.android.core.layout;

import java.util.UUID;

public final class CrossLink 
{
	final private Article article;
	final private UUID targetId;

	public Bounds rect;

	public CrossLink(Article article, UUID targetId) 
	{
		this.article = article;
		this.targetId = targetId;
	}

	public Article resolveArticle() 
	{
		if (article == null)
			return null;
		
		return article.issue.getArticle(targetId);
	}
}
