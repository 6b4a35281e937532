/*
 * Turns a Volley failure into user-facing text from string resources. Timeouts, server and auth
 * errors, network errors and anything else each map to a message. For some server status codes the
 * text comes from the response body's "error" field instead. getErrorMessage picks the category
 * and parseErrorMessage reads the body, and both load resources through the MyApp instance.
 */
package com.belderen.sdkx4b.core;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;

import java.util.Map;

public class ErrorMessages {

    //错误信息
    private static final String KEY_ERROR = "error";

    public static String getErrorMessage(Object error) {

        String errorMessage;

        // Resources come from the application instance, so no activity is needed. Any object that
        // matches no category, null included, falls through to generic_error.
        Context context = MyApp.getInstance();

        if (isTimeoutError(error)) {
            errorMessage = context.getResources().getString(R.string.generic_server_down);
        } else if (isServerError(error)) {
            // parseErrorMessage casts to VolleyError, so only objects that passed isServerError may reach
            // it.
            errorMessage = parseErrorMessage(error, context);
        } else if (isNetworkError(error)) {
            errorMessage = context.getResources().getString(R.string.no_internet);
        } else {
            errorMessage = context.getResources().getString(R.string.generic_error);
        }

        return errorMessage;
    }

    private static boolean isNetworkError(Object error) {
        return (error instanceof NetworkError)
                || (error instanceof NoConnectionError);
    }

    private static boolean isServerError(Object error) {
        return (error instanceof ServerError)
                || (error instanceof AuthFailureError);
    }

    private static boolean isTimeoutError(Object error) {
        return (error instanceof TimeoutError);
    }

    private static String parseErrorMessage(Object error, Context context) {

        String errorMessage;
        NetworkResponse networkResponse = ((VolleyError) error).networkResponse;

        // Without a response there is neither a status code nor a body to read.
        if (networkResponse == null) {
            errorMessage = context.getResources().getString(R.string.generic_error);
        } else {
            // 错误响应体形如 {"error": "..."}
            String result;

            // Only 404, 401 and 422 bodies are read; every other status, for example 500, gives
            // generic_server_down.
            switch (networkResponse.statusCode) {
                case 404:
                case 401:
                case 422:
                    try {
                        String jsonError = new String(networkResponse.data);
                        Gson gson = new Gson();
                        // Gson returns null for an empty body, and an "error" value that is a
                        // nested object throws and is caught below; both end at
                        // generic_server_down. A 422 with body {"error":"Name taken"} yields "Name
                        // taken".
                        Map<String, String> errors = gson.fromJson(jsonError, new TypeToken<Map<String, String>>() {}.getType());
                        if (errors != null && errors.containsKey(KEY_ERROR)) {
                            result = errors.get(KEY_ERROR);
                        } else {
                            result = context.getResources().getString(R.string.generic_server_down);
                        }
                    } catch (Exception e) {
                        result = context.getResources().getString(R.string.generic_server_down);
                    }
                    break;
                default:
                    result = context.getResources().getString(R.string.generic_server_down);
            }

            errorMessage = result;
        }
        return errorMessage;
    }
}
