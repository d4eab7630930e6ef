/*
 * Lists solar fields as cards in a RecyclerView, with any number of header views before them and
 * footer views after them. Each adapter position falls into one of three ranges: headers first,
 * then fields, then footers. getItemViewType tags these as 100, 300 and 200, and onBindViewHolder,
 * getItemId and the notify calls all use the same offsets. Headers and footers are ready-made
 * views placed into an empty FrameLayout holder, while field rows are inflated cards that show
 * name, address, peak power and a site image loaded with Picasso.
 */
package app.monitor.views;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.charts3.LocaleProvider;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.fonts.FontLoader;

public class FieldListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Headers and footers are stored as views rather than data; adding the same view twice is
     * ignored by addHeader and addFooter.
     */
    private List<View> headerViews = new ArrayList<>();
    private List<View> footerViews = new ArrayList<>();
    private List<SolarField> fields = new ArrayList<>();

    private View.OnClickListener clickListener;
    private Fragment fragment;

    /**
     * Static, so each new adapter overwrites the sizes used by every field holder when it builds
     * image URLs.
     */
    private static int cardHeight;
    private static int cardWidth;

    public FieldListAdapter(Fragment fragment, View.OnClickListener listener){
        this.fragment = fragment;
        this.clickListener = listener;

        // preload fonts
        FontLoader.getFont(fragment.getContext(), R.font.roboto_medium);
        FontLoader.getFont(fragment.getContext(), R.font.roboto_regular);

        // 80 by 62 dp in pixels, sent as the maximum image size so the server can return a picture
        // no larger than the card.
        cardWidth = (int) UiUtils.dpToPx(80.0F, fragment.getContext());
        cardHeight = (int) UiUtils.dpToPx(62.0F, fragment.getContext());

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only field rows use a layout; headers and footers share one holder type, a bare
        // FrameLayout whose content is swapped in at bind time.
        if (viewType == 300) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_fields, parent, false);
            view.setOnClickListener(clickListener);

            FieldViewHolder holder = new FieldViewHolder(view);

            return holder;
        } else {
            FrameLayout layout = new FrameLayout(parent.getContext());
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ContainerViewHolder holder = new ContainerViewHolder(layout);

            return holder;
        }
    }

    /**
     * A view can have only one parent, so a header or footer still inside an earlier recycled
     * container is detached first; removeAllViews clears whatever that holder showed before.
     */
    private void attachView(ContainerViewHolder holder, View view) {
        holder.container.removeAllViews();
        if(view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        holder.container.addView(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int type = getItemViewType(position);

        if (type == 100) {
            View header = headerViews.get(position);
            attachView((ContainerViewHolder) holder, header);
        } else if (type == 200) {
            // Footer index is the position minus all fields and headers; with 2 headers, 3 fields
            // and 1 footer, position 5 gives index 5 - 3 - 2 = 0.
            View footer = footerViews.get(position - fields.size() - headerViews.size());
            attachView((ContainerViewHolder) holder, footer);
        } else {
            // Field rows start right after the headers, so the header count is subtracted to get
            // the list index.
            SolarField item = fields.get(position - headerViews.size());
            ((FieldViewHolder) holder).bind(item, fragment);
        }

    }

    @Override
    public int getItemCount() {
        return (fields!=null ? fields.size() : 0) +
                headerViews.size() +
                footerViews.size();
    }

    @Override
    public long getItemId(int position) {
        // Headers and footers get -1, and each field row gets its site id.
        long itemId = -1;

        int type = getItemViewType(position);

        if (type == 300) {
            if (fields != null) {
                itemId = fields.get(position - headerViews.size()).getSiteId();
            }
        }

        return itemId;
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 headers and 3 fields, positions 0 and 1 are headers, 2 to 4 are fields, and 5
        // onward are footers.
        if (position < headerViews.size()) {
            return 100;
        } else if (position >= headerViews.size() + fields.size()) {
            return 200;
        } else {
            return 300;
        }
    }

    public void addHeader(View header) {
        if (!headerViews.contains(header)) {
            headerViews.add(header);

            notifyItemInserted(headerViews.size() - 1);
        }
    }

    public void addFooter(View footer) {
        if (!footerViews.contains(footer)) {
            footerViews.add(footer);

            // New footers go at the very end, so the inserted position is the new total count
            // minus one.
            notifyItemInserted(headerViews.size() + fields.size() + footerViews.size() - 1);
        }
    }

    public void removeFooter(View footer) {
        if (footerViews.contains(footer)) {
            // The position is computed before removal, since indexOf no longer finds the footer
            // afterwards.
            int position = headerViews.size() + fields.size() + footerViews.indexOf(footer);

            footerViews.remove(footer);

            notifyItemRemoved(position);
        }
    }

    /**
     * When the list already exists, new fields are appended and the inserted range begins after
     * the headers and the fields that were there before; with 1 header, 4 old fields and 3 new
     * ones, it is 3 items from position 5.
     */
    public void addFields(List<SolarField> data) {
        if (fields == null) {
            // This branch copies the data without sending any notify call.
            fields = new ArrayList<>(data);
        } else {
            fields.addAll(data);
            notifyItemRangeInserted(headerViews.size() + fields.size() - data.size(), data.size());
        }
    }

    public void clearFields() {
        int size = fields.size();
        fields.clear();
        // Fields begin right after the headers, so that is where the removed range starts.
        notifyItemRangeRemoved(headerViews.size(), size);
    }

    public void clearHeaders() {
        if (headerViews.size() > 0) {
            int size = headerViews.size();
            headerViews.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public SolarField getField(int position) {

        // Returns null for any position that is not a field row, such as a header or a footer,
        // instead of throwing.
        if (fields != null && headerViews != null && fields.size() > position-headerViews.size() && position - headerViews.size() >= 0)
            return fields.get(position - headerViews.size());
        else
            return null;
    }

    /**
     * Only footers are resized; FrameLayout params are used because each footer sits inside a
     * FrameLayout container.
     */
    public void setItemWidth(int itemWidth) {
        if (footerViews != null) {
            for (View footerView : footerViews) {
                footerView.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public static class ContainerViewHolder extends RecyclerView.ViewHolder {

        FrameLayout container;

        public ContainerViewHolder(View itemView) {
            super(itemView);
            // The holder's root view is always the FrameLayout built in onCreateViewHolder, so the
            // cast holds.
            this.container = (FrameLayout) itemView;
        }
    }

    public static class FieldViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView addressView;
        private TextView peakPowerView;

        private ImageView imageView;

        public FieldViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View v) {
            nameView = (TextView) v.findViewById(R.id.list_field_name);
            addressView = (TextView) v.findViewById(R.id.list_field_address);
            peakPowerView = (TextView) v.findViewById(R.id.list_peak_power);
            imageView = (ImageView) v.findViewById(R.id.list_field_image);
        }


        public void bind(SolarField field, Fragment fragment) {
            nameView.setText(field.getName());

            // Formats in the app's chosen locale with at most two decimals, so 1234.5 shows as
            // "1,234.5 kWp" in an English locale.
            NumberFormat numberFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance()));
            numberFormat.setMaximumFractionDigits(2);

            peakPowerView.setText(numberFormat.format(field.getPeakPower())+" kWp");

            // With no country, only the city is shown.
            if (TextUtils.isEmpty(field.getAddressCountry())) {
                addressView.setText(field.getAddressCity());
            } else {

                // The state is inserted only for US addresses: country "US", state "CA" and city
                // "Fresno" give "US, CA, Fresno", while other countries give "country, city".
                String address = field.getAddressCountry() +
                        ", " +
                        ((field.getAddressCountry().equalsIgnoreCase("US") || field.getAddressCountry().equalsIgnoreCase("United States")) ?  field.getAddressState() + ", " : "") +
                        field.getAddressCity();

                addressView.setText(address);
            }

            if (!TextUtils.isEmpty(field.getImageName())) {

                String imageUrl = null;

                try {
                    // The image name is URL-encoded before the size query is appended, so the
                    // question mark and ampersands stay unencoded. If encoding fails, imageUrl
                    // stays null.
                    imageUrl = String.format(fragment.getString(R.string.image_url),
                            MainApiClient.getInstance().baseUrl,
                            field.getSiteId(),
                            URLEncoder.encode(field.getImageName(), "UTF-8") + "?maxWidth=" + cardWidth +"&maxHeight=" + cardHeight);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                // fit and centerCrop scale the image to fill the card view, and the site
                // placeholder shows until loading finishes.
                MainApiClient.getPicasso()
                        .load(imageUrl)
                        .placeholder(R.drawable.site_image)
                        .fit()
                        .centerCrop()
                        .noFade()
                        .into(imageView);
            } else {
                // Without an image name, the bundled site picture is loaded through Picasso too,
                // so a recycled holder's pending image request is replaced.
                MainApiClient
                        .getPicasso()
                        .load(R.drawable.site_image)
                        .noFade()
                        .into(imageView);

            }

        }
    }

}
