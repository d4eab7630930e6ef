/*
 * Shows a bottom sheet that lists a fixed set of HTTP error codes plus a delay-only entry, and
 * reports the user's choice with a typed delay through a callback. A caller gets the sheet from
 * newInstance, which stores the callback. onCreateView then builds the list and passes that
 * callback to the adapter. Tapping a row opens a modal number dialog. A valid entry sends the
 * row's code and the number times 1000, then closes the sheet, while bad input only shows a toast.
 */
package app.norvomex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import core.ColorIds;
import res.DrawableRes;
import res.LayoutRes;
import core.StyleRes;
import core.ViewIds;

public class DelayErrorDialog extends BottomSheetDialogFragment {
/**
 * Only newInstance sets this. setupRecyclerView reads it once when it builds the adapter, so a
 * later assignment would not reach the rows.
 */
private DelayListener listener;
 private ErrorAdapter adapter;
 private RecyclerView recyclerView;

    /**
     * Receives the row's code, 0 for delay only, and the entered number already multiplied by
     * 1000.
     */
    public interface DelayListener {
        void onDelaySelected(int errorCode, long delay);
    }

    /**
     * Binds each (label, code) pair to one button row. It keeps its own reference to the callback
     * rather than reading the fragment's field.
     */
    private class ErrorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final DelayListener listener;
        private final ArrayList<Pair<String,Integer>> items;

        public ErrorAdapter(ArrayList<Pair<String,Integer>> items, DelayListener callback) {
            this.items = items;
            this.listener = callback;
        }

        public class ErrorViewHolder extends RecyclerView.ViewHolder {
            private final Button button;

            public ErrorViewHolder(View v) {
                super(v);
                button = v.findViewById(ViewIds.errorButton);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemError, parent, false);
            return new ErrorViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            var name = items.get(position).first;
            Integer errCode = items.get(position).second;

            // Code 0 means only a delay is added, without an error response
            if(errCode != 0) {
                ((ErrorViewHolder)holder).button.setBackgroundResource(DrawableRes.errorCodeBackground);
                ((ErrorViewHolder)holder).button.setTextColor(getContext().getResources().getColor(ColorIds.errorCodeText));
                ((ErrorViewHolder)holder).button.setText(errCode+" "+name);
            }else{
                ((ErrorViewHolder)holder).button.setBackgroundResource(DrawableRes.delayOnlyBackground);
                ((ErrorViewHolder)holder).button.setTextColor(getContext().getResources().getColor(ColorIds.delayOnlyText));
                ((ErrorViewHolder)holder).button.setText(name);
            }


            ((ErrorViewHolder) holder).button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // errCode is captured for each binding, so a click always sends the code of
                    // the row it was bound to.
                    showDelayInput(errCode);
                }

                private void showDelayInput(Integer statusCode) {
                    View dialogView = LayoutInflater.from(getContext()).inflate(LayoutRes.dialogDelayInput, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setView(dialogView);

                    EditText delayInput = dialogView.findViewById(ViewIds.delayInput);

                    // With setCancelable(false), back presses and outside taps don't close the
                    // input dialog, so only OK or Cancel end it.
                    dialogBuilder.setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    String value = delayInput.getText().toString();
                                    try {
                                        // parseInt throws NumberFormatException for empty text or
                                        // non-digits such as "" or "2.5". The catch below turns
                                        // that into a toast.
                                        int delay = Integer.parseInt(delayInput.getText().toString());

                                        // A zero delay on the delay-only row would add nothing, so
                                        // it is refused. Zero on an error row is accepted and
                                        // sends that code with delay 0.
                                        if (delay == 0 && statusCode == 0) {
                                            // The input dialog still closes here because builder
                                            // buttons dismiss on click, but the sheet stays open
                                            // so another row can be chosen.
                                            Toast.makeText(getContext(), "can't add 0 delay to your selection", Toast.LENGTH_LONG).show();
                                            return;
                                        }


                                        if (listener != null) {
                                            // For example, entering 3 on the 404 row calls
                                            // onDelaySelected(404, 3000).
                                            listener.onDelaySelected(statusCode, delay * 1000);
                                        }
                                        // This is the fragment's dismiss, so it closes the whole
                                        // bottom sheet after a choice has been sent.
                                        dismiss();
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(getContext(), "Input String cannot be parsed to Integer", Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog al = dialogBuilder.create();
                    al.show();
                }
            });

                }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of throwing.
            if (items != null)
                return items.size();
            else return 0;
        }
    }
    private void setupRecyclerView(View v) {
        recyclerView = v.findViewById(ViewIds.errorList);
        recyclerView.setHasFixedSize(false);
        // Nested scrolling is off, so the list doesn't pass its scrolls to the enclosing bottom
        // sheet.
        recyclerView.setNestedScrollingEnabled(false);
        var layoutManager = new LinearLayoutManager(v.getContext());
        recyclerView.setLayoutManager(layoutManager);

        ArrayList<Pair<String,Integer>> errors = new ArrayList();
        // This order is the on-screen order. The 0 entry comes first and gets the delay-only
        // styling in onBindViewHolder.
        errors.add(new Pair<>("Add only delay", 0));
        errors.add(new Pair<>("Bad Request", 400 ));
        errors.add(new Pair<>("Unauthorized", 401 ));
        errors.add(new Pair<>("Forbidden", 403) );
        errors.add(new Pair<>("Not Found", 404));
        errors.add(new Pair<>("Method Not Allowed", 405) );
        errors.add(new Pair<>("Not Acceptable", 406 ));
        errors.add(new Pair<>("Request Timeout", 408) );
        errors.add(new Pair<>("Internal Server Error", 500));
        errors.add(new Pair<>("Not Implemented",501) );
        errors.add(new Pair<>("Bad Gateway", 502));
        errors.add(new Pair<>("Service Unavailable", 503) );

        // The current listener is copied into the adapter here, so newInstance must run before the
        // view is created.
        adapter = new ErrorAdapter(errors, listener);

        recyclerView.setAdapter(adapter);

    }

    public static DelayErrorDialog newInstance(DelayListener callback) {
        var dialog = new DelayErrorDialog();
        // The callback is stored directly on the instance and not in the fragment's arguments.
        dialog.listener = callback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside the sheet don't dismiss it, so a choice must be made through the rows.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle runs in onCreate so the theme is in place before onCreateDialog builds the
        // dialog.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, StyleRes.bottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching to container because the fragment attaches the
        // returned view itself.
        View v = inflater.inflate(LayoutRes.dialogDelayError, container, false);
        setupRecyclerView(v);
        return v;
    }
}
