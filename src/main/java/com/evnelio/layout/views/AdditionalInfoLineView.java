/*
 * A two-column key/value row built from an inflated layout. Both constructors run initViews, so
 * the key and value text views exist before any setter is called.
 */
package com.evnelio.layout.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.webview.LayoutIds;
import core.ViewIds;

public class AdditionalInfoLineView extends LinearLayout
{
	private TextView keyView, valueView;

	public AdditionalInfoLineView(Context context)
	{
		super(context);
		initViews(context);
	}

	public AdditionalInfoLineView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context)
	{
		LayoutInflater infiater = LayoutInflater.from(context);
		// With a non-null root, inflate attaches the layout to this view and returns this view,
		// which is why the cast to LinearLayout holds.
		LinearLayout root = (LinearLayout) infiater.inflate(LayoutIds.additionalInfoLine, this);
			
		keyView = (TextView) root.findViewById(ViewIds.keyText);
		valueView = (TextView) root.findViewById(ViewIds.valueText);			
	}
	
	public void setKeyAndValue(String key, String value)
	{
		keyView.setText(key);
		valueView.setText(value);		
	}

    public void setKey(String key)
    {
        keyView.setText(key);
    }

    public void setValue(String value)
    {
        valueView.setText(value);
    }


}
