/*
 * Lists location automations in a RecyclerView between a fixed header row and an add footer row,
 * each middle row showing name, address, a formatted radius and a map preview whose overlay image
 * is sized to the radius circle. Position 0 is view type 0 (header), the last position is type 2
 * (footer), and every position between is type 1, bound to automation index position - 1. Every
 * MapView and SwipeLayout the adapter creates is recorded in a set, so the host forwards map
 * lifecycle events through resumeMaps, pauseMaps, saveMapState, lowMemoryMaps and destroyMaps, and
 * opening one row's swipe closes the others. The selected automation lives in the adapter and is
 * read back with getSelected; edits and deletes go out through LocationListener.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.models.LocationAutomation;

import app.dashboard.charts3.TranslationManager;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationAutomationAdapter extends RecyclerView.Adapter<LocationAutomationAdapter.AutomationViewHolder> {
    private final Context context;
    /**
     * Compared with equals in bindLocation, so it need not be the same instance as a list item;
     * only a tap on a row's radio icon changes it.
     */
    private LocationAutomation selected;
    /**
     * List index i is shown at adapter position i + 1, because the header takes position 0.
     */
    private List<LocationAutomation> automations;

    /**
     * Filled in LocationViewHolder's constructor and never emptied, so lifecycle forwarding
     * reaches recycled and off-screen rows as well as visible ones.
     */
    private Set<MapView> mapViews = new HashSet<MapView>();
    /**
     * Every location row's swipe layout is added at creation and never removed; closeOtherSwipes
     * walks this set.
     */
    private Set<SwipeLayout> swipeLayouts = new HashSet<>();

    /**
     * Receives edit and delete requests; the map-container click checks it for null before calling
     * it.
     */
    final LocationAutomationAdapter.LocationListener listener;

    public LocationAutomationAdapter(Context context, List<LocationAutomation> automations,
                                     LocationAutomation selected,
                                     LocationAutomationAdapter.LocationListener listener) {
        this.context = context;
        this.automations = automations;
        this.listener = listener;
        this.selected = selected;
    }

    public interface LocationListener {
        void onDeleteLocation(LocationAutomation model, int index);

        void onEditLocation(LocationAutomation model, int index);
    }

    /**
     * Only replaces the reference and does not notify, so the caller must trigger a notify call
     * for rows and counts to refresh.
     */
    public void setAutomations(List<LocationAutomation> automations) {
        this.automations = automations;
    }

    // RECYCLER VIEW STUFF //
    @Override
    public AutomationViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Type codes come from getItemViewType: 0 header, 1 location row, 2 add footer; any other
        // value falls back to a header.
        if (type == 0) {
            return createHeader(viewGroup);
        }
        if (type == 1) {
            return createLocation(viewGroup);
        }
        if (type == 2) {
            return createAddFooter(viewGroup);
        }
        return createHeader(viewGroup);
    }

    @Override
    public int getItemCount() {
        // Two extra positions hold the header and footer; an empty list gives 2, with the header
        // at 0 and the footer at 1.
        return automations.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            // With 3 automations the count is 5, so position 4 is the footer and positions 1 to 3
            // are location rows.
            if (position == getItemCount() - 1) {
                return 2;
            }
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(AutomationViewHolder viewHolder, int position) {
        if (getItemViewType(position) == 0) {
            bindHeader((HeaderViewHolder) viewHolder);
        } else if (getItemViewType(position) == 1) {
            // Subtracting 1 skips the header row, so position 1 binds automations.get(0).
            LocationAutomation automation = automations.get(position - 1);
            bindLocation((LocationViewHolder) viewHolder, automation, position);
        } else if (getItemViewType(position) == 2) {
            bindAddFooter((AddFooterHolder) viewHolder);
        }
    }
    // END OF RECYCLER VIEW STUFF //


    public LocationAutomation getSelected() {
        return selected;
    }

    /**
     * Forwards onResume to every recorded MapView; a MapView only draws when its host passes its
     * lifecycle events on.
     */
    public void resumeMaps() {
        for (MapView view : mapViews) {
            view.onResume();
        }
    }

    public void pauseMaps() {
        for (MapView view : mapViews) {
            view.onPause();
        }
    }

    public void destroyMaps() {
        for (MapView view : mapViews) {
            view.onDestroy();
        }
    }

    public void lowMemoryMaps() {
        for (MapView view : mapViews) {
            view.onLowMemory();
        }
    }

    /**
     * All map views write their state into the same bundle.
     */
    public void saveMapState(Bundle bundle) {
        for (MapView view : mapViews) {
            view.onSaveInstanceState(bundle);
        }
    }

    /**
     * Closes every registered swipe layout except the given one, which is left as it is; matching
     * uses equals.
     */
    private void closeOtherSwipes(SwipeLayout except) {
        for (SwipeLayout toRemove : swipeLayouts) {
            if (!toRemove.equals(except)) {
                toRemove.close();
            }
        }
    }

    /**
     * Nothing to bind; the header text is set once in HeaderViewHolder's constructor.
     */
    private void bindHeader(HeaderViewHolder viewHolder) {

    }

    private void bindLocation(final LocationViewHolder viewHolder, final LocationAutomation automation, final int position) {
        viewHolder.nameText.setText(automation.getName());
        viewHolder.addressText.setText(automation.getAddress());
        // Radii up to 1000 are cast to whole meters with the long meter label, so 750.6 shows as
        // 750; larger radii are divided by 1000 and shown with at most two decimals, so 1500 shows
        // as 1.5 and 2000 as 2.
        if (automation.getRadius() <= 1000) {
            viewHolder.radiusText.setText(((int) automation.getRadius()) + " " + TranslationManager.getInstance().translate("API_Meter_Long__MAX_15"));
        } else {
            DecimalFormat df = new DecimalFormat("##.##");

            viewHolder.radiusText.setText(df.format(automation.getRadius() / 1000.0f) + " " +
                    TranslationManager.getInstance().translate("API_Kilometer_Short__MAX_5"));
        }



        // The map is rebuilt only when the MapView's tag differs from this automation; the tag is
        // set in onMapReady after drawing, so rebinding the same automation skips the async map
        // work. releaseMap first sends onLowMemory to the view.
        if (viewHolder.mapView.getTag() == null || !automation.equals(viewHolder.mapView.getTag())) {
            viewHolder.releaseMap();
            bindMap(viewHolder, automation);
        }

        // A radio tap stores the automation and calls notifyDataSetChanged so every row redraws
        // its icon, the previously selected one included.
        viewHolder.selectIcon.setImageResource(automation.equals(this.selected) ? DrawableRes.radioSelected : DrawableRes.radioUnselected);
        viewHolder.selectIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LocationAutomationAdapter.this.selected = automation;
                LocationAutomationAdapter.this.notifyDataSetChanged();
            }
        });
        // Reports an edit with the model and position captured at bind time.
        viewHolder.mapContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (LocationAutomationAdapter.this.listener != null) {
                    LocationAutomationAdapter.this.listener.onEditLocation(automation, position);
                }
            }
        });
        // A tap on the row content is handed to RowClickListener, which turns the next close of
        // the swipe layout into a delete callback.
        viewHolder.contentLayout.setOnClickListener(new RowClickListener(this, viewHolder, automation , position));
    }

    private void bindMap(final LocationViewHolder viewHolder, final LocationAutomation automation) {
        // The callback runs once the map is ready; clear() removes the markers drawn for an
        // automation this recycled MapView showed before.
        viewHolder.mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(final com.google.android.gms.maps.GoogleMap googleMap) {
                googleMap.clear();
                // Gestures are off so the preview cannot pan or zoom; taps go to the surrounding
                // map container instead.
                googleMap.getUiSettings().setAllGesturesEnabled(false);

                // Centers on the automation at zoom 16 until the bounds fit below replaces the
                // camera.
                com.google.android.gms.maps.CameraUpdate defaultLocation = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(automation.getLatLng().latitude, automation.getLatLng().longitude), 16.0f);
                googleMap.moveCamera(defaultLocation);

                com.google.android.gms.maps.model.MarkerOptions markerOptionsCenter = new com.google.android.gms.maps.model.MarkerOptions()
                                                .position(automation.getLatLng())
                                                .title(automation.getName())
                                                .anchor(0.5f, 1)
                                                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(DrawableRes.locationAutomationMarker));
                googleMap.addMarker(markerOptionsCenter);

                // Points at the radius distance on bearings 0, 90, 180 and 270 are the circle's
                // north, east, south and west extremes, so bounds built from them enclose the
                // whole circle.
                LatLng north = com.google.maps.android.SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 0.0);
                LatLng east = com.google.maps.android.SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 90.0);
                LatLng south = com.google.maps.android.SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 180.0);
                LatLng west = com.google.maps.android.SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 270.0);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(north);
                builder.include(east);
                builder.include(south);
                builder.include(west);
                final LatLngBounds bounds = builder.build();

                // Fit the camera to the radius, then size the overlay image to cover the circle
                viewHolder.mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs in a posted Runnable so the MapView has been laid out;
                        // newLatLngBounds with padding needs the map to have a size. The padding
                        // is 20 dp converted to pixels.
                        com.google.android.gms.maps.CameraUpdate adjustedBoundsCircle = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, (int)UiUtils.dpToPx(20, context));
                        googleMap.moveCamera(adjustedBoundsCircle);

                        com.google.android.gms.maps.Projection proj = googleMap.getProjection();

                        // Projecting the four extremes gives the circle's box on screen: width is
                        // east.x - west.x and height is south.y - north.y, so west at x 40 and
                        // east at x 280 make it 240 px wide.
                        Point northProj = proj.toScreenLocation(north);
                        Point eastProj = proj.toScreenLocation(east);
                        Point southProj = proj.toScreenLocation(south);
                        Point westProj = proj.toScreenLocation(west);

                        float newWidthPx = eastProj.x - westProj.x;
                        float newHeightPx = southProj.y - northProj.y;

                        // The overlay image is resized to that box and moved to its top-left
                        // corner so it covers the radius circle; requestLayout applies the new
                        // size.
                        viewHolder.mapMarker.getLayoutParams().width = (int) newWidthPx;
                        viewHolder.mapMarker.getLayoutParams().height = (int) newHeightPx;

                        viewHolder.mapMarker.requestLayout();
                        viewHolder.mapMarker.setX(westProj.x); //circle left
                        viewHolder.mapMarker.setY(northProj.y); //circle top
                    }
                });

                // Setting the tag after drawing lets bindLocation tell that this map already shows
                // this automation.
                viewHolder.mapView.setTag(automation);
            }
        });
    }

    /**
     * The add button calls onEditLocation with a null model and index 0, so no list item is
     * attached to the request.
     */
    private void bindAddFooter(LocationAutomationAdapter.AddFooterHolder viewHolder) {
        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LocationAutomationAdapter.this.listener.onEditLocation(null, 0);
            }
        });
    }

    /**
     * Inflates the header layout without attaching it; RecyclerView adds the view itself.
     */
    private LocationAutomationAdapter.HeaderViewHolder createHeader(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_location_automation_header, viewGroup, false);
        return new LocationAutomationAdapter.HeaderViewHolder(view);
    }

    /**
     * Inflates a location row; initMap(null) passes onCreate to the MapView, which needs onCreate
     * before its other lifecycle calls.
     */
    private LocationAutomationAdapter.LocationViewHolder createLocation(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_location_automation, viewGroup, false);
        LocationAutomationAdapter.LocationViewHolder viewHolder = new LocationAutomationAdapter.LocationViewHolder(view);
        viewHolder.initMap(null);
        return viewHolder;
    }

    private LocationAutomationAdapter.AddFooterHolder createAddFooter(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_location_automation_add, viewGroup, false);
        return new LocationAutomationAdapter.AddFooterHolder(view);
    }

    /**
     * Common base so onCreateViewHolder can return any of the three row holders; the holders are
     * inner classes so they can reach the adapter's sets.
     */
    abstract class AutomationViewHolder extends RecyclerView.ViewHolder {
        AutomationViewHolder(View itemView) {
            super(itemView);
        }
    }

    class HeaderViewHolder extends AutomationViewHolder {
        private TextView headerText;

        HeaderViewHolder(View view) {
            super(view);
            // The translated header text is set once here, which is why bindHeader does nothing.
            headerText = view.findViewById(IdRes.location_automation_header_text);
            headerText.setText(TranslationManager.getInstance().translate("API_Select_Location_Automation_Header__MAX_50"));
        }
    }

    class LocationViewHolder extends AutomationViewHolder {
        SwipeLayout swipeLayout;
        private LinearLayout contentLayout;
        private TextView deleteLabel;
        private ImageView selectIcon;
        private MapView mapView;
        private ImageView mapMarker;
        private TextView nameText;
        private TextView addressText;
        private TextView radiusText;
        private TextView aroundLabel;
        private FrameLayout mapContainer;

        /**
         * Finds the row's views and registers its map and swipe layout with the adapter, so both
         * stay tracked for the adapter's whole life.
         */
        LocationViewHolder(View view) {
            super(view);
            this.swipeLayout = view.findViewById(IdRes.location_automation_swipe_layout);
            LinearLayout deleteLayout = view.findViewById(IdRes.location_automation_delete_layout);
            this.contentLayout = view.findViewById(IdRes.location_automation_delete_action);
            this.deleteLabel = view.findViewById(IdRes.location_automation_delete_text);
            this.selectIcon = view.findViewById(IdRes.location_automation_select_icon);
            this.mapView = view.findViewById(IdRes.location_automation_map);
            this.mapMarker = view.findViewById(IdRes.location_automation_map_marker);
            this.nameText = view.findViewById(IdRes.location_automation_name);
            this.addressText = view.findViewById(IdRes.location_automation_address);
            this.radiusText = view.findViewById(IdRes.location_automation_radius);
            this.aroundLabel = view.findViewById(IdRes.location_automation_around_label);
            this.mapContainer = view.findViewById(IdRes.location_automation_map_container);
            AppCompatImageView removeMapEvents = view.findViewById(IdRes.location_automation_map_cover);
            LocationAutomationAdapter.this.mapViews.add(mapView);

            aroundLabel.setText(TranslationManager.getInstance().translate("API_Select_Location_Automation_Around_Location__MAX_30"));
            deleteLabel.setText(TranslationManager.getInstance().translate("API_Delete"));

            // The delete layout is revealed from the left edge in LayDown mode; the right edge
            // gets no view.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, deleteLayout);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);

            LocationAutomationAdapter.this.swipeLayouts.add(swipeLayout);
            // Opening one row closes every other registered row; the other callbacks do nothing.
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    LocationAutomationAdapter.this.closeOtherSwipes(swipeLayout);
                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int left, int top) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float dx, float dy) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }
            });
        }

        /**
         * Forwards onCreate with the given state; createLocation passes null.
         */
        public void initMap(Bundle savedInstanceState) {
            if (this.mapView != null) {
                this.mapView.onCreate(savedInstanceState);
            }
        }

        /**
         * Sends onLowMemory to the map before bindLocation draws a different automation into it.
         */
        public void releaseMap() {
            if (this.mapView != null) {
                this.mapView.onLowMemory();
            }
        }
    }

    class AddFooterHolder extends AutomationViewHolder {
        TextView label;
        View addButton;

        AddFooterHolder(View view) {
            super(view);
            this.label = view.findViewById(IdRes.location_automation_add_label);
            this.addButton = view.findViewById(IdRes.location_automation_add_button);
            this.label.setText(TranslationManager.getInstance().translate("API_Select_Location_Automation_Add_Location_Button__MAX_30"));
        }
    }

    /**
     * A row click adds a one-shot listener and then calls close() on the row's swipe layout. When that
     * layout reports onClose, the delete callback fires with the model and index captured at bind time.
     */
    private class RowClickListener implements View.OnClickListener {
        /**
         * Model and index are captured when the row is bound, so the delete callback reports the
         * values from that bind.
         */
        final LocationAutomationAdapter AdapterOuter;
        final LocationViewHolder holder;
        final LocationAutomation model;
        final int index;

        /**
         * Single-use listener: it fires the delete callback on the next onClose and then removes
         * itself.
         */
        class DeleteOnCloseListener implements SwipeLayout.SwipeListener {
            final RowClickListener rowClickListenerOuter;

            DeleteOnCloseListener(RowClickListener rowClickListenerOuter) {
                this.rowClickListenerOuter = rowClickListenerOuter;
            }

            public void onStartOpen(SwipeLayout layout) {
            }

            public void onOpen(SwipeLayout layout) {
            }

            public void onUpdate(SwipeLayout layout, int left, int top) {
            }

            public void onHandRelease(SwipeLayout layout, float dx, float dy) {
            }

            public void onStartClose(SwipeLayout layout) {
            }

            public void onClose(SwipeLayout layout) {
                // Sends the captured model and index to the adapter's listener.
                LocationAutomationAdapter.this.listener.onDeleteLocation(rowClickListenerOuter.model, rowClickListenerOuter.index);
                // Removal is posted so it runs after the current onClose dispatch returns rather
                // than changing the layout's listeners during it.
                RowClickListener.this.holder.swipeLayout.post(() -> RowClickListener.this.holder.swipeLayout.removeSwipeListener(this));
            }
        }

        RowClickListener(final LocationAutomationAdapter adapter, LocationAutomationAdapter.LocationViewHolder viewHolder, LocationAutomation model, int index) {
            this.AdapterOuter = adapter;
            this.holder = viewHolder;
            this.model = model;
            this.index = index;
        }

        public void onClick(View view) {
            // Each click attaches a fresh DeleteOnCloseListener and then asks the layout to close,
            // which is what triggers its onClose.
            this.holder.swipeLayout.addSwipeListener(new DeleteOnCloseListener(this));
            this.holder.swipeLayout.close();
        }
    }
}
