/*
 * Shows one saved cooking record on its own screen: its name, scrollable notes, and a line chart
 * of the recorded temperatures. A control lets the user mail the record as a CSV file. The record
 * is handed in through setStatistic, and onCreateView then reads its name and notes directly. The
 * chart is styled first and then filled with the cook, probe 1 and probe 2 series. The series and
 * the unit label under the chart both use the unit flag that ReceiveData currently reports.
 */
package co.valdadex.zuweie.smokemachine20;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.Statistics;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.IOException;
import java.util.List;

public class StatisticsDetailFragment extends DlgStyleFragment{

    Button back_btn;
    Button email_btn;
    LineChart lineChart;
    EditText email_input;
    TextView unitTx;

    Handler handler = new Handler ();

    Statistics mstatistic;
    /**
     * Keeps the record by reference; StatisticsListFragment calls this from its display callback
     * when a row is tapped.
     */
    public void setStatistic(Statistics stac) {
        this.mstatistic = stac;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate (R.layout.fragment_statistic_detail, container, false);

        back_btn = (Button) root.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen through the base class and goes back to whatever the running
                // manager shows next.
                finish();
            }
        });

        email_btn = (Button) root.findViewById(R.id.mail_btn);
        email_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog body is inflated with no parent because the AlertDialog attaches it
                // later through setView.
                View dlg_v = getActivity().getLayoutInflater().inflate(R.layout.dialog_c1, null);
                // The helper sets the title and an empty initial text, and returns the dialog's
                // views; the element at index 1 is used as the address field.
                View[] vs = ToolUtils.initC1Dlg(dlg_v, "Enter an email", "");
                email_input = (EditText) vs[1];

                AlertDialog.Builder abuilder = new AlertDialog.Builder (getContext());
                abuilder.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // The CSV file is written before the address is checked. An
                            // IOException here shows a toast, and no mail is attempted.
                            String path = ToolUtils.statistics2CSV(mstatistic, getContext());
                            String email = email_input.getText().toString();
                            // Only an address that passes the format check reaches sendEmail,
                            // together with the path of the CSV just written.
                            if (ToolUtils.isEmailFormat(email)){
                                ToolUtils.sendEmail(email, path, getContext());
                            }else{
                                Toast.makeText(getContext(), "Invalid Email address!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (IOException e) {
                            Toast.makeText(getContext(), "Can not create the cvs file!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    // Cancel adds no action of its own; the dialog closes on either button.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setView(dlg_v).create().show();
            }
        });

        TextView statc_title = (TextView) root.findViewById(R.id.statc_title);
        statc_title.setText(mstatistic.getName());
        TextView notes = (TextView) root.findViewById(R.id.statc_note);
        notes.setText(mstatistic.getNotes());
        // Without a movement method the TextView would clip long notes instead of letting them
        // scroll.
        notes.setMovementMethod(new ScrollingMovementMethod());
        lineChart = (LineChart) root.findViewById(R.id.chart);
        // The style is applied before updateLineChart so that setData renders with the configured
        // axes.
        setLineChartStyle();
        updateLineChart();

        unitTx = (TextView) root.findViewById(R.id.chart_temp_unit);
        if (ReceiveData.getCurrentData().isUnitF()) {
            unitTx.setText(R.string.temp_unit_f);
        }else {
            unitTx.setText(R.string.temp_unit_c);
        }
        return root;
    }
    void updateLineChart() {
        // A null record or one with no points leaves the chart without data, so the chart shows
        // its empty state.
        if (mstatistic != null && mstatistic.getTtpoints().size() > 0) {

            LineData lineData = new LineData();

            // 1 = cook temperature, 2 = probe 1, 3 = probe 2
            List<LineDataSet> cook_temp_dataSets = ToolUtils.fetchDataSets(getContext(), Statistics.Ttpoint.TYPE_COOK_TEMP, mstatistic, null, ReceiveData.getCurrentData().isUnitF());
            List<LineDataSet> p1_dataSets = ToolUtils.fetchDataSets(getContext(), Statistics.Ttpoint.TYPE_P1_TEMP, mstatistic, null, ReceiveData.getCurrentData().isUnitF());
            List<LineDataSet> p2_dataSets = ToolUtils.fetchDataSets(getContext(), Statistics.Ttpoint.TYPE_P2_TEMP, mstatistic, null, ReceiveData.getCurrentData().isUnitF());

            // The sets are added in the order cook, probe 1, probe 2. Passing null as the fourth
            // argument to fetchDataSets means no last segment is captured here, unlike on the live
            // screen.
            ToolUtils.setDataSets(lineData, cook_temp_dataSets);

            ToolUtils.setDataSets(lineData, p1_dataSets);

            ToolUtils.setDataSets(lineData, p2_dataSets);

            lineChart.setData(lineData);

            // invalidate forces a redraw with the new data.
            lineChart.invalidate ();
        }
    }
    /**
     * Hides the description and legend, puts x labels at the bottom in the axis colour, and turns
     * off the right axis so only the left y axis is labelled.
     */
    void setLineChartStyle() {
        lineChart.getDescription().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(getResources().getColor(R.color.chart_axis_color));
        lineChart.getAxisRight().setEnabled(false);
    }
}
