/*
 * Loads brush packages and brushes, keeps them in memory and maps brush types and ordinals to
 * brush ids, drawables and line types. loadBuiltinPackages decrypts and parses each package config
 * found under the asset directory and stores it through PaintDbManager when it is newer than the
 * stored copy, then calls reloadPackages. reloadPackages rebuilds the in-memory package list from
 * the database, upgrades non-built-in brushes and sorts built-in items first. Lookups such as
 * getBrushById read the packages field directly, so a load must have run first, either through
 * getPackages or through one of the two load methods.
 */
package cn.galnotia.draw.paint.manager;

import android.content.res.AssetManager;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.conceal.ConcealHelper;
import cn.galnotia.draw.managers.PaintDbManager;
import cn.galnotia.draw.model.BrushType;
import cn.galnotia.draw.paint.model.BrushJson;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.model.BrushPackage;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.BrushConverter;
import cn.galnotia.draw.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lazily created singleton; the package list and the cached default brushes live on this one
 * instance.
 */
public class BrushManager {

    // decoded once at class load; the result is not used
    static {
        StringDecoder.decode("");
    }

    /**
     * Root asset folder whose subdirectories are listed in loadBuiltinPackages, each holding one
     * package config file.
     */
    public static final String BRUSH_ASSET_DIR = StringDecoder.decode("");

    private static BrushManager instance = null;
    private ArrayList<String> brushIds = new ArrayList<>();
    /**
     * Brush ids that are compared with Brush.getId in getBrushById and returned by the ordinal
     * mappings below.
     */
    public final String pencilId = StringDecoder.decode("");
    private final String ballPenId = StringDecoder.decode("");
    private final String oilPenId = StringDecoder.decode("");
    private final String hairBrushId = StringDecoder.decode("");
    private final String sprinkleId = StringDecoder.decode("");
    public final String bucketId = StringDecoder.decode("");
    public final String ballPointPenId = StringDecoder.decode("");

    private BrushManager() {
    }

    /**
     * Double-checked locking on the class object, so concurrent first callers still create only
     * one instance.
     */
    public static BrushManager getInstance() {
        if (instance == null) {
            synchronized (BrushManager.class) {
                if (instance == null) {
                    instance = new BrushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Cleared first so that repeated calls from loadBuiltinPackages keep exactly seven entries
     * rather than appending duplicates.
     */
    private void fillBrushIds() {
        brushIds.clear();
        brushIds.add(pencilId);
        brushIds.add(ballPenId);
        brushIds.add(oilPenId);
        brushIds.add(hairBrushId);
        brushIds.add(sprinkleId);
        brushIds.add(ballPointPenId);
        brushIds.add(bucketId);
    }

    /**
     * Null until the first load; after reloadPackages it holds whatever PaintDbManager returned,
     * which may also be null.
     */
    private ArrayList<BrushPackage> packages;

    /**
     * Moves built-in packages ahead of the others. Collections.sort is stable, so packages of the
     * same kind keep their database order.
     */
    private void sortPackages() {
        if (packages == null) {
            return;
        }
        Collections.sort(packages, new Comparator<BrushPackage>() {
            @Override
            public int compare(BrushPackage a, BrushPackage b) {
                // Maps built-in to 1, so a lower value sorts later. For example, [user A, built-in
                // B, user C] becomes [B, A, C].
                int buildIna = a.isBuildin() ? 1 : 0;
                int buildInb = b.isBuildin() ? 1 : 0;
                if (buildIna < buildInb) {
                    return 1;
                } else if (buildIna > buildInb) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Same stable ordering as sortPackages, applied per brush: built-in brushes come first and the
     * others follow in their original order.
     */
    private void sortBrushes(ArrayList<BrushModel.Brush.Builder> brushes) {
        if (brushes == null || brushes.isEmpty()) {
            return;
        }
        Collections.sort(brushes, new Comparator<BrushModel.Brush.Builder>() {
            @Override
            public int compare(BrushModel.Brush.Builder a, BrushModel.Brush.Builder b) {
                int buildIna = a.getBuildIn() ? 1 : 0;
                int buildInb = b.getBuildIn() ? 1 : 0;
                if (buildIna < buildInb) {
                    return 1;
                } else if (buildIna > buildInb) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Any type not listed here, such as BUCKET or the shape types, falls back to the pencil
     * drawable.
     */
    public int getBrushDrawable(BrushType type) {
        if (type == BrushType.PENCIL) {
            return R.drawable.bg_pencil;
        } else if (type == BrushType.BALL_PEN) {
            return R.drawable.bg_ball_pen;
        } else if (type == BrushType.OIL_PEN) {
            return R.drawable.bg_oil_pen;
        } else if (type == BrushType.HAIR_BRUSH) {
            return R.drawable.bg_hairbrush;
        } else if (type == BrushType.SPRINKLE) {
            return R.drawable.bg_sprinkle_pen;
        } else if (type == BrushType.BALL_POINT_PEN) {
            return R.drawable.bg_ball_point_pen;
        } else {
            return R.drawable.bg_pencil;
        }
    }

    /**
     * Resolves the type to an id and then searches the loaded packages, so types without their own
     * id end up at the pencil brush.
     */
    public BrushModel.Brush.Builder getBrushByType(BrushType type) {
        return getBrushById(getBrushId(type));
    }

    /**
     * Searches only the user brush lists, in package order, and returns the first id match. If
     * there is no match, it returns the first user brush of the first package, which requires at
     * least one package with at least one user brush.
     */
    public BrushModel.Brush.Builder getBrushById(String id) {
        for (BrushPackage p : packages) {
            List<BrushModel.Brush.Builder> brushes = p.getBrushesUser();
            for (BrushModel.Brush.Builder brush : brushes) {
                if (brush.getId().equals(id)) {
                    // The ball-point pen is forced to have no pressure and no transmit each time
                    // it is looked up. The change is made on the stored builder itself, so later
                    // readers see it too.
                    if (ballPointPenId.equals(brush.getId())) {
                        brush.setSupportPressure(false);
                        brush.setTransmit(false);
                    }
                    return brush;
                }
            }
        }
        return packages.get(0).getBrushesUser().get(0);
    }

    public String getBrushId(BrushType type) {
        return getBrushIdByOrdinal(type.ordinal());
    }

    /**
     * True only for the BUCKET and LIUYE_PEN ordinals.
     */
    public boolean isFillTool(int ordinal) {
        return ordinal == BrushType.BUCKET.ordinal() || ordinal == BrushType.LIUYE_PEN.ordinal();
    }

    /**
     * Only six ordinals have their own id. Every other ordinal, including BUCKET, gets pencilId
     * even though bucketId exists.
     */
    public String getBrushIdByOrdinal(int ordinal) {
        if (ordinal == BrushType.PENCIL.ordinal()) {
            return pencilId;
        } else if (ordinal == BrushType.BALL_PEN.ordinal()) {
            return ballPenId;
        } else if (ordinal == BrushType.OIL_PEN.ordinal()) {
            return oilPenId;
        } else if (ordinal == BrushType.HAIR_BRUSH.ordinal()) {
            return hairBrushId;
        } else if (ordinal == BrushType.SPRINKLE.ordinal()) {
            return sprinkleId;
        } else if (ordinal == BrushType.BALL_POINT_PEN.ordinal()) {
            return ballPointPenId;
        } else {
            return pencilId;
        }
    }

    /**
     * Loads lazily on the first call under the class lock. Later calls return the cached list
     * without touching the database.
     */
    public ArrayList<BrushPackage> getPackages() {
        if (packages == null) {
            synchronized (BrushManager.class) {
                if (packages == null) {
                    reloadPackages();
                }
            }
        }
        return packages;
    }

    /**
     * The star, triangle and heart shapes map to NONE, as do unknown ordinals. Only circle, line
     * and rectangle keep their own shape type.
     */
    public BrushType getBrushTypeByOrdinal(int ordinal) {
        if (ordinal == BrushType.PENCIL.ordinal()) {
            return BrushType.PENCIL;
        } else if (ordinal == BrushType.BALL_PEN.ordinal()) {
            return BrushType.BALL_PEN;
        } else if (ordinal == BrushType.OIL_PEN.ordinal()) {
            return BrushType.OIL_PEN;
        } else if (ordinal == BrushType.HAIR_BRUSH.ordinal()) {
            return BrushType.HAIR_BRUSH;
        } else if (ordinal == BrushType.SPRINKLE.ordinal()) {
            return BrushType.SPRINKLE;
        } else if (ordinal == BrushType.BALL_POINT_PEN.ordinal()) {
            return BrushType.BALL_POINT_PEN;
        } else if (ordinal == BrushType.BUCKET.ordinal()) {
            return BrushType.BUCKET;
        } else if (ordinal == BrushType.LIUYE_PEN.ordinal()) {
            return BrushType.LIUYE_PEN;
        } else if (ordinal == BrushType.EARASER.ordinal()) {
            return BrushType.EARASER;
        } else if (ordinal == BrushType.CIRCLE.ordinal()) {
            return BrushType.CIRCLE;
        } else if (ordinal == BrushType.LINE.ordinal()) {
            return BrushType.LINE;
        } else if (ordinal == BrushType.RECTANGLE.ordinal()) {
            return BrushType.RECTANGLE;
        } else if (ordinal == BrushType.FIVE_POINTED_STAR.ordinal()) {
            return BrushType.NONE;
        } else if (ordinal == BrushType.TRIANGLE.ordinal()) {
            return BrushType.NONE;
        } else if (ordinal == BrushType.HEART.ordinal()) {
            return BrushType.NONE;
        } else {
            return BrushType.NONE;
        }
    }

    /**
     * Only CIRCLE, LINE and RECTANGLE produce a geometric line type. Every other ordinal draws as
     * NORMAL.
     */
    public DrawModel.DrawLine.LineType getLineType(int ordinal) {
        if (ordinal == BrushType.CIRCLE.ordinal()) {
            return DrawModel.DrawLine.LineType.ELLIPSE;
        } else if (ordinal == BrushType.LINE.ordinal()) {
            return DrawModel.DrawLine.LineType.LINE;
        } else if (ordinal == BrushType.RECTANGLE.ordinal()) {
            return DrawModel.DrawLine.LineType.RECTANGLE;
        } else if (ordinal == BrushType.FIVE_POINTED_STAR.ordinal()) {
            return DrawModel.DrawLine.LineType.NORMAL;
        } else if (ordinal == BrushType.TRIANGLE.ordinal()) {
            return DrawModel.DrawLine.LineType.NORMAL;
        } else if (ordinal == BrushType.HEART.ordinal()) {
            return DrawModel.DrawLine.LineType.NORMAL;
        } else {
            return DrawModel.DrawLine.LineType.NORMAL;
        }
    }

    private BrushModel.Brush.Builder defaultBrush;
    private BrushModel.Brush.Builder noPressureBrush;

    /**
     * Created once from the default brush as built at the first call, with pressure and transmit
     * switched off. Later calls return that same builder.
     */
    public BrushModel.Brush.Builder getNoPressureBrush() {
        if (noPressureBrush == null) {
            noPressureBrush = BrushModel.Brush.newBuilder(getDefaultBrush().build());
            noPressureBrush.setSupportPressure(false);
            noPressureBrush.setTransmit(false);
        }
        return noPressureBrush;
    }

    /**
     * Reads the stored packages before importing any assets, so the version checks in
     * loadPackageFromAsset compare against the state before this run. An IOException from listing
     * stops the imports, but reloadPackages still runs.
     */
    public void loadBuiltinPackages() {
        fillBrushIds();
        ArrayList<BrushPackage> oldPackages = PaintDbManager.getInstance().getBrushPackages();
        AssetManager assetManager = DrawApplication.getInstance().getAssets();
        try {
            String[] assetDirs = assetManager.list(BRUSH_ASSET_DIR);
            for (String dir : assetDirs) {
                loadPackageFromAsset(BRUSH_ASSET_DIR + File.separator + dir + File.separator + StringDecoder.decode(""), oldPackages);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        reloadPackages();
    }

    /**
     * Cached on first use. The lookup goes through getBrushById, so the ball-point pen's pressure
     * and transmit flags are already off, and if it is missing the fallback first brush is cached
     * instead.
     */
    public BrushModel.Brush.Builder getDefaultBrush() {
        if (defaultBrush == null) {
            defaultBrush = getBrushById(ballPointPenId);
        }
        return defaultBrush;
    }

    /**
     * Replaces the packages field on every call. For each package it fetches the default list
     * (flag true) and the user list (flag false) and marks the package dirty. It then upgrades
     * brushes and sorts the packages; all of this is skipped when the database returns null.
     */
    public void reloadPackages() {
        PaintDbManager db = PaintDbManager.getInstance();
        packages = db.getBrushPackages();
        if (packages != null) {
            for (BrushPackage bp : packages) {
                ArrayList<BrushModel.Brush.Builder> brushesDef = db.getBrushes(bp.getId(), true);
                ArrayList<BrushModel.Brush.Builder> brushesUser = db.getBrushes(bp.getId(), false);
                // Brush lists are sorted only inside built-in packages. Other packages keep the
                // order the database returned.
                if (bp.isBuildin()) {
                    sortBrushes(brushesDef);
                    sortBrushes(brushesUser);
                }
                bp.setBrushesDefault(brushesDef);
                bp.setBrushesUser(brushesUser);
                bp.setDirty(true);
            }
            upgradePackages(packages);
            sortPackages();
        }
        onPackagesLoaded();
    }

    private void onPackagesLoaded() {
    }

    /**
     * Returns the parsed package even when it was not saved. It returns null, or a partly filled
     * package, if reading or parsing throws IOException.
     */
    public BrushPackage loadPackageFromAsset(String configFile, ArrayList<BrushPackage> oldPackages) {
        BrushPackage p = null;
        try {
            InputStream in = DrawApplication.getInstance().getAssets().open(configFile);
            // The buffer is sized by available() and filled by a single read. The bytes are
            // decrypted before being turned into a string.
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            String jsonStr = new String(ConcealHelper.decrypt(buffer));
            p = JsonUtils.parseJson(BrushPackage.class, jsonStr);

            // Each JSON brush is converted to a builder and appended to the default list. The JSON
            // list is then cleared, so only the builder form remains on the package.
            ArrayList<BrushJson> brushesJsons = p.getBrushesDefaultJson();
            for (BrushJson json : brushesJsons) {
                BrushModel.Brush.Builder brush = BrushConverter.toBrushBuilder(json);
                p.getBrushesDefault().add(brush);
                p.setDirty(true);
            }
            brushesJsons.clear();

            // Saves unless a stored package with the same id has an equal or higher version. For
            // example, stored version 3 against asset version 4 saves, while stored version 4
            // against asset version 4 skips.
            boolean shouldSave = true;
            if (oldPackages != null) {
                for (BrushPackage op : oldPackages) {
                    if (op.getId().equals(p.getId())) {
                        if (op.getVersion() >= p.getVersion()) {
                            shouldSave = false;
                        }
                    }
                }
            }
            if (shouldSave) {
                ArrayList<BrushModel.Brush.Builder> brushes = p.getBrushesDefault();
                PaintDbManager.getInstance().saveBrushes(brushes, null, 1);
                PaintDbManager.getInstance().saveBrushPackage(p);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return p;
    }

    //更新画笔包
    void upgradePackages(ArrayList<BrushPackage> packages) {
        ArrayList<BrushModel.Brush.Builder> updatedBrushes = new ArrayList<>();
        for (int i = 0; i < packages.size(); i++) {
            BrushPackage newP = packages.get(i);
            for (int j = 0; j < newP.getBrushesDefault().size(); j++) {
                BrushModel.Brush.Builder newBrush = newP.getBrushesDefault().get(j);
                boolean upgraded = upgradeBrush(newBrush);
                if (upgraded) {
                    upgradeBrush(newP.getBrushesUser().get(j));
                    updatedBrushes.add(newBrush);
                }
            }
        }
        ArrayList<String> fields = new ArrayList<>();
        fields.add(StringDecoder.decode(""));
        fields.add(StringDecoder.decode(""));
        fields.add(StringDecoder.decode(""));
        fields.add(StringDecoder.decode(""));
        fields.add(StringDecoder.decode(""));
        fields.add(StringDecoder.decode(""));
        fields.add(StringDecoder.decode(""));
        PaintDbManager.getInstance().updateBrushFields(updatedBrushes, fields);
    }

    //更新画笔
    boolean upgradeBrush(BrushModel.Brush.Builder newB) {
        boolean updated = false;
        if (!newB.getBuildIn()) {
            int currentVer = newB.getVer();
            if (newB.getMinWidth() != 1) {
                newB.setMinWidth(1);
                updated = true;
            }
            if (newB.getMaxWidth() != 500) {
                newB.setMaxWidth(500);
                updated = true;
            }
            if (currentVer < 8) {
                newB.setContrast(100);
                newB.setDepth(15);
                newB.setUseTexOffset(false);
                updated = true;
            }
            if (currentVer != 8) {
                newB.setVer(8);
                updated = true;
            }
        }
        return updated;
    }

}
