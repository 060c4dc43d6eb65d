/*
 * Collects, during SAX parsing, the text inside elements whose qualified name equals tagName
 * case-insensitively, concatenating every matching chunk into one string read through getText.
 */
package es.lorlavan.paysys.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XmlTagTextHandler extends DefaultHandler {
	private String tagName;
	private String text="";
	private boolean insideTag;

	XmlTagTextHandler(String tagName) { 				
		this.tagName = tagName;				

	}

	String getText() {
		return text;
	}

	@Override
	public void processingInstruction(String target, String data) { 
	}  

	@Override  
	public void characters(char[] ch, int start, int length) {  			   
		if(insideTag) {
			String value = new String(ch, start, length);
			text = text.concat(value);
		}
	}

	@Override  
	public void endElement(String uri, String localName, String qName) { 
		if (qName.equalsIgnoreCase(tagName)) {   
			insideTag=false;
		}  
	}  

	@Override  
	public void startElement(String uri, String localName, String qName, Attributes attributes) {  
		// Every start element resets the flag, so text inside a target element that follows a
		// nested child's opening tag is not collected.
		insideTag = qName.equalsIgnoreCase(tagName);
	}  
}
