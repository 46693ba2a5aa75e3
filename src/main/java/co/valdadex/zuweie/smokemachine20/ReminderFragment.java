/*
 * Lets the user pick one of four reminder kinds by tapping an icon, enter a name and a note, and
 * then hands itself to the ok or cancel listener. The selected kind lives in
 * current_selected_reminder, which indexes ic_reminders, and updateSelectedUi redraws the
 * highlight from it. Callers read the result through the three getters, which depend on the views
 * created in onCreateView.
 */
package co.valdadex.zuweie.smokemachine20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import co.valdadex.zuweie.smokemachine20.model.Reminder;

public class ReminderFragment extends DlgStyleFragment {
    Reminder reminder;
    /**
     * The position of each icon is the value getReminderType returns: 0 for cook, 1 for p1, 2 for
     * p2 and 3 for clock.
     */
    ImageView[] ic_reminders = new ImageView[4];
    /**
     * Starts at 0, so the first icon is highlighted and reported when the user picks nothing.
     */
    int current_selected_reminder = 0;
    EditText  name_input;   // use to input the reminder
    EditText  note_input;   // use to input the reminder
    Button    ok;
    Button    cancel;
    Button    back;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.fragment_reminder, container, false);

        ic_reminders[0] = rootview.findViewById(R.id.ic_reminder_cook);
        ic_reminders[1] = rootview.findViewById(R.id.ic_reminder_p1);
        ic_reminders[2] = rootview.findViewById(R.id.ic_reminder_p2);
        ic_reminders[3] = rootview.findViewById(R.id.ic_reminder_clock);

        ic_reminders[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_selected_reminder = 0;
                updateSelectedUi();
            }
        });

        ic_reminders[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_selected_reminder = 1;
                updateSelectedUi();
            }
        });

        ic_reminders[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_selected_reminder = 2;
                updateSelectedUi();
            }
        });

        ic_reminders[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_selected_reminder = 3;
                updateSelectedUi();
            }
        });

        ok = rootview.findViewById(R.id.reminder_ok_btn);
        cancel = rootview.findViewById(R.id.reminder_cancel_btn);
        back   = rootview.findViewById(R.id.back_btn);

        name_input = rootview.findViewById(R.id.name_input);
        note_input = rootview.findViewById(R.id.reminder_input);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives this fragment and can query the type, title and notes
                // through the getters.
                okListener.onOk(ReminderFragment.this);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onCancel(ReminderFragment.this);
            }
        });

        back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The back button takes the same cancel path as the cancel button.
                cancelListener.onCancel(ReminderFragment.this);
            }
        });


        // Applies the default highlight before the view is shown.
        updateSelectedUi();
        return rootview;
    }

    public int getReminderType() {
        return current_selected_reminder;
    }

    /**
     * Reads the text field directly, so it only works after onCreateView has set name_input; no
     * trimming is applied.
     */
    public String getReminderTitle() {
        return name_input.getText().toString();
    }

    public String getReminderNotes() {
        return note_input.getText().toString();
    }

    /**
     * Clears every icon's background first, so exactly one icon, the one at
     * current_selected_reminder, carries the selected background.
     */
    private void updateSelectedUi() {
        for (int i = 0; i < ic_reminders.length; i++) {
            ic_reminders[i].setBackground(null);
        }
        ic_reminders[current_selected_reminder].setBackgroundResource(R.drawable.reminder_selected_bg);
    }
}
