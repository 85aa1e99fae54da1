/*
 * Acts as a SAX callback handler that turns a document of feature elements into a list of Features
 * objects. startDocument creates the list. startElement opens a Features for each feature element
 * and records the current element name. characters copies name, image or activity text into the
 * open object, and endElement adds it to the list. getParsedData returns the list once parsing is
 * done.
 */
package com.briritra.app.system.logic;

import com.briritra.app.system.pojo.Features;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MainActivityHandler extends DefaultHandler {

	private StringBuffer buf = new StringBuffer();
	private static final String FEATURESTRING = "feature";
	private static final String NAMESTRING = "name";
	private static final String IMAGESTRING = "image";
	private static final String ACTIVITYSTRING = "activity";
	private static final String IDSTRING = "id";
	private String tempString;

	private String currentElement;
	private Features features;
	private List<Features> li;

	public List<Features> getParsedData() {
		return this.li;
	}

	public void startDocument() throws SAXException {

		li = new ArrayList<Features>();

	}

	public void endDocument() throws SAXException {

	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if(FEATURESTRING.equals(localName)) {
			this.features = new  Features();
			// A missing or non-numeric id attribute makes the Integer constructor throw
			// NumberFormatException, which stops the parse.
			this.features.setId(new Integer(atts.getValue(IDSTRING)));
			System.out.println(atts.getValue(IDSTRING));
		}
		// Remembers the element being read so characters knows which field the text belongs to;
		// endElement clears it so that text between elements is not assigned.
		tempString=localName;
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (FEATURESTRING.equals(localName) && this.features != null) {

			li.add(this.features);

			this.features = null;

		}
		tempString=null;
		
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (this.features != null){

	        String valueString=new String(ch,start,length);  
	        if(NAMESTRING.equals(tempString)){  
	        	this.features.setName(valueString);  
	        }else if(IMAGESTRING.equals(tempString)){  
	        	this.features.setImage(new String(valueString));  
	        }else if(ACTIVITYSTRING.equals(tempString)){  
	        	this.features.setActivity(new String(valueString));  
	        }
		}
	}

}
