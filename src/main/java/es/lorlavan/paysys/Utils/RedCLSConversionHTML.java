/*
 * Turns the HTML entities of a server reply (&lt;, &gt;, &amp;, &aacute;, &#...;) back into characters, so
 * an XML payload sent escaped inside a SOAP reply becomes markup again.
 */
package es.lorlavan.paysys.Utils;

import org.apache.commons.lang3.StringEscapeUtils;

public class RedCLSConversionHTML {

    private RedCLSConversionHTML() {}

    @SuppressWarnings("deprecation")
    public static String realizarConversionDeHtml(String html) {
        return StringEscapeUtils.unescapeHtml4(html);
    }
}
