/*
 * Saves the current session's statistics under a title and notes from the user, then opens the
 * statistics list. On save it posts MSG_TURNOFF_SAMPLING and takes SmokerService's current
 * Statistics. If that object exists and is not empty, it stores the object returned by toCopy
 * together with live probe readings and the timer and probe settings kept in Config. Sampling is
 * turned back on afterwards in both branches, and a missing or empty session only shows a toast.
 */
package co.valdadex.zuweie.smokemachine20;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.FragmentRunningManager;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.DaoSession;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.ServiceEvent;
import co.valdadex.zuweie.smokemachine20.model.Statistics;

import org.greenrobot.eventbus.EventBus;

public class SaveStatisticsFragment extends DlgStyleFragment {

    // components
    Button save_btn;
    Button back_btn;
    EditText title_input;
    EditText notes_input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_save_statistics, container, false);
        save_btn = root.findViewById(R.id.save_btn);
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted before the statistics are read, with the matching turn-on event at the
                // end of the handler, so both the save branch and the toast branch end by
                // requesting sampling again.
                EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_TURNOFF_SAMPLING));
                Statistics curr_stat = SmokerService.getCurrentStatistics();
                if (curr_stat != null && !curr_stat.isEmpty()) {
                    String title = title_input.getText().toString();
                    String notes = notes_input.getText().toString();
                    // The extra fields below are set on the object returned by toCopy, not on the
                    // one returned by SmokerService.
                    Statistics stat = curr_stat.toCopy();
                    DaoSession daoSession = ((SmokerApp)getActivity().getApplication()).getDaosession();
                    ReceiveData receiveData = ReceiveData.getCurrentData();

                    stat.setName(title);
                    stat.setNotes(notes);
                    // The actual probe temperature and its unit come from
                    // ReceiveData.getCurrentData at the moment of saving.
                    stat.setActtemp(receiveData.getProbeTemperature());
                    stat.setTempunit(receiveData.getTemperatureUnit());

                    // Stored as total minutes: 2 hours 30 minutes gives 60 * 2 + 30 = 150.
                    int smoker_minute = 60 * Config.getInt("smoker_setting_timer_hour")
                            + Config.getInt("smoker_setting_timer_minute");
                    stat.setSetsmokertime(smoker_minute);

                    int oven_minute = 60 * Config.getInt("oven_setting_timer_hour")
                            + Config.getInt("oven_setting_timer_minute");
                    stat.setSetcooktime(oven_minute);

                    stat.setSetp1temp(Config.getInt("p1_setting_temp"));
                    stat.setSetp2temp(Config.getInt("p2_setting_temp"));

                    // Inserted before navigating, so the list shown next already contains the new
                    // row.
                    daoSession.getStatisticsDao().insert(stat);
                    frm.toDisplayFragment(StatisticsListFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                        @Override
                        public void ondisplay(Fragment fragment, boolean newone) {
                            StatisticsListFragment slf = (StatisticsListFragment)fragment;
                            slf.setFragmentRunningManager(frm);
                        }
                    }, 2);

                } else {
                    Toast.makeText(getActivity(), "No Statistics to Save", Toast.LENGTH_SHORT).show();
                }
                EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_TURNON_SAMPLING));
            }
        });

        back_btn = root.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The save handler reads these fields only when it is clicked, and by then they are set
        // here.
        title_input = root.findViewById(R.id.title_input);
        notes_input = root.findViewById(R.id.notes_input);

        return root;
    }
}
