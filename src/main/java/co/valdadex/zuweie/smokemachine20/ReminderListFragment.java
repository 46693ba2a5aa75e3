/*
 * Lists stored reminders with the highest id first, offering a swipe-out DELETE action and buttons
 * to go back or ask for a new reminder. Taps on a row and on the new button open nothing here;
 * they post an ActivityEvent on the default EventBus for another component to handle. Deletion
 * takes two steps: the swipe action records the row in deleting_reminder and shows a confirmation
 * dialog, whose YES calls deleteReminder and whose NO clears the record. reloadReminders and
 * deleteReminder both re-query the whole table into reminderList, which the inner adapter reads on
 * each redraw.
 */
package co.valdadex.zuweie.smokemachine20;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.DaoSession;
import co.valdadex.zuweie.smokemachine20.model.Reminder;
import co.valdadex.zuweie.smokemachine20.model.ReminderDao;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ReminderListFragment extends DlgStyleFragment {
    SwipeMenuListView swipeMenuListView; // the reminder list
    Button back_btn;
    Button new_btn;

    List<Reminder> reminderList;
    AlertDialog deleteDlg;

    /**
     * Builds the single swipe action for every row: a DELETE item 90 dp wide, converted from dp to
     * pixels by ToolUtils.dip2px.
     */
    SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            SwipeMenuItem deleteitem = new SwipeMenuItem(getActivity());
            deleteitem.setWidth((int)ToolUtils.dip2px(getActivity(), 90));
            deleteitem.setTitle("DELETE");
            deleteitem.setTitleSize(18);
            deleteitem.setTitleColor(Color.WHITE);
            deleteitem.setBackground(R.color.colorDeleteBg);
            menu.addMenuItem(deleteitem);
        }
    };

    /**
     * Created when the field is initialised, before reminderList is loaded; getCount reports zero
     * rows until then.
     */
    ListAdapter listAdapter = new ListAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.fragment_reminder_list, container, false);
        swipeMenuListView = rootview.findViewById(R.id.reminder_list);
        swipeMenuListView.setMenuCreator(menuCreator);
        swipeMenuListView.setSwipeDirection(1);
        swipeMenuListView.setAdapter(listAdapter);
        swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Nothing is deleted yet; the reminder is only remembered until the user answers
                // the dialog.
                Reminder reminder = (Reminder) swipeMenuListView.getAdapter().getItem(position);
                deleting_reminder = reminder;
                showDeleteDlg(reminder.getTitle());
                return false;
            }
        });

        swipeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's Reminder object travels in the event as its payload.
                Object data = parent.getAdapter().getItem(position);

                EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_EDIT_REMINDER, data));
            }
        });

        back_btn = rootview.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        new_btn  = rootview.findViewById(R.id.new_btn);
        new_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // new reminder
                EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_NEW_REMINDER));
            }
        });


        // Loads the list once per view creation; reloadReminders is public so it can run again
        // after a reminder is added or edited elsewhere.
        reloadReminders();
        return rootview;
    }

    @Override
    public boolean onBackPressed() {
        return false; // do not handle the back event
    }

    public void reloadReminders() {
        DaoSession daoSession = ((SmokerApp) getActivity().getApplication()).getDaosession();
        ReminderDao reminderDao = daoSession.getReminderDao();
        // Descending id order puts the highest id at the top, for example ids 7, 5, 2.
        reminderList = reminderDao.queryBuilder().orderDesc(ReminderDao.Properties.Id).list();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Pending deletion set by the swipe action; null means nothing is waiting, and deleteReminder
     * then does nothing.
     */
    Reminder deleting_reminder = null;
    public void deleteReminder() {
        if (deleting_reminder != null) {
            DaoSession daoSession = ((SmokerApp)getActivity().getApplication()).getDaosession();
            ReminderDao reminderDao = daoSession.getReminderDao();
            reminderDao.delete(deleting_reminder);
            // Cleared right after the delete, so a second call cannot act on the same object
            // again.
            deleting_reminder = null;
            // Re-queries rather than removing the item from the list, which keeps the same
            // highest-id-first order as reloadReminders.
            reminderList = reminderDao.queryBuilder().orderDesc(ReminderDao.Properties.Id).list();
            listAdapter.notifyDataSetChanged();
        }
    }



    public void showDeleteDlg(final String title){
        // The title is quoted inside the message; a null title prints as "null".
        String delete_msg = String.format("Are you sure you want to delete the reminder \"%s\"", title);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(delete_msg);
        // Not cancelable, so the dialog can only close through YES or NO, and both resolve
        // deleting_reminder.
        builder.setCancelable(false);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteReminder();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleting_reminder = null;
                dialog.dismiss();
            }
        });

        builder.create().show();
    }


    class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reminderList == null ? 0 : reminderList.size();
        }

        @Override
        public Object getItem(int position) {
            return reminderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.reminder_item, null);
                holder = new Holder();
                holder.reminder_icon = convertView.findViewById(R.id.reminder_icon);
                holder.reminder_title = convertView.findViewById(R.id.reminder_title_tx);
                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }


            Reminder reminder = (Reminder)getItem(position);
            // types 0-2 are temperature reminders (cook, p1, p2), others are clock reminders
            if (reminder.getReminder_type() == Reminder.TYPE_COOK
                || reminder.getReminder_type() == Reminder.TYPE_P1
                || reminder.getReminder_type() == Reminder.TYPE_P2) {
                holder.reminder_icon.setImageResource(R.mipmap.jome_ic_thermometer);
            } else {
                holder.reminder_icon.setImageResource(R.mipmap.custom_time_reminder_ic_clock);
            }

            holder.reminder_title.setText(reminder.getTitle());

            return convertView;
        }

        class Holder{
            ImageView reminder_icon;
            TextView  reminder_title;
        }
    }

}
