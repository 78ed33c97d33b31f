package uk.co.dalnotra.reader;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Plays the device's part in {@link Xml#parse(InputStream, Xml.Encoding, ContentHandler)}: Android parses with its
 * native Expat, which Robolectric's runtime lacks, so the JDK's SAX parser does it here (registered in
 * robolectric.properties).
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
            throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Handlers read local names and namespace URIs, which a parser that is not namespace
            // aware leaves empty.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            InputSource source = new InputSource(in);
            // The Xml.Encoding names use underscores and SAX wants hyphens, so UTF_8 becomes UTF-8
            // and US_ASCII becomes US-ASCII.
            source.setEncoding(encoding.name().replace('_', '-'));
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // The shadowed method may throw only IOException and SAXException, so the
            // configuration error is wrapped.
            throw new SAXException(e);
        }
    }
}
