/*
 * Holds one article's layout data and reads its text. ArticleParser builds articles either from
 * android.sax events, where listeners on the article element and its children share currentArticle
 * between start and end, or from one JSON object. The text is read on demand from the issue's
 * layout zip under imageFile. Articles continue one another through fromLink and toLink, and
 * getLinkedArticles walks that chain so blocks, anchors, region id and root cover the whole chain.
 * buildSummaryHtml joins title, byline, issue data and the start of the text into a short summary.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.util.FileUtils;

public final class Article
{
	/**
	 * getKey returns this when it is non-empty and falls back to regionId otherwise.
	 */
	public String articleKey;
	public String regionId;
	public String articleId;
	public Page section;
	public Issue issue;
	public Page subsectionRef;
	/**
	 * The XML parser reads this with a Canadian number format and leaves it 0 on a parse error;
	 * the JSON parser's optDouble gives NaN when "Rate" is absent.
	 */
	public double rate;
	
	public TextBlock title;
	public TextBlock subtitle;
	public TextBlock copyright;
	public TextBlock byline;
	public TextBlock annotation;
	/**
	 * Filled only by the XML parser, from the subsection child element.
	 */
	TextBlock subsection;
	
	/**
	 * Name of the layout zip entry with this article's text, from the text element's "file"
	 * attribute; readBlocks skips articles where it is null or empty.
	 */
	String imageFile;
	public String summaryText;
	public String label;
	public String category;
	/**
	 * The JSON parser fills this. When it is null, every getBlocks call reads the zip again,
	 * because the loaded list is not stored back here.
	 */
	public List<String> blocks;
	
	/**
	 * Page regions from the article's rect elements; boundingRect merges them into one Rect.
	 */
	public final List<Bounds> rects = new ArrayList<Bounds>();
	
	public CrossLink fromLink, toLink;
	public PageLink toPageLink;
	
	/**
	 * At the end of an XML article element this is replaced by the image parser's list, which may
	 * be null; getAnchors skips null and empty lists.
	 */
	public List<ArticleImage> anchors = new ArrayList<ArticleImage>();
	
	/**
	 * Order of the article in its parser (from articleCount) or the JSON "Idx" value.
	 */
	int index;

	public int pageSpan;

	public int firstPage;
	public int lastPage;
	public int columnIndex;

	public boolean primary;
	public boolean enabled = true;
	public boolean hasText;
	public boolean selectable = true;
	/**
	 * Set when the issue's marker table names this article; groupMarked when it names any article
	 * linked with it.
	 */
	public boolean marked;
	public boolean groupMarked;

	private Article()
	{
	}

	/**
	 * Returns the stored blocks if set; otherwise it reads every article in the linked chain,
	 * without soft hyphens.
	 */
	public List<String> getBlocks() throws IOException
	{
		if (blocks == null)
		{
			return loadBlocks(true, false);
		}
		
		return blocks;
	}
	
	/**
	 * Opens the issue's layout directory as a zip and always closes it, even if reading fails;
	 * errors on close are ignored, and read errors still propagate.
	 */
	public List<String> loadBlocks(boolean connectedArticles, boolean loadHyphenPositions) throws IOException
	{
		List<String> blocks;
		ZipFile layoutFile = null;
		
		try
		{
			layoutFile = new ZipFile(issue.library.getLayoutDir());
			blocks = readBlocks(layoutFile, connectedArticles, loadHyphenPositions);
		}
		finally
		{
			try { if (layoutFile != null) layoutFile.close(); } catch (IOException e) { }
		}
		
		return blocks;
	}
	
	/**
	 * Reads the chain in top-to-bottom order, so the lines of later parts follow those of earlier
	 * ones. Each article's entry is optionally given soft hyphens and then split into lines; lines
	 * that are blank after trimming are dropped, and the others are kept untrimmed.
	 */
	public List<String> readBlocks(ZipFile layoutFile, boolean connectedArticles, boolean loadHyphenPositions) throws IOException
	{
		List<String> blocks = new ArrayList<String>();

		for (Article article : getLinkedArticles(connectedArticles))
		{
			if (article.imageFile == null || article.imageFile.length() == 0)
				continue;
			
			String text = FileUtils.readAllLines(layoutFile.getInputStream(layoutFile.getEntry(article.imageFile))).toString();

			if (loadHyphenPositions)
			{
				DataInputStream stream = null;
				
				try
				{
					// The ".h" entry holds little-endian 16-bit positions where soft hyphens are inserted
					ZipEntry entry = layoutFile.getEntry(article.imageFile + ".h");
					if (entry != null)
					{
						stream = new DataInputStream(new BufferedInputStream(layoutFile.getInputStream(entry)));
						
						// Two bytes per position, so a 6-byte entry yields 3 positions; an unknown
						// size (-1) divides to 0 and reads nothing.
						int wordCount = (int) (entry.getSize() / 2);
						final char shy = '\u00AD';
						
						StringBuilder sb = new StringBuilder();
						
						int prevPos = 0;
						int pos;
						
						for (int j = 0; j < wordCount; j++)
						{
							// readShort is big-endian, so the bytes are swapped to read
							// little-endian and masked to 0..65535: bytes 0A 00 become 10.
							int v = Short.reverseBytes(stream.readShort()) & 0xffff;
							
							// Positions that go backwards or run past the text are skipped, which
							// keeps the substring bounds valid. Example: "newspaper" with 3 and 6
							// becomes "new", U+00AD, "spa", U+00AD, "per".
							if (v >= prevPos && v <= text.length())
							{
								pos = v;
								
								sb.append(text.substring(prevPos, pos));
								sb.append(shy);
								
								prevPos = pos;
							}
						}
										
						// Appends the text after the last hyphen position; a position equal to the
						// length leaves nothing to append.
						if (prevPos < text.length())
						{
							sb.append(text.substring(prevPos));
						}

						text = sb.toString();
					}
				}
				finally
				{
					if (stream != null) try { stream.close(); } catch (IOException e) { }
				}
			}

			BufferedReader reader = null;
			
			try
			{
				reader = new BufferedReader(new StringReader(text));
				
				String line;
				while ((line = reader.readLine()) != null)
				{
					if (!TextUtils.isEmpty(line.trim()))
					{
						blocks.add(line);
					}
				}
			}
			finally
			{
				if (reader != null) reader.close();
			}
		}
		
		return blocks;
	}
	
	/**
	 * Copies the first Bounds into a Rect and widens it to cover each later one; returns null for
	 * a null or empty list. Example: (0,0,10,10) and (5,5,10,10) give left 0, top 0, right 15,
	 * bottom 15.
	 */
	public static Rect boundingRect(List<Bounds> rects) 
	{
		if (rects == null || rects.isEmpty())
			return null;
		
		Rect br = null;
		
		for (Bounds b : rects)
		{
			if (br == null)
			{
				 br = b.toRect();
				 continue;
			}
			
			br.left = Math.min(br.left, b.left);
			br.top = Math.min(br.top, b.top);
			br.bottom = Math.max(br.bottom, b.top + b.height);
			br.right = Math.max(br.right, b.left + b.width);
		}
		
		return br;
	}

	/**
	 * Gathers the anchors of every article in the linked chain in chain order, and returns null
	 * rather than an empty list when there are none.
	 */
	public List<ArticleImage> getAnchors()
	{
		List<ArticleImage> result = new ArrayList<ArticleImage>();
		
		for (Article article : getLinkedArticles(true))
		{
			if (article.anchors == null || article.anchors.size() == 0)
				continue;

			for (ArticleImage anchor : article.anchors)
			{
				result.add(anchor);
			}
		}
		
		return result.size() == 0 ? null : result;
	}
	
	/**
	 * With false, returns only this article. With true, it walks fromLink backwards, inserting
	 * each article at the front, then walks toLink forwards, appending. Each walk stops at a
	 * missing link, an unresolvable target, or an article already in the list, so a loop cannot
	 * repeat. Example: A→B→C called on B gives [A, B, C].
	 */
	public List<Article> getLinkedArticles(boolean mainOnly) 
	{
		List<Article> result = new ArrayList<Article>();
		
		result.add(this);
		
		if (!mainOnly)
			return result;
		
		// In top direction
		
		Article article = this;
		while (true)
		{
			if (article.fromLink == null)
				break;
			
			article = article.fromLink.resolveArticle();
			
			if (article == null || result.contains(article))
				break;
				
			result.add(0, article);
		}
		
		// In bottom direction
		
		article = this;
		while (true)
		{
			if (article.toLink == null)
				break;
			
			article = article.toLink.resolveArticle();

			if (article == null || result.contains(article))
				break;
				
			result.add(article);
		}
		
		return result;
	}


	/**
	 * The XML constructor only registers listeners, and articles grows as the document is parsed;
	 * the JSON constructor builds one article at once.
	 */
	public static final class ArticleParser
	{
		public List<Article> articles = null;

		Page section;
		int articleCount = 0;
		Article currentArticle;

		public ArticleParser(final Issue issue, Element articleElement)
		{
			final TextBlock.TextBlockParser titleParser = new TextBlock.TextBlockParser(articleElement.getChild("title"));
			final TextBlock.TextBlockParser subtitleParser = new TextBlock.TextBlockParser(articleElement.getChild("subtitle"));
			final TextBlock.TextBlockParser copyrightParser = new TextBlock.TextBlockParser(articleElement.getChild("copyright"));
			final TextBlock.TextBlockParser bylineParser = new TextBlock.TextBlockParser(articleElement.getChild("byline"));
			final TextBlock.TextBlockParser subsectionParser = new TextBlock.TextBlockParser(articleElement.getChild("subsection"));
			final TextBlock.TextBlockParser annotationParser = new TextBlock.TextBlockParser(articleElement.getChild("annotation"));
			final ArticleImage.ArticleParser imageParser = new ArticleImage.ArticleParser(articleElement.getChild("image"));

			articleElement.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attributes)
				{
					currentArticle = new Article();
					// articleCount gives each article its order of appearance within this parser.
					currentArticle.index = articleCount++;
					currentArticle.issue = issue;
					currentArticle.section = section;

					currentArticle.articleId = attributes.getValue("AID");
					currentArticle.regionId = attributes.getValue("region-id");
					currentArticle.articleKey = attributes.getValue("article-key");

					String rateString = attributes.getValue("article-rate");

					if (rateString != null && rateString.length() > 0)
					{
						try {
							// Locale.CANADA uses '.' as the decimal separator, so "0.75" parses as
							// 0.75; on failure the trace is printed and rate stays 0.
							currentArticle.rate = NumberFormat.getInstance(Locale.CANADA).parse(rateString).doubleValue();
						}
						catch (Exception e) { e.printStackTrace(); }
					}

					// String.valueOf turns a missing AID into the key "null" instead of throwing.
					issue.articlesById.put(String.valueOf(currentArticle.articleId), currentArticle);
					// Points the image parser at the new article so the images parsed next belong
					// to it.
					imageParser.parent = currentArticle;
				}
			});

			articleElement.getChild("text").setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attributes)
				{
					currentArticle.imageFile = attributes.getValue("file");
				}
			});

			articleElement.getChild("rect").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					Bounds r = Bounds.parse(body);

					if (r != null)
					{
						currentArticle.rects.add(r);
					}
				}
			});

			Element toLinkElement = articleElement.getChild("toCrossLinkArticle");

			toLinkElement.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attributes)
				{
					// UUID.fromString throws IllegalArgumentException on a malformed AID, which
					// stops the parse.
					currentArticle.toLink = new CrossLink(currentArticle, UUID.fromString(attributes.getValue("AID")));
				}
			});
			
			toLinkElement.getChild("rect").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					Bounds r = Bounds.parse(body);

					if (r != null)
					{
						// The child rect ends after its parent's start listener has run, so the
						// link it updates already exists.
						currentArticle.toLink.rect = r;
					}
				}
			});

			Element fromLinkElement = articleElement.getChild("fromCrossLinkArticle");
			
			fromLinkElement.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attributes)
				{
					currentArticle.fromLink = new CrossLink(currentArticle, UUID.fromString(attributes.getValue("AID")));
				}
			});
			
			fromLinkElement.getChild("rect").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					Bounds r = Bounds.parse(body);

					if (r != null)
					{
						currentArticle.fromLink.rect = r;
					}
				}
			});

			Element toPageElement = articleElement.getChild("toCrossLinkPage");
			
			toPageElement.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attributes)
				{
					currentArticle.toPageLink = new PageLink(currentArticle, Integer.parseInt(attributes.getValue("PageNo")));
				}
			});
			
			toPageElement.getChild("rect").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					Bounds r = Bounds.parse(body);

					if (r != null)
					{
						currentArticle.toPageLink.rect = r;
					}
				}
			});

			articleElement.setEndElementListener(new EndElementListener()
			{
				@Override
				public void end()
				{
					// Each text-block parser's result is taken and then reset to null, so an
					// article with no such child does not inherit the previous article's block.
					currentArticle.title = titleParser.getBlock();
					titleParser.block = null;

					currentArticle.subtitle = subtitleParser.getBlock();
					subtitleParser.block = null;

					currentArticle.copyright = copyrightParser.getBlock();
					copyrightParser.block = null;

					currentArticle.byline = bylineParser.getBlock();
					bylineParser.block = null;

					currentArticle.subsection = subsectionParser.getBlock();
					subsectionParser.block = null;

					currentArticle.annotation = annotationParser.getBlock();
					annotationParser.block = null;

					// Hands the collected images to this article and clears the list so the next
					// article starts with none.
					currentArticle.anchors = imageParser.articles;
					imageParser.articles = null;

					if (articles == null)
					{
						articles = new ArrayList<Article>();
					}

					// An article without a title element gets an empty TextBlock, so title is
					// never null after XML parsing.
					if (currentArticle.title == null)
					{
						currentArticle.title = new TextBlock();
					}

					articles.add(currentArticle);
				}
			});
		}

		/**
		 * Builds one article from a JSON object; issue and section are passed in, and index comes
		 * from "Idx".
		 */
		public ArticleParser(JSONObject json, Issue issue, Page section)
		{
			currentArticle = new Article();

			currentArticle.regionId = json.optString("Id");

			if (!json.isNull("Title")) {
				currentArticle.title = new TextBlock(json.optString("Title"));
			}
			if (!json.isNull("Byline")) {
				currentArticle.byline = new TextBlock(json.optString("Byline"));
			}

			// "ArticleIdUUID" is preferred over "Uid"; with neither, articleId stays null.
			if (!json.isNull("ArticleIdUUID")) {
				currentArticle.articleId = json.optString("ArticleIdUUID");
			} else if (!json.isNull("Uid")) {
				currentArticle.articleId = json.optString("Uid");
			}

			currentArticle.index = json.optInt("Idx");
			currentArticle.section = section;
			currentArticle.issue = issue;

			currentArticle.blocks = new ArrayList<String>();

			JSONArray blocksArray = json.optJSONArray("Blocks");

			// Each element's "Text" becomes one block, in array order.
			if (blocksArray != null) {
				for (int i = 0; i < blocksArray.length(); i++)
				{
					currentArticle.blocks.add(blocksArray.optJSONObject(i).optString("Text"));
				}
			} else {
				// Without "fullText" the single "Text" value becomes the only block; otherwise
				// the full text is split into one block per line.
				if (json.isNull("fullText")) {
					currentArticle.blocks.add(json.optString("Text"));
				} else {
					// split drops trailing empty strings, so "a\nb\n" gives the blocks "a" and
					// "b".
					currentArticle.blocks.addAll(Arrays.asList(json.optString("fullText").split("\n")));
				}
			}

			if (!json.isNull("Subtitle")) {
				currentArticle.subtitle = new TextBlock(json.optString("Subtitle"));
			}
			if (!json.isNull("copyright")) {
				currentArticle.copyright = new TextBlock(json.optString("copyright"));
			}
			if (!json.isNull("annotation")) {
				currentArticle.annotation = new TextBlock(json.optString("annotation"));
			}
			// When both keys are present, "Annotation" overwrites the "annotation" read just
			// above.
			if (!json.isNull("Annotation")) {
				currentArticle.annotation = new TextBlock(json.optString("Annotation"));
			}

			currentArticle.rate = json.optDouble("Rate");

			if (articles == null) {
				articles = new ArrayList<Article>();
			}

			articles.add(currentArticle);
		}
	}

	/**
	 * Returns the region id of the first primary article in chain order, or the root's region id
	 * when none is primary.
	 */
	public String getRegionId() 
	{
		List<Article> articles = getLinkedArticles(true);
		
		for (Article article : articles)
		{
			if (!article.primary)
				continue;
			
			return article.regionId;
		}
		
		return articles.get(0).regionId;
	}

	/**
	 * Returns the key (articleKey, else regionId) of the first article in the linked chain.
	 */
	public String getDisplayTitle()
	{
		Article article = getRootArticle();
		
		if (article != null)
		{
			return article.getKey();
		}
		else
		{
			return getKey();
		}
	}
	
	/**
	 * The chain list always contains this article, so index 0 exists; it is this article when it
	 * has no earlier part.
	 */
	public Article getRootArticle()
	{
		List<Article> articles = getLinkedArticles(true);
		return articles.get(0);
	}
	
	public String getKey()
	{
		if (!TextUtils.isEmpty(articleKey))
		{
			return this.articleKey;
		}
		else
		{
			return regionId;
		}
	}	

	/**
	 * Matches against the lower-case form from UUID.toString, so an upper-case region_ud finds
	 * nothing.
	 */
	public ArticleImage findAnchor(String region_ud) 
	{
		List<ArticleImage> anchors = getAnchors();
		if (anchors == null)
		{
			return null;
		}

		for (ArticleImage anchor : anchors)
		{
			if (region_ud.equals(anchor.regionGuid.toString()))
			{
				return anchor;
			}
		}

		return null;
	}

	public final String buildSummaryHtml(String moreUrl)
	{
		StringBuilder bodyBuilder = new StringBuilder();

		if (annotation != null && !TextUtils.isEmpty(annotation.text))
		{
			bodyBuilder.append(annotation.text);
			bodyBuilder.append(". ");
		}

		try {
			final List<String> blocks = getBlocks();
			if (null != blocks) {
				// Blocks are added whole until the body passes 255 characters, so it can
				// overshoot: 102 chars of annotation plus blocks of 120 and 80 stops at 302.
				for (String block : blocks) {
					bodyBuilder.append(block);
					if (bodyBuilder.length() > 255)
						break;
				}
			}
		}
		catch (IOException e) {
			// A read failure leaves the body with the annotation and any blocks already added.
			e.printStackTrace();
		}

		StringBuilder htmlBuilder = new StringBuilder();

		if (title != null && !TextUtils.isEmpty(title.text))
		{
			htmlBuilder.append(title.text);
			htmlBuilder.append("\n");
		}

		if (byline != null && !TextUtils.isEmpty(byline.text))
		{
			htmlBuilder.append(byline.text);
			htmlBuilder.append("\n");
		}

		if (issue != null && !TextUtils.isEmpty(issue.title))
		{
			htmlBuilder.append(issue.title);
			htmlBuilder.append("\n");
		}

		Date issueDate = issue.date;
		// A date equal to the epoch is treated as having no date and omitted.
		if (issueDate != null && !issueDate.equals(new Date(0))) {
			// Formats in the device's default locale, such as "5 March 2014".
			SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy");
			htmlBuilder.append(format.format(issueDate));
		}

		htmlBuilder.append("\n");
		htmlBuilder.append(bodyBuilder);
		htmlBuilder.append("...");
		htmlBuilder.append(String.format("<a href=\"%s\">%s</a>", moreUrl,
				PressReaderApplication.instance.getResources().getString(R.string.more)
		));
		htmlBuilder.append("\n");
		htmlBuilder.append(PressReaderApplication.instance.buildCopyright(
				PressReaderApplication.instance.getString(R.string.copyright_send_by_email),
				PressReaderApplication.instance.getString(R.string.copyright_receipt_email)));
		return htmlBuilder.toString();
	}

}
