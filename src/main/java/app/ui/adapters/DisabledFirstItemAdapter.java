/*
 * An ArrayAdapter whose first entry works as a placeholder: position 0 cannot be selected and its
 * drop-down row text is gray, while every other row is enabled and black.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class DisabledFirstItemAdapter extends ArrayAdapter {

    public DisabledFirstItemAdapter(Context context, int resource_id, int text_view_resource_id, List elements) {
        super(context, resource_id, text_view_resource_id, elements);
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Recoloring happens only when the drop-down row is a LinearLayout whose first child is
        // the TextView. Both branches set a color because a recycled row may still carry the gray
        // from position 0.
        if (view instanceof LinearLayout){
            LinearLayout ll = (LinearLayout) view;
            TextView tv = (TextView) ll.getChildAt(0);
            if (position == 0){
                tv.setTextColor(Color.GRAY);
            } else {
                tv.setTextColor(Color.BLACK);
            }
        }
        return view;
    }
}
