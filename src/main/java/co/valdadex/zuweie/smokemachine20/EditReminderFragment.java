/*
 * Shows one stored reminder and lets the user edit its title, notes, and temperature set point or
 * time, or delete it. Each edit is written through daoSession's reminder DAO first, and then
 * update() redraws the views from the reminder. Title and notes are edited in inline AlertDialogs.
 * Temperature and time are edited by showing SetTempFragment or TimeInputFragment through frm and
 * taking the result in their OK listeners. setReminder must run before onCreateView, because the
 * view setup ends with update(), and update() reads the reminder; updateUi() refreshes only the
 * live probe reading.
 */
package co.valdadex.zuweie.smokemachine20;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.FragmentRunningManager;
import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.DaoSession;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.Reminder;
import co.valdadex.zuweie.smokemachine20.widget.Thermograph;

/**
 * Dialog-style editor; the reminder and daoSession are shared by every click listener and by both
 * refresh methods, so all edits act on the same instance.
 */
public class EditReminderFragment extends DlgStyleFragment {

    TextView page_title, reminder_title, temp_tx, time_tx, temp_unit_tx, act_temp_unit_tx, act_temp_tx, notes_tx, reminder_title_ed;
    TextView notes_ed, temp_ed, time_ed, temp_title_label;
    /**
     * Rebuilt on every click of the title or notes label; the OK handlers read the EditText held
     * in these fields, which is the one from the newest dialog.
     */
    View edit_title_dlg, edit_notes_dlg;
    EditText dlg_title_input, dlg_notes_input;
    View temp_cc, time_cc;
    Reminder reminder;


    int unit;

    Button back_btn, x_btn;


    DaoSession daoSession;


    /**
     * Must be called before the view is created: onCreateView ends with update(), which
     * dereferences reminder, and a null reminder or session would throw NullPointerException in
     * update() or in any listener.
     */
    public void setReminder(Reminder reminder, DaoSession daoSession) {
        this.reminder = reminder;
        this.daoSession = daoSession;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * Binds the views, attaches one listener per editable item plus back and delete, then calls
     * update() once so the views start filled from the reminder.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //加载fragment布局
        View rootview = inflater.inflate(R.layout.fragment_edit_reminder, container, false);

        //获取所有UI对象
        page_title = (TextView) rootview.findViewById(R.id.title);
        reminder_title = (TextView) rootview.findViewById(R.id.reminder_title);
        temp_title_label = (TextView) rootview.findViewById(R.id.temp_title_label);

        temp_tx = (TextView) rootview.findViewById(R.id.temp_tx);
        time_tx = (TextView) rootview.findViewById(R.id.time_tx);
        temp_unit_tx = (TextView) rootview.findViewById(R.id.temp_unit_tx);
        act_temp_unit_tx = (TextView) rootview.findViewById(R.id.act_temp_unit_tx);

        act_temp_tx = (TextView) rootview.findViewById(R.id.act_temp_tx);
        notes_tx = (TextView) rootview.findViewById(R.id.notes_tx);

        temp_cc = rootview.findViewById(R.id.temp_cc);
        time_cc = rootview.findViewById(R.id.time_cc);

        //对标题编辑项设置监听
        reminder_title_ed = (TextView) rootview.findViewById(R.id.edit_title_label);
        reminder_title_ed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Inflated with a null parent, because the dialog supplies its own container
                // through setView.
                edit_title_dlg = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_reminder_title, null);
                dlg_title_input = (EditText) edit_title_dlg.findViewById(R.id.title_input);
                dlg_title_input.setText(reminder.getTitle());
                builder.setView(edit_title_dlg);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String title = dlg_title_input.getText().toString();
                        // An empty title is rejected with a toast and nothing is saved; the dialog
                        // still closes, because AlertDialog buttons dismiss it by default.
                        if (!title.isEmpty()) {
                            reminder.setTitle(dlg_title_input.getText().toString());
                            // Persisted before update(), so the redrawn views match what is
                            // stored.
                            daoSession.getReminderDao().update(reminder);
                            update();
                        } else {

                            Toast.makeText(getContext(), "Title can`t be empty.", Toast.LENGTH_SHORT).show();

                        }

                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this cancel handler dismisses explicitly; the notes and delete
                        // cancel handlers are empty and rely on the AlertDialog's default
                        // dismissal.
                        dialog.dismiss();
                    }
                }).create().show();
            }
        });

        //对Notes编辑项设置监听
        notes_ed = (TextView) rootview.findViewById(R.id.edit_notes_lable);
        notes_ed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                edit_notes_dlg = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_reminder_notes, null);
                dlg_notes_input = (EditText) edit_notes_dlg.findViewById(R.id.notes_input);
                dlg_notes_input.setText(reminder.getNotes());

                builder.setView(edit_notes_dlg);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String notes = dlg_notes_input.getText().toString();
                                // Same rule as the title: empty notes are refused, so notes cannot
                                // be cleared through this dialog.
                                if(!notes.isEmpty()){
                                    reminder.setNotes(dlg_notes_input.getText().toString());
                                    daoSession.getReminderDao().update(reminder);
                                    update();
                                }else {
                                    Toast.makeText(getContext(),"Notes can`t be empty.", Toast.LENGTH_SHORT).show();
                                }

                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();

            }
        });

        //对温度编辑项设置监听
        temp_ed = (TextView) rootview.findViewById(R.id.edit_temp_label);
        temp_ed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Time reminders have no set point, so a click here does nothing for TYPE_TIME.
                if (reminder.getReminder_type() != Reminder.TYPE_TIME) {
                    // The callback configures the fragment on each display whatever newone is, so
                    // a reused SetTempFragment also gets its unit, mode, range and value reset
                    // from this reminder.
                    frm.toDisplayFragment(SetTempFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                        @Override
                        public void ondisplay(Fragment fragment, boolean newone) {
                            SetTempFragment st = (SetTempFragment) fragment;
                            // The unit is set first; isUnitF() is read later in this callback,
                            // when the stored value is converted.
                            st.setUnit(reminder.getTempunit());
                            int mode = 0;
                            String title = "";
                            if (reminder.getReminder_type() == Reminder.TYPE_COOK) {
                                mode = Thermograph.THEME_COOK_TEMP;
                                title = "Cook Set-Point Reminder";
                                int v = ReceiveData.getCurrentData().getProbeTemperature();
                                // The setters named with "f" take °F. The reading is in the
                                // device's unit, whatever the reminder's unit is.
                                st.setActualfTemp(ReceiveData.getCurrentData().getFTemperature(v));
                                // Only the cook reminder shows help; both probe branches turn it
                                // off.
                                st.setShowHelp(true);
                                // The allowed range depends on the chosen device: RECIPE_INDEX
                                // gives 41 to 212 °F, any other device 32 to 320 °F. The same
                                // choice is repeated in each probe branch.
                                if (Config.getInt("CHOSEN_device") == ChooseDeviceActivity.RECIPE_INDEX) {
                                    st.setMaxFtemp(212);
                                    st.setMinFtemp(41);
                                } else {
                                    st.setMaxFtemp(320);
                                    st.setMinFtemp(32);
                                }
                            } else if (reminder.getReminder_type() == Reminder.TYPE_P1) {
                                mode = Thermograph.THEME_PROBE1_TEMP;
                                title = "Probe 1 Set-Point Reminder";
                                int v = ReceiveData.getCurrentData().getProbeTemperatureA();
                                st.setActualfTemp(ReceiveData.getCurrentData().getFTemperature(v));
                                st.setShowHelp(false);

                                if (Config.getInt("CHOSEN_device") == ChooseDeviceActivity.RECIPE_INDEX) {
                                    st.setMaxFtemp(212);
                                    st.setMinFtemp(41);
                                } else {
                                    st.setMaxFtemp(320);
                                    st.setMinFtemp(32);
                                }

                            } else if (reminder.getReminder_type() == Reminder.TYPE_P2) {
                                mode = Thermograph.THEME_PROBE2_TEMP;
                                title = "Probe 2 Set-Point Reminder";
                                int v = ReceiveData.getCurrentData().getProbeTemperatureB();
                                st.setActualfTemp(ReceiveData.getCurrentData().getFTemperature(v));

                                st.setShowHelp(false);
                                if (Config.getInt("CHOSEN_device") == ChooseDeviceActivity.RECIPE_INDEX) {
                                    st.setMaxFtemp(212);
                                    st.setMinFtemp(41);
                                } else {
                                    st.setMaxFtemp(320);
                                    st.setMinFtemp(32);
                                }
                            }
                            st.setMode(mode);
                            st.setTitle(title);
                            // The stored set point is in the reminder's unit.
                            int v = reminder.getReminder_temp();
                            // Example: with a °C unit and a stored 100, temp_c2f(100) is what
                            // setTempfVal receives; an °F reminder passes its value unchanged.
                            if (!st.isUnitF()) {
                                v = ToolUtils.temp_c2f(v);
                            }
                            st.setTempfVal(v);

                            // The listeners are attached after all values are set, and each closes
                            // the editor with f.finish().
                            st.setFragmentRunningManager(frm)
                                    .setCancelListener(new CancelListener() {
                                        @Override
                                        public void onCancel(DlgStyleFragment f) {
                                            f.finish();
                                        }
                                    }).setOkListener(new OkListener() {
                                @Override
                                public void onOk(DlgStyleFragment f) {

                                    SetTempFragment st = (SetTempFragment) f;

                                    // The value comes back through getTempVal and is stored as is,
                                    // then saved before the views are redrawn.
                                    reminder.setTemp(st.getTempVal());
                                    daoSession.getReminderDao().save(reminder);

                                    update();

                                    f.finish();
                                }
                            });
                        }
                    });
                }
            }
        });

        //对时间编辑项设置监听
        time_ed = (TextView) rootview.findViewById(R.id.edit_time_label);
        time_ed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the temperature editor, this click is not gated by reminder type.
                frm.toDisplayFragment(TimeInputFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {

                        TimeInputFragment tf = (TimeInputFragment) fragment;
                        // reminder_time is a long count of minutes narrowed to int for the editor;
                        // update() shows it as hours:minutes, so 95 displays as 1:35.
                        tf.setMinute((int) reminder.getReminder_time());
                        tf.setFragmentRunningManager(frm)
                                .setOkListener(new OkListener() {
                                    @Override
                                    public void onOk(DlgStyleFragment f) {
                                        TimeInputFragment tf = (TimeInputFragment) f;
                                        // Widened back to long and saved before redrawing and
                                        // closing the editor.
                                        reminder.setTime((long) tf.getMinute());
                                        daoSession.getReminderDao().save(reminder);
                                        update();
                                        f.finish();
                                    }
                                })
                                .setCancelListener(new CancelListener() {
                                    @Override
                                    public void onCancel(DlgStyleFragment f) {
                                        f.finish();
                                    }
                                });


                    }
                });
            }
        });

        //功能按钮监听
        back_btn = (Button) rootview.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only reports cancel; there is nothing left to save, because every edit was
                // already persisted when it was made.
                notifyCancel();
            }
        });
        x_btn = (Button) rootview.findViewById(R.id.x_btn);
        x_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The confirmation quotes the current title.
                builder.setMessage(String.format("Are you sure want to delete the reminder \"%s\"", reminder.getTitle()));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Deleted through the session, then this fragment closes without
                        // redrawing, because its reminder no longer exists in storage.
                        daoSession.delete(reminder);
                        finish();

                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
            }
        });



        // First fill of the views from the reminder set through setReminder.
        update();

        return rootview;
    }

    /**
     * Refreshes only the live reading line and leaves the title, notes and set point as update()
     * drew them.
     */
    @Override
    public void updateUi() {

        // For TYPE_TIME none of the branches match, so 0 goes through the unit conversion.
        int temp = 0;

        if ( reminder.getReminder_type() == Reminder.TYPE_P1)
            temp = ReceiveData.getCurrentData().getProbeTemperatureA();
        else if ( reminder.getReminder_type() == Reminder.TYPE_P2)
            temp = ReceiveData.getCurrentData().getProbeTemperatureB();
        else if(reminder.getReminder_type() == Reminder.TYPE_COOK)
            temp = ReceiveData.getCurrentData().getProbeTemperature();

        // The reading is converted to the reminder's unit, as update() does.
        temp = reminder.getTempunit() == Reminder.UNIT_C ? ReceiveData.getCurrentData().getCTemperature(temp) : ReceiveData.getCurrentData().getFTemperature(temp);
        act_temp_tx.setText(String.valueOf(temp));
        // Logs the converted value on every refresh.
        Log.d("EditReminder ",""+temp);

    }

    public void update() {
        // Non-time reminders show the temperature block and hide the time block; time reminders do
        // the reverse.
        if (reminder.getReminder_type() != Reminder.TYPE_TIME) {
            page_title.setText("Custom Smoker Temperature Reminder");
            temp_cc.setVisibility(View.VISIBLE);
            time_cc.setVisibility(View.GONE);
            // The set point is shown as stored, in the reminder's own unit, with no conversion.
            temp_tx.setText(String.valueOf(reminder.getReminder_temp()));
        } else {
            page_title.setText("Custom Smoker Time Reminder");
            temp_cc.setVisibility(View.GONE);
            time_cc.setVisibility(View.VISIBLE);
            // Minutes split into hours and zero-padded minutes: 125 gives 125 / 60 = 2 and 125 %
            // 60 = 5, shown as "2:05".
            time_tx.setText(String.format("%d:%02d", reminder.getReminder_time() / 60, reminder.getReminder_time() % 60));
        }


        reminder_title.setText(reminder.getTitle());


        notes_tx.setText(reminder.getNotes());

        int act_temp;
        // Any type other than cook or P1, including TYPE_TIME, reads probe B here.
        if (reminder.getReminder_type() == Reminder.TYPE_COOK) {

            act_temp = ReceiveData.getCurrentData().getProbeTemperature();

        } else
        if (reminder.getReminder_type() == Reminder.TYPE_P1) {
            act_temp = ReceiveData.getCurrentData().getProbeTemperatureA();
        } else
            act_temp = ReceiveData.getCurrentData().getProbeTemperatureB();


        // Both unit labels follow the reminder's unit, and the reading is converted into the same
        // unit so it can be compared with the set point above.
        if (reminder.getTempunit() == Reminder.UNIT_C) {
            temp_unit_tx.setText(R.string.temp_unit_c);
            act_temp_unit_tx.setText(R.string.temp_unit_c);
            act_temp = ReceiveData.getCurrentData().getCTemperature(act_temp);
        } else {
            temp_unit_tx.setText(R.string.temp_unit_f);
            act_temp_unit_tx.setText(R.string.temp_unit_f);
            act_temp = ReceiveData.getCurrentData().getFTemperature(act_temp);
        }


        act_temp_tx.setText(String.valueOf(act_temp));
    }


}
