/*
 * Full-screen image preview. On first creation it reads the image name and field id from the
 * intent; if an "image_bitmap_uri" extra is present, the bitmap is decoded from that uri, and
 * otherwise Picasso downloads the image from a URL built by loadImage. Only the name and id go
 * into the saved state, so after recreation the image is always downloaded by name, even if it
 * first came from a uri.
 */
package com.evnelio.monitor.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.utils.UiUtils;
import com.solaregde.apps.monitoring.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImagePreviewActivity extends AppCompatActivity {

    private Bitmap bitmap;
    private ImageView imageView;
    private String imageName;
    private long fieldId;

    /**
     * The URL comes from the R.string.image_url format with three arguments: the API base URL, the
     * field id, and the URL-encoded name with a size query appended. On a 1080x1920 screen the
     * query is "?maxWidth=1080&maxHeight=1920".
     */
    private void loadImage() {
        String imageUrl = null;
        try {
            imageUrl = String.format(getString(R.string.image_url), MainApiClient.getInstance().baseUrl, fieldId,
                    URLEncoder.encode(imageName, "UTF-8") + "?maxWidth=" + UiUtils.getScreenWidth(this) + "&maxHeight=" + UiUtils.getScreenHeight(this));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            // fit() defers decoding until the ImageView has been measured, and centerInside keeps
            // the aspect ratio within those bounds.
            MainApiClient.getPicasso().load(imageUrl).fit().centerInside().noFade().into(imageView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        imageView =  findViewById(R.id.image_fullscreen);

        ProgressBar progressBar= (ProgressBar) findViewById(R.id.image_preview_progressbar);

        // Recreation path: a download is attempted only when a name was saved.
        if(savedInstanceState!=null){
            if (savedInstanceState.containsKey("arg_image_name")) {
                imageName = savedInstanceState.getString("arg_image_name");
            }

            if (savedInstanceState.containsKey("arg_field_id")) {
                fieldId = savedInstanceState.getLong("arg_field_id");
            }
            if (imageName != null) {
                loadImage();
            }
        }
        else {
            // On first creation the image comes from the uri extra when given; otherwise it is
            // downloaded by name and id.
            if (getIntent().getExtras() != null) {
                if (getIntent().hasExtra("arg_image_name")) {
                    imageName = getIntent().getStringExtra("arg_image_name");
                }
                if (getIntent().hasExtra("arg_field_id")) {
                    // A missing id falls back to 0.
                    fieldId = getIntent().getLongExtra("arg_field_id", 0);
                }

                // A uri extra takes precedence, so no download starts when one is given.
                if (!getIntent().hasExtra("image_bitmap_uri") && imageName != null) {
                    loadImage();
                }

                if (getIntent().hasExtra("image_bitmap_uri")) {
                    Uri uri = (Uri) getIntent().getExtras().get("image_bitmap_uri");
                    // load the bitmap from the given uri
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if (uri != null) {
                        try {
                            // Decodes the full image synchronously on the main thread.
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // A missing file ends onCreate early. Any other IOException falls
                            // through with bitmap still null, which leaves the view empty.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);

        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bitmap is not saved; a recreated activity relies on the name and id to download the
        // image again.
        outState.putString("arg_image_name",imageName);
        outState.putLong("arg_field_id",fieldId);

    }

}
