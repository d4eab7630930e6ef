// Stand-in for the Places SDK Autocomplete widget (com.google.android.libraries.places.widget.Autocomplete; not
// served in the versions the project uses). Written from this project's calls: IntentBuilder(mode, fields)
// .setTypeFilter(..).setLocationBias(..).build(Context) and getPlaceFromIntent(Intent). The intent opens the
// stand-in AutocompleteActivity, an address search over android.location.Geocoder.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_ADDRESS = "places_stub_address";
    static final String EXTRA_LAT = "places_stub_lat";
    static final String EXTRA_LNG = "places_stub_lng";
    static final String EXTRA_MODE = "places_stub_mode";
    static final String EXTRA_TYPE_FILTER = "places_stub_type_filter";

    private Autocomplete() {
    }

    /** The place the AutocompleteActivity returned in its result intent. */
    public static Place getPlaceFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LAT) || !intent.hasExtra(EXTRA_LNG)) {
            throw new IllegalArgumentException("Intent holds no place");
        }
        return new Place(intent.getStringExtra(EXTRA_ADDRESS),
                new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0)));
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;
        private TypeFilter typeFilter;
        private RectangularBounds locationBias;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public IntentBuilder setTypeFilter(TypeFilter typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public IntentBuilder setLocationBias(RectangularBounds locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        /**
         * Fields and location bias are not put into the intent, so every result carries address
         * and lat/lng and the search is unbiased; the Places SDK fills only the requested fields
         * and applies the bias.
         */
        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putExtra(EXTRA_MODE, mode == null ? null : mode.name());
            intent.putExtra(EXTRA_TYPE_FILTER, typeFilter == null ? null : typeFilter.name());
            return intent;
        }
    }
}
