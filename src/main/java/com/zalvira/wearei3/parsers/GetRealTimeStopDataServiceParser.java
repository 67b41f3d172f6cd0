package com.zalvira.wearei3.parsers;

import android.util.Log;

import com.zalvira.wearei3.dataobjects.StopData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the real-time answer: one StopData element per departure, its children named after
 * StopData's fields (ServiceDelivery_ResponseTimestamp, MonitoredVehicleJourney_PublishedLineName,
 * MonitoredVehicleJourney_DestinationName, MonitoredVehicleJourney_Monitored,
 * MonitoredVehicleJourney_InCongestion, MonitoredCall_ExpectedDepartureTime, LineNote). When
 * nothing runs the answer holds one StopData with the timestamp and line note only; an unknown stop
 * gives none. A missing or empty child gives "". Broken XML, an empty answer included, throws to
 * the caller, which shows its network error.
 */
public class GetRealTimeStopDataServiceParser {

	private static final String tag = "GetRealTimeStopDataServiceParser";

	private final List<StopData> list = new ArrayList<StopData>();

	public List<StopData> getList() {
		return list;
	}

	public void parse(String xml) throws Exception {
		Log.v(tag, "Xml: " + xml);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		doc.getDocumentElement().normalize();
		NodeList items = doc.getElementsByTagName("StopData");
		for (int i = 0; i < items.getLength(); i++) {
			Element e = (Element) items.item(i);
			list.add(new StopData(text(e, "ServiceDelivery_ResponseTimestamp"), text(e, "MonitoredVehicleJourney_PublishedLineName"),
					text(e, "MonitoredVehicleJourney_DestinationName"), text(e, "MonitoredVehicleJourney_Monitored"),
					text(e, "MonitoredVehicleJourney_InCongestion"), text(e, "MonitoredCall_ExpectedDepartureTime"), text(e, "LineNote")));
		}
	}

	private static String text(Element e, String name) {
		NodeList nl = e.getElementsByTagName(name);
		return nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : "";
	}
}
