/*
 * Shows photo groups in a grid, where each cell has a 2x2 thumbnail mosaic, a title and an item
 * count. A subclass supplies the groups through `queryGroups`, which `refresh` runs on a
 * background thread behind a progress dialog before swapping the list in on the main thread.
 * Thumbnails load lazily. When a cell binds, `findCachedBitmap` either returns a cached bitmap or
 * adds a cache entry and starts a loader thread; the loader fills entries and posts each bitmap to
 * the main thread for `showBitmap`. A fallback thread serves groups whose first item already has a
 * thumbnail. Once both loaders are idle and scrolling has stopped, a preload pass queries missing
 * thumbnails. Every worker and posted task checks `destroyed`.
 */
package com.dorrodex.photopicker;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;

/**
 * Subclasses supply the data through `queryGroups`; everything else is handled here.
 */
public abstract class GroupItemView extends RelativeLayout {
    public static interface OnGroupClickListener {
        public void onGroupClick(Group group);
    }

    /**
     * Set by `destroy` and read by all worker threads and posted tasks; once it is set, they stop
     * at their next check.
     */
    private boolean 			    destroyed = false;
    private GroupAdapter 	        adapter;
    /**
     * Caps the cache; when the cap is reached, the oldest entry is evicted before a new one is
     * added.
     */
    private int                     maxCachedGroups = 16;
    /**
     * Set on any scroll-state change and cleared only when scrolling goes idle; `resumeLoading`
     * does nothing while it is set.
     */
    private boolean                 scrolling = false;
    /**
     * Set just before a preload starts and cleared when the loader or fallback starts or scrolling
     * begins; the preload pass stops as soon as it sees the flag cleared.
     */
    private boolean                 pendingScan = false;
    /**
     * The default is replaced in `initViews`; the value sizes each cell and drives `getItemCount`.
     */
    private int                     columnWidth = 350;
    /**
     * After scrolling stops, this holds the first mostly visible group, and `refresh` resets it to
     * 0.
     */
    private int                     selectedIndex = -1;

    public void setSelection(int position) {
        gridView.setSelection(position);
    }




    /**
     * Called on a background thread; a null result leaves the current list in place.
     */
    public abstract ArrayList<Group> queryGroups();


    class GroupAdapter extends BaseAdapter {    // GridView adapter

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Cells are created only when no recycled view is offered, and they are rebound on every
         * call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new GroupCellView(getContext());
            }
            ((GroupCellView)convertView).bind(groups.get(position));
            return convertView;
        }
    }



    /**
     * `loaded` is set before any bitmap is read, so whichever thread reaches an entry first claims
     * it. Slot `i` in `bitmaps` matches thumbnail position `i` in the cell.
     */
    private class CacheEntry {
        public Group    group;
        public Bitmap[] bitmaps = new Bitmap[4]; // We need cache Max 4 bitmaps
        public boolean  loaded = false;
    }

    private OnGroupClickListener    groupClickListener;

    private GridView                gridView;
    private ArrayList<Group>        groups = new ArrayList<Group>();
    private OnClickListener 	    cellClickHandler = new OnClickListener() {    // the GroupCellView click event handler
        @Override
        public void onClick(View v) {
            if (groupClickListener != null) {
                GroupCellView cellView = (GroupCellView)v;
                Group group = cellView.getGroup();
                if (group != null) {
                    groupClickListener.onGroupClick(group);
                }
            }
        }
    };

    /**
     * Ordered oldest first; its structure is read and changed only under `synchronized (cache)`.
     */
    ArrayList<CacheEntry> cache = new ArrayList<>();

    /**
     * Bound to the looper of the thread that constructs the view; loaded bitmaps are posted
     * through it so that views are touched only there.
     */
    private Handler handler = new Handler();

    private boolean loaderRunning = false;
    /**
     * Index in `cache` that the loader advances; `findCachedBitmap` moves it back toward the
     * newest entries.
     */
    private int cursor = 0;
    private ProgressDialog loadingDialog;

    /**
     * Written by the loader for each item it reads, so it reflects the most recent item; it gates
     * starting the fallback task.
     */
    private boolean thumbMissing = false;

    /**
     * The worker thread to load bitmaps
     */
    private Runnable loaderTask = new Runnable() {
        @Override
        public void run() {
            // Clearing this makes any running preload pass stop at its next step.
            pendingScan = false;
            boolean done = false;
            while (!done) {

                CacheEntry entry;

                // The cache can be empty here, but then `all_loaded` stays true and the loop exits
                // before the modulo runs.
                synchronized (GroupItemView.this.cache) {
                    boolean all_loaded = true;
                    int count = GroupItemView.this.cache.size();

                    for (int i = 0; i < count; i++) {
                        if (!GroupItemView.this.cache.get(i).loaded) {
                            all_loaded = false;
                            break;
                        }
                    }
                    if (all_loaded) {
                        break; // All bitmaps were loaded
                    }
                    else {
                        // The cursor advances before it picks an entry; for example, with 5
                        // entries and the cursor at 4, the entry at index 0 comes next.
                        cursor = (cursor + 1) % GroupItemView.this.cache.size();
                        entry = GroupItemView.this.cache.get(cursor);
                    }
                }
                // An entry already claimed by this task or the fallback is skipped, and the outer
                // loop moves on.
                if (!entry.loaded) {
                    entry.loaded = true;
                    final Group group = entry.group;
                    if ((group != null) && (group.items.size() > 0)) {
                        int size = group.items.size();
                        int retry = 0;

                        // All four slots are filled by cycling through the items: with 3 items the
                        // slots get items 0, 1, 2 and 0, and with 1 item every slot gets item 0.
                        for (int i = 0; i < entry.bitmaps.length; i++) {
                            ImageModel.ImageItem item = group.items.get((retry++) % size);

                            if (item.thumbnail == null) {
                                thumbMissing = true;
                            }
                            else {
                                thumbMissing = false;
                            }
                            entry.bitmaps[i] = ImageModel.loadBitmap(getContext(), item);
                            final Bitmap bitmap = entry.bitmaps[i];
                            final int position = i;
                            // Each bitmap is handed to the main thread as soon as it is loaded, so
                            // cells fill in slot by slot.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (destroyed) return;
                                    showBitmap(group, bitmap, position);
                                }
                            });
                            try {
                                Thread.sleep(10);
                            }
                            catch (InterruptedException e) {
                            }
                        }
                    }
                }
                if (destroyed) {
                    done = true;
                }
            }
            // The flag is cleared first so that `resumeLoading` can see both loaders idle and
            // start the preload.
            loaderRunning = false;
            resumeLoading();
        }
    };

    private boolean fallbackRunning = false;
    /**
     * Task to load the groups whose first item already has a thumbnail
     */
    private Runnable fallbackTask = new Runnable() {
        @Override
        public void run() {
            pendingScan = false;
            boolean done = false;
            CacheEntry entry = null;
            while (!done) {

                synchronized (GroupItemView.this.cache) {
                    final int count = GroupItemView.this.cache.size();
                    // `done` stays true unless an unloaded entry whose first item has a thumbnail
                    // is found; after the break, `entry` points to that entry.
                    done = true;
                    for (int i = 0; i < count; i++) {
                        entry = GroupItemView.this.cache.get(i);
                        Group g = entry.group;
                        ImageModel.ImageItem item = null;
                        if ((g != null) && (g.items.size() > 0)) {
                            item = entry.group.items.get(0);
                        }
                        if (!entry.loaded && (null != item) && (null != item.thumbnail)) {
                            done = false;
                            break;
                        }
                    }
                }
                if (done) {
                    break; // All fallback bitmaps loaded
                }
                if (entry != null) {
                    // The loader may have claimed the entry between the scan and this check.
                    if (!entry.loaded) {

                        entry.loaded = true;
                        final Group group = entry.group;

                        for (int i = 0; i < entry.bitmaps.length; i++) {
                            if (i >= group.items.size()) break;

                            entry.bitmaps[i] = ImageModel.loadBitmap(getContext(), group.items.get(i));
                            final Bitmap bitmap = entry.bitmaps[i];
                            final int position = i;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (destroyed) return;
                                    showBitmap(group, bitmap, position);
                                }
                            });
                            try {
                                Thread.sleep(10);
                            }
                            catch (InterruptedException e) {
                            }
                        }
                    }
                }
                if (destroyed) {
                    done = true;
                }
            }
            fallbackRunning = false;
            resumeLoading();
        }
    };



    /**
     * The preload starts from the last visible position, so groups just below the screen are
     * queried first.
     */
    private void resumeLoading() {
        if (!loaderRunning && !fallbackRunning &&
                !destroyed && !scrolling) {
            pendingScan = true;
            firstVisible = gridView.getLastVisiblePosition();
            startPreload();
        }
    }

    // Simplest linear scheme
    private int firstVisible = 0;
    private boolean preloadDone = false;
    private boolean preloadRunning = false;

    /**
     * Visits every group once, starting at `firstVisible` and wrapping around. For example, with
     * 10 groups and a start of 7, it visits 7, 8, 9 and then 0 to 6. For each group it queries
     * thumbnails for up to its first four items that lack one. `preloadDone` is set only after a
     * full pass, and an empty list counts as one; an interrupted pass restarts later from the new
     * position.
     */
    private Runnable preloadTask = new Runnable() {
        @Override
        public void run() {
            // One list for the whole pass: refresh may swap the field on the main thread.
            final ArrayList<Group> groups = GroupItemView.this.groups;
            int scanned = 0;

            for (int i = firstVisible; ; ) {
                // `firstVisible` may be -1 or past the end of the list, in which case that step
                // does nothing and the next index wraps to 0.
                if ((i >= 0) && (i < groups.size())) {
                    Group group = groups.get(i);

                    if ((group != null) && (group.items.size() > 0)) {
                        for (int j = 0; j < 4; j++) { // we only need cached 4 bitmaps
                            if (j >= group.items.size()) break;
                            ImageModel.ImageItem item =  group.items.get(j);

                            if (item.thumbnail == null) {
                                ImageModel.queryThumbnail(getContext(), item);
                            }
                        }
                    }
                }
                if (++scanned >= groups.size()) {
                    preloadDone = true;
                    break;
                }
                i = (i + 1) % groups.size();
                // Stops when the view is destroyed or when `pendingScan` is cleared by scrolling
                // or by a loader starting.
                if (destroyed || !pendingScan) {
                    break;
                }
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException e) {

                }
            }

            preloadRunning = false;
        }
    };



    /**
     * Each start method launches its thread only if its running flag is clear, and it sets the
     * flag right after the start.
     */
    private void startPreload() {
        if (!preloadRunning && !preloadDone) {
            (new Thread(preloadTask)).start();
            preloadRunning = true;
        }
    }

    private void startFallbackLoad() {
        if (!fallbackRunning) {
            (new Thread(fallbackTask)).start();
            fallbackRunning = true;
        }
    }

    private void startLoader() {
        if (!loaderRunning) {
            (new Thread(loaderTask)).start();
            loaderRunning = true;
        }
    }

    /**
     * Find group's thumbnail bitmap from cache, or queue it for later loading
     * @param group the group to look up
     * @param index the thumbnail slot
     * @return the cached bitmap, or null if it is not loaded yet
     */
    private Bitmap findCachedBitmap(Group group, int index) {

        // Groups are matched by identity. A group already in the cache returns its slot, or null
        // while that slot has not loaded, and does not start any thread.
        synchronized (cache) {
            int count = cache.size();

            for (int i = 0; i < count; i++) {

                CacheEntry entry = this.cache.get(i);
                if (entry.group == group) {
                    if ((index >= 0) && (index < entry.bitmaps.length) &&
                            (entry.bitmaps[index] != null)) {
                        return entry.bitmaps[index];
                    }
                    return null;
                }
            }
            /*
             * Shift out the front one if no space
             */
            if (cache.size() >= maxCachedGroups) {

                // The evicted entry's slots are cleared as well, in case a loader still holds a
                // reference to it.
                CacheEntry c = cache.get(0);
                for (int i = 0; i < c.bitmaps.length; i++) {
                    c.bitmaps[i] = null;
                }
                cache.remove(0);
            }

            // Start the loader one screen back from the end of the cache
            cursor = cache.size() - getItemCount();
            if (cursor < 0) cursor = 0;

            CacheEntry c = new CacheEntry();
            c.group = group;
            cache.add(c);

            startLoader();
            // The fallback starts only after the loader has met an item with no thumbnail and this
            // group's first item already has one.
            if (thumbMissing && (group != null) &&
            		(group.items.size() > 0) &&
                     (null != group.items.get(0).thumbnail)) {
                startFallbackLoad();
            }
            return null;
        }
    }

    private int getItemCount() {
        // Worked example: a 1080-pixel screen with a column width of 310 gives 3 columns.
        return AppUtils.getScreenWidth() / columnWidth;
    }

    /**
     * Only a cell currently on screen and bound to this group is updated. If the group has
     * scrolled off, the bitmap stays in the cache and is applied on the next `bind`.
     */
    private void showBitmap(Group group, Bitmap bitmap, int position) {
        for (int i = 0, count = gridView.getChildCount(); i < count; i++) {
            GroupCellView cellView = (GroupCellView) gridView.getChildAt(i);
            if (cellView.getGroup() == group) {
                cellView.setThumb(bitmap, position);
                break;
            }
        }
    }


    /**
     * Only raises the flag; threads finish at their next check, and tasks already posted do
     * nothing.
     */
    public void destroy() {
        destroyed = true;
    }


    private void initViews(Context context) {

        adapter = new GroupAdapter();
        setBackgroundColor(0xFFEBEBEB);

        columnWidth = AppUtils.scaleSize(350) - AppUtils.scaleSize(20);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.addRule(BELOW, 6);

        // set grid view
        gridView = new GridView(context);
        gridView.setVerticalFadingEdgeEnabled(false);

        gridView.setAdapter(adapter);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(columnWidth);
        gridView.setVerticalSpacing(AppUtils.scaleSize(30));
        gridView.setCacheColorHint(0);

        this.addView(gridView, layoutParams);
        // Any state change pauses loading. When the state becomes idle, the loop picks the topmost
        // visible group and then resumes loading.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                scrolling = true;
                pendingScan = false;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    selectedIndex = gridView.getFirstVisiblePosition();
                    if ((selectedIndex >= 0) &&
                        (selectedIndex < groups.size())) {
                        Group group = groups.get(selectedIndex);
                        for (int i = 0, count = gridView.getChildCount(); i < count; i++) {
                            GroupCellView cellView = (GroupCellView) gridView.getChildAt(i);
                            if (cellView.getGroup() == group) {
                                // Worked example: with a cell height of 400 and a top of -170, the
                                // cell is more than 40% hidden (-170 < -160), so the next group is
                                // chosen, provided one exists.
                                if (cellView.getTop() < -cellView.getHeight()*0.4) {
                                    if (selectedIndex < groups.size() - 1) {
                                        ++selectedIndex;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    scrolling = false;
                    resumeLoading();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

    }

    public void setOnItemClickListener(OnGroupClickListener callback) {
        groupClickListener = callback;
    }

    /**
     * Shows one group as a 2x2 thumbnail grid with a title and an item count beneath it; clicks go
     * to the shared `cellClickHandler`.
     */
    private class GroupCellView extends RelativeLayout {

        private Group                   group;
        private RelativeLayout          container;
        private LinearLayout            thumbGrid;
        private TextView                titleView;
        private TextView                countView;
        private ImageView[] 	        thumbs = new ImageView[4];
        private LinearLayout[]          rows = new LinearLayout[2];

        public GroupCellView(Context context) {
            super(context);
            setupViews(context);
        }

        public GroupCellView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setupViews(context);
        }



        public GroupCellView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setupViews(context);
        }

        public void setupViews(Context context) {



            // set the click handler. so we don't need set when used
            setOnClickListener(cellClickHandler);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = AppUtils.scaleSize(5);

            layoutParams.addRule(CENTER_HORIZONTAL);
            RelativeLayout layout = new RelativeLayout(context);

            this.addView(layout, layoutParams);
            // thumb grid

            layoutParams = new RelativeLayout.LayoutParams(
                    columnWidth,columnWidth);
            thumbGrid = new LinearLayout(context);
            thumbGrid.setOrientation(LinearLayout.VERTICAL);
            thumbGrid.setBackgroundResource(R.drawable.album_foldericon_bg);
            thumbGrid.setPadding(AppUtils.scaleSize(5), AppUtils.scaleSize(5),
                    AppUtils.scaleSize(5), AppUtils.scaleSize(5));
            layout.addView(thumbGrid, layoutParams);

            thumbGrid.setId(AppUtils.newViewId());

            for (int row = 0; row < 2; row++) {
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                layoutParams1.weight = 1f;
                if (row > 0) {
                    layoutParams1.topMargin = AppUtils.scaleSize(5);
                }
                rows[row] = new LinearLayout(context);
                rows[row].setOrientation(LinearLayout.HORIZONTAL);
                thumbGrid.addView(rows[row], layoutParams1);
                for (int col = 0; col < 2; col++) {
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    layoutParams2.weight = 1f;
                    if (col > 0) {
                        layoutParams2.leftMargin = AppUtils.scaleSize(5);
                    }
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    rows[row].addView(imageView, layoutParams2);
                    // Slots are numbered row by row: 0 is top-left, 1 top-right, 2 bottom-left and
                    // 3 bottom-right.
                    thumbs[row * 2 + col] = imageView;
                }
            }

            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(BELOW, thumbGrid.getId());
            container = new RelativeLayout(context);
            layout.addView(container,layoutParams);
            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleView = new TextView(context);
            container.addView(titleView, layoutParams);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleView.setTextColor(0xFFFF0052);
            titleView.setId(AppUtils.newViewId());

            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(CENTER_VERTICAL);
            layoutParams.addRule(RIGHT_OF, titleView.getId());
            countView = new TextView(context);
            container.addView(countView,layoutParams);
            countView.setTextColor(0xFF808080);
            countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            countView.setText("(0)");

        }

        /**
         * A slot outside 0 to 3 is ignored, and a null bitmap clears the slot.
         */
        public void setThumb(Bitmap bitmap, int slot) {
            if ((slot < 0) || (slot >= thumbs.length)) return;
            if ((null != group) && (group.items.size() == 2)) {
                thumbs[slot].setImageBitmap(bitmap);
            } else {
                thumbs[slot].setImageBitmap(bitmap);
            }
        }

        /**
         * A null group leaves the cell showing whatever it showed before.
         */
        public void bind(Group group) {
            if (group != null) {
                GroupCellView.this.group = group;
                // set the text

                if (group.title.getBytes().length > 16 && group.title.length() > 8) {
                    titleView.setText(group.title.substring(0, 8) + "...");
                }else{
                    titleView.setText(group.title);
                }

                countView.setText("(" + group.items.size() + ")");
                // change the color
                titleView.setTextColor(0xFFFF0052);

                countView.setTextColor(0xFF808080);
                // The cell may be recycled from another group, so all rows and slots are first
                // made visible again.
                for (int i = 0; i < 2; i++)
                    rows[i].setVisibility(View.VISIBLE);

                for (int i = 0; i < 4; i++)
                    thumbs[i].setVisibility(View.VISIBLE);

                // With 3 items slot 3 is hidden; with 2 items the bottom row is hidden; with 1
                // item the bottom row and slot 1 are hidden, leaving only slot 0. With 0 or 4 or
                // more items, all four slots stay visible.
                switch (group.items.size()) {
                    case 3: {
                        thumbs[3].setVisibility(View.GONE);
                        break;
                    }
                    case 2: {
                        rows[1].setVisibility(View.GONE);
                        break;
                    }
                    case 1: {
                        rows[1].setVisibility(View.GONE);
                        thumbs[1].setVisibility(View.GONE);
                        break;
                    }
                    default:
                        break;
                }


                for (int i = 0; i < thumbs.length; i++) {
                    Bitmap bitmap = findCachedBitmap(group, i); // This might start the worker thread
                    setThumb(bitmap, i);
                }
            }
        }

        public Group getGroup() {
            return group;
        }
    }


    /**
     * Any dialog already showing is dismissed first. The query result is applied on the main
     * looper, and the new dialog is dismissed there even if the view has been destroyed.
     */
    public void refresh() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = ProgressDialog.show(getContext(), "",
                "\u59dd\uff45\u6e6a\u9354\u72ba\u6d47\u9365\u5267\u5896\u9352\u6944\ufffd?...");
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.show();


        (new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs on the worker thread, so the subclass's query does not block the UI.
                final ArrayList<Group> loaded = queryGroups();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (destroyed) {
                            return;
                        }

                        if (loaded != null) {
                            // The list reference is replaced rather than changed in place, so a
                            // preload pass that kept the old reference can finish safely.
                            GroupItemView.this.groups = loaded;
                            selectedIndex = 0;
                            GroupItemView.this.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        })).start();
    }

    public GroupItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public GroupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GroupItemView(Context context) {
        super(context);
        initViews(context);
    }


    /**
     * `items` starts empty and is never null unless it is reassigned; `title` must be set before
     * `bind` reads it.
     */
    public static class Group {
        public String title;
        public ArrayList<ImageModel.ImageItem> items;
        public Group() {
            items = new ArrayList<>();
        }
    }
}
