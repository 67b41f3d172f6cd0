package com.zalvira.wearei3.parsers;

import android.util.Log;

import com.zalvira.wearei3.dataobjects.Stop;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a route's stops in one direction, in route order: one Stop element per stop, its children
 * named after Stop's constructor parameters (StopNumber, Latitude, Longitude, Route, Direction,
 * Address, Location). The _MobileFareCalc answer adds StageNumber and IsStagePoint ("true" or
 * "false"), which select the 9-argument constructor. A missing or empty child gives "". The list is
 * never null: an unknown route or direction gives it empty, and broken XML throws to the caller.
 */
public class GetStopDataByRouteAndDirectionServiceParser {

	private static final String tag = "GetStopDataByRouteAndDirectionServiceParser";

	private final List<Stop> list = new ArrayList<Stop>();

	public List<Stop> getList() {
		return list;
	}

	public void parse(String xml) throws Exception {
		Log.v(tag, "Xml: " + xml);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		doc.getDocumentElement().normalize();
		NodeList items = doc.getElementsByTagName("Stop");
		for (int i = 0; i < items.getLength(); i++) {
			Element e = (Element) items.item(i);
			String number = text(e, "StopNumber"), lat = text(e, "Latitude"), lng = text(e, "Longitude"), route = text(e, "Route"),
					direction = text(e, "Direction"), address = text(e, "Address"), location = text(e, "Location");
			if (e.getElementsByTagName("StageNumber").getLength() > 0)
				list.add(new Stop(number, lat, lng, route, direction, address, location, text(e, "StageNumber"), Boolean.parseBoolean(text(e, "IsStagePoint"))));
			else
				list.add(new Stop(number, lat, lng, route, direction, address, location));
		}
	}

	private static String text(Element e, String name) {
		NodeList nl = e.getElementsByTagName(name);
		return nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : "";
	}
}
