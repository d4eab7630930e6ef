/*
 * Shows a details panel for the selected layout item. It slides into view and can be collapsed
 * again. bindDevice fills in the title, the group counts and the warning state, setMeasurements
 * fills in the manufacturer and model, the measurement rows and the per-phase table, and
 * applyExpandedState picks which sections appear for a numeric state code and then slides the
 * panel in or out. The general section and the phase-measurements section act as an accordion:
 * opening one collapses the other, and their target heights are capped against maxHeight.
 * maxHeight stays 0 until setMaxHeight runs, so that call should come before the sections are
 * toggled.
 */
package com.evnelio.layout.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evnelio.common.models.layout.ComponentInfo;
import com.evnelio.common.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.AppContextHolder;
import app.layout.builder.LayoutListener;
import app.layout.builder.LayoutManager;
import app.layout.items.InverterView;
import app.layout.items.ModuleView;
import app.layout.items.PanelGroupLayout;
import items.PhaseMeasurementView;
import app.layout.PhysicalGroup;
import optimizer.OptimizerStore;
import core.ColorIds;
import app.webview.DimenIds;
import resources.DrawableIds;
import app.webview.LayoutIds;
import core.ViewIds;
import app.dashboard.charts3.TranslationManager;
import compat.ContextColors;

public class AdditionalInfoView extends LinearLayout {

	/**
	 * Group from the last bindDevice call; applyExpandedState reads its inverter count in state 2,
	 * so that state needs a non-null group.
	 */
	private PhysicalGroup device;
	private Context context = null;

	/**
	 * True while the panel is shown; hideDetails acts only when set, and applyExpandedState uses
	 * the previous value to avoid replaying the slide-in.
	 */
	private boolean expanded = false;
	/**
	 * When true, the action bar stays hidden in states 0 and 2; set through setDisplayFlags.
	 */
	private boolean suppressActions = true;
	/**
	 * Gates the phase section in state 3.
	 */
	private boolean showFullDetails = true;

	private TextView titleText;
	private TextView modelText;
	private TextView highlightText;
	private TextView maxText;

	private LinearLayout actionBar;
	private ImageView expandIcon;

	private LinearLayout detailsLayout;

	private LinearLayout footerLayout;
	private LinearLayout phaseSection;
	private LinearLayout collapseBar;
	/**
	 * View passed to bindDevice; action-bar taps are forwarded to it, and its type decides
	 * sections in states 0 and 3.
	 */
	private View actionView;
	private LinearLayout optimizerSection;
	private TextView optimizersText;
	private TextView modulesText;
	private TextView invertersText;

	private TextView capacityText;
	private TextView ratingText;
	private View generalDivider;
	private View warningDivider;
	private View warningSection;
	private View phaseDivider;
	private View detailsTopDivider;
	private ScrollView generalScroll;
	private ScrollView measurementsScroll;

	/**
	 * Upper bound used when sizing the expandable sections; 0 until setMaxHeight.
	 */
	private int maxHeight;
	/**
	 * Two dp in pixels, so 6 px at density 3; the slide-in only runs when the laid-out panel is
	 * taller than this.
	 */
	float collapseThreshold = 0;
	private LinearLayout generalHeader;
	private LinearLayout measurementsSection;
	private ImageView measurementsExpandIcon;
	private LinearLayout measurementsHeader;

	private AdditionalInfoLineView nameLine;
	private AdditionalInfoLineView serialNumberLine;
	private AdditionalInfoLineView manufacturerLine;
	private AdditionalInfoLineView modelLine;
	private LinearLayout generalContent;
	private TextView generalText;
	private ImageView generalExpandIcon;
	private TextView phaseMeasurementsTitle;
	private LinearLayout phaseContainer;
	private LayoutInflater inflater;
	LinearLayout panel;

	private LayoutListener handler;

	/**
	 * A scroll height of 0 or less means the section is collapsed, so a click expands it;
	 * otherwise it collapses.
	 */
	private OnClickListener generalToggleListener = new OnClickListener() {
		public void onClick(View view) {
			boolean expanding = generalScroll.getHeight() <= 0;
			animateGeneralSection(expanding);
		}
	};

	private OnClickListener measurementsToggleListener = new OnClickListener() {
		public void onClick(View view) {
			boolean expanding = measurementsScroll.getHeight() <= 0;
			animateMeasurementsSection(expanding);
		}
	};

	/**
	 * Baseline shared by every show and by the end of a slide-out: it hides all optional sections
	 * and resets the arrows. The footer becomes INVISIBLE rather than GONE, so it keeps its space.
	 * Scroll heights are zeroed so the toggle listeners read both sections as collapsed.
	 */
	private void resetLayoutState() {
		detailsTopDivider.setVisibility(View.GONE);
		measurementsSection.setVisibility(View.GONE);
		generalHeader.setVisibility(View.GONE);
		phaseDivider.setVisibility(View.GONE);
		phaseSection.setVisibility(View.GONE);
		generalDivider.setVisibility(View.GONE);
		warningSection.setVisibility(View.GONE);
		actionBar.setVisibility(View.GONE);
		optimizerSection.setVisibility(View.GONE);
		invertersText.setVisibility(View.GONE);
		detailsLayout.setVisibility(View.GONE);
		footerLayout.setVisibility(View.INVISIBLE);
		generalExpandIcon.setImageDrawable(ContextColors.getDrawable(context, DrawableIds.iconArrowDown));
		measurementsExpandIcon.setImageDrawable(ContextColors.getDrawable(context, DrawableIds.iconArrowDown));
		expandIcon.setImageDrawable(ContextColors.getDrawable(context, DrawableIds.iconExpand));
		resetScrollHeights();
	}

	/**
	 * Appends each value to the list under its key and fills the passed map in place, which it
	 * also returns. Calling it for phases 1, 2 and 3 in turn makes list order follow phase order.
	 * For example, a key present in all three phases ends with three values, and a key present
	 * only in phases 1 and 3 ends with two.
	 */
	private Map<String, List<String>> mergeMeasurements(Map<String, String> measurements, Map<String, List<String>> merged) {
		for (String key : measurements.keySet()) {
			List<String> values = merged.get(key);
			if (values == null) {
				values = new ArrayList<String>();
				merged.put(key, values);
			}
			values.add(measurements.get(key));
		}
		return merged;
	}

	/**
	 * Builds one row per measurement key, putting the key's collected values into the phase
	 * columns by their list position.
	 */
	private void populatePhaseMeasurements(ComponentInfo selectedMeasurements) {
		Map<String, List<String>> phaseMeasurements = new HashMap<String, List<String>>();

		mergeMeasurements(selectedMeasurements.localizedPhase1Measurements, phaseMeasurements);
		mergeMeasurements(selectedMeasurements.localizedPhase2Measurements, phaseMeasurements);
		mergeMeasurements(selectedMeasurements.localizedPhase3Measurements, phaseMeasurements);

		// Clears the rows from the previous selection before rebuilding.
		phaseContainer.removeAllViews();

		// One key with more than one value switches every row to the multi-phase layout and adds
		// the header row.
		boolean hasMultiplePhases = hasMultiplePhases(phaseMeasurements);

		for (String key : phaseMeasurements.keySet()) {
			List<String> values = phaseMeasurements.get(key);
			PhaseMeasurementView phaseView = new PhaseMeasurementView(getContext(), hasMultiplePhases);
			phaseView.setTitle(key);
			// Position 0 goes to the phase 1 column, 1 to phase 2 and 2 to phase 3.
			for (int i = 0; i < values.size(); i++) {
				if (i == 0) {
					phaseView.setPhase1Text(values.get(i));
				} else if (i == 1) {
					phaseView.setPhase2Text(values.get(i));
				} else if (i == 2) {
					phaseView.setPhase3Text(values.get(i));
				} else {
					phaseView.setPhase1Text(values.get(i));
				}
			}
			phaseContainer.addView(phaseView);
		}

		// The header is inserted at index 0 after the data rows exist, so it ends up first.
		// Striping runs afterwards, so the header takes the first stripe colour.
		if (hasMultiplePhases) {
			PhaseMeasurementView phaseView = new PhaseMeasurementView(getContext());
			phaseView.showPhaseLabels();
			phaseView.setPhase1Text(TranslationManager.getInstance().translate("API_LAYOUT_INFO_PHASE_LINE_1"));
			phaseView.setPhase2Text(TranslationManager.getInstance().translate("API_LAYOUT_INFO_PHASE_LINE_2"));
			phaseView.setPhase3Text(TranslationManager.getInstance().translate("API_LAYOUT_INFO_PHASE_LINE_3"));
			phaseContainer.addView(phaseView, 0);
		}

		setStripesBackgroundLines(phaseContainer);
	}

	public AdditionalInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Inflates the layout into this view, caches every child view and wires the click listeners;
	 * the finds must finish before applyLabels, which writes into the cached text views.
	 */
	private void init(Context context) {
		this.context = context;
		collapseThreshold = 2 * UiUtils.dpToPx(1, getContext());
		setOrientation(VERTICAL);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutIds.additionalInfo, this);

		panel = (LinearLayout) view.findViewById(ViewIds.panel);

		collapseBar = (LinearLayout) view.findViewById(ViewIds.collapseBar);

		// Collapsing also clears the selection kept by LayoutManager, so the highlighted item and
		// the panel stay in step.
		collapseBar.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				hideDetails(false);
				View selectedView = LayoutManager.getInstance().getSelectedView();
				if (selectedView != null) {
					selectedView.setSelected(false);
					LayoutManager.getInstance().selectView(null, -1);
				}
			}
		});

		actionBar = (LinearLayout) view.findViewById(ViewIds.actionBar);
		expandIcon = (ImageView) view.findViewById(ViewIds.expandIcon);

		// Only PanelGroupLayout and InverterView react; for any other view, or none, a tap does
		// nothing.
		actionBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionView != null && actionView instanceof PanelGroupLayout) {
					((PanelGroupLayout) actionView).triggerDoubleTap();
				} else if (actionView != null && actionView instanceof InverterView) {
					((InverterView) actionView).triggerDoubleTap();
				}
			}
		});

		phaseSection = (LinearLayout) view.findViewById(ViewIds.phaseSection);

		capacityText = (TextView) view.findViewById(ViewIds.capacityText);
		ratingText = (TextView) view.findViewById(ViewIds.ratingText);
		generalDivider = view.findViewById(ViewIds.generalDivider);

		warningDivider = view.findViewById(ViewIds.warningDivider);
		highlightText = (TextView) view.findViewById(ViewIds.highlightText);
		maxText = (TextView) view.findViewById(ViewIds.maxText);
		warningSection = view.findViewById(ViewIds.warningSection);
		optimizerSection = (LinearLayout) view.findViewById(ViewIds.optimizerSection);
		optimizersText = (TextView) view.findViewById(ViewIds.optimizersText);
		modulesText = (TextView) view.findViewById(ViewIds.modulesText);
		invertersText = (TextView) view.findViewById(ViewIds.invertersText);

		generalHeader = (LinearLayout) view.findViewById(ViewIds.generalHeader);
		generalText = (TextView) view.findViewById(ViewIds.generalText);
		generalScroll = (ScrollView) view.findViewById(ViewIds.generalScroll);
		generalContent = (LinearLayout) view.findViewById(ViewIds.generalContent);
		generalExpandIcon = (ImageView) view.findViewById(ViewIds.generalExpandIcon);

		measurementsSection = (LinearLayout) view.findViewById(ViewIds.measurementsSection);
		phaseMeasurementsTitle = (TextView) view.findViewById(ViewIds.phaseMeasurementsTitle);
		measurementsScroll = (ScrollView) view.findViewById(ViewIds.measurementsScroll);
		phaseContainer = (LinearLayout) view.findViewById(ViewIds.phaseContainer);
		measurementsExpandIcon = (ImageView) view.findViewById(ViewIds.measurementsExpandIcon);
		measurementsHeader = (LinearLayout) view.findViewById(ViewIds.measurementsHeader);
		phaseDivider = view.findViewById(ViewIds.phaseDivider);
		nameLine = (AdditionalInfoLineView) view.findViewById(ViewIds.nameLine);
		serialNumberLine = (AdditionalInfoLineView) view.findViewById(ViewIds.serialNumberLine);
		manufacturerLine = (AdditionalInfoLineView) view.findViewById(ViewIds.manufacturerLine);
		modelLine = (AdditionalInfoLineView) view.findViewById(ViewIds.modelLine);
		detailsTopDivider = view.findViewById(ViewIds.detailsTopDivider);
		detailsLayout = (LinearLayout) view.findViewById(ViewIds.detailsLayout);
		titleText = (TextView) view.findViewById(ViewIds.titleText);
		modelText = (TextView) view.findViewById(ViewIds.modelText);
		footerLayout = (LinearLayout) view.findViewById(ViewIds.footerLayout);
		generalHeader.setOnClickListener(generalToggleListener);
		// Both the section body and its header toggle the measurements, so a tap on either works.
		measurementsSection.setOnClickListener(measurementsToggleListener);
		measurementsHeader.setOnClickListener(measurementsToggleListener);
		applyLabels();
		// The store gives a hex colour without the leading '#', which is added here;
		// Color.parseColor throws IllegalArgumentException if the result is not a valid colour
		// string.
		highlightText.setTextColor(Color.parseColor("#" + OptimizerStore.getColorHex()));
	}

	/**
	 * A height of 0 makes both sections read as collapsed by the toggle listeners and the
	 * accordion logic.
	 */
	private void resetScrollHeights() {
		generalScroll.getLayoutParams().height = 0;
		measurementsScroll.getLayoutParams().height = 0;
		generalScroll.requestLayout();
		measurementsScroll.requestLayout();
	}

	/**
	 * Measures the content's natural height as the target. When expanding, it first collapses the
	 * measurements section if that section is open, then caps the target so the panel fits
	 * maxHeight. Example: panel 500, open measurements 150, maxHeight 600, content 400 gives
	 * available 350; 350 + 400 > 600, so the target becomes 250.
	 */
	private void animateGeneralSection(final boolean expanding) {
		generalScroll.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int targetHeight = generalScroll.getMeasuredHeight();
		if (expanding) {
			// The other section's height is subtracted because that section is about to collapse
			// and free its space.
			int adjacentHeight = measurementsScroll.getHeight() > 0 ? measurementsScroll.getHeight() : 0;
			if (measurementsScroll.getHeight() > 0) {
				animateMeasurementsSection(!expanding);
			}
			
			int availableHeight = panel.getHeight() - adjacentHeight;
			if (availableHeight + targetHeight > maxHeight) {
				targetHeight = maxHeight - availableHeight;
			}
		}

		// Animates the layout height from 0 to the target, or from the current height to 0, over
		// 200 ms, writing each frame into the layout params.
		ValueAnimator va = ValueAnimator.ofInt(expanding ? 0 : generalScroll.getHeight(), expanding ? targetHeight : 0);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				generalScroll.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				generalScroll.requestLayout();
			}
		});
		va.setInterpolator(new DecelerateInterpolator());
		va.setDuration(200);
		va.start();
		generalExpandIcon.setImageDrawable(
				ContextColors.getDrawable(context, expanding ? DrawableIds.iconArrowUp : DrawableIds.iconArrowDown));
		// Resets the scroll so a reopened section starts at its top.
		generalScroll.scrollTo(0, 0);
		updatePanelHeight();
	}

	/**
	 * Returns true if any key has more than one value; an empty map gives false.
	 */
	private boolean hasMultiplePhases(Map<String, List<String>> phaseMeasurements) {
		for (String key : phaseMeasurements.keySet()) {
			List<String> values = phaseMeasurements.get(key);
			if (values.size() > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of animateGeneralSection with the two sections swapped; each collapses the other, so
	 * at most one stays open after an expand.
	 */
	private void animateMeasurementsSection(final boolean expanding) {
		measurementsScroll.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int targetHeight = measurementsScroll.getMeasuredHeight();
		
		
		if (expanding) {
			int adjacentHeight = generalScroll.getHeight() > 0 ? generalScroll.getHeight() : 0;
			if (generalScroll.getHeight() > 0) {
				animateGeneralSection(!expanding);
			}
			
			int availableHeight = panel.getHeight() - adjacentHeight;
			if (availableHeight + targetHeight > maxHeight) {
				targetHeight = maxHeight - availableHeight;
			}
		}

		ValueAnimator va = ValueAnimator.ofInt(expanding ? 0 : measurementsScroll.getHeight(), expanding ? targetHeight : 0);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				measurementsScroll.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				measurementsScroll.requestLayout();
			}
		});
		va.setInterpolator(new DecelerateInterpolator());
		va.setDuration(200);
		va.start();
		measurementsExpandIcon
				.setImageDrawable(ContextColors.getDrawable(context, expanding ? DrawableIds.iconArrowUp : DrawableIds.iconArrowDown));
		measurementsScroll.scrollTo(0, 0);
		updatePanelHeight();
	}

	/**
	 * Reapplies fresh MATCH_PARENT/WRAP_CONTENT params to the panel and requests layout, so the
	 * panel re-measures after visibility or section heights change.
	 */
	private void updatePanelHeight() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int height = panel.getHeight();
		if (height > maxHeight) {
			panel.getLayoutParams().height = maxHeight;
		}
		panel.setLayoutParams(layoutParams);
		panel.requestLayout();
	}

	/**
	 * True shows the expand icon, false the collapse icon.
	 */
	private void setExpandIcon(boolean rotate) {
		if (rotate) {
			expandIcon.setImageDrawable(ContextColors.getDrawable(context, DrawableIds.iconExpand));
		} else {
			expandIcon.setImageDrawable(ContextColors.getDrawable(context, DrawableIds.iconCollapse));
		}
	}

	/**
	 * Colours rows alternately: even indices get the default stripe and odd indices the alternate
	 * one, so index 0 always takes the default; null children are skipped.
	 */
	private void setStripesBackgroundLines(LinearLayout layout) {
		int count = layout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = layout.getChildAt(i);
			if (child != null) {
				child.setBackgroundColor(
						i % 2 == 0 ? ContextColors.getColor(context, ColorIds.stripeDefault)
								: ContextColors.getColor(context, ColorIds.stripeAlternate));
			}
		}
	}

	private void updateExpandIcon(boolean rotate) {
		setExpandIcon(rotate);
	}

	/**
	 * Fills the header and identity lines for a newly selected item. The manufacturer and model
	 * lines are blanked here until setMeasurements supplies them. The name and serial lines are
	 * hidden when their value is null.
	 */
	public void bindDevice(String deviceName, String serialNumber, final PhysicalGroup device, View view) {
		nameLine.setVisibility((deviceName != null) ? View.VISIBLE : View.GONE);
		nameLine.setKeyAndValue(
				TranslationManager.getInstance()
						.translate("API_LAYOUT_INFO_NAME"),
				deviceName);
		serialNumberLine.setVisibility((serialNumber != null) ? View.VISIBLE : View.GONE);
		serialNumberLine.setKeyAndValue(
				TranslationManager.getInstance()
						.translate("API_LAYOUT_INFO_SN"),
				serialNumber);
		manufacturerLine.setKeyAndValue(
				TranslationManager.getInstance()
						.translate("API_LAYOUT_INFO_MANUFACTURER"),
				"");
		modelLine.setKeyAndValue(
				TranslationManager.getInstance()
						.translate("API_LAYOUT_INFO_MODEL"),
				"");
		titleText.setText("");
		modelText.setText("");
		actionView = view;
		// The title becomes "name (serial)" when both values are non-empty, just the name when the
		// serial is empty, and stays blank when the name is empty.
		if (!TextUtils.isEmpty(deviceName)) {
			if (!TextUtils.isEmpty(serialNumber)) {
				titleText.setText(String.format("%s (%s)", deviceName, serialNumber));
			} else {
				titleText.setText(deviceName);
			}
		}
		this.device = device;
		// With a null group the capacity, rating and count texts keep whatever the previous
		// selection set.
		if (device != null) {
			device.getModuleOrientation();
			// "%.1f" uses the default locale, so 12.34 shows as "12.3", or with a comma where the
			// locale uses one.
			capacityText.setText(String.format("%.1f", device.getRectangle().getValue()));
			ratingText.setText(String.format("%.1f", device.getModuleTilt()));

			optimizersText.setText(String.format("%s %s",
					TranslationManager.getInstance().translate("API_LAYOUT_GROUP_OPTIMIZERS"),
					String.valueOf(device.getNumOfOptimizers())));
			modulesText.setText(String.format("%s %s",
					TranslationManager.getInstance().translate("API_LAYOUT_GROUP_MODULES"),
					String.valueOf(device.getPlacedCount())));
			invertersText.setText(String.format("%s %s",
					TranslationManager.getInstance().translate("API_LAYOUT_GROUP_RELATED_INVERTERS"),
					String.valueOf(device.getInvertersIds().size())));
		}

		// The warning shows when the serial number is in the store's list. State 3 later reads
		// warningDivider's visibility as the flag for re-showing the warning section.
		if (OptimizerStore.getSerialNumbers() != null && OptimizerStore.getSerialNumbers().contains(serialNumber)) {
			warningDivider.setVisibility(View.VISIBLE);
			warningSection.setVisibility(View.VISIBLE);
		} else {
			warningDivider.setVisibility(View.GONE);
			warningSection.setVisibility(View.GONE);
		}
	}

	/**
	 * isStrings is unboxed, so passing null throws NullPointerException.
	 */
	public void setDisplayFlags(Boolean isStrings, boolean isLogical) {
		suppressActions = isStrings;
		showFullDetails = isLogical;
	}

	/**
	 * Does nothing when already collapsed; the argument is passed on as the show flag, so false
	 * runs the slide-out path.
	 */
	public void hideDetails(boolean animate) {
		if (expanded) {
			applyExpandedState(animate, -1);
		}
	}

	/**
	 * State codes 3, 0, 4 and 2 each pick a set of sections; any other code, such as the -1 used
	 * by hideDetails, keeps only the baseline. wasExpanded is true only when showing while already
	 * shown, and then the slide animation is skipped.
	 */
	public void applyExpandedState(final boolean show, int currentState) {
		boolean wasExpanded = this.expanded && show;
		this.expanded = show;
		if (show) {
			// Starts from the baseline so sections from the previous state don't linger.
			resetLayoutState();
			detailsTopDivider.setVisibility(View.VISIBLE);
			detailsLayout.setVisibility(View.VISIBLE);

			if (handler != null) {
				handler.onDeactivated();
			}
			if (currentState == 3) {
				footerLayout.setVisibility(View.VISIBLE);

				// In this state actionView must be null or a ModuleView, or the cast throws
				// ClassCastException.
				if (actionView == null || !((ModuleView) actionView).isStringView()) {
					generalHeader.setVisibility(View.VISIBLE);
					generalDivider.setVisibility(View.VISIBLE);
					if (showFullDetails && (actionView == null || !((ModuleView) actionView).isLogicalView())) {
						phaseSection.setVisibility(View.VISIBLE);
						generalDivider.setVisibility(View.VISIBLE);
						// resetLayoutState hid the warning section but not its divider, so a
						// visible divider means bindDevice flagged this serial.
						if (warningDivider.getVisibility() == View.VISIBLE) {
							warningSection.setVisibility(View.VISIBLE);
						}
					}
				}
			} else if (currentState == 0) {
				generalHeader.setVisibility(View.VISIBLE);
				generalDivider.setVisibility(View.VISIBLE);
				measurementsSection.setVisibility(View.VISIBLE);
				phaseDivider.setVisibility(View.VISIBLE);
				footerLayout.setVisibility(View.VISIBLE);

				// The action bar appears only for an expandable InverterView when actions aren't
				// suppressed; the icon shows expand while the inverter is collapsed.
				if (!suppressActions && actionView != null && actionView instanceof InverterView
						&& ((InverterView) actionView).isExpandable()) {
					actionBar.setVisibility(View.VISIBLE);
					setExpandIcon(!((InverterView) actionView).isExpanded());
				}
			} else if (currentState == 4) {
				generalHeader.setVisibility(View.VISIBLE);
				generalDivider.setVisibility(View.VISIBLE);
				footerLayout.setVisibility(View.VISIBLE);
			} else if (currentState == 2) {
				if (!suppressActions) {
					actionBar.setVisibility(View.VISIBLE);
				}
				optimizerSection.setVisibility(View.VISIBLE);
				// With more than one related inverter, only the inverter count shows and the
				// footer is held invisible; otherwise the full set of sections appears.
				if (device.getInvertersIds().size() > 1) {
					invertersText.setVisibility(View.VISIBLE);
					footerLayout.setVisibility(View.INVISIBLE);
				} else {
					generalHeader.setVisibility(View.VISIBLE);
					generalDivider.setVisibility(View.VISIBLE);
					measurementsSection.setVisibility(View.VISIBLE);
					phaseDivider.setVisibility(View.VISIBLE);
					footerLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		// Runs for both show and hide, so the panel re-measures before the slide reads its height.
		updatePanelHeight();

		if (!wasExpanded) {
			// Waits for the next layout pass so panel.getHeight() reflects the new content before
			// the slide distance is computed.
			panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (panel != null) {
						// A slide-out always runs, while a slide-in needs the panel taller than
						// the threshold. The listener is removed after its first callback in
						// either case, so each call animates at most once.
						if (!show || panel.getHeight() > collapseThreshold) {
							Animation slideAnimation = null;
							// For a 300 px panel, showing moves it from 300 down to 0, rising from
							// below, and hiding moves it from 0 to 300.
							float fromYValue = show ? panel.getHeight() : 0;
							float toYValue = show ? 0 : panel.getHeight();
							slideAnimation = new TranslateAnimation(0, 0, fromYValue, toYValue);

							slideAnimation.setDuration(200);
							// Keeps the end position after the animation, so a hidden panel stays
							// shifted out of view.
							slideAnimation.setFillAfter(true);
							slideAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// After a slide-out, the sections are hidden so the next show
									// starts clean.
									if (!show) {
										resetLayoutState();
									}
								}
							});

							panel.startAnimation(slideAnimation);
						}
						// The removal method was renamed in API 16; older devices need the old
						// name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							panel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				}
			});
		}
	}

	public void setHandler(LayoutListener handler) {
		this.handler = handler;
	}

	/**
	 * Takes the smaller of the requested pixels and the marginSmall dimension, so 800 with a 400
	 * px dimension gives 400. It then collapses both sections so no open section exceeds the new
	 * cap.
	 */
	public void setMaxHeight(int pixels) {
		this.maxHeight = pixels;
		int paddingMax = (int) AppContextHolder.getInstance().getContext().getResources().getDimension(DimenIds.marginSmall);
		this.maxHeight = Math.min(paddingMax, this.maxHeight);
		resetScrollHeights();
	}

	/**
	 * Builds the header brand from the manufacturer and model: "A" and "B" give "A B", and a model
	 * alone gives "B". The detail lines are hidden for a null value.
	 */
	public void setMeasurements(ComponentInfo selectedMeasurements) {
		String brand = "";
		if (selectedMeasurements.manufacturer != null) {
			manufacturerLine.setVisibility(VISIBLE);
			manufacturerLine.setKeyAndValue(TranslationManager.getInstance().translate("API_LAYOUT_INFO_MANUFACTURER"),
					selectedMeasurements.manufacturer);
			brand += selectedMeasurements.manufacturer;
		} else {
			manufacturerLine.setVisibility(GONE);
		}

		if (selectedMeasurements.model != null) {
			modelLine.setVisibility(VISIBLE);
			modelLine.setKeyAndValue(TranslationManager.getInstance().translate("API_LAYOUT_INFO_MODEL"),
					selectedMeasurements.model);
			brand += brand.isEmpty() ? selectedMeasurements.model
					: String.format(" %s", selectedMeasurements.model);
		} else {
			modelLine.setVisibility(GONE);
		}

		if (modelText != null) {
			modelText.setText(brand);
		}

		// The container is cleared and rebuilt on every call, so rows never pile up across
		// selections.
		LinearLayout measurementsContainer = (LinearLayout) panel.findViewById(ViewIds.measurementsContainer);

		measurementsContainer.removeAllViews();
		if (selectedMeasurements.localizedMeasurements != null) {
			for (Map.Entry<String, String> entry : selectedMeasurements.localizedMeasurements.entrySet()) {
				AdditionalInfoLineView line = new AdditionalInfoLineView(getContext());
				line.setKeyAndValue(entry.getKey(), entry.getValue());
				measurementsContainer.addView(line);
			}
		}

		setStripesBackgroundLines(measurementsContainer);
		// generalContent holds the fixed identity lines, and restriping keeps their colours
		// alternating after lines have been hidden or shown.
		setStripesBackgroundLines(generalContent);

		// Rebuilds the per-phase table from the same selection.
		populatePhaseMeasurements(selectedMeasurements);
	}

	/**
	 * True shows the expand icon, false the collapse icon.
	 */
	public void setExpandedState(boolean rotate) {
		updateExpandIcon(rotate);
	}

	/**
	 * Reads the translated section titles; init calls it once, and it can be called again to
	 * refresh the labels.
	 */
	public void applyLabels() {
		generalText.setText(TranslationManager.getInstance().translate("API_LAYOUT_INFO_GENERAL"));
		phaseMeasurementsTitle.setText(TranslationManager.getInstance().translate("API_LAYOUT_INFO_PHASE_MEASUREMENTS"));
		maxText.setText(TranslationManager.getInstance().translate("API_Layout_Info_Advantedge__MAX_70"));
	}

}
