/*
 * Reads fields by tag name (case-insensitive) from the XML the library handles: pin pad messages turned into
 * XML and the iTPVPC/SOAP replies. A SAX parse with XmlTagTextHandler over the text wrapped in one root.
 */
package es.lorlavan.paysys.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class RedCLSXmlParser {

    private static final Pattern DECLARACION_XML = Pattern.compile("<\\?xml[^>]*\\?>");
    private static final Pattern CUERPO_SOAP =
            Pattern.compile("<([\\w.-]+:)?Body(\\s[^>]*)?>(.*)</([\\w.-]+:)?Body>", Pattern.DOTALL);

    private RedCLSXmlParser() {}

    /**
     * Text of the element named tag (of all of them, joined, when it repeats); null when there is none.
     */
    public static String parserCampoRespuesta(String xml, String tag) {
        TagHandler handler = parse(xml, tag, null);
        return handler == null || handler.primerTexto == null ? null : handler.getText();
    }

    /**
     * Text of the first element named tag only; null when there is none.
     */
    public static String parserCampoRespuesta2(String xml, String tag) {
        TagHandler handler = parse(xml, tag, null);
        return handler == null ? null : handler.primerTexto;
    }

    /**
     * Value of the attribute of the first element named tag that has it; null when there is none.
     */
    public static String parserAtributte(String xml, String attribute, String tag) {
        TagHandler handler = parse(xml, tag, attribute);
        return handler == null ? null : handler.valorAtributo;
    }

    /**
     * What the SOAP Body holds, without XML declarations; text without a Body comes back with only the
     * declarations removed, so a second call changes nothing.
     */
    public static String removeSoapEnvelope(String xml) {
        String sinDeclaracion = DECLARACION_XML.matcher(xml).replaceAll("");
        Matcher cuerpo = CUERPO_SOAP.matcher(sinDeclaracion);
        return (cuerpo.find() ? cuerpo.group(3) : sinDeclaracion).trim();
    }

    private static TagHandler parse(String xml, String tag, String attribute) {
        if (xml == null) {
            return null;
        }
        TagHandler handler = new TagHandler(tag, attribute);
        String documento = "<r>" + DECLARACION_XML.matcher(xml).replaceAll("") + "</r>";
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(documento)), handler);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.w("RedCLSXmlParser", "XML no valido al buscar " + tag + ": " + e.getMessage());
            return null;
        }
        return handler;
    }

    private static class TagHandler extends XmlTagTextHandler {
        private final String tag;
        private final String atributo;
        private String primerTexto;
        private String valorAtributo;

        TagHandler(String tag, String atributo) {
            super(tag);
            this.tag = tag;
            this.atributo = atributo;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            super.startElement(uri, localName, qName, attributes);
            if (atributo != null && valorAtributo == null && qName.equalsIgnoreCase(tag)) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    if (attributes.getQName(i).equalsIgnoreCase(atributo)) {
                        valorAtributo = attributes.getValue(i);
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            super.endElement(uri, localName, qName);
            if (primerTexto == null && qName.equalsIgnoreCase(tag)) {
                primerTexto = getText();
            }
        }
    }
}
