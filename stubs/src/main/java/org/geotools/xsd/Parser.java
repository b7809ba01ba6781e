/* SKELETON: to be written */
package org.geotools.xsd;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

public class Parser {
    public Parser(Configuration configuration) { }
    public void setEntityResolver(EntityResolver entityResolver) { }
    public Object parse(InputStream input) throws IOException, SAXException, ParserConfigurationException { throw new UnsupportedOperationException("not written yet"); }
}
