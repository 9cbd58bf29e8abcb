/*
 * SAX callbacks turn the lake XML into ItemMaster objects and one LakeInfo: a P start creates an
 * item, the ends of d, c and h fill it, the P end appends it to the list, and Maxd stores the
 * maximum depth text.
 */
package com.solrator.bathymetry;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ItemXMLHandler extends DefaultHandler{

	Boolean currentElement = false;
	String currentValue = "";
	ItemMaster item = null;
	LakeInfo lakeInfo = null;
	
	private ArrayList<ItemMaster> itemsList = new ArrayList<ItemMaster> ();
	
	public ArrayList<ItemMaster> getItemsList(){
		return itemsList;	
	}
	
	public LakeInfo getLakeInfoData(){
		return lakeInfo;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.currentElement = true;
		// An element's text may arrive over several characters calls, so it is reset here and
		// concatenated below.
		currentValue = "";
		if (localName.equals("P"))
			item = new ItemMaster();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;

		// d, c and h must appear inside a P element, because item stays null until the first P
		// starts.
		if (localName.equals("d"))		item.setItemDepth(this.currentValue);			
		else if (localName.equals("c"))	item.setItemCoordinates(this.currentValue);	
		else if (localName.equals("h"))	item.setItemHoleCoordinatesArray(this.currentValue);
		else if (localName.equals("Maxd")){
			lakeInfo = new LakeInfo();
			lakeInfo.setLakeMaxDepth(this.currentValue);			
		}
		else if (localName.equals("P")) itemsList.add(item);
	}
	
	public void characters (char [] ch, int start, int length)
			throws SAXException {
		if (currentElement) this.currentValue = this.currentValue + (new String(ch, start, length));
	}
}
