/*
 * Edits one stored Recipe's title, text and photo in a dialog-style fragment. setRecipeId must
 * come before the view is created, because onCreateView loads the recipe by that id and fills the
 * inputs from it. Camera and gallery requests are started on the host activity, so their results
 * arrive there; setPreview() and setPreview(Uri) are the entry points that apply a camera shot or
 * a gallery pick to the thumbnail, the recipe's photo path and preview_from_cam. Save copies the
 * inputs into the recipe, moves a camera photo into the media store when preview_from_cam is set,
 * updates the database row and pops the fragment; Back pops it without writing.
 */
package co.valdadex.zuweie.smokemachine20;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.DaoSession;
import co.valdadex.zuweie.smokemachine20.model.Recipe;
import co.valdadex.zuweie.smokemachine20.model.RecipeDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EditRecipeFragment extends DlgStyleFragment {

    // gets from outer world
    long recipe_id;
    /**
     * Loaded in onCreateView; setPreview changes its photo at once, but the row is written only
     * when Save is pressed.
     */
    Recipe recipe;

    /**
     * True while the photo is the camera file in the external cache, which Save still has to copy
     * into the media store; false after a gallery pick.
     */
    boolean preview_from_cam;
    Bitmap recipe_preview_bm;
    /**
     * Camera output target, set on each take-photo click; setPreview() reads it, so it has to
     * follow a camera request.
     */
    Uri temp_cap_preview_file;


    TextView index_label;
    EditText name_input;
    EditText content_input;
    ShapedImageView recipe_preview;
    TextView take_photo_label;
    TextView photo_library_label;
    Button save_btn;
    Button back_btn;

    public EditRecipeFragment(){
        preview_from_cam = false;
        this.recipe_preview_bm = null;
    }

    public void setRecipeId(long id) {
        recipe_id = id;
    }

    public void setPreview() {
        // The camera wrote the file the Uri names in the external cache, whichever form the Uri has.
        File file = new File(getActivity().getExternalCacheDir(), this.temp_cap_preview_file.getLastPathSegment());
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // extractThumbnail scales and center-crops to exactly 120 by 100 pixels; the recipe keeps
        // the full file path, not the thumbnail.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 100);
        this.recipe_preview.setImageBitmap(bitmap);
        this.recipe.setPhoto(file.getPath());

        this.preview_from_cam = true;
    }

    /**
     * Called after a gallery pick. The recipe stores the file path from the DATA column, not the
     * content URI. When decoding fails, the earlier photo and its flag stay.
     */
    public void setPreview(Uri uri) {
        ContentResolver resolver = getActivity().getContentResolver();
        try {
            Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, uri);
            bm = ThumbnailUtils.extractThumbnail(bm, 120, 100);
            this.recipe_preview.setImageBitmap(bm);
            String file = ContentUri2filepath(uri);
            this.recipe.setPhoto(file);
            // With the flag cleared, Save stores this path as it is, without a media-store copy.
            this.preview_from_cam = false;

        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a media content URI into a file path by reading the DATA column of the first row; the
     * query has to return a cursor with at least one row. Used for gallery picks and for the URI
     * that insertImage returns.
     */
    public String ContentUri2filepath(Uri uri) {
        String[] filePathColumns = {MediaStore.Images.Media.DATA};
        Cursor c = getActivity().getContentResolver().query(uri, filePathColumns, null, null, null);
        c.moveToFirst();
        int columnIndex = c.getColumnIndex(filePathColumns[0]);
        String preview = c.getString(columnIndex);
        c.close();

        return preview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // init dao
        DaoSession daoSession = ((SmokerApp) ((SmokerApp) getActivity().getApplication())).getDaosession();
        RecipeDao recipeDao = daoSession.getRecipeDao();

        // get the recipe
        this.recipe = recipeDao.load(this.recipe_id);


        // init the view
        View rootview = inflater.inflate(R.layout.fragment_edit_recipe, container, false);
        index_label = (TextView) rootview.findViewById(R.id.index_label);
        name_input = (EditText) rootview.findViewById(R.id.name_input);
        content_input = (EditText) rootview.findViewById(R.id.content_input);
        recipe_preview = (ShapedImageView) rootview.findViewById(R.id.recipe_preview);

        // A null or empty photo path keeps the layout's default image, and so does a path
        // ToolUtils cannot load.
        if(this.recipe.getPhoto() != null && !this.recipe.getPhoto().isEmpty()) {
            Bitmap bm = ToolUtils.localImageCache(getActivity(), recipe.getPhoto());
            if (bm != null) {
                recipe_preview.setImageBitmap(bm);
            }
        }

        take_photo_label = (TextView) rootview.findViewById(R.id.take_photo_label);
        photo_library_label = (TextView) rootview.findViewById(R.id.photo_library_label);

        // setup the ui controls...
        index_label.setText(String.format("S%02d", this.recipe.getIndex()));
        // The index label above reads S plus at least two digits: index 3 gives S03, 12 gives S12,
        // and 105 prints in full as S105.
        name_input.setText(this.recipe.getTitle());
        content_input.setText(this.recipe.getContent());


        //add the take photo function for takephoto_lb
        take_photo_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // API 24 and above: hand the camera a FileProvider content URI
                    String filename = "temp_preview_" +System.currentTimeMillis() + ".jpg";
                    File file = new File(getActivity().getExternalCacheDir().getAbsolutePath(), filename);
                    temp_cap_preview_file = FileProvider.getUriForFile(getActivity(),
                            "co.valdadex.zuweie.smokemachine20",
                            file);
                    // begin start the camera
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, temp_cap_preview_file);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Started on the activity, so the REQ_CODE_TAKE_PHOTO result is delivered to
                    // the activity's onActivityResult, not to this fragment.
                    getActivity().startActivityForResult(intent, MainActivity.REQ_CODE_TAKE_PHOTO);

                } else {
                    String filename = "temp_preview_" + System.currentTimeMillis() + ".jpg";
                    String path = getActivity().getExternalCacheDir().getAbsolutePath();
                    temp_cap_preview_file = Uri.fromFile(new File(path + '/' + filename));

                    //begin to start the camera
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, temp_cap_preview_file);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    getActivity().startActivityForResult(intent, MainActivity.REQ_CODE_TAKE_PHOTO);
                }


            }
        });

        // add the get photo from library function for photo_library_label
        photo_library_label.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v) {
                // Picks from the external images collection; the REQ_CODE_CHOOSE_PHOTO result goes
                // to the activity.
                Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getActivity().startActivityForResult(it, MainActivity.REQ_CODE_CHOOSE_PHOTO);
            }
        });

        save_btn = (Button) rootview.findViewById(R.id.save_btn);

        // add the save button onclick handler
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // first setup the recipe from UI
                recipe.setTitle(name_input.getText().toString());
                recipe.setContent(content_input.getText().toString());

                // save the preview photo
                if(preview_from_cam == true) {
                    //save the photo
                    try {
                        // insertImage copies the cache file into the media store and returns a
                        // content URI string, which is mapped back to a file path before it is
                        // stored. If the source file is missing, FileNotFoundException leaves the
                        // cache path in the recipe.
                        String filename = "recipe-preview-" + System.currentTimeMillis() + ".jpg";
                        String new_path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                                recipe.getPhoto(), filename, "isomker");

                        new_path = ContentUri2filepath(Uri.parse(new_path));
                        recipe.setPhoto(new_path);
                    } catch (FileNotFoundException fe) {
                        fe.printStackTrace();
                    }
                }

                // save to model
                DaoSession daoSession = ((SmokerApp) getActivity().getApplication()).getDaosession();
                RecipeDao recipeDao = daoSession.getRecipeDao();
                // update writes the existing row, found by the recipe's key.
                recipeDao.update(recipe);

                // dismiss this dialog
                finish();
            }
        });

        back_btn = (Button) rootview.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without update, so text edits are not written; a photo already picked is
                // set on the loaded Recipe object but not in the database.
                finish();
            }
        });
        return rootview;
    }
}
