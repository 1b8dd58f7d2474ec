/*
 * Loads a taxi photo into an ImageView off the UI thread. It builds a PNG URL from the taxi id,
 * checks the shared memory cache first, and otherwise downloads and decodes the image. On the UI
 * thread, the result is applied only if the view still carries the expected tag; a loaded bitmap
 * is cached, and a failed load shows the default contact picture.
 */
package com.alravia.android.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.alravia.android.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoAsyncTask extends AsyncTask<ImageView, Void, Bitmap> {
    /**
     * Read once when the class loads; the alravia.host system property overrides the default host.
     */
    private static final String PHOTO_URL = System.getProperty("alravia.host", "http://api.rides.example") + "/taxiphoto/";

    private String urlPath;
    private ImageView imageView;
    private Context context;
    /**
     * Compared with the view's tag in onPostExecute, so a view that has since been given a
     * different tag keeps its image; null turns the check off.
     */
    private Integer tag;

    public PhotoAsyncTask(String taxiId, Integer tag, Context context) {
        super();
        // e.g. taxiId "42" gives PHOTO_URL followed by "42.png".
        this.urlPath = PHOTO_URL + taxiId + ".png";
        this.context = context;
        this.tag = tag;
    }

    @Override
    protected Bitmap doInBackground(ImageView... params) {
        // Only the first view passed to execute is used.
        imageView = params[0];
        HttpURLConnection urlConnection = null;
        try {
            if (context != null) {
                PhotoLruCache photoLruCache = PhotoLruCache.getInstance(context);
                // A hit returns at once; onPostExecute puts it back under the same key.
                Bitmap bitmap = photoLruCache.getPhoto(urlPath);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            URL url = new URL(urlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // decodeStream returns null for data it cannot decode, which leads to the fallback
            // image.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The tag check covers the fallback image as well.
        if (tag == null || tag.equals(imageView.getTag())) {
            if (result != null) {
                imageView.setImageBitmap(result);
                if (context != null) {
                    PhotoLruCache photoLruCache = PhotoLruCache.getInstance(context);
                    photoLruCache.addPhoto(urlPath, result);
                }
            } else {
                imageView.setImageResource(R.drawable.ic_contact_picture);
            }
            imageView.invalidate();
        }
    }
}
