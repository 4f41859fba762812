/*
 * Volley StringRequest whose constructor only forwards the method, URL and both listeners, so it
 * behaves exactly as StringRequest does.
 */
package com.fendetro.v2ray.model;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class CustomStringRequest extends StringRequest {

    public CustomStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
