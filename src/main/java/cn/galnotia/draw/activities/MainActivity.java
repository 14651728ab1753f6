/*
 * Home screen that lists saved drafts in a staggered grid and starts new canvases, tracing,
 * replays and draft deletion. initView builds the grid and its adapter, bindListener wires the
 * buttons, and initData sets a default storage, asks for policy acceptance, loads the server
 * dictionary and passes any incoming link to UriRouter. The drafts are read from the database
 * again in every onResume, so changes made on other screens show up on return. The edit button
 * flips editMode; its second press deletes the ticked drafts from database and disk and returns to
 * the normal mode.
 */
package cn.galnotia.draw.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.activityBundles.ReplayPaintBundle;
import cn.galnotia.draw.adapters.DraftAdapter;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.common.Dictionary;
import cn.galnotia.draw.fragments.BaseDialogFragment;
import cn.galnotia.draw.helper.DictionaryLoader;
import cn.galnotia.draw.helper.ResultNotifier;
import cn.galnotia.draw.managers.PaintDbManager;
import cn.galnotia.draw.managers.UriRouter;
import cn.galnotia.draw.paint.DRAFT_OPT_TYPE;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.utils.PrivacyPolicy;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.view.CanvasRateView;
import cn.galnotia.draw.view.QrCodePopupWindow;
import cn.galnotia.draw.view.decoration.TwoLineItemSpaceDecoration;
import cn.galnotia.draw.view.emptyview.EmptyRecyclerView;
import cn.galnotia.draw.view.emptyview.NoDataAndErrorDataView;

import java.util.List;

/**
 * 主页：草稿列表、新建画布、描图
 */
public class MainActivity extends BaseActivity implements DraftAdapter.DraftActionListener, CanvasRateView.SizeListener, View.OnClickListener {
    /**
     * Tag of the canvas-size dialog; a dialog left under this tag is removed before a new one is
     * shown, so repeated taps don't stack dialogs.
     */
    private static final String CANVAS_RATE_TAG = "canvasRate";

    // the drafts list; ErrorCallbackRunnable shows its error state
    EmptyRecyclerView selectPenRootView;
    private NoDataAndErrorDataView noDataView;
    private View newCanvasView;
    private View miaoTuView;
    private TextView editView;
    /**
     * false: the adapter is in NORMAL mode and the button reads edit; true: EDIT mode and the
     * button reads delete.
     */
    private boolean editMode;
    private DraftAdapter draftAdapter;

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initView() {
        selectPenRootView = findViewById(R.id.recyclerView);
        noDataView = findViewById(R.id.view_no_data);
        newCanvasView = findViewById(R.id.new_canvas);
        miaoTuView = findViewById(R.id.miaotu_entry);
        editView = findViewById(R.id.edit_draft);

        // The column count comes from the device type and is given to the adapter as well.
        int spanCount = ScreenUtils.getDeviceType(mActivity);
        selectPenRootView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
        selectPenRootView.addItemDecoration(new TwoLineItemSpaceDecoration());
        selectPenRootView.setEmptyView(noDataView);
        // The adapter starts with no data; onResume fills it.
        selectPenRootView.setAdapter(draftAdapter = new DraftAdapter(mActivity, null, spanCount));
    }

    @Override
    protected void bindListener() {
        draftAdapter.setListener(this);
        newCanvasView.setOnClickListener(this);
        miaoTuView.setOnClickListener(this);
        editView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // new drafts go to the default storage (an empty storage id) until another volume is chosen
        if (CommonHelper.selectedItem == null) {
            ScreenUtils.FileInfo defaultStorage = new ScreenUtils.FileInfo();
            defaultStorage.storageId = "";
            CommonHelper.selectedItem = defaultStorage;
        }
        // The dialog is offered on each launch until the policy has been accepted.
        if (!PrivacyPolicy.isPolicyAccepted()) {
            new PrivacyPolicy(this).showPolicyDialog();
        }
        // onError is empty, so a failed load only means no popup.
        DictionaryLoader.getInstance().load(new ResultNotifier.Listener() {
            @Override
            public void onError(String str) {
            }

            @Override
            public void onSuccess(Object obj) {
                // the maintenance notice of the server dictionary
                if (Dictionary.INSTANCE.getCurrentEntry() != null && !isFinishing()) {
                    new QrCodePopupWindow(mActivity).display(mBaseRootView, null, CommonHelper.screenWidth, CommonHelper.screenHeight);
                }
            }
        });
        // a deep link that FlashActivity forwarded
        UriRouter.handleUri(this, getIntent().getData());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so drafts created or changed in PaintActivity appear.
        loadDrafts();
    }

    private void loadDrafts() {
        draftAdapter.setData(PaintDbManager.getInstance().queryDrafts(-1, true, false, "", null), true);
        draftAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.new_canvas) {
            BaseDialogFragment.removeFragment(getSupportFragmentManager(), CANVAS_RATE_TAG);
            CanvasRateView canvasRateView = new CanvasRateView();
            canvasRateView.setListener(this);
            canvasRateView.show(getSupportFragmentManager(), CANVAS_RATE_TAG);
        } else if (id == R.id.miaotu_entry) {
            MiaoTuActivity.start(this);
        } else if (id == R.id.edit_draft) {
            // Second press: delete, then back to NORMAL mode.
            if (editMode) {
                deleteSelectedDrafts();
                draftAdapter.setOptType(DRAFT_OPT_TYPE.NORMAL);
                editView.setText(R.string.edit);
            } else {
                draftAdapter.setOptType(DRAFT_OPT_TYPE.EDIT);
                editView.setText(R.string.delete);
            }
            // Flipped after either branch; notifyDataSetChanged redraws every card in the new
            // mode.
            editMode = !editMode;
            draftAdapter.notifyDataSetChanged();
        }
    }

    private void deleteSelectedDrafts() {
        // Read once and used for the database rows, the draft folders and the adapter, so all
        // three drop the same drafts.
        List<DrawInfo> selected = draftAdapter.getSelectedItems();
        PaintDbManager.getInstance().deleteDrafts(selected);
        for (DrawInfo drawInfo : selected) {
            drawInfo.deleteFolder();
        }
        draftAdapter.deleteSelected();
    }

    @Override
    public void onDraftClick(DrawInfo drawInfo) {
        // The draft's save check runs before the paint screen reads the draft; the replay path
        // does the same.
        drawInfo.checkIfSaveFailedAndRecovery(this);
        PaintActivity.start(this, drawInfo, new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_LOAD_DRAFT));
    }

    @Override
    public void onReplayClick(DrawInfo drawInfo) {
        drawInfo.checkIfSaveFailedAndRecovery(this);
        Intent intent = new Intent(this, ReplayActivity.class);
        ReplayPaintBundle build = new ReplayPaintBundle();
        build.setReplayType(ReplayPaintBundle.ReplayType.LOCAL);
        build.setFolderName(drawInfo.getExportDraftInfo().getFolderName());
        // the key ReplayActivity reads its bundle under
        intent.putExtra(StringDecoder.decode(""), build.build());
        // The DrawInfo is handed over through ReplayActivity's static field rather than the
        // Intent.
        ReplayActivity.sharedDrawInfo = drawInfo;
        startActivity(intent);
    }

    @Override
    public void onSizeSelected(int widthPx, int heightPx, int dpi) {
        DrawInfo drawInfo = DrawInfo.createDrawInfo();
        // The chosen pixel size is passed for both size pairs, with the draft's current rate type
        // kept.
        drawInfo.setCanvasInfo(widthPx, heightPx, widthPx, heightPx, drawInfo.getExportDraftInfo().getRateType(), true);
        // The same dpi goes to the draw data and the auto-save data, so both record one ppi.
        drawInfo.getDrawDataBuilder().setPpi(dpi);
        drawInfo.getAutoSaveDrawDataBuilder().setPpi(dpi);
        PaintActivity.start(this, drawInfo, new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
    }

    @Override
    public void onPictureTemplateClick() {
        MiaoTuActivity.start(this);
    }

    @Override
    public void onCancelled() {
    }

    @Override
    protected boolean isStatusBarTranslucent() {
        return true;
    }
}
