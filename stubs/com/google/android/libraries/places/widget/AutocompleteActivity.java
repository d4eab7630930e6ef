// Stand-in for the Places SDK autocomplete screen (opened by the Autocomplete.IntentBuilder intent; the Places
// widget is not served). A text field and a result list: the typed address is looked up with
// android.location.Geocoder; picking a result returns it (address, lat/lng) with RESULT_OK.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.places.api.Places;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {

    private final List<Address> results = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        final EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        root.addView(query, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        status = new TextView(this);
        root.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // The search runs only on an editor action such as the search key, not on each keystroke
        // as in the Places SDK autocomplete screen.
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address address = results.get(position);
                Intent data = new Intent();
                data.putExtra(Autocomplete.EXTRA_ADDRESS, adapter.getItem(position));
                data.putExtra(Autocomplete.EXTRA_LAT, address.getLatitude());
                data.putExtra(Autocomplete.EXTRA_LNG, address.getLongitude());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void search(final String text) {
        if (text.trim().isEmpty()) {
            return;
        }
        status.setText("Searching…");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = new ArrayList<>();
                try {
                    if (Geocoder.isPresent()) {
                        // At most five matches are looked up with the platform Geocoder in the
                        // Places locale instead of Place Autocomplete predictions, and matches
                        // without coordinates are dropped.
                        List<Address> list = new Geocoder(AutocompleteActivity.this, Places.getLocale()).getFromLocationName(text, 5);
                        if (list != null) {
                            for (Address a : list) {
                                if (a.hasLatitude() && a.hasLongitude()) {
                                    found.add(a);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // no geocoder service reachable: no results
                }
                final List<Address> done = found;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        showResults(done);
                    }
                });
            }
        }).start();
    }

    private void showResults(List<Address> found) {
        results.clear();
        results.addAll(found);
        adapter.clear();
        for (Address a : found) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                if (line.length() > 0) {
                    line.append(", ");
                }
                line.append(a.getAddressLine(i));
            }
            adapter.add(line.length() > 0 ? line.toString() : a.getLatitude() + ", " + a.getLongitude());
        }
        adapter.notifyDataSetChanged();
        status.setText(found.isEmpty() ? "No results" : "");
    }
}
