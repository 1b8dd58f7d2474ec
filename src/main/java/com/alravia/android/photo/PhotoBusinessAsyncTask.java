package com.alravia.android.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoBusinessAsyncTask extends AsyncTask<ImageView, Void, Bitmap> {
    /**
     * Read once when the class loads; the alravia.host system property overrides the default host.
     */
    private static final String PHOTO_URL = System.getProperty("alravia.host", "http://api.rides.example") + "/businessphoto/";

    private String urlPath;
    private ImageView imageView;
    private Context context;

    public PhotoBusinessAsyncTask(String photo, Context context) {
        super();
        // e.g. photo "shop" gives PHOTO_URL followed by "shop.png".
        this.urlPath = PHOTO_URL + photo + ".png";
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(ImageView... params) {
        // Only the first view passed to execute is used.
        imageView = params[0];
        HttpURLConnection urlConnection = null;
        try {
            // The same shared cache as taxi photos, keyed by full URL, so business and taxi
            // entries never clash.
            if (context != null) {
                PhotoLruCache photoLruCache = PhotoLruCache.getInstance(context);
                Bitmap bitmap = photoLruCache.getPhoto(urlPath);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            URL url = new URL(urlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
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
        // No tag check here, and a null result leaves the view's current image as it is.
        if (result != null) {
            imageView.setImageBitmap(result);
            if (context != null) {
                PhotoLruCache photoLruCache = PhotoLruCache.getInstance(context);
                photoLruCache.addPhoto(urlPath, result);
            }
        }
        imageView.invalidate();
    }
}
