/*
 * Turns destination XML into Stop objects, each holding a stop number, type, latitude, longitude,
 * description and lower-cased description. It offers three parses: simpleParse3 and simpleParse
 * stream events through a pull parser, while simpleParse2 builds a DOM. Every parse appends to one
 * shared list that is never cleared, so calling several parses or the same one twice adds
 * duplicates. The two streaming parses share the currentElement field, which tells them which
 * field the next text event fills. That field is not reset when a call starts, so it keeps
 * whatever value the previous call left.
 */
package com.zalvira.wearei3.parsers;

import android.util.Log;

import com.zalvira.wearei3.dataobjects.Stop;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetDestinationsServiceParser {

	private final static String tag = "GetDestinationsServiceParser";

	/**
	 * The factory and builder are set and used only by simpleParse2.
	 */
	private DocumentBuilderFactory factory;
	private DocumentBuilder builder;

	/**
	 * These codes tell the streaming parses which field the next text event fills. simpleParse
	 * uses DESTINATION_ELEMENT (0) to mean no field, while simpleParse3 uses -1 for that.
	 */
	private final int DESCRIPTION_ELEMENT = 5;
	private final int DESTINATION_ELEMENT = 0;
	private final int LATITUDE_ELEMENT = 4;
	private final int LONGITUDE_ELEMENT = 3;
	private final int STOPNUMBER_ELEMENT = 1;
	private final int TYPE_ELEMENT = 2;
	/**
	 * Starting at 0, which matches no field code, means text seen before any field tag goes
	 * nowhere.
	 */
	private int currentElement = 0;

	private final List<Stop> list = new ArrayList<Stop>();

	public GetDestinationsServiceParser() {
	}

	/**
	 * Returns the named attribute's value, or null when the map has no such attribute.
	 */
	private String getNodeValue(NamedNodeMap attrMap, String key){
		String value = null;
		Node node = attrMap.getNamedItem(key);
		if (node != null){
			value = node.getNodeValue();
		}
		return value;
	}

	/**
	 * The returned list is the live list that every parse appends to.
	 */
	public List<Stop> getList() {
		return list;
	}

	/**
	 * Streaming parse: it remembers the last field tag opened, assigns the next text event to that
	 * field, and builds a Stop at each closing Destination. Values are not trimmed, unlike
	 * simpleParse2. On any exception the parse stops and the exception is thrown on to the caller.
	 */
	public void simpleParse3(String result) {
		Log.v(tag, "Xml: " + result);
		if (result != null) {
			try {

				// first, create a factory instance
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				// turn on namespace
				factory.setNamespaceAware(true);
				// create a parser
				XmlPullParser parser = factory.newPullParser();
				// set the input
				parser.setInput(new StringReader(result));

				Stop stop;

				// A new pull parser starts on START_DOCUMENT, which this loop logs and then passes
				// over.
				int eventType = parser.getEventType();
				String description = null;
				String stopNumber = null;
				String latitude = null;
				String longitude = null;
				String type = null;

				// loop to drill down into the XML tree
				do {
					if (eventType == XmlPullParser.START_DOCUMENT) {
						System.out.println("Start document");
					} else if (eventType == XmlPullParser.START_TAG) {
						// A Destination start tag fills no field; the previous Destination's
						// values were already cleared at its end tag.
						if (parser.getName().equals("Destination")) {
							eventType = parser.next();
							continue;
						}
						else if (parser.getName().equals("StopNumber")) {
							// For <StopNumber>123</StopNumber>, the start tag sets the code to 1,
							// the TEXT event stores "123", and the END_TAG branch then sets the
							// code to -1.
							currentElement = STOPNUMBER_ELEMENT;
							eventType = parser.next();
							continue;
						}
						else if (parser.getName().equals("Type")) {
							currentElement = TYPE_ELEMENT;
							eventType = parser.next();
							continue;
						}
						else if (parser.getName().equals("Longitude")){
							currentElement = LONGITUDE_ELEMENT;
							eventType = parser.next();
							continue;
						}
						else if (parser.getName().equals("Latitude")){
							currentElement = LATITUDE_ELEMENT;
							eventType = parser.next();
							continue;
						}
						else if (parser.getName().equals("Description")){
							currentElement = DESCRIPTION_ELEMENT;
							eventType = parser.next();
							continue;
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						if (parser.getName().equals("Destination")){
							Log.v(tag, "----------------------------------------------");
							Log.v(tag, "Stop Number: "+ stopNumber);
							Log.v(tag, "Type: " + type);
							Log.v(tag, "Lat: "+ latitude);
							Log.v(tag, "Long: " + longitude);
							Log.v(tag, "Description: " + description);
							Log.v(tag, "----------------------------------------------");
							// Description must have appeared in this Destination, or toLowerCase
							// throws and the parse fails. Fields missing from this Destination stay
							// null.
							stop = new Stop(stopNumber, type, latitude, longitude, description, description.toLowerCase());
							list.add(stop);

							// Clearing the fields to null keeps a field missing from the next
							// Destination from inheriting this one's value.
							stopNumber = description = latitude = longitude = type = null;
							currentElement = -1;
							eventType = parser.next();
							continue;
						}
						// Text after a field's closing tag belongs to no field.
						currentElement = -1;
					} else if (eventType == XmlPullParser.TEXT) {
						// Whitespace between tags arrives while the code is -1 and matches no
						// branch, so it falls through and is skipped.
						if (currentElement == STOPNUMBER_ELEMENT) {
							stopNumber = parser.getText();
							eventType = parser.next();
							continue;
						}
						else if (currentElement == TYPE_ELEMENT) {
							type = parser.getText();
							eventType = parser.next();
							continue;
						}
						else if (currentElement == LONGITUDE_ELEMENT){
							longitude = parser.getText();
							eventType = parser.next();
							continue;
						}
						else if (currentElement == LATITUDE_ELEMENT){
							latitude = parser.getText();
							eventType = parser.next();
							continue;
						}
						else if (currentElement == DESCRIPTION_ELEMENT){
							description = parser.getText();
							eventType = parser.next();
							continue;
						}
					}
					// Unhandled events, such as START_DOCUMENT, unknown start tags and stray text,
					// advance here.
					eventType = parser.next();

				} while (eventType != XmlPullParser.END_DOCUMENT);

				System.out.println("End document");

			} catch (Exception e) {
				// The checked exception is wrapped and thrown on, and the stops added before the
				// failure stay in the list.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Builds a DOM and creates one Stop per Destination element, trimming every value and using ""
	 * for an empty field. Each Destination must contain all five field elements. If one is
	 * missing, the cast of a null item leads to a NullPointerException, which the catch handles,
	 * so the parse stops and keeps the stops built so far.
	 */
	public void simpleParse2(String result) {
		Log.v(tag, "Xml: " + result);
		if (result != null) {
			try {
				factory = DocumentBuilderFactory.newInstance();
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// The parser does not support this feature; keep its defaults.
				}
				builder = factory.newDocumentBuilder();
				builder.isValidating();
				Document doc = builder.parse(new InputSource(new StringReader(result)));

				Stop stop;
				// Normalizing merges adjacent text nodes, so each field's first child holds its
				// full text.
				doc.getDocumentElement().normalize();
				// Destination elements at any depth are found, in document order.
				NodeList listOfDestinations = doc.getElementsByTagName("Destination");
				int totalDestinations = listOfDestinations.getLength();
				int i = 0;
				while (i < totalDestinations) {
					String stopNumber, type, latitude, longitude, description;
					Node destinationNode = listOfDestinations.item(i);
					if (destinationNode.getNodeType() == Node.ELEMENT_NODE) {
						Element destinationElement = (Element) destinationNode;
						// The first StopNumber anywhere under this Destination is used, and only
						// its first child node's value is read.
						NodeList listOfStopNumber = ((Element) destinationElement.getElementsByTagName("StopNumber").item(0)).getChildNodes();
						if (listOfStopNumber.getLength() > 0)
							stopNumber = listOfStopNumber.item(0).getNodeValue().trim();
						else
							stopNumber = "";

						NodeList listOfType = ((Element) destinationElement.getElementsByTagName("Type").item(0)).getChildNodes();
						if (listOfType.getLength() > 0)
							type = listOfType.item(0).getNodeValue().trim();
						else
							type = "";

						NodeList listOfLon = ((Element) destinationElement.getElementsByTagName("Longitude").item(0)).getChildNodes();
						if (listOfLon.getLength() > 0)
							longitude = listOfLon.item(0).getNodeValue().trim();
						else
							longitude = "";

						NodeList listOfLat = ((Element) destinationElement.getElementsByTagName("Latitude").item(0)).getChildNodes();
						if (listOfLat.getLength() > 0)
							latitude = listOfLat.item(0).getNodeValue().trim();
						else
							latitude = "";

						NodeList listOfDescription = ((Element) destinationElement.getElementsByTagName("Description").item(0)).getChildNodes();
						if (listOfDescription.getLength() > 0)
							description = listOfDescription.item(0).getNodeValue().trim();
						else
							description = "";

						Log.v(tag, "----------------------------------------------");
						Log.v(tag, "Stop Number: " + stopNumber);
						Log.v(tag, "Type: " + type);
						Log.v(tag, "Lat: " + latitude);
						Log.v(tag, "Long: " + longitude);
						Log.v(tag, "Description: " + description);
						Log.v(tag, "----------------------------------------------");

						stop = new Stop(stopNumber, type, latitude, longitude, description, description.toLowerCase());
						list.add(stop);
					}
					i++;
				}
			} catch (Exception e) {
				// Errors are logged rather than thrown, unlike in simpleParse3.
				Log.e(tag, e.getMessage());
			}
		}
	}

	/**
	 * Streaming parse in which parser errors are printed or logged and the loop carries on rather
	 * than stopping. Stop values are not trimmed. A missing field is null in the first Destination
	 * but "" in later ones, because the fields are reset to "" after each Destination.
	 */
	public void simpleParse(String result) {
		Log.v(tag, "Xml: " + result);
		if (result != null) {
			int eventType = -1;
			// create a parser
			org.xmlpull.v1.XmlPullParser parser = null;
			try {
				// first, create a factory instance
				org.xmlpull.v1.XmlPullParserFactory factory = org.xmlpull.v1.XmlPullParserFactory.newInstance();
				// turn on namespace
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();
				// set the input
				parser.setInput(new StringReader(result));
			} catch (org.xmlpull.v1.XmlPullParserException e) {
				e.printStackTrace();
			}

			Stop stop;

			String description = null;
			String stopNumber = null;
			String latitude = null;
			String longitude = null;
			String type = null;

			// loop to drill down into the XML tree
			do {
				try {
					// Each pass re-reads the current event, so the next() calls in the branches
					// below decide what the following pass sees. Reaching END_DOCUMENT returns at
					// once.
					eventType = parser.getEventType();
					if (eventType == org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
						System.out.println("End document");
						return;
					}
					if (eventType == org.xmlpull.v1.XmlPullParser.START_DOCUMENT) {
						System.out.println("Start document");
						eventType = parser.next();
						continue;
					}
					// A Destination start tag is passed over without changing the field code.
					if (eventType == org.xmlpull.v1.XmlPullParser.START_TAG && parser.getName().equals("Destination")) {
						eventType = parser.next();
						continue;
					}
				} catch (org.xmlpull.v1.XmlPullParserException e) {
					Log.e(tag, e.getMessage());
				} catch (Exception e) {
					Log.e(tag, e.getMessage());
				}
				// A field start tag sets the code but does not advance here, so control reaches
				// the final branch. There the field is first set from the start tag event and then
				// overwritten on the next pass by its TEXT event; for example, <Type>A</Type> ends
				// with type equal to "A".
				if (eventType == org.xmlpull.v1.XmlPullParser.START_TAG) {
					if (parser.getName().equals("StopNumber")){
						currentElement = STOPNUMBER_ELEMENT;
					}
					if (parser.getName().equals("Type")){
						currentElement = TYPE_ELEMENT;
					}
					if (parser.getName().equals("Longitude")){
						currentElement = LONGITUDE_ELEMENT;
					}
					if (parser.getName().equals("Latitude")){
						currentElement = LATITUDE_ELEMENT;
					}
					if (parser.getName().equals("Description")){
						currentElement = DESCRIPTION_ELEMENT;
					}
				}
				if (eventType == org.xmlpull.v1.XmlPullParser.END_TAG) {
					// Any end tag other than Destination switches the field code back to none, so
					// the text after it is skipped.
					if (!parser.getName().equals("Destination")){
						// Text after a field's closing tag belongs to no field.
						currentElement = DESTINATION_ELEMENT;
						try {
							eventType = parser.next();
						} catch (org.xmlpull.v1.XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// On the first Destination, description must have been seen or toLowerCase
						// throws a NullPointerException, which this unguarded line passes to the
						// caller.
						stop = new Stop(stopNumber, type, latitude, longitude, description, description.toLowerCase());
						list.add(stop);

						currentElement = DESTINATION_ELEMENT;
						try {
							eventType = parser.next();
						} catch (org.xmlpull.v1.XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Resetting to "" rather than null makes a field missing from a later
						// Destination come out as "".
						stopNumber = description = latitude = longitude = type = "";
					}
				} else {
					// This branch handles TEXT events and field start tags; with the code at
					// DESTINATION_ELEMENT, control falls to the last else and only advances.
					if (currentElement == STOPNUMBER_ELEMENT) {
						stopNumber = parser.getText();
						try {
							eventType = parser.next();
						} catch (org.xmlpull.v1.XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentElement == TYPE_ELEMENT) {
						type = parser.getText();
						try {
							eventType = parser.next();
						} catch (org.xmlpull.v1.XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentElement == LONGITUDE_ELEMENT){
						longitude = parser.getText();
						try {
							eventType = parser.next();
						} catch (org.xmlpull.v1.XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentElement == LATITUDE_ELEMENT){
						latitude = parser.getText();
						try {
							eventType = parser.next();
						} catch (org.xmlpull.v1.XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentElement == DESCRIPTION_ELEMENT){
						description = parser.getText();
						try {
							eventType = parser.next();
						} catch (org.xmlpull.v1.XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else {
						// Other tags and text outside the fields are passed over.
						try {
							eventType = parser.next();
						} catch (org.xmlpull.v1.XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			} while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT);
		}
	}
}
