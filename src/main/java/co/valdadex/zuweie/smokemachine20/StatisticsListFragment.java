/*
 * Lists saved cooking records from the app's database session, with the newest first by id. A left
 * swipe reveals a DELETE item that removes the record and reloads the list. Tapping a row opens
 * StatisticsDetailFragment with the chosen record. The search view filters by a substring of the
 * name when a query is submitted, and clearing the text restores the full list. mstatistics is
 * shared by the loaders and the adapter. Each loader replaces the list and then calls
 * notifyDataSetChanged.
 */
package co.valdadex.zuweie.smokemachine20;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.ctrl.FragmentRunningManager;
import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.DaoSession;
import co.valdadex.zuweie.smokemachine20.model.Statistics;
import co.valdadex.zuweie.smokemachine20.model.StatisticsDao;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.List;

public class StatisticsListFragment extends DlgStyleFragment{

    Button back_btn;
    SearchView searchView;
    SwipeMenuListView listView;
    List<Statistics> mstatistics;
    /**
     * Each row gets one DELETE item, 90 dp wide after conversion to pixels, with white 18-size
     * title text.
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
     * The adapter reads mstatistics on every call, so replacing that field and notifying the
     * adapter is enough to refresh the rows.
     */
    ListAdapter listAdapter = new ListAdapter();
    /**
     * Kept in a field so the display callback uses the row picked at click time; the detail screen
     * reads this record when it builds its view.
     */
    Statistics checking_statc;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate (R.layout.fragment_statistics_list, container, false);

        listView = (SwipeMenuListView) root.findViewById(R.id.statistics_list);
        listView.setMenuCreator(menuCreator);
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        listView.setAdapter(listAdapter);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // index is not consulted because each row has only the delete item. The position
                // maps into mstatistics through the adapter.
                Statistics statc = (Statistics) listView.getAdapter().getItem(position);

                DaoSession daoSession = ((SmokerApp)getActivity().getApplication()).getDaosession();
                StatisticsDao reminderDao = daoSession.getStatisticsDao();
                reminderDao.delete(statc);

                // Reloading from the database drops the deleted row. This also replaces any search
                // result with the full list.
                loadStatistics();
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                checking_statc = (Statistics) parent.getAdapter().getItem(position);
                frm.toDisplayFragment(StatisticsDetailFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {

                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        StatisticsDetailFragment sdf = (StatisticsDetailFragment) fragment;
                        sdf.setStatistic(checking_statc);
                        sdf.setFragmentRunningManager(frm);
                    }
                });
            }
        });

        back_btn = (Button) root.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // The list is filled once when the view is built, before the search listeners are set.
        loadStatistics();

        searchView = (SearchView) root.findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit shows everything and any other text filters the list. Returning
                // false leaves SearchView's default submit handling in place.
                if (query.isEmpty()) {
                    loadStatistics();
                }else {
                    queryStatisticsByName(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only clearing the field reloads the list, so typing alone does not filter until
                // the query is submitted.
                if (newText.isEmpty()) {
                    loadStatistics();
                    return true;
                }else {
                    return false;
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView run its default close behaviour.
                return false;
            }
        });
        return root;
    }

    void loadStatistics() {

        DaoSession daoSession = ((SmokerApp)getActivity().getApplication()).getDaosession();
        StatisticsDao stacDao = daoSession.getStatisticsDao();
        // Ordering by descending Id puts the records with the highest ids first.
        mstatistics = stacDao.queryBuilder().orderDesc(StatisticsDao.Properties.Id).list();
        listAdapter.notifyDataSetChanged();
    }

    void queryStatisticsByName (String name) {
        DaoSession daoSession = ((SmokerApp) getActivity().getApplication()).getDaosession();
        StatisticsDao stacDao = daoSession.getStatisticsDao();
        // The text is wrapped in % on both sides, so it matches anywhere in the name; for example,
        // "rib" matches "Beef ribs". No ordering is applied to this result.
        mstatistics = stacDao.queryBuilder().where(StatisticsDao.Properties.Name.like("%"+ name +"%")).list();
        listAdapter.notifyDataSetChanged();
    }
    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero rows until the first load has set the list.
            return mstatistics != null ? mstatistics.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mstatistics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated and its two TextViews are cached in a Holder stored as the
            // view's tag. A recycled row reuses that holder, so findViewById runs only once per
            // row view.
            Statistics statistic = (Statistics) getItem(position);
            Holder holder;
            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.statistics_item, null);
                holder = new Holder();
                convertView.setTag(holder);

                holder.title = (TextView) convertView.findViewById(R.id.stac_title_tx);
                holder.subtitle = (TextView) convertView.findViewById(R.id.stac_sub_title_tx);
            }else {

                holder = (Holder) convertView.getTag();
            }

            holder.title.setText(statistic.getName());
            holder.subtitle.setText(statistic.getNotes());
            return convertView;
        }

        class Holder {
            TextView title;
            TextView subtitle;
        }
    }
}
