/*
 * Lets the user pick an icon for a device from a grid of every entry in LoadDeviceResponse.icons
 * and returns the chosen icon's key. onCreate reads the device from the intent and passes its
 * current icon name to IconAdapter. The adapter builds one image view per map entry, loads the
 * picture from the API base URL plus the entry's path, and highlights the entry whose key matches.
 * A tap returns the tapped view's tag with RESULT_OK, and back returns RESULT_CANCELED.
 */
package com.evnelio.homeautomation.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.utils.UiUtils;

import java.util.Map;

import app.dashboard.charts3.TranslationManager;

import api.HomeAutomationApiClient;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public class SelectDeviceIconActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private GridView gridView;
    private TextView titleView;
    Button backButton;
    /**
     * The highlighted image view. The adapter sets it while drawing, and each tap sets it after
     * clearing the previous highlight.
     */
    ImageView selectedIcon;


    private IconAdapter iconAdapter;
    LoadControlElement deviceDetails;

    @Override
    public void onBackPressed() {
        // A cancel still carries an empty intent rather than null data.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isLargeTablet = com.evnelio.common.utils.UiUtils.isLargeTablet(core.AppContextHolder.getInstance().getContext());
        if (core.AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            setRequestedOrientation(isLargeTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(LayoutRes.activity_select_device_icon);
        deviceDetails = (LoadControlElement) getIntent().getSerializableExtra("Device_Details");
        gridView = (GridView) findViewById(IdRes.icons_grid);
        titleView = (TextView) findViewById(IdRes.icons_title);
        titleView.setText(TranslationManager.getInstance().translate("API_LoacControl_Device_Select_Device_Icon"));
        backButton = (Button) findViewById(IdRes.icons_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        iconAdapter = new IconAdapter(deviceDetails.getConfig().getIconName());
        gridView.setAdapter(iconAdapter);
        gridView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the icon's map key set in getView, not the image path.
        String imageTag = (String) view.getTag();
        if (selectedIcon != null) {
            selectedIcon.setBackground(null);
        }
        view.setBackground(getResources().getDrawable(DrawableRes.icon_selected_background));
        // The grid cells are the ImageViews built by IconAdapter, so this cast matches them.
        selectedIcon = (ImageView) view;
        Intent data = new Intent();
        data.putExtra("image_tag", imageTag);
        setResult(Activity.RESULT_OK, data);
        finish();
    }


    public class IconAdapter extends BaseAdapter {
        /**
         * Entries of the icon map, captured in its iteration order when the adapter is built. Grid
         * positions index this array, so the display order follows the map's order.
         */
        public final Object[] icons = LoadDeviceResponse.icons.entrySet().toArray();
        private String selectedKey;

        public IconAdapter(String selectedKey) {
            this.selectedKey = selectedKey;
        }

        @Override
        public int getCount() {
            return icons.length;
        }

        @Override
        public Object getItem(int i) {
            return icons[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String key = (String) ((Map.Entry) getItem(position)).getKey();
            String value = (String) ((Map.Entry) getItem(position)).getValue();
            // UiUtils.replaceLast is applied to the base URL with "/" and "", and then the entry's
            // path value is appended to form the image address.
            String fileUrl = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "") + value;

            ImageView imageView = null;
            // If it's not recycled, initialize some attributes
            if (view == null) {
                imageView = new ImageView(parent.getContext());
                // Each cell is 70 dp square with 25 px padding on every side.
                imageView.setLayoutParams(new AbsListView.LayoutParams((int) UiUtils.dpToPx(70, parent.getContext()), (int) UiUtils.dpToPx(70, parent.getContext())));
                imageView.setPadding(25, 25, 25, 25);
            } else {
                imageView = (ImageView) view;
            }
            // The key is compared with the device's current icon name, ignoring case. Recycled
            // views get their background cleared in the else branch, so a reused cell does not
            // keep an old highlight.
            if (key.equalsIgnoreCase(selectedKey)) {
                selectedIcon = imageView;
                imageView.setBackground(SelectDeviceIconActivity.this.getResources().getDrawable(DrawableRes.icon_selected_background));
            } else {
                imageView.setBackground(null);
            }
            imageView.setTag(key);
            // Picasso loads the image asynchronously and scales it to fit inside the cell.
            MainApiClient.getPicasso().load(fileUrl).fit().centerInside().into(imageView);
            return imageView;
        }
    }
}
