/*
 * Collects the raw text of one P element as the SAX handler fills it: a depth string, a
 * comma-separated coordinate list and any number of hole entries.
 */
package com.solrator.bathymetry;

import java.util.ArrayList;

public class ItemMaster {
	String itemCoordinates = null;
	String itemDepth = null;
	
	ArrayList<String> itemHoleCoordinatesArray = new ArrayList<String> ();
			
	public String getItemDepth(){
		return itemDepth;
	}
	public void setItemDepth(String itemDepth) {
		this.itemDepth = itemDepth;
	}
	
	public String getItemCoordinates(){
		return itemCoordinates;
	}
	public void setItemCoordinates(String itemCoordinates) {
		this.itemCoordinates = itemCoordinates;
	}
	
	public ArrayList<String> getItemHoleCoordinatesArray(){
		return itemHoleCoordinatesArray;
	}
	/**
	 * Appends rather than replaces, so each h element adds one more hole entry.
	 */
	public void setItemHoleCoordinatesArray(String ItemHoleCoordinatesArray) {
		this.itemHoleCoordinatesArray.add(ItemHoleCoordinatesArray);
	}
	
}
