/*
 * Fetches the poster URL from the server's /poster endpoint and reports the outcome to a
 * PosterCallback. All the network work happens on the caller's thread, so callers on Android must
 * run it off the main thread.
 */
package com.pridatra.catchtoy.network;

import com.google.gson.JsonParser;
import com.pridatra.catchtoy.AppContext;
import com.pridatra.catchtoy.callback.PosterCallback;
import com.pridatra.jiawawa.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PosterApi {
    /**
     * Runs the request on the calling thread and reports to the callback before returning.
     */
    public static void fetchPoster(PosterCallback callback) {
        String url = AppContext.getInstance().getString(R.string.server_url) + "/poster";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200 goes to onFailure with that status and the server's reason
            // phrase, for example 404 when the server has no poster.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onFailure(code, connection.getResponseMessage());
                return;
            }
            // Expects a JSON object with a string posterUrl; a body of another shape throws an
            // unchecked exception, which the IOException catch below does not cover.
            String posterUrl = new JsonParser().parse(new InputStreamReader(connection.getInputStream(), "UTF-8"))
                    .getAsJsonObject().get("posterUrl").getAsString();
            callback.onSuccess(code, url, posterUrl);
        } catch (IOException e) {
            // -1 marks connection and read failures, so callers can tell them apart from HTTP
            // status codes.
            callback.onFailure(-1, e.getMessage());
        }
    }
}
