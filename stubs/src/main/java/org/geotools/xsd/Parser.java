/*
 * Stands in for org.geotools.xsd.Parser of GeoTools' gt-xsd-core module, which Maven Central
 * does not serve. It reads OGC filter documents only; the filter itself is built by GeoTools'
 * FilterDOMParser.
 */
package org.geotools.xsd;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.geotools.filter.FilterDOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * Parses XML documents into objects.
 */
public class Parser {

    private EntityResolver entityResolver;

    /**
     * Creates a parser.
     *
     * @param configuration the kind of document to read; this stand-in reads OGC filters
     *                      whatever the configuration
     */
    public Parser(Configuration configuration) {
    }

    /**
     * Sets the resolver that the XML parser uses for external entities.
     *
     * @param entityResolver the entity resolver
     */
    public void setEntityResolver(EntityResolver entityResolver) {
        this.entityResolver = entityResolver;
    }

    /**
     * Parses a document.
     *
     * @param input the XML document
     * @return the {@link org.geotools.api.filter.Filter} built from the first child element of
     *         a {@code Filter} root element, or the parsed {@link Document} for any other root
     * @throws IOException if reading the input fails
     * @throws SAXException if the XML is malformed
     * @throws ParserConfigurationException if no XML parser can be created
     */
    public Object parse(InputStream input) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(entityResolver);
        Document document = builder.parse(input);

        Element root = document.getDocumentElement();
        // Only the root element's name decides the result here, whatever the configuration;
        // GeoTools' Parser builds the object that its configuration's bindings give.
        if ("Filter".equals(root.getLocalName())) {
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    return FilterDOMParser.parseFilter(child);
                }
            }
        }
        return document;
    }
}
