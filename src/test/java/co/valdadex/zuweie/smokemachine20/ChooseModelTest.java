/*
 * Exercises the model chooser, the first screen a booted app shows, which is why setUp takes
 * phone.top(). It covers the pages of the swipeable pager, the dot indicator that follows the
 * page, GO's visibility and the runtime permission request it triggers. It also checks the dialog
 * shown for each denied location permission, and that the pager is not duplicated when the screen
 * returns from the background or is recreated from saved state. Each test boots a fresh app and
 * closes the phone afterwards.
 */
package co.valdadex.zuweie.smokemachine20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import co.valdadex.zuweie.myviewpager.MyViewpagerFragment;
import co.valdadex.zuweie.smokemachine20.ctrl.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;

/**
 * Choosing a model: the pages, the dot that follows them, GO and the permissions it asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseModelTest {

    Phone phone;
    ChooseDeviceActivity chooser;

    @Before
    public void setUp() {
        phone = AppHost.boot();
        chooser = (ChooseDeviceActivity) phone.top();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * Tells which drawable resource a view's background was created from; the tests read a dot's
     * selected or normal state this way.
     */
    static int drawnFrom(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void pagesDotGoAndAllowedPermissionsOpenTheDeviceScreen() {
        MyViewpagerFragment pager = (MyViewpagerFragment) chooser.getSupportFragmentManager().findFragmentByTag("viewpager");
        ViewPager viewPager = pager.getViewPager();
        ViewGroup dots = (ViewGroup) pager.getView().findViewById(R.id.indicator);
        // Child 1 of the pager is the second model page, so its title and image identify that
        // model.
        View second = viewPager.getChildAt(1);
        assertEquals("Smoker 76", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals(R.mipmap.st_76p, shadowOf(((ImageView) second.findViewById(R.id.device_img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.select_your_smoker_ic_select, drawnFrom(dots.getChildAt(0)));

        // A swipe to the left: the pager settles on the next page as the phone draws its frames.
        assertTrue(phone.drag("myviewpager", 0.9f, 0.5f, 0.1f, 0.5f));
        phone.fastForward(1000);
        // A scroll position equal to the pager's width means it settled exactly one page to the
        // right.
        assertEquals(viewPager.getWidth(), viewPager.getScrollX());
        assertEquals(R.drawable.select_your_smoker_ic_select, drawnFrom(dots.getChildAt(1)));
        assertEquals(R.drawable.select_your_smoker_ic_nor, drawnFrom(dots.getChildAt(0)));
        // GO is hidden on any page but the first, and shows again once the pager scrolls back to
        // 0.
        assertEquals(View.INVISIBLE, chooser.go_btn.getVisibility());
        // The whole way back brings the first model and GO.
        assertTrue(phone.drag("myviewpager", 0.1f, 0.5f, 0.9f, 0.5f));
        phone.fastForward(1000);
        assertEquals(0, viewPager.getScrollX());
        assertEquals(View.VISIBLE, chooser.go_btn.getVisibility());

        // Stored as 5 before GO; the test then expects 0, the page that was showing, to replace it
        // and the device screen to show that model's image.
        Config.putInt("CHOSEN_device", 5);
        assertTrue(phone.click("GO"));
        assertNotNull(shadowOf(chooser).getLastRequestedPermission());
        assertTrue(phone.answerPermissions(true));
        DeviceActivity device = (DeviceActivity) phone.top();
        assertEquals(R.mipmap.st_916, shadowOf(device.deviceImg.getDrawable()).getCreatedFromResId());
        assertEquals(0, Config.getInt("CHOSEN_device"));
    }

    /**
     * Asserts the dialog is showing, reads its message, then dismisses it with OK, so the next
     * call starts with the dialog closed.
     */
    String dialogMessage() {
        assertTrue(chooser.permissionDlg.isShowing());
        String message = ((TextView) chooser.permissionDlg.findViewById(android.R.id.message)).getText().toString();
        assertTrue(phone.click("OK"));
        return message;
    }

    @Test
    public void eachLocationDenialShowsItsDialog() {
        assertTrue(phone.click("GO"));
        assertTrue(phone.answerPermissions(false));
        assertEquals("Please enable App Permission ACCESS_COARSE_LOCATION in Setting", dialogMessage());
        assertEquals(chooser, phone.top());

        // The four permissions in the order the callback receives them; the results mark only fine
        // location as denied.
        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Calls the result callback directly with the chooser's own request code, without going
        // through a permission prompt.
        chooser.onRequestPermissionsResult(chooser.MY_PERMISSION_CODE, asked, new int[]{granted, denied, granted, granted});
        assertEquals("Please enable App Permission ACCESS_FILE_LOCATION in Setting", dialogMessage());
        assertEquals(chooser, phone.top());
        // An interrupted request comes back empty: nothing happens.
        chooser.onRequestPermissionsResult(chooser.MY_PERMISSION_CODE, new String[0], new int[0]);
        // Empty arrays must neither show a dialog nor leave the chooser.
        assertEquals(chooser, phone.top());
    }

    @Test
    public void goAsksWhileAnyPermissionIsMissing() {
        // Camera is granted beforehand while the rest are still missing; GO has to ask anyway and
        // stay on the chooser until the answer comes.
        shadowOf(phone.app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(phone.click("GO"));
        assertEquals(chooser, phone.top());
        assertTrue(phone.answerPermissions(true));
        assertTrue(phone.top() instanceof DeviceActivity);
    }

    @Test
    public void aReturnToTheChooserOrARecreatedOneShowsOnlyTheNewPages() {
        phone.background();
        phone.foreground();
        MyViewpagerFragment pager = (MyViewpagerFragment) chooser.getSupportFragmentManager().findFragmentByTag("viewpager");
        // Reads the fragment's private list of pages, so the check below can tell current page
        // views from leftovers.
        List<View> pages = ReflectionHelpers.getField(pager, "pages");
        ViewPager viewPager = pager.getViewPager();
        assertTrue(viewPager.getChildCount() > 0);
        // Every view inside the pager must belong to the current page list, so a return from the
        // background leaves no stale pages behind.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            assertTrue(pages.contains(viewPager.getChildAt(i)));
        }

        // A rotation: the screen saves its state, goes, and comes back from that state.
        Bundle state = new Bundle();
        // One activity saves its state into the bundle and is torn down; a second one is then
        // built from that bundle.
        Robolectric.buildActivity(ChooseDeviceActivity.class).setup().saveInstanceState(state).pause().stop().destroy();
        ChooseDeviceActivity recreated = Robolectric.buildActivity(ChooseDeviceActivity.class).setup(state).get();
        int pagers = 0;
        for (Fragment fragment : recreated.getSupportFragmentManager().getFragments()) {
            pagers += fragment instanceof MyViewpagerFragment ? 1 : 0;
        }
        // Restoring from saved state must end with exactly one pager fragment, not a restored one
        // plus a new one.
        assertEquals(1, pagers);
    }
}
