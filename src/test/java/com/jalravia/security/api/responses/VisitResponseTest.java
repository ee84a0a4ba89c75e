package com.jalravia.security.api.responses;

import static com.jalravia.security.TestSupport.prefs;
import static com.jalravia.security.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The QR rules of VisitResponse.create: a dynamic code (site id, separator, time), a static one (site id) and any other
 * text; failures reach the object listener.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitResponseTest {

    @Test
    public void createSplitsDynamicQrSendsStaticQrAndRefusesOtherText() {
        BackendServer server = TestSupport.server();
        TestSupport.loginAs(TestSupport.SUPERVISOR);
        // Visit combos are fetched after login; the first subtype of the first combo serves for
        // every create below.
        waitFor(() -> !prefs().getString("visit_combos").isEmpty());
        String site = "fdf7d287-7ed0-5135-a2d9-d128ef2e2594";
        String subtype = new JsonParser().parse(prefs().getString("visit_combos")).getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonArray("SubTypeVisit").get(0).getAsJsonObject().get("Id").getAsString();
        List<String> heard = new ArrayList<>();

        // Dynamic form: the part after the bar becomes QrTimeDevice, and the first stored record
        // has IsDynamic true.
        create(subtype, site + "|2026-12-17T10:15:00", heard);
        waitFor(() -> heard.size() == 1);
        // Static form: the same site id alone, stored with IsDynamic false and an empty
        // QrTimeDevice.
        create(subtype, site, heard);
        waitFor(() -> heard.size() == 2);
        // Dropping the first character gives a code the app refuses. Nothing waits here, so the
        // toast and the third listener report must arrive before create returns, and no third
        // visit is stored.
        create(subtype, site.substring(1), heard);

        assertEquals("¡El QR no es válido!", ShadowToast.getTextOfLatestToast());
        assertEquals("[Visita iniciada, Visita iniciada, ¡El QR no es válido!]", heard.toString());
        List<JsonObject> visits = server.records("visits");
        assertEquals(2, visits.size());
        assertTrue(visits.get(0).get("IsDynamic").getAsBoolean());
        assertEquals(site, visits.get(0).get("QrSiteId").getAsString());
        assertEquals("2026-12-17T10:15:00", visits.get(0).get("QrTimeDevice").getAsString());
        assertFalse(visits.get(1).get("IsDynamic").getAsBoolean());
        assertEquals(site, visits.get(1).get("QrSiteId").getAsString());
        assertEquals("", visits.get(1).get("QrTimeDevice").getAsString());

        // A call that times out without a message reports the error; finish() with an expired
        // session reports the HTTP error to the object listener, the only one set.
        TestSupport.network(new SocketTimeoutException());
        try {
            create(subtype, site, heard);
            waitFor(() -> heard.size() == 4);
        } finally {
            TestSupport.network(true);
        }
        prefs().putString("is_visit_info", "{\"Id\":\"v-1\",\"Site\":\"Sede\"}");
        prefs().putString("user_info", "{\"access_token\":\"vencido\"}");
        listening(heard).finish();
        waitFor(() -> heard.size() == 5);
        assertEquals("[java.net.SocketTimeoutException, 401 Unauthorized]", heard.subList(3, 5).toString());
    }

    private static void create(String subtype, String code, List<String> heard) {
        listening(heard).create(subtype, code);
    }

    /** A VisitResponse whose object listener keeps what it hears. */
    private static VisitResponse listening(List<String> heard) {
        VisitResponse response = new VisitResponse();
        response.setOnDataListenerX(new VisitResponse.DataInterfaceAttendanceX() {
            @Override
            public void responseData(JsonObject jsonObject) {
                // A successful call reports the Message field of the response body.
                heard.add(jsonObject.get("Message").getAsString());
            }

            @Override
            public void responseFailed(String message) {
                heard.add(message);
            }

            @Override
            public void responseNetwork(String message) {
                heard.add(message);
            }
        });
        return response;
    }
}
