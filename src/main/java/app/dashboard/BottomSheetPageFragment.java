/*
 * Shows one page of a bottom sheet from a single parcelable. newInstance stores the data in the
 * fragment arguments under "arg_data", and onCreateView reads it back to fill the inflated layout.
 * The alert and title blocks are shown or hidden depending on whether their text is empty, and the
 * image is always set from the data's resource id.
 */
package app.dashboard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evnelio.common.models.BottomSheetPageData;

import pl.droidsonroids.gif.GifImageView;

import res.LayoutRes;
import core.ViewIds;

public class BottomSheetPageFragment extends Fragment {
	/**
	 * The data travels in the arguments bundle, so the framework can rebuild the fragment with the
	 * same page after recreation.
	 */
	public static BottomSheetPageFragment newInstance(BottomSheetPageData data) {
		BottomSheetPageFragment f = new BottomSheetPageFragment();
		Bundle args = new Bundle();
		args.putParcelable("arg_data", data);
		f.setArguments(args);
		return f;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutRes.bottom_sheet_page, container, false);

		TextView title = v.findViewById(ViewIds.title_text);
		TextView alert = v.findViewById(ViewIds.alert_text);
		TextView note = v.findViewById(ViewIds.note_text);
		LinearLayout alertContainer = v.findViewById(ViewIds.alert_container);
		LinearLayout titleContainer = v.findViewById(ViewIds.title_container);
		GifImageView gif = (GifImageView) v.findViewById(ViewIds.serial_image);

		// With no arguments or no stored data, the layout is returned exactly as inflated, with no
		// visibility changes.
		if (getArguments() != null) {
			BottomSheetPageData data = getArguments().getParcelable("arg_data");

			if (data != null) {
				String alertText = data.getAlert();
				// An empty or null alert hides the whole alert container rather than only the text
				// view.
				if (!TextUtils.isEmpty(alertText)) {
					alert.setText(alertText);
					alertContainer.setVisibility(View.VISIBLE);
				}
				else {
					alertContainer.setVisibility(View.GONE);
				}

				String titleText = data.getTitle();
				// When the title is present but the note is empty, the note's visibility is left
				// as declared in the layout.
				if (!TextUtils.isEmpty(titleText)) {
					title.setText(titleText);
					title.setVisibility(View.VISIBLE);

					// the note is only shown together with a title
					String noteText = data.getNote();
					if (!TextUtils.isEmpty(noteText)) {
						note.setText(noteText);
						note.setVisibility(View.VISIBLE);
					}
				}
				else {
					// The whole title container is hidden here, so the note inside it disappears
					// too.
					titleContainer.setVisibility(View.GONE);
				}

				int id = data.getSerialImageId();
				gif.setImageResource(id);
			}
		}

		return v;
	}
}
