/*
 * Opens the menu's rows from the home screen and checks where each one leads. Web rows load a page
 * in WebActivity. The manual row leaves the app with a PDF view intent. The recipe row opens the
 * recipe list only when CHOSEN_device is RECIPE_INDEX. Recipe tests use RecipeDao to check what
 * saving, searching and loading write and what the list shows.
 */
package co.valdadex.zuweie.smokemachine20;

import static co.valdadex.zuweie.smokemachine20.AppHost.menu;
import static co.valdadex.zuweie.smokemachine20.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.model.Recipe;
import co.valdadex.zuweie.smokemachine20.model.RecipeDao;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

/**
 * The menu's pages: the web pages, the manual, and the custom recipe sequences.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

    Phone phone;
    MainActivity main;

    @Before
    public void setUp() {
        phone = AppHost.boot();
        main = AppHost.home(phone);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * Opens a menu row and reads the address the WebActivity's web view last loaded. It then goes
     * back, so the next row starts from the home screen.
     */
    String page(int row) {
        menu(phone, row);
        WebActivity web = (WebActivity) phone.top();
        String url = shadowOf(web.webView).getLastLoadedUrl();
        phone.back();
        return url;
    }

    @Test
    public void webPagesOpenTheirAddressesAndTheManualGoesToAPdfViewer() {
        assertEquals("https://www.grillmaker.example/recipes/", page(5));
        // Back from a web page returns to MainActivity.
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("https://www.grillmaker.example/contact/", page(6));
        assertEquals("http://dealer.grillmaker.example/product_reg.php", page(7));
        menu(phone, 8);
        // The manual isn't shown inside the app: phone.outside() returns the intent sent out, a
        // PDF view whose data ends with the file name.
        Intent viewer = phone.outside();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getDataString().endsWith("OWNERS-MANUAL-FINAL-Nov-2016.pdf"));
        phone.back();
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void customRecipesAreUnavailableForTheSevenModels() {
        // Without the recipe device chosen, row 2 only shows a toast, and home stays on top.
        menu(phone, 2);
        assertEquals("Custom Recipe is unavaliable for this model.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.frm.getTopFragment() instanceof HomeFragment);
    }

    @Test
    public void recipeModelListsSlotsSearchesPicksAndEditsWithPhotos() throws Exception {
        Config.putInt("CHOSEN_device", ChooseDeviceActivity.RECIPE_INDEX);
        RecipeDao dao = ((SmokerApp) phone.app).getDaosession().getRecipeDao();
        menu(phone, 2);
        assertTrue(main.frm.getTopFragment() instanceof RecipesFragment);
        // The table holds 50 recipe rows before the list asks; after YES the list shows ten slots,
        // S01 first.
        assertEquals(50, dao.count());
        assertTrue(phone.click("YES"));
        ListView list = (ListView) phone.find("recipes_list");
        assertEquals(10, list.getCount());
        assertEquals("S01", text(phone, "index_label"));

        // Edit slot S03: title, content, a photo from the camera, then one from the gallery.
        list.getChildAt(2).findViewById(R.id.ic_edit).performClick();
        phone.waitFor(0);
        assertTrue(main.frm.getTopFragment() instanceof EditRecipeFragment);
        assertEquals("S03", text(phone, "index_label"));
        assertTrue(phone.type("name_input", "Pulled pork"));
        assertTrue(phone.type("content_input", "Hickory, 6 h"));
        assertTrue(phone.click("take_photo_label"));
        // phone.photo() answers the pending camera request; the preview is 120 wide, and the photo
        // is written to a non-empty file.
        assertTrue(phone.photo());
        ImageView preview = (ImageView) phone.find("recipe_preview");
        assertEquals(120, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        EditRecipeFragment edit = (EditRecipeFragment) main.frm.getTopFragment();
        assertTrue(new File(edit.recipe.getPhoto()).length() > 0);
        assertTrue(phone.click("photo_library_label"));
        assertTrue(phone.photo());
        // The gallery photo is taken before save; the saved row then has the title, the content
        // and a non-empty photo file.
        assertTrue(phone.click("save_btn"));
        Recipe saved = dao.load(3L);
        assertEquals("Pulled pork", saved.getTitle());
        assertEquals("Hickory, 6 h", saved.getContent());
        assertTrue(new File(saved.getPhoto()).length() > 0);

        SearchView search = (SearchView) phone.find("search");
        // The submitted query matches "Pulled pork" regardless of case, leaving one row; an empty,
        // unsubmitted query restores all ten.
        search.setQuery("PORK", true);
        phone.waitFor(100);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);
        phone.waitFor(100);
        assertEquals(10, list.getAdapter().getCount());
        // Picking row position 2 chooses recipe 3, one more than the position, and home returns.
        assertTrue(phone.pickRow("recipes_list", 2));
        assertEquals(3, MainActivity.user_chosen_recipe_index);
        assertTrue(main.frm.getTopFragment() instanceof HomeFragment);
    }

    @Test
    public void searchMatchesTitlesWhateverTheirCaseAndLoadingIsCappedAt50() {
        Config.putInt("CHOSEN_device", ChooseDeviceActivity.RECIPE_INDEX);
        menu(phone, 2);
        assertTrue(phone.click("YES"));
        RecipeDao dao = ((SmokerApp) phone.app).getDaosession().getRecipeDao();
        // Ids 1 to 7 get these titles; the null ones mean the search has to pass over rows without
        // a title.
        String[] titles = {null, "Beef Brisket", null, null, "brisket rub", null, "Salmon"};
        for (int i = 0; i < titles.length; i++) {
            Recipe recipe = dao.load(i + 1L);
            recipe.setTitle(titles[i]);
            dao.update(recipe);
        }
        RecipesFragment recipes = (RecipesFragment) main.frm.getTopFragment();
        recipes.SearchRecipe("BRISKET");
        // "BRISKET" matches both "Beef Brisket" and "brisket rub", so matching ignores case.
        assertEquals(2, recipes.listAdapter.getCount());
        recipes.SearchRecipe("salmon");
        // The only "salmon" match is "Salmon", the row with index 7.
        assertEquals(7, ((Recipe) recipes.listAdapter.getItem(0)).getIndex());
        recipes.SearchRecipe("");
        assertEquals(10, recipes.listAdapter.getCount());

        // Asking for 60 brings a prompt; after YES both the list and the stored last_recipe_count
        // stop at 50.
        recipes.loadRecipes(60);
        assertTrue(phone.click("YES"));
        assertEquals(50, recipes.listAdapter.getCount());
        assertEquals(50, Config.getInt("last_recipe_count"));
        // Answering No to a request for 5 keeps the 50 rows already loaded.
        recipes.loadRecipes(5);
        assertTrue(phone.click("No"));
        assertEquals(50, recipes.listAdapter.getCount());
    }
}
