/*
 * Reads image folders and their images from MediaStore on background threads and hands the results
 * to the main thread through a Handler. Message what 1 goes to onFolderImagesLoaded and what 2
 * goes to onFoldersLoaded. The callback is read when the message is delivered, so it must be set
 * before startScanFolders or startLoadFolderImages runs, or the results are dropped. A folder scan
 * first sends the all-images folder as a what 1 message and then sends the whole folder list as a
 * what 2 message.
 */
package cn.galnotia.draw.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.model.ImageFolder;
import cn.galnotia.draw.model.ImageInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ImageFolderLoader {

    /**
     * Context used for every ContentResolver query made by the background threads.
     */
    private Context           context;
    /**
     * Chooses between two selection-argument sets and two suffix lists: four entries when true,
     * three when false.
     */
    private boolean           includeExtraFormats;
    private FolderLoadCallback callback;
    /**
     * Bound to the main looper, so callbacks always run on the UI thread whichever worker thread
     * sent the message.
     */
    private Handler           handler;

    public interface FolderLoadCallback {
        void onFoldersLoaded( ArrayList<ImageFolder> folders );

        void onFolderImagesLoaded( ImageFolder folder );
    }

    public ImageFolderLoader( Context context, boolean includeExtraFormats ) {
        this.context = context;
        this.includeExtraFormats = includeExtraFormats;
        // Messages whose what is neither 1 nor 2 are ignored, and every message is discarded while
        // callback is null.
        this.handler = new Handler( Looper.getMainLooper() ) {
            @Override
            public void handleMessage( Message msg ) {
                if (callback != null) {
                    switch (msg.what) {
                        case 1:
                            callback.onFolderImagesLoaded( (ImageFolder) msg.obj );
                            break;
                        default:
                            if (msg.what == 2) {
                                callback.onFoldersLoaded( (ArrayList<ImageFolder>) msg.obj );
                            }
                            break;
                    }
                }
                super.handleMessage( msg );
            }
        };
    }

    /**
     * Builds the folder list with the all-images folder always at index 0. It then adds one entry
     * per cursor row, taken from the parent directory of the path in column 0, with column 1 as
     * its id. A folder is kept only if its directory holds at least one file with an accepted
     * suffix, and that file count becomes the folder count. With a null cursor the list holds only
     * the all-images folder.
     */
    private ArrayList<ImageFolder> scanFolders( Context context ) {
        ArrayList<ImageFolder> dirs    = new ArrayList<>();
        // Runs synchronously on the calling worker thread and already posts its own what 1 message
        // before the folder query starts.
        ImageFolder                   all     = loadAllImagesFolder( context );
        dirs.add( all );
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{StringDecoder.decode( "" ), StringDecoder
                .decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" )}, StringDecoder
                .decode( "" ), this.includeExtraFormats ? new String[]{StringDecoder.decode( "" ), StringDecoder.decode
                ( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" )} : new String[]{StringDecoder.decode( "" ), StringDecoder
                .decode( "" ), StringDecoder.decode( "" )}, StringDecoder.decode( "" ) );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    File  firstFile = new File( cursor.getString( 0 ) );
                    final ImageFolder     dir       = new ImageFolder();
                    String                  direntry = firstFile.getParent();
                    // A path with no parent gives a null or empty directory, and that row is
                    // skipped.
                    if (!TextUtils.isEmpty( direntry )) {
                        dir.setDir( direntry );
                        dir.setId( cursor.getString( 1 ) );
                        dir.setFirstImagePath( cursor.getString( 0 ) );
                        String[] list = firstFile.getParentFile().list( new FilenameFilter() {

                            // Only the filename is lowercased, so a suffix matches only if it is
                            // itself written in lowercase.
                            private boolean endsWithIgnoreCase( String filename, String extension ) {
                                return filename.toLowerCase().endsWith( extension );
                            }

                            public boolean accept( File dir, String name ) {
                                if (ImageFolderLoader.this.includeExtraFormats) {
                                    return endsWithIgnoreCase( name, StringDecoder.decode( "" ) ) || endsWithIgnoreCase( name, StringDecoder.decode
                                            ( "" ) ) || endsWithIgnoreCase( name, StringDecoder.decode( "" ) ) || endsWithIgnoreCase( name, StringDecoder.decode
                                            ( "" ) );
                                } else {
                                    return endsWithIgnoreCase( name, StringDecoder.decode( "" ) ) || endsWithIgnoreCase( name, StringDecoder.decode
                                            ( "" ) ) || endsWithIgnoreCase( name, StringDecoder.decode( "" ) );
                                }
                            }
                        } );
                        // File.list returns null when the directory cannot be read, so unreadable
                        // folders are dropped like empty ones.
                        if (list != null && list.length > 0) {
                            dir.setCount( list.length );

                            dirs.add( dir );
                        }
                    }
                } catch (Exception ex) {
                    // A failing row, for example one with a null path in column 0, is logged and
                    // skipped, and the scan goes on.
                    ex.printStackTrace();
                }
            }
            cursor.close();
        }
        // Posted even when the cursor was null, so the listener always receives a list with at
        // least the all-images folder.
        sendMessage( 2, dirs );
        return dirs;
    }

    public static boolean fileExists( String url ) {
        // The path goes through FileHelper.resolvePath first, so url may be in any form that
        // method accepts.
        String p = FileHelper.resolvePath( url );
        File   f = new File( p );
        return f.exists();
    }

    /**
     * Returns the cached folder if its image list is already filled. Otherwise it queries the
     * images whose first selection argument is the folder id. With a null folder or null id it
     * falls back to the all-images folder. Every path posts a what 1 message, so callers get a
     * callback even on a cache hit.
     */
    private ImageFolder loadFolderImages( final Context context, ImageFolder folder ) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        // A folder with an empty but non-null list counts as not loaded and is queried again.
        if (folder == null || folder.getDatas() == null || folder.getDatas().size() <= 0) {
            if (folder != null && folder.getId() != null) {
                cursor = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Build.VERSION.SDK_INT >= 16 ? new String[]{StringDecoder.decode( "" ),
                        StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" )} : new
                        String[]{StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" )}, StringDecoder.decode( ""
                ), this.includeExtraFormats ? new String[]{folder.getId(), StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder
                        .decode( "" ), StringDecoder.decode( "" )} : new String[]{folder.getId(), StringDecoder.decode( "" ), StringDecoder
                        .decode( "" ), StringDecoder.decode( "" )}, StringDecoder.decode( "" ) );
                final ArrayList<ImageInfo> imgList = new ArrayList<>();
                // The fresh list is attached before the cursor is read, so any earlier data is
                // replaced rather than appended to.
                folder.setDatas( imgList );
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        ImageInfo img = new ImageInfo();
                        img.path = cursor.getString( 0 );
                        img.displayName = cursor.getString( 1 );
                        img.time = cursor.getLong( 2 );
                        // Below API 16 the projection has only three columns, so columns 3 and 4
                        // do not exist and width and height default to 720 by 720.
                        if (Build.VERSION.SDK_INT >= 16) {
                            img.width = cursor.getInt( 3 );
                            img.height = cursor.getInt( 4 );
                        } else {
                            img.width = 720;
                            img.height = 720;
                        }
                        imgList.add( img );
                    }
                    cursor.close();
                }
                // The count comes from the rows actually read, so a null cursor leaves the folder
                // with an empty list and a count of 0.
                folder.setCount( imgList.size() );

                sendMessage( 1, folder );
                return folder;
            } else {
                return loadAllImagesFolder( context );
            }
        } else {
            sendMessage( 1, folder );
            return folder;
        }
    }

    /**
     * Queries every matching image, sets each image's displayName to the folder name instead of
     * reading column 1, and uses the first row's path as the cover. If the cursor is null, the
     * data and count are left unset, but the folder is still posted.
     */
    private ImageFolder loadAllImagesFolder( Context context ) {
        String folderName = StringDecoder.decode( "" );
        ImageFolder                   folder     = new ImageFolder();
        folder.setName( folderName );
        ArrayList<ImageInfo> imgList = new ArrayList<>();
        ContentResolver      resolver = context.getContentResolver();
        Cursor cursor = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Build.VERSION.SDK_INT >= 16 ? new String[]{StringDecoder.decode( "" ), StringDecoder
                .decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" )} : new
                String[]{StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" )}, StringDecoder
                .decode( "" ), this.includeExtraFormats ? new String[]{StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder
                .decode( "" ), StringDecoder.decode( "" )} : new String[]{StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder
                .decode( "" )}, StringDecoder.decode( "" ) );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ImageInfo img = new ImageInfo();
                img.path = cursor.getString( 0 );
                img.displayName = folderName;
                img.time = cursor.getLong( 2 );
                if (Build.VERSION.SDK_INT >= 16) {
                    img.width = cursor.getInt( 3 );
                    img.height = cursor.getInt( 4 );
                } else {
                    img.width = 720;
                    img.height = 720;
                }
                imgList.add( img );
            }
            cursor.close();
            // The cover path is set only when at least one image was read, because an empty list
            // has no element 0.
            if (imgList.size() > 0) {
                folder.setFirstImagePath( imgList.get( 0 ).path );
            }
            folder.setDatas( imgList );
            folder.setCount( imgList.size() );
        }
        sendMessage( 1, folder );
        return folder;
    }

    /**
     * Writes the bitmap to a path from FileHelper.createImagePath. A quality of 0 is passed as the
     * boolean flag to writeBitmap. Returns null if the write fails. For every type other than 2
     * the file is also handed to the media scanner.
     */
    public static String saveBitmap( Bitmap bitmap, int type, int quality, int max_w, int max_h ) {
        String dest = FileHelper.createImagePath( type, quality );
        if (!FileHelper.writeBitmap( dest, bitmap, quality == 0, max_w, max_h )) {
            return null;
        }
        if (type != 2) {
            scanMediaFile( dest );
        }
        return dest;
    }

    /**
     * Each call builds a new Message, so results from overlapping threads do not share an object.
     */
    private void sendMessage( int type,Object result){
        Message msg=new Message();
        msg.what=type;
        msg.obj=result;
        handler.sendMessage(msg);
    }

    /**
     * Uses the application context from DrawApplication and the MIME type from LocalShareUtil. The
     * completion listener does nothing, and any exception is logged and swallowed, so callers get
     * no success signal.
     */
    public static void scanMediaFile( String filePath ) {
        try {
            File f = new File(filePath);
            Context context = DrawApplication.getInstance().getApplicationContext();
            String contentType = LocalShareUtil.getMimeType(f);
            MediaScannerConnection.scanFile(context, new String[]{f.getAbsolutePath()}, new String[]{contentType}, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call starts a new unmanaged thread with no cancellation, so overlapping calls can
     * deliver their messages in any order.
     */
    public void startScanFolders(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanFolders(context);
            }
        }).start();

    }
    public void startLoadFolderImages( final ImageFolder folder){
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadFolderImages( context,folder);
            }
        }).start();
    }

    /**
     * Read on the main thread when each message arrives, so replacing or clearing it also affects
     * results that are still pending.
     */
    public void setCallback( FolderLoadCallback callback ) {
        this.callback = callback;
    }
}
