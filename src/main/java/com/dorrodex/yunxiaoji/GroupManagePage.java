/*
 * Builds the group management screen: a header with back and add buttons above a list that shows a
 * fixed default group (id 0) first and then one row per tag from NoteManager, each with its note
 * count. Rows swipe sideways to reveal rename and delete actions, which update NoteManager,
 * dispatch an EventBus event and refresh the adapter. A long press on a row shows an overlay that
 * takes every list touch, draws a snapshot of the row following the finger and a bar at the drop
 * point, and calls moveGroup on release. moveGroup relies on groups index i matching tag index
 * i-1, because the default group occupies index 0.
 */
package com.dorrodex.yunxiaoji;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NoteTextSpan;
import com.dorrodex.utils.AppUtils;

import java.util.ArrayList;

/**
 * The page owns the groups list, and the adapter, the rows, the drag overlay and the dialogs all
 * read and change that one list.
 */
public class GroupManagePage extends BasePage {
    private RelativeLayout headerLayout;
    private ListView listView;
    private ImageButton backButton;
    private ImageButton addButton;
    /**
     * Index 0 is always the default group. The other entries follow the order of
     * NoteManager.getTags(), or the order produced by later moves and additions.
     */
    private ArrayList<GroupItem> groups=new ArrayList<>();
    private GroupAdapter adapter;
    private DragOverlayView dragOverlay;
    /**
     * dragOverlay is assigned near the end of this method, but the ListView override reads it only
     * when touches arrive, which is after construction.
     */
    private void initViews(Context context){
        setBackgroundColor(0xfff0f0f0);

        // 顶部栏
        RelativeLayout.LayoutParams headerParams=
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AppUtils.dpToPx(90));
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayout=new RelativeLayout(context);
        // An explicit id is needed so that the list wrapper can be placed with
        // RelativeLayout.BELOW relative to the header.
        headerLayout.setId(AppUtils.generateViewId());
        headerLayout.setBackgroundColor(0xffffd05e);
        addView(headerLayout, headerParams);

        RelativeLayout.LayoutParams titleParams=
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleText=new TextView(getContext());
        titleText.setText("分组管理");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        titleText.setTextColor(0xff000000);
        headerLayout.addView(titleText,titleParams);

        RelativeLayout.LayoutParams backParams=
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backParams.leftMargin=AppUtils.dpToPx(13);
        backButton=new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        headerLayout.addView(backButton,backParams);

        RelativeLayout.LayoutParams addParams=
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        addParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addParams.rightMargin=AppUtils.dpToPx(20);
        addButton=new ImageButton(context);
        headerLayout.addView(addButton,addParams);
        addButton.setBitmapResources(R.drawable.framework_add_btn_normal,R.drawable.framework_add_btn_press);
        addButton.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams wrapParams=
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        wrapParams.addRule(RelativeLayout.BELOW,headerLayout.getId());
        wrapParams.topMargin=AppUtils.dpToPx(30);
        RelativeLayout wrapLayout=new RelativeLayout(context);
        this.addView(wrapLayout, wrapParams);
        adapter=new GroupAdapter();
        RelativeLayout.LayoutParams dragOverlayParams=
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        dragOverlayParams.addRule(RelativeLayout.BELOW,headerLayout.getId());
        // While a drag is in progress, every touch is forwarded to the overlay and reported as
        // consumed, so the list neither scrolls nor clicks under the finger.
        wrapLayout.addView(new ListView(getContext()){
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if(dragOverlay.getVisibility()==View.VISIBLE){
                    dragOverlay.dispatchTouchEvent(event);
                    return true;
                }
                return super.dispatchTouchEvent(event);
            }
        },dragOverlayParams);
        // The list is added as an anonymous subclass, so it is fetched back as child 0. The
        // overlay is added later as child 1, which draws it on top of the list.
        listView=(ListView)wrapLayout.getChildAt(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setDividerHeight(0);
        // A transparent selector hides the default press highlight on rows.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setAdapter(adapter);

        // The default group is built first with id 0. Each tag's start field serves as its group
        // id and is also the key passed to countInGroup.
        ArrayList<NoteTextSpan> tags=NoteManager.getTags();
        GroupItem groupItem=new GroupItem();
        groupItem.groupId=0;
        groupItem.name="默认分组";
        groupItem.noteCountText=NoteManager.countInGroup(groupItem.groupId)+"个便签";
        groups.add(groupItem);
        for(int i=0;i<tags.size();++i){
            NoteTextSpan tag=tags.get(i);
            String name=tag.content;
            groupItem=new GroupItem();
            groupItem.groupId=tag.start;
            groupItem.name=name;
            groupItem.noteCountText=NoteManager.countInGroup(tag.start)+"个便签";
            groups.add(groupItem);
        }
        adapter.notifyDataSetChanged();

        RelativeLayout.LayoutParams dragOverlayLayoutParams=
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        dragOverlay=new DragOverlayView(getContext());
        dragOverlay.setClickable(true);
        wrapLayout.addView(dragOverlay,dragOverlayLayoutParams);
        dragOverlay.setBackgroundColor(0x3000000);
        // The overlay stays hidden until a long press starts a drag.
        dragOverlay.setVisibility(View.GONE);

    }
    /**
     * Rows read groups directly by position, so getItem and getItemId return placeholder values.
     */
    private class GroupAdapter extends BaseAdapter{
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
         * Recycled views are reused, and bind resets the swipe state only when the row now shows a
         * different item.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if(view==null)
                view=new GroupRowView(getContext());
            if(view instanceof GroupRowView) {
                GroupRowView groupRowView=((GroupRowView) view);
                groupRowView.bind(groups.get(position));

            }
            return view;
        }
    }
    /**
     * The groups index of the row being dragged, set on long press. A value of -1 means no drag
     * source.
     */
    private int dragFromIndex=-1;
    /**
     * The insertion index in groups, meaning before the element at that index, written as a side
     * effect of computeDropPosition. It is -1 when the last probe missed every visible row.
     */
    private int dropIndex=-1;
    /**
     * Returns the y of the drop bar in list coordinates and sets dropIndex. Example: a row at
     * groups index 3 with top 200 and height 120 has mid 260 and bottom 320. y=230 gives dropIndex
     * 3 and returns 200 minus 10dp, while y=300 gives dropIndex 4 and returns 320 minus 10dp. A y
     * that lies exactly on top, mid or bottom matches neither branch.
     */
    private int computeDropPosition(float y){
        // 遍历可见行，确定落点对应的插入位置
        int childCount=listView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // The adapter creates only GroupRowView instances, so every list child can be cast.
            final GroupRowView v=(GroupRowView)listView.getChildAt(i);
            int top=v.getTop();
            int mid=v.getTop()+v.getHeight()/2;
            int bottom=top+v.getHeight();
            if(y>top && y<mid){
                dropIndex=groups.indexOf(v.getGroupItem());
                // Each row's height includes its 20dp bottom margin, so shifting up by 10dp
                // centres the bar in the gap between two cards.
                return top-AppUtils.dpToPx(10);
            }
            if(y>mid && y<bottom){
                dropIndex=groups.indexOf(v.getGroupItem());
                ++dropIndex;
                return bottom-AppUtils.dpToPx(10);
            }
        }
        dropIndex=-1;
        return -1;
    }
    /**
     * A full-size transparent layer that draws the dragged row as a bitmap and the drop bar, and
     * turns finger movement into a reorder.
     */
    private class DragOverlayView extends View {
        private Bitmap snapshot;
        private float lastX,lastY;
        /**
         * Vertical displacement of the finger since the first ACTION_MOVE of the drag, not since
         * ACTION_DOWN.
         */
        private float offsetY;
        /**
         * left and top give the dragged row's original position in overlay coordinates, and width
         * and height are its size.
         */
        private int left, top, width, height;
        private int dropLine=-1;
        public DragOverlayView(@NonNull Context context) {
            super(context);
        }
        private int scrollDelta;
        /**
         * Posts a single scroll 100ms later. Each move event outside the bounds posts another, so
         * scrolling continues only while move events keep arriving.
         */
        private void startAutoScroll(int delta) {
            scrollDelta = delta;
            postDelayed(autoScrollRunnable, 100); // 延迟100ms滚动一次
        }

        private void stopAutoScroll() {
            removeCallbacks(autoScrollRunnable);
        }
        private Runnable autoScrollRunnable=new Runnable() {
            @Override
            public void run() {
                listView.scrollListBy(scrollDelta);
            }
        };
        /**
         * Sums the left and top offsets of the view and each of its ancestors up to the child of
         * the overlay's own parent. This gives the row's position in the same coordinate space as
         * the overlay, which shares that parent with the list.
         */
        public void startDrag(View view){
            int left=view.getLeft();
            int top=view.getTop();
            ViewParent parent=view.getParent();
            while(parent!=null){
                ViewGroup parentGroup=(ViewGroup)parent;
                left+=parentGroup.getLeft();
                top+=parentGroup.getTop();
                parent=parent.getParent();
                if(parent==getParent())
                    break;
            }
            // Zero means no baseline yet, so the next ACTION_MOVE records the starting finger
            // position instead of moving the snapshot.
            this.lastX=this.lastY=0;
            this.offsetY=0;
            this.left=left;
            this.top=top;
            this.width=view.getWidth();
            this.height=view.getHeight();
            // The initial bar sits at the row's own vertical centre.
            dropLine=computeDropPosition(this.top+this.height/2);
            // The row is rendered into a bitmap once, and the overlay then moves this picture
            // instead of the real row.
            this.snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(this.snapshot);
            view.draw(canvas);
            invalidate();
        }
        /**
         * No coordinates are checked on ACTION_DOWN. Dragging starts from the first move event,
         * and the snapshot moves only vertically.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_MOVE){
                float currentX=event.getX();
                float currentY=event.getY();
                if(this.lastX==0 && this.lastY==0){
                    this.lastX=currentX;
                    this.lastY=currentY;
                }
                else{
                    this.offsetY=currentY-this.lastY;

                    // startY is the snapshot's top edge. Above 0 the list scrolls up by 20px, and
                    // past the overlay's bottom it scrolls down.
                    float startY=this.top+this.offsetY;
                    if(startY<0){
                        startAutoScroll(-20);
                    }
                    else if(startY+height>this.getHeight()){
                        startAutoScroll(20);
                    }
                    else{
                        stopAutoScroll();
                    }
                    // The drop point is probed at the snapshot's vertical centre.
                    dropLine=computeDropPosition(startY+listView.getScrollY()+height/2);
                    invalidate();
                }
            }else if(event.getAction()==MotionEvent.ACTION_UP){
                // Any pending auto-scroll is cancelled before the move is applied, so the list
                // does not shift after the drop.
                stopAutoScroll();

                // A reorder happens only when both a source row and a drop slot were found.
                if(dropIndex!=-1 && dragFromIndex!=-1) {
                    if (dragFromIndex == 0) {
                        Toast.makeText(getContext(), "默认分组不可移动", Toast.LENGTH_SHORT).show();
                    } else {
                        moveGroup(dragFromIndex, dropIndex);
                    }
                }
                // Hiding the overlay hands touches back to the ListView override.
                this.setVisibility(View.GONE);
            }

            // The overlay is clickable, so the base dispatch consumes the rest of the gesture.
            return super.dispatchTouchEvent(event);
        }

        /**
         * The 4dp-tall bar spans the row's width and is drawn before the snapshot, so the snapshot
         * covers it where the two overlap.
         */
        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            if (snapshot == null) {
                super.onDraw(canvas);
                return;
            }
            Paint paint=new Paint();
            if(dropLine !=-1){
                paint.setColor(0xffffd05e);
                RectF rectF=new RectF();
                rectF.left=left;
                rectF.right=left+width;
                rectF.top=dropLine-AppUtils.dpToPx(2);
                rectF.bottom=dropLine+AppUtils.dpToPx(2);
                canvas.drawRect(rectF,paint);
            }
            // The snapshot keeps its original x position and follows the finger only vertically
            // through offsetY.
            canvas.drawBitmap(snapshot, left, top+offsetY, paint);

            super.onDraw(canvas);
        }
    }
    /**
     * A group id of 0 marks the default group. The count label is stored already formatted for
     * display.
     */
    private class GroupItem{
        public int groupId;
        public String name;
        public String noteCountText;
    }
    /**
     * A HorizontalScrollView holds a screen-wide content area followed by a strip of action
     * buttons. Swiping left reveals rename and delete, and expanded records whether the strip is
     * open.
     */
    private class GroupRowView extends RelativeLayout {
        private HorizontalScrollView scrollView;
        private RelativeLayout contentLayout;
        private TextView nameView;
        private TextView countView;
        private LinearLayout actionsLayout;
        private TextView renameButton;
        private TextView deleteButton;
        private GroupItem groupItem;
        private boolean expanded;
        private OnClickListener actionClickListener=new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v==deleteButton){
                    deleteGroup(groupItem);
                }
                else if(v==renameButton){
                    // The default group has no tag behind it, so renaming it is refused.
                    if(groupItem.groupId==0){
                        AppUtils.showToast(getContext(),"默认分组不可重命名");
                        return;
                    }
                    // The input is prefilled with the tag's current name.
                    final NoteTextSpan tag=NoteManager.findTagById(groupItem.groupId);
                    final InputPage page=new InputPage(getContext());
                    page.setTitle("重命名分组");
                    page.setItemsBasic(new String[]{tag.content},new String[]{"请输入分组名"},new String[]{""});
                    // The save handler trims the input. If NoteManager reports the name as taken,
                    // it returns and leaves the page open. Otherwise it renames when the name is
                    // non-empty, shows a toast when it is empty, and then closes the page.
                    page.setCancelButton("确定", new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String name=page.getItemText(0).trim();
                            if(NoteManager.hasTagNamed(name)){
                                ToastView.makeText(getContext(),"分组名已存在",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if(!name.isEmpty()){
                                renameGroup(groupItem,name);
                            }
                            else{
                                ToastView.makeText(getContext(),"分组名不能为空",Toast.LENGTH_SHORT).show();
                            }
                            MainPage.getInstance().dismissOverlay(page);
                        }
                    });
                    page.setConfirmButton("取消", new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainPage.getInstance().dismissOverlay(page);
                        }
                    });
                    MainPage.getInstance().showOverlayPlain(page);
                }
            }
        };
        /**
         * Records the drag source before anything else. Index 0, the default group, never starts a
         * drag. The view here is the content area, so the snapshot excludes the action strip.
         */
        private OnLongClickListener longClickListener=new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                dragFromIndex=groups.indexOf(groupItem);
                if(dragFromIndex==0){
                    return false;
                }
                dragOverlay.setVisibility(View.VISIBLE);
                dragOverlay.startDrag(view);
                // The haptic feedback is triggered explicitly because the listener returns false.
                view.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                return false;
            }
        };
        /**
         * Snaps the row fully open or fully closed. Example with a 240px action strip: a closed
         * row opens once scrolled to 60px or more, which is 240/4. An open row uses 720/4, so it
         * closes when scrolled back below 180px.
         */
        private Runnable settleRunnable=new Runnable() {
            @Override
            public void run() {
                int xs=expanded?actionsLayout.getWidth()*3:actionsLayout.getWidth();
                if(scrollView.getScrollX()<xs/4){
                    scrollView.smoothScrollTo(0,0);
                    expanded=false;
                }
                else{
                    scrollView.smoothScrollTo(actionsLayout.getWidth(),0);
                    expanded=true;
                }
            }
        };
        public GroupRowView(Context context) {
            super(context);
            RelativeLayout.LayoutParams scrollViewParams=
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AppUtils.dpToPx(100));
            // This margin creates the 20dp gap between cards that computeDropPosition centres the
            // drop bar in.
            scrollViewParams.bottomMargin=AppUtils.dpToPx(20);
            // The settle step is posted with a delay so it runs after the scroll view has
            // processed the release.
            scrollView=new HorizontalScrollView(context){
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    if(event.getAction()==MotionEvent.ACTION_UP){
                        postDelayed(settleRunnable,100);
                    }
                    return super.dispatchTouchEvent(event);
                }
            };
            this.addView(scrollView, scrollViewParams);
            scrollView.setBackgroundColor(0xffffffff);

            RelativeLayout.LayoutParams wrapLayoutParams=
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout wrapLayout=new LinearLayout(context);
            scrollView.addView(wrapLayout, wrapLayoutParams);
            scrollView.setHorizontalScrollBarEnabled(false);
            wrapLayout.setBackgroundColor(0xffffffff);

            LinearLayout.LayoutParams contentParams=
                    new LinearLayout.LayoutParams(AppUtils.getScreenWidth(),ViewGroup.LayoutParams.MATCH_PARENT);
            contentLayout=new RelativeLayout(context);
            wrapLayout.addView(contentLayout, contentParams);

            RelativeLayout.LayoutParams nameViewParams=
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            nameViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            nameViewParams.leftMargin=AppUtils.dpToPx(20);
            nameView=new TextView(context);
            nameView.setTextColor(0xff000000);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            contentLayout.addView(nameView, nameViewParams);

            RelativeLayout.LayoutParams countViewParams=
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            countViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            countViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            countViewParams.rightMargin=AppUtils.dpToPx(20);
            countView=new TextView(context);
            countView.setTextColor(0xff999999);
            countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            contentLayout.addView(countView,countViewParams);

            LinearLayout.LayoutParams actionsLayoutParams=
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
            actionsLayout=new LinearLayout(context);
            wrapLayout.addView(actionsLayout, actionsLayoutParams);
            actionsLayout.setBackgroundColor(0xffff0000);

            LinearLayout.LayoutParams actionParams=
                    new LinearLayout.LayoutParams(AppUtils.scaledPx(120),ViewGroup.LayoutParams.MATCH_PARENT);
            renameButton=new TextView(getContext());
            renameButton.setText("重命名");
            renameButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            renameButton.setTextColor(0xffffffff);
            renameButton.setOnClickListener(actionClickListener);
            renameButton.setBackgroundColor(0xffaaaaaa);
            renameButton.setGravity(Gravity.CENTER);
            actionsLayout.addView(renameButton,actionParams);

            actionParams=
                    new LinearLayout.LayoutParams(AppUtils.scaledPx(120),ViewGroup.LayoutParams.MATCH_PARENT);
            deleteButton=new TextView(getContext());
            deleteButton.setText("删除");
            deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            deleteButton.setTextColor(0xffffffff);
            deleteButton.setOnClickListener(actionClickListener);
            deleteButton.setBackgroundColor(0xffee7070);
            deleteButton.setGravity(Gravity.CENTER);
            actionsLayout.addView(deleteButton,actionParams);

            // Only the content area starts a drag, so long presses on the action buttons do not.
            contentLayout.setOnLongClickListener(longClickListener);
        }
        /**
         * Rebinding the same item, as after notifyDataSetChanged, keeps an open row open. A
         * different item resets the scroll and the expanded flag.
         */
        public void bind(GroupItem content) {
            if(content!=this.groupItem){
                scrollView.scrollTo(0,0);
                expanded=false;
            }
            nameView.setText(content.name);
            countView.setText(content.noteCountText);
            this.groupItem=content;
        }

        public GroupItem getGroupItem() {
            return groupItem;
        }
    }
    private OnClickListener clickListener=new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Back goes through the activity's back handling. Add opens an input page with an
            // empty name field.
            if(view==backButton){
                ((Activity)getContext()).onBackPressed();
            }
            else if(view==addButton){
                final InputPage page=new InputPage(getContext());
                page.setTitle("新建分组");
                page.setItemsBasic(new String[]{""},new String[]{"请输入分组名"},new String[]{""});
                page.setCancelButton("确定", new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same validation as rename: a duplicate name returns and keeps the
                        // page open, and an empty name shows a toast and closes the page.
                        String name=page.getItemText(0).trim();
                        if(NoteManager.hasTagNamed(name)){
                            ToastView.makeText(getContext(),"分组名已存在",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(!name.isEmpty()){
                            // The new tag's start value becomes the group id. The group is
                            // appended at the end with a count of zero, since it has no notes yet.
                            NoteTextSpan tag=NoteManager.addTag(name);
                            GroupItem groupItem=new GroupItem();
                            groupItem.groupId=tag.start;
                            groupItem.name=name;
                            groupItem.noteCountText="0个便签";
                            groups.add(groupItem);
                            EventBus.dispatch(EventType.NEWGROUP);
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            ToastView.makeText(getContext(),"分组名不能为空",Toast.LENGTH_SHORT).show();
                        }
                        MainPage.getInstance().dismissOverlay(page);
                    }
                });
                page.setConfirmButton("取消", new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainPage.getInstance().dismissOverlay(page);
                    }
                });
                MainPage.getInstance().showOverlayPlain(page);
            }

        }
    };
    public GroupManagePage(Context context) {
        super(context);
        initViews(context);
    }
    /**
     * The new name is saved to NoteManager first, then broadcast with the group id, and finally
     * copied into the row's data.
     */
    private void renameGroup(GroupItem item,String name){
        NoteManager.renameTag(item.groupId,name);
        EventBus.dispatch(EventType.RENAMEGROUP, item.groupId,name);
        item.name=name;
        adapter.notifyDataSetChanged();
    }
    /**
     * Indices are groups positions, and dropIndex is the slot before which the item lands. It is
     * clamped to 1 so nothing can go above the default group. Dropping on its own slot or the slot
     * just after it changes nothing.
     */
    private void moveGroup(int fromIndex,int dropIndex){
        if(fromIndex==0)
            return;
        if(dropIndex<1)
            dropIndex=1;

        if(fromIndex==dropIndex)
            return;
        if(fromIndex<dropIndex && fromIndex==dropIndex-1)
            return;
        GroupItem groupItem=groups.get(fromIndex);

        // When moving down, the removal shifts later items up by one. Example: [D,A,B,C] with
        // from=1 and drop=3 becomes [D,B,C] and then [D,B,A,C].
        if(fromIndex<dropIndex){
            groups.remove(fromIndex);
            groups.add(dropIndex-1,groupItem);
        }
        else{
            groups.remove(fromIndex);
            groups.add(dropIndex,groupItem);
        }

        // Tag indices are one less than groups indices because the default group has no tag.
        NoteManager.moveTag(fromIndex-1,dropIndex-1);
        adapter.notifyDataSetChanged();
    }
    /**
     * The default group cannot be deleted. Other groups need confirmation in a dialog first.
     */
    private void deleteGroup(final GroupItem item){
        if(item.groupId==0){
            AppUtils.showToast(getContext(),"默认分组不可删除");
            return;
        }
        AlertDialog alertDialog=new AlertDialog(getContext());
        alertDialog.setTextPairSeq("","删除分组后，分组下的便签不会被删除，将被移动至默认分组");
        alertDialog.setNegativeButton("删除分组", new OnClickListener() {
            @Override
            public void onClick(View view) {
                NoteManager.deleteTag(item.groupId);
                groups.remove(item);
                // The default group's count is recomputed after deletion, per the dialog text that
                // the deleted group's notes move there.
                groups.get(0).noteCountText=NoteManager.countInGroup(0)+"个便签";
                adapter.notifyDataSetChanged();
                EventBus.dispatch(EventType.DELGROUP);
            }
        });
        alertDialog.setPositiveButton("取消", null);
        alertDialog.show();
    }
}
