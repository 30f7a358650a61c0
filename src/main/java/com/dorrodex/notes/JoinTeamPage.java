/*
 * Builds a page where the user types a team code and joins the team note it names. initViews lays
 * out a title bar with a back button, a centred column with a label, the code field, a hint and a
 * confirm button, and a hidden loading overlay. One click listener serves both buttons: back goes
 * to the hosting Activity, and confirm passes a non-empty code to joinByCode. joinByCode shows the
 * overlay and calls the join API on a worker thread, using the uid and token from ConfigStore. It
 * then posts the result back to the view's thread, where the note is stored and this page is
 * replaced by a TeamInfoPage.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.SyncManager;

import org.json.JSONObject;

public class JoinTeamPage extends BasePage{
    private RelativeLayout titleBar;
    private ImageButton backButton;
    /**
     * confirmButton is a plain TextView with a rounded background and the shared click listener,
     * which is what makes it act as the button.
     */
    private TextView titleText,confirmButton;
    /**
     * loadingOverlay starts GONE and is visible only while a join request is in flight.
     */
    private RelativeLayout loadingOverlay;
    private EditText codeInput;

    public JoinTeamPage(Context context) {
        super(context);
        // clickListener is a field initializer, so it is already assigned when initViews runs here
        // and gives it to both buttons.
        initViews(context);
    }

    private void initViews(final Context context) {
        setBackgroundColor(0xfff0f0f0);

        RelativeLayout.LayoutParams lp;

        titleBar = new RelativeLayout(context);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,AppUtils.scaleSize(90));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // A generated id is needed so infoContent can use the BELOW rule against the title bar.
        titleBar.setId(AppUtils.newViewId());
        titleBar.setBackgroundColor(0xffffd05e);
        addView(titleBar,lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText = new TextView(getContext());
        titleText.setText("加入团队便签");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        titleText.setTextColor(0xff000000);
        titleBar.addView(titleText,lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.leftMargin = AppUtils.scaleSize(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton,lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The 30-unit side margins inset the whole column, and each child is centred inside it
        // through its layout gravity.
        lp.addRule(RelativeLayout.BELOW,titleBar.getId());
        lp.leftMargin = AppUtils.scaleSize(30);
        lp.rightMargin = AppUtils.scaleSize(30);
        LinearLayout infoContent = new LinearLayout(context);
        infoContent.setOrientation(LinearLayout.VERTICAL);
        addView(infoContent,lp);
        {
            LinearLayout.LayoutParams llp = null;

            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.topMargin = AppUtils.scaleSize(40);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            TextView text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            text.setTextColor(0xff000000);
            text.setGravity(Gravity.CENTER);
            text.setText("输入团签码");
            infoContent.addView(text,llp);

            // The code field has a fixed 580 by 70 size before scaling, and a flat white drawable
            // replaces the default EditText background.
            llp = new LinearLayout.LayoutParams(AppUtils.scaleSize(580),AppUtils.scaleSize(70));
            llp.topMargin = AppUtils.scaleSize(40);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            GradientDrawable eddrawable = new GradientDrawable();
            eddrawable.setColor(0xffffffff);
            codeInput = new EditText(context);
            codeInput.setBackground(eddrawable);
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            codeInput.setTextColor(0xff000000);
            codeInput.setSingleLine();
            codeInput.setPadding(AppUtils.scaleSize(20),0,AppUtils.scaleSize(20),0);
            codeInput.setGravity(Gravity.CENTER);
            infoContent.addView(codeInput,llp);

            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.topMargin = AppUtils.scaleSize(40);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            text.setTextColor(0xff999999);
            text.setGravity(Gravity.CENTER);
            text.setText("-提示-\n若不清楚团签码，请向团队便签的创建者索取");
            infoContent.addView(text,llp);

            // The corner radius of 10 before scaling rounds the confirm button, and its fill uses
            // the same colour as the title bar.
            GradientDrawable butDrawable = new GradientDrawable();
            butDrawable.setCornerRadius(AppUtils.scaleSize(10));
            butDrawable.setColor(0xffffd05e);
            llp = new LinearLayout.LayoutParams(AppUtils.scaleSize(400),AppUtils.scaleSize(80));
            llp.topMargin = AppUtils.scaleSize(50);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            confirmButton = new TextView(context);
            confirmButton.setBackground(butDrawable);
            infoContent.addView(confirmButton,llp);
            confirmButton.setGravity(Gravity.CENTER);
            confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            confirmButton.setTextColor(0xffffffff);
            confirmButton.setText("确定");
            confirmButton.setOnClickListener(clickListener);
        }

        // Full-screen overlay that blocks input while the code is being verified
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        loadingOverlay = new RelativeLayout(context);
        loadingOverlay.setClickable(true);
        addView(loadingOverlay,lp);
        // The overlay is added after every other child so it draws on top, and it is set to GONE
        // right away so it stays out of view until joinByCode shows it.
        loadingOverlay.setVisibility(View.GONE);
        {
            lp = new RelativeLayout.LayoutParams(AppUtils.scaleSize(180),AppUtils.scaleSize(160));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            LoadingView loading = new LoadingView(context);
            loading.setText("验证中...");
            loadingOverlay.addView(loading,lp);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Comparing identity against the stored views tells which button fired; a click from
            // any other view is ignored.
            if(backButton == v){
                ((Activity)getContext()).onBackPressed();
            }else if(confirmButton == v){
                String code = codeInput.getText().toString();
                // Only an empty string is rejected; a code of spaces still goes to the server
                // unchanged.
                if(code.length() == 0){
                    Toast.makeText(getContext(),"请填写团签码！",Toast.LENGTH_SHORT).show();
                }else{
                    joinByCode(code);
                }
            }
        }
    };

    /**
     * Runs one join request in three steps: the overlay goes on, the network call runs off the UI
     * thread, and all view and store work happens back on the view's thread.
     */
    private void joinByCode(final String code){
        loadingOverlay.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // This blocking call runs on the new thread and reads uid and token from
                // ConfigStore at the moment the request is made.
                final ApiResponse response = ApiClient.teamNotesJoin(ConfigStore.getInstance().uid,ConfigStore.getInstance().token,code);
                // post puts the result on the view's message queue, so the toasts and view changes
                // below run on the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is hidden before any branch runs, so a success, a server
                        // error and a parse failure all leave the page usable.
                        loadingOverlay.setVisibility(View.GONE);
                        if(response.code == 0){
                            // A parse failure here shows a message: the overlay is already gone
                            // and the page stays open.
                            try {
                                final JSONObject object = new JSONObject(response.data);
                                // The notes field holds the note as a JSON string, so it is parsed
                                // a second time; if the field is missing, getString throws and the
                                // catch below shows the failure toast.
                                final String noteJson = object.getString("notes");
                                if(noteJson != null){
                                    JSONObject noteObject = new JSONObject(noteJson);
                                    Note note = AppUtils.parseNote(noteObject);
                                    // If parseNote returns null, no message is shown and the page
                                    // stays open.
                                    if(note != null){
                                        // If the id is already present locally, the note is not
                                        // saved again, but the info page is still shown.
                                        Note n = NoteManager.findNoteById(note.id);
                                        if(n != null){
                                            Toast.makeText(getContext(),"团签已存在！", Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(getContext(),"加入团队便签成功！", Toast.LENGTH_SHORT).show();

                                            // A new note is saved, queued for sync as a note-type
                                            // entry, and announced by dispatching NEWNOTE on
                                            // EventBus.
                                            NoteManager.saveNote(note);
                                            SyncManager.addSyncInfo(note.id,SyncManager.SyncInfo.TYPE_NOTE,true);
                                            EventBus.dispatch(EventType.NEWNOTE);
                                        }

                                        // Dismissing this page first and then showing TeamInfoPage
                                        // with the parsed note swaps the form for the info view,
                                        // whether the note is new or already existed.
                                        MainPage.getInstance().dismissOverlay(JoinTeamPage.this);

                                        TeamInfoPage lookPage = new TeamInfoPage(getContext());
                                        lookPage.setNotes(note);
                                        MainPage.getInstance().showOverlayPlain(lookPage);
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(getContext(),"加入团队便签失败！",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            // A non-zero code shows the server's message text as it is.
                            Toast.makeText(getContext(),response.message,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
