/*
 * Lists locales as single-choice rows and tracks the chosen locale code. The row whose code equals
 * selectedCode gets a light grey background and a visible check icon. Tapping a row stores its
 * code and calls notifyDataSetChanged, so every visible row is rebound and the highlight moves.
 * Callers read the choice back through getSelectedCode.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelio.common.models.LocaleInfoResponse;

import java.util.List;

import app.R;

public class LocaleAdapter extends ArrayAdapter<String>
{
	private List<LocaleInfoResponse> locales;
	private String selectedCode;

	static class ViewHolder
	{
		public TextView nameView;
		public ImageView checkIcon;
		public View rowView;
	}

	public LocaleAdapter(Context context, String selectedCode, List<LocaleInfoResponse> locales)
	{
		// The base adapter gets no items of its own. getCount and getView read the locales field
		// directly, and a null list gives zero rows.
		super(context, R.layout.row_locale);
		this.locales = locales;
		this.selectedCode = selectedCode;
	}

	public String getSelectedCode()
	{
		return this.selectedCode;
	}

	@Override
	public int getCount()
	{
		return this.locales != null ? this.locales.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// New rows keep their looked-up views in a ViewHolder tag, so recycled rows skip the
		// findViewById calls.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_locale, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.row_locale_name);
			viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.row_locale_check);
			viewHolder.rowView = convertView.findViewById(R.id.row_locale);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final LocaleInfoResponse locale = this.locales.get(position);
		viewHolder.nameView.setText(this.locales.get(position).getName());
		// Both the color and the icon visibility are set either way, because a recycled row may
		// still show another row's selection state.
		viewHolder.rowView.setBackgroundColor(this.getContext().getResources().getColor(locale.getCode().equals(this.selectedCode) ? R.color.very_light_grey : R.color.white));
		viewHolder.checkIcon.setVisibility(locale.getCode().equals(this.selectedCode) ? View.VISIBLE : View.INVISIBLE);
		viewHolder.rowView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				LocaleAdapter.this.selectedCode = locale.getCode();
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
