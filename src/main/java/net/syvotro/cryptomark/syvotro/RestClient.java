/*
 * Fetches mining work and network difficulty from remote REST endpoints using OkHttp, and parses
 * the JSON replies with Gson. The no-argument getwork reads the "result" object of a GET. The
 * two-argument getwork PUTs a data string with a hex multiplier and returns either the server's
 * error message or the raw reply. getDifficulty reads a numeric "result" under a caller-chosen
 * timeout. Every method is static and builds a new client per call; they share only the public URL
 * fields.
 */
package net.syvotro.cryptomark.syvotro;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestClient {
    /**
     * Not final, so callers can repoint both getwork overloads, which read it at call time.
     */
    public static String getworkApiUrl = "https://testexplorer.syvotro.net/api/rest/mining/getwork";
    public static String getDifficultyApiUrl = "https://explorer.syvotro.net/api/rest/blockchain/getdifficulty";

    /**
     * Uses OkHttp's default timeouts; a body that is not a JSON object makes parsing or
     * getAsJsonObject throw.
     */
    public static JsonObject getwork() throws IOException {

        Request request = new Request.Builder()
                .url(getworkApiUrl)
                .build();

        // Execute the request and retrieve the response
        Response response = new OkHttpClient().newCall(request).execute();

        return new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("result");
    }

    public static String getwork(String data, BigInteger multiplier) throws IOException {
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.addProperty("data", data);
        // Sent as lowercase hex without a prefix, e.g. 255 becomes "ff".
        requestJsonObject.addProperty("multiplier", multiplier.toString(16));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJsonObject.toString());
        Request request = new Request.Builder().url(getworkApiUrl).put(body).build();
        Response response = new OkHttpClient().newCall(request).execute();

        JsonObject responseJsonObject =  new JsonParser().parse(response.body().string()).getAsJsonObject();
        String message;
        try{
            message = responseJsonObject.getAsJsonObject("error").get("message").getAsString();
        }
        catch(ClassCastException e){
            //json was received, just use it
            message = responseJsonObject.toString();
        }
        return message;
    }

    public static double getDifficulty(int timeoutMilliSeconds) throws IOException {

        Request request = new Request.Builder()
                .url(getDifficultyApiUrl)
                .build();

        // callTimeout bounds the entire call, from connect to reading the body; in OkHttp, zero
        // means no limit.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                .build();

        // Execute the request and retrieve the response
        Response response = client.newCall(request).execute();

        return new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonPrimitive("result").getAsDouble();
    }

}
