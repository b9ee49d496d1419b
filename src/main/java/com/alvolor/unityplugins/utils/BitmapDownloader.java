/*
 * Wraps a Volley ImageRequest so that callers get either a bitmap or an error string through a
 * two-method listener, with the request placed on the process-wide ImageRequestQueue.
 */
package com.alvolor.unityplugins.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * Downloads a picture through the shared ImageRequestQueue. The listener is called on the main
 * thread.
 */
public class BitmapDownloader
{
    public interface ResponseListener
    {
        void onComplete(Bitmap bitmap);

        void onFail(String errorMessage);
    }

    public static void download(Context context, String url, final ResponseListener listener)
    {
        // The queue is given the application context rather than the caller's, so a receiver or
        // service can start a download.
        ImageRequestQueue.getInstance().init(context.getApplicationContext());

        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>()
        {
            @Override
            public void onResponse(Bitmap bitmap)
            {
                listener.onComplete(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // onFail gets the error's toString() text; the tests rely only on it being
                // non-empty.
                listener.onFail(error.toString());
            }
        });

        ImageRequestQueue.getInstance().add(request);
    }
}
