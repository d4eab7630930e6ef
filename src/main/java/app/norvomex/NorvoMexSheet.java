/*
 * Shows the debugger state in a bottom sheet and writes every change straight back to NorvoMex.
 * onCreateView initialises NorvoMex, wires three switches and a clear button to its setters, and
 * fills a RecyclerView from the rows list, which refresh rebuilds from NorvoMex's intercept map
 * and captured responses. bindRow tells the two row kinds apart by type and gives each its own
 * click action; every action that changes what a row shows calls refresh again.
 */
package app.norvomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.models.norvoMex.ErrorAction;
import com.evnelio.common.models.norvoMex.InterceptAction;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.NorvoMex;
import core.StyleRes;
import core.ViewIds;
import res.LayoutRes;

/**
 * The API debugger's sheet (volume up + down on the login, site list, search and site screens
 * while NorvoMex.debuggerActive): its switches, the intercepts it holds and the responses it
 * captured. Tapping a captured response adds an error or a delay for that path through
 * DelayErrorDialog; tapping an intercept turns it on or off.
 */
public class NorvoMexSheet extends BottomSheetDialogFragment {

    /**
     * Mixed row items, Map.Entry objects for intercepts and NorvoMex.CapturedResponse objects; the
     * adapter reads this list directly, and it is changed only in refresh, which then notifies the
     * adapter.
     */
    private final List<Object> rows = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public static void showSheet(FragmentManager fragmentManager) {
        new NorvoMexSheet().show(fragmentManager, NorvoMexSheet.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, which is why it sits in onCreate rather
        // than onCreateView.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, StyleRes.bottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init comes first, so every NorvoMex read below follows it.
        NorvoMex.init(inflater.getContext());
        View v = inflater.inflate(LayoutRes.sheet_norvo_mex, container, false);

        SwitchCompat interceptorSwitch = v.findViewById(ViewIds.norvo_interceptor_switch);
        // The state is set before the listener is attached, so this initial setChecked does not
        // call the setter back; the other two switches follow the same order.
        interceptorSwitch.setChecked(NorvoMex.isInterceptorActive());
        interceptorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NorvoMex.setInterceptorActive(isChecked);
            }
        });

        SwitchCompat errorSwitch = v.findViewById(ViewIds.norvo_error_switch);
        errorSwitch.setChecked(NorvoMex.isErrorGeneratorActive());
        errorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NorvoMex.setErrorGeneratorActive(isChecked);
            }
        });

        SwitchCompat keepSwitch = v.findViewById(ViewIds.norvo_keep_switch);
        keepSwitch.setChecked(NorvoMex.isKeepActive());
        keepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NorvoMex.setKeepActive(isChecked);
            }
        });

        Button clearButton = v.findViewById(ViewIds.norvo_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing drops only the captured responses; intercept rows stay, and refresh
                // redraws the list at once.
                NorvoMex.clearCapturedResponses();
                refresh();
            }
        });

        RecyclerView list = v.findViewById(ViewIds.norvo_list);
        list.setLayoutManager(new LinearLayoutManager(v.getContext()));
        // One view type, the platform two-line list item; its title and subtitle are filled in
        // bindRow.
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                // ViewHolder is abstract, so an empty anonymous subclass is enough to hold the row
                // view.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindRow(holder.itemView, rows.get(position));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        list.setAdapter(adapter);
        // The first fill runs once the adapter is attached; the null check in refresh covers any
        // call made before that.
        refresh();
        return v;
    }

    /** Intercepts first, then the captured responses, newest first. */
    private void refresh() {
        // The list is rebuilt from scratch each time, hence notifyDataSetChanged rather than
        // item-level notifications; for example two intercepts and three responses give five rows,
        // with the intercepts at positions 0 and 1.
        rows.clear();
        rows.addAll(NorvoMex.getInterceptActions().entrySet());
        rows.addAll(NorvoMex.getCapturedResponses());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    private void bindRow(View row, Object item) {
        TextView title = row.findViewById(android.R.id.text1);
        TextView subtitle = row.findViewById(android.R.id.text2);
        // Anything that is not a captured response is cast to an intercept entry, the only other
        // kind refresh adds.
        if (item instanceof NorvoMex.CapturedResponse) {
            final NorvoMex.CapturedResponse captured = (NorvoMex.CapturedResponse) item;
            title.setText(captured.getMethod() + " " + captured.getStatusCode());
            subtitle.setText(captured.getUrl());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The path is taken at tap time from the captured URL, without scheme, host or
                    // query; the error action is stored under this path.
                    final String path = android.net.Uri.parse(captured.getUrl()).getPath();
                    // The dialog goes to the child fragment manager, so it belongs to this sheet;
                    // the chosen code and delay become one ErrorAction.
                    DelayErrorDialog.newInstance(new DelayErrorDialog.DelayListener() {
                        @Override
                        public void onDelaySelected(int errorCode, long delay) {
                            NorvoMex.addErrorAction(path, new ErrorAction(errorCode, delay));
                        }
                    }).show(getChildFragmentManager(), DelayErrorDialog.class.getSimpleName());
                }
            });
        } else {
            final Map.Entry<String, InterceptAction> intercept = (Map.Entry<String, InterceptAction>) item;
            title.setText(intercept.getKey());
            // The count and the on/off state are read from NorvoMex at bind time, not from the
            // entry's value.
            subtitle.setText(NorvoMex.getResponseCount(intercept.getKey()) + " responses, "
                    + (NorvoMex.isInterceptEnabled(intercept.getKey()) ? "on" : "off"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling changes this row's subtitle, so refresh rebinds every row.
                    NorvoMex.toggleIntercept(intercept.getKey());
                    refresh();
                }
            });
        }
    }
}
