/*
 * Shows one network image full screen under a toolbar with a back arrow. onCreate reads the image
 * location, an optional Authorization header value and a title from the launching intent's extras,
 * and uses built-in defaults when the intent has no extras. It starts an ImageLoadTask only for
 * locations beginning with "http". The task downloads and decodes the bitmap on a background
 * thread in doInBackground, then onPostExecute sets it on the ImageView on the UI thread.
 */
package com.galnono.common.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galnono.common.ResourceIds;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImagePageActivity extends BaseActivity {

    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_imagepage);

        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.ViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation arrow does the same as the system back button.
                onBackPressed();
            }
        });

        String imgPath = "https://i.pinimg.com/originals/c0/6b/32/c06b327816649cac8daa48b5bdc5dc4a.png";
        String encoded = null;
        String name = "Image";

        // When a bundle is present, each of the three values is replaced by its extra, so a key
        // missing from that bundle yields null rather than the default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imgPath = extras.getString("path");
            encoded = extras.getString("encoded");
            name = extras.getString("name");
        }

        setTitle(name);

        imageView = (ImageView) findViewById(ResourceIds.ViewIds.imageview);

        // The "http" prefix test admits both http and https locations; any other scheme, or a null
        // path, leaves the view empty.
        if (imageView != null && imgPath != null && imgPath.startsWith("http")) {
            new ImageLoadTask(imageView, imgPath, encoded).execute(new String[]{imgPath});
        }
    }

    /**
     * Raw AsyncTask, so parameters and result are plain Objects and the overrides below must cast
     * them to String[] and Bitmap.
     */
    private class ImageLoadTask extends AsyncTask
    {
        ImageView imageView;
        String url = "";
        String authorization = null;

        public ImageLoadTask(ImageView imageView, String imgPath, String encoded)
        {
            this.imageView = imageView;
            this.url = imgPath;
            this.authorization = encoded;
        }

        /**
         * Opens a connection to the stored url and adds the Authorization header only when a value
         * was passed in. It then decodes the response body. Any exception is logged and yields
         * null, and the finally block closes the stream and disconnects on both the success and
         * the error path.
         */
        protected Bitmap loadBitmap(String... urls)
        {
            URLConnection connection = null;
            InputStream in = null;

            Bitmap bitmap = null;
            try {
                connection = new URL(this.url).openConnection();
                if (this.authorization != null) {
                    connection.setRequestProperty("Authorization", this.authorization);
                }

                in = connection.getInputStream();
                // decodeStream returns null for bytes it cannot decode as an image, so a null
                // result can come from bad data as well as from a failed request.
                bitmap = BitmapFactory.decodeStream(in);
            }
            catch (Exception ex)
            {
                Log.e("Error", String.valueOf(ex.getMessage()));
                ex.printStackTrace();
            }
            finally
            {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                // The instanceof test covers https connections too, since they extend
                // HttpURLConnection, and it also skips disconnect when openConnection threw and
                // connection is still null.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }

            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap)
        {
            imageView.setImageBitmap(bitmap);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread, so the network read does not block the UI.
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            // Runs on the UI thread; a null bitmap leaves the view with no image.
            showBitmap((Bitmap) bitmap);
        }
    }

}
