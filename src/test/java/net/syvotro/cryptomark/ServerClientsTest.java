/*
 * Checks RestClient, BitcoinApiClient and BitcoinMiner.diffeq against a local MockWebServer.
 * Before each test the clients' static URL fields are pointed at that server, so every client call
 * lands there. Each test queues bodies with answer in the order its calls use them. It then reads
 * the recorded requests back with takeRequest to check path, method and body.
 */
package net.syvotro.cryptomark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;

import net.syvotro.cryptomark.bitcoin.BitcoinApiClient;
import net.syvotro.cryptomark.bitcoin.BitcoinMiner;
import net.syvotro.cryptomark.syvotro.RestClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerClientsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start();
        // The clients read these static fields on each call, so they must be set after start, once
        // the port is known.
        RestClient.getDifficultyApiUrl = server.url("/api/rest/blockchain/getdifficulty").toString();
        RestClient.getworkApiUrl = server.url("/api/rest/mining/getwork").toString();
        BitcoinApiClient.getDifficultyApiUrl = server.url("/q/getdifficulty").toString();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void answer(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    @Test
    public void diffeqPutsTheBtcDifficultyOnTheDialsScale() {
        // A difficulty 65536 (2^16) times larger raises the reading by 4, from 8 to 12.
        assertEquals(8.0, BitcoinMiner.diffeq(1), 1e-12);
        assertEquals(12.0, BitcoinMiner.diffeq(65536), 1e-12);
    }

    @Test
    public void xpmDifficultyIsTheResultOfTheJsonAnswer() throws Exception {
        answer("{\"result\": 7.25}");
        // A delta of 0 demands the exact double from the JSON result field.
        assertEquals(7.25, RestClient.getDifficulty(3000), 0);
        assertEquals("/api/rest/blockchain/getdifficulty", server.takeRequest().getPath());
        answer("{\"error\": {\"message\": \"busy\"}}");
        // A body with no result field makes getDifficulty throw rather than return a fallback
        // value.
        assertThrows(NullPointerException.class, () -> RestClient.getDifficulty(3000));
    }

    @Test
    public void btcDifficultyIsThePlainTextNumber() throws Exception {
        answer("110451907374649.6");
        assertEquals(110451907374649.6, BitcoinApiClient.getDifficulty(3000), 0);
        answer("<html>busy</html>");
        // The body is parsed as a bare number, so an HTML page fails with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> BitcoinApiClient.getDifficulty(3000));
    }

    @Test
    public void getworkFetchesTheResultAndSubmitsWithPut() throws Exception {
        answer("{\"result\": {\"data\": \"d1\", \"header\": \"00ff\"}, \"error\": null}");
        JsonObject work = RestClient.getwork();
        // getwork() returns the inner result object, not the whole response.
        assertEquals("d1", work.get("data").getAsString());
        assertEquals("GET", server.takeRequest().getMethod());

        answer("{\"result\": null, \"error\": {\"code\": -1, \"message\": \"unknown work\"}}");
        // On a server error, submitting returns the error message text.
        assertEquals("unknown work", RestClient.getwork("d1", BigInteger.valueOf(255)));
        RecordedRequest submit = server.takeRequest();
        assertEquals("PUT", submit.getMethod());
        JsonObject sent = new JsonParser().parse(submit.getBody().readUtf8()).getAsJsonObject();
        assertEquals("d1", sent.get("data").getAsString());
        // The multiplier is sent as lowercase hex: 255 becomes "ff".
        assertEquals("ff", sent.get("multiplier").getAsString());

        answer("{\"result\": true, \"error\": null}");
        // On success the response comes back re-serialized without spaces, not as the raw body.
        assertEquals("{\"result\":true,\"error\":null}", RestClient.getwork("d1", BigInteger.ONE));
    }
}
