/*
 * Runs DraftAdapter inside a two-column staggered RecyclerView on a plain Activity and checks what
 * its items show and do. setUp gives it two drafts, one with a 100 by 200 cover and one with no
 * cover size. relayout must follow any change before item can find the bound views. A MainActivity
 * that is only constructed serves as listener, and its shadow records the screens the adapter
 * opens. The tests cover normal-mode clicks, edit-mode selection and deletion, keeping the
 * selection across a reload, and cover sizing.
 */
package cn.galnotia.draw.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.activities.MainActivity;
import cn.galnotia.draw.activities.PaintActivity;
import cn.galnotia.draw.activities.ReplayActivity;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.DRAFT_OPT_TYPE;
import cn.galnotia.draw.paint.model.DrawInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DraftAdapterTest {
    Activity host;
    RecyclerView list;
    DraftAdapter adapter;
    DrawInfo first, second;
    List<DrawInfo> drafts;

    /**
     * Folder name and cover size are all a draft needs here; the reload test matches selected
     * drafts by the folder name.
     */
    static DrawInfo draft(String folder, int coverWidth, int coverHeight) {
        DrawInfo info = new DrawInfo();
        info.getExportDraftInfo().setFolderName(folder).setCoverWidth(coverWidth).setCoverHeight(coverHeight);
        return info;
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is applied before the list is built, so item layouts inflated during the first
        // layout pick it up.
        host.setTheme(R.style.AppTheme);
        first = draft("a", 100, 200);
        second = draft("b", 0, 0);
        // Copied into an ArrayList because Arrays.asList alone is fixed-size, and the list handed
        // to the adapter must be able to shrink when a draft is deleted.
        drafts = new ArrayList<>(Arrays.asList(first, second));
        list = new RecyclerView(host);
        list.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        adapter = new DraftAdapter(host, drafts, 2);
        list.setAdapter(adapter);
        host.setContentView(list);
        relayout();
    }

    /**
     * Measures and lays out at exactly 1000 by 2000 pixels, which makes the RecyclerView create
     * and bind holders without a window; a data or selection change shows in the views only after
     * this runs again.
     */
    void relayout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    /**
     * Returns the child with the given id in the bound item at that adapter position, and fails
     * with a NullPointerException if that position has not been laid out.
     */
    View item(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void draftClickOpensThePaintScreenAndReplayClickTheReplayScreen() {
        // get() only constructs the activity without running onCreate, which is enough for it to
        // start activities that its shadow then records.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        adapter.setListener(main);
        assertEquals(View.VISIBLE, item(0, R.id.see_replay).getVisibility());
        assertEquals(View.GONE, item(0, R.id.layout_foreview).getVisibility());

        // In normal mode a cover click opens PaintActivity and hands over the very same DrawInfo
        // object through its static field, not a copy.
        item(0, R.id.draft_cover).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PaintActivity.class.getName(), open.getComponent().getClassName());
        assertSame(first, PaintActivity.sharedDrawInfo);

        // The replay button of item 1 opens ReplayActivity with the second draft in the same way.
        item(1, R.id.see_replay).performClick();
        Intent replay = shadowOf(main).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        assertSame(second, ReplayActivity.sharedDrawInfo);
    }

    @Test
    public void editModeTogglesSelectionAndDeletesTheSelectedDrafts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        adapter.setListener(main);
        // Changing the mode alone does not rebind, so the data is marked changed and laid out
        // again; in edit mode the replay button is INVISIBLE, keeping its space, rather than GONE.
        adapter.setOptType(DRAFT_OPT_TYPE.EDIT);
        adapter.notifyDataSetChanged();
        relayout();
        assertEquals(View.INVISIBLE, item(0, R.id.see_replay).getVisibility());
        assertEquals(View.GONE, item(0, R.id.layout_foreview).getVisibility());

        // A cover click in edit mode starts nothing and only toggles selection; the relayout
        // rebinds item 0 so its overlay shows the new state.
        item(0, R.id.draft_cover).performClick();
        relayout();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList(first), adapter.getSelectedItems());
        assertEquals(View.VISIBLE, item(0, R.id.layout_foreview).getVisibility());
        assertTrue(item(0, R.id.draft_item_foreview).isSelected());

        item(0, R.id.draft_cover).performClick();
        relayout();
        assertTrue(adapter.getSelectedItems().isEmpty());
        assertFalse(item(0, R.id.draft_item_foreview).isSelected());

        // Selecting the second draft and deleting leaves only the first, both in the adapter's
        // data and as the list's one remaining child.
        item(1, R.id.draft_cover).performClick();
        adapter.deleteSelected();
        relayout();
        assertEquals(Arrays.asList(first), adapter.getDrawInfos());
        assertEquals(1, list.getChildCount());

        item(0, R.id.draft_cover).performClick();
        // Leaving edit mode drops the selection made just before.
        adapter.setOptType(DRAFT_OPT_TYPE.NORMAL);
        assertTrue(adapter.getSelectedItems().isEmpty());
    }

    @Test
    public void reloadKeepsTheSelectionByFolderUnlessCleared() {
        adapter.setOptType(DRAFT_OPT_TYPE.EDIT);
        item(1, R.id.draft_cover).performClick();
        DrawInfo reloaded = draft("b", 0, 0);
        // With false the selection survives the reload: the new draft with folder b is now the
        // selected one, the same instance, while the reloaded draft a stays unselected. With true
        // the selection is emptied.
        adapter.setData(new ArrayList<>(Arrays.asList(draft("a", 1, 1), reloaded)), false);
        assertEquals(1, adapter.getSelectedItems().size());
        assertSame(reloaded, adapter.getSelectedItems().get(0));
        adapter.setData(new ArrayList<>(Arrays.asList(reloaded)), true);
        assertTrue(adapter.getSelectedItems().isEmpty());
    }

    @Test
    public void coverTakesTheDraftsAspectAcrossTheColumnOrASquareWithoutSize() {
        // Column width is the screen width less six half-spaces, split over two columns; draft 0
        // is 100 by 200, so its cover and overlay are twice as tall as wide. For example a 1080
        // screen with 10-pixel half-spaces gives (1080 - 60) / 2 = 510 wide and 1020 high.
        int width = (CommonHelper.screenWidth - 6 * host.getResources().getDimensionPixelSize(R.dimen.recyclerv_item_half_space)) / 2;
        View cover = item(0, R.id.draft_cover);
        assertEquals(width, cover.getLayoutParams().width);
        assertEquals(width * 2, cover.getLayoutParams().height);
        assertEquals(width * 2, item(0, R.id.draft_item_foreview).getLayoutParams().height);
        // A draft with zero cover size gets a fixed 300 by 300 square instead of the column width.
        assertEquals(300, item(1, R.id.draft_cover).getLayoutParams().width);
        assertEquals(300, item(1, R.id.draft_item_foreview).getLayoutParams().height);
    }
}
