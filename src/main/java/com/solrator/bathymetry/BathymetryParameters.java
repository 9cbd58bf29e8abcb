/*
 * Holds one map polygon's drawing options together with the two depth labels that Lake cuts from
 * an item's depth string, so callers receive shape and depths as one list element.
 */
package com.solrator.bathymetry;

import com.google.android.gms.maps.model.PolygonOptions;

public class BathymetryParameters {
	
	private PolygonOptions polygon_option;
	private String polygon_depth, isobath_depth;
	
	public PolygonOptions getPolygonOptions() {
		return polygon_option;
	}	
	public void setPolygonOptions(PolygonOptions polygonOption) {
		this.polygon_option = polygonOption;
	}	
	public String getPolygonDepth() {
		return polygon_depth;
	}	
	public void setPolygonDepth(String polygonDepth) {
		this.polygon_depth = polygonDepth;
	}
	public String getIsobathDepth() {
		return isobath_depth;
	}	
	public void setIsobathDepth(String isobathDepth) {
		this.isobath_depth = isobathDepth;
	}
}
