/*
 * Turns an XML reply listing routes into Route objects and collects them in one list that both
 * parsing methods append to and getList hands out. parse builds a DOM tree and, for each Route
 * element, reads the first Number, SeqNumber, Towards and From descendants as trimmed text.
 * simpleParse streams the XML with a pull parser: each known start tag records in currentElement
 * which field the next text event fills, and each closing Route tag turns the gathered values into
 * a Route and resets them. Nothing in the class clears the list, so routes from repeated calls
 * pile up. parse logs its errors and returns, while simpleParse rethrows any failure wrapped in a
 * RuntimeException.
 */
package com.zalvira.wearei3.parsers;

import android.util.Log;

import com.zalvira.wearei3.dataobjects.Route;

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
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetRoutesServiceParser {

    /**
     * Only parse uses these two fields, and it replaces both on every call; simpleParse declares
     * its own local pull-parser factory instead.
     */
    private DocumentBuilderFactory factory;
    private DocumentBuilder builder;
    /**
     * Log tag for every message this class writes.
     */
    private static final String tag = "GetRoutesServiceParser";

    private final int ROUTE_ELEMENT = 0;
    private final int NUMBER_ELEMENT = 1;
    private final int SEQNUMBER_ELEMENT = 2;
    private final int TOWARDS_ELEMENT = 3;
    private final int FROM_ELEMENT = 4;

    /**
     * Field code for the text event the pull parser expects next: 1 to 4 use the constants above,
     * 5 to 17 are written as literals in simpleParse, and -1 means the text belongs to no field.
     * It starts at 0, which has no text branch, so text seen before any field tag is skipped.
     */
    private int currentElement = 0;
    /**
     * Shared by parse and simpleParse, so a single instance fed both ways ends up holding routes
     * from both.
     */
    private final List<Route> list = new ArrayList<Route>();

    public GetRoutesServiceParser(){}

    /**
     * Returns the live list itself, so a caller holding it sees routes added by later parse calls.
     */
    public List<Route> getList(){
        return list;
    }

    public void parse(String xml){
        Log.v(tag, "Xml: " + xml);
        try{
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
            // external entities are never fetched
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            builder.isValidating();

            // Wraps the string in a StringReader so the builder reads the XML from memory.
            InputSource is = new InputSource(new StringReader(xml));
            Document doc = builder.parse(is);
            // normalize merges adjacent text nodes, so item(0) of a field element below holds its
            // whole text rather than a fragment.
            doc.getDocumentElement().normalize();
            // Matches Route elements at any depth, in document order.
            NodeList routeElements = doc.getElementsByTagName("Route");

            // A malformed document already failed in builder.parse above, so when the loop runs
            // the whole document parsed.
            int count = routeElements.getLength();
            for(int i = 0; i < count; i++){
                try{
                    Node routeNode = routeElements.item(i);
                    short type = routeNode.getNodeType();
                    // Defaults used when a field element is empty; a Route node that is not an
                    // element is still added with all four values empty.
                    String number = "";
                    String seqnumber = "";
                    String from = "";
                    String towards = "";
                    if (type == Node.ELEMENT_NODE){
                        Element routeElement = (Element)routeNode;
                        // Takes the first Number among all descendants. If there is none, item(0)
                        // is null and getChildNodes throws, which the inner catch logs, dropping
                        // only this route.
                        NodeList numberNode = routeElement.getElementsByTagName("Number");
                        Element numberElement = (Element) numberNode.item(0);
                        NodeList numberchildren = numberElement.getChildNodes();
                        // An empty element such as <Number/> has no children, so number stays
                        // empty; "<Number> 12 </Number>" gives "12" after trim.
                        if(numberchildren.getLength() > 0) {
                            number = numberchildren.item(0).getNodeValue().trim();
                        }

                        NodeList seqNumberNode = routeElement.getElementsByTagName("SeqNumber");
                        Element seqNumberElement = (Element) seqNumberNode.item(0);
                        NodeList seqNumberchildren = seqNumberElement.getChildNodes();
                        if(seqNumberchildren.getLength() > 0) {
                            seqnumber = seqNumberchildren.item(0).getNodeValue().trim();
                        }

                        NodeList towardsNode = routeElement.getElementsByTagName("Towards");
                        Element towardsElement = (Element) towardsNode.item(0);
                        NodeList towardschildren = towardsElement.getChildNodes();
                        if(towardschildren.getLength() > 0) {
                            towards = towardschildren.item(0).getNodeValue().trim();
                        }

                        NodeList fromNode = routeElement.getElementsByTagName("From");
                        Element fromElement = (Element) fromNode.item(0);
                        NodeList fromchildren = fromElement.getChildNodes();
                        if(fromchildren.getLength() > 0) {
                            from = fromchildren.item(0).getNodeValue().trim();
                        }


                    }
                    // towards is passed before from, and the fifth string argument is always empty
                    // here.
                    Route route = new Route(number, seqnumber, towards, from, "");

                    list.add(route);

                }catch(Exception ex)
                {
                    // Per-route failures end only this iteration; the loop goes on with the next
                    // Route element.
                    Log.e(tag, ex.getMessage());
                }
            }
        }
        catch (SAXException e)
        {
            // A SAXException comes from builder.parse before the loop, so a malformed document
            // adds no routes and parse returns normally.
            Log.e(tag, e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(tag, e.getMessage());
        }
        catch(ParserConfigurationException e)
        {
            Log.e(tag, e.getMessage());
        }
        catch(Exception e)
        {
            Log.e(tag, e.getMessage());
        }
    }

    /**
     * Returns the named attribute's value, or null when the map has no such attribute.
     */
    private String getNodeValue(NamedNodeMap map, String name)
    {
        Node node = map.getNamedItem(name);
        return node != null ? node.getNodeValue() : null;
    }

    /**
     * Pull-parser path that reads many more fields per route than parse. A null xml is only logged
     * (the concatenation prints "null") and leaves the list unchanged.
     */
    public void simpleParse(String xml){
        Log.v(tag, "Xml: " + xml);

        if(xml != null)
        {
            try{
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespaces on, getName returns the local name, so a prefixed tag such as
                // a:Number still matches the checks below.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(xml));
                // The first event is START_DOCUMENT, handled by the first branch of the loop.
                int eventType = xpp.getEventType();

                // Per-route accumulators that live across the whole loop; a field missing from a
                // Route stays null, or false for the flags.
                String number = null, seqnumber = null, towards = null, from = null;
                String outboundPattern = null, outboundFrom = null, outboundTowards = null, outboundVia = null;
                String inboundPattern = null, inboundFrom = null, inboundTowards = null, inboundVia = null;
                String description = null;
                boolean xpresso = false, nitelink = false, minimumFare = false;
                // IsStaged defaults to true, unlike the other flags, and stays true when the
                // element is absent or empty, since an empty element produces no text event.
                boolean isStaged = true;
                // Every branch below must advance eventType with xpp.next(), or the loop never
                // ends. Any exception leaves the loop and is thrown on to the caller.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_DOCUMENT) {
                        System.out.println("Start document");
                        eventType = xpp.next();
                    } else if(eventType == XmlPullParser.START_TAG) {
                        // A start tag only records which field is open; its value arrives as the
                        // following TEXT event. Unknown tags, including Route itself, just
                        // advance.
                        if(xpp.getName().equals("Number")){
                            currentElement = NUMBER_ELEMENT;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("SeqNumber")){
                            currentElement = SEQNUMBER_ELEMENT;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("Towards")){
                            currentElement = TOWARDS_ELEMENT;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("From")){
                            currentElement = FROM_ELEMENT;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("IsStaged")){
                            currentElement = 5;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("OutboundVia")){
                            currentElement = 6;
                            eventType = xpp.next();
                        }else if(xpp.getName().equals("InboundVia")){
                            currentElement = 7;
                            eventType = xpp.next();
                        }else if(xpp.getName().equals("Description")){
                            currentElement = 8;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("IsXpresso")){
                            currentElement = 9;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("OutboundPattern")){
                            currentElement = 10;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("InboundPattern")){
                            currentElement = 11;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("IsNitelink")){
                            currentElement = 12;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("IsMinimumFare")){
                            currentElement = 13;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("OutboundFrom")){
                            currentElement = 14;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("OutboundTowards")){
                            currentElement = 15;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("InboundFrom")){
                            currentElement = 16;
                            eventType = xpp.next();
                        }
                        else if(xpp.getName().equals("InboundTowards")){
                            currentElement = 17;
                            eventType = xpp.next();
                        }
                        else
                            eventType = xpp.next();
                    } else if(eventType == XmlPullParser.END_TAG) {
                        // The closing Route tag commits the values gathered since the previous
                        // Route. For example,
                        // <Route><Number>7A</Number><IsStaged>false</IsStaged></Route> yields
                        // number "7a", isStaged false, the other strings null and the other flags
                        // false.
                        if(xpp.getName().equals("Route")){
                            Route route = new Route(number, seqnumber, towards, from, "", null, isStaged, outboundPattern, outboundFrom, outboundTowards, outboundVia,
                                    inboundPattern, inboundFrom, inboundTowards, inboundVia, description, xpresso, nitelink, minimumFare);

                            list.add(route);

                            // start the next route with fresh values
                            number = null; seqnumber = null; towards = null; from = null;
                            outboundPattern = null; outboundFrom = null; outboundTowards = null; outboundVia = null;
                            inboundPattern = null; inboundFrom = null; inboundTowards = null; inboundVia = null;
                            description = null;
                            xpresso = false; nitelink = false; minimumFare = false;
                            isStaged = true;

                            // Resetting here means whitespace after </Route> is not stored into
                            // the last field.
                            currentElement = -1;
                            eventType = xpp.next();
                        }
                        else {
                            // Text after a field's closing tag belongs to no field.
                            currentElement = -1;
                            eventType = xpp.next();
                        }
                    } else if(eventType == XmlPullParser.TEXT) {
                        if(currentElement == NUMBER_ELEMENT)
                        {
                            // Only the number is lowercased; no field on this path is trimmed, so
                            // "<Number> 7A </Number>" gives " 7a ".
                            number = xpp.getText().toLowerCase();
                             eventType = xpp.next();
                        }
                        else if(currentElement == SEQNUMBER_ELEMENT)
                        {
                            seqnumber = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == TOWARDS_ELEMENT)
                        {
                            towards = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == FROM_ELEMENT)
                        {
                            from = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == 5)
                        {
                            // Boolean.valueOf yields true only for "true" in any letter case, so
                            // "1", "yes" or " true" with spaces all set isStaged to false.
                            isStaged = Boolean.valueOf(xpp.getText());
                            eventType = xpp.next();
                        }
                        else if(currentElement == 6)
                        {
                            outboundVia = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == 7)
                        {
                            inboundVia = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == 8)
                        {
                            description = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == 9)
                        {
                            // Same conversion as IsStaged, but the flag starts false, so only a
                            // "true" text sets it.
                            xpresso = Boolean.valueOf(xpp.getText());
                            eventType = xpp.next();
                        }
                        else if(currentElement == 10)
                        {
                            outboundPattern = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == 11)
                        {
                            inboundPattern = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == 12)
                        {
                            nitelink = Boolean.valueOf(xpp.getText());
                            eventType = xpp.next();
                        }
                        else if(currentElement == 13)
                        {
                            minimumFare = Boolean.valueOf(xpp.getText());
                            eventType = xpp.next();
                        }
                        else if(currentElement == 14)
                        {
                            outboundFrom = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == 15)
                        {
                            outboundTowards = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == 16)
                        {
                            inboundFrom = xpp.getText();
                            eventType = xpp.next();
                        }
                        else if(currentElement == 17)
                        {
                            inboundTowards = xpp.getText();
                            eventType = xpp.next();
                        }
                        else
                            eventType = xpp.next();
                    }
                    else
                        eventType = xpp.next();
                }
                System.out.println("End document");
            }
            catch (Exception ex){
                // Checked parser and IO errors are wrapped unchecked; routes already added before
                // the failure remain in the list, and currentElement keeps whatever code it last
                // held.
                throw new RuntimeException(ex);
            }

        }
    }
}
