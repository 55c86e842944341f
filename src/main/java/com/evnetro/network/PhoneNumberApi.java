/*
 * Looks up a number's operator and country either live or from the server's cache. Both paths
 * answer the same ConsultResponse, so callers handle the two replies alike.
 */
package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface PhoneNumberApi {

    @GET("/numbers/{e164}/operator")
    void consultOperatorAndCountry(@Path("e164") String e164, Callback<ConsultResponse> callback);

    /**
     * Answers 504 when the server has no cached answer for the number yet.
     */
    @GET("/numbers/{e164}/operator/cached")
    void consultOperatorAndCountryFromCache(@Path("e164") String e164, Callback<ConsultResponse> callback);

    class ConsultResponse {
        private Operator operator;
        private Country country;

        public Operator getOperator() {
            return operator;
        }

        public Country getCountry() {
            return country;
        }

        /**
         * Only name is mapped here; Gson skips any other operator fields in the JSON.
         */
        public static class Operator {
            private String name;

            public String getName() {
                return name;
            }
        }

        /**
         * Country declares no fields, so callers can only test whether it is null.
         */
        public static class Country {
        }
    }
}
