/*
 * A single Robolectric test checks ClusterHelper's on-screen distance between two points and
 * whether a marker clusters with a list of others.
 */
package com.zalvira.wearei3.maputilsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stop map's thinning of markers by their distance on screen. */
@RunWith(RobolectricTestRunner.class)
public class ClusterHelperTest {

    @Test
    public void twoStops290MetresApartAreFiftyPixelsApartAtZoom14AndCluster() {
        // Same latitude, longitudes 0.004375° apart: the distance at zoom 14 is 50 pixels, and at
        // that distance the second point clusters with the first.
        assertEquals(50, ClusterHelper.getPixelDistance(53.34, -6.26, 53.34, -6.255625, 14));
        assertTrue(ClusterHelper.IsMarkerClusterable(new LatLng(53.34, -6.255625), Arrays.asList(new LatLng(53.34, -6.26)), 14));
    }
}
