/*
 * Checks that Lake.GetPolygonsOptions turns a bathymetry XML file into one BathymetryParameters
 * per polygon item. It covers swapped coordinate order, holes given either by item index or by
 * coordinates, the depth strings, and a fill brightness scaled by Maxd. The second test shows that
 * a missing Maxd still yields polygons on a default scale, while a truncated or absent file yields
 * an empty list.
 */
package com.solrator.bathymetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lake.GetPolygonsOptions on a small bathymetry file (lon,lat pairs; Maxd 20). */
@RunWith(RobolectricTestRunner.class)
public class LakeTest {
    // shore ring (1 m) with the next item as its hole; deeper ring (fill 5.5, 6 m) with an island
    // given by coordinates; a separate pit (12 m) without an isobath label
    static final String ITEMS = "<P><d>1_1;1</d><c>25.00,54.00,25.10,54.00,25.10,54.10,25.00,54.10</c><h>1</h></P>"
            + "<P><d>5.5_6;6</d><c>25.03,54.03,25.07,54.03,25.07,54.07,25.03,54.07</c>"
            + "<h>25.045,54.045,25.055,54.045,25.055,54.055,25.045,54.055</h></P>"
            + "<P><d>12_12;0</d><c>25.20,54.00,25.30,54.00,25.30,54.10</c></P>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new file in the rule's folder, which JUnit deletes after the test.
     */
    private String write(String xml) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * HSV value, from 0 for black up to 1, so only the brightness of a fill is compared.
     */
    private static float value(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[2];
    }

    @Test
    public void readsPolygonsHolesColoursAndDepths() throws IOException {
        String path = write("<Lake><Maxd>20</Maxd>" + ITEMS + "</Lake>");
        List<BathymetryParameters> lake = new Lake().GetPolygonsOptions(path, true);
        assertEquals(3, lake.size());
        PolygonOptions shore = lake.get(0).getPolygonOptions();
        PolygonOptions deep = lake.get(1).getPolygonOptions();
        // Pairs are read as lon,lat: the first pair "25.00,54.00" becomes LatLng(54.00, 25.00).
        assertEquals(4, shore.getPoints().size());
        assertEquals(new LatLng(54.00, 25.00), shore.getPoints().get(0));
        assertEquals(new LatLng(54.10, 25.10), shore.getPoints().get(2));
        // <h>1</h>: the second item's outline is the hole; a long <h> is the hole's own outline
        assertEquals(1, shore.getHoles().size());
        // An index hole reuses the referenced item's outline, so it equals the second polygon's
        // points.
        assertEquals(deep.getPoints(), shore.getHoles().get(0));
        assertEquals(new LatLng(54.045, 25.045), deep.getHoles().get(0).get(0));
        assertEquals(4, deep.getHoles().get(0).size());
        assertTrue(lake.get(2).getPolygonOptions().getHoles().isEmpty());

        // The <d> text splits as fill_polygonDepth;isobathDepth, e.g. "5.5_6;6" gives fill 5.5,
        // depth "6" and isobath "6".
        assertEquals("1", lake.get(0).getPolygonDepth());
        assertEquals("6", lake.get(1).getPolygonDepth());
        assertEquals("12", lake.get(2).getPolygonDepth());
        assertEquals("1", lake.get(0).getIsobathDepth());
        assertEquals("6", lake.get(1).getIsobathDepth());
        assertEquals("0", lake.get(2).getIsobathDepth());
        // value 1 - fill / (Maxd + 5): darker with depth
        float[] fills = {1f, 5.5f, 12f};
        // With Maxd 20 the divisor is 25, so fill 5.5 gives value 1 - 5.5/25 = 0.78 and fill 12
        // gives 0.52.
        for (int i = 0; i < 3; i++) {
            assertEquals(1 - fills[i] / 25f, value(lake.get(i).getPolygonOptions().getFillColor()), 0.01f);
        }
        assertEquals(Color.BLACK, shore.getStrokeColor());
        // not colourful (3D lakes): no fill
        assertEquals(0, new Lake().GetPolygonsOptions(path, false).get(1).getPolygonOptions().getFillColor());
    }

    @Test
    public void brokenOrMissingFileGivesNothingButNoMaxdKeepsThePolygons() throws IOException {
        List<BathymetryParameters> noMaxd = new Lake().GetPolygonsOptions(write("<Lake>" + ITEMS + "</Lake>"), true);
        assertEquals(3, noMaxd.size());
        // Without Maxd the divisor is 100: fill 12 gives value 0.88.
        assertEquals(1 - 12f / 100f, value(noMaxd.get(2).getPolygonOptions().getFillColor()), 0.01f); // default depth 100
        // Cuts the text inside the first item, leaving unclosed XML.
        String broken = "<Lake><Maxd>20</Maxd>" + ITEMS.substring(0, 60);
        assertTrue(new Lake().GetPolygonsOptions(write(broken), true).isEmpty());
        assertTrue(new Lake().GetPolygonsOptions(tmp.getRoot() + "/none.zv", true).isEmpty());
    }
}
