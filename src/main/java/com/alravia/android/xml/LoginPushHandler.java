/*
 * Builds a LoginPushBean from a SAX parse of the login push response, and also rebuilds the markup
 * as text. startDocument must run first, because it creates the allbuilder that startElement,
 * characters and endElement all append to. startElement clears the per-element text buffer,
 * characters feeds both buffers, and endElement copies the buffered text into the bean field that
 * matches the element's local name.
 */
package com.alravia.android.xml;

import com.alravia.android.bean.LoginPushBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Controlador para parsear el xml con los datos del login PUSH
 * 
 * 
 */
public class LoginPushHandler extends DefaultHandler {

    /**
     * Holds the text of the most recently opened element only. It is reset at each start tag, so a
     * container's text at its end tag covers only what followed its last child's start tag.
     */
    private StringBuilder builder;
    private StringBuilder allbuilder;
    
    private LoginPushBean loginPushBean = new LoginPushBean();
    
    private static final String ID = "id";
    private static final String TOKEN = "token";
    private static final String HOST ="host";
    private static final String PORT ="port";
    
    public LoginPushHandler() {
	super();
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
	super.characters(ch, start, length);
	builder.append(ch, start, length);
	allbuilder.append(ch, start, length);
    }
    
    @Override
    public void endDocument() throws SAXException {
	super.endDocument();
    }
    
    @Override
    public void endElement(String p_uri, String localName, String qName) throws SAXException {
	super.endElement(p_uri, localName, qName);
	allbuilder.append("</");
	allbuilder.append(qName).append(">");
		
	if (ID.equals(localName)){
	    loginPushBean.setId(builder.toString());
	} else if (TOKEN.equals(localName)) {
	    loginPushBean.setToken(builder.toString());
	} else if (HOST.equals(localName)) {
	    loginPushBean.setHost(builder.toString());
	} else if (PORT.equals(localName)) {
	    // Port text that is empty or not numeric makes parseInt throw NumberFormatException, which
	    // is not a SAXException and ends the parse.
	    loginPushBean.setPort(Integer.parseInt(builder.toString()));
	}
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes p_attributes) throws SAXException {
	super.startElement(uri, localName, qName, p_attributes);
	builder = new StringBuilder();

	allbuilder.append("<").append(qName);
	
	if (uri != null && !"".equals(uri)) {
	    // The prefix comes from qName. A qName without ':' is in the default namespace.
	    int colon = qName.indexOf(":");
	    // For example, qName "p:id" with uri "urn:x" adds ' xmlns:p="urn:x"', while qName "id"
	    // with the same uri adds ' xmlns="urn:x"'.
	    allbuilder.append(colon < 0 ? " xmlns" : " xmlns:" + qName.substring(0, colon))
	    	.append("=\"")
	    	.append(uri).append("\"");
	}
	
	for (int i = 0; i < p_attributes.getLength(); i++) {
	    allbuilder.append(p_attributes.getQName(i))
	    .append("=\"").append(p_attributes.getValue(i))
	    .append("\"");
	}
	allbuilder.append(">");
    }
    
    /**
     * Obtiene el objeto parseado
     * 
     * @return el objeto parseado
     */
    public LoginPushBean getLoginPushBean() {
		return loginPushBean;
	}
    
    @Override
    public void startDocument() throws SAXException {
	super.startDocument();
	allbuilder = new StringBuilder();
    }
    
}
