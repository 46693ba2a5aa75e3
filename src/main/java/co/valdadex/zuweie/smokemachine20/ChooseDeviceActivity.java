/*
 * Shows the supported smoke machines as pages in a swipe pager and opens DeviceActivity for the
 * page the user picks. Each onResume rebuilds the pages through createPages, which also refills
 * device_img_rids in page order, so a pager position reported to onScrolled indexes straight into
 * that array. onScrolled stores that position and shows the go button only on the first page or on
 * the recipe page. Pressing the button, or a permission result that lets the flow go on, passes
 * the page's image resource id, stores the index through Config.putInt under "CHOSEN_device",
 * starts DeviceActivity and finishes this activity. On API levels above Lollipop it first asks for
 * location, camera and storage permissions.
 */
package co.valdadex.zuweie.smokemachine20;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.valdadex.zuweie.myviewpager.MyViewpagerFragment;
import co.valdadex.zuweie.smokemachine20.ctrl.Config;

/**
 * The pager fragment reports the current page position back through onScrolled, which this class
 * implements.
 */
public class ChooseDeviceActivity extends AppCompatActivity implements MyViewpagerFragment.OnMyViewpagerScrolled {

    /**
     * Page count of the layout with the recipe page; without it createPages builds one page fewer.
     */
    final int PAGE_SIZE = 8;
    MyViewpagerFragment viewPager;
    Button go_btn;
    /**
     * Position of the page last reported by the pager. It keeps its value across onResume rebuilds
     * until onScrolled reports a new one.
     */
    int choose_device_index = 0;
    /**
     * Image resource ids in the same order as the pager pages, so index i is the image on page i.
     * It is sized for 8 entries; the 7-page layout leaves the last slot with whatever it held
     * before.
     */
    int device_img_rids[] = new int[PAGE_SIZE];
    /**
     * Request code passed to requestPermissions; every branch of onRequestPermissionsResult tests
     * for it.
     */
    final int MY_PERMISSION_CODE = 1;
    /**
     * Created lazily by the first denial branch that runs, then reused with a new message for
     * later denials.
     */
    AlertDialog permissionDlg = null;

    /**
     * Chooses between the 8-page layout with the extra second page and the 7-page layout.
     */
    boolean has_recipe = false;
    /**
     * Static, so any reader sees the value set by the most recent createPages call: 1 with the
     * recipe page, -1 without it.
     */
    public static int RECIPE_INDEX = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_device);
        initUi();
    }

    @Override
    protected void onResume() {
        // Pages are rebuilt on every resume and replace all existing ones, so a change to
        // has_recipe shows up the next time this screen comes to the front.
        super.onResume();
        View[] views = createPages();
        viewPager.removeAllPages();
        viewPager.addPages(views);
    }

    /**
     * Builds a new pager fragment in the viewpager container and wires the go button. It runs once
     * from onCreate, before onResume fills the pager.
     */
    public void initUi (){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // A pager restored after the activity was recreated is replaced by the new one.
        if (fm.findFragmentByTag("viewpager") != null) {
            fragmentTransaction.remove(fm.findFragmentByTag("viewpager"));
        }
        viewPager = MyViewpagerFragment.newInstance();
        // The listener is set before the fragment is added, so onScrolled is already attached when
        // scroll events start to arrive.
        viewPager.setScrolledStateChangedListener(this);
        fragmentTransaction.add(R.id.viewpager, viewPager, "viewpager");
        fragmentTransaction.commit();

        go_btn = (Button) findViewById(R.id.go_btn);
        go_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions are only checked above Lollipop (API 21), that is from API
                // 22 up.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    // The request is made when any of the four permissions is missing; only with
                    // all of them granted does the device screen open at once.
                    if (ContextCompat.checkSelfPermission(ChooseDeviceActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(ChooseDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(ChooseDeviceActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(ChooseDeviceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ChooseDeviceActivity.this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, MY_PERMISSION_CODE);
                    } else {
                        // The image resource id comes from the current page, so the index and the
                        // array must come from the same createPages call. finish() removes this
                        // screen, so going back from DeviceActivity does not return here.
                        Intent it = new Intent(ChooseDeviceActivity.this, DeviceActivity.class);
                        it.putExtra("device_img", device_img_rids[choose_device_index]);
                        Config.putInt("CHOSEN_device", choose_device_index);
                        startActivity(it);
                        ChooseDeviceActivity.this.finish();
                    }
                } else {
                    // At API 21 and below there is no check, and the same launch happens straight
                    // away.
                    Intent it = new Intent(ChooseDeviceActivity.this, DeviceActivity.class);
                    it.putExtra("device_img", device_img_rids[choose_device_index]);
                    Config.putInt("CHOSEN_device", choose_device_index);
                    startActivity(it);
                    ChooseDeviceActivity.this.finish();
                }
            }
        });
    }

    /**
     * Fills device_img_rids and builds one page per device in the same order, then sets
     * RECIPE_INDEX to match the layout. With has_recipe true, "Smoker Pro" is inserted at index 1
     * and every later device moves up by one, so "Smoker 76" is at index 2 instead of 1.
     */
    public View[] createPages() {
        View[] pages;
        if (has_recipe) {
            pages = new View[PAGE_SIZE];
            device_img_rids[0] = R.mipmap.st_916;
            device_img_rids[1] = R.mipmap.ismoker_pro;
            device_img_rids[2] = R.mipmap.st_76p;
            device_img_rids[3] = R.mipmap.st_108p;
            device_img_rids[4] = R.mipmap.st_611;
            device_img_rids[5] = R.mipmap.st_611b;
            device_img_rids[6] = R.mipmap.st_611f;
            device_img_rids[7] = R.mipmap.st_815;

            pages[0] = createPageView(device_img_rids[0], "Smoker 916");
            pages[1] = createPageView(device_img_rids[1], "Smoker Pro");
            pages[2] = createPageView(device_img_rids[2], "Smoker 76");
            pages[3] = createPageView(device_img_rids[3], "Smoker 108P");
            pages[4] = createPageView(device_img_rids[4], "Smoker 611");
            pages[5] = createPageView(device_img_rids[5], "Smoker 611B");
            pages[6] = createPageView(device_img_rids[6], "Smoker 611F");
            pages[7] = createPageView(device_img_rids[7], "Smoker 815");
            // Marks page 1, the Smoker Pro page, as the second page on which onScrolled shows the
            // go button.
            RECIPE_INDEX = 1;
        } else {
            // Seven pages, PAGE_SIZE minus the Smoker Pro page.
            pages = new View[PAGE_SIZE-1];
            device_img_rids[0] = R.mipmap.st_916;
            device_img_rids[1] = R.mipmap.st_76p;
            device_img_rids[2] = R.mipmap.st_108p;
            device_img_rids[3] = R.mipmap.st_611;
            device_img_rids[4] = R.mipmap.st_611b;
            device_img_rids[5] = R.mipmap.st_611f;
            device_img_rids[6] = R.mipmap.st_815;

            pages[0] = createPageView(device_img_rids[0], "Smoker 916");
            pages[1] = createPageView(device_img_rids[1], "Smoker 76");
            pages[2] = createPageView(device_img_rids[2], "Smoker 108P");
            pages[3] = createPageView(device_img_rids[3], "Smoker 611");
            pages[4] = createPageView(device_img_rids[4], "Smoker 611B");
            pages[5] = createPageView(device_img_rids[5], "Smoker 611F");
            pages[6] = createPageView(device_img_rids[6], "Smoker 815");
            // -1 is never a pager position, so onScrolled's recipe test cannot match in this
            // layout.
            RECIPE_INDEX = -1;
        }
        return pages;
    }

    /**
     * Inflates one device_item view and sets its title text and device image from the given
     * resource id.
     */
    public View createPageView(int bitmap_rid, String title) {
        // The view is inflated with a null root, so it is not attached to any parent here.
        View view = getLayoutInflater().inflate(R.layout.device_item, null);
        TextView txv = (TextView) view.findViewById(R.id.title);
        ImageView imgv = (ImageView) view.findViewById(R.id.device_img);
        txv.setText(title);
        imgv.setImageResource(bitmap_rid);
        return view;
    }

    /**
     * Indices 0 to 3 of permission and grantResult follow the order of the array passed to
     * requestPermissions in the go button: coarse location, fine location, camera, write storage.
     * The branches are tested in order, and only the first one that matches runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permission,
                                           int[] grantResult) {
        // An interrupted request delivers empty arrays and counts as cancelled.
        if (grantResult.length == 0) {
            return;
        }
        // Above Lollipop, both location permissions granted is enough to go on. Otherwise the
        // first denied permission, in request order, picks the message.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // This test looks only at the two location results, so the launch goes ahead even when
            // camera or storage was denied.
            if (requestCode == MY_PERMISSION_CODE &&
                    permission[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResult[0] == PackageManager.PERMISSION_GRANTED &&
                    permission[1].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResult[1] == PackageManager.PERMISSION_GRANTED) {
                Intent it = new Intent(ChooseDeviceActivity.this, DeviceActivity.class);
                it.putExtra("device_img", device_img_rids[choose_device_index]);
                Config.putInt("CHOSEN_device", choose_device_index);
                startActivity(it);
                finish();
            } else if (requestCode == MY_PERMISSION_CODE &&
                    permission[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResult[0] == PackageManager.PERMISSION_DENIED) {
                // A single dialog is shared by every denial branch; each branch sets its own
                // message before showing it again.
                if (permissionDlg == null) {
                    // The OK button only dismisses the dialog. The user stays on this screen and
                    // can press the go button again to repeat the request.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please enable App Permission ACCESS_COARSE_LOCATION in Setting");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    permissionDlg = builder.create();
                } else {
                    permissionDlg.setMessage("Please enable App Permission ACCESS_COARSE_LOCATION in Setting");
                }
                // Each denial branch ends by showing the shared dialog and never launches
                // DeviceActivity.
                permissionDlg.show();
            } else if (requestCode == MY_PERMISSION_CODE &&
                    permission[1].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResult[1] == PackageManager.PERMISSION_DENIED) {
                if (permissionDlg == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please enable App Permission ACCESS_FILE_LOCATION in Setting");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    permissionDlg = builder.create();
                } else {
                    permissionDlg.setMessage("Please enable App Permission ACCESS_FILE_LOCATION in Setting");
                }
                permissionDlg.show();
            } else if (requestCode == MY_PERMISSION_CODE &&
                    permission[2].equals(Manifest.permission.CAMERA) && grantResult[2] == PackageManager.PERMISSION_DENIED) {
                if (permissionDlg == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please enable App Camera in Setting");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    permissionDlg = builder.create();
                } else {
                    permissionDlg.setMessage("Please enable App Camera in Setting");
                }
                permissionDlg.show();
            } else if (requestCode == MY_PERMISSION_CODE &&
                    permission[3].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResult[3] == PackageManager.PERMISSION_DENIED) {
                if (permissionDlg == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please enable Write SD in Setting");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    permissionDlg = builder.create();
                } else {
                    permissionDlg.setMessage("Please  Write SD in Setting");
                }
                permissionDlg.show();
            } else {
                // Reached when no listed denial matches, including any request code other than
                // MY_PERMISSION_CODE, and it launches the same way as the go button.
                Intent it = new Intent(ChooseDeviceActivity.this, DeviceActivity.class);
                it.putExtra("device_img", device_img_rids[choose_device_index]);
                Config.putInt("CHOSEN_device", choose_device_index);
                startActivity(it);
                finish();
            }
        } else {
            // At API 21 and below, only fine location, camera and storage are tested, in that
            // order, and coarse location is not looked at.
            if (requestCode == MY_PERMISSION_CODE &&
                    permission[1].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResult[1] == PackageManager.PERMISSION_DENIED) {
                if (permissionDlg == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please enable App Permission ACCESS_FILE_LOCATION in Setting");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    permissionDlg = builder.create();
                } else {
                    permissionDlg.setMessage("Please enable App Permission ACCESS_FILE_LOCATION in Setting");
                }
                permissionDlg.show();
            } else if (requestCode == MY_PERMISSION_CODE &&
                    permission[2].equals(Manifest.permission.CAMERA) && grantResult[2] == PackageManager.PERMISSION_DENIED) {
                if (permissionDlg == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please enable App Camera in Setting");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    permissionDlg = builder.create();
                } else {
                    permissionDlg.setMessage("Please enable App Camera in Setting");
                }
                permissionDlg.show();
            } else if (requestCode == MY_PERMISSION_CODE &&
                    permission[3].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResult[3] == PackageManager.PERMISSION_DENIED) {
                if (permissionDlg == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please enable Write SD in Setting");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    permissionDlg = builder.create();
                } else {
                    permissionDlg.setMessage("Please  Write SD in Setting");
                }
                permissionDlg.show();
            } else {
                // With none of those three denied, the selected device opens as in the go button.
                Intent it = new Intent(ChooseDeviceActivity.this, DeviceActivity.class);
                it.putExtra("device_img", device_img_rids[choose_device_index]);
                Config.putInt("CHOSEN_device", choose_device_index);
                startActivity(it);
                finish();
            }
        }
    }

    @Override
    public void onScrolled(int pos) {
        choose_device_index = pos;
        // Example without the recipe page: at pos 0 the button shows, and at pos 3 (Smoker 108P)
        // it hides because RECIPE_INDEX is -1. With the recipe page, RECIPE_INDEX is 1, so the
        // button shows at pos 0 and pos 1 (Smoker Pro) only. INVISIBLE keeps the button's space in
        // the layout.
        if (choose_device_index == 0 || (has_recipe && choose_device_index == RECIPE_INDEX)) {
            go_btn.setVisibility(View.VISIBLE);
        } else {
            go_btn.setVisibility(View.INVISIBLE);
        }
    }
}
