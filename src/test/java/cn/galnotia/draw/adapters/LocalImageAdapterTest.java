/*
 * Tests the image picker: LocalImageAdapter's grid with its leading camera cell and selection
 * limit, LocalImageActivity handing back a pick, and AlbumAdapter's folder rows. The test object
 * itself subscribes to the default EventBus between setUp and tearDown and records every posted
 * event in posted, while counts collects each count the grid's listener reports. host puts an
 * adapter in a RecyclerView that fills a 1080 by 1920 content view, and cell lays the list out
 * again before each lookup so holders show the latest clicks. Cell 0 is the camera, so cell p
 * shows image p - 1 of the folder.
 */
package cn.galnotia.draw.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.activities.LocalImageActivity;
import cn.galnotia.draw.event.FolderSelectEvent;
import cn.galnotia.draw.event.MarkerEvent;
import cn.galnotia.draw.model.ImageFolder;
import cn.galnotia.draw.model.ImageInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LocalImageAdapterTest {
    private AppCompatActivity activity;
    /**
     * JUnit makes a new test object for each test, so both lists start empty in every test.
     */
    private final List<Object> posted = new ArrayList<>();
    private final List<Integer> counts = new ArrayList<>();

    /**
     * Subscribing to Object makes this method receive every event type posted to the default bus
     * while the object is registered.
     */
    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the unlaunched activity so it is already in place when setup runs
        // onCreate.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test object from collecting events posted during later tests.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a named folder of size images, in order, with distinct paths of the form
     * /sdcard/name/i.png.
     */
    static ImageFolder folder(String name, int size) {
        ArrayList<ImageInfo> images = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ImageInfo info = new ImageInfo();
            info.path = "/sdcard/" + name + "/" + i + ".png";
            images.add(info);
        }
        ImageFolder folder = new ImageFolder();
        folder.setName(name);
        folder.setDatas(images);
        return folder;
    }

    private RecyclerView host(RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager layout) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(layout);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1080, 1920));
        lay(recycler);
        return recycler;
    }

    static void lay(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
    }

    private LocalImageAdapter grid(ImageFolder folder, int max) {
        // max is how many images may be picked at once.
        LocalImageAdapter adapter = new LocalImageAdapter(activity, 4, max);
        adapter.setSelectListener(new LocalImageAdapter.ImageSelectListener() {
            @Override
            public void onSelectionCountChanged(int selectedCount) {
                counts.add(selectedCount);
            }

            @Override
            public void onItemClicked(int position) {
            }
        });
        // The folder is set after the listener is attached, so the count of 0 it reports starts
        // every test's counts.
        adapter.setFolder(folder);
        return adapter;
    }

    static LocalImageAdapter.ViewHolder cell(RecyclerView recycler, int position) {
        // Lays out first so the holder is bound to the current selection.
        lay(recycler);
        return (LocalImageAdapter.ViewHolder) recycler.findViewHolderForAdapterPosition(position);
    }

    static void tick(RecyclerView recycler, int position) {
        cell(recycler, position).checkBox.performClick();
    }

    @Test
    public void picksUpToTheMaximumAndRefusesOneMore() {
        ImageFolder folder = folder("a", 3);
        LocalImageAdapter adapter = grid(folder, 2);
        RecyclerView recycler = host(adapter, new GridLayoutManager(activity, 3));
        // Cells 1 and 3 are images 0 and 2; the third tick would exceed the limit of 2, so it is
        // refused with a toast, reports no count and leaves cell 2 unchecked. counts reads 0 from
        // setFolder, then 1 and 2.
        tick(recycler, 1);
        tick(recycler, 3);
        tick(recycler, 2);
        assertEquals(Arrays.asList(folder.getDatas().get(0), folder.getDatas().get(2)), adapter.getSelectedImages());
        assertEquals(Arrays.asList(0, 1, 2), counts);
        assertTrue(cell(recycler, 1).checkBox.isSelected());
        assertFalse(cell(recycler, 2).checkBox.isSelected());
        assertEquals("Select at most 2 pictures", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // Unticking the first pick removes only image 0, and image 2 stays selected.
        tick(recycler, 1);
        assertEquals(Arrays.asList(folder.getDatas().get(2)), adapter.getSelectedImages());
        assertFalse(cell(recycler, 1).checkBox.isSelected());
    }

    @Test
    public void aSinglePickIsReplacedByTheNextOne() {
        ImageFolder folder = folder("a", 3);
        LocalImageAdapter adapter = grid(folder, 1);
        RecyclerView recycler = host(adapter, new GridLayoutManager(activity, 3));
        // With a limit of 1 a second tick replaces the first pick instead of being refused, so
        // only image 1 at cell 2 stays selected.
        tick(recycler, 1);
        tick(recycler, 2);
        assertEquals(Arrays.asList(folder.getDatas().get(1)), adapter.getSelectedImages());
        assertEquals(Arrays.asList(2), adapter.getSelectedPositions());
        assertFalse(cell(recycler, 1).checkBox.isSelected());
        assertTrue(cell(recycler, 2).checkBox.isSelected());
    }

    @Test
    public void theFirstCellIsTheCamera() {
        RecyclerView recycler = host(grid(folder("a", 2), 2), new GridLayoutManager(activity, 3));
        // Two images plus the camera cell make three items.
        assertEquals(3, recycler.getAdapter().getItemCount());
        LocalImageAdapter.ViewHolder camera = cell(recycler, 0);
        assertEquals(View.VISIBLE, camera.cameraLabel.getVisibility());
        assertEquals(View.GONE, camera.checkBox.getVisibility());
        assertEquals(View.GONE, cell(recycler, 1).cameraLabel.getVisibility());
        // Tapping the camera image posts exactly one event, a MarkerEvent.
        camera.image.performClick();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0) instanceof MarkerEvent);
    }

    @Test
    public void thePreviewsPositionsSkipTheCameraAndAFolderSwitchClearsThem() {
        ImageFolder folder = folder("a", 3);
        LocalImageAdapter adapter = grid(folder, 3);
        RecyclerView recycler = host(adapter, new GridLayoutManager(activity, 3));
        // setSelectedPositions takes indices into the folder's images, so 0 and 2 show at cells 1
        // and 3; notifyDataSetChanged is needed for the checkboxes to rebind.
        adapter.setSelectedPositions(new ArrayList<>(Arrays.asList(0, 2)));
        adapter.notifyDataSetChanged();
        assertEquals(Arrays.asList(folder.getDatas().get(0), folder.getDatas().get(2)), adapter.getSelectedImages());
        assertTrue(cell(recycler, 1).checkBox.isSelected());
        assertTrue(cell(recycler, 3).checkBox.isSelected());

        // Switching folder drops the selection, after which getSelectedImages returns null rather
        // than an empty list and the listener reports 0; counts holds 0 from the first setFolder,
        // a 2 once the preset selection took effect, and this 0.
        adapter.setFolder(folder("b", 1));
        assertNull(adapter.getSelectedImages());
        assertEquals(Arrays.asList(0, 2, 0), counts);
    }

    @Test
    public void theScreensSinglePickIsHandedBackOnConfirm() {
        // BaseActivity.onCreate stops at a hidden value once the content view is set, so the screen's next steps run
        // here; initData stops at the last one, the hidden permission's request, with the grid set up
        ActivityController<LocalImageActivity> controller = Robolectric.buildActivity(LocalImageActivity.class);
        // get() constructs the activity without creating it, so the screen exists even though
        // create stops partway.
        LocalImageActivity screen = controller.get();
        try {
            controller.create();
        } catch (Resources.NotFoundException hiddenStatusBarHeight) {
        }
        screen.initView();
        try {
            screen.initData(null);
        } catch (IllegalArgumentException hiddenPermissionName) {
        }
        ImageFolder folder = folder("a", 2);
        // The folder is handed straight to the screen, filling its grid with two images at cells 1
        // and 2.
        screen.onFolderImagesLoaded(folder);
        // Ticks image 1 of the folder.
        tick(screen.findViewById(R.id.recyclerview_image), 2);
        // Pressing OK finishes with RESULT_OK and the picked image's path in EXTRA_RESULT_PATH.
        screen.onClick(screen.findViewById(R.id.okbtn));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(folder.getDatas().get(1).path, shadowOf(screen).getResultIntent().getStringExtra(LocalImageActivity.EXTRA_RESULT_PATH));
    }

    @Test
    public void tappingAnAlbumPostsItsFolder() {
        ImageFolder first = folder("a", 1), second = folder("b", 2);
        AlbumAdapter albums = new AlbumAdapter();
        albums.setFolders(Arrays.asList(first, second));
        RecyclerView recycler = host(albums, new LinearLayoutManager(activity));
        // Tapping row 1 posts a FolderSelectEvent carrying that same folder instance.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, posted.size());
        assertSame(second, ((FolderSelectEvent) posted.get(0)).folder);
    }
}
