/*
 * Shows a team note's members and offers to open its sync records or to leave the team. setNotes
 * stores the note and rebuilds the member list from note.attachments, one row per entry, and marks
 * the row whose summary equals the current uid. Leaving first asks for confirmation. It then calls
 * ApiClient.teamNotesQuit on a worker thread while a loading overlay covers the page. On response
 * code 0 the note is deleted locally, a delete sync is queued and the page dismisses itself.
 * setNotes must run before either button is used, since both read note.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.InfoHolder;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.SyncManager;
import com.dorrodex.yunxiaoji.SyncRecordPage;

public class TeamInfoPage extends BasePage {

    private RelativeLayout headerBar;

    private ImageButton backButton;

    private TextView titleText;

    private Note note;

    private LinearLayout memberList;

    private TextView syncRecordsButton;

    private TextView quitButton;

    /**
     * Full-page layer shown only while the quit request runs. Because it is clickable, it takes
     * the touches, so the buttons beneath cannot be pressed again during the request.
     */
    private RelativeLayout loadingOverlay;

    public TeamInfoPage(Context context) {
        super(context);
        buildLayout(context);
    }

    /**
     * Sends the stored uid and token plus note.imagePath off the UI thread, then posts back to
     * hide the overlay and apply the result. Any nonzero code shows response.message in a toast
     * and leaves both the note and the page in place.
     */
    private void quitTeam() {
        loadingOverlay.setVisibility(VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiResponse response = ApiClient.teamNotesQuit(ConfigStore.getInstance().uid,
                        ConfigStore.getInstance().token, note.imagePath);
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadingOverlay.setVisibility(GONE);
                        // Only code 0 counts as success. The local note is then deleted, a
                        // TYPE_DELETE sync is queued for the same id, and this overlay is
                        // dismissed before the toast shows.
                        if (response.code == 0) {
                            NoteManager.deleteNoteById(note.id);
                            SyncManager.addSyncInfo(note.id, SyncManager.SyncInfo.TYPE_DELETE, false);
                            MainPage.getInstance().dismissOverlay(TeamInfoPage.this);
                            Toast.makeText(getContext(), "已退出团队便签", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(getContext(), response.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the header with the back button and title. Below it sits a vertical body holding a
     * label, a fixed-size white scroll area that contains memberList, and a row of two rounded
     * text buttons. The loading overlay is added last so it covers everything when shown.
     */
    private void buildLayout(Context context) {
        setBackgroundColor(0xfff0f0f0);

        LayoutParams lpHeader = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixels(90));
        lpHeader.addRule(ALIGN_PARENT_TOP);
        headerBar = new RelativeLayout(context);
        headerBar.setId(AppUtils.generateViewId());
        headerBar.setBackgroundColor(0xffffd05e);
        addView(headerBar, lpHeader);

        LayoutParams lpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTitle.addRule(CENTER_IN_PARENT);
        titleText = new TextView(getContext());
        titleText.setText("团签信息");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setTextColor(0xff000000);
        headerBar.addView(titleText, lpTitle);

        LayoutParams lpBack = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpBack.addRule(ALIGN_PARENT_LEFT);
        lpBack.addRule(CENTER_VERTICAL);
        lpBack.leftMargin = AppUtils.toPixels(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        headerBar.addView(backButton, lpBack);

        LayoutParams lpBodyView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpBodyView.addRule(BELOW, headerBar.getId());
        lpBodyView.leftMargin = AppUtils.toPixels(30);
        lpBodyView.rightMargin = AppUtils.toPixels(30);
        LinearLayout bodyView = new LinearLayout(context);
        bodyView.setOrientation(LinearLayout.VERTICAL);
        addView(bodyView, lpBodyView);

        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp1.topMargin = AppUtils.toPixels(40);
        llp1.gravity = Gravity.CENTER_HORIZONTAL;
        TextView text1 = new TextView(context);
        text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text1.setTextColor(0xff000000);
        text1.setGravity(Gravity.CENTER);
        text1.setText("团签成员");
        bodyView.addView(text1, llp1);

        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(AppUtils.toPixels(550), AppUtils.toPixels(400));
        llp2.topMargin = AppUtils.toPixels(40);
        llp2.gravity = Gravity.CENTER_HORIZONTAL;
        // The project's own ScrollView subclass is held in the platform type, because only
        // standard ScrollView calls are made on it.
        ScrollView memberScroll = new com.dorrodex.ctrls.ScrollView(context);
        memberScroll.setBackgroundColor(0xffffffff);
        bodyView.addView(memberScroll, llp2);

        memberList = new LinearLayout(context);
        memberList.setOrientation(LinearLayout.VERTICAL);
        memberScroll.addView(memberList);

        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp5.gravity = Gravity.CENTER_HORIZONTAL;
        lp5.topMargin = AppUtils.toPixels(50);
        LinearLayout tabViewsLayout = new LinearLayout(context);
        bodyView.addView(tabViewsLayout, lp5);

        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(AppUtils.toPixels(200), AppUtils.toPixels(70));
        llp3.leftMargin = AppUtils.toPixels(15);
        // Each button gets its own GradientDrawable, because a drawable keeps its state for the
        // view it is set on.
        GradientDrawable drawable0 = new GradientDrawable();
        drawable0.setColor(0xffffffff);
        drawable0.setCornerRadius(AppUtils.toPixels(60));
        drawable0.setStroke(AppUtils.toPixels(2), 0xffdddddd);
        syncRecordsButton = new TextView(context);
        syncRecordsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        syncRecordsButton.setTextColor(0xff000000);
        syncRecordsButton.setGravity(Gravity.CENTER);
        syncRecordsButton.setText("查看同步记录");
        syncRecordsButton.setBackground(drawable0);
        syncRecordsButton.setOnClickListener(clickListener);
        tabViewsLayout.addView(syncRecordsButton, llp3);

        LinearLayout.LayoutParams llpVer = new LinearLayout.LayoutParams(AppUtils.toPixels(200), AppUtils.toPixels(70));
        llpVer.leftMargin = AppUtils.toPixels(40);
        GradientDrawable drawable1 = new GradientDrawable();
        drawable1.setColor(0xffffffff);
        drawable1.setCornerRadius(AppUtils.toPixels(60));
        drawable1.setStroke(AppUtils.toPixels(2), 0xffdddddd);
        quitButton = new TextView(context);
        quitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        quitButton.setTextColor(0xff000000);
        quitButton.setGravity(Gravity.CENTER);
        quitButton.setText("退出团签");
        quitButton.setBackground(drawable1);
        quitButton.setOnClickListener(clickListener);
        tabViewsLayout.addView(quitButton, llpVer);

        LayoutParams lpLoading = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loadingOverlay = new RelativeLayout(context);
        loadingOverlay.setClickable(true);
        addView(loadingOverlay, lpLoading);
        loadingOverlay.setVisibility(GONE);

        LayoutParams lpLV = new LayoutParams(AppUtils.toPixels(180), AppUtils.toPixels(160));
        lpLV.addRule(CENTER_IN_PARENT);
        LoadingView loadingView = new LoadingView(context);
        loadingView.setText("验证中...");
        loadingOverlay.addView(loadingView, lpLV);
    }

    /**
     * Dispatches by comparing the clicked view with the stored button fields.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (backButton == v) {
                ((Activity) getContext()).onBackPressed();
            }
            else if (quitButton == v) {
                // quitTeam runs only from the dialog's 继续 button; 取消 is given no listener, so it
                // never starts the request.
                AlertDialog dialog = new AlertDialog(getContext());
                dialog.setMessage("退出团签后，将无法继续查看和编辑此便签，是否继续？");
                dialog.setNegativeButton("继续", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quitTeam();
                    }
                });
                dialog.setPositiveButton("取消", null);
                dialog.show();
            }
            else if (syncRecordsButton == v) {
                SyncRecordPage syncRecordPage = new SyncRecordPage(getContext());
                // SyncRecordPage receives the same note this page was given.
                syncRecordPage.setNotes(note);
                MainPage.getInstance().showOverlayPlain(syncRecordPage);
            }
        }
    };

    /**
     * Returns true only when a uid is stored and equals the given summary. With uid "u1", the
     * summary "u1" gives true, while "u2" or null gives false. With no uid stored, every member
     * counts as someone else.
     */
    private boolean isCurrentUser(String summary) {
        if (ConfigStore.getInstance().uid != null) {
            return ConfigStore.getInstance().uid.equals(summary);
        }
        return false;
    }

    /**
     * One member row: the name on a single line, cut with an ellipsis at the end, with a thin
     * divider along the bottom.
     */
    private class MemberItemView extends RelativeLayout {

        private TextView nameText;

        private InfoHolder member;

        public MemberItemView(Context context) {
            super(context);
            LayoutParams lpName = new LayoutParams(AppUtils.toPixels(460), LayoutParams.WRAP_CONTENT);
            lpName.addRule(CENTER_VERTICAL);
            lpName.leftMargin = AppUtils.toPixels(20);
            nameText = new TextView(context);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            nameText.setTextColor(0xff333333);
            nameText.setSingleLine(true);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            addView(nameText, lpName);

            LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixels(1));
            lp1.leftMargin = lp1.rightMargin = AppUtils.toPixels(10);
            lp1.addRule(ALIGN_PARENT_BOTTOM);
            View line = new View(context);
            line.setBackgroundColor(0xffdddddd);
            addView(line, lp1);
        }

        /**
         * Shows item.title and appends (自己) when item.summary matches the current uid.
         */
        public void bind(InfoHolder item) {
            member = item;
            if (isCurrentUser(item.summary)) {
                nameText.setText(item.title + "(自己)");
            }
            else {
                nameText.setText(item.title);
            }
        }
    }

    /**
     * Replaces the stored note and rebuilds the rows at once.
     */
    public void setNotes(Note note) {
        this.note = note;
        refreshMembers();
    }

    /**
     * Removes all rows before adding, so repeated setNotes calls do not duplicate members. A null
     * attachments list leaves the list empty. Rows follow the attachments order, each with a fixed
     * height.
     */
    private void refreshMembers() {
        memberList.removeAllViews();
        if (note.attachments != null) {
            for (int i = 0; i < note.attachments.size(); i++) {
                InfoHolder item = note.attachments.get(i);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixels(70));
                MemberItemView itemView = new MemberItemView(getContext());
                itemView.bind(item);
                memberList.addView(itemView, lp);
            }
        }
    }
}
