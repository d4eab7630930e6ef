/*
 * Draws a grouped bar chart that compares several series, one per key of the element's interval
 * data map, over a shared list of x-axis labels. onCreateView must run first, because bindViews
 * supplies the container, legend, unit label and switcher that later steps use. onActivityCreated
 * then reads the arguments written by newInstance, builds the chart view in setupChart and calls
 * refreshChart. refreshChart runs buildChart, which trims, pads and converts the map into coloured
 * bar data sets and a legend, then sets the unit label and shows the chart. When not interactive,
 * a tap reports the fragment position to a listener; when interactive, a tapped bar opens a
 * marker.
 */
package app.chart.comparison;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.evnelio.common.models.ComparetiveChart.CompareEnergyElement;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.EnergyFormatter;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import compat.ContextColors;
import app.dashboard.charts3.PowerAxisFormatter;
import app.dashboard.charts3.TranslationManager;
import app.chart4.CompareEnergyMarker;
import app.chart2.EstimatedBarRenderer;

public class ComparativeChartFragment extends Fragment implements OnChartValueSelectedListener
{

	/**
	 * Created in code by setupChart and added into chartHead, not inflated from the layout.
	 */
	private BarChart chart;
	private LinearLayout chartHead;
	private ViewSwitcher viewSwitcher;
	private TextView unitView;
	private ProgressBar progressBar;
	private LinearLayout legendLayout;

	/**
	 * buildChart edits this element's maps and x-axis list in place, so a repeated build works on
	 * already trimmed and padded data.
	 */
	private CompareEnergyElement energyElement;
	/**
	 * Turns drag, zoom and highlighting on, and routes chart taps to positionClickListener only
	 * when false.
	 */
	private boolean interactive;
	private int position;
	/**
	 * Series title to data set, filled during buildChart; a later build with the same title
	 * replaces the entry.
	 */
	private Map<String, IBarDataSet> dataSets;

	private OnPositionClickListener positionClickListener;
	public interface OnPositionClickListener
	{
		void onPositionClicked(int position);
	}

	/**
	 * Static and shared by all instances; loadColors refills it on every build, and series take
	 * slots counting down from the highest used index.
	 */
	public static int[] graphColors = new int[5];
	/**
	 * Prefix of translation keys, used as prefix + chart title + "_" + axis label for x labels,
	 * and as prefix + ESTIMATED_KEY for the estimated legend text.
	 */
	public static String COMPARATIVE_KEY_PREFIX = "API_Comparative_";
	/**
	 * Map key of the estimated series; buildChart finds it with an exact containsKey, while colour
	 * and legend checks ignore case.
	 */
	public static String ESTIMATED_KEY = "estimated";

	/**
	 * refreshChart passes this to showChart to pick an animated or plain redraw.
	 */
	private boolean animate = true;

	private View.OnClickListener chartClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Also checks interactive, although the listener is attached only in non-interactive
			// mode.
			if (positionClickListener != null && !interactive)
			{
				positionClickListener.onPositionClicked(position);
			}
		}
	};

	/**
	 * Returns one colour of the data set at dataSetIndex, counting from the end of its colour
	 * list: for colours [a, b, c], index 0 gives c.
	 */
	private CompareEnergyMarker.ColorCallback markerCallback = new CompareEnergyMarker.ColorCallback()
	{
		@Override
		public int getColor(int dataSetIndex, int index)
		{
			IBarDataSet set = chart.getData().getDataSetByIndex(dataSetIndex);
			return chart.getData().getDataSetByIndex(dataSetIndex).getColor(set.getColors().size() - index - 1);
		}
	};

	/**
	 * groupBars needs at least two data sets, so buildChart pairs a lone series with this
	 * zero-height set; it gets no legend entry.
	 */
	private void addDummySet(ArrayList<IBarDataSet> dataSets, int count)
	{
		//add dummy set
		ArrayList<BarEntry> values1 = new ArrayList<>();
		for (int i = 0; i < count; i++)
		{
			// One entry per x slot (0 to count - 1), all with y = 0, so the dummy bars have no
			// height.
			values1.add(i, new BarEntry(i,0));
		}
		
		BarDataSet dummy = new BarDataSet(values1, "dummy");
		dummy.setDrawValues(false);
		
		dataSets.add(dummy);
	}

	/**
	 * Appends a label to legendLayout with a 10 dp rounded colour square on its left, or the
	 * triangle drawable when the title equals ESTIMATED_KEY, ignoring case.
	 */
	private void addLegendItem(int color, String title)
	{

		// A detached fragment has no context to build views with, so the entry is skipped
		// silently.
		if (getContext() == null)
		{
			return;
		}

		TextView tv = new TextView(getContext());
		tv.setText(title);
		tv.setTextColor(ContextColors.getColor(getContext(), R.color.text_tertiary));
		tv.setTextSize(10);
		tv.setCompoundDrawablePadding((int) UiUtils.dpToPx(4,getContext()));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, not dp.
		params.setMargins(10,0,0,0);
		if (ESTIMATED_KEY.equalsIgnoreCase(title)){
			//order of arguments left top right bottom
			tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.estimated_triangle),null,null,null);
		}else {
			float radius = UiUtils.dpToPx(2, getContext());
			// Eight values give x and y radii for each of the four corners.
			RoundRectShape rr = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);
			ShapeDrawable drawable = new ShapeDrawable(rr);
			drawable.getPaint().setColor(color);
			drawable.getPaint().setStrokeJoin(Paint.Join.ROUND);
			drawable.setIntrinsicHeight((int)UiUtils.dpToPx(10,getContext()));
			drawable.setIntrinsicWidth((int)UiUtils.dpToPx(10,getContext()));
			tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}

		legendLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		legendLayout.addView(tv,params);
	}

	/**
	 * Creates and configures the chart and attaches it to chartHead, so bindViews must already
	 * have run. Vertical zoom and highlight-on-drag stay off in every mode.
	 */
	private void setupChart() {
		chart = new BarChart(getContext());
		chart.setDragEnabled(interactive);
		chart.setScaleYEnabled(false);
		chart.setScaleXEnabled(interactive);
		chart.setPinchZoom(interactive);
		chart.setDoubleTapToZoomEnabled(interactive);
		chart.setHighlightPerTapEnabled(interactive);
		chart.setHighlightPerDragEnabled(false);
		chart.getDescription().setText("");
		chart.setNoDataText(TranslationManager.getInstance().translate("API_Charts_No_Data"));

		chart.setOnChartValueSelectedListener(this);

		chart.setGridBackgroundColor(ContextColors.getColor(MonitorApplication.getInstance(), R.color.primary));

		// Bars are drawn by EstimatedBarRenderer instead of the library's default renderer.
		EstimatedBarRenderer renderer = new EstimatedBarRenderer(chart, chart.getAnimator(), chart.getViewPortHandler());
		chart.setRenderer(renderer);


		if (!interactive) {
			chart.setOnClickListener(chartClickListener);
		}

		chart.getLegend().setEnabled(false);

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextColor(ContextColors.getColor(getContext(), R.color.axis_label));
		xAxis.setAxisLineColor(ContextColors.getColor(getContext(), R.color.axis));
		xAxis.setAxisLineWidth(2f);
		xAxis.setGridColor(ContextColors.getColor(getContext(), R.color.axis_grid));
		xAxis.setGridLineWidth(1f);
		xAxis.setYOffset(2);
		xAxis.setCenterAxisLabels(true);
		xAxis.setGranularity(1f);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);

		YAxis left = chart.getAxisLeft();
		// Bars start from zero, and setSpaceTop(30) leaves 30 percent headroom above the tallest
		// bar.
		left.setAxisMinimum(0f);
		left.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		left.setSpaceTop(30);
		left.setTextColor(ContextColors.getColor(getContext(), R.color.axis_label));
		left.setAxisLineColor(ContextColors.getColor(getContext(), R.color.axis));
		left.setAxisLineWidth(2f);
		left.setGridColor(ContextColors.getColor(getContext(), R.color.axis_grid));
		left.setGridLineWidth(1f);
		left.setXOffset(8);

		left.setValueFormatter(new PowerAxisFormatter());

		LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		chartHead.addView(chart, chartParams);
	}

	/**
	 * Needs resources, so it is called only after buildChart confirms the fragment is active. Slot
	 * order is green, blue, red, orange, purple.
	 */
	private void loadColors() {
		graphColors[0] = getResources().getColor(R.color.graph_compare_green);
		graphColors[1] = getResources().getColor(R.color.graph_compare_blue);
		graphColors[2] = getResources().getColor(R.color.graph_compare_red);
		graphColors[3] = getResources().getColor(R.color.graph_compare_orange);
		graphColors[4] = getResources().getColor(R.color.graph_compare_purple);
	}

	private void bindViews(View v) {

		chartHead = v.findViewById(R.id.comparative_chart_head);
		viewSwitcher = (ViewSwitcher) v.findViewById(R.id.comparative_graph_viewSwitcher);
		TextView errorText = (TextView) v.findViewById(R.id.comparative_graph_err);

		progressBar = (ProgressBar) v.findViewById(R.id.comparative_graph_progress);
		legendLayout = (LinearLayout) v.findViewById(R.id.comparative_chart_legend);

		v.findViewById(R.id.comparative_graphs_wrapper);

		unitView = (TextView) v.findViewById(R.id.comparative_unit);

		// The progress bar starts hidden.
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * The argument keys must match those read in onActivityCreated. A null interactive throws
	 * NullPointerException when unboxed for putBoolean.
	 */
	public static ComparativeChartFragment newInstance(CompareEnergyElement coumpararativeChartElement, Boolean interactive, int position) {

		ComparativeChartFragment chartFragment = new ComparativeChartFragment();

		Bundle args = new Bundle();
		args.putParcelable("comparative_energy", coumpararativeChartElement);
		args.putBoolean("is_interactive", interactive);
		args.putInt("comparative_fragment_position", position);

		chartFragment.setArguments(args);

		return chartFragment;
	}

	private void refreshChart() {

		buildChart();
		// Read after buildChart has set the data, so one unit symbol, picked by EnergyFormatter
		// from the axis maximum, labels the whole axis.
		float unit = chart.getAxisLeft().mAxisMaximum;
		String unitType = EnergyFormatter.getUnitSymbol(unit, false);
		unitView.setText(unitType);
		showChart(animate);
	}



	/**
	 * Returns early with no element or when the fragment is not active. Otherwise it drops series
	 * beyond five, pads leading gaps with zeros, trims the estimate to the axis length, and builds
	 * translated labels, data sets, colours and the legend. Last, it sizes the bars so each group
	 * is exactly one x unit wide.
	 */
	public void buildChart() {
		if (energyElement == null || !UiUtils.isFragmentActive(this)) {
			return;
		}

		loadColors();

		// US locale with no grouping makes the formatted text parseable by Float.parseFloat, which
		// rounds each value to two decimals: 12.3456 becomes "12.35" and then 12.35f.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);

		ArrayList<IBarDataSet> barDataSets = new ArrayList<>();
		// Counts leave out the estimated series. With 7 plain series plus the estimate (8 keys),
		// colorIndex goes 7, then 6, then is capped at 4, and toRemove goes 3, then 2, leaving
		// five plain series and the estimate.
		int colorIndex = energyElement.getIntervalDataMap().size() - 1;
		int toRemove = energyElement.getIntervalDataMap().size() - 5;

		if (energyElement.getIntervalDataMap().containsKey(ESTIMATED_KEY)){
			colorIndex--;
			toRemove--;
		}

		if (colorIndex > 4){
			colorIndex = 4;
		}

		// This same iterator drives the data-set loop further down. Each removal restarts it, so
		// that loop always starts from the first remaining entry.
		Iterator<Map.Entry<String, Map<String, Float>>> iterator = energyElement.getIntervalDataMap().entrySet().iterator();

		// keep at most five comparison sets, dropping the oldest ones
		if(toRemove > 0) {
			for (int i=0; i < toRemove; i++) {
				Map.Entry<String, Map<String, Float>> next = iterator.next();
				// The removed series key is also dropped from the x-axis list, if present.
				energyElement.getxAxis().remove(next.getKey());
				Map<String, Float> sub = energyElement.getIntervalDataMap().remove(next.getKey());
				if(sub != null){
					// The map was changed directly rather than through the iterator, so a new
					// iterator is taken before calling next again.
					iterator = energyElement.getIntervalDataMap().entrySet().iterator();
				}
			}
		}


		// pad series that start later than the x axis with zero values
		for(Map.Entry<String, Map<String, Float>> entry : energyElement.getIntervalDataMap().entrySet()) {
			// Skipped because TreeSet.first throws on an empty set.
			if (entry.getValue().isEmpty()) {
				continue;
			}
			SortedSet<String> sortedSet = new TreeSet<String>(entry.getValue().keySet());
			// Keys sort as strings; a first key that is not on the axis gives -1 and no padding.
			int firstValue = energyElement.getxAxis().indexOf(sortedSet.first());

			if (entry.getValue().size() < energyElement.getxAxis().size()){
				if (firstValue > 0) {
					// Only leading gaps are filled. For axis [Jan..Dec] and a series starting at
					// Mar, firstValue is 2, so Jan and Feb get 0.
					for (int i = 0; i < firstValue; i++) {
						String key = energyElement.getxAxis().get(i);
						entry.getValue().put(key, 0f);
					}
				}


			}
		}

		//normalize estimate
		Map<String, Float> estimateData = energyElement.getIntervalDataMap().get(ESTIMATED_KEY);
		// Removes entries from the start of the estimate's iteration order until it has no more
		// entries than the axis. With 12 labels and 14 estimates, the first two go.
		if (estimateData != null && estimateData.size() > energyElement.getxAxis().size()){
			Iterator<Map.Entry<String, Float>> e = estimateData.entrySet().iterator();
			while (e.hasNext()){
				e.next();
				if (estimateData.size() <= energyElement.getxAxis().size()){
					break;
				}
				e.remove();
			}
		}

		int groupSize = energyElement.getxAxis().size();
		List<String> xVals= new ArrayList<>();

		for (int i = 0; i < groupSize; i++) {
			String currentKey = COMPARATIVE_KEY_PREFIX + energyElement.getTitle() + "_" + energyElement.getxAxis().get(i);
			String value = TranslationManager.getInstance().translate(currentKey);

			// When the translated text contains "_year_", the raw axis label is shown instead.
			if (value.contains("_year_")){
				value = energyElement.getxAxis().get(i);
			}

			xVals.add(value);
		}



		// Cleared first so that rebuilding does not duplicate legend entries.
		legendLayout.removeAllViews();

		while (iterator.hasNext()) {
			Map.Entry<String, Map<String, Float>> entry = iterator.next();

			List<BarEntry> entries = new ArrayList<>();

			String titleKey = entry.getKey();
			SortedSet<String> sortedSet = new TreeSet<String>(entry.getValue().keySet());
			List<String> sortedKeyList = new ArrayList<String>(sortedSet);

			for (String key : sortedKeyList) {
				// Entries follow sorted key order, and each bar's x is the key's position on the
				// axis.
				int xPos = energyElement.getxAxis().indexOf(key);
				String valueString = nf.format(entry.getValue().get(key));
				entries.add(new BarEntry(xPos, Float.parseFloat(valueString)));
			}

			BarDataSet barDataSet;
			barDataSet = new BarDataSet(entries,"");
			barDataSet.setLabel(titleKey);
			dataSets.put(titleKey, barDataSet);
			barDataSet.setDrawValues(false);

			// The estimated series gets its own colour and does not use up a palette slot. With
			// three plain series, the first three in iteration order get red, blue, then green.
			if (titleKey.equalsIgnoreCase(ESTIMATED_KEY)){
				barDataSet.setColor(getResources().getColor(R.color.graph_compare_estimated));

			}else
			{
				barDataSet.setColor(graphColors[colorIndex]);
				colorIndex--;
			}

			barDataSet.setHighlightEnabled(interactive);

			// Empty series get no data set and no legend entry, though they are already in
			// dataSets and have used a colour.
			if(entries.size() > 0) {
				barDataSets.add(barDataSet);
				//add legend
				if (titleKey.equalsIgnoreCase(ESTIMATED_KEY)){
					String titleValue = TranslationManager.getInstance().translate(COMPARATIVE_KEY_PREFIX + ESTIMATED_KEY);
					addLegendItem(barDataSet.getColor(), titleValue);
				}else {
					addLegendItem(barDataSet.getColor(), titleKey);
				}
			}
		}

		if (barDataSets.size() == 1){
			addDummySet(barDataSets, xVals.size());
		}

		// With nothing to draw, the unit label is hidden and the chart keeps its previous data or
		// its no-data text.
		if(barDataSets.size() == 0) {
			unitView.setVisibility(View.GONE);
			return;
		}

		float groupSpace = 0.03f;
		// Bar width is 0.8 / n - 0.03 for n ≥ 2 sets. Group width is then n × (width + 0.03) + 0.2
		// = 1.0, so for n = 3 the width is about 0.237 and each group still spans one unit.
		float barWidth = 0.8f / Math.max(barDataSets.size(), 2) - 0.03f;


		BarData data = new BarData(barDataSets);
		data.setBarWidth(barWidth);

		chart.setData(data);
		chart.getXAxis().setLabelCount(xVals.size());
		chart.getXAxis().setAxisMinimum(0f);

		// The local named groupSpace (0.03) is passed in the bar-space position, so this equals
		// 1.0 × label count: x runs 0 to the number of groups.
		chart.getXAxis().setAxisMaximum(chart.getBarData().getGroupWidth(0.2f, groupSpace) * xVals.size());
		chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xVals));
		// Must follow setData and setBarWidth. It moves each group i to span x from i to i + 1,
		// which lines up with the centred labels.
		chart.groupBars(0, 0.2f, 0.03f);
		chart.invalidate();
	}


	public void setPositionClickListener(OnPositionClickListener positionClickListener){
		this.positionClickListener = positionClickListener;
	}


	public void showChart(boolean animate) {

		// Switches to the switcher's second child if it is not already showing.
		if (viewSwitcher.getDisplayedChild() != 1)
			viewSwitcher.setDisplayedChild(1);

		// X animates over 1000 ms and Y over 1500 ms.
		if (animate)
			chart.animateXY(1000, 1500, Easing.EaseInOutSine, Easing.EaseInOutQuart);
		else
			chart.invalidate();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so views are already bound.
		energyElement = (CompareEnergyElement)getArguments().get("comparative_energy");
		interactive = getArguments().getBoolean("is_interactive");
		position = (int)getArguments().get("comparative_fragment_position");

		// Must exist before refreshChart, since buildChart puts every series into it.
		dataSets = new HashMap<>();
		setupChart();
		refreshChart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the fragment manager adds the view to its container.
		View v = inflater.inflate(R.layout.old_fragment_comparative_view, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onValueSelected(Entry e, Highlight h) {

		// Zero-height bars, such as dummy or padded bars, clear the marker instead of showing one.
		if (e.getY() == 0){
			chart.setMarker(null);
		}else {
			String detailsKey = "API_Comparative_" + energyElement.getTitle() + "_" + energyElement.getxAxis().get((int)e.getX());
			String detailsTitle = TranslationManager.getInstance().translate(detailsKey);

			if (detailsTitle.contains("_year_")){
				detailsTitle = energyElement.getxAxis().get((int)e.getX());
			}

			// The series name is found by using the highlighted data set index into the map's keys
			// in iteration order.
			List<String> detailsYears = new ArrayList<>(energyElement.getIntervalDataMap().keySet());

			// When the series name differs from the x label, the name is appended, or the
			// translated "estimated" text for the estimated series.
			if (!detailsYears.get(h.getDataSetIndex()).equalsIgnoreCase(energyElement.getxAxis().get((int)e.getX())) ){
				if (detailsYears.get(h.getDataSetIndex()).equalsIgnoreCase(ESTIMATED_KEY)){
					detailsTitle = detailsTitle.concat(" " + TranslationManager.getInstance().translate("API_Comparative_"+ ESTIMATED_KEY));
				}else {
					detailsTitle = detailsTitle.concat(" " + detailsYears.get(h.getDataSetIndex()));
				}
			}

			// The marker takes the selected set's colour. If the title came out empty, it falls
			// back to the axis label at the data set index.
			CompareEnergyMarker compareEnergyMarker = new CompareEnergyMarker(getContext(),R.layout.compare_energy_marker,energyElement, chart.getData().getDataSetByIndex(h.getDataSetIndex()).getColor(), detailsTitle.isEmpty() ? energyElement.getxAxis().get(h.getDataSetIndex()) : detailsTitle);
			compareEnergyMarker.setCallback(markerCallback);
			compareEnergyMarker.setViewPortHandler(chart.getViewPortHandler());
			chart.setMarker(compareEnergyMarker);
		}
	}

	@Override
	public void onNothingSelected() {

	}
}
