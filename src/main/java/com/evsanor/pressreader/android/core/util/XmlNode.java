/*
 * Builds a mutable element tree from XML read from a file, stream or string, and writes that tree
 * back out as XML text. Parsing fills the node it is called on as the document root and hangs new
 * nodes under it. Each child is linked to its parent, and each node keeps a name map giving the
 * position of its first child with each tag name. Lookups go through that map, and toString walks
 * the tree depth first from the node it is called on. Parsing adds to whatever a node already
 * holds, so call clear before reusing a node.
 */
package com.evsanor.pressreader.android.core.util;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/*
 * Parses XML into a tree of nodes and can write the tree back as XML.
 */
public final class XmlNode {

    public String name = "";
    public String text = "";
    private boolean isLeaf = true;
    private XmlNode parent = null;
    private HashMap<String, String> attributes = new HashMap<>();
    public ArrayList<XmlNode> children = new ArrayList<>();
    /**
     * Maps a tag name to the index in children of the first child with that name; later children
     * with the same name are reachable only through children or getChildAt.
     */
    private HashMap<String, Integer> childIndex = new HashMap<>();

    public XmlNode() { }

    /**
     * Parse failures are swallowed, so a missing or unreadable file leaves an empty node whose
     * name is "".
     */
    public XmlNode(File file) {
        this();
        loadFile(file);
    }

    private boolean loadFile(File filepath) {
        InputStream is;
        try {
            is = new FileInputStream(filepath);
            return parseStream(is);
        } catch (FileNotFoundException e) {
        }
        return false;
    }

    public final boolean parseStream(InputStream xmlStream) {
        // Decodes with the platform default charset, not the encoding declared inside the XML.
        InputStreamReader reader = new InputStreamReader(xmlStream);
        return parseReader(reader);
    }

    public final boolean parseString(String xmlStr) {
        StringReader stringReader = new StringReader(xmlStr);
        return parseReader(stringReader);
    }

    private boolean parseReader(Reader reader) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName and getAttributeName return local names without
            // prefixes, so elements that differ only by prefix share one childIndex key.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            try {
                xpp.setInput(reader);
                int eventType;
                // The first start tag fills this node itself rather than a new child, so the
                // document root becomes this object.
                boolean isFirst = true;
                XmlNode currNode = this;
                eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (currNode != null) {
                        if (eventType == XmlPullParser.START_TAG) {
                            XmlNode newNode;

                            if (isFirst) {
                                newNode = this;
                            } else {
                                newNode = new XmlNode();
                            }

                            newNode.name = xpp.getName();
                            if (!isFirst) {
                                newNode.parent = currNode;
                                currNode.children.add(newNode);
                                currNode.isLeaf = false;

                                // Only the first child with a given name is indexed; for
                                // <a><b/><c/><b/></a>, the map of a holds b→0 and c→1.
                                if (!currNode.childIndex.containsKey(newNode.name)) {
                                    currNode.childIndex.put(newNode.name, currNode.children.size() - 1);
                                }
                            }

                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String aname = xpp.getAttributeName(i);
                                String avalue = xpp.getAttributeValue(i);
                                // Attributes with the same local name overwrite each other, and
                                // the last one wins.
                                newNode.attributes.put(aname, avalue);
                            }
                            currNode = newNode;
                            isFirst = false;
                        }
                        if (eventType == XmlPullParser.TEXT) {
                            // Each text event replaces the previous one, so <a>x<b/>y</a> leaves a
                            // with text "y"; whitespace between child tags can also overwrite
                            // earlier text.
                            currNode.text = xpp.getText();
                        }
                        if (eventType == XmlPullParser.END_TAG) {
                            currNode = currNode.parent;
                        }
                        eventType = xpp.next();
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception er) {
            // Any parser or I/O failure returns false and keeps the nodes built before the error.
            er.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean writeTo(XmlSerializer serializer) {
        try {
            // Empty namespace strings write the names unprefixed.
            serializer.startTag("", name);

            // write attributes if any
            for (String atr_name : attributes.keySet()) {
                // Attribute order follows HashMap iteration, not the order in the source.
                serializer.attribute("", atr_name, attributes.get(atr_name));
            }

            // write node with children
            for (XmlNode node : children) {
                node.writeTo(serializer);
            }

            // write text if XmlNode is leaf
            if (children.size() == 0) {
                // Text is written only when a node has no children, so the text of a node that has
                // children is dropped on output.
                serializer.text(this.text);
            }

            // close node tag
            serializer.endTag("", name);

            if (parent == null) {
                // Only a node with no parent ends the document; startDocument is never called on
                // this path, so the output has no XML declaration.
                serializer.endDocument();
            }
        } catch (Exception er) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
        } catch (Exception er) {
            // Any serializer failure yields an empty string instead of an exception.
            return "";
        }
        if (writeTo(serializer)) {
            try {
                serializer.flush();
            } catch (Exception er) {
                return "";
            }
            return writer.toString();
        }
        return "";
    }

    public final String getAttribute(String attrName) {
        // Returns null when the attribute is absent.
        return attributes.get(attrName);
    }

    public final XmlNode getChild(String childTag) {
        if (childIndex.containsKey(childTag)) {
            return this.children.get(childIndex.get(childTag));
        }
        // A missing tag gives a fresh empty node instead of null, so chained calls like
        // getChild("a").getChild("b") end at a node with empty name and text rather than throwing.
        return new XmlNode();
    }

    public final boolean hasChild(String childTag) {
        return this.childIndex.containsKey(childTag);
    }

    public final XmlNode getChildAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..children.size()-1.
        return this.children.get(index);
    }

    /**
     * Recursively detaches and empties all descendants; the name and text of this node are kept.
     */
    public final void clear() {
        this.parent = null;
        this.attributes.clear();
        this.childIndex.clear();
        for (XmlNode n: this.children) {
            n.clear();
        }
        this.children.clear();
    }
}
