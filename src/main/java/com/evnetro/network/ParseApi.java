package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * parse-server's REST API: the Lucy chat messages are rows of the Messages class.
 */
public interface ParseApi {

    @POST("/classes/Messages")
    void sendMessage(@Body Message message, Callback<ParseResponse> callback);

    class Message {
        private final String e164;
        private final String message;

        public Message(String e164, String message) {
            this.e164 = e164;
            this.message = message;
        }
    }

    /**
     * Parse answers the new objectId and createdAt; callers only need the success.
     */
    class ParseResponse {
    }
}
