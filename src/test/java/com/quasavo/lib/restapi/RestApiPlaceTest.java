/*
 * Checks RestApi's location clients end to end against the services CloudServer provides, started
 * once before the class runs. One test chains the lookups so that each result feeds the next: the
 * caller's IP, then that IP's city and coordinates, then a forward and a reverse geocode. The
 * other test checks that two IP-lookup factories hand out separate clients.
 */
package com.quasavo.lib.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.quasavo.lib.location.FreeGeoIpResponse;
import com.quasavo.lib.location.GeocodeRequest;
import com.quasavo.lib.location.GeocodeResponse;
import com.quasavo.lib.location.IpLookupResponse;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** The IP lookup and geocoding calls of RestApi against the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class RestApiPlaceTest {
    @BeforeClass
    public static void startCloud() throws Exception {
        CloudServer.start();
    }

    @Test
    public void theCallersAddressLeadsToItsCityAndTheCityBackToItsPlace() throws Exception {
        // The empty first argument and format=json go to the lookup, and only the returned IP is
        // carried into the next call.
        IpLookupResponse me = RestApiDeviceTest.await(cb -> RestApi.ipLookup().getIpApiInfo("", Collections.singletonMap("format", "json"), cb));
        FreeGeoIpResponse where = RestApiDeviceTest.await(cb -> RestApi.iPLookupLocateApi().getGeoCode(me.getIp(), cb));
        assertEquals("San Francisco", where.getCity());

        GeocodeResponse found = RestApiDeviceTest.await(cb -> RestApi.GoogleGeocodingApi().getGeoCode(new GeocodeRequest(),
                Collections.singletonMap("address", where.getCity()), cb));
        assertEquals("OK", found.getStatus());
        // Geocoding the city by name must land within 1e-6 degrees of the coordinates the IP
        // lookup gave, so both services have to agree on the same point.
        assertEquals(where.getLatitude(), found.getResults().get(0).getLat(), 1e-6);
        assertEquals(where.getLongitude(), found.getResults().get(0).getLng(), 1e-6);

        GeocodeResponse near = RestApiDeviceTest.await(cb -> RestApi.GoogleGeocodingApi().getGeoCode(new GeocodeRequest(),
                Collections.singletonMap("latlng", "40.75,-73.99"), cb));
        assertEquals("350 5th Avenue, New York, NY 10118, USA", near.getResults().get(0).getFormatted_address());
    }

    @Test
    public void theKeyedAndTheFreeIpServiceAreEachTheirOwnClient() {
        // each factory keeps the adapter of its own server, whichever is asked first
        assertNotSame(RestApi.ipApiFree(), RestApi.ipApi());
    }
}
