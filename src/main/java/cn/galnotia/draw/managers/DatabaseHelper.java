/*
 * Opens the app's SQLite database at schema version 34 and builds or migrates its schema by
 * running statement strings produced by StringDecoder. A fresh database gets the eleven statements
 * held in the static fields, run by onCreate. An older one is brought forward by onUpgrade, which
 * walks each version after the stored one and runs that version's statements. Four of the static
 * fields are run by both paths, so changing one alters fresh installs and the matching upgrade
 * step alike. Every execSQL failure is caught and printed rather than thrown, so opening the
 * database never fails on a bad statement.
 */
package cn.galnotia.draw.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.utils.AppPreferences;

public class DatabaseHelper extends SQLiteOpenHelper {

    static {
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        // The eleven field values are assigned here, ahead of their declarations, which Java
        // allows for plain assignments. Because the fields are final, each must be set exactly
        // once in this block or the class will not compile.
        paintParentView = StringDecoder.decode("");
        paintView = StringDecoder.decode("");
        layerManagerView = StringDecoder.decode("");
        layerManager = StringDecoder.decode("");
        StringDecoder.decode("");
        rightRecyclerView = StringDecoder.decode("");
        paintBottomView = StringDecoder.decode("");
        colorIndicatorView = StringDecoder.decode("");
        selectPenRootView = StringDecoder.decode("");
        paintVariables = StringDecoder.decode("");
        paintLayerView = StringDecoder.decode("");
        activeDraftId = StringDecoder.decode("");
    }

    /**
     * Each field holds one statement string that onCreate runs. paintParentView, paintVariables,
     * paintLayerView and activeDraftId are also run by upgrade steps 28, 2, 5 and 10 respectively.
     */
    private static final String paintParentView;
    private static final String paintView;
    private static final String layerManagerView;
    private static final String paintBottomView;
    private static final String activeDraftId;
    private static final String selectPenRootView;
    private static final String paintVariables;
    private static final String layerManager;
    private static final String paintLayerView;
    private static final String rightRecyclerView;
    private static final String colorIndicatorView;

    public DatabaseHelper(Context context) {
        // The null cursor factory makes SQLiteOpenHelper use its default. Version 34 must equal
        // the highest case in onUpgrade: raising it without adding a case for each new version
        // runs no changes for those versions.
        super(context, StringDecoder.decode(""), null, 34);
    }

    /**
     * SQLiteOpenHelper calls this only when the database has no stored version, and the statements
     * run in the listed order, so a statement that needs an earlier one must stay after it. One
     * try covers all eleven, so the first failure skips the rest. Because the exception is
     * swallowed, the helper still records version 34, and later opens will not call onCreate or
     * onUpgrade again to fill the gap.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(paintView);
            db.execSQL(layerManagerView);
            db.execSQL(rightRecyclerView);
            db.execSQL(paintBottomView);
            db.execSQL(layerManager);
            db.execSQL(selectPenRootView);
            db.execSQL(colorIndicatorView);
            db.execSQL(paintVariables);
            db.execSQL(paintLayerView);
            db.execSQL(activeDraftId);
            // paintParentView runs last here, while in the upgrade path it is the first statement
            // of version 28.
            db.execSQL(paintParentView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Applies every schema step between the old and the new version; a failing step is logged and skipped.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is at least 1 here, since SQLiteOpenHelper sends a version-0 database to
        // onCreate, so m starts at 2 or later. For example, an old version of 26 with a new
        // version of 34 runs cases 27 through 34 in ascending order, eight steps in all.
        for (int m = oldVersion + 1; m <= newVersion; m++) {
            // A version with no case, such as anything above 34, matches nothing and is passed
            // over without effect.
            switch (m) {
                case 2:
                    // Each case has its own try, so a failure skips only the statements after it
                    // within that case, and the loop still goes on to the next version.
                    try {
                        // Reuses the paintVariables statement that onCreate also runs, so editing
                        // that field changes both paths.
                        db.execSQL(paintVariables);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        // paintLayerView, shared with onCreate, runs first; if it throws, the two
                        // statements after it in version 5 are not run.
                        db.execSQL(paintLayerView);
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 8:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 9:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 10:
                    try {
                        // activeDraftId, shared with onCreate, runs first; if it throws, the
                        // second statement of version 10 is not run.
                        db.execSQL(activeDraftId);
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 11:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 12:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 13:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 14:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 15:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 16:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 17:
                    try {
                        // Six statements share one try, so a throw in any of them leaves every
                        // later one in version 17 unrun, while versions 18 onward still run.
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 18:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 19:
                    try {
                        // The preference is written before either statement, so it stays set even
                        // if both statements then fail. It is written only for databases that pass
                        // through version 19 on upgrade, never for one created fresh by onCreate.
                        AppPreferences.setBoolean(StringDecoder.decode(""), true);
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 20:
                    try {
                        // Versions 20 through 23 each run two statements; as elsewhere, the second
                        // runs only if the first succeeds.
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 21:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 22:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 23:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 24:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 25:
                    try {
                        // Versions 25, 26 and 27 each run a single statement, so a failure there
                        // leaves nothing else in that step unrun.
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 26:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 27:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 28:
                    try {
                        // paintParentView, shared with onCreate, runs first; if it throws, the
                        // four statements after it in version 28 are not run.
                        db.execSQL(paintParentView);
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 29:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 30:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 31:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 32:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 33:
                    try {
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 34:
                    try {
                        // Version 34 is the last step and matches the constructor's version. A
                        // failure here is printed like the others, and the helper still stores 34
                        // once onUpgrade returns.
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                        db.execSQL(StringDecoder.decode(""));
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    break;
            }
        }
    }
}
