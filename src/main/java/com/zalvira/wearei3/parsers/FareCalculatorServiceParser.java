/*
 * Turns fare calculator XML into Fare objects, error messages and shared results stored in
 * ZalviRaHelper. parse builds a DOM from the string and gathers every Fare element into the fare
 * list and every ErrorMessage text into the error list. It then writes stage numbers onto the
 * selected boarding and alighting stops, the stage count, notes, the first and Xpresso2 fares, and
 * special stage notes. Any failure is logged and shown as a toast, and whatever was written before
 * the failure stays in place. A null result leaves the lists and fields untouched.
 */
package com.zalvira.wearei3.parsers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.dataobjects.Fare;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses fare calculator XML into Fare objects and error strings, and writes stage numbers, notes
 * and special fares into static fields of ZalviRaHelper. Calling parse again on the same
 * instance appends to both lists.
 */
public class FareCalculatorServiceParser {

	private final static String tag = "FareCalculatorServiceParser";
	private Context ctx;
	private DocumentBuilderFactory factory;
	private DocumentBuilder builder;
	private final List<Fare> list = new ArrayList<>();
	private final List<String> errorList = new ArrayList<>();

	public List<Fare> getFareList(){
		return list;
	}

	public List<String> getErrorList(){
		return errorList;
	}

	public void parse(String result, Context ctx) {
		// ctx is kept only so the catch blocks can show a toast, so it must be usable whenever
		// parsing fails.
		this.ctx = ctx;
		Log.v(tag, "Xml: " + result);
		if (result != null) {
			try {
				factory = DocumentBuilderFactory.newInstance();
				try {
					// With doctype declarations disallowed, input containing a DOCTYPE fails in
					// builder.parse and lands in the SAXException branch.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// The parser does not support this feature; keep its defaults.
				}
				builder = factory.newDocumentBuilder();
				// On Android, getBytes uses the platform default charset, which is UTF-8.
				Document doc = builder.parse(new ByteArrayInputStream(result.getBytes()));

				Fare fare;
				// Normalizing merges adjacent text nodes, so buildFareObject's item(0) read gets
				// an element's whole text rather than a fragment.
				doc.getDocumentElement().normalize();
				// The search covers the whole document in document order, so Fare elements at any
				// depth are collected, but FirstFare and Xpresso2Fare are not.
				NodeList listOfFares = doc.getElementsByTagName("Fare");
				for (int i=0; i < listOfFares.getLength(); i++){
					Node item = listOfFares.item(i);
					fare = buildFareObject(item);
					// buildFareObject returns null for a Fare element with no child nodes, so the
					// list may contain null entries.
					list.add(fare);
				}

				// Stage numbers are stored only when both stops are selected; otherwise every
				// StopStage element is skipped.
				if(ZalviRaHelper.selectedFareCalculatorBoardingStop != null && ZalviRaHelper.selectedFareCalculatorAlightingStop != null) {
					NodeList listOfStageNumbers = doc.getElementsByTagName("StopStage");
					for (int i = 0; i < listOfStageNumbers.getLength(); i++) {
						Node item = listOfStageNumbers.item(i);
						// The parent element decides which stop is updated; for example,
						// <BoardingStop><StopStage>12</StopStage></BoardingStop> sets the boarding
						// stop's _stageNumber to "12". Any other parent throws, which the general
						// catch handles, so nothing after this loop runs, while the fares already
						// added stay.
						String stopType = item.getParentNode().getNodeName();
						if (stopType.equals("BoardingStop")) {
							ZalviRaHelper.selectedFareCalculatorBoardingStop._stageNumber = item.getTextContent().trim();
						} else if (stopType.equals("AlightingStop")) {
							ZalviRaHelper.selectedFareCalculatorAlightingStop._stageNumber = item.getTextContent().trim();
						} else {
							throw new Exception(String.format("Unexpected stop type: %s", stopType));
						}
					}
				}
				NodeList listOfTotalStages = doc.getElementsByTagName("TotalStages");
				if (0 < listOfTotalStages.getLength()){
					Node item = listOfTotalStages.item(0);
					// Only the first TotalStages element is read, and it is stored as one more
					// than its value; for example, "4" becomes "5". Text that is not an integer
					// throws NumberFormatException and ends the parse, and without the element
					// fareStages keeps its earlier value.
					ZalviRaHelper.fareStages = String.valueOf(Integer.parseInt(item.getTextContent().trim()) + 1);
				}

				NodeList listOfErrors = doc.getElementsByTagName("ErrorMessage");
				for (int i=0; i < listOfErrors.getLength(); i++) {
					Node error = listOfErrors.item(i);
					errorList.add(error.getTextContent().trim());
				}

				NodeList listOfNotes = doc.getElementsByTagName("FareNotes");
				// fareNotes is replaced on every parse, even when there is no FareNotes element.
				// Each child node of the first FareNotes becomes an entry, so the whitespace text
				// nodes between child elements add "" entries after trimming.
				ZalviRaHelper.fareNotes = new ArrayList<>();
				if(0 < listOfNotes.getLength()){
					for (int i=0; i < listOfNotes.item(0).getChildNodes().getLength(); i++){
						Node note  = listOfNotes.item(0).getChildNodes().item(i);
						ZalviRaHelper.fareNotes.add(note.getTextContent().trim());
					}
				}

				NodeList listOfFirstFares = doc.getElementsByTagName("FirstFare");
				if(1 <= listOfFirstFares.getLength()){
					ZalviRaHelper.fareCalcFirstFare = buildFareObject(listOfFirstFares.item(0));
				}
				else {
					// Setting this to null stops a first fare from an earlier parse from carrying
					// over.
					ZalviRaHelper.fareCalcFirstFare = null;
				}

				NodeList listOfXpresso2Fare = doc.getElementsByTagName("Xpresso2Fare");
				if(1 <= listOfXpresso2Fare.getLength()){
					ZalviRaHelper.fareCalcXpresso2Fare = buildFareObject(listOfXpresso2Fare.item(0));
				}
				else {
					ZalviRaHelper.fareCalcXpresso2Fare = null;
				}

				NodeList listOfSpecialStageNotes = doc.getElementsByTagName("SpecialStageNotes");
				// This is handled like fareNotes: it is replaced on each parse, and whitespace
				// nodes between children become empty strings.
				ZalviRaHelper.fareCalcSpecialStageNotes = new ArrayList<>();
				if (1 <= listOfSpecialStageNotes.getLength()) {
					for (int i=0; i < listOfSpecialStageNotes.item(0).getChildNodes().getLength(); i++){
						Node note  = listOfSpecialStageNotes.item(0).getChildNodes().item(i);
						ZalviRaHelper.fareCalcSpecialStageNotes.add(note.getTextContent().trim());
					}

				}
			} catch (SAXException e) {
				// Every branch logs the exception type and shows the same long toast using the ctx
				// given to this call.
				Log.e(tag, "SAXException: " + e.getLocalizedMessage());
				Toast.makeText(ctx, "Dublin Bus: An error has occurred", Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Log.e(tag, "IOException: " + e.getLocalizedMessage());
				Toast.makeText(ctx, "Dublin Bus: An error has occurred", Toast.LENGTH_LONG).show();
			} catch (ParserConfigurationException e) {
				Log.e(tag, "ParserConfigurationException: " + e.getLocalizedMessage());
				Toast.makeText(ctx, "Dublin Bus: An error has occurred", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Log.e(tag, "Exception: " + e.getLocalizedMessage());
				Toast.makeText(ctx, "Dublin Bus: An error has occurred", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns null for a node with no children or one that is not an element. Each of Cost,
	 * FareCategoryName and OuterSuburbanDetails is read from its first descendant of that name.
	 * Only that descendant's first child node is used, and an empty element gives "".
	 */
	private Fare buildFareObject(Node item){

		Fare fareObject = null;
		if (item.getChildNodes().getLength() > 0 && item.getNodeType() == Node.ELEMENT_NODE) {
			Element nestedElement = (Element) item;
			// A missing Cost element makes item(0) null, so getChildNodes throws
			// NullPointerException, which parse's general catch handles; the same holds for the
			// other two fields.
			NodeList listOfCost = ((Element) nestedElement.getElementsByTagName("Cost").item(0)).getChildNodes();
			String costValue = "";
			if (listOfCost.getLength() > 0) {
				costValue = listOfCost.item(0).getNodeValue().trim();
			}

			NodeList listOfFareCategory = ((Element) nestedElement.getElementsByTagName("FareCategoryName").item(0)).getChildNodes();
			String fareCategoryValue = "";
			if (listOfFareCategory.getLength() > 0) {
				fareCategoryValue = listOfFareCategory.item(0).getNodeValue().trim();
			}

			NodeList listOfOuterSuburbanDetails = ((Element) nestedElement.getElementsByTagName("OuterSuburbanDetails").item(0)).getChildNodes();
			String outerSuburbanDetails = "";
			if (listOfOuterSuburbanDetails.getLength() > 0) {
				outerSuburbanDetails = listOfOuterSuburbanDetails.item(0).getNodeValue().trim();
			}

			fareObject = new Fare(costValue, fareCategoryValue, outerSuburbanDetails);
		}
		return fareObject;
	}
}
