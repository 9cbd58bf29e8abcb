// Small working replacement for android-maps-utils' KmlLayer, whose (map, path, context)
// constructor and throwing addLayerToMap() exist in no published version: reads a .kml file (or
// the first .kml entry of a .kmz) with the platform XmlPullParser, keeps its Document/Folder
// containers, Placemarks (Point, LineString, Polygon) and GroundOverlay boxes, and puts the
// placemarks on the map as markers, polylines and polygons. Styles are ignored; ground overlays
// are kept but not drawn.
package com.google.maps.android.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class KmlLayer {
    private final GoogleMap map;
    private final String path;
    private final List<KmlContainer> containers = new ArrayList<>();
    private final List<KmlGroundOverlay> groundOverlays = new ArrayList<>();
    private final List<Runnable> removers = new ArrayList<>();
    private boolean parsed;
    private boolean onMap;

    /** Only keeps the path; the file is read by the first addLayerToMap(). */
    public KmlLayer(GoogleMap map, String path, Context context) {
        // The context argument is not kept or used here, whereas the library's layer hands its
        // context on to the code that loads and draws the KML content.
        this.map = map;
        this.path = path;
    }

    /**
     * Reads the file on the first call, then puts every placemark on the map: a Point as a
     * marker, a LineString as a polyline, a Polygon as a polygon with its holes. Does nothing
     * while the layer is already on the map.
     */
    public void addLayerToMap() throws IOException, XmlPullParserException {
        // Unlike the library, whose constructors parse the KML at once, this stub first reads the
        // file on the first call here, so a missing or malformed file only throws at that point.
        if (!parsed) {
            read();
            parsed = true;
        }
        if (onMap) {
            return;
        }
        onMap = true;
        for (KmlContainer container : containers) {
            addContainer(container);
        }
    }

    /** Takes off the map what addLayerToMap() put on it. */
    public void removeLayerFromMap() {
        for (Runnable remover : removers) {
            remover.run();
        }
        removers.clear();
        onMap = false;
    }

    /** Top-level containers: the Document, or the top-level Folders when there is none. */
    public Iterable<KmlContainer> getContainers() {
        return containers;
    }

    /** Every GroundOverlay of the file, wherever it is. */
    public Iterable<KmlGroundOverlay> getGroundOverlays() {
        return groundOverlays;
    }

    private void addContainer(KmlContainer container) {
        for (KmlPlacemark placemark : container.placemarks) {
            KmlGeometry geometry = placemark.getGeometry();
            if (geometry instanceof KmlPoint) {
                LatLng point = ((KmlPoint) geometry).getGeometryObject();
                removers.add(map.addMarker(new MarkerOptions().position(point))::remove);
            } else if (geometry instanceof KmlLineString) {
                List<LatLng> points = ((KmlLineString) geometry).getGeometryObject();
                removers.add(map.addPolyline(new PolylineOptions().addAll(points))::remove);
            } else if (geometry instanceof KmlPolygon) {
                KmlPolygon polygon = (KmlPolygon) geometry;
                PolygonOptions options =
                        new PolygonOptions().addAll(polygon.getOuterBoundaryCoordinates());
                for (List<LatLng> hole : polygon.getInnerBoundaryCoordinates()) {
                    options.addHole(hole);
                }
                removers.add(map.addPolygon(options)::remove);
            }
        }
        for (KmlContainer child : container.containers) {
            addContainer(child);
        }
    }

    private void read() throws IOException, XmlPullParserException {
        containers.clear();
        groundOverlays.clear();
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        try {
            in.mark(2);
            boolean zip = in.read() == 'P' && in.read() == 'K';
            in.reset();
            if (zip) {
                ZipInputStream zipIn = new ZipInputStream(in);
                in = zipIn;
                ZipEntry entry = zipIn.getNextEntry();
                while (entry != null
                        && !entry.getName().toLowerCase(Locale.ROOT).endsWith(".kml")) {
                    entry = zipIn.getNextEntry();
                }
                if (entry == null) {
                    throw new IOException("No .kml file in " + path);
                }
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            parse(parser);
        } finally {
            in.close();
        }
    }

    private void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        KmlContainer loose = new KmlContainer(); // placemarks outside any Document or Folder
        Deque<KmlContainer> open = new ArrayDeque<>();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if (event == XmlPullParser.END_TAG && isContainer(name)) {
                open.pop();
            } else if (event == XmlPullParser.START_TAG && isContainer(name)) {
                KmlContainer container = new KmlContainer();
                (open.isEmpty() ? containers : open.peek().containers).add(container);
                open.push(container);
            } else if (event == XmlPullParser.START_TAG && name.equals("Placemark")) {
                KmlGeometry geometry = readPlacemarkGeometry(parser);
                if (geometry != null) {
                    KmlContainer owner = open.isEmpty() ? loose : open.peek();
                    owner.placemarks.add(new KmlPlacemark(geometry));
                }
            } else if (event == XmlPullParser.START_TAG && name.equals("GroundOverlay")) {
                readGroundOverlay(parser);
            }
            event = parser.next();
        }
        if (!open.isEmpty()) {
            throw new XmlPullParserException("Unexpected end of KML file");
        }
        // Placemarks outside any Document or Folder end up in one extra container placed last in
        // getContainers(); the library does not wrap them but returns them through its own
        // getPlacemarks(), which this stub does not have.
        if (loose.hasPlacemarks()) {
            containers.add(loose);
        }
    }

    private static boolean isContainer(String name) {
        return "Document".equals(name) || "Folder".equals(name);
    }

    /** Reads up to the Placemark's end tag; returns its first Point, LineString or Polygon. */
    private static KmlGeometry readPlacemarkGeometry(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        KmlGeometry geometry = null;
        while (nextInside(parser, depth)) {
            if (geometry == null && parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Only the first Point, LineString or Polygon counts, and a MultiGeometry is not
                // read as one: its first member stands for the whole placemark, whereas the
                // library builds a KmlMultiGeometry holding every member.
                if (name.equals("Point") || name.equals("LineString") || name.equals("Polygon")) {
                    geometry = readGeometry(parser, name);
                }
            }
        }
        return geometry;
    }

    private static KmlGeometry readGeometry(XmlPullParser parser, String type)
            throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        List<LatLng> outer = new ArrayList<>();
        List<List<LatLng>> inner = new ArrayList<>();
        boolean inInner = false;
        while (nextInside(parser, depth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("outerBoundaryIs") || name.equals("innerBoundaryIs")) {
                inInner = name.equals("innerBoundaryIs");
            } else if (name.equals("coordinates")) {
                List<LatLng> points = parseCoordinates(parser.nextText());
                if (inInner) {
                    inner.add(points);
                } else {
                    outer.addAll(points);
                }
            }
        }
        if (outer.isEmpty()) {
            return null;
        }
        switch (type) {
            case "Point":
                return new KmlPoint(outer.get(0));
            case "LineString":
                return new KmlLineString(outer);
            default:
                return new KmlPolygon(outer, inner);
        }
    }

    private void readGroundOverlay(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        String href = null;
        double north = Double.NaN, south = Double.NaN, east = Double.NaN, west = Double.NaN;
        while (nextInside(parser, depth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "href" -> href = parser.nextText().trim();
                case "north" -> north = parseNumber(parser.nextText());
                case "south" -> south = parseNumber(parser.nextText());
                case "east" -> east = parseNumber(parser.nextText());
                case "west" -> west = parseNumber(parser.nextText());
                default -> { }
            }
        }
        if (!Double.isNaN(north + south + east + west)) {
            groundOverlays.add(new KmlGroundOverlay(href,
                    new LatLngBounds(new LatLng(south, west), new LatLng(north, east))));
        }
    }

    /** Moves to the next event; false at the end tag of the element opened at depth. */
    private static boolean nextInside(XmlPullParser parser, int depth)
            throws IOException, XmlPullParserException {
        int event = parser.next();
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Unexpected end of KML file");
        }
        return event != XmlPullParser.END_TAG || parser.getDepth() != depth;
    }

    /** KML coordinates: "lon,lat[,alt]" tuples separated by whitespace. */
    private static List<LatLng> parseCoordinates(String text) throws XmlPullParserException {
        List<LatLng> points = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            if (tuple.isEmpty()) {
                continue;
            }
            String[] parts = tuple.split(",");
            if (parts.length < 2) {
                throw new XmlPullParserException("Bad KML coordinates: " + tuple);
            }
            points.add(new LatLng(parseNumber(parts[1]), parseNumber(parts[0])));
        }
        return points;
    }

    private static double parseNumber(String text) throws XmlPullParserException {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Bad KML number: " + text);
        }
    }
}
