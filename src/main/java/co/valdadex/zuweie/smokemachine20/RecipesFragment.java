/*
 * Shows the stored recipes, lets the user filter them by title, pick one for the home screen, or
 * open one for editing. onCreateView wires up the list, the back button and the search box, then
 * calls loadRecipes. That method seeds the table with 50 blank recipes when it is empty, and fills
 * the shared recipes field, sometimes only after a confirmation dialog. SearchRecipe replaces or
 * refills that same field, and the inner ListAdapter reads it on every redraw, so each change to
 * recipes is followed by notifyDataSetChanged. The Config key last_recipe_count caps how many rows
 * both paths query.
 */
package co.valdadex.zuweie.smokemachine20;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.FragmentRunningManager;
import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.DaoSession;
import co.valdadex.zuweie.smokemachine20.model.Recipe;
import co.valdadex.zuweie.smokemachine20.model.RecipeDao;

import java.util.LinkedList;
import java.util.List;

public class RecipesFragment extends DlgStyleFragment {

    ListView lv_recipes;
    /**
     * Backing list for ListAdapter; it stays null until a load or a search fills it, and getCount
     * treats null as zero rows.
     */
    List<Recipe> recipes = null;

    Button back_bt;          // go back
    SearchView searchView; // search the recipe
    ListAdapter listAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.fragment_recipes, container, false);
        ListView recipes_list  = rootview.findViewById(R.id.recipes_list);
        this.listAdapter = new ListAdapter();
        recipes_list.setAdapter(listAdapter);
        recipes_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the adapter, so the chosen object matches what the row
                // showed after any filtering. Its index, not its database id, is stored in
                // MainActivity before this fragment closes and the home screen is shown.
                Recipe recipe = (Recipe)parent.getAdapter().getItem(position);
                MainActivity.user_chosen_recipe_index = recipe.getIndex();
                finish();
                frm.toDisplayFragment(HomeFragment.class, null, 0, false);
            }
        });

        // Asks for the first 10 recipes; loadRecipes applies the cap of 50 and may ask for
        // confirmation first.
        loadRecipes(10);
        back_bt = rootview.findViewById(R.id.back_btn);
        back_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchView = rootview.findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filters in place and then refreshes; returning false leaves the SearchView's own
                // submit handling in effect.
                SearchRecipe(query);
                listAdapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box restores the unfiltered list, so the user doesn't need to
                // submit an empty query.
                if (newText.isEmpty())
                    SearchRecipe("");
                return false;
            }
        });

        return rootview;
    }

    /**
     * Filters recipes by a case-insensitive substring of the title, within the first
     * last_recipe_count rows ordered by id. For example, key "RIB" matches the title "Smoked
     * ribs", and rows with a null title are skipped. An empty key on an existing list reloads all
     * of those rows unfiltered and returns early. On a null list, a fresh empty list is made and
     * then filtered like any other key.
     */
    public void SearchRecipe(String key){
        int recipe_count = Config.getInt("last_recipe_count");
        if (recipes == null) {
            recipes = new LinkedList<>();
        } else {
            if (key.isEmpty()){
                DaoSession daoSession = ((SmokerApp) getActivity().getApplication()).getDaosession();
                RecipeDao recipeDao = daoSession.getRecipeDao();
                recipes = recipeDao.queryBuilder().orderAsc(RecipeDao.Properties.Id).limit(recipe_count).list();
                listAdapter.notifyDataSetChanged();
                return;
            }
            // The same list object is reused, so clearing it empties the adapter's data until the
            // matches are added back.
            recipes.clear();
        }
        // A stored count of zero or less leaves the list empty after the clear.
        if (recipe_count > 0) {
            DaoSession daoSession = ((SmokerApp) getActivity().getApplication()).getDaosession();
            RecipeDao recipeDao = daoSession.getRecipeDao();
            List<Recipe> recipesforsearch = recipeDao.queryBuilder().orderAsc(RecipeDao.Properties.Id).limit(recipe_count).list();
            for (Recipe recipe : recipesforsearch) {
                if (recipe.getTitle() != null && recipe.getTitle().toLowerCase().contains(key.toLowerCase())) {
                    recipes.add(recipe);
                }
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Fills recipes with the first rows ordered by id, at most 50: size 10 gives a load_limit of
     * 10, and size 80 gives 50. A size of zero or less does nothing. When the stored
     * last_recipe_count differs from size, the user must confirm before loading. Pressing YES
     * saves the limit, so later calls with the same size load straight away.
     */
    public void loadRecipes(int size) {
        if (size > 0) {
            DaoSession daoSession = ((SmokerApp) getActivity().getApplication()).getDaosession();
            RecipeDao recipeDao = daoSession.getRecipeDao();
            long count = recipeDao.queryBuilder().count();
            final int load_limit;

            if (size < 50) // size < 50, then the load_limit is the size
                load_limit = size;
            else // the recipe item should not be over 50
                load_limit = 50;

            // An empty table is seeded first, so the query below has rows to return.
            if (count == 0) {
                createEmptyRecipes(50);
            }

            int last_recipe_count = Config.getInt("last_recipe_count");
            if (last_recipe_count != size) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Do you want to load\nthe Recipe Sequences Selection from the Smoker");
                // Copied into a final local so the dialog's listener can read it after this method
                // has returned.
                final int i = load_limit;
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This runs later, on the button press, so the list stays as it was until
                        // the user confirms; NO leaves both the list and the stored count
                        // untouched.
                        recipes = recipeDao.queryBuilder().orderAsc(RecipeDao.Properties.Id).limit(i).list();
                        Config.putInt("last_recipe_count", i);
                        listAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                recipes = recipeDao.queryBuilder().orderAsc(RecipeDao.Properties.Id).limit(load_limit).list();
                listAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Inserts blank recipes with ids 1 to size and a matching index, leaving title, content and
     * photo null. With size 50 that gives ids 1 to 50, shown as S01 to S50.
     */
    private void createEmptyRecipes(int size) {
        DaoSession daoSession = ((SmokerApp) getActivity().getApplication()).getDaosession();
        RecipeDao recipeDao = daoSession.getRecipeDao();

        for (int i = 1; i <= size; i++) {
            Recipe recipe = new Recipe((long)i, i, null, null, null);
            recipeDao.insert(recipe);
        }
    }

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return recipes != null ? recipes.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return recipes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.recipe_item, null);
                holder = new Holder();
                holder.edit = convertView.findViewById(R.id.ic_edit);
                holder.index = convertView.findViewById(R.id.index_label);
                holder.content = convertView.findViewById(R.id.recipe_desc);
                holder.title = convertView.findViewById(R.id.recipe_title);
                holder.preview = convertView.findViewById(R.id.recipe_preview);
                // Attached once per inflated row. The recipe id is read from the view's tag at
                // click time, so a recycled row edits whichever recipe it currently shows.
                holder.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long recipe_id = (long)v.getTag();
                        frm.toDisplayFragment(EditRecipeFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                            @Override
                            public void ondisplay(Fragment fragment, boolean newone) {
                                EditRecipeFragment erf = (EditRecipeFragment)fragment;
                                erf.setFragmentRunningManager(frm);
                                erf.setRecipeId(recipe_id);
                            }
                        });
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }
            // Runs for both new and recycled rows, so every field is overwritten, including the
            // edit tag and the image, and no previous recipe's data stays visible.
            Recipe recipe = (Recipe)getItem(position);
            holder.title.setText(recipe.getTitle());
            holder.content.setText(recipe.getContent());
            // Two-digit zero padding: index 3 becomes "S03" and index 12 becomes "S12".
            holder.index.setText(String.format("S%02d", recipe.getIndex()));
            holder.edit.setTag(recipe.getId());
            // A null or empty photo path falls back to the placeholder; otherwise the bitmap is
            // fetched through ToolUtils.localImageCache.
            if (recipe.getPhoto() == null || recipe.getPhoto().isEmpty()){
                holder.preview.setImageResource(R.mipmap.recipe_ic_photo);
            } else {
                Bitmap bitmap = ToolUtils.localImageCache(getContext(), recipe.getPhoto());
                holder.preview.setImageBitmap(bitmap);
            }
            return convertView;
        }

        class Holder {
            TextView    index;      // recipe index, not the db id
            TextView    title;      // Recipe Title
            TextView    content;    // Recipe Content
            ImageView   preview;    // Recipe Image
            ImageView   edit;       // Edit the recipe
        }
    }

}
