/*
 * Answers reverse geocoding from the shared list sPlaces, which the host fills and the resetter
 * empties between tests.
 */
package ca.solreno.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Host part: the phone's Geocoder, which knows the addresses of the places that the host set. */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

    static final List<Address> sPlaces = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : sPlaces) {
            // Uses exact double equality, keeps list order and adds nothing past maxResults: two
            // places at the same point with maxResults 1 give only the first.
            if (place.getLatitude() == latitude && place.getLongitude() == longitude && found.size() < maxResults) {
                found.add(place);
            }
        }
        return found;
    }

    @Resetter
    public static void reset() {
        sPlaces.clear();
    }
}
