/*
 * Shows the system menu as a dialog-styled list. The constructor fills menuitem with a fixed set
 * of ItemInfo entries, and an anonymous BaseAdapter renders them through a reused Holder per row.
 * Tapping a plain entry posts an ActivityEvent carrying its message number and closes the
 * fragment. Tapping the units entry only expands or collapses its Celsius/Fahrenheit row. Tapping
 * one of those labels sends the unit to DeviceModule and writes it into ReceiveData at once.
 */
package co.valdadex.zuweie.smokemachine20;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.ctrl.DeviceModule;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MenuFragment extends DlgStyleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootview = inflater.inflate(R.layout.fragment_menu, container, false);
        menulist = (ListView) rootview.findViewById(R.id.system_menu_list);
        menulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem returns the ItemInfo at the same position in menuitem, so
                // list order equals the insertion order in initMenuData.
                ItemInfo info = (ItemInfo) parent.getAdapter().getItem(position);
                // Only entries with has_sub (the units entry) toggle open_sub;
                // notifyDataSetChanged makes getView redraw the row with the sub row and arrow
                // swapped.
                if(info.has_sub){
                    // 如果是子项目
                    info.open_sub = !info.open_sub;
                    listviewAdapter.notifyDataSetChanged();
                }else{
                    // 不带子项目的，电功就有效果。
                    EventBus.getDefault().post(new ActivityEvent(info.msg));
                    // The fragment closes right after posting, so the event's receiver handles
                    // navigation.
                    finish();
                }
            }
        });
        menulist.setClickable(true);
        // listviewAdapter is initialized at declaration, so it already exists when the list is
        // bound here.
        menulist.setAdapter(listviewAdapter);

        back_btn = (Button) rootview.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });
        return rootview;
    }

    private void initMenuData(){
        // Entries with sub-items pack "title|first|second" into one string for split_sub. Here
        // that gives "Units:" plus the ℃ and ℉ labels, and msg -1 because such entries toggle
        // instead of posting.
        menuitem.add(new ItemInfo("Units:|\u2103|\u2109", true, false, -1));
        menuitem.add(new ItemInfo("Custom Reminders", false, false, BaseEvent.MSG_REMINDER_LIST));
        menuitem.add(new ItemInfo("Custom Recipe Sequences", false, false, BaseEvent.MSG_RECIPE_SEQUENCES));
        menuitem.add(new ItemInfo("Current Statistics", false, false, BaseEvent.MSG_CURR_STATISTICS));
        menuitem.add(new ItemInfo("Saved Statistics", false, false, BaseEvent.MSG_STATISTICS_LIST));
        menuitem.add(new ItemInfo("Recipes", false, false, BaseEvent.MSG_WEB_RECIPES));
        menuitem.add(new ItemInfo("Support", false, false, BaseEvent.MSG_WEB_SUPPORT));
        menuitem.add(new ItemInfo("Register your smoker", false, false, BaseEvent.MSG_WEB_REGIST));
        menuitem.add(new ItemInfo("Manuals", false, false, BaseEvent.MSG_WEB_MANUALS));
    }

    /**
     * Splits on a literal pipe, escaped because "|" is regex alternation. A string without a pipe
     * comes back whole; otherwise the first three parts are returned, so the text needs at least
     * two pipes.
     */
    private String[] split_sub(final String item_tx){
        String[] items = item_tx.split("\\|");
        if(items.length == 1){
            return new String[]{item_tx};
        }else{
            return new String[]{items[0], items[1], items[2]};
        }
    }


    // 以下部分为所拥有的数据结构

    class ItemInfo{
        /**
         * One menu row: title text, whether it expands, its current expanded state, and the
         * message number posted when tapped.
         */
        public ItemInfo(final String tx, boolean has, boolean open, int msg){
            this.item_tx = tx;
            this.has_sub = has;
            this.open_sub = open;
            this.msg = msg;
        }

        int msg;        // 对应于项的消息号，要发送出去的
        String item_tx; // 每一项的标题名称
        boolean has_sub; // 表示每一项是否有子项目
        boolean open_sub; // 表示子项目是否打开
        boolean flag;
    }

    /**
     * Built once per fragment instance in the constructor, so expanded states last as long as the
     * instance does.
     */
    List<ItemInfo> menuitem = new LinkedList<ItemInfo>();
    ListView menulist;
    Button back_btn;

    /**
     * initMenuData runs here rather than in onCreateView, so recreating the view does not add the
     * nine entries again.
     */
    public MenuFragment(){
        // 初使化 menuitem的数据
        initMenuData();
    }
    private BaseAdapter listviewAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return menuitem.size();
        }

        @Override
        public Object getItem(int position) {
            return menuitem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Follows the view-holder pattern: a new row view gets its children and unit click
            // handlers once, and recycled views reuse them through the tag.
            final Holder holder;
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.menu_item_view, null);
                holder = new Holder();
                holder.item_title = (TextView) convertView.findViewById(R.id.item_tx);
                holder.sub_item_c = convertView.findViewById(R.id.sub_item_c);
                holder.temp_c_tx = (TextView) convertView.findViewById(R.id.temp_c_tx);
                holder.temp_f_tx = (TextView) convertView.findViewById(R.id.temp_f_tx);
                holder.open_view = (ImageView)convertView.findViewById(R.id.open);
                // The listeners capture the holder of the view they were created for; since
                // holders travel with their view, recycled rows keep correct handlers.
                final Holder itemHolder = holder;
                holder.temp_c_tx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The highlight changes immediately on tap, before any device data
                        // arrives.
                        itemHolder.temp_c_tx.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        itemHolder.temp_f_tx.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        itemHolder.temp_c_tx.setTextColor(getActivity().getResources().getColor(R.color.menu_temp_selected));
                        itemHolder.temp_f_tx.setTextColor(getActivity().getResources().getColor(R.color.menu_temp_nor));

                        // 发送消息
                        DeviceModule.getInc();
                        // The Celsius label sends 1 and the Fahrenheit label sends 0 (at 452). The
                        // same byte goes into ReceiveData so that isUnitF reflects the choice
                        // right away.
                        DeviceModule.setTemperatureUnit((byte)1);
                        ReceiveData.getCurrentData().setTemperatureUnit((byte)1);
                    }
                });

                holder.temp_f_tx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemHolder.temp_c_tx.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        itemHolder.temp_f_tx.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        itemHolder.temp_c_tx.setTextColor(getActivity().getResources().getColor(R.color.menu_temp_nor));
                        itemHolder.temp_f_tx.setTextColor(getActivity().getResources().getColor(R.color.menu_temp_selected));

                        // 发送消息
                        DeviceModule.getInc();
                        DeviceModule.setTemperatureUnit((byte)0);
                        ReceiveData.getCurrentData().setTemperatureUnit((byte)0);
                    }
                });
                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }

            ItemInfo itemInfo = (ItemInfo) getItem(position);
            if(itemInfo.has_sub){
                String[] items_tx = split_sub(itemInfo.item_tx);
                // Indexes 1 and 2 exist because split_sub returns three parts for any text
                // containing a pipe.
                holder.temp_c_tx.setText(items_tx[1]);
                holder.temp_f_tx.setText(items_tx[2]);
                // Bold and color are reapplied on every bind from ReceiveData, because a recycled
                // view may still show the other unit as selected.
                if(ReceiveData.getCurrentData().isUnitF()){
                    holder.temp_c_tx.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.temp_f_tx.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.temp_c_tx.setTextColor(getActivity().getResources().getColor(R.color.menu_temp_nor));
                    holder.temp_f_tx.setTextColor(getActivity().getResources().getColor(R.color.menu_temp_selected));
                }else{
                    holder.temp_c_tx.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.temp_f_tx.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.temp_c_tx.setTextColor(getActivity().getResources().getColor(R.color.menu_temp_selected));
                    holder.temp_f_tx.setTextColor(getActivity().getResources().getColor(R.color.menu_temp_nor));
                }

                holder.item_title.setText(items_tx[0]);

                // The arrow points down while the sub row is open and right while it is closed.
                if(itemInfo.open_sub){
                    holder.sub_item_c.setVisibility(View.VISIBLE);
                    // 如果是open = true 箭头变向下。
                    holder.open_view.setImageResource(R.mipmap.arrow_down);
                }else{
                    holder.sub_item_c.setVisibility(View.GONE);
                    // 如果是open = false， 箭头变向右。
                    holder.open_view.setImageResource(R.mipmap.arrow_right);
                }
            }else{
                // The sub row is hidden explicitly for plain entries, since a recycled view may
                // come from the units row with it visible.
                holder.sub_item_c.setVisibility(View.GONE);
                holder.item_title.setText(itemInfo.item_tx);
            }
            return convertView;
        }
    };

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    class Holder{
        TextView item_title;
        View sub_item_c;
        TextView temp_c_tx, temp_f_tx;
        ImageView open_view;
    }
}
