/*
 * Reads a bathymetry XML file into map polygons: the file's bytes become a string, a SAX pass with
 * ItemXMLHandler yields raw items, and each item becomes PolygonOptions with holes plus its depth
 * labels. The maximum depth from the file is kept in maxDepth, which shades the fills and is
 * readable through getMaxDepth after parsing. Failures are caught rather than thrown, so callers
 * get an empty or shortened list instead of an exception.
 */
package com.solrator.bathymetry;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Lake {
	/**
	 * Used for shading when the file has no usable Maxd value; it keeps its value between calls on
	 * the same instance.
	 */
	float maxDepth = 100f;

	public List<BathymetryParameters> GetPolygonsOptions(String filePath, boolean colorful) {
		File file = new File(filePath);
		String isobathsString = "";
		List<BathymetryParameters> allPolygonOptionsIncludeIsobaths = new ArrayList<BathymetryParameters>();
		// A missing or unreadable file raises an IOException and ends up as the empty list.
		try {
		    FileInputStream isobathsFile =  new FileInputStream(file);
		    isobathsString = readFile(isobathsFile);
		    
		    allPolygonOptionsIncludeIsobaths = ParsePolygonsFromXML(isobathsString, colorful);
		}catch (IOException e) {
	    }
	    return allPolygonOptionsIncludeIsobaths; 
	}
	
	/**
	 * Copies the stream byte by byte and decodes the result with the platform default charset; a
	 * read error returns whatever was copied before it.
	 */
	private String readFile(InputStream inputStream){
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		    int i;
		    try {
		        i = inputStream.read();
		        while (i != -1)
		        {
		            outputStream.write(i);
		            i = inputStream.read();
		        }
		        outputStream.close();
		        inputStream.close();         
		    } catch (IOException e) {}
		   return outputStream.toString();         
	}
	
	private List<BathymetryParameters> ParsePolygonsFromXML(String isobathsString, boolean colorful){
		ArrayList<ItemMaster> itemsList = null;
		try{
    		SAXParserFactory saxPF = SAXParserFactory.newInstance();
    		saxPF.setNamespaceAware(true);
    		SAXParser saxP = saxPF.newSAXParser();
    		XMLReader xmlR = saxP.getXMLReader();    		
    		ItemXMLHandler itemXML_Handler = new ItemXMLHandler();
    		xmlR.setContentHandler(itemXML_Handler); 
    		InputSource is = new InputSource(); 
    		is.setCharacterStream(new StringReader(isobathsString)); 
    		xmlR.parse(is);
    		
    		itemsList = itemXML_Handler.getItemsList();
    		
    		LakeInfo Maxd = itemXML_Handler.getLakeInfoData();
    		try {
    			// Five is added as headroom, e.g. Maxd "15" gives 20; without Maxd the handler
    			// returns null, and the caught exception leaves the previous maxDepth.
    			maxDepth = Float.parseFloat(Maxd.getLakeMaxDepth())+5f;
    		} catch (Exception e) {}
		} catch (Exception e) {
			itemsList = null;
		}
		
		int isobathsNumber, polygonNodesNumber, holeNumber, i;
		
    	int UnderscoreIndex, SemicolonIndex;

    	String polygonDepth, isobathDepth;
    	String NodeCoordHole[];
    	double coordinate_lon, coordinate_lat;
    	float polygonDepthF;
    	
    	// a failed parse yields an empty result
    	isobathsNumber = itemsList == null ? 0 : itemsList.size();
    	BathymetryParameters bathymetryParametersOfPolygon = new BathymetryParameters();
    	List<BathymetryParameters> allPolygonOptionsIncludeIsobaths = new ArrayList<BathymetryParameters>();
    	
    	String[] allIsobathsCoordinates = new String[isobathsNumber];
    	ArrayList<ArrayList<LatLng>> allHoleOptions = new ArrayList<ArrayList<LatLng>>();
    	
    	ArrayList<LatLng> polygoneNodesOptions = new ArrayList<LatLng>();
    	ArrayList<LatLng> holeNodesOption;
    	
    	LatLng latLng;
    	PolygonOptions polygonOption ;
    	ItemMaster itemIsobath;
    	
    	i=0;
    	// Any exception in an item ends the loop, so the result keeps only the items converted
    	// before it.
    	try {
		    while (i<isobathsNumber){
		    bathymetryParametersOfPolygon = new BathymetryParameters();
		    allHoleOptions = new ArrayList<ArrayList<LatLng>>();
		    
		    itemIsobath = itemsList.get(i);
		    holeNumber = itemIsobath.getItemHoleCoordinatesArray().size();

		    // The depth text has the form number_label;label, e.g. "5_4;6" gives polygonDepthF 5,
		    // polygonDepth "4" and isobathDepth "6"; a missing separator throws and stops the
		    // loop.
		    UnderscoreIndex = itemIsobath.getItemDepth().indexOf("_");		    
		    SemicolonIndex = itemIsobath.getItemDepth().indexOf(";");
		    
		    polygonDepthF = Float.parseFloat(itemIsobath.getItemDepth().substring(0, UnderscoreIndex));
		    polygonDepth = itemIsobath.getItemDepth().substring(UnderscoreIndex+1, SemicolonIndex);		    
		    isobathDepth = itemIsobath.getItemDepth().substring(SemicolonIndex+1, itemIsobath.getItemDepth().length());
		    
		    // Values alternate longitude and latitude, so "10,20,11,21" gives LatLng(20,10) and
		    // LatLng(21,11); an odd count throws when reading j+1.
		    allIsobathsCoordinates = itemIsobath.getItemCoordinates().split(",");
		    polygonNodesNumber = allIsobathsCoordinates.length;
		    
		    for (int j=0; j<polygonNodesNumber;) 
			    {
				    coordinate_lon = Double.parseDouble(allIsobathsCoordinates[j]);
				    coordinate_lat = Double.parseDouble(allIsobathsCoordinates[j+1]);
				    latLng = new LatLng(coordinate_lat, coordinate_lon);
				    
				    polygoneNodesOptions.add(latLng);
				    j = j + 2;
			    }
		    
		    // a short hole entry is the index of another item whose outline forms the hole
		    if (holeNumber>0) for (int z=0; z<holeNumber; z++) {
	    	    	holeNodesOption = new ArrayList<LatLng>();
		    	    	// Entries under four characters, e.g. "7", are parsed as an index into
		    	    	// itemsList; longer ones are read as lon,lat pairs like the outline.
		    	    	if ( itemIsobath.getItemHoleCoordinatesArray().get(z).length()<4)	{
		    	    		NodeCoordHole = itemsList.get(Integer.parseInt(itemIsobath.getItemHoleCoordinatesArray().get(z))).getItemCoordinates().split(",");				    	    		
		    	    	}else {
		    	    		NodeCoordHole = itemIsobath.getItemHoleCoordinatesArray().get(z).split(",");
		    	    	}
		    	   
		    	    	for (int k=0; k<NodeCoordHole.length; ) {
		    	    		coordinate_lon = Double.parseDouble(NodeCoordHole[k]);
		    		    coordinate_lat = Double.parseDouble(NodeCoordHole[k+1]);
		    		    latLng = new LatLng(coordinate_lat, coordinate_lon);
		    		    
		    		    holeNodesOption.add(latLng);
		    		    k = k+2;
		    	    	}
		    	    	
		    	  allHoleOptions.add(holeNodesOption);
	    	    }
		    
		    if (colorful){
		    	double minD = 0;
		    	double maxD = maxDepth;
		    	// Brightness falls linearly with depth: with maxDepth 20, a depth of 5 gives
		    	// 1-5/20 = 0.75, so deeper polygons get a darker fill at hue 200.
		    	float cl = (float)(1-(polygonDepthF-minD)/(maxD-minD));
		    	float[] hsv = {200f, 0.9f, cl};
		    	 polygonOption = new PolygonOptions().addAll(polygoneNodesOptions).strokeColor(Color.BLACK).strokeWidth(1).fillColor(Color.HSVToColor(hsv));
		    } else { 
		    	 polygonOption = new PolygonOptions().addAll(polygoneNodesOptions).strokeColor(Color.BLACK).strokeWidth(1);
		    }
		    
		    if (holeNumber!=0){
		    	for (ArrayList<LatLng> coords : allHoleOptions) {
	    	    	    polygonOption.addHole(coords);
	    	    	}
	    	    	allHoleOptions.clear();
		    }
		    
		    bathymetryParametersOfPolygon.setPolygonOptions(polygonOption);     
		    bathymetryParametersOfPolygon.setPolygonDepth(polygonDepth);     
		    bathymetryParametersOfPolygon.setIsobathDepth(isobathDepth); 
		    	
		    allPolygonOptionsIncludeIsobaths.add(bathymetryParametersOfPolygon);
		    // The node list is reused for every item, so it is emptied before the next item's
		    // outline is read.
		    polygoneNodesOptions.clear();
		    i++;
		    }    	
    	 }catch (Exception e) { }
		return allPolygonOptionsIncludeIsobaths;
	}
	/**
	 * Reflects the file only after GetPolygonsOptions has run; before that it returns the default
	 * 100.
	 */
	public float getMaxDepth(){
		return maxDepth;
	}
}
