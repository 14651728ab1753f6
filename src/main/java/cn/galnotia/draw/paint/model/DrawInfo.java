/*
 * Holds one drawing draft's state and moves it between memory, files and the draft database. There
 * are two pairs of protobuf builders, committed paint/brush data and an auto-save pair that
 * collects new work, plus a metadata builder whose folder name, storage id, external flag and user
 * id decide every file path. createDrawInfo sets up a new draft and load reads an existing one.
 * saveData then either merges the auto-save pair into the committed pair or snapshots only the
 * auto-save pair, and save writes the result through temporary files. A helper JSON file carries a
 * "temporaries valid" flag, which checkIfSaveFailedAndRecovery reads to finish or discard a save
 * that was interrupted.
 */
package cn.galnotia.draw.paint.model;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.managers.PaintDbManager;
import cn.galnotia.draw.model.DraftHelpInfo;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.JsonUtils;
import cn.galnotia.draw.utils.SafFileUtils;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vondear.rxtools.RxDeviceTool;
import com.vondear.rxtools.RxFileTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class DrawInfo {
    /**
     * Names of the files kept inside a draft folder. The paint, brush and draft-info files each
     * have a temporary sibling that save writes first and then renames over the real file.
     */
    public static final String PAINT_DATA_NAME =StringDecoder.decode("");
    public static final String BRUSH_DATA_NAME =StringDecoder.decode("");
    private static final String PAINT_DATA_TMP_NAME =StringDecoder.decode("");
    private static final String BRUSH_DATA_TMP_NAME =StringDecoder.decode("");
    private static final String AUTO_SAVE_PAINT_DATA_NAME =StringDecoder.decode("");
    private static final String AUTO_SAVE_BRUSH_DATA_NAME =StringDecoder.decode("");
    private static final String AUTO_SAVE_PAINT_DATA_TMP_NAME =StringDecoder.decode("");
    private static final String AUTO_SAVE_BRUSH_DATA_TMP_NAME =StringDecoder.decode("");
    private static final String COVER_NAME_OLD=StringDecoder.decode("");
    private static final String COVER_NAME=StringDecoder.decode("");
    public static final String PHOTO_FOLDER_NAME=StringDecoder.decode("");
    public static final String DRAFT_INFO_DATA_NAME=StringDecoder.decode("");
    public static final String DRAFT_INFO_DATA_TMP_NAME=StringDecoder.decode("");
    public static final String  DRAFT_HELPER=StringDecoder.decode("");
    private static final String SELF_DEFINE_TEX=StringDecoder.decode("");
    /**
     * Draft metadata. Every path getter rebuilds its path from this builder's folder name,
     * external flag, storage id and user id, so replacing the builder (setExportDraftInfo, or
     * recovery) changes where all files resolve.
     */
    private ExportDraftInfoModel.ExportDraftInfo.Builder  exportDraftInfo;
    /**
     * Committed drawing data, read from the main paint file by load. A full save appends the
     * auto-save actions to it and overwrites its settings from the auto-save builder.
     */
    private DrawModel.DrawData.Builder drawDataBuilder;
    private BrushModel.BrushData.Builder brushDataBuilder;
    /**
     * Working drawing data that receives new actions and canvas changes (setCanvasInfo writes
     * here). A full save moves its actions into the committed builder and then empties its action
     * list.
     */
    private DrawModel.DrawData.Builder autoSaveDrawDataBuilder;
    private BrushModel.BrushData.Builder autoSaveBrushDataBuilder;
    /**
     * Passed to FileHelper.buildFolderPath, and it also changes how getTexturesFolderPath picks
     * its folder.
     */
    private boolean isDownload;
    public boolean removeOtherReplayAction=false;
    /**
     * Texture folder path, worked out on the first getTexturesFolderPath call and reused after
     * that.
     */
    private String textureFolderPath=null;
    public DrawInfo(){
        this(false);
    }
    /**
     * Both draw builders get the same defaults: white background, a device string, a
     * picture-count-set flag and creation version 1. The brush builders start empty. No folder
     * name is set here, so createDrawInfo or setExportDraftInfo must supply one before the path
     * getters mean anything. A null argument fails when it is unboxed.
     */
    public DrawInfo(Boolean  isDownload){
        this.isDownload=isDownload;
        exportDraftInfo=ExportDraftInfoModel.ExportDraftInfo.newBuilder();
        exportDraftInfo.setPaintTime(0);

        drawDataBuilder=DrawModel.DrawData.newBuilder();
        brushDataBuilder=BrushModel.BrushData.newBuilder();
        autoSaveDrawDataBuilder=DrawModel.DrawData.newBuilder();
        autoSaveBrushDataBuilder=BrushModel.BrushData.newBuilder();
        // Device label built from the manufacturer and the brand/model, joined by a decoded
        // separator.
        String device=RxDeviceTool.getBuildMANUFACTURER()+StringDecoder.decode("")+RxDeviceTool.getBuildBrandModel();
        drawDataBuilder.setBgColor(Color.WHITE);
        drawDataBuilder.setDevice(device);
        drawDataBuilder.setHasSetPicCount(true);
        drawDataBuilder.setCreateVer(1);
        autoSaveDrawDataBuilder.setBgColor(Color.WHITE);
        autoSaveDrawDataBuilder.setDevice(device);
        autoSaveDrawDataBuilder.setHasSetPicCount(true);
        autoSaveDrawDataBuilder.setCreateVer(1);

    }
    public  static  DrawInfo  createDrawInfo(){
       return createDrawInfo(null);
    }
    public static DrawInfo createDrawInfo(WebSocketDataEntity.Room room){
        return createDrawInfo(room,null);
    }
    public static String newFolderName(){
        return newFolderName(null);
    }
    public static String newFolderName(WebSocketDataEntity.Room room){
        return newFolderName(room,null);
    }
    /**
     * Builds a fresh draft. The folder name comes from newFolderName, the create and modify times
     * both take the same current millisecond value (the create time as a string), and the owner
     * and storage come from CommonHelper, so loginUser and selectedItem must be set. Layer
     * compression is on with type 2 and the draft is external. Room id and room paint version fall
     * back to 0 without a room.
     */
    public static DrawInfo createDrawInfo(WebSocketDataEntity.Room room,String folderName){
        DrawInfo drawInfo=new DrawInfo();
        ExportDraftInfoModel.ExportDraftInfo.Builder exportDraftInfo=drawInfo.getExportDraftInfo();
        exportDraftInfo.setFolderName(newFolderName(room,folderName));
        long current=System.currentTimeMillis();
        exportDraftInfo.setCreateTime("" + current);
        exportDraftInfo.setModifyTime(current);
        exportDraftInfo.setUserId(CommonHelper.loginUser.getId());
        exportDraftInfo.setCompressLayerData(true);
        exportDraftInfo.setCompressLayerType(2);
        exportDraftInfo.setIsExternal(true);
        exportDraftInfo.setTitle("");
        exportDraftInfo.setActiveId(-1);
        exportDraftInfo.setActiveName("");
        // Stores the Java ordinal of SELF_DEFINE as the rate type number.
        exportDraftInfo.setRateType(DrawModel.DrawData.CanvasRateType.SELF_DEFINE.ordinal());
        exportDraftInfo.setPaintVer(1);
        exportDraftInfo.setHasSetPicCount(true);
        exportDraftInfo.setSyncPos(0);
        exportDraftInfo.setRoomId(room==null?0:room.getId());
        exportDraftInfo.setMpVer(room!=null?room.getPaintVersion():0);
        String storageId=CommonHelper.selectedItem.storageId;
        exportDraftInfo.setStorageId(storageId);
        // A room draft's folder name is the same every time for a given user and room. Whatever
        // folder already sits at that path is deleted here, so the new draft starts from an empty
        // directory before createFolder builds it.
        RxFileTool.deleteDir(drawInfo.getFolderPathNotMakeExist());
        drawInfo.createFolder(storageId);
        return drawInfo;
    }
    //room==null时：folderName为空返回uuid名字；有值时若已存在同名草稿则返回uuid，否则返回该值
    public static String newFolderName(WebSocketDataEntity.Room room,String folderName){
        if (room==null){
            if (TextUtils.isEmpty(folderName)){
                return UUID.randomUUID().toString();
            }
            // A draft already stored under the requested name makes that name taken, so a random
            // UUID is used in its place.
            DrawInfo existingDraft=PaintDbManager.getInstance().getDrawInfo(folderName, true, -1);
            if (existingDraft!=null){
                return UUID.randomUUID().toString();
            }
            return folderName;
        }
        // With a room, the name is the user id, a decoded separator and the room id. It is not
        // checked for uniqueness, so repeated calls for the same room give the same folder.
        return  CommonHelper.loginUser.getId()+StringDecoder.decode("")+room.getId();
    }
    /**
     * Calls FileHelper.buildFolderPath for its side effect. Any exception is swallowed and
     * reported as false.
     */
    private boolean createFolder(String storageId){
        try {
            FileHelper.buildFolderPath(exportDraftInfo.getFolderName(), isDownload, exportDraftInfo.getIsExternal(),storageId, exportDraftInfo.getUserId());
            return true;
        }catch (Exception e){
        }
        return false;
    }
    public ExportDraftInfoModel.ExportDraftInfo.Builder  getExportDraftInfo(){
        return exportDraftInfo;
    }
    /**
     * Copies the content and canvas fields of a parsed metadata message into the current builder.
     * Folder name, storage id, user id, external flag, parent folder and create/modify times are
     * not copied, so the draft's location and identity stay as they are. A null message changes
     * nothing.
     */
    public void setDataFromExportDraftInfo(ExportDraftInfoModel.ExportDraftInfo exportDraftInfo){
        if(null == exportDraftInfo){
            return;
        }
        this.exportDraftInfo.setTitle(exportDraftInfo.getTitle());
        this.exportDraftInfo.setActiveName(exportDraftInfo.getActiveName());
        this.exportDraftInfo.setActiveId(exportDraftInfo.getActiveId());
        this.exportDraftInfo.setIsAutoSave(exportDraftInfo.getIsAutoSave());
        this.exportDraftInfo.setCompressLayerData(exportDraftInfo.getCompressLayerData());
        this.exportDraftInfo.setCompressLayerType(exportDraftInfo.getCompressLayerType());
        this.exportDraftInfo.setCoverWidth(exportDraftInfo.getCoverWidth());
        this.exportDraftInfo.setCoverHeight(exportDraftInfo.getCoverHeight());
        this.exportDraftInfo.setRateType(exportDraftInfo.getRateType());
        this.exportDraftInfo.setCanvasWidth(exportDraftInfo.getCanvasWidth());
        this.exportDraftInfo.setCanvasHeight(exportDraftInfo.getCanvasHeight());
        this.exportDraftInfo.setPaintVer(exportDraftInfo.getPaintVer());
        this.exportDraftInfo.setFullScreen(exportDraftInfo.getFullScreen());
        this.exportDraftInfo.setScreenWidth(exportDraftInfo.getScreenWidth());
        this.exportDraftInfo.setScreenHeight(exportDraftInfo.getScreenHeight());

        this.exportDraftInfo.setMaxLayerCount(exportDraftInfo.getMaxLayerCount());
        this.exportDraftInfo.setLayerCount(exportDraftInfo.getLayerCount());
        this.exportDraftInfo.setMaxMem(exportDraftInfo.getMaxMem());
        this.exportDraftInfo.setFinalMem(exportDraftInfo.getFinalMem());
        this.exportDraftInfo.setInitCanvasWidth(exportDraftInfo.getInitCanvasWidth());
        this.exportDraftInfo.setInitCanvasHeight(exportDraftInfo.getInitCanvasHeight());
        this.exportDraftInfo.setInitRateType(exportDraftInfo.getInitRateType());
        this.exportDraftInfo.setMaxCanvasSize(exportDraftInfo.getMaxCanvasSize());
        this.exportDraftInfo.setHasSetPicCount(exportDraftInfo.getHasSetPicCount());
        this.exportDraftInfo.setPicCount(exportDraftInfo.getPicCount());
        this.exportDraftInfo.setRoomId(exportDraftInfo.getRoomId());
        this.exportDraftInfo.setSyncPos(exportDraftInfo.getSyncPos());
        this.exportDraftInfo.setLastSaveSynPos(exportDraftInfo.getLastSaveSynPos());
        this.exportDraftInfo.setMpVer(exportDraftInfo.getMpVer());
        this.exportDraftInfo.setPaintTime(exportDraftInfo.getPaintTime());
    }
   /**
    * Replaces the metadata reference itself, not its contents. Later path lookups follow the new
    * builder's folder fields.
    */
   public void  setExportDraftInfo(ExportDraftInfoModel.ExportDraftInfo.Builder  exportDraftInfo){
        this.exportDraftInfo=exportDraftInfo;
    }
    public String getFolderName() {
        return exportDraftInfo.getFolderName();
    }
    public DrawModel.DrawData.Builder getDrawDataBuilder(){
        return drawDataBuilder;
    }
    public void  setDrawDataBuilder(DrawModel.DrawData.Builder drawDataBuilder){
        this.drawDataBuilder =drawDataBuilder;
    }
    public  void  setBrushDataBuilder(BrushModel.BrushData.Builder brushDataBuilder){
        this.brushDataBuilder =brushDataBuilder;
    }
    public  BrushModel.BrushData.Builder getBrushDataBuilder(){
        return brushDataBuilder;
    }
    /**
     * An action counts as a line when it is a DrawLine itself or a PaintMsg wrapping a DrawLine.
     * Only the wrapped form is tallied per user id in sparseIntArray, and only when the array is
     * non-null. For example, [PaintMsg(user 7, DrawLine), DrawLine, PaintMsg(user 7, other)] gives
     * true, true, false and leaves {7: 1}. A PaintMsg that fails to unpack is logged and counts as
     * false.
     */
    public static  boolean  isLineAction ( Any action, SparseIntArray sparseIntArray){
        if(action.is(LayerAction.PaintMsg.class)){
            try {
                LayerAction.PaintMsg paintMsg= action.unpack(LayerAction.PaintMsg.class);
                if (paintMsg.getMsg().is(DrawModel.DrawLine.class)){
                    if(null != sparseIntArray){
                        int count=sparseIntArray.get(paintMsg.getUserId(), 0);
                        sparseIntArray.put(paintMsg.getUserId(),count+1);
                    }
                    return  true;
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }else if (action.is(DrawModel.DrawLine.class)){
            return  true;
        }
        return  false;
    }
    /**
     * Always counts the committed action list. With allCount it also counts the auto-save action
     * list and the auto-save redo/undo list, but never the committed redo/undo list. The per-user
     * tallies build up across every list scanned.
     */
    public int getDrawLineCount( SparseIntArray sparseIntArray,boolean  allCount){
        int count=0;
        for( Any any :drawDataBuilder.getAllActionsList()){
            if( isLineAction (any,sparseIntArray)){
                count++;
            }
        }
        if(allCount){
            for( Any any :autoSaveDrawDataBuilder.getAllActionsList()){
                if( isLineAction (any,sparseIntArray)){
                    count++;
                }
            }
            for( Any any :autoSaveDrawDataBuilder.getRedoUndoActionsList()){
                if( isLineAction (any,sparseIntArray)){
                    count++;
                }
            }
        }

        return  count;
    }
    /**
     * Looks only at the two action lists. Redo/undo, transfer and replay actions do not make a
     * draft non-empty.
     */
    public boolean isEmpty(){
        return drawDataBuilder.getAllActionsCount()==0&&autoSaveDrawDataBuilder.getAllActionsCount()==0;
    }
    public void setAutoSaveDrawDataBuilder(DrawModel.DrawData.Builder autoSaveDrawDataBuilder) {
        this.autoSaveDrawDataBuilder = autoSaveDrawDataBuilder;
    }

    public DrawModel.DrawData.Builder getAutoSaveDrawDataBuilder() {
        return autoSaveDrawDataBuilder;
    }

    public void setAutoSaveBrushDataBuilder(BrushModel.BrushData.Builder autoSaveBrushDataBuilder) {
        this.autoSaveBrushDataBuilder = autoSaveBrushDataBuilder;
    }

    public BrushModel.BrushData.Builder getAutoSaveBrushDataBuilder() {
        return autoSaveBrushDataBuilder;
    }

    /**
     * Each path getter goes through getFolderPath, so FileHelper.buildFolderPath runs on every
     * call.
     */
    public String getPaintDataPath() {
        return  getFolderPath()+File.separator+PAINT_DATA_NAME;
    }

    public String getBrushDataPath() {
        return  getFolderPath()+File.separator+BRUSH_DATA_NAME;
    }

    public String getAutoSaveBrushDataPath() {
        return  getFolderPath()+File.separator+AUTO_SAVE_BRUSH_DATA_NAME;
    }
    public String getAutoSavePaintDataPath() {
        return  getFolderPath()+File.separator+AUTO_SAVE_PAINT_DATA_NAME;
    }

    /**
     * Records the brush in the auto-save map with a count of 1, replacing any entry already under
     * that certificate. A full save merges this map into the committed one.
     */
    public void addBrushInfo(String certificate,BrushModel.Brush  brush){
        autoSaveBrushDataBuilder.putBrushInfos(certificate,BrushModel.BrushInfo.newBuilder().setBrush(brush).setBrushCount(1).build());
    }
    /**
     * The caller picks which brush map to search, committed or auto-save. An unknown certificate
     * gives null.
     */
    public BrushModel.Brush getBrushByCertificate(BrushModel.BrushData.Builder builder,String certificate){
        BrushModel.BrushInfo brushInfo=builder.getBrushInfosOrDefault(certificate,null);
        if(null != brushInfo){
            return  brushInfo.getBrush();
        }
        return null;
    }
    /**
     * Builds the same folder path as getFolderPath but without the isDownload flag. createDrawInfo
     * uses it to delete a folder before creating one.
     */
    public String getFolderPathNotMakeExist() {
        return   FileHelper.buildFolderPathNotMakeExist(exportDraftInfo.getFolderName(),exportDraftInfo.getIsExternal(),exportDraftInfo.getStorageId(), exportDraftInfo.getUserId());
    }
    public String getFolderPath() {
        return   FileHelper.buildFolderPath(exportDraftInfo.getFolderName(),isDownload,exportDraftInfo.getIsExternal(),exportDraftInfo.getStorageId(), exportDraftInfo.getUserId());
    }
    /**
     * An unnamed draft deletes nothing.
     */
    public void deleteFolder(){
        if(!TextUtils.isEmpty(getFolderName())){
            FileHelper.deleteFolder(getFolderPath());
        }
    }
    public String getDraftInfoPath() {
        return   getFolderPath()+File.separator+ DRAFT_INFO_DATA_NAME;
    }
    /**
     * Save protocol: clear the helper flag, write every temporary file, set the flag, rename the
     * temporaries over the real files, record the draft in the database, then clear the flag
     * again. The result is 0 on success, and each failing step has its own code: 1 or 7 or 14 for
     * helper writes, 2/4 or 3/5 for main or auto-save temp writes, 6 for draft info, 8 to 12 for
     * renames, 13 for the database. The argument must come from saveData.
     */
    public int save(SaveStorageData saveStorageData){
        Context  context=DrawApplication.getInstance();
        DraftHelpInfo  draftHelpInfo=new DraftHelpInfo();
        draftHelpInfo.setTmpValid(false);
        boolean result=JsonUtils.writeJsonFile(context,getHelpFilePath(),draftHelpInfo);
        if(!result){
            return 1;
        }
        if(!saveStorageData.isAutoSave){
            //需要先保存一个tmp文件，临时文件保存完成后再修改路径，最后相关配置入库。
            boolean flag= FileHelper.writeProtoFile(context,getPaintDataTmpPath(),saveStorageData.drawData);
            if(!flag){
                return 2;
            }
            flag= FileHelper.writeProtoFile(context,getBrushDataTmpPath(),saveStorageData.brushData);
            if(!flag){
                return 4;
            }
        }else {
            //需要先保存一个tmp文件，临时文件保存完成后再修改路径，最后相关配置入库。
            boolean flag= FileHelper.writeProtoFile(context, getAutoSavePaintDataTmpPath(),saveStorageData.drawData);
            if(!flag){
                return 3;
            }
            flag= FileHelper.writeProtoFile(context, getAutoSaveBrushDataTmpPath(),saveStorageData.brushData);
            if(!flag){
                return 5;
            }
        }

        if(saveStorageData.ifSaveExternal){
            boolean flag= FileHelper.writeProtoFile(context,getDraftInfoTmpPath(),exportDraftInfo.build());
            if(!flag){
                return  6;
            }
        }

        // The flag is set only after every temporary file is fully written. If a crash happens
        // before this point, recovery deletes the temporaries and the previous files stay
        // untouched. If it happens after, recovery completes the renames.
        draftHelpInfo.setTmpValid(true);
        result=JsonUtils.writeJsonFile(context,getHelpFilePath(),draftHelpInfo);
        if(!result){
            return 7;
        }

        if(!saveStorageData.isAutoSave){
            result= renameTo(context,getPaintDataTmpPath(),getPaintDataPath());
            if(!result){
                return 8;
            }
            result= renameTo(context,getBrushDataTmpPath(),getBrushDataPath());
            if(!result){
                return 9;
            }

        }else {
            result= renameTo(context,getAutoSavePaintDataTmpPath(),getAutoSavePaintDataPath());
            if(!result){
                return 10;
            }
            result= renameTo(context,getAutoSaveBrushDataTmpPath(),getAutoSaveBrushDataPath());
            if(!result){
                return 11;
            }
        }
        // Only external drafts keep a draft-info file, matching the temp write above.
        if(saveStorageData.ifSaveExternal){
            result= renameTo(context,getDraftInfoTmpPath(),getDraftInfoPath());
            if(!result){
                return 12;
            }
        }
        // The database is updated only once every file is in its final place.
        result= PaintDbManager.getInstance().saveDrawInfo(this);
        if(!result){
            return 13;
        }
        // Clearing the flag marks the save as finished, so a later recovery does not act on the
        // folder.
        draftHelpInfo.setTmpValid(false);
        result=JsonUtils.writeJsonFile(context,getHelpFilePath(),draftHelpInfo);
        if(!result){
            return 14;
        }
        return 0;
    }
    /**
     * Deletes an existing target first and then renames the source onto it. It returns false
     * without renaming when that deletion fails or the source is missing. Between the delete and
     * the rename only the temporary copy exists, which is the gap the helper flag in save and
     * recovery covers.
     */
    private  boolean  renameTo(Context context,String  oldPath,String newPath){
        boolean newNameExist=false;
        File newFile=new File(newPath);
        if(newFile.exists()){
            boolean removeResult= SafFileUtils.deleteFile(context,newFile);
            newNameExist=!removeResult;
        }
        File oldFile=new File(oldPath);
        boolean oldNameExist=oldFile.exists();

        boolean result = false;
        if(oldNameExist&&!newNameExist){
            result= SafFileUtils.renameFile(context,oldFile,newFile);
            if (!result) {
                //重命名失败
                return  false;
            }else {
                //重命名成功
                return  true;
            }
        }
        return false;
    }

    public String getPaintDataTmpPath(){
        return   getFolderPath()+File.separator+ PAINT_DATA_TMP_NAME;
    }
    public String getBrushDataTmpPath(){
        return    getFolderPath()+File.separator+ BRUSH_DATA_TMP_NAME;
    }
    public String getAutoSavePaintDataTmpPath(){
        return   getFolderPath()+File.separator+ AUTO_SAVE_PAINT_DATA_TMP_NAME;
    }
    public String getAutoSaveBrushDataTmpPath(){
        return  getFolderPath()+File.separator+ AUTO_SAVE_BRUSH_DATA_TMP_NAME;
    }
    public String getDraftInfoTmpPath(){
        return   getFolderPath()+File.separator+ DRAFT_INFO_DATA_TMP_NAME;
    }
    /**
     * Creates the layer subfolder, if needed, on every call.
     */
    public  String getLayerFolderPath(){
        String layerFolderPath= getFolderPath()+ File.separator+ StringDecoder.decode("");
        FileHelper.createDirectory(layerFolderPath);
        return  layerFolderPath;
    }
    /**
     * Downloaded drafts use the texture subfolder only if it already exists, otherwise the draft
     * folder itself, and create nothing. Other drafts always get the subfolder created. Once
     * cached, the path ignores later changes to the folder metadata.
     */
    public  String getTexturesFolderPath(){
        if(textureFolderPath==null){
            textureFolderPath=getFolderPath()+ File.separator+ SELF_DEFINE_TEX;
            if(isDownload){
                File  file=new File(textureFolderPath);
                if(!file.exists()){
                    textureFolderPath=getFolderPath();
                }
            }else {
                FileHelper.createDirectory(textureFolderPath);
            }
        }
        return textureFolderPath;
    }
    public  String getPhotoFolderPath(){
        String  photoFolderPath=getFolderPath()+ File.separator+ PHOTO_FOLDER_NAME;
        FileHelper.createDirectory(photoFolderPath);
        return photoFolderPath;
    }
    public  String getPhotoFolderPathNotMakeEixist(){
        return   getFolderPathNotMakeExist()+ File.separator+ PHOTO_FOLDER_NAME;
    }
    /**
     * isNew always gives the current cover name. Otherwise the current name is used if that file
     * exists, and the older name is returned without checking whether it exists.
     */
    public String getCoverPath(boolean isNew){
        String coverPath=getFolderPath()+File.separator+COVER_NAME;
        if(isNew){
            return   coverPath;
        }
        File  file=new File(coverPath);
        if(file.exists()){
            return   coverPath;
        }
        return getFolderPath()+File.separator+ COVER_NAME_OLD;

    }
    public String getCacheFolderPathNotMakeExist(){
        return getFolderPathNotMakeExist()+File.separator+StringDecoder.decode("");
    }
    public String getHelpFilePath(){
        return getFolderPath()+File.separator+DRAFT_HELPER;
    }

    /**
     * When the helper file reads back with the flag set, every non-empty temporary file is renamed
     * over its target. For example, a crash after the main paint rename but before the brush
     * rename leaves only the brush temp, which is moved now. The metadata is then re-read from the
     * final draft-info file and stored in the database, and the flag is cleared. In every other
     * case, including a missing or unreadable helper file, all five temporaries are deleted.
     */
    public  void  checkIfSaveFailedAndRecovery(Context  context){
        DraftHelpInfo draftHelpInfo=JsonUtils.readJson(getHelpFilePath(), DraftHelpInfo.class);
        File paintDataTmpFile=new File(getPaintDataTmpPath());
        File brushDataTmpFile=new File(getBrushDataTmpPath());
        File autoPaintDataTmpFile=new File(getAutoSavePaintDataTmpPath());
        File autoBrushDataTmpFile=new File(getAutoSaveBrushDataTmpPath());
        File draftInfoTmpFile=new File(getDraftInfoTmpPath());

        // Zero-length temporaries are left in place rather than promoted.
        if(draftHelpInfo!=null&&draftHelpInfo.isTmpValid()){
            if(paintDataTmpFile.exists()&&paintDataTmpFile.length()>0){
                renameTo(context,getPaintDataTmpPath(),getPaintDataPath());
            }
            if(brushDataTmpFile.exists()&&brushDataTmpFile.length()>0){
                renameTo(context,getBrushDataTmpPath(),getBrushDataPath());
            }
            if(autoPaintDataTmpFile.exists()&&autoPaintDataTmpFile.length()>0){
                renameTo(context,getAutoSavePaintDataTmpPath(),getAutoSavePaintDataPath());
            }
            if(autoBrushDataTmpFile.exists()&&autoBrushDataTmpFile.length()>0){
                renameTo(context,getAutoSaveBrushDataTmpPath(),getAutoSaveBrushDataPath());
            }
            if(draftInfoTmpFile.exists()&&draftInfoTmpFile.length()>0){
                renameTo(context,getDraftInfoTmpPath(),getDraftInfoPath());
            }
            InputStream inputStream=null;
            try {
                File draftInfoFile=new File( getDraftInfoPath());
                inputStream= SafFileUtils.openInput(context,draftInfoFile);
                ExportDraftInfoModel.ExportDraftInfo.Builder exportDraftBuilder;
                // The parsed file replaces the whole metadata builder, so the fields kept in
                // memory are dropped in favour of what the interrupted save wrote.
                exportDraftBuilder=ExportDraftInfoModel.ExportDraftInfo.newBuilder(ExportDraftInfoModel.ExportDraftInfo.parseFrom(inputStream));
                this.exportDraftInfo=exportDraftBuilder;
                PaintDbManager.getInstance().saveDrawInfo(this);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            draftHelpInfo.setTmpValid(false);
            JsonUtils.writeJsonFile(context,getHelpFilePath(),draftHelpInfo);
        }else {
            SafFileUtils.deleteFile(context,paintDataTmpFile);
            SafFileUtils.deleteFile(context,brushDataTmpFile);
            SafFileUtils.deleteFile(context,autoPaintDataTmpFile);
            SafFileUtils.deleteFile(context,autoBrushDataTmpFile);
            SafFileUtils.deleteFile(context,draftInfoTmpFile);
        }
    }
    /**
     * Committed data is read only when both main files exist. Auto-save data is read only when the
     * metadata says the last save was an auto-save. A parse failure on either file of a pair
     * leaves that pair's flag false, even if its paint builder was already replaced. Returns true
     * if either pair loaded.
     */
    public boolean load(){
        boolean hasOldData=false;
        File paintDataFile=new File( getPaintDataPath());
        File brushDataFile=new File(getBrushDataPath());
        if (paintDataFile.exists()&&brushDataFile.exists()){
            FileInputStream paintFileInputStream=null;
            FileInputStream brushFileInputStream=null;
            try {
                paintFileInputStream=new FileInputStream(paintDataFile);
                drawDataBuilder = DrawModel.DrawData.newBuilder(DrawModel.DrawData.parseFrom(paintFileInputStream));
                brushFileInputStream=new FileInputStream(brushDataFile);
                brushDataBuilder=BrushModel.BrushData.parseFrom(brushFileInputStream).toBuilder();
                hasOldData=true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (paintFileInputStream != null) {
                    try {
                        paintFileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (brushFileInputStream != null) {
                    try {
                        brushFileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        boolean hasAutoSaveData=false;
        if(exportDraftInfo.getIsAutoSave()){
            File autoSavePaintDataFile=new File( getAutoSavePaintDataPath());
            File autoSaveBrushDataFile=new File(getAutoSaveBrushDataPath());
            FileInputStream autoSavePaintFileInputStream=null;
            FileInputStream autoSaveBrushFileInputStream=null;
            try {
                autoSavePaintFileInputStream=new FileInputStream(autoSavePaintDataFile);
                autoSaveDrawDataBuilder = DrawModel.DrawData.newBuilder(DrawModel.DrawData.parseFrom(autoSavePaintFileInputStream));
                autoSaveBrushFileInputStream =new FileInputStream(autoSaveBrushDataFile);
                autoSaveBrushDataBuilder=BrushModel.BrushData.parseFrom(autoSaveBrushFileInputStream).toBuilder();
                hasAutoSaveData=true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (autoSavePaintFileInputStream != null) {
                    try {
                        autoSavePaintFileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (autoSaveBrushFileInputStream != null) {
                    try {
                        autoSaveBrushFileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Without committed data the committed builders are reset to empty, which drops the
        // constructor defaults. The auto-save pair stays as loaded or as constructed.
        if(!hasOldData){
            drawDataBuilder=DrawModel.DrawData.newBuilder();
            brushDataBuilder=BrushModel.BrushData.newBuilder();
        }else if(!hasAutoSaveData){
            autoSaveDrawDataBuilder=DrawModel.DrawData.newBuilder();
            autoSaveBrushDataBuilder=BrushModel.BrushData.newBuilder();
        }
        // Seeds the fresh auto-save builder with every committed setting, user, layer group,
        // transfer, redo/undo and replay list, but not the committed actions. Those stay only in
        // the committed builder, which is what lets saveData append the auto-save actions without
        // duplicating anything.
        if(hasOldData&&!hasAutoSaveData){
            //设置自动保存
            autoSaveDrawDataBuilder.setBgColor(drawDataBuilder.getBgColor());
            autoSaveDrawDataBuilder.setBgIsHide(drawDataBuilder.getBgIsHide());
            autoSaveDrawDataBuilder.setDevice(drawDataBuilder.getDevice());
            autoSaveDrawDataBuilder.setLayerCount(drawDataBuilder.getLayerCount());
            autoSaveDrawDataBuilder.setActiveLayer(drawDataBuilder.getActiveLayer());
            autoSaveDrawDataBuilder.setMaxLayerCount(drawDataBuilder.getMaxLayerCount());
            autoSaveDrawDataBuilder.setMaxMem(drawDataBuilder.getMaxMem());
            autoSaveDrawDataBuilder.setFinalMem(drawDataBuilder.getFinalMem());
            autoSaveDrawDataBuilder.setCanvasWidth(drawDataBuilder.getCanvasWidth());
            autoSaveDrawDataBuilder.setCanvasHeight(drawDataBuilder.getCanvasHeight());
            autoSaveDrawDataBuilder.setCanvasRateType(drawDataBuilder.getCanvasRateType());
            autoSaveDrawDataBuilder.setInitCanvasWidth(drawDataBuilder.getInitCanvasWidth());
            autoSaveDrawDataBuilder.setInitCanvasHeight(drawDataBuilder.getInitCanvasHeight());
            autoSaveDrawDataBuilder.setInitRateType(drawDataBuilder.getInitRateType());
            autoSaveDrawDataBuilder.setMaxCanvasSize(drawDataBuilder.getMaxCanvasSize());
            autoSaveDrawDataBuilder.setHasSetPicCount(drawDataBuilder.getHasSetPicCount());
            autoSaveDrawDataBuilder.setPicCount(drawDataBuilder.getPicCount());
            autoSaveDrawDataBuilder.putAllUsers(drawDataBuilder.getUsersMap());
            autoSaveDrawDataBuilder.putAllMpLayers(drawDataBuilder.getMpLayersMap());
            autoSaveDrawDataBuilder.clearTransferActions();
            autoSaveDrawDataBuilder.addAllTransferActions(drawDataBuilder.getTransferActionsList());
            autoSaveDrawDataBuilder.setTransferNumber(drawDataBuilder.getTransferNumber());
            autoSaveDrawDataBuilder.setTransferBeginNumber(drawDataBuilder.getTransferBeginNumber());
            autoSaveDrawDataBuilder.setTransferMarkNumber(drawDataBuilder.getTransferMarkNumber());
            autoSaveDrawDataBuilder.clearRedoUndoActions();
            autoSaveDrawDataBuilder.addAllRedoUndoActions(drawDataBuilder.getRedoUndoActionsList());
            autoSaveDrawDataBuilder.putAllReceiveNumbers(drawDataBuilder.getReceiveNumbersMap());
            autoSaveDrawDataBuilder.setCreateVer(drawDataBuilder.getCreateVer());
            autoSaveDrawDataBuilder.setPpi(drawDataBuilder.getPpi());

            autoSaveDrawDataBuilder.clearOtherReplayActions();
            autoSaveDrawDataBuilder.addAllOtherReplayActions(drawDataBuilder.getOtherReplayActionsList());
            autoSaveDrawDataBuilder.setTouguangtaiOn(drawDataBuilder.getTouguangtaiOn());

            autoSaveDrawDataBuilder.setLossProcess(drawDataBuilder.getLossProcess());
            autoSaveDrawDataBuilder.setGifMakeOpen(drawDataBuilder.getGifMakeOpen());

        }
        return hasOldData||hasAutoSaveData;
    }
    /**
     * Mutates the builders in place and returns the built messages for save. A full save folds the
     * auto-save pair into the committed pair. An auto-save snapshots only the auto-save pair. In
     * both cases the layers come from layerManager, and transfer actions are rebuilt from
     * transferFragments.
     */
    public SaveStorageData saveData(int activeLayerId, ArrayList<ActionFragment> cancelActionFragments, ArrayList<ActionFragment> tmpActionFragments, ArrayDeque<ActionFragment> transferFragments, DrawModel.GifAllFrameData.Builder builder, LayerManager layerManager, boolean isAutoSave){
        DrawModel.DrawData.Builder dataBuilder;
        if(!isAutoSave){
            DrawModel.DrawData.Builder drawDataBuilder=this.drawDataBuilder;
            // Committed actions become the stored ones followed by the auto-saved ones, in order.
            drawDataBuilder.addAllAllActions(autoSaveDrawDataBuilder.getAllActionsList());

            drawDataBuilder.setBgColor(autoSaveDrawDataBuilder.getBgColor());
            drawDataBuilder.setBgIsHide(autoSaveDrawDataBuilder.getBgIsHide());
            drawDataBuilder.setDevice(autoSaveDrawDataBuilder.getDevice());
            drawDataBuilder.setLayerCount(autoSaveDrawDataBuilder.getLayerCount());
            drawDataBuilder.setCanvasWidth(autoSaveDrawDataBuilder.getCanvasWidth());
            drawDataBuilder.setCanvasHeight(autoSaveDrawDataBuilder.getCanvasHeight());
            drawDataBuilder.setCanvasRateType(autoSaveDrawDataBuilder.getCanvasRateType());
            drawDataBuilder.setActiveLayer(autoSaveDrawDataBuilder.getActiveLayer());
            drawDataBuilder.setMaxLayerCount(autoSaveDrawDataBuilder.getMaxLayerCount());
            drawDataBuilder.setMaxMem(autoSaveDrawDataBuilder.getMaxMem());
            drawDataBuilder.setFinalMem(autoSaveDrawDataBuilder.getFinalMem());
            drawDataBuilder.setInitCanvasWidth(autoSaveDrawDataBuilder.getInitCanvasWidth());
            drawDataBuilder.setInitCanvasHeight(autoSaveDrawDataBuilder.getInitCanvasHeight());
            drawDataBuilder.setInitRateType(autoSaveDrawDataBuilder.getInitRateType());
            drawDataBuilder.setMaxCanvasSize(autoSaveDrawDataBuilder.getMaxCanvasSize());
            drawDataBuilder.setHasSetPicCount(autoSaveDrawDataBuilder.getHasSetPicCount());
            drawDataBuilder.setPicCount(autoSaveDrawDataBuilder.getPicCount());
            drawDataBuilder.putAllUsers(autoSaveDrawDataBuilder.getUsersMap());
            drawDataBuilder.setTransferBeginNumber(autoSaveDrawDataBuilder.getTransferBeginNumber());
            drawDataBuilder.setTransferNumber(autoSaveDrawDataBuilder.getTransferNumber());
            drawDataBuilder.setTransferMarkNumber(autoSaveDrawDataBuilder.getTransferMarkNumber());
            drawDataBuilder.putAllReceiveNumbers(autoSaveDrawDataBuilder.getReceiveNumbersMap());
            drawDataBuilder.setCreateVer(autoSaveDrawDataBuilder.getCreateVer());
            drawDataBuilder.clearOtherReplayActions();
            drawDataBuilder.addAllOtherReplayActions(autoSaveDrawDataBuilder.getOtherReplayActionsList());
            drawDataBuilder.setPpi(autoSaveDrawDataBuilder.getPpi());
            drawDataBuilder.setTouguangtaiOn(autoSaveDrawDataBuilder.getTouguangtaiOn());
            // Only the full save stores the complete GIF frame data from the caller's builder.
            drawDataBuilder.setGifAllFrameData(builder.build());
            drawDataBuilder.setLossProcess(autoSaveDrawDataBuilder.getLossProcess());
            drawDataBuilder.setGifMakeOpen(autoSaveDrawDataBuilder.getGifMakeOpen());

            // For example, 10 committed and 4 auto-saved actions become 14 committed and 0
            // auto-saved. The next full save therefore does not append the same 4 again. This
            // happens before save writes anything.
            autoSaveDrawDataBuilder.clearAllActions();

            dataBuilder=drawDataBuilder;
        }else {
            dataBuilder=autoSaveDrawDataBuilder;
            int frameRate=builder.getFrameRate();
            int  oldFrameRate=dataBuilder.getGifAllFrameData().getFrameRate();
            // An auto-save carries over only a positive, changed frame rate. The rest of the
            // stored GIF data is kept.
            if(frameRate>0&&frameRate!=oldFrameRate){
                //更新帧率
               dataBuilder.setGifAllFrameData( dataBuilder.getGifAllFrameDataBuilder().setFrameRate(frameRate).build());
            }

        }
        // Layers are rebuilt from the layer manager each time, so layers deleted since the last
        // save are not kept.
        dataBuilder.clearLayers();
        dataBuilder.clearMpLayers();
        SparseArray<ArrayList<Layer>> layerSparseArray=layerManager.getLayerGroups();
        // Uses the layer the manager reports as current for activeLayerId. Failing that, it takes
        // the first layer of the group keyed by activeLayerId, which must then exist. An empty
        // group leaves the previous active layer unchanged.
        Layer layer=layerManager.getCurrentLayer(activeLayerId);
        if(layer!=null){
            LayerManager layerManager1=layerManager;
            dataBuilder.setActiveLayer(layerManager1.getCurrentLayer(activeLayerId).getLayerId());
        }else {
            ArrayList<Layer> layerArrayList=layerSparseArray.get(activeLayerId);
            if(layerArrayList.size()>0){
                dataBuilder.setActiveLayer(layerArrayList.get(0).getLayerId());
            }
        }

        // Each group key becomes one MpLayers entry whose layers keep the list order.
        for (int i=0;i<layerSparseArray.size();i++){
            int mpId=layerSparseArray.keyAt(i);
            ArrayList<Layer> conventLayerArrayList=layerSparseArray.valueAt(i);
            DrawModel.MpLayers.Builder mpLayerBuilder=DrawModel.MpLayers.newBuilder();
            for (Layer conventLayer:conventLayerArrayList){
                mpLayerBuilder.addLayers(conventLayer.toLayerData());
            }
            dataBuilder.putMpLayers(mpId,mpLayerBuilder.build());
        }
        // Redo/undo entries are cleared for both modes, but only an auto-save refills them from
        // the cancelled fragments. After a full save the committed data holds none.
        dataBuilder.clearRedoUndoActions();
        if (cancelActionFragments!=null&&isAutoSave){
            for(ActionFragment actionFragment:cancelActionFragments){
                dataBuilder.addRedoUndoActions(actionFragment.getAction());
            }
        }
        // Pending fragments are appended only on a full save, after the merged auto-save actions.
        if (tmpActionFragments!=null&&!isAutoSave){
            for(ActionFragment actionFragment:tmpActionFragments){
                dataBuilder.addAllActions(actionFragment.getAction());
            }
        }
        // The transfer list is replaced by the deque contents. The begin and mark numbers come
        // from the first and last fragment, for example 5, 6, 7 gives begin 5 and mark 7. With an
        // empty deque the numbers keep their previous values.
        dataBuilder.clearTransferActions();
        if(transferFragments!=null&&transferFragments.size()>0){
            for (ActionFragment fragment:transferFragments){
                dataBuilder.addTransferActions(fragment.getAction());
            }
            dataBuilder.setTransferBeginNumber(transferFragments.getFirst().transferNumber);
            dataBuilder.setTransferMarkNumber(transferFragments.getLast().transferNumber);
        }
        DrawModel.DrawData  drawData=dataBuilder.build();
        BrushModel.BrushData  brushData;
        if(!isAutoSave){
            // Each auto-save brush certificate is added to the committed map if it is absent
            // there. A certificate already present keeps its committed entry as it is. For
            // example, committed {A} and auto-save {A, B} become committed {A, B} with the old A,
            // and the auto-save map is then emptied.
            Map<String, BrushModel.BrushInfo> oldBushInfos=brushDataBuilder.getBrushInfosMap();
            Map<String, BrushModel.BrushInfo> autoSaveBushInfos=autoSaveBrushDataBuilder.getBrushInfosMap();
            for(String certificate:autoSaveBushInfos.keySet()){
                if(oldBushInfos.containsKey(certificate)){
                    BrushModel.BrushInfo.Builder brushInfoBuilder=oldBushInfos.get(certificate).toBuilder();
                    brushDataBuilder.putBrushInfos(certificate,brushInfoBuilder.build());
                }else {
                    brushDataBuilder.putBrushInfos(certificate,autoSaveBushInfos.get(certificate));
                }
            }
            autoSaveBrushDataBuilder.clearBrushInfos();
            brushData=brushDataBuilder.build();
        }else{
            brushData=autoSaveBrushDataBuilder.build();
        }
        // Only external drafts update their metadata. The auto-save flag recorded here tells load
        // whether to read the auto-save files. After a full save it is false, so those files are
        // skipped.
        boolean ifIsExternal=exportDraftInfo.getIsExternal();
        if(ifIsExternal){
            exportDraftInfo.setIsAutoSave(isAutoSave);
            exportDraftInfo.setModifyTime(System.currentTimeMillis());
            exportDraftInfo.setPaintVer(1);
        }
        SaveStorageData saveStorageData=new SaveStorageData();
        saveStorageData.brushData=brushData;
        saveStorageData.drawData=drawData;
        saveStorageData.isAutoSave=isAutoSave;
        saveStorageData.ifSaveExternal=ifIsExternal;
        return  saveStorageData;
    }
    /**
     * Output of saveData and input of save. The fields are package-private and filled only by
     * saveData.
     */
    public static class SaveStorageData{
        DrawModel.DrawData drawData;
        BrushModel.BrushData brushData;
        boolean isAutoSave;
        boolean ifSaveExternal;
    }

    /**
     * Uses -1, so the copy keeps the source draft's create and modify times.
     */
    public boolean saveAs(String folderName,String title){
        return  saveAs(folderName,title,-1);
    }
    /**
     * Duplicates the draft under a new folder name and title, owned by the current user in the
     * current storage. The database row is written first, then the whole source folder is copied,
     * then the copied draft-info file is overwritten with the new metadata. The destination path
     * is always built with the download flag off. Any failed step or exception removes the new
     * database row and the destination folder.
     */
    public boolean saveAs(String folderName,String title,long createTime){
        String  sourceFolderName=getFolderPath();
        ExportDraftInfoModel.ExportDraftInfo.Builder  copyExportDraftInfo=ExportDraftInfoModel.ExportDraftInfo.newBuilder(  exportDraftInfo.build());
        copyExportDraftInfo.setFolderName(folderName);
        copyExportDraftInfo.setTitle(title);
        copyExportDraftInfo.setParentFolderId(exportDraftInfo.getParentFolderId());
        String storageId=CommonHelper.selectedItem.storageId;
        copyExportDraftInfo.setStorageId(storageId);
        copyExportDraftInfo.setUserId(CommonHelper.loginUser.getId());
        if(createTime>0){
            copyExportDraftInfo.setCreateTime(""+createTime);
            copyExportDraftInfo.setModifyTime(createTime);
        }
        String  destFolderName= FileHelper.buildFolderPath(copyExportDraftInfo.getFolderName(),false,copyExportDraftInfo.getIsExternal(),  storageId,copyExportDraftInfo.getUserId());
        boolean result=false;
        try {
            if(PaintDbManager.getInstance().saveExportDraftInfo(copyExportDraftInfo)
                    &&RxFileTool.copyDir(sourceFolderName,destFolderName)){
                String  draftInfoPath=destFolderName+File.separator+ DRAFT_INFO_DATA_NAME;
                result=FileHelper.writeProto(draftInfoPath,copyExportDraftInfo.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!result){
            PaintDbManager.getInstance().deleteById(folderName);
            RxFileTool.deleteDir(destFolderName);
        }
        return result;
    }
    /**
     * Replaces only the draft-info file through the temporary file. It does not touch the helper
     * flag or the database.
     */
    public boolean saveExportDraftInfo(Context context){
        boolean flag= FileHelper.writeProtoFile(context,getDraftInfoTmpPath(),exportDraftInfo.build());
        if(!flag){
            return  false;
        }
        boolean  result= renameTo(context,getDraftInfoTmpPath(),getDraftInfoPath());
        if(!result){
            return  false;
        }
        return  true;
    }
    /**
     * The current canvas size and rate go to the auto-save builder, which a full save copies into
     * the committed data. With isInit they are also stored in the metadata and the auto-save
     * builder as the initial values, along with the cover size. rateType must be a defined enum
     * number, because forNumber gives null for others and the protobuf setter rejects null.
     */
    public void setCanvasInfo(int canvasWidth,int canvasHeight,int coverWidth,int coverHeight, int rateType, boolean isInit){
        DrawModel.DrawData.CanvasRateType  canvasRateType=DrawModel.DrawData.CanvasRateType.forNumber(rateType);
        autoSaveDrawDataBuilder.setCanvasRateType(canvasRateType).setCanvasWidth(canvasWidth).setCanvasHeight(canvasHeight);
        if(isInit){
            exportDraftInfo.setInitCanvasWidth(canvasWidth).setInitCanvasHeight(canvasHeight).setInitRateType(rateType)
                    .setCoverWidth(coverWidth).setCoverHeight(coverHeight)
                    .setCanvasWidth(canvasWidth)
                    .setCanvasHeight(canvasHeight)
                    .setRateType(rateType);
            autoSaveDrawDataBuilder.setInitCanvasWidth(canvasWidth).setInitCanvasHeight(canvasHeight).setInitRateType(canvasRateType);
        }
    }
}
