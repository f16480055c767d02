/*
 * Fetches the current Bitcoin network difficulty with one blocking HTTP GET to getDifficultyApiUrl
 * and parses the plain-text response body as a double.
 */
package net.syvotro.cryptomark.bitcoin;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BitcoinApiClient {
    public static String getDifficultyApiUrl = "https://blockchain.info/q/getdifficulty";

    public static double getDifficulty(int timeoutMilliSeconds) throws IOException {
        Request request = new Request.Builder()
                .url(getDifficultyApiUrl)
                .build();

        // A new client is built on each call, and callTimeout caps the whole call rather than just
        // the connection; a non-numeric body makes Double.valueOf throw NumberFormatException.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .build();
        Response response = client.newCall(request).execute();
        return Double.valueOf(response.body().string());
    }
}
