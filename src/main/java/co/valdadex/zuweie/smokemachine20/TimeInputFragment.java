/*
 * Lets the user pick a duration as hours and minutes and hands it back as a total minute count.
 * The label is filled from the minute field when the view is built, so setMinute must be called
 * before onCreateView for a preset value to show. Tapping the label opens a 24-hour time picker
 * dialog, and the chosen time is written back to the label as text. The set button parses that
 * text into minutes and then calls the base class's notifyOk, while the back button calls
 * notifyCancel.
 */
package co.valdadex.zuweie.smokemachine20;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class TimeInputFragment extends DlgStyleFragment {

    TextView time_tx;
    TimePicker timePicker;
    Button set_btn;
    Button back_btn;

    /**
     * Total minutes, read through getMinute after set is pressed. It stays 0 until setMinute or a
     * valid set, and 0 shows as "0:00".
     */
    Integer minute = 0;

    public TimeInputFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_time_input, container, false);

        time_tx = (TextView) rootview.findViewById(R.id.time_tx);
        // Needs time_tx assigned on the line above, since setTimetx writes straight into it.
        setTimetx();
        time_tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_timepicker, null);
                timePicker = (TimePicker) view.findViewById(R.id.timepicker);
                timePicker.setIs24HourView(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(view);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: a picker at 13:30 gives 13 * 60 + 30 = 810, shown as "13:30".
                        // The minute field is not touched until set is pressed.
                        int hour = timePicker.getCurrentHour();
                        int minu = timePicker.getCurrentMinute();
                        time_tx.setText(getStringFromMinutes(hour * 60 + minu));
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                (builder.create()).show();
            }
        });
        set_btn = (Button) rootview.findViewById(R.id.set_btn);
        back_btn = (Button) rootview.findViewById(R.id.back_btn);

        set_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String time = time_tx.getText().toString();
                // On bad text the stored minute keeps its old value and the label is reset to a
                // parseable "00:00".
                if (isTimeFormat(time)) {
                    minute = getMinutesFromString(time);
                    notifyOk();
                } else {
                    time_tx.setText("00:00");
                    Toast.makeText(getContext(), "Invalid Time format text", Toast.LENGTH_LONG).show();
                }
            }
        });
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });

        return rootview;
    }


    public void setMinute(int min) {
        minute = min;
    }

    public int getMinute() {
        return minute;
    }

    public void setTimetx() {
        // Example: minute 125 gives "2:05". Hours are not zero-padded here, unlike
        // getStringFromMinutes, but both forms pass isTimeFormat.
        String tx = String.format("%d:%02d", minute / 60, minute % 60);
        time_tx.setText(tx);
    }

    public boolean isTimeFormat(String timeformat) {
        // Accepts one or two digits on each side of the colon, so text such as "9:75" passes and
        // is parsed as 9 * 60 + 75 = 615 minutes.
        return timeformat.matches("^\\d{1,2}:\\d{1,2}");
    }

    public int getMinutesFromString(String time) {
        String[] times = time.split(":");
        int minutes = 0;
        // Example: "02:05" splits into "02" and "05", giving 2 * 60 + 5 = 125. The set button
        // checks isTimeFormat first, so both parts exist and are numeric.
        minutes = Integer.valueOf(times[0]) * 60;
        minutes += Integer.valueOf(times[1]);
        return minutes;
    }

    public String getStringFromMinutes(int minutes) {
        int hour = minutes / 60;
        int minu = minutes % 60;
        return String.format("%02d:%02d", hour, minu);
    }
}
