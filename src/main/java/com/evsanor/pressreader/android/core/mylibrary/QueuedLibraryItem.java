/*
 * Builds a library item for an issue still in the download queue by reading its XML descriptor,
 * queue/<mediaId>.xml under getLocalDir(true), with Android SAX listeners. The constructor parses
 * that descriptor once to fill the item's metadata and count its pages. createPages parses the
 * same file again to build one Page per page element, sizing its list from that count. The layout,
 * pages and pdn paths sit under issues/<mediaId> in the same local directory, so every path
 * depends on customDir and mediaId being set first.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.layout.Bounds;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class QueuedLibraryItem extends MyLibraryItem {
    public QueuedLibraryItem(String customDir, long mediaId) {
        this.customDir = new File(customDir);
        this.mediaId = mediaId;
        // The complete flag is set before parsing, so it stays set even when the parse below
        // fails.
        statusFlags.set(QueuedLibraryItem.completeMask);
        cleanupInvalidFiles();
        // For mediaId 42 this is <local dir>/queue/42.xml.
        File queueFile = getQueueFile();
        try {
            FileInputStream inputStream = new FileInputStream(queueFile);
            // The descriptor's root element must be named m followed by the media id, e.g. m42;
            // android.sax rejects a root with any other name with a SAXException, which is caught
            // below.
            RootElement root = new RootElement("m" + this.mediaId);
            root.getChild("issue-id").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    issueId = body;
                }
            });

            root.getChild("title").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    title = body;
                }
            });

            root.getChild("enable-smart").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    isTrial = Boolean.parseBoolean(body);
                }
            });

            root.getChild("parent-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    productId = body;
                }
            });

            root.getChild("country").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    // Whitespace is stripped everywhere in the text, not only at the ends, so a
                    // body of " e n " becomes "en".
                    region = body.replaceAll("\\s", "");
                }
            });

            root.getChild("language").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    language = body.replaceAll("\\s", "");
                }
            });

            root.getChild("smartflow-disabled").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    // Only the exact text 1 hides the item; any other value, including true,
                    // leaves it false.
                    hidden = "1".equals(body);
                }
            });

            root.getChild("Certificate").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    sourceName = body;
                }
            });
            root.getChild("EncryptionType").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    // A non-numeric body throws NumberFormatException, which is unchecked and not
                    // among the catches below, so it propagates out of the constructor.
                    pageDisplayMode = Integer.valueOf(body);
                }
            });

            Element eDocumentInfo = root.getChild("DocumentInfo");
            eDocumentInfo.getChild("IsRightToLeft").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    // Only the exact lowercase text true sets preview, whereas
                    // Boolean.parseBoolean above ignores case.
                    preview = "true".equals(body);
                }
            });

            // counts the Page elements of the descriptor
            final Holder<Integer> articleCount = new Holder<>(0);
            // The listener fires once for each closing Page element. The Holder is needed because
            // the anonymous listener can only capture a final local, and its total is copied into
            // the field after parsing.
            eDocumentInfo.getChild("Pages").getChild("Page")
                    .setEndTextElementListener(new EndTextElementListener() {
                        @Override
                        public final void end(String body) {
                            articleCount.value++;
                        }
                    });
            // The inner finally closes the stream whether or not parsing throws; the outer catches
            // then only print the error.
            try {
                Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
            } finally {
                inputStream.close();
            }
            this.articleCount = articleCount.value;

            // These assignments run only after a successful parse. Any caught exception skips
            // them, leaving the fields with whatever the parse had set so far.
            purchaseCount = 1;
            freeAccess = true;
            expired = true;
            newRelease = true;
            special = true;
            subscriberRead = true;
            offline = true;
            archived = true;
            subscriberSave = true;
            subscriberShare = true;
            shared = true;
            printed = true;
            subscriberPrint = true;
            subscriberEdit = true;
            pinned = true;
            favorite = true;
            starred = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // XML descriptor of the queued issue
    private File getQueueFile() {
        return new File(getLocalDir(true), "queue/" + mediaId + ".xml");
    }

    @Override
    public final File getLayoutDir() {
        return new File(getLocalDir(true), "issues/" + mediaId + "/layout");
    }

    @Override
    public final File getPagesDir() {
        return new File(getLocalDir(true), "issues/" + mediaId + "/pages");
    }

    @Override
    public final File getPdfDir() {
        // Names a file rather than a folder: issues/42/42.pdn for mediaId 42.
        return new File(getLocalDir(true), "issues/" + mediaId + "/" + mediaId + ".pdn");
    }

    @Override
    public final List<Page> createPages(final Issue issue) {
        List<Page> pages = null;
        try {
            File queueFile = getQueueFile();
            FileInputStream inputStream = new FileInputStream(queueFile);
            RootElement root = new RootElement("m" + mediaId);
            // The initial capacity comes from the page count the constructor stored; a count of
            // zero still works, because the list simply grows.
            pages = new ArrayList<>(articleCount);
            Element pageEl = root.getChild("DocumentInfo").getChild("Pages").getChild("Page");
            // A final alias, so the anonymous listener can add to the list.
            final List<Page> finalPages = pages;
            pageEl.setStartElementListener(new StartElementListener() {
                @Override
                public final void start(Attributes attributes) {
                    Page page = new Page();
                    page.issue = issue;
                    // A missing PageNumber or ZoomScales attribute throws an unchecked exception
                    // from this listener, which the catches below don't handle.
                    page.pageNumber = Integer.parseInt(attributes.getValue("PageNumber"));
                    page.pageName = attributes.getValue("PageName");
                    page.sectionName = attributes.getValue("Section");
                    // Bounds always start at origin 0,0, with the page's W and H attributes passed
                    // through as strings.
                    page.bounds = new Bounds("0", "0", attributes.getValue("W"), attributes.getValue("H"));
                    // ZoomScales is a comma-separated list, so 100,200,400 becomes {100, 200,
                    // 400}; a space next to a comma makes parseInt throw.
                    String[] zoomsScales = attributes.getValue("ZoomScales").split(",");
                    int[] scales = new int[zoomsScales.length];
                    for (int i = 0; i < zoomsScales.length; i++) {
                        scales[i] = Integer.parseInt(zoomsScales[i]);
                    }
                    page.zoomScales = scales;
                    finalPages.add(page);
                }
            });
            try {
                Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
            } finally {
                inputStream.close();
            }
            return pages;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when opening, reading or parsing the descriptor failed, so callers must
        // handle a null list.
        return null;
    }
}
