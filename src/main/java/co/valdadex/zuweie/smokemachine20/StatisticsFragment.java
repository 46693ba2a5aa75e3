/*
 * Shows live temperatures during a cook as three text readouts (cook, probe 1, probe 2) and a
 * chart of the statistics that SmokerService is currently recording. display_line_bit is a mask
 * with bit 1 for cook, 2 for probe 1 and 4 for probe 2. Tapping a readout flips its bit, recolours
 * or greys that readout, and rebuilds the chart from the mask. updateUi refreshes the readouts on
 * every call. It rebuilds the chart and unit labels only after a minute has passed or when the
 * unit flag changes. Save opens SaveStatisticsFragment through frm, and back calls notifyCancel.
 */
package co.valdadex.zuweie.smokemachine20;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.ctrl.FragmentRunningManager;
import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.Statistics;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.LinkedList;
import java.util.List;

public class StatisticsFragment extends DlgStyleFragment{

    Button back_btn;
    LineChart lineChart;
    Button save_btn;
    /**
     * 7 is binary 111, so all three series are shown.
     */
    int display_line_bit = 7;

    TextView cook_temp;
    TextView p1_temp;
    TextView p2_temp;
    LineDataSet mlastPolyline;
    /**
     * Holds the three readout unit labels plus the chart's unit label; updateUnitTx writes all
     * four from is_f.
     */
    TextView[] unitTxs = new TextView[4];
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate (R.layout.fragment_statistics, container, false);
        save_btn = (Button) root.findViewById(R.id.save);
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback passes frm on to the save screen so that it can navigate with the
                // same manager.
                frm.toDisplayFragment(SaveStatisticsFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        SaveStatisticsFragment sf = (SaveStatisticsFragment) fragment;
                        sf.setFragmentRunningManager(frm);
                    }
                });
            }
        });

        back_btn = (Button) root.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });

        lineChart = (LineChart) root.findViewById(R.id.chart);
        unitTxs[0] = (TextView) root.findViewById(R.id.cook_temp_unit);
        unitTxs[1] = (TextView) root.findViewById(R.id.probe1_temp_unit);
        unitTxs[2] = (TextView) root.findViewById(R.id.probe2_temp_unit);
        unitTxs[3] = (TextView) root.findViewById(R.id.chart_temp_unit);

        cook_temp = (TextView) root.findViewById(R.id.cook_temp_tx);
        p1_temp = (TextView) root.findViewById(R.id.probe_1_temp_tx);
        p2_temp = (TextView) root.findViewById(R.id.probe_2_temp_tx);
        cook_temp.setText(String.valueOf(ReceiveData.getCurrentData().getProbeTemperature()));
        p1_temp.setText(String.valueOf(ReceiveData.getCurrentData().getProbeTemperatureA()));
        p2_temp.setText(String.valueOf(ReceiveData.getCurrentData().getProbeTemperatureB()));

        cook_temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips bit 1. With a mask of 7, the test 7&1 is nonzero, so the bit is cleared
                // and the mask becomes 6; a second tap sees 6&1 == 0 and sets the mask back to 7.
                display_line_bit = (display_line_bit & 1) == 0 ? display_line_bit | 1 : display_line_bit & ~1;
                if ((display_line_bit & 1) != 0) {
                    cook_temp.setTextColor(getResources().getColor(R.color.cook_theme));
                }else {
                    cook_temp.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }
                updateLineChart(display_line_bit);
            }
        });

        p1_temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips bit 2 in the same way; for example, 7 becomes 5 and 5 becomes 7.
                display_line_bit = (display_line_bit & 2) == 0 ? display_line_bit | 2 : display_line_bit & ~2;
                if ((display_line_bit & 2) != 0) {
                    p1_temp.setTextColor(getResources().getColor(R.color.p1_theme));
                }else {
                    p1_temp.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }
                updateLineChart(display_line_bit);
            }
        });

        p2_temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips bit 4; for example, 7 becomes 3 and 3 becomes 7.
                display_line_bit = (display_line_bit & 4) == 0 ? display_line_bit | 4 : display_line_bit & ~4;

                if ((display_line_bit & 4) != 0) {
                    p2_temp.setTextColor(getResources().getColor(R.color.p2_theme));
                }else {
                    p2_temp.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }
                updateLineChart(display_line_bit);
            }
        });
        // is_f is captured before the first draw so the chart and the labels agree. updateUi later
        // compares the live flag against this value.
        is_f = ReceiveData.getCurrentData().isUnitF();
        setLineChartStyle();
        // A rebuilt view shows every line again, so the mask starts over with it.
        display_line_bit = 7;
        updateLineChart(7);
        updateUnitTx();
        return root;
    }

    /**
     * Starting at 0 makes the first updateUi call rebuild the chart, because the current time
     * minus 0 is far beyond 60000 ms.
     */
    long last_update_timestamp = 0;
    boolean is_f = false;
    @Override
    public void updateUi() {

        long now = System.currentTimeMillis();
        // Example: if the last rebuild was at 1,000,000 ms, a call at 1,050,000 ms sees a gap of
        // 50,000 and skips the rebuild unless the unit flipped. A call at 1,060,001 ms rebuilds
        // the chart.
        if (now - last_update_timestamp > 60*1000 || ReceiveData.getCurrentData().isUnitF() != is_f) {
            is_f = ReceiveData.getCurrentData().isUnitF();
            last_update_timestamp = now;
            updateLineChart(display_line_bit);
            updateUnitTx();
        }

        // The readouts are updated outside the throttle, so they change on every call while the
        // chart changes at most once a minute.
        cook_temp.setText(String.valueOf(ReceiveData.getCurrentData().getProbeTemperature()));
        p1_temp.setText(String.valueOf(ReceiveData.getCurrentData().getProbeTemperatureA()));
        p2_temp.setText(String.valueOf(ReceiveData.getCurrentData().getProbeTemperatureB()));
    }

    void updateUnitTx () {

        for (int i = 0; i < unitTxs.length; i++) {
            if (is_f) {
                unitTxs[i].setText(R.string.temp_unit_f);
            }else {
                unitTxs[i].setText(R.string.temp_unit_c);
            }
        }
    }

    /**
     * what is the bit mask of series to draw. The statistics object is fetched from SmokerService
     * on each call, so every rebuild sees the latest points.
     */
    void updateLineChart(int what) {
        Statistics statistics = SmokerService.getCurrentStatistics();
        if (statistics != null && statistics.getTtpoints().size() > 0) {

            LineData lineData = new LineData();

            // A one-element array serves as an out parameter. Only the cook series passes it, so
            // only that call can fill it; the probe series pass null.
            LineDataSet[] last_polyline = new LineDataSet[1];

            // 1 = cook temperature, 2 = probe 1, 3 = probe 2
            if ((what & 1) != 0) {
                List<LineDataSet> cook_temp_dataSets = ToolUtils.fetchDataSets(getContext(), Statistics.Ttpoint.TYPE_COOK_TEMP, statistics, last_polyline, is_f);
                ToolUtils.setDataSets(lineData, cook_temp_dataSets);
            }

            if ((what & 2) != 0) {
                List<LineDataSet> p1_dataSets = ToolUtils.fetchDataSets(getContext(), Statistics.Ttpoint.TYPE_P1_TEMP, statistics, null, is_f);
                ToolUtils.setDataSets(lineData, p1_dataSets);
            }

            if ((what & 4) != 0) {
                List<LineDataSet> p2_dataSets = ToolUtils.fetchDataSets(getContext(), Statistics.Ttpoint.TYPE_P2_TEMP, statistics, null, is_f);
                ToolUtils.setDataSets(lineData, p2_dataSets);
            }

            // The grey baseline at 0 runs from the first point's time to the last point's time,
            // for example (10,0) to (500,0). It is added whatever the mask, so the time span stays
            // visible even when every series is hidden.
            Statistics.Ttpoint p1 = statistics.getTtpoints().get(0);
            Statistics.Ttpoint p2 = statistics.getTtpoints().get(statistics.getTtpoints().size() - 1);
            List<Entry> lines = new LinkedList<>();
            lines.add(new Entry(p1.time, 0));
            lines.add(new Entry(p2.time, 0));
            LineDataSet emptyline = new LineDataSet(lines, "");
            emptyline.setColor(getResources().getColor(android.R.color.darker_gray));
            emptyline.setDrawCircleHole(false);
            emptyline.setDrawCircles(false);
            emptyline.setDrawValues(false);
            // The baseline is added last, so its index comes after every temperature set that the
            // mask let through.
            lineData.addDataSet(emptyline);

            lineChart.setData(lineData);
            // mlastPolyline stays null unless the cook bit was set and fetchDataSets filled the
            // holder.
            mlastPolyline = last_polyline[0];
            lineChart.invalidate ();
            // Highlights x 0 on data set index 0. Which series that is depends on the mask,
            // because sets are added in bit order with the baseline last.
            lineChart.highlightValue(0, 0);
        }
    }
    /**
     * Same layout as the detail chart: no description or legend, bottom x labels, and the left y
     * axis only. This chart also installs a marker for highlighted values.
     */
    void setLineChartStyle() {
        lineChart.getDescription().setEnabled(false);
        lineChart.getLegend().setEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(getResources().getColor(R.color.chart_axis_color));

        lineChart.setMarker(new CurrTempMark());
        lineChart.getAxisRight().setEnabled(false);
    }


    public static class CurrTempMark2 extends MarkerView {

        public CurrTempMark2(Context context, int layoutResource) {
            super(context, layoutResource);
        }
    }
    public class CurrTempMark implements IMarker {

        @Override
        public MPPointF getOffset() {
            return null;
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
            return null;
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {

        }

        @Override
        public void draw(Canvas canvas, float posX, float posY) {

        }
    }
}
