/*
 * Outcome shared by the library's responses: status 0 when the operation was done, else an error code, with
 * its text in msgKO. Also holds the XML reading the reply classes of this package share.
 */
package es.lorlavan.paysys.Operative.Managers;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

public class RedCLSGenericOperativeResponse {

    private int status;
    private String msgKO;

    public void fillWithException(RedCLSProcesoErroneoException exception) {
        status = exception.getErrorCode();
        msgKO = exception.getMsgReturn();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsgKO() {
        return msgKO;
    }

    public void setMsgKO(String msgKO) {
        this.msgKO = msgKO;
    }

    /**
     * A server reply is an error when it could not be read or carries a Codigo other than "0"; the status
     * is then errorCode and msgKO the reply's Descripcion (or mensaje). Returns whether it was an error.
     */
    boolean fillWithReplyError(Element reply, int errorCode) {
        String codigo = text(reply, "Codigo");
        if (reply != null && (codigo == null || codigo.equals("0"))) {
            return false;
        }
        String descripcion = text(reply, "Descripcion");
        fillWithException(new RedCLSProcesoErroneoException(descripcion != null ? descripcion
                : reply != null ? text(reply, "mensaje") : "Respuesta no valida", errorCode));
        return true;
    }

    /**
     * The reply wrapped in one root element (so several top elements are fine), or null when it is not XML
     * holding elements.
     */
    static Element parseXml(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            String document = "<r>" + xml.replaceAll("<\\?xml[^>]*\\?>", "") + "</r>";
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(document))).getDocumentElement();
            return root.getElementsByTagName("*").getLength() > 0 ? root : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Elements under scope named tag, compared without case, in document order.
     */
    static List<Element> elements(Element scope, String tag) {
        List<Element> found = new ArrayList<>();
        if (scope != null) {
            NodeList all = scope.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                if (all.item(i).getNodeName().equalsIgnoreCase(tag)) {
                    found.add((Element) all.item(i));
                }
            }
        }
        return found;
    }

    /**
     * Text of the first element under scope named tag, or null when there is none.
     */
    static String text(Element scope, String tag) {
        List<Element> found = elements(scope, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
