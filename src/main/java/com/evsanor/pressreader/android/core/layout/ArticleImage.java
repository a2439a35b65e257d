/*
 * Holds one article region's guid, owning Article, caption and byline blocks, bounds and an
 * optional URL, and builds these objects from two sources. The nested ArticleParser wires SAX
 * callbacks: the start of an article element creates the object, the rect child fills the bounds,
 * nested TextBlockParsers collect caption and byline, and the end event moves their blocks in and
 * appends the region to articles. The parent field must be set before the parse reaches an
 * article, since each start copies it into the new region. fromJson builds a region from a Gson
 * object instead and never sets regionGuid or parser.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xml.sax.Attributes;

/**
 * Layout region for one article, filled either by the SAX listeners in ArticleParser or by
 * fromJson.
 */
public final class ArticleImage {
    public UUID regionGuid;
    /**
     * Copied from ArticleParser.parent at each start; fromJson leaves it null.
     */
    public Article parser;

    public TextBlock title;
    public TextBlock byline;

    public Bounds rect;

    /**
     * Only fromJson sets it; regions from the SAX listeners keep it null.
     */
    protected String url;

    private ArticleImage() {
    }

    public static final class ArticleParser {

        ArticleImage current;

        /**
         * Never reset here, so a parser used again keeps appending to the same list.
         */
        List<ArticleImage> articles = null;
        final TextBlock.TextBlockParser titleParser;
        final TextBlock.TextBlockParser bylineParser;
        Article parent;

        /**
         * Registers listeners on the article element; each start replaces current, so one parser
         * handles one article at a time and collects them in order.
         */
        public ArticleParser(final Element e) {
            titleParser = new TextBlock.TextBlockParser(e.getChild("caption"));
            bylineParser = new TextBlock.TextBlockParser(e.getChild("byline"));

            e.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    current = new ArticleImage();
                    // UUID.fromString throws on a missing or malformed regionguid, which aborts
                    // the whole SAX parse.
                    current.regionGuid = UUID.fromString(attributes.getValue("regionguid"));
                    current.parser = parent;
                }
            });

            // This child listener fires while the article element is open, so it writes to the
            // region created by the latest start.
            e.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Bounds.parse returns null on bad text, so rect may stay null.
                    current.rect = Bounds.parse(body);
                }
            });

            e.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    current.title = titleParser.getBlock();
                    // The child parsers are reused for every article; clearing their block stops
                    // one article's caption or byline leaking into the next.
                    titleParser.block = null;

                    current.byline = bylineParser.getBlock();
                    bylineParser.block = null;

                    if (articles == null) {
                        articles = new ArrayList<>();
                    }
                    // The list is only created on the first finished article, so it stays null
                    // when none were parsed.
                    articles.add(current);
                }
            });
        }

        public static ArticleImage fromJson(JsonObject jsonObject) {
            ArticleImage article = new ArticleImage();

            JsonElement byline = jsonObject.get("Byline");
            // Byline and Title are optional: a missing key and an explicit JSON null both leave
            // the block null.
            if (byline != null && !byline.isJsonNull()) {
                article.byline = new TextBlock(byline.getAsString());
            }

            JsonElement title = jsonObject.get("Title");
            if (title != null && !title.isJsonNull()) {
                article.title = new TextBlock(title.getAsString());
            }

            // Width and Height are required and make the rect origin 0,0; a missing key throws.
            article.rect = new Bounds(0, 0, jsonObject.get("Width").getAsInt(), jsonObject.get("Height").getAsInt());
            JsonElement url = jsonObject.get("Url");
            // A missing key or an explicit JSON null is skipped.
            if (url != null && !url.isJsonNull()) {
                article.url = url.getAsString();
            }
            return article;
        }
    }
}
