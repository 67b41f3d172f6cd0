package com.zalvira.wearei3.parsers;

import android.util.Log;

import com.zalvira.wearei3.dataobjects.NewsItem;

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

/**
 * Class to parse news item(s) retrieved from Dublin Bus Service
 *
 */
public class NewsListServiceParser {
    /**
     * Object used for logging
     */
    private static final String tag = "NewsListServiceParser";

    /**
     * Parser
     */
    private DocumentBuilderFactory factory;
    private DocumentBuilder builder;

    /**
     * List of news items
     */
    private final List<NewsItem> list = new ArrayList<NewsItem>();

    /**
     * Get the value for the specified node
     * @param attrs the list of attributes
     * @param name the name of the attribute to retrieved
     * @return the attribute value, or null if the attribute is missing
     */
    private String getNodeValue(NamedNodeMap attrs, String name) {
        String value = null;
        Node node = attrs.getNamedItem(name);
        if(node != null) {
            value = node.getNodeValue();
        }
        return value;
    }

    /**
     * Get the list of news items
     * @return a list of news items
     */
    public List<NewsItem> getList() { return list; }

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
                    // Both features are set inside one try, so if the first is unsupported the
                    // second is never attempted and parsing goes on with the parser's defaults.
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
                // Merges adjacent text nodes, so the first child of title, link, description and
                // pubDate holds that element's whole text rather than a fragment.
                doc.getDocumentElement().normalize();

                // get list of all 'item' nodes
                NodeList items = doc.getElementsByTagName("item");
                int numItems = items.getLength();

                // traverse child elements
                for (int index = 0; index < numItems; index++) {
                    Node child = items.item(index);
                    short type = child.getNodeType();
                    String title = "";
                    String link = "";
                    String description = "";
                    String date = "";
                    // A node that is not an element still produces a news item with four empty
                    // strings.
                    if (type == Node.ELEMENT_NODE) {
                        Element el = (Element)child;

                        // news item title
                        Element field = (Element) el.getElementsByTagName("title").item(0);
                        NodeList nodes = field != null ? field.getChildNodes() : null;
                        // Only the first child node is read. A missing element, or one with no
                        // children, gives an empty string.
                        title = nodes != null && nodes.getLength() > 0 ? nodes.item(0).getNodeValue().trim() : "";

                        // link
                        field = (Element) el.getElementsByTagName("link").item(0);
                        nodes = field != null ? field.getChildNodes() : null;
                        link = nodes != null && nodes.getLength() > 0 ?  nodes.item(0).getNodeValue().trim() : "";

                        // description
                        field = (Element) el.getElementsByTagName("description").item(0);
                        nodes = field != null ? field.getChildNodes() : null;
                        description =  nodes != null && nodes.getLength() > 0 ? nodes.item(0).getNodeValue().trim() : "";

                        // date
                        field = (Element) el.getElementsByTagName("pubDate").item(0);
                        nodes = field != null ? field.getChildNodes() : null;
                        date =  nodes != null && nodes.getLength() > 0 ? nodes.item(0).getNodeValue().trim() : "";
                    }
                    NewsItem newsItem = new NewsItem(title, link, description, date);
                    list.add(newsItem);
                }
            } catch (SAXException e) {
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
}
