/*
 * Replaces android.util.Xml's three parse entry points so parsing runs on the JDK inside
 * Robolectric. Each public overload wraps its input (a string, a reader or a byte stream with an
 * encoding) in a SAX InputSource and passes it to one private helper. That helper builds a new
 * namespace-aware SAXParserFactory and XMLReader on every call, so no parser state carries over
 * between parses. It attaches the caller's handler and parses, and reports setup failures as
 * SAXException.
 */
package com.evsanor.pressreader.android.host;

import android.util.Xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host's part: a device parses with its native Expat library, which Robolectric lacks; here the JDK's SAX
 * parser does the same work, namespace-aware as Expat is on a device.
 */
@Implements(Xml.class)
public class ShadowXml {
    /**
     * Every overload ends here, so namespace handling and error wrapping are the same whatever the
     * input form.
     */
    private static void parse(InputSource source, ContentHandler handler) throws org.xml.sax.SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (org.xml.sax.SAXException | RuntimeException e) {
            // SAX errors, including any the handler throws, and runtime exceptions pass through
            // unchanged, so callers see the original exception rather than a wrapped one.
            throw e;
        } catch (Exception e) {
            // Only checked failures reach here, such as ParserConfigurationException from
            // newSAXParser or IOException from parse; they are wrapped to fit the declared
            // SAXException.
            throw new org.xml.sax.SAXException(e);
        }
    }

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws org.xml.sax.SAXException {
        parse(new InputSource(new StringReader(xml)), handler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler handler) throws org.xml.sax.SAXException {
        parse(new InputSource(in), handler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
            throws org.xml.sax.SAXException {
        InputSource source = new InputSource(in);
        // Xml.Encoding constants use underscores while InputSource expects charset names with
        // hyphens, so UTF_8 becomes "UTF-8" and ISO_8859_1 becomes "ISO-8859-1".
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, handler);
    }
}
