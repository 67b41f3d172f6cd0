/*
 * Turns an XML route-plan response string into Option objects using a DOM parser, and keeps them
 * in a list the caller reads with getList. parse reads the first RoutePlan's From and To text and
 * the first Option's Id, then walks that option's Stage elements. For each stage it reads the
 * Route entries, and for each route the stops under its Destinations elements. Each parse call
 * appends at most one Option and never clears the list, so results from earlier calls stay in it.
 * Malformed input and read failures are logged and swallowed rather than thrown.
 */
package com.zalvira.wearei3.parsers;

import android.util.Log;

import com.zalvira.wearei3.dataobjects.Option;
import com.zalvira.wearei3.dataobjects.Route;
import com.zalvira.wearei3.dataobjects.Stage;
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
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetRoutePlansServiceParser {

	/**
	 * Log tag for every message this parser writes.
	 */
	private static final String tag = "GetRoutePlansServiceParser";

	/**
	 * Result list, created once per parser and returned as the same live object by getList, so
	 * later parse calls grow the list the caller already holds.
	 */
	private final List<Option> list;
	
	/**
	 * Both are rebuilt on every parse call and are only used within that call.
	 */
	private DocumentBuilderFactory factory;
	private DocumentBuilder builder;
	
	public GetRoutePlansServiceParser(){

		list = new ArrayList<Option>();
	}
	
	/**
	 * Looks up an attribute by name in a node's attribute map and returns its text, or null when
	 * the attribute is absent.
	 */
	private String getNodeValue(NamedNodeMap map, String name){

		String retval = null;
		
		Node node = map.getNamedItem(name);
						
		if(node != null)
			retval = node.getNodeValue();
		
		return retval;
		
	}

	/**
	 * Returns the live result list itself, not a copy; it is empty until a parse call finds an
	 * Option with at least one Stage.
	 */
	public List<Option> getList(){
		return list;
	}
	
	public void simpleParse3(String xml){
		
		Log.v(tag, "Xml: " + xml);
		
		if(xml == null)
			return;

		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.newPullParser();
		} catch (Exception e) {
		}

	}

		
	/**
	 * Reads a route-plan response and appends at most one Option to the list. Only the first
	 * RoutePlan and its first Option are read, and descendants are found with
	 * getElementsByTagName, which searches the whole subtree in document order. Each value is
	 * taken as the trimmed first child node of the first matching element.
	 */
	public void parse(String xml){

		Log.v(tag, "Xml: " + xml);
		
		// Null or empty input returns before any parsing, so the list is left unchanged.
		if(xml == null || xml.length() <= 0)
			return;

		try {
			factory = DocumentBuilderFactory.newInstance(); 
			// Namespace awareness must be set on the factory before newDocumentBuilder, because
			// builders take their settings from the factory when they are created.
			factory.setNamespaceAware(true); 
			builder = factory.newDocumentBuilder(); 
			builder.isValidating();
	
			// The string is wrapped in a reader, so no byte encoding is involved in this step.
			InputSource input = new InputSource(new StringReader(xml));
			Document document = builder.parse(input);
			// Merges adjacent text nodes, so that item(0) of a leaf element's children holds its
			// whole text rather than a fragment.
			document.getDocumentElement().normalize();
			
			// These stay empty strings when From or To is missing or has no child, and they are
			// passed to the Option as they are.
			String fromValue = "", toValue = "";
			
			Element element = null;
			NodeList options = null;
			int optionCount = 0;

			NodeList nodeList = document.getElementsByTagName("RoutePlan");
			int length = nodeList.getLength();
			
			if(length > 0){
				
				// Only item(0) is read, so any further RoutePlan elements in the response are
				// ignored.
				Node node = nodeList.item(0);
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					element = (Element) node;
					
					//Get From node...
					
					NodeList nl = element.getElementsByTagName("From");
					if(nl.getLength() > 0){
					
						Element elem = (Element) nl.item(0);
					
						NodeList childList = elem.getChildNodes();
						// If the first child is not text, getNodeValue returns null and trim
						// throws. That exception is caught by the outermost catch, so the whole
						// call ends with nothing added.
						if(childList.getLength() > 0)
							fromValue = childList.item(0).getNodeValue().trim();
					}
					
					//Get To node...
					
					nl = element.getElementsByTagName("To");
					if(nl.getLength() > 0){
					
						Element elem = (Element) nl.item(0);
					
						NodeList childList = elem.getChildNodes();
						if(childList.getLength() > 0)
							toValue = childList.item(0).getNodeValue().trim();
					}

					// Option elements are searched anywhere below the RoutePlan, not only among
					// its direct children.
					options = element.getElementsByTagName("Option");
					optionCount = options.getLength();
			
				}
				
			}
			// optionCount stays 0 when there is no RoutePlan, when its first item is not an
			// element, or when it has no Option. In each of these cases nothing is added.
			if(optionCount <= 0)
				return;

			//Get Option node...
			
			String idValue = "";
			
			Option option = null;
			NodeList stages = null;
			int stagesFound = 0;
			
			try{
				
				// Only the first Option is turned into an object; the count above is used only to
				// decide whether to go on.
				Node node = options.item(0);
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					element = (Element) node;
					
					NodeList nl = element.getElementsByTagName("Id");
					if(nl.getLength() > 0){
					
						Element e = (Element) nl.item(0);
					
						NodeList childList = e.getChildNodes();
						if(childList.getLength() > 0)
							idValue = childList.item(0).getNodeValue().trim();
					}

					// The Option is created before its stages are read. Stages added later go
					// straight into this same object.
					option = new Option(fromValue, toValue, idValue);

					stages = element.getElementsByTagName("Stage");
					stagesFound = stages.getLength();
					// The option is added as soon as at least one Stage element exists, even if
					// every stage later fails its checks. In that case the list holds an Option
					// with no stages.
					if(stagesFound > 0)
						list.add(option);
				
				}
				
			}
			catch(Exception e){
				
				// A failure while reading Id leaves stagesFound at 0 when it happens before the
				// count is taken, so the stage loop below does not run.
				if(e.getMessage() != null)
				Log.e(tag, e.getMessage());
				
			}
			
			// Each stage is read on its own. A skipped or failed stage does not stop the loop, and
			// stages already added stay in the option.
			for(int i = 0; i < stagesFound; i++){

				try{
					
					Node node = stages.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {

						element = (Element) node;
						
						// A Stage is built only when all thirteen fields are present with content.
						// A missing element skips the stage through the nested ifs, and an empty
						// element skips it through continue. For example, a stage with every field
						// except EarthDistance adds nothing.
						NodeList nl = element.getElementsByTagName("StepNo");
						if(nl.getLength() > 0){
						
							String stepNo = null;
							
							Element elem = (Element) nl.item(0);
						
							NodeList childList = elem.getChildNodes();
							if(childList.getLength() > 0){
								
								stepNo = childList.item(0).getNodeValue().trim();

							}
							else
								continue;
							
						
							nl = element.getElementsByTagName("TravelMode");
							if(nl.getLength() > 0){
							
								String travelMode = null;
								
								elem = (Element) nl.item(0);
							
								childList = elem.getChildNodes();
								if(childList.getLength() > 0){
									
									travelMode = childList.item(0).getNodeValue().trim();

								}
								else
									continue;
								
							
								nl = element.getElementsByTagName("FromAddress");
								if(nl.getLength() > 0){
								
									String fromAddress = null;
									
									elem = (Element) nl.item(0);
								
									childList = elem.getChildNodes();
									if(childList.getLength() > 0){
										fromAddress = childList.item(0).getNodeValue().trim();

									}
									else
										continue;

									
									nl = element.getElementsByTagName("FromStopNo");
									if(nl.getLength() > 0){
									
										String fromStopNo = null;
										
										elem = (Element) nl.item(0);
									
										childList = elem.getChildNodes();
										if(childList.getLength() > 0){
											fromStopNo = childList.item(0).getNodeValue().trim();

										}
										else
											continue;

									
										nl = element.getElementsByTagName("FromLatitude");
										if(nl.getLength() > 0){
										
											String fromLatitude = null;
											
											elem = (Element) nl.item(0);
										
											childList = elem.getChildNodes();
											if(childList.getLength() > 0){
												fromLatitude = childList.item(0).getNodeValue().trim();

											}
											else
												continue;

										
											nl = element.getElementsByTagName("FromLongitude");
											if(nl.getLength() > 0){
											
												String fromLongitude = null;
												
												elem = (Element) nl.item(0);
											
												childList = elem.getChildNodes();
												if(childList.getLength() > 0){
													fromLongitude = childList.item(0).getNodeValue().trim();

												}
												else
													continue;

											
												nl = element.getElementsByTagName("FromStopType");
												if(nl.getLength() > 0){
												
													String fromStopType = null;
													
													elem = (Element) nl.item(0);
												
													childList = elem.getChildNodes();
													if(childList.getLength() > 0){
														fromStopType = childList.item(0).getNodeValue().trim();

													}
													else
														continue;

												
													nl = element.getElementsByTagName("ToAddress");
													if(nl.getLength() > 0){
													
														String toAddress = null;
														
														elem = (Element) nl.item(0);
													
														childList = elem.getChildNodes();
														if(childList.getLength() > 0){
															toAddress = childList.item(0).getNodeValue().trim();

														}
														else
															continue;

													
														nl = element.getElementsByTagName("ToStopNo");
														if(nl.getLength() > 0){
														
															String toStopNo = null;
															
															elem = (Element) nl.item(0);
														
															childList = elem.getChildNodes();
															if(childList.getLength() > 0){
																toStopNo = childList.item(0).getNodeValue().trim();

															}
															else
																continue;

														
															nl = element.getElementsByTagName("ToLatitude");
															if(nl.getLength() > 0){
															
																String toLatitude = null;
																
																elem = (Element) nl.item(0);
															
																childList = elem.getChildNodes();
																if(childList.getLength() > 0){
																	toLatitude = childList.item(0).getNodeValue().trim();

																}
																else
																	continue;

															
																nl = element.getElementsByTagName("ToLongitude");
																if(nl.getLength() > 0){
																
																	String toLongitude = null;
																	
																	elem = (Element) nl.item(0);
																
																	childList = elem.getChildNodes();
																	if(childList.getLength() > 0){
																		toLongitude = childList.item(0).getNodeValue().trim();

																	}
																	else
																		continue;

																
																	nl = element.getElementsByTagName("ToStopType");
																	if(nl.getLength() > 0){
																	
																		String toStopType = null;
																		
																		elem = (Element) nl.item(0);
																	
																		childList = elem.getChildNodes();
																		if(childList.getLength() > 0){
																			toStopType = childList.item(0).getNodeValue().trim();

																		}
																		else
																			continue;

																	
																		nl = element.getElementsByTagName("EarthDistance");
																		if(nl.getLength() > 0){
																		
																			String earthDistance = null;
																			
																			elem = (Element) nl.item(0);
																		
																			childList = elem.getChildNodes();
																			if(childList.getLength() > 0){
																				earthDistance = childList.item(0).getNodeValue().trim();

																			}
																			else
																				continue;

																		
																			// Arguments follow the order in which the fields
																			// were read, beginning with step number and travel
																			// mode and ending with earth distance.
																			Stage s = new Stage(stepNo, travelMode, fromAddress, fromStopNo, fromLatitude, fromLongitude, fromStopType, toAddress, toStopNo, toLatitude, toLongitude, toStopType, earthDistance);
																			// The stage is attached before its routes are read,
																			// so a failure inside the route parsing still leaves
																			// the stage in the option.
																			option._stages.add(s);
																			
																			// Takes the first Routes descendant of the stage.
																			// Its direct children, not its deeper descendants,
																			// are treated as the route entries.
																			nl = element.getElementsByTagName("Routes");
																			if(nl.getLength() > 0){

																				node = nl.item(0);
																				if (node.getNodeType() == Node.ELEMENT_NODE) {

																					// Direct children include whitespace text nodes
																					// between elements, which is why each child is
																					// checked for ELEMENT_NODE below.
																					NodeList routeList = node.getChildNodes();
																					int childCount = routeList.getLength();

																					for(int k = 0; k < childCount; k++){
																						
																						// Each route node has its own try. An exception
																						// while reading one route logs it and moves on to
																						// the next route node.
																						try{
																							
																							Node routeNode = routeList.item(k);
																							if (routeNode.getNodeType() == Node.ELEMENT_NODE) {

																								Element routeElement = (Element) routeNode;

																								// Number, SeqNumber and Towards are optional here,
																								// unlike the stage fields. A missing one becomes an
																								// empty string instead of skipping the route.
																								String number = "";
																								
																								nl = routeElement.getElementsByTagName("Number");
																								if(nl.getLength() > 0){
																								
																									elem = (Element) nl.item(0);
																								
																									childList = elem.getChildNodes();
																									if(childList.getLength() > 0)
																										number = childList.item(0).getNodeValue().trim();
																								}

																								String seqNumber = "";
																								
																								nl = routeElement.getElementsByTagName("SeqNumber");
																								if(nl.getLength() > 0){
																								
																									elem = (Element) nl.item(0);
																								
																									childList = elem.getChildNodes();
																									if(childList.getLength() > 0)
																										seqNumber = childList.item(0).getNodeValue().trim();
																								}

																								String towards = "";
																								
																								nl = routeElement.getElementsByTagName("Towards");
																								if(nl.getLength() > 0){
																								
																									elem = (Element) nl.item(0);
																								
																									childList = elem.getChildNodes();
																									if(childList.getLength() > 0)
																										towards = childList.item(0).getNodeValue().trim();
																								}
																								
																								// The last two arguments are empty strings for a
																								// route read at stage level.
																								Route r = new Route(number, seqNumber, towards, "", "");

																								// Every Destinations element under this route, at
																								// any depth, is read as one candidate stop.
																								NodeList destinations = routeElement.getElementsByTagName("Destinations");
																								int destinationCount = destinations.getLength();

																								// The route is added before its stops are read. A
																								// route whose stop parsing throws is kept with the
																								// stops read up to that point.
																								s._routes.add(r);

																								//Stops of this route; the first failure ends the stop list...
																								try{

																									for(int j = 0; j < destinationCount; j++){

																										Node destinationNode = destinations.item(j);
																										// Any continue in this loop drops only the current
																										// destination. All five of StopNumber, Type,
																										// Longitude, Latitude and Description must be
																										// present with text, or no Stop is added.
																										if (destinationNode.getNodeType() != Node.ELEMENT_NODE)
																											continue;

																										Element destination = (Element) destinationNode;

																										nl = destination.getElementsByTagName("StopNumber");
																										if(nl.getLength() <= 0)
																											continue;
																										childList = ((Element) nl.item(0)).getChildNodes();
																										if(childList.getLength() <= 0)
																											continue;
																										String stopNumber = childList.item(0).getNodeValue().trim();

																										nl = destination.getElementsByTagName("Type");
																										if(nl.getLength() <= 0)
																											continue;
																										childList = ((Element) nl.item(0)).getChildNodes();
																										if(childList.getLength() <= 0)
																											continue;
																										String type = childList.item(0).getNodeValue().trim();

																										nl = destination.getElementsByTagName("Longitude");
																										if(nl.getLength() <= 0)
																											continue;
																										childList = ((Element) nl.item(0)).getChildNodes();
																										if(childList.getLength() <= 0)
																											continue;
																										String longitude = childList.item(0).getNodeValue().trim();

																										nl = destination.getElementsByTagName("Latitude");
																										if(nl.getLength() <= 0)
																											continue;
																										childList = ((Element) nl.item(0)).getChildNodes();
																										if(childList.getLength() <= 0)
																											continue;
																										String latitude = childList.item(0).getNodeValue().trim();

																										nl = destination.getElementsByTagName("Description");
																										if(nl.getLength() <= 0)
																											continue;
																										childList = ((Element) nl.item(0)).getChildNodes();
																										if(childList.getLength() <= 0)
																											continue;
																										String description = childList.item(0).getNodeValue().trim();

																										// Latitude is passed before longitude in the
																										// constructor, although Longitude is read first
																										// above.
																										Stop stop = new Stop(stopNumber, type, latitude, longitude, description);
																										r._stops.add(stop);

																										// A destination may list its own Routes element.
																										// Each element child of it needs Number, SeqNumber
																										// and Direction, or it is skipped.
																										nl = destination.getElementsByTagName("Routes");
																										if(nl.getLength() > 0){

																											Node routesNode = nl.item(0);
																											if (routesNode.getNodeType() == Node.ELEMENT_NODE) {

																												// As at stage level, only direct children are
																												// visited, and non-element nodes are passed over.
																												NodeList stopRouteList = routesNode.getChildNodes();
																												int stopRouteCount = stopRouteList.getLength();

																												for(int m = 0; m < stopRouteCount; m++){

																													Node stopRouteNode = stopRouteList.item(m);
																													if (stopRouteNode.getNodeType() != Node.ELEMENT_NODE)
																														continue;

																													Element stopRoute = (Element) stopRouteNode;

																													nl = stopRoute.getElementsByTagName("Number");
																													if(nl.getLength() <= 0)
																														continue;
																													childList = ((Element) nl.item(0)).getChildNodes();
																													if(childList.getLength() <= 0)
																														continue;
																													String stopRouteNumber = childList.item(0).getNodeValue().trim();

																													nl = stopRoute.getElementsByTagName("SeqNumber");
																													if(nl.getLength() <= 0)
																														continue;
																													childList = ((Element) nl.item(0)).getChildNodes();
																													if(childList.getLength() <= 0)
																														continue;
																													String stopRouteSeqNumber = childList.item(0).getNodeValue().trim();

																													nl = stopRoute.getElementsByTagName("Direction");
																													if(nl.getLength() <= 0)
																														continue;
																													childList = ((Element) nl.item(0)).getChildNodes();
																													if(childList.getLength() <= 0)
																														continue;
																													String direction = childList.item(0).getNodeValue().trim();

																													//Route serving this stop; it is not kept...
																													new Route(stopRouteNumber, stopRouteSeqNumber, towards, fromAddress, direction);

																												}

																											}

																										}

																									}  //End for - Destination nodes.

																								} catch (Exception e) {

																									// Reached when a stop read throws, for example from
																									// a first child that is not text. The route stays in
																									// the stage with the stops added so far.
																									Log.e(tag, e.getMessage());

																								}

																							}
																							
																						} catch (Exception e) {
																							
																							// A failure before the route was added, such as a
																							// non-text first child under Number, means this
																							// route is not added to the stage.
																							Log.e(tag, e.getMessage());
																							
																						}

																					}  //End for - Route nodes.

																				}

																			}

																		}

																	}

																}

															}

														}

													}

												}

											}

										}

									}

								}

							}

						}

					}
					
				} catch (Exception e) {
					
					// A stage failure is logged and the loop goes on. If it happened after the
					// stage was attached, that stage stays with the routes it had so far.
					Log.e(tag, e.getMessage());
					
				}

			}  //End for - Stage nodes.
		
		} catch (SAXException se) {
			
			// Malformed XML fails in builder.parse, before anything is added, so the list stays as
			// it was.
			Log.e(tag, se.getMessage());
			
		} catch (IOException ioe) {

			// The reader is built over an in-memory string, so this handler covers what the parse
			// signature declares.
			Log.e(tag, ioe.getMessage());
			
		} catch (ParserConfigurationException pce) {

			Log.e(tag, pce.getMessage());
				
		} catch (Exception e) {
			
			// Catches any other runtime failure outside the inner handlers, such as a null value
			// while reading From or To, which ends the call before an Option is added.
			Log.e(tag, e.getMessage());
			
		}

	}

}
