/*
 * Turns an XML stop-point response into Stop objects and appends them to one list that callers
 * read through getList. There are two entry points. parse builds a DOM tree and reads the
 * stopnumber, lat, lng and address attributes of every point element. simpleParse streams the same
 * document with a pull parser and also copies each point's routes attribute onto its stop. Both
 * append to the same list without clearing it, so calling them more than once piles up stops from
 * every call. Both log parse failures and swallow them rather than throwing.
 */
package com.zalvira.wearei3.parsers;

import android.util.Log;

import com.zalvira.wearei3.dataobjects.Stop;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class to parse stop point responses from Dublin Bus Service
 *
 */
public class StopHandlerServiceParser {
    private static final int ADDRESS_ATTRIBUTE = 3;
    private static final int LATITUDE_ATTRIBUTE = 1;
    private static final int LONGITUDE_ATTRIBUTE = 2;
    private static final int POINT_ELEMENT = 0;
    private static final int STOPNUMBER_ATTRIBUTE = 0;

    private int currentAttrib = 0;
    private int currentElement = 0;

    /**
     * Object used for logging
     */
    private static final String tag = "StopHandlerServiceParser";

    /**
     * Parser
     */
    private DocumentBuilderFactory factory;
    private DocumentBuilder builder;

    /**
     * List of stops collected from Stop Handler Service
     */
    private final List<Stop> list = new ArrayList<Stop>();


    /**
     * Copies every attribute of the pull parser's current tag into a map keyed by attribute name.
     * XmlPullParser returns -1 from getAttributeCount when the current event is not a start tag,
     * so this check turns that case into an exception, which simpleParse catches and logs.
     */
    private Map<String, String> getAttributes(XmlPullParser parser) throws Exception {

        int count = parser.getAttributeCount();
        if (count == -1) throw new Exception("Required entity attributes missing");

        // Sized to the attribute count so the map holds every entry for this tag.
        Map<String, String> attributes = new HashMap<String, String>(count);

        for (int index = 0; index < count; index++) {
            attributes.put(parser.getAttributeName(index),parser.getAttributeValue(index));
        }
        return attributes;
    }

    /**
     * Get the value for the specified node
     * @param attrs the list of attributes
     * @param name the name of the attribute to retrieved
     * @return the attribute value, or null if the attribute is missing
     */
    private String getNodeValue(NamedNodeMap attrs, String name) {
        // Gives null rather than an empty string when the attribute is absent, so a point with no
        // lat attribute produces a Stop with a null latitude.
        String value = null;
        Node node = attrs.getNamedItem(name);
        if(node != null) {
            value = node.getNodeValue();
        }
        return value;
    }

    /**
     * Get the list of stops
     * @return a list of stops
     */
    public List<Stop> getList() { return list; }

    /**
     * Parse the XML response using the DOM parser
     * @param xml an xml representation of the response
     */
    public void parse(String xml) {
        Log.v(tag, "Xml: " + xml);
        if (xml != null) {
            try {
                // instantiate
                factory = DocumentBuilderFactory.newInstance();
                // refuse external entities where the parser supports it
                try {
                    // Both features are set inside one try, so if the first call throws, the
                    // second is skipped and parsing goes on with the factory's defaults.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // feature not supported by this parser
                }
                builder = factory.newDocumentBuilder();
                builder.isValidating();

                // parse
                InputSource inStream = new InputSource(new StringReader(xml));
                Document doc = builder.parse(inStream);
                doc.getDocumentElement().normalize();

                // get list of all 'point' nodes
                NodeList points = doc.getElementsByTagName("point");
                int numPoints = points.getLength();

                // With zero point elements the list is left exactly as it was.
                if(numPoints > 0) {

                    // traverse child elements
                    for (int index = 0; index < numPoints; index++) {
                        Node child = points.item(index);
                        // Attributes are looked up by name, so their order in the element does not
                        // matter. lng is read before lat, but latitude is still passed to Stop
                        // ahead of longitude.
                        NamedNodeMap attrs = child.getAttributes();
                        String stopNumber = getNodeValue(attrs, "stopnumber");
                        String longitude = getNodeValue(attrs, "lng");
                        String latitude = getNodeValue(attrs, "lat");
                        String address = getNodeValue(attrs, "address");
                        // The second Stop argument is always an empty string here, and this DOM
                        // path never sets a stop's route.
                        Stop stop = new Stop(stopNumber, "", latitude, longitude, address);
                        list.add(stop);
                    }
                }
            } catch (SAXException e) {
                // Every failure is logged and then dropped. Points are read only after the whole
                // document has parsed, so a malformed document adds no stops.
                Log.e(tag, e.getMessage());
            }
            catch (IOException e) {
                Log.e(tag, e.getMessage());
            }
            catch (ParserConfigurationException e) {
                Log.e(tag, e.getMessage());
            }
            catch (Exception e) {
                Log.e(tag, e.getMessage());
            }
        }
    }

    /**
     * Namespace awareness makes getName return the local name, so a prefixed point tag still
     * matches. Each stop is appended as soon as its start tag is read, so stops found before a
     * parse error stay in the list.
     */
    public void simpleParse(String xml) {
        Log.v(tag, "Xml: " + xml);
        if (xml != null) {
            try {
                // instantiate
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader (xml));
                int eventType = parser.getEventType();
                int pointCount = 0;

                // Each pass handles one event and then moves on with next. Only start tags named
                // point create stops; end tags, text and every other element are passed over.
                while (eventType != XmlPullParser.END_DOCUMENT){
                    if(eventType == XmlPullParser.START_DOCUMENT) {
                        System.out.println("Start document");
                    } else if(eventType == XmlPullParser.START_TAG) {
                        // the 'points' container element carries nothing to read
                        if (parser.getName().equals("point"))
                        {
                            Map<String, String> attributes = getAttributes (parser);
                            String stopNumber = attributes.get("stopnumber");
                            String latitude = attributes.get("lat");
                            String longitude = attributes.get("lng");
                            String address = attributes.get("address");
                            String routes = attributes.get("routes");
                            Stop stop = new Stop(stopNumber, "", latitude, longitude, address);
                            // The routes attribute is stored as it stands, or null if the point
                            // has none.
                            stop._route = routes;
                            // Counts only the points added in this call, and is used just for the
                            // log line.
                            pointCount ++;
                            Log.v(tag, "Point: " + pointCount);
                            list.add(stop);
                        }
                    }
                    eventType = parser.next();
                }

            } catch (XmlPullParserException e) {
                Log.e(tag, e.getMessage());
            }
            catch (Exception e) {
                Log.e(tag, e.getMessage());
            }
        }
    }
}
