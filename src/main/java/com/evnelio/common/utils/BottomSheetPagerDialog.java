/*
 * Shows a list of page descriptions as a swipeable pager inside a Material bottom sheet, with one
 * tab per page, an optional close image and a translated footer text. The factory methods pack the
 * sheet height, the close image resource and the page list into the fragment arguments.
 * onCreateView builds the pages and tabs from those arguments, and onActivityCreated, once the
 * dialog exists, sizes and expands the sheet. The sheet is fully expanded with a peek height of 0,
 * so dragging it down collapses it, and that collapse dismisses the dialog. An optional callback
 * is told when the sheet is shown and when it is dismissed.
 */
package com.evnelio.common.utils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.evnelio.common.models.BottomSheetPageData;

import java.util.ArrayList;
import java.util.List;

import app.dashboard.BottomSheetPageFragment;
import app.dashboard.charts3.TranslationManager;
import app.ui.adapters.FragmentListPagerAdapter;
import res.LayoutRes;
import core.ViewIds;

public class BottomSheetPagerDialog extends BottomSheetDialogFragment {
    /**
     * Held only as a field, not in the arguments, so a fragment the system recreates has no
     * callback until setCallback is called again.
     */
    private PagerSheetCallback callback;
    public static BottomSheetPagerDialog newInstance(int expectdBottomSheetMc,ArrayList<BottomSheetPageData> pageData) {
        // -1 marks that there is no close image; onCreateView then keeps whatever image the layout
        // defines.
        return newInstanceWithCloseImage(expectdBottomSheetMc,pageData, -1);
    }

    public static BottomSheetPagerDialog newInstanceWithCloseImage(int expectdBottomSheetMc, ArrayList<BottomSheetPageData> pageData, int closeImage) {
        BottomSheetPagerDialog f = new BottomSheetPagerDialog();
        Bundle args = new Bundle();
        args.putInt("mac_height",expectdBottomSheetMc);
        args.putInt("close_image", closeImage);
        args.putParcelableArrayList("PAGE_DATA_LIST", pageData);
        f.setArguments(args);

        return f;
    }

    /**
     * Needs the dialog to exist already, which is why it runs from onActivityCreated rather than
     * onCreateView.
     */
    private void applyBottomSheetHeight(int macHeight) {
        final BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        // This is the container Material uses for the sheet content; if it is not found, the
        // height and behaviour are left unchanged.
        final FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        // Collapsing is treated as closing, since with a peek height of 0 a
                        // collapsed sheet shows nothing.
                        dialog.dismiss();
                    }
                }
            });
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setPeekHeight(0);
            ViewGroup.LayoutParams lp = bottomSheet.getLayoutParams();
            // LayoutParams height is in pixels, so the caller passes pixels; for example, 1200
            // makes the sheet 1200 px tall.
            lp.height = macHeight;
            bottomSheet.requestLayout();

        }
    }

    public void setCallback(PagerSheetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // If the key was never set, getInt returns 0, which would give the sheet a height of
            // zero.
            applyBottomSheetHeight(args.getInt("mac_height"));
        }
        if(callback != null){
            // Fires after the height is applied, each time this fragment's activity is created.
            callback.onShown();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if(callback != null){
            callback.onDismissed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(LayoutRes.BOTTOM_SHEET_PAGER, container, false);
        ViewPager viewPager = (ViewPager) viewRoot.findViewById(ViewIds.PAGER);
        TabLayout tabLayout = (TabLayout) viewRoot.findViewById(ViewIds.TAB_LAYOUT);
        ImageView closeImage = (ImageView) viewRoot.findViewById(ViewIds.CLOSE_IMAGE);
        TextView bottomText = (TextView) viewRoot.findViewById(ViewIds.BOTTOM_TEXT);
        bottomText.setText(TranslationManager.getInstance().translate("API_Show_Me_What_To_Scan_Bottom_Text__MAX_70"));

        Bundle args = getArguments();
        if (args != null) {
            ArrayList<BottomSheetPageData> pageDatas = args.getParcelableArrayList("PAGE_DATA_LIST");
            if (pageDatas != null) {

                // Pages are added in list order, so page i lines up with tab i below.
                FragmentListPagerAdapter adapter =
                        new FragmentListPagerAdapter(getChildFragmentManager(), 0);
                List<View> tabViewsList = new ArrayList<>();
                for (int i = 0; i < pageDatas.size(); i++) {
                    adapter.addFragment(BottomSheetPageFragment.newInstance(pageDatas.get(i)));
                    // One custom tab view per page, inflated without a parent and attached to its
                    // tab after the tabs exist.
                    View viewToInflate = getLayoutInflater().inflate(LayoutRes.TAB_PAGE, null);
                    tabViewsList.add(viewToInflate);
                }

                viewPager.setAdapter(adapter);
                // setupWithViewPager rebuilds the tabs from the adapter, so the custom views can
                // only be set after this call.
                tabLayout.setupWithViewPager(viewPager);
                // Assigning by index relies on the tab count matching the page count; a missing
                // tab is skipped.
                for (int i = 0; i < tabViewsList.size(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        tab.setCustomView(tabViewsList.get(i));
                    }
                }

                int image = args.getInt("close_image");
                // The layout's default close image is replaced only when the factory was given a
                // resource.
                if (image != -1) {
                    closeImage.setImageResource(image);
                }

                // With a single page, the tab strip and footer text are hidden, leaving just the
                // page.
                if (pageDatas.size() == 1) {
                    bottomText.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                }
            }
        }

        // Set even when there are no arguments, so the close image always dismisses the sheet.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheetPagerDialog.this.dismiss();
            }
        });
        return viewRoot;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }



    public interface PagerSheetCallback{
        void onShown();
        void onDismissed();
    }
}
