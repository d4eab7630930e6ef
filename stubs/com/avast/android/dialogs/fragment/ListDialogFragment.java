// Stand-in for avast android-styled-dialogs (com.avast.android.dialogs.fragment.ListDialogFragment, not served).
// Written from this project's calls: new SimpleListDialogBuilder(Context, FragmentManager).setTitle(..).setItems(..)
// .setNegativeButtonText(..).setCancelable(..).setCancelableOnTouchOutside(..).show(). A list dialog; a chosen item
// goes to the host Activity's IListDialogListener.onListItemSelected(item, index, requestCode), then it closes.
package com.avast.android.dialogs.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.iface.IListDialogListener;

public class ListDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_NEGATIVE = "negative_button";
    private static final String ARG_TOUCH_OUTSIDE = "cancelable_oto";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String TAG = "list_dialog";

    public ListDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final CharSequence[] items = args.getCharSequenceArray(ARG_ITEMS);
        final int requestCode = args.getInt(ARG_REQUEST_CODE, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        CharSequence title = args.getCharSequence(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the host Activity receives the choice here; the library also delivers it to
                // a target fragment that implements IListDialogListener.
                if (getActivity() instanceof IListDialogListener) {
                    ((IListDialogListener) getActivity()).onListItemSelected(items[which], which, requestCode);
                }
                dismiss();
            }
        });
        CharSequence negative = args.getCharSequence(ARG_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_TOUCH_OUTSIDE, true));
        return dialog;
    }

    public static class SimpleListDialogBuilder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private CharSequence title;
        private CharSequence[] items = new CharSequence[0];
        private CharSequence negativeButtonText;
        private boolean cancelable = true;
        private boolean cancelableOnTouchOutside = true;

        public SimpleListDialogBuilder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public SimpleListDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public SimpleListDialogBuilder setItems(String[] items) {
            this.items = items != null ? items : new CharSequence[0];
            return this;
        }

        public SimpleListDialogBuilder setNegativeButtonText(CharSequence text) {
            this.negativeButtonText = text;
            return this;
        }

        public SimpleListDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public SimpleListDialogBuilder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public DialogFragment show() {
            Bundle args = new Bundle();
            args.putCharSequence(ARG_TITLE, title);
            args.putCharSequenceArray(ARG_ITEMS, items);
            args.putCharSequence(ARG_NEGATIVE, negativeButtonText);
            args.putBoolean(ARG_TOUCH_OUTSIDE, cancelableOnTouchOutside);
            // The request code is always 0 and this builder cannot change it, unlike the library's
            // builder, which takes one through setRequestCode.
            args.putInt(ARG_REQUEST_CODE, 0);
            ListDialogFragment fragment = new ListDialogFragment();
            fragment.setArguments(args);
            fragment.setCancelable(cancelable);
            fragment.show(fragmentManager, TAG);
            return fragment;
        }
    }
}
