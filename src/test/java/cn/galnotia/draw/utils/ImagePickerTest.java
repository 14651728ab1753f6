/*
 * Feeds ImagePicker two PNGs served through a FileProvider and checks, in order, the paths it
 * reports to this test, which acts as its ImageCallback. With a 20×20 limit, the 10 px picture is
 * expected under its own name in filesDir. The 40 px one is expected to be scaled into the
 * configured output file in cacheDir, as a separate path from the first pick. picture() writes
 * each image and registers its bytes with the shadow content resolver.
 */
package cn.galnotia.draw.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import cn.galnotia.draw.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ImagePickerTest implements ImagePicker.ImageCallback {
    /**
     * Paths are kept in callback order; the final assertion compares the whole list, so a missing,
     * extra or reordered callback fails.
     */
    final List<String> paths = new ArrayList<>();

    @Override
    public void onImagePath(String imagePath) {
        paths.add(imagePath);
    }

    @Override
    public void onImageFile(File imageFile) {
    }

    // the gallery: the app's FileProvider, with each file's name under the hidden display-name column
    public static class Gallery extends FileProvider {
        @Override
        public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{""});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
    }

    static Uri picture(Context context, String name, int side) throws IOException {
        // Writes a side×side ARGB PNG; PNG is lossless, so the quality value 100 does not change
        // the output.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The authority is the package name, the same one the test registers the Gallery provider
        // under.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        // read straight from the file: closing a provider's file descriptor needs java.io opened to Robolectric
        shadowOf(context.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        return uri;
    }

    @Test
    public void aScaledPickIsWrittenToTheOutputFileAndNotOverAnEarlierPick() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProviderInfo gallery = new ProviderInfo();
        // Must equal the authority used in getUriForFile, or the content resolver would not route
        // these URIs to Gallery.
        gallery.authority = activity.getPackageName();
        gallery.grantUriPermissions = true;
        Robolectric.buildContentProvider(Gallery.class).create(gallery);
        // as the tracing screen sets it up: no crop, pictures larger than the limit are scaled into the output file
        ImagePicker.CropConfig config = new ImagePicker.CropConfig();
        config.fileName = "picked.jpg";
        ImagePicker picker = new ImagePicker();
        picker.init(activity, activity.getCacheDir().getPath(), gallery.authority, config);
        // A 10 px square fits this limit and a 40 px square exceeds it, which is why the two picks
        // take different paths.
        picker.setMaxSize(20, 20);
        picker.setCallback(this);

        // The two picks run one after the other with the same picker, so the second must not reuse
        // the path of the first.
        picker.processImage(picture(activity, "small.png", 10), null);
        picker.processImage(picture(activity, "large.png", 40), null);
        assertEquals(Arrays.asList(new File(activity.getFilesDir(), "small.png").getPath(),
                new File(activity.getCacheDir(), "picked.jpg").getPath()), paths);
    }
}
