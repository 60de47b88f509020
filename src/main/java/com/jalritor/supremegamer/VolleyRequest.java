/*
 * Holds one Volley request queue for the whole process; it is made on first use and shared by
 * every caller of getInstance.
 */
package com.jalritor.supremegamer;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

class VolleyRequest {
    private static VolleyRequest instance;
    private final RequestQueue requestQueue;

    private VolleyRequest(Context context) {
        // Takes the application context so that this long-lived queue never keeps an activity
        // alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    static synchronized VolleyRequest getInstance(Context context) {
        if (instance == null) instance = new VolleyRequest(context);
        return instance;
    }

    <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
