/*
 * Keeps picture files in a list; each URI's id is the file's position plus one, which openFile and
 * query look up.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"): the pictures the camera took and the
 * app saved, each a file in the phone's Pictures folder, read and written through the resolver.
 */
public class Gallery extends ContentProvider {

    final List<File> pictures = new ArrayList<>();
    File folder;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getExternalFilesDir(null), "Pictures");
        folder.mkdirs();
        return true;
    }

    /** A picture already on the phone, as the gallery hands it out. */
    Uri add(File file) {
        pictures.add(file);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size());
    }

    File picture(Uri uri) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > pictures.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return pictures.get(id - 1);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        return add(new File(folder, (name == null ? "picture" : name) + "-" + pictures.size() + ".jpg"));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = picture(uri);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = picture(uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? file.getPath() : ContentUris.parseId(uri);
            }
            cursor.addRow(row);
        } catch (FileNotFoundException e) {
            // No such picture: no rows.
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing yet reports one row, unlike the platform's media provider, which applies
        // the values.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports zero, unlike the platform provider.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
