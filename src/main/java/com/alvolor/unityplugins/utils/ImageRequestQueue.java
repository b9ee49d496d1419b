/*
 * Keeps a single, lazily created Volley request queue for the process and passes image requests to
 * it. Requests added before init has run are dropped without being queued.
 */
package com.alvolor.unityplugins.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

public class ImageRequestQueue {
  private RequestQueue mRequestQueue;
  private static ImageRequestQueue sInstance = null;

  private Context mContext;

  public static ImageRequestQueue getInstance() {
    if (sInstance == null) {
      sInstance = new ImageRequestQueue();
    }
    return sInstance;
  }

  private ImageRequestQueue() {
    // Prevent inherited classes from creating instance.
  }

  public void init(Context context) {
    // Only the first init builds the queue, so any later context is ignored.
    if (mContext != null) {
      return;
    }

    mRequestQueue = Volley.newRequestQueue(context);
    mContext = context;
  }

  public void add(ImageRequest request) {
    if (mRequestQueue != null) {
      mRequestQueue.add(request);
    }
  }
}
