/*
 * Shows an editable, reorderable list of task items, in which repeatType 0 marks an open task and
 * any other value a finished (1) or ignored (2) one; each row can be swiped to reveal "more" and
 * "delete" actions. The items list is the single source of truth: most edits change it, then call
 * rebuildItemViews, which discards and recreates every row, and notifyChanged, which hands the
 * whole view to the edit listener unless the view is read-only. Check-box changes go through
 * changeItemState, which may slide a snapshot of the row with TaskSwapView and apply the reorder
 * only in the animation callback. Long-pressing an open row routes all touches to TaskDragOverlay,
 * which draws the dragged snapshot and an insertion line and calls moveTaskItem on release.
 * renderToBitmap draws the same list into a tall image using its own layout arithmetic.
 */
package com.dorrodex.notes;

import androidx.annotation.NonNull;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ScrollView;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.ctrls.qeditor.RichTextView;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HtmlSpanParser;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TaskListView extends RelativeLayout {
    /**
     * Holds one TaskItemView per entry of items, in the same order. Rows are looked up by child
     * index and mapped back to list indices, so the two must line up; rebuildItemViews restores
     * this after each reorder.
     */
    private LinearLayout taskContainer;
    /**
     * Receives the source and target indices once a swap animation ends or, when no animation can
     * run, on the next pass of the message loop.
     */
    interface TaskMoveListener {
        void onMove(int pos1, int pos2);
    }
    private ScrollView scrollView;
    /**
     * Task order as shown and as saved by getText. sortByState and the auto-sort moves keep open
     * tasks (repeatType 0) ahead of the others, but nothing else enforces that order.
     */
    private ArrayList<TaskItem> items = new ArrayList<>();
    private boolean readOnly;
    /**
     * Gets this view after each user edit so the caller can read getText; it is never called while
     * readOnly is set.
     */
    private ValueCallback editListener;
    private TaskDragOverlay dragOverlay;
    /**
     * Container index of the row being dragged, recorded on long-press; -1 until the first drag
     * starts.
     */
    private int dragFromIndex = -1;
    /**
     * Insertion index chosen by findDropPosition, from 0 to the row count, or -1 when the pointer
     * is not over a row.
     */
    private int dropIndex = -1;
    private TaskSwapView swapView;
    private TextView emptyHint;
    /**
     * The edit page that is currently open, if any, so that setItems can point it at the matching
     * new item after a reload.
     */
    private TaskItemEditPage editingPage;
    /**
     * Used where the animation target is the item's new list index: it applies the move to items,
     * then redraws and reports the change.
     */
    private TaskMoveListener moveCallback = new TaskMoveListener() {
        @Override
        public void onMove(int pos1, int pos2) {
            reorderItems(pos1, pos2);
            rebuildItemViews();
            notifyChanged();
        }
    };

    public TaskListView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Removes the item at pos1 and reinserts it at pos2, or appends it when pos2 is -1. An
     * out-of-range pos1 leaves the list unchanged. Because pos2 is applied after the removal, it
     * is an index into the shortened list: moving index 1 to 3 in A,B,C,D,E gives A,C,D,B,E.
     */
    private void reorderItems(int pos1, int pos2){
        if(pos1==pos2){
            return;
        }
        TaskItem moved=null;
        if(pos1>=0&&pos1<items.size()){
            moved=items.get(pos1);
            items.remove(pos1);
        }
        if(moved!=null){
            if(pos2!=-1){
                items.add(pos2,moved);
            }else{
                items.add(moved);
            }
        }
    }

    /**
     * Applies a drop from the drag overlay. pos2 is an insertion slot between rows (0 means above
     * the first row, the row count means below the last), not a row index, so it is translated
     * before items is changed.
     */
    private void moveTaskItem(int pos1, int pos2){
        if(pos1==pos2){
            return;
        }
        // Dropping on the slot just below the row itself (pos2 == pos1+1) would leave the order
        // unchanged, so it is ignored like pos1 == pos2.
        if(pos1<pos2){
            if(pos1==pos2-1){
                return;
            }
        }
        // Items are read from the row views rather than from items; this relies on the container
        // order matching the list, which rebuildItemViews keeps.
        TaskItem movedItem=((TaskItemView)(taskContainer.getChildAt(pos1))).getItem();
        TaskItem targetItem=null;
        if(pos2<taskContainer.getChildCount()){
            targetItem=((TaskItemView)(taskContainer.getChildAt(pos2))).getItem();
        }
        TaskItem prevItem=null;
        // The row above the slot decides whether the drop is allowed; slot 0 has no row above, so
        // prevItem stays null and the drop is accepted.
        int prevPos=pos2-1;
        if(prevPos>=0){
            prevItem=((TaskItemView)(taskContainer.getChildAt(prevPos))).getItem();
        }
        // An item may not be dropped right after a finished one
        if(prevItem==null||prevItem.repeatType==0){
            // Moving down, removing pos1 first shifts later rows up by one, so the item goes to
            // pos2-1. Example: A,B,C,D with A dropped on slot 3 gives B,C,A,D. Moving up, no shift
            // occurs and pos2 is used as is.
            if(pos1<pos2){
                items.remove(pos1);
                items.add(prevPos,movedItem);
            }else{
                items.remove(pos1);
                items.add(pos2,movedItem);
            }
            rebuildItemViews();
            notifyChanged();
        }else{
            Toast.makeText(getContext(),"不能移动到已完成区域！",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves an open task to index 0 and scrolls to the top. Finished or ignored items and items
     * not in the list are left alone. The loop checks membership by identity, and the break ends
     * iteration right after the list is modified.
     */
    private void moveToTop(TaskItem item){
        if(item!=null){
            if(item.repeatType==0){
                for(TaskItem ti:items){
                    if(ti==item){
                        items.remove(item);
                        items.add(0,item);
                        rebuildItemViews();
                        scrollView.setScrollY(0);
                        notifyChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Skipped in read-only mode, so refreshes made while viewing never reach the listener.
     */
    private void notifyChanged(){
        if(editListener!=null&&!readOnly){
            editListener.onValue(this);
        }
    }

    /**
     * Sets item to state rt (0 reopen, 1 finish, 2 ignore) and, when autoSortTask is on, slides
     * the row to where the new state belongs. Reorders that run inside an animation callback
     * happen after this method returns, while field updates happen at once. The row is always
     * rebound at the end, except when the start-day check returns early.
     */
    private void changeItemState(TaskItem item,int rt){
        int itemindex=items.indexOf(item);
        // Reopening: the check box passes rt 0 only when the item is already finished or ignored,
        // so the search below cannot match the item itself.
        if(rt==0){
            TaskItem fitem=null;
            boolean sameTask=false;
            for(TaskItem ti:items){
                if(ti.repeatType==0){
                    if(ti.itemType==item.itemType){
                        if(ti.title.equals(item.title)){
                            sameTask=true;
                            fitem=ti;
                            break;
                        }
                    }
                }
            }
            if(sameTask){
                // An identical unfinished task already exists: merge into it
                int findex=items.indexOf(fitem);
                // The duplicate is removed from items immediately; the animation only slides its
                // snapshot onto the matching open row, and the callback just redraws, because the
                // removal has already happened.
                animateMove(itemindex, findex, new TaskMoveListener() {
                    @Override
                    public void onMove(int pos1, int pos2) {
                        rebuildItemViews();
                        notifyChanged();
                    }
                });
                items.remove(item);
                // The merged task keeps the earlier of its own start time and the reopened item's
                // original start time.
                if(fitem.updatedTime>item.finishTime){
                    fitem.updatedTime=item.finishTime;
                }
            }else{
                // Taken while the item still counts as finished, so it points at the start of the
                // trailing finished block, which may be the item itself. When the last item is
                // open it is -1; the animation then cannot run, and reorderItems appends the item
                // at the end.
                int finishIndex=getFinishIndex();
                item.updatedTime=item.finishTime;
                item.repeatType=rt;
                // The title goes through a RichTextView set to black and is serialized back to
                // HTML, so the stored title carries the black color that the rich text view
                // applies.
                RichTextView rtv=new RichTextView(getContext());
                rtv.setText(item.title);
                rtv.setColor(Color.BLACK);
                item.title=rtv.toHtml();
                if(ConfigStore.getInstance().autoSortTask){
                    animateMove(itemindex,finishIndex,moveCallback);
                }else{
                    notifyChanged();
                }
            }
        }else{
            // Unless finishing early is allowed, a task (other than one being ignored) whose
            // item.done is set cannot be finished before its start day.
            if(!ConfigStore.getInstance().taskCanFinishInAdvance){
                if(rt!=2){
                    if(item.done){
                        // Compare calendar days as year*1000+month*31+day
                        Calendar cal1=Calendar.getInstance();
                        cal1.setTimeInMillis(item.updatedTime*1000);
                        Calendar cal2=Calendar.getInstance();
                        long key1=cal2.get(Calendar.YEAR)*1000+cal2.get(Calendar.MONTH)*31+cal2.get(Calendar.DAY_OF_MONTH);
                        long key2=cal1.get(Calendar.YEAR)*1000+cal1.get(Calendar.MONTH)*31+cal1.get(Calendar.DAY_OF_MONTH);
                        // The day keys stay in order because month*31+day is at most 11*31+31 =
                        // 372, below the 1000 step per year. For example, month index 2, day 5
                        // gives year*1000+67, which is larger than month index 1, day 28
                        // (year*1000+59).
                        if(key2>key1){
                            Toast.makeText(getContext(),"未到任务开始时间！",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }
            // The start time is saved into finishTime before scheduleNextRepeat runs. reminderTime
            // becomes the completion moment in seconds, which bindData shows as the 完成 time of
            // finished rows.
            item.finishTime=item.updatedTime;
            item.reminderTime=System.currentTimeMillis()/1000;
            // When scheduleNextRepeat returns true, the item keeps its current repeatType. With
            // auto-sort on, a finished copy is inserted; with it off, only the change is reported.
            if(AppUtils.scheduleNextRepeat(item)){
                // Repeating task: keep it open and add a finished copy
                if(ConfigStore.getInstance().autoSortTask){
                    int finishIndex=getFinishIndex();
                    // With no trailing finished block, the copy goes to the end and the row slides
                    // to the last row, index size-1.
                    if(finishIndex==-1){
                        finishIndex=items.size();
                        animateMove(itemindex,finishIndex-1,new TaskMoveListener() {
                            @Override
                            public void onMove(int pos1, int pos2) {
                                rebuildItemViews();
                                notifyChanged();
                            }
                        });
                    }else{
                        animateMove(itemindex,finishIndex,new TaskMoveListener() {
                            @Override
                            public void onMove(int pos1, int pos2) {
                                rebuildItemViews();
                                notifyChanged();
                            }
                        });
                    }
                    // The copy gets the pre-repeat start time and a fresh updateTime from
                    // generateId. updateTime serves as the item identity in sortByState and
                    // setItems, so the two must not share it.
                    TaskItem ti=TaskItem.copyOf(item);
                    ti.updatedTime=item.finishTime;
                    ti.updateTime=AppUtils.generateId();
                    ti.repeatType=rt;
                    // Inserted at the head of the finished block, just below the last open task;
                    // the animation callback only redraws, so this insert is the real reorder.
                    if(finishIndex<items.size()){
                        items.add(finishIndex,ti);
                    }else{
                        items.add(ti);
                    }
                }else{
                    notifyChanged();
                }
            }else{
                if(ConfigStore.getInstance().autoSortTask){
                    int finishIndex=getFinishIndex();
                    if(finishIndex!=-1){
                        // reorderItems removes the item before inserting, so a target after it
                        // moves back by one. Example: U0,U1,U2,F3,F4 finishing U1 gives target 2,
                        // and the result is U0,U2,U1,F3,F4.
                        if(finishIndex>itemindex){
                            finishIndex=finishIndex-1;
                        }
                    }else{
                        // With no finished block the item goes last. If it is already last, the
                        // animation sees equal indices, and reorderItems leaves the order
                        // unchanged.
                        finishIndex=items.size()-1;
                    }
                    animateMove(itemindex,finishIndex,moveCallback);
                    // Set right after the animation starts; the list reorder itself comes later in
                    // moveCallback.
                    item.repeatType=rt;
                }else{
                    item.repeatType=rt;
                    notifyChanged();
                }
            }
        }
        // Rebinds the row now so the icon and colors change at once, even though the rebuild from
        // an animation callback comes later.
        refreshItemView(item);
    }

    /**
     * Finds the row by identity and rebinds only that row, without rebuilding the list. It does
     * nothing if no row shows this exact object.
     */
    private void refreshItemView(TaskItem item){
        int count=taskContainer.getChildCount();
        for(int i=0;i<count;i++){
            TaskItemView tiv=(TaskItemView)taskContainer.getChildAt(i);
            if(tiv.getItem()==item){
                tiv.bindData();
                break;
            }
        }
    }

    /**
     * Recreates every row from items, so any open swipe position is lost. The empty hint is shown
     * only when items is empty.
     */
    private void rebuildItemViews(){
        taskContainer.removeAllViews();
        if(items.size()>0){
            emptyHint.setVisibility(GONE);
        }else{
            emptyHint.setVisibility(VISIBLE);
        }
        for(TaskItem item:items){
            LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            TaskItemView taskView=new TaskItemView(getContext());
            taskView.setItem(item);
            taskContainer.addView(taskView,alp);
        }
    }

    // Index where the trailing run of finished items starts, -1 if the last item is unfinished
    private int getFinishIndex(){
        // Scans from the end and stops at the first open item. For U,F,U,F,F it gives 3; for U,F,U
        // it gives -1; for F,F it gives 0; for an empty list it gives -1.
        int finishIndex=-1;
        for(int i=items.size()-1;i>=0;i--){
            TaskItem item=items.get(i);
            if(item.repeatType==0){
                return finishIndex;
            }else{
                finishIndex=i;
            }
        }
        return finishIndex;
    }

    /**
     * Removes by equality and redraws all rows; the delete confirmation dialog calls it.
     */
    private void removeItem(TaskItem item){
        items.remove(item);
        rebuildItemViews();
        notifyChanged();
    }

    /**
     * A single list row. A horizontal scroll view holds a screen-wide content area (check box,
     * title, date line), followed by a grey "more" button and a red-toned "delete" button that
     * show when the row is swiped left.
     */
    private class TaskItemView extends RelativeLayout {
        private TaskItem item;
        private LinearLayout timeRow;
        private TextView titleText;
        private TextView timeText;
        private TextView dateLabel;
        private ImageView checkIcon;
        private ImageView repeatIcon;
        private ImageView alertIcon;
        private View divider;
        private LinearLayout actionRow;
        private LinearLayout contentRow;
        private HorizontalScrollView contentScroll;
        private TextView moreButton;
        private TextView deleteButton;
        /**
         * Shared by the three tappable parts of the row. Each action is refused with a toast in
         * read-only mode; after an accepted tap the row scrolls back to closed.
         */
        private View.OnClickListener actionClickListener=new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v==deleteButton){
                    if(readOnly){
                        Toast.makeText(getContext(),"当前为只读模式",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog ad=new AlertDialog(getContext());
                    ad.setTextPairSeq("确定要删除此事项吗？","");
                    ad.setNegativeTextColor(0xFFFFD05E);
                    // The destructive action is wired to the negative button, shown in the
                    // highlight color; the positive "cancel" button has no listener and only
                    // closes the dialog.
                    ad.setNegativeButton("删除", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeItem(item);
                        }
                    });
                    ad.setPositiveButton("取消",null);
                    ad.show();
                }else if(v==moreButton){
                    if(readOnly){
                        Toast.makeText(getContext(),"当前为只读模式",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ChoicePage cp=new ChoicePage(getContext());
                    cp.setTitle("更多操作");
                    String[] itemTitles={"移动到顶部","重复与提醒","忽略此事项"};
                    // Choice 0 moves the task to the top, choice 1 opens the repeat-and-reminder
                    // page, and choice 2 marks the task ignored (state 2). The page is dismissed
                    // after any choice.
                    cp.setSingleChoiceItems(itemTitles,-1,new ChoicePage.ChoiceItemListener(){
                        @Override
                        public void onItemSelected(View choiceView, int pos){
                            if(pos==0){
                                moveToTop(TaskItemView.this.item);
                            }else if(pos==1){
                                TaskRepeatAlarmPage repeatPage=new TaskRepeatAlarmPage(getContext());
                                repeatPage.setItemInfo(item);
                                repeatPage.setOnEditListener(itemCallback);
                                MainPage.getInstance().showOverlayPlain(repeatPage);
                            }else if(pos==2){
                                changeItemState(TaskItemView.this.item,2);
                            }
                            MainPage.getInstance().dismissOverlay(cp);
                        }
                    });
                    MainPage.getInstance().showOverlayFlag(cp,false);
                }else if(v==checkIcon){
                    if(readOnly){
                        Toast.makeText(getContext(),"当前为只读模式",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The check box toggles: an open task is finished (1), while a finished or
                    // ignored task is reopened (0).
                    int rt=0;
                    if(item.repeatType==0){
                        rt=1;
                    }
                    changeItemState(item,rt);
                }
                contentScroll.scrollTo(0,0);
            }
        };

        public TaskItemView(Context context){
            super(context);
            initLayout(context);
        }

        public TaskItemView(Context context, AttributeSet attrs){
            super(context,attrs);
            initLayout(context);
        }

        public TaskItemView(Context context, AttributeSet attrs, int defStyleAttr){
            super(context,attrs,defStyleAttr);
            initLayout(context);
        }

        /**
         * Rebuilds the row's text and icons from item. Finished and ignored rows show grey text
         * and their start and finish times. Open rows show the type, date and reminder only when
         * item.done is set, and show a greyed check box while their start day is still ahead.
         */
        private void bindData(){
            SpannableString spn=null;
            if(item.title!=null){
                HtmlSpanParser hsp=new HtmlSpanParser();
                hsp.parse(item.title);
                // A null title leaves spn null, so the title view gets null and the grey span
                // below is skipped.
                spn=hsp.buildSpannable(1.2f);
            }
            if(item.repeatType==2
                    ||item.repeatType==1){
                if(spn!=null){
                    spn.setSpan(new ForegroundColorSpan(0xFF999999),0,spn.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                if(item.repeatType==1){
                    checkIcon.setImageResource(R.drawable.editor_checked);
                }else{
                    checkIcon.setImageResource(R.drawable.editor_ignore);
                }
                dateLabel.setVisibility(View.GONE);
                SimpleDateFormat sdf1=new SimpleDateFormat("MM-dd", Locale.CHINA);
                SimpleDateFormat sdf2=new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA);
                // Stored times are in seconds; multiplying by 1000 gives the milliseconds that
                // Date expects.
                Date d1=new Date(item.updatedTime*1000);
                Date d2=new Date(item.reminderTime*1000);
                String timeFormat="开始:"+sdf1.format(d1)+" 完成:"+sdf2.format(d2);
                timeText.setText(timeFormat);
                repeatIcon.setVisibility(View.GONE);
                alertIcon.setVisibility(View.GONE);
                timeRow.setVisibility(View.VISIBLE);
            }else{
                if(item.done){
                    dateLabel.setVisibility(VISIBLE);
                    dateLabel.setText(AppUtils.getTypeName(item.itemType));
                    boolean overdue=false;
                    String dateText="";
                    ArrayList<Integer> inf=new ArrayList<>();
                    if(item.itemType==5){
                        dateText=AppUtils.formatPeriodDate(item.updatedTime,inf);
                    }else{
                        dateText=AppUtils.formatDate(item.updatedTime,inf);
                    }
                    // The first value that AppUtils puts into inf marks the row overdue when it is
                    // negative. The result is stored in item.deleted, which renderToBitmap later
                    // reads to draw the date in red.
                    overdue=inf.get(0)<0;
                    item.deleted=overdue;
                    if(overdue){
                        timeText.setTextColor(0xFFC80202);
                    }else{
                        timeText.setTextColor(0xFF999999);
                    }
                    if(item.pinned){
                        // minuteOfDay is split into a clock time: 545 gives 09:05.
                        int hours=item.style.minuteOfDay/60;
                        int mins=item.style.minuteOfDay%60;
                        dateText+=" "+String.format("%02d:%02d",hours,mins);
                    }
                    timeText.setText(dateText);
                    repeatIcon.setVisibility(VISIBLE);
                    if(item.pinned){
                        alertIcon.setVisibility(VISIBLE);
                    }else{
                        alertIcon.setVisibility(GONE);
                    }
                    timeRow.setVisibility(View.VISIBLE);
                }else{
                    timeRow.setVisibility(GONE);
                }
                Calendar cal1=Calendar.getInstance();
                cal1.setTimeInMillis(item.updatedTime*1000);
                Calendar cal2=Calendar.getInstance();
                // Gray out the check box while the task's start day is still ahead
                boolean notStarted=false;
                // Only tasks with item.done set can be "not started"; the same day-key comparison
                // as in changeItemState greys the check box.
                if(ConfigStore.getInstance().taskCanFinishInAdvance||!item.done){
                    notStarted=false;
                }else{
                    long key1=cal2.get(Calendar.YEAR)*1000+cal2.get(Calendar.MONTH)*31+cal2.get(Calendar.DAY_OF_MONTH);
                    long key2=cal1.get(Calendar.YEAR)*1000+cal1.get(Calendar.MONTH)*31+cal1.get(Calendar.DAY_OF_MONTH);
                    if(key2>key1){
                        notStarted=true;
                    }
                }
                if(notStarted){
                    checkIcon.setImageResource(R.drawable.editor_grayed);
                }else{
                    checkIcon.setImageResource(R.drawable.editor_uncheck);
                }
            }
            titleText.setText(spn);
        }

        /**
         * Builds the row's view tree once. bindData later fills in the text and icons, and setItem
         * triggers it.
         */
        public void initLayout(Context context){
            RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // On finger lift, the settle check is posted with a 100 ms delay rather than run at
            // once, so it reads the scroll position a short time after release.
            contentScroll=new HorizontalScrollView(context){
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    if(ev.getAction()==MotionEvent.ACTION_UP){
                        postDelayed(settleSwipeRunnable,100);
                    }
                    return super.dispatchTouchEvent(ev);
                }
            };
            addView(contentScroll,rlp);
            contentScroll.setBackgroundColor(0xFFFFFFFF);
            RelativeLayout.LayoutParams dividerLp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AppUtils.dp2px(2));
            dividerLp.leftMargin=AppUtils.dp2px(10);
            dividerLp.rightMargin=AppUtils.dp2px(10);
            dividerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            divider=new View(context);
            divider.setBackgroundColor(0xDDDDDDDD);
            addView(divider,dividerLp);
            rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout horizontalLayout=new LinearLayout(context);
            contentScroll.addView(horizontalLayout,rlp);
            contentScroll.setHorizontalScrollBarEnabled(false);
            horizontalLayout.setBackgroundColor(0xFFFFFFFF);
            // The content area is exactly one screen wide, so the action buttons start off-screen
            // and appear only when the row is scrolled horizontally.
            LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(AppUtils.getScreenWidth(),ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.bottomMargin=AppUtils.dp2px(10);
            contentRow=new LinearLayout(context);
            contentRow.setOrientation(LinearLayout.VERTICAL);
            horizontalLayout.addView(contentRow,alp);
            alp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout titleRow=new LinearLayout(context);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            contentRow.addView(titleRow,alp);
            alp=new LinearLayout.LayoutParams(AppUtils.scaleSize(50),AppUtils.scaleSize(50));
            alp.topMargin=AppUtils.dp2px(22);
            alp.leftMargin=AppUtils.dp2px(15);
            checkIcon=new ImageView(context);
            checkIcon.setImageResource(R.drawable.editor_uncheck);
            titleRow.addView(checkIcon,alp);
            checkIcon.setOnClickListener(actionClickListener);
            alp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.topMargin=AppUtils.dp2px(25);
            alp.bottomMargin=AppUtils.dp2px(15);
            alp.leftMargin=AppUtils.dp2px(5);
            alp.rightMargin=AppUtils.dp2px(15);
            titleText=new TextView(context);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            titleText.setMaxLines(3);
            titleText.setGravity(Gravity.CENTER_VERTICAL);
            titleText.setTextColor(0xFF000000);
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            titleRow.addView(titleText,alp);
            alp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.leftMargin=AppUtils.dp2px(55);
            timeRow=new LinearLayout(context);
            timeRow.setOrientation(LinearLayout.HORIZONTAL);
            contentRow.addView(timeRow,alp);
            timeRow.setVisibility(GONE);
            alp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.gravity=Gravity.CENTER_VERTICAL;
            alp.leftMargin=AppUtils.dp2px(15);
            dateLabel=new TextView(context);
            dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            dateLabel.setTextColor(0xFF999999);
            timeRow.addView(dateLabel,alp);
            alp=new LinearLayout.LayoutParams(AppUtils.scaleSize(35),AppUtils.scaleSize(35));
            alp.gravity=Gravity.CENTER_VERTICAL;
            alp.leftMargin=AppUtils.dp2px(15);
            repeatIcon=new ImageView(context);
            repeatIcon.setImageResource(R.drawable.icon_repeat);
            timeRow.addView(repeatIcon,alp);
            alp=new LinearLayout.LayoutParams(AppUtils.scaleSize(35),AppUtils.scaleSize(35));
            alp.gravity=Gravity.CENTER_VERTICAL;
            alp.leftMargin=AppUtils.dp2px(5);
            alertIcon=new ImageView(context);
            alertIcon.setImageResource(R.drawable.icon_alert);
            timeRow.addView(alertIcon,alp);
            alp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.gravity=Gravity.CENTER_VERTICAL;
            alp.leftMargin=AppUtils.dp2px(15);
            timeText=new TextView(context);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            timeText.setTextColor(0xFF999999);
            timeRow.addView(timeText,alp);
            alp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
            actionRow=new LinearLayout(context);
            horizontalLayout.addView(actionRow,alp);
            actionRow.setBackgroundColor(0xFFFF0000);
            alp=new LinearLayout.LayoutParams(AppUtils.scaleSize(120), ViewGroup.LayoutParams.MATCH_PARENT);
            moreButton=new TextView(getContext());
            moreButton.setText("更多");
            moreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            moreButton.setTextColor(0xFFFFFFFF);
            moreButton.setOnClickListener(actionClickListener);
            moreButton.setBackgroundColor(0xFFAAAAAA);
            moreButton.setGravity(Gravity.CENTER);
            actionRow.addView(moreButton,alp);
            alp=new LinearLayout.LayoutParams(AppUtils.scaleSize(120), ViewGroup.LayoutParams.MATCH_PARENT);
            deleteButton=new TextView(getContext());
            deleteButton.setText("删除");
            deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            deleteButton.setTextColor(0xFFFFFFFF);
            deleteButton.setOnClickListener(actionClickListener);
            deleteButton.setBackgroundColor(0xFFEE7070);
            deleteButton.setGravity(Gravity.CENTER);
            actionRow.addView(deleteButton,alp);
            // Taps and long-presses are attached to the content area only, so the action buttons
            // keep their own click handling.
            contentRow.setOnClickListener(editClickListener);
            contentRow.setOnLongClickListener(dragLongClickListener);
        }

        // Snaps the swipe row either closed or fully open after the finger is lifted
        private Runnable settleSwipeRunnable=new Runnable(){
            @Override
            public void run() {
                int headw=0;
                // When the row is closed, it opens once it has been scrolled by a quarter of the
                // action width. When it is open, headw is three times that width, so the row stays
                // open only if at least three quarters are still showing. With 240 px of buttons,
                // it opens at 60 px and closes below 180 px.
                if(swipeOpen){
                    headw=actionRow.getWidth()*3;
                }else{
                    headw=actionRow.getWidth();
                }
                if(contentScroll.getScrollX()<headw/4){
                    contentScroll.smoothScrollTo(0,0);
                    swipeOpen=false;
                }else{
                    contentScroll.smoothScrollTo(actionRow.getWidth(),0);
                    swipeOpen=true;
                }
            }
        };
        /**
         * Whether the last settle left the action buttons showing; it selects the threshold used
         * by settleSwipeRunnable.
         */
        private boolean swipeOpen;

        /**
         * A 20 dp top gap is used when the row is not expanded and none when it is; the layout
         * parameters are reapplied so the change takes effect.
         */
        public void setContentTopMargin(boolean expand){
            RelativeLayout.LayoutParams rlp=(LayoutParams)contentScroll.getLayoutParams();
            if(!expand){
                rlp.topMargin=AppUtils.dp2px(20);
            }else{
                rlp.topMargin=0;
            }
            contentScroll.setLayoutParams(rlp);
        }

        /**
         * The same instance is not rebound; after changing an item in place, use refreshItemView
         * instead. Since rows are always new, each row binds once here.
         */
        public void setItem(TaskItem item){
            if(item==this.item){
                return;
            }
            this.item=item;
            bindData();
        }

        public TaskItem getItem() {
            return item;
        }

        public View getContentView() {
            return contentRow;
        }

        /**
         * A drag starts only for open tasks. The snapshot is taken from the content area, and the
         * source index is the row's position in the container. Returning true consumes the
         * long-press even for finished rows, so no click follows it.
         */
        public OnLongClickListener dragLongClickListener=new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                if(readOnly){
                    Toast.makeText(getContext(),"当前为只读模式",Toast.LENGTH_SHORT).show();
                    return false;
                }
                if(item.repeatType==0){
                    dragOverlay.setVisibility(VISIBLE);
                    dragOverlay.startDrag(v);
                    dragFromIndex=taskContainer.indexOfChild(TaskItemView.this);
                }
                return true;
            }
        };

        /**
         * Only open tasks can be edited; tapping a finished or ignored row does nothing.
         */
        private OnClickListener editClickListener=new OnClickListener(){
            @Override
            public void onClick(View view) {
                if(readOnly){
                    Toast.makeText(getContext(),"当前为只读模式",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(item.repeatType==0){
                    TaskItemEditPage editPage=new TaskItemEditPage(getContext());
                    editPage.setItemInfo(item);
                    editPage.setOnEditListener(itemCallback);
                    // Remembered so that setItems can retarget the page if the list is reloaded
                    // while it is open.
                    editingPage=editPage;
                    MainPage.getInstance().showOverlayPlain(editPage);
                }
            }
        };

        /**
         * Called when the edit page or the repeat page reports back. The row is found by identity,
         * rebound and reported, and editingPage is cleared whichever page called.
         */
        private ItemCallback itemCallback=new ItemCallback() {
            @Override
            public void onItem(TaskItem item) {
                refreshItemView(item);
                notifyChanged();
                editingPage=null;
            }
        };
    }

    /**
     * Stable partition: open tasks keep their relative order, followed by the others in theirs.
     * The list and the listener are touched only when the order actually changes.
     */
    public void sortByState() {
        ArrayList<TaskItem> copyList=new ArrayList<>();
        for(TaskItem ti:items){
            if(ti.repeatType==0){
                copyList.add(ti);
            }
        }
        for(TaskItem ti:items){
            if(ti.repeatType!=0){
                copyList.add(ti);
            }
        }
        boolean changed=false;
        // Order is compared by updateTime, the item identity. Both lists have the same length, so
        // index i is valid in each. Example: F,U becomes U,F, and a change is reported.
        for(int i=0;i<copyList.size();i++){
            TaskItem ti1=copyList.get(i);
            TaskItem ti2=items.get(i);
            if(ti1.updateTime!=ti2.updateTime){
                changed=true;
                break;
            }
        }
        if(changed){
            items=copyList;
            rebuildItemViews();
            notifyChanged();
        }
    }

    // Returns the y of the insertion line for the given y and stores the drop index
    private int findDropPosition(float y){
        // y is in taskContainer coordinates, and the returned line y is too; callers convert it to
        // and from overlay coordinates with the scroll offset.
        int count=taskContainer.getChildCount();
        for(int i=0;i<count;i++){
            TaskItemView ti=((TaskItemView)taskContainer.getChildAt(i));
            int top=ti.getTop();
            int middle=ti.getTop()+ti.getHeight()/2;
            int bottom=ti.getHeight()+top;
            // The upper half of a row targets the slot above it, and the lower half the slot
            // below. For a row with top 100 and height 80, y 120 gives slot i with the line at
            // 100, and y 150 gives slot i+1 with the line at 180. The exact top, middle and bottom
            // values match neither case.
            if(y>top&&y<middle){
                dropIndex=i;
                return top;
            }else if(y>middle&&y<bottom){
                dropIndex=i+1;
                return bottom;
            }
        }
        // Gaps and positions outside all rows clear the drop target, so a release there changes
        // nothing.
        dropIndex=-1;
        return -1;
    }

    /**
     * Full-size layer above the list during a drag. The scroll view routes every touch here, and
     * this layer draws the dragged snapshot and the insertion line in its own coordinates.
     */
    private class TaskDragOverlay extends View {
        private Bitmap dragBitmap;
        private float dragOffsetY;
        private float touchDownX;
        private float touchDownY;
        private int left;
        private int top;
        private int width;
        private int height;
        private int dropPosition=-1;
        /**
         * Scrolls once by the latest delta; it does not repost itself, so scrolling continues only
         * while move events keep scheduling it.
         */
        private Runnable autoScrollRunnable=new Runnable() {
            @Override
            public void run() {
                scrollView.scrollBy(0,scrollDelta);
            }
        };
        private int scrollDelta;

        public TaskDragOverlay(@NonNull Context context) {
            super(context);
        }

        /**
         * A delta of -20 scrolls up and 20 scrolls down. Upward scrolling is skipped when already
         * at the top, and each call posts another 100 ms run.
         */
        private void scheduleAutoScroll(int delta){
            scrollDelta=delta;
            if(delta<0){
                if(scrollView.getScrollY()==0){
                    return;
                }
            }
            postDelayed(autoScrollRunnable,100);
        }

        /**
         * Records where the dragged view sits on the overlay and captures it as a bitmap, then
         * shows the first insertion line for the row's own middle.
         */
        public void startDrag(View view){
            int cl=view.getLeft();
            int ct=view.getTop();
            ViewParent parent=view.getParent();
            // Adds each ancestor offset until the overlay's own parent is reached; the overlay and
            // the scroll view share that parent, so the result is in overlay coordinates.
            while (parent!=null){
                cl+=((ViewGroup)parent).getLeft();
                ct+=((ViewGroup)parent).getTop();
                parent=parent.getParent();
                if(parent==getParent()){
                    break;
                }
            }
            // The container scrolls under the overlay, so subtracting the scroll offset gives the
            // on-screen position.
            ct-=scrollView.getScrollY();
            // The long-press down event never reached the overlay, so (0,0) means "no reference
            // point yet"; the first move event sets it.
            touchDownX=0;
            touchDownY=0;
            dragOffsetY=0;
            left=cl;
            top=ct;
            width=view.getWidth();
            height=view.getHeight();
            // The row's centre is converted into container coordinates by adding the scroll
            // offset, and the line found is converted back for drawing.
            int lineY=findDropPosition(top+scrollView.getScrollY()+height/2);
            if(lineY!=-1){
                lineY=lineY-scrollView.getScrollY();
            }
            dropPosition=lineY;
            dragBitmap= Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(dragBitmap));
            invalidate();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int act=event.getAction();
            if(act == MotionEvent.ACTION_MOVE){
                float px=event.getX();
                float py=event.getY();
                // The first move after the long-press only records where the finger is; later
                // moves measure the vertical offset from it.
                if(touchDownX==0&&touchDownY==0) {
                    touchDownX=px;
                    touchDownY=py;
                }else{
                    float offset=py-touchDownY;
                    dragOffsetY=offset;
                    float newTop=top+offset;
                    // The snapshot leaving the top or bottom edge of the overlay starts
                    // auto-scroll; moving back inside cancels the pending scroll.
                    if(newTop<0){
                        scheduleAutoScroll(-20);
                    }else if(newTop+height>getHeight()){
                        scheduleAutoScroll(20);
                    }else{
                        stopAutoScroll();
                    }
                    // The snapshot's centre in container coordinates chooses the drop slot, so the
                    // insertion line follows the dragged row rather than the finger.
                    int lineY=findDropPosition(newTop+scrollView.getScrollY()+height/2);
                    if(lineY!=-1){
                        lineY=lineY-scrollView.getScrollY();
                    }
                    dropPosition=lineY;
                    invalidate();
                }
            }else if(act == MotionEvent.ACTION_UP){
                stopAutoScroll();
                // The drop is applied only when both a source row and a target slot are known.
                if(dropIndex!=-1){
                    if(dragFromIndex!=-1){
                        moveTaskItem(dragFromIndex,dropIndex);
                    }
                }
                // Hiding the overlay ends the drag; the scroll view then handles touches normally
                // again.
                setVisibility(GONE);
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            if(dragBitmap!=null){
                Paint pt=new Paint();
                // The insertion line is 4 dp tall, centred on the drop position and spanning the
                // dragged row's width; it is drawn before the snapshot so the snapshot covers it.
                if(dropPosition!=-1){
                    pt.setColor(0xFFFFD05E);
                    RectF rf=new RectF();
                    rf.left=left;
                    rf.right=left+width;
                    rf.top=dropPosition- AppUtils.dp2px(2);
                    rf.bottom=dropPosition+ AppUtils.dp2px(2);
                    canvas.drawRect(rf,pt);
                }
                // dragOffsetY is the finger's vertical travel since the reference point, so the
                // snapshot moves with the finger from the row's starting position.
                canvas.drawBitmap(dragBitmap,left,top+dragOffsetY,pt);
            }
            super.onDraw(canvas);
        }

        private void stopAutoScroll(){
            removeCallbacks(autoScrollRunnable);
        }
    }

    /**
     * Transient layer that slides a bitmap of one row's content from its current place toward
     * another row's position. It is clickable, so while visible it takes touches that land on it.
     */
    private class TaskSwapView extends FrameLayout {
        private View snapshotView;
        private Bitmap snapshot;
        private int left;
        private int startTop;
        private int targetTop;
        private int width;
        private int height;
        private int fromIndex;
        private int toIndex;

        public TaskSwapView(@NonNull Context context) {
            super(context);
            LayoutParams flp=new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            snapshotView=new View(context);
            addView(snapshotView,flp);
        }

        // Slides a snapshot of the item at pos1 to the position of pos2, then calls back
        public boolean startSwapAnimation(int pos1,int pos2,TaskMoveListener callback){
            fromIndex=pos1;
            toIndex=pos2;
            // Equal or out-of-range indices skip the animation but still post the callback, so a
            // caller's reorder and redraw happen anyway; a target of -1 from getFinishIndex ends
            // up here.
            if(pos1 == pos2 || pos1<0 || pos1>=taskContainer.getChildCount() || pos2<0 || pos2>=taskContainer.getChildCount()){
                if(callback!=null){
                    // Posted rather than called directly, so callers can finish their own list
                    // changes before the callback runs, as they would with the animation.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onMove(fromIndex,toIndex);
                        }
                    });
                }
                return false;
            }
            TaskItemView taskView1=(TaskItemView)taskContainer.getChildAt(pos1);
            TaskItemView taskView2=(TaskItemView)taskContainer.getChildAt(pos2);
            View view1=taskView1.getContentView();
            View view2=taskView2.getContentView();
            setVisibility(VISIBLE);
            int fromTop=view1.getTop();
            int toTop=view2.getTop();
            ViewParent parent=view1.getParent();
            // Converts each content view's top into the coordinates of this layer's parent by
            // walking up the view tree, as startDrag does.
            while (parent!=null){
                fromTop=fromTop+((ViewGroup)parent).getTop();
                parent=parent.getParent();
                if(parent==getParent()){
                    break;
                }
            }
            parent=view2.getParent();
            while (parent!=null){
                toTop=toTop+((ViewGroup)parent).getTop();
                parent=parent.getParent();
                if(parent==getParent()){
                    break;
                }
            }
            fromTop-=scrollView.getScrollY();
            toTop-=scrollView.getScrollY();
            // The target is clamped to the visible part of the list, so a target row scrolled
            // off-screen makes the snapshot stop at the top or bottom edge.
            if(toTop<0){
                toTop=0;
            }
            if(toTop>scrollView.getHeight()){
                toTop=scrollView.getHeight();
            }
            int left=fromTop;
            int top=toTop;
            this.left=left;
            this.targetTop=top;
            width=view1.getWidth();
            height=view1.getHeight();
            startTop=this.left;
            // The bitmap becomes the background of the single child view, sized to the source
            // content area.
            snapshot=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
            view1.draw(new Canvas(snapshot));
            LayoutParams flp=new LayoutParams(width,height);
            snapshotView.setBackground(new BitmapDrawable(getResources(),snapshot));
            snapshotView.setLayoutParams(flp);
            // Animates translationY from the source row's top to the clamped target top over 300
            // ms.
            ObjectAnimator oa=ObjectAnimator.ofFloat(snapshotView,"translationY",new float[]{left,top});
            oa.setDuration(300);
            oa.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animator) {

                }

                @Override
                public void onAnimationEnd(@NonNull Animator animator) {
                    // The callback runs before the layer is hidden, so the redrawn rows are in
                    // place when the snapshot disappears.
                    if(callback!=null){
                        callback.onMove(fromIndex,toIndex);
                    }
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animator) {

                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animator) {

                }
            });
            oa.start();
            return true;
        }
    }

    /**
     * Returns false when no animation ran; the listener is still called in that case.
     */
    private boolean animateMove(int fromIndex, int toIndex, TaskMoveListener listener) {
        return swapView.startSwapAnimation(fromIndex, toIndex, listener);
    }

    /**
     * One-way switch: the view has no method to clear the flag again.
     */
    public void setReadOnly(){
        readOnly=true;
    }

    public String getText(){
        return AppUtils.serializeTasks(items);
    }

    /**
     * Appends without redrawing or reporting; setItems calls it in a loop and rebuilds once at the
     * end.
     */
    public void addItem(TaskItem item){
        items.add(item);
    }

    /**
     * An item already present according to items.contains is not inserted again, and an index past
     * the end is clamped to an append. The rows are redrawn, but the listener is not called.
     */
    public void insertItem(TaskItem item,int index){
        if(items.contains(item)){
            return;
        }
        int i=index;
        if(index>items.size()){
            i=items.size();
        }
        items.add(i, item);
        rebuildItemViews();
    }

    /**
     * Layers, from bottom to top: the scroll view with the row container, the drag overlay, and
     * the swap layer, all in one inner RelativeLayout. The empty hint is centred directly in this
     * view.
     */
    private void initViews(Context context){
        setBackgroundColor(0xFFFFFFFF);
        LayoutParams rlp=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout rl=new RelativeLayout(context);
        addView(rl,rlp);
        rlp=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Sending the events to the overlay and returning true stops the list from scrolling under
        // the finger while a row is being dragged.
        ScrollView scrollView=new ScrollView(getContext()){
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // While dragging, all touches go to the drag overlay
                if(dragOverlay.getVisibility()==VISIBLE){
                    dragOverlay.dispatchTouchEvent(ev);
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        this.scrollView=scrollView;
        rl.addView(scrollView,rlp);
        taskContainer=new LinearLayout(context);
        taskContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(taskContainer);
        rlp=new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(CENTER_IN_PARENT);
        emptyHint=new TextView(context);
        emptyHint.setText("点击右上角的“+”按钮添加任务");
        emptyHint.setTextColor(0xFF999999);
        emptyHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        addView(emptyHint,rlp);
        emptyHint.setVisibility(GONE);
        rlp=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        dragOverlay=new TaskDragOverlay(getContext());
        // Clickable so that touches landing on it while visible are consumed instead of reaching
        // the rows underneath.
        dragOverlay.setClickable(true);
        rl.addView(dragOverlay,rlp);
        dragOverlay.setBackgroundColor(0x03000000);
        dragOverlay.setVisibility(GONE);
        rlp=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        swapView=new TaskSwapView(getContext());
        swapView.setClickable(true);
        rl.addView(swapView,rlp);
        swapView.setVisibility(GONE);
    }

    /**
     * Replaces the contents of this view's own list, so later edits do not change the caller's
     * list; a null argument leaves the list empty. The change is not reported, since loading is
     * not an edit.
     */
    public void setItems(ArrayList<TaskItem> items){
        TaskItem editItem=null;
        if(editingPage!=null){
            editItem=editingPage.getItemInfo();
        }
        this.items.clear();
        if(items!=null){
            for(TaskItem item:items){
                addItem(item);
            }
        }
        // Matching on updateTime finds the new object that represents the item being edited, so
        // that saving from the open page updates an item that is still in the list.
        if(editItem!=null){
            // Point the open edit page at the matching new item
            for(TaskItem ti:this.items){
                if(ti.updateTime==editItem.updateTime){
                    editingPage.setItemInfo(ti);
                    break;
                }
            }
        }
        rebuildItemViews();
    }

    /**
     * Removes every finished or ignored item and reports the change only if something was removed.
     */
    public void removeFinishedItems() {
        boolean removed=false;
        for(int i=0;i<items.size();i++){
            TaskItem ti=items.get(i);
            if(ti.repeatType!=0){
                items.remove(i);
                // Stepping back one keeps the next item, which has shifted into slot i, from being
                // skipped: F,F,U removes both F items.
                i--;
                removed=true;
            }
        }
        if(removed){
            rebuildItemViews();
            notifyChanged();
        }
    }

    public void setOnEditListener(ValueCallback callback){
        editListener=callback;
    }

    public Bitmap renderToBitmap(String title) {
        // Runs on a worker thread, so it draws a copy of the list that the UI thread may change.
        ArrayList<TaskItem> items=new ArrayList<>(this.items);
        // First pass: measure the total height
        int top=80;
        // Each item gets a fresh RichTextView at 2.2 zoom, 545 px wide (x 50 to 595), which is
        // measured here and drawn in the second pass.
        for(TaskItem item:items){
            item.editorFormat=new RichTextView(getContext());
            item.editorFormat.setZoom(2.2f);
            item.editorFormat.setBounds(new Rect(50,0,595,600));
            item.editorFormat.setText(item.title);
            int itemHeight=item.editorFormat.getContentHeight();
            top+=itemHeight;
            // The extra height must match the second pass: a done row adds 6 + 30 + 20 = 56, and
            // any other row adds 20.
            if(item.done){
                top+=56;
            }else{
                top+=20;
            }
        }
        // The height is at least 600 px, so a short list still makes a full card. Above 10000 px
        // no image is made, and the toast is posted to the UI thread.
        if(top<600){
            top=600;
        }
        if(top>10000){
            post(new Runnable() {
                @Override
                public void run() {
                    ToastView.makeText(getContext(),"生成图片失败，内容过长",Toast.LENGTH_SHORT).show();
                }
            });
            return null;
        }
        Bitmap alertbmp=BitmapFactory.decodeResource(getResources(),R.drawable.icon_alert);
        Bitmap repeatbmp=BitmapFactory.decodeResource(getResources(),R.drawable.icon_repeat);
        Bitmap checkedbmp=BitmapFactory.decodeResource(getResources(),R.drawable.editor_checked);
        Bitmap ignorebmp=BitmapFactory.decodeResource(getResources(),R.drawable.editor_ignore);
        Bitmap uncheckbmp=BitmapFactory.decodeResource(getResources(),R.drawable.editor_uncheck);
        // Fixed 600 px width; the 80 px start of top reserves room for the optional title.
        Bitmap bmp=Bitmap.createBitmap(600,top, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG |Paint.FILTER_BITMAP_FLAG));
        canvas.drawColor(0xFFFFFFFF);
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(20.0f);
        paint.setColor(0xFF999999);
        paint.setStrokeWidth(3);
        if(title!=null&&title.length()>0){
            paint.setTextSize(32);
            Rect trect=new Rect();
            paint.getTextBounds(title,0,title.length(),trect);
            // The title is centred with its measured width at 32 px; 44 is its baseline.
            canvas.drawText(title,(600-trect.width())/2,44,paint);
        }
        paint.setTextSize(20.0f);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int height=top;
        Rect rect=new Rect(50,0,595,height);
        // Second pass: draw the items
        top=80;
        for(TaskItem item:items){
            // Each rich-text block is placed with a scroll offset equal to the running top, inside
            // a rect that spans the full image height.
            item.editorFormat.setScrollOffset(top);
            item.editorFormat.setBounds(rect);
            // Finished and ignored items are drawn grey, as in the list rows.
            if(item.repeatType!=0){
                item.editorFormat.setColor(0xFF999999);
            }
            item.editorFormat.draw(canvas);
            // The state icon is 42 by 26 px at the left margin, 6 px below the item's top.
            int iconTop=top+6;
            int iconBottom=iconTop+26;
            if(item.repeatType==0){
                canvas.drawBitmap(uncheckbmp,null,new Rect(10,iconTop,52,iconBottom),paint);
            }else if(item.repeatType==1){
                canvas.drawBitmap(checkedbmp,null,new Rect(10,iconTop,52,iconBottom),paint);
            }else if(item.repeatType==2){
                canvas.drawBitmap(ignorebmp,null,new Rect(10,iconTop,52,iconBottom),paint);
            }
            top=top+item.editorFormat.getContentHeight();
            // Done items get a second line showing the type name, a repeat icon, an optional alert
            // icon and the date with its time.
            if(item.done){
                top+=6;
                paint.setColor(0xFF999999);
                String typeName=AppUtils.getTypeName(item.itemType);
                int baseLine=top;
                // fontMetrics.top is negative, so subtracting it moves the baseline down by the
                // font's ascent, placing the text just below top.
                canvas.drawText(typeName,50,baseLine - fontMetrics.top+ 2,paint);
                // The icon position assumes about 20 px per character at this text size: a
                // two-character type name puts the repeat icon at x 100 and the next element at
                // 136.
                int startPos=10+50+20*typeName.length();
                canvas.drawBitmap(repeatbmp,null,new Rect(startPos,top+3,startPos+26,top+29),paint);
                startPos+=36;
                if(item.pinned){
                    canvas.drawBitmap(alertbmp,null,new Rect(startPos,top+3,startPos+26,top+29),paint);
                    startPos+=36;
                }
                String dateText="";
                if(item.itemType==5){
                    dateText=AppUtils.formatPeriodDate(item.updatedTime,null);
                }else{
                    dateText=AppUtils.formatDate(item.updatedTime,null);
                }
                if(item.deleted){
                    paint.setColor(0xFFC80202);
                }else{
                    paint.setColor(0xFF999999);
                }
                // The clock time comes from updatedTime here, while list rows use
                // style.minuteOfDay for pinned items.
                Calendar cal2=Calendar.getInstance();
                cal2.setTimeInMillis(item.updatedTime*1000);
                int hours=cal2.get(Calendar.HOUR_OF_DAY);
                int mins=cal2.get(Calendar.MINUTE);
                dateText+=" "+String.format("%02d:%02d",hours,mins);
                canvas.drawText(dateText,startPos,baseLine - fontMetrics.top+ 2,paint);
                // 6 + 30 for the extra line, plus the 20 below, adds up to the 56 used in the
                // measuring pass.
                top+=30;
            }
            top+=20;
        }
        // Draws a footer mark and label in the bottom-right corner, positioned from the final
        // image height.
        paint.setColor(0xFFFFDB4D);
        canvas.drawCircle(500,height-24,3,paint);
        paint.setColor(0xFFDDDDDD);
        paint.setTextSize(18.0f);
        canvas.drawText("云小记",510,height-18,paint);
        return bmp;
    }
}
