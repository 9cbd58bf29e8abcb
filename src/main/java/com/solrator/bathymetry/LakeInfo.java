/*
 * Holds the lake's maximum depth as the raw text of the Maxd element.
 */
package com.solrator.bathymetry;

public class LakeInfo {
	String lakeMaxDepth = null;
			
	public String getLakeMaxDepth(){
		return lakeMaxDepth;
	}
	public void setLakeMaxDepth(String lakeMaxDepth) {
		this.lakeMaxDepth = lakeMaxDepth;
	}	
}
