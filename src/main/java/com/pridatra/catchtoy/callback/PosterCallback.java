/*
 * Result of PosterApi.fetchPoster: the HTTP code, request URL and poster URL, or an error code
 * with a message.
 */
package com.pridatra.catchtoy.callback;

public interface PosterCallback {
    void onSuccess(int code, String url, String posterUrl);

    void onFailure(int errorCode, String message);
}
