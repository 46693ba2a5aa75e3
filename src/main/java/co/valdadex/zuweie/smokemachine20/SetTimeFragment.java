/*
 * Lets the user pick a cook or smoke duration on a CircleSeekbar, where a position is a fraction
 * diff of a 0–580 minute range. Each seek or step click turns diff into minutes and shows it as
 * HH:MM. The preset settingMinutes is turned back into a fraction once the view is built. Set and
 * Back forward to notifyOk and notifyCancel, after which the caller reads getSettingMinute from
 * the seekbar's current position.
 */
package co.valdadex.zuweie.smokemachine20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.widget.CircleSeekbar;

public class SetTimeFragment extends DlgStyleFragment implements CircleSeekbar.SeekingListener,
        CircleSeekbar.UpClickListener,CircleSeekbar.DownClickListener {
    CircleSeekbar timeseeker;
    TextView time_tx;
    TextView title_tx;
    Button set;
    Button back;
    ImageView ic_mode;

    //view params;
    boolean enable = true;

    /**
     * The range is in minutes. With min 0, max 580 caps the display at "09:40".
     */
    int max = 580;
    int min = 0;
    int mode = CircleSeekbar.MODE_COOK;
    int settingMinutes = 10 * 60;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setTimeMode(int mode) {
        this.mode = mode;
    }

    public void setSettingMinutes(int minutes) {
        this.settingMinutes = minutes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_settime, container, false);

        timeseeker = (CircleSeekbar) rootview.findViewById(R.id.time_seekbar);
        timeseeker.setMax(max);
        timeseeker.setMin(min);
        timeseeker.setScalelinenumber(40);
        timeseeker.setScaleTxDist(4);
        // This fraction changes with each up or down click. Over 580 minutes, 0.0084 is about 4.9
        // minutes.
        timeseeker.setDiffStep(0.0084f);

        timeseeker.setSeekingListener(this);
        timeseeker.setUpClickListener(this);
        timeseeker.setDownClickListener(this);
        timeseeker.setMode(mode);
        // This runs about 100 ms later, after onCreateView has returned. For example, 290 preset
        // minutes give diff 290 / 580 = 0.5.
        timeseeker.postDelayed(new Runnable() {
            @Override
            public void run() {
                float diff = (float) (settingMinutes) / (max);
                timeseeker.setDiff(diff);
            }
        }, 100);

        timeseeker.setEnabled(enable);


        title_tx = (TextView) rootview.findViewById(R.id.title);
        if (mode == CircleSeekbar.MODE_COOK) {
            title_tx.setText("Set Cook Time");
        } else {
            title_tx.setText("Set Smoke Time");
        }


        time_tx = (TextView) rootview.findViewById(R.id.time_tx);
        // The first text comes straight from settingMinutes, so 600 shows "10:00" before any seek
        // happens.
        time_tx.setText(String.format("%02d:%02d", settingMinutes / 60, settingMinutes % 60));
        ic_mode = (ImageView) rootview.findViewById(R.id.ic_mode);
        // The title above treats every non-cook mode as smoke, but the icon changes only for the
        // two named modes.
        if (mode == CircleSeekbar.MODE_COOK) {
            ic_mode.setImageResource(R.mipmap.set_cook_time_ic_cook);
        } else if (mode == CircleSeekbar.MODE_SMOKER) {
            ic_mode.setImageResource(R.mipmap.ic_ashtray);
        }

        set = (Button) rootview.findViewById(R.id.set_btn);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyOk();
            }
        });

        back = (Button) rootview.findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });

        return rootview;
    }


    @Override
    public void OnSeeking(float diff) {
        // Minutes are (max - min) * diff, truncated. A diff above 1 is capped at max. For example,
        // diff 0.5 gives 290, which shows as "04:50".
        int mins = (int) ((max - min) * diff);
        if (mins > max) {
            mins = max;
        }
        int hour = mins / 60;
        mins = mins % 60;
        String ttx = String.format("%02d:%02d", hour, mins);
        time_tx.setText(ttx);
    }

    /**
     * The up and down clicks format the new fraction exactly as a seek does.
     */
    @Override
    public void OnUpClick(float diff) {
        int mins = (int) ((max - min) * diff);
        if (mins > max) {
            mins = max;
        }
        int hour = mins / 60;
        mins = mins % 60;
        String ttx = String.format("%02d:%02d", hour, mins);
        time_tx.setText(ttx);
    }

    @Override
    public void OnDownClick(float diff) {
        int mins = (int) ((max - min) * diff);
        if (mins > max) {
            mins = max;
        }
        int hour = mins / 60;
        mins = mins % 60;
        String ttx = String.format("%02d:%02d", hour, mins);
        time_tx.setText(ttx);
    }

    public int getSettingMinute() {
        // This reads the seekbar's position, not settingMinutes. It does not apply the cap used
        // for the display.
        int minute = (int) ((max - min) * timeseeker.getDiff());
        return minute;
    }
}
