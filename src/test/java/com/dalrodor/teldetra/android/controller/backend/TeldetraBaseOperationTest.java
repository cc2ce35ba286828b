/*
 * Robolectric tests of TeldetraBaseOperation's response handling, feeding onRespond and
 * ensureHTTPRequestSucceeded hand-built responses instead of real requests. They check that the
 * server's Date header sets the clock offset in OperationsManager under a non-English locale, that
 * an answer without a Server-Name header gives the firewall error, and how Req-Status and
 * Error-Code headers decide success or a CTHttpError.
 */
package com.dalrodor.teldetra.android.controller.backend;

import com.talravia.teldetra.android.R;

import com.dalrodor.teldetra.android.controller.managers.OperationsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.CTHttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import teldetra.test.AppTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(AppTestRunner.class)
public class TeldetraBaseOperationTest {

    /**
     * Null request id, no dialog and no context; doMain is never run, only the response checks.
     */
    private final TeldetraBaseOperation<Void> operation = new TeldetraBaseOperation<Void>(null, false, null) {
        @Override
        public Void doMain() {
            return null;
        }
    };

    /**
     * Headers are given as name, value pairs, on a plain 200 OK response.
     */
    private static CTHttpResponse response(String... headers) {
        CTHttpResponse response = new CTHttpResponse();
        response.statusCode = 200;
        response.statusMessage = "OK";
        for (int i = 0; i < headers.length; i += 2) {
            response.responseHeaders.put(headers[i], headers[i + 1]);
        }
        return response;
    }

    @Test
    @Config(qualifiers = "fr")
    public void serverDateIsReadOnADeviceInAnotherLanguage() throws Exception {
        SimpleDateFormat english = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        english.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The server is made two hours ahead of the device clock.
        Date serverDate = new Date(System.currentTimeMillis() + 2 * 60 * 60 * 1000L);
        operation.onRespond(response("Date", english.format(serverDate)));
        long difference = OperationsManager.getInstance().timeDifferentFromServer;
        // The formatted date drops milliseconds and time passes during the test, so the offset is
        // just at or under two hours; a minute of slack covers it.
        assertTrue(difference > 2 * 60 * 60 * 1000L - 60000 && difference <= 2 * 60 * 60 * 1000L);
    }

    @Test
    public void answerWithoutServerNameIsTheFirewallError() {
        try {
            // Even with Req-Status 1, a missing Server-Name header must throw.
            operation.ensureHTTPRequestSucceeded(response("Req-Status", "1"));
            fail();
        } catch (RuntimeException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_server_response_firewall),
                    e.getMessage());
        }
    }

    @Test
    public void reqStatusOneSucceedsAndErrorCodeCarriesCodeAndUserMessage() {
        // Server-Name together with Req-Status 1 is a success and throws nothing.
        operation.ensureHTTPRequestSucceeded(response("Server-Name", "Teldetra API", "Req-Status", "1"));

        try {
            // The Error-Code header becomes the status code and Error-User-Msg the message.
            operation.ensureHTTPRequestSucceeded(response("Server-Name", "Teldetra API", "Error-Code", "131",
                    "Error-User-Msg", "This e-mail is already used"));
            fail();
        } catch (CTHttpError e) {
            assertEquals(131, e.getStatusCode());
            assertEquals("This e-mail is already used", e.getErrorMsg());
        }
    }
}
