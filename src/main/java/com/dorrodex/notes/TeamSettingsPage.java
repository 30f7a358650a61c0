/*
 * Shows the settings screen for one team note: its invite code, buttons to copy or regenerate that
 * code, view sync records or end the team, and a list of members with remove buttons. buildLayout
 * creates every view once, in the constructor. setNotes then binds a Note, and it must run before
 * any button is used, since every handler reads teamNote. Each network action shows the loading
 * overlay and calls ApiClient on a new thread. It then posts back to the UI thread to hide the
 * overlay and either update the note and views or toast the server's message. The Note's audioPath
 * holds the invite code, imagePath is the value every API call receives to name the team, and
 * attachments holds the members.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

import org.json.JSONObject;

/**
 * Relies on BasePage for addView, setBackgroundColor and post; the worker threads use post to get
 * back onto the UI thread.
 */
public class TeamSettingsPage extends BasePage{

	private RelativeLayout titleBar;
	private TextView titleView;
	private ImageButton refreshButton;
	private ImageButton backButton;
	private LinearLayout memberList;
	/**
	 * The note being edited; it is null until setNotes runs, and both the handlers and the worker
	 * threads read it.
	 */
	private Note teamNote;
	private TextView disbandButton;
	private TextView copyButton;
	/**
	 * Shows teamNote.audioPath; it is set in setNotes and again after a successful code
	 * regeneration.
	 */
	private TextView inviteCodeView;
	/**
	 * A full-screen overlay added last in buildLayout, so it sits above everything else; because
	 * it is clickable, it takes the touches while visible and blocks the other buttons during a
	 * request.
	 */
	private RelativeLayout loadingLayout;
	private TextView syncRecordButton;
	
	/**
	 * One listener shared by the five page buttons, which picks the action by comparing the
	 * clicked view with each field.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(backButton == v){
				((Activity)getContext()).onBackPressed();
			}
			else if(copyButton == v){
				// Copies the invite code held in audioPath; the toast follows at once without
				// checking any result.
				AppUtils.copyToClipboard(getContext(), teamNote.audioPath);
				Toast.makeText(getContext(), "已复制团签邀请码到剪贴板！", Toast.LENGTH_SHORT).show();
			}
			else if(refreshButton == v){
				AlertDialog dlg = new AlertDialog(getContext());
				dlg.setMessage("修改邀请码后，原邀请码将失效，是否继续？");
				// Only the negative button, labelled continue, runs the action; the cancel button
				// gets no listener.
				dlg.setNegativeButton("继续", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						regenerateInviteCode();
					}
				});
				dlg.setPositiveButton("取消", null);
				dlg.show();
			}
			else if(disbandButton == v){
				AlertDialog dlg = new AlertDialog(getContext());
				dlg.setMessage("取消团签后，团签成员将无法继续查看和编辑此便签，是否继续？");
				dlg.setNegativeButton("继续", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						disbandTeam();
					}
				});
				dlg.setPositiveButton("取消", null);
				dlg.show();
			}
			else if(syncRecordButton == v){
				SyncRecordPage page = new SyncRecordPage(getContext());
				// Hands the same Note to the sync record page, which is shown as an overlay over
				// MainPage.
				page.setNotes(teamNote);
				MainPage.getInstance().showOverlayPlain(page);
			}
		}
	};
	
	public TeamSettingsPage(Context context) {
		super(context);
		
		// Every view exists after construction, but teamNote stays null until setNotes is called.
		buildLayout(context);
	}

	/**
	 * Asks the server to end the team. Codes 0 and 1009 both count as success, after which the
	 * note's team fields are cleared locally, the note is refreshed by id and this page is
	 * dismissed.
	 */
	private void disbandTeam() {
		loadingLayout.setVisibility(View.VISIBLE);
		
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on the worker thread; uid and token come from ConfigStore, and imagePath
				// names the team note.
				final ApiResponse resp = ApiClient.teamNotesDelete(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, teamNote.imagePath);
				
				// post moves the handling of the result back to the UI thread, where the views may
				// be touched.
				post(new Runnable() {
					
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						
						if(resp.code == 0 || resp.code == 1009){
							// Clearing selected and the three path fields turns the note back into
							// an ordinary one locally before NoteManager.refreshNote is told about
							// it by id.
							teamNote.selected = false;
							teamNote.imagePath = "";
							teamNote.audioPath = "";
							teamNote.videoPath = "";
							NoteManager.refreshNote(teamNote.id);
							MainPage.getInstance().dismissOverlay(TeamSettingsPage.this);
							
							Toast.makeText(getContext(), "已将便签改为非团队便签！", Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(getContext(), resp.message, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		th.start();
	}
	
	/**
	 * Removes one member by user id. The entry actually dropped from attachments is the one whose
	 * summary matches the uid the server returns in data, not the argument.
	 */
	private void removeMember(final String uid){
		loadingLayout.setVisibility(View.VISIBLE);
		
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final ApiResponse resp = ApiClient.teamNotesRemoveMember(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, teamNote.imagePath, uid);
				
				post(new Runnable() {
					
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						
						if(resp.code == 0){
							try{
								// If data is not JSON holding a uid key, the catch below skips
								// both the local removal and the list refresh.
								JSONObject jobj = new JSONObject(resp.data);
								String userId = jobj.getString("uid");
								
								for(InfoHolder inf : teamNote.attachments){
									if(inf.summary.equals(userId)){
										teamNote.attachments.remove(inf);
										// Stops after the first match, so the for-each never
										// advances over the list it just changed; if two entries
										// share a uid, only one is removed.
										break;
									}
								}
								
								NoteManager.refreshNote(teamNote.id);
								
								// Rebuilds all rows from attachments, so the removed member's row
								// disappears.
								refreshMemberList();
							}
							catch(Exception exc){}
						}
						else{
							Toast.makeText(getContext(), resp.message, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		th.start();
	}
	
	/**
	 * Builds the view tree from top to bottom: the title bar, a content column below it, and
	 * finally the loading overlay. All sizes go through AppUtils.getRealPixel.
	 */
	private void buildLayout(Context context) {
		setBackgroundColor(0xfff0f0f0);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.getRealPixel(90));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		titleBar = new RelativeLayout(context);
		// A generated id is needed because the content column is placed BELOW this bar by id.
		titleBar.setId(AppUtils.generateViewId());
		titleBar.setBackgroundColor(0xffffd05e);
		addView(titleBar, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		titleView = new TextView(getContext());
		titleView.setText("团签设置");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setTextColor(Color.BLACK);
		titleBar.addView(titleView, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = AppUtils.getRealPixel(13);
		
		backButton = new com.dorrodex.ctrls.ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, titleBar.getId());
		// The content column gets a 30 real-pixel margin on both sides.
		lp.leftMargin = lp.rightMargin = AppUtils.getRealPixel(30);
		
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout, lp);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.topMargin = AppUtils.getRealPixel(50);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		
		TextView inviteCodeLabel = new TextView(context);
		inviteCodeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		inviteCodeLabel.setTextColor(Color.BLACK);
		inviteCodeLabel.setGravity(Gravity.CENTER);
		inviteCodeLabel.setText("团签邀请码");
		contentLayout.addView(inviteCodeLabel, llp);
		
		// The invite box is 580 wide and 70 high; the refresh icon sits inside it at the right
		// edge.
		llp = new LinearLayout.LayoutParams(AppUtils.getRealPixel(580), AppUtils.getRealPixel(70));
		llp.topMargin = AppUtils.getRealPixel(40);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(0xffdddddd);
		
		RelativeLayout inviteCodeLayout = new RelativeLayout(context);
		inviteCodeLayout.setBackground(gd);
		contentLayout.addView(inviteCodeLayout, llp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		
		inviteCodeView = new TextView(context);
		inviteCodeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		inviteCodeView.setTextColor(Color.BLACK);
		inviteCodeView.setGravity(Gravity.CENTER);
		inviteCodeLayout.addView(inviteCodeView, lp);
		
		lp = new RelativeLayout.LayoutParams(AppUtils.getRealPixel(32), AppUtils.getRealPixel(32));
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.rightMargin = AppUtils.getRealPixel(20);
		
		refreshButton = new com.dorrodex.ctrls.ImageButton(context);
		refreshButton.setBitmapResources(R.drawable.icon_refresh, R.drawable.icon_refresh);
		refreshButton.setOnClickListener(clickListener);
		inviteCodeLayout.addView(refreshButton, lp);
		
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		llp.topMargin = AppUtils.getRealPixel(40);
		
		LinearLayout buttonsLayout = new LinearLayout(context);
		contentLayout.addView(buttonsLayout, llp);
		
		// The three pill buttons sit in one horizontal row: 180 + 15 + 200 + 15 + 150 = 560 real
		// pixels. Each button is given its own GradientDrawable of the same style.
		llp = new LinearLayout.LayoutParams(AppUtils.getRealPixel(180), AppUtils.getRealPixel(60));
		
		gd = new GradientDrawable();
		gd.setColor(Color.WHITE);
		gd.setCornerRadius(AppUtils.getRealPixel(60));
		gd.setStroke(AppUtils.getRealPixel(2), 0xffdddddd);
		
		copyButton = new TextView(context);
		copyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		copyButton.setTextColor(Color.BLACK);
		copyButton.setGravity(Gravity.CENTER);
		copyButton.setText("复制邀请码");
		copyButton.setBackground(gd);
		copyButton.setOnClickListener(clickListener);
		buttonsLayout.addView(copyButton, llp);
		
		llp = new LinearLayout.LayoutParams(AppUtils.getRealPixel(200), AppUtils.getRealPixel(60));
		llp.leftMargin = AppUtils.getRealPixel(15);
		
		gd = new GradientDrawable();
		gd.setColor(Color.WHITE);
		gd.setCornerRadius(AppUtils.getRealPixel(60));
		gd.setStroke(AppUtils.getRealPixel(2), 0xffdddddd);
		
		syncRecordButton = new TextView(context);
		syncRecordButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		syncRecordButton.setTextColor(Color.BLACK);
		syncRecordButton.setGravity(Gravity.CENTER);
		syncRecordButton.setText("查看同步记录");
		syncRecordButton.setBackground(gd);
		syncRecordButton.setOnClickListener(clickListener);
		buttonsLayout.addView(syncRecordButton, llp);
		
		llp = new LinearLayout.LayoutParams(AppUtils.getRealPixel(150), AppUtils.getRealPixel(60));
		llp.leftMargin = AppUtils.getRealPixel(15);
		
		gd = new GradientDrawable();
		gd.setColor(Color.WHITE);
		gd.setCornerRadius(AppUtils.getRealPixel(60));
		gd.setStroke(AppUtils.getRealPixel(2), 0xffdddddd);
		
		disbandButton = new TextView(context);
		disbandButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		disbandButton.setTextColor(Color.BLACK);
		disbandButton.setGravity(Gravity.CENTER);
		disbandButton.setText("取消团签");
		disbandButton.setBackground(gd);
		disbandButton.setOnClickListener(clickListener);
		buttonsLayout.addView(disbandButton, llp);
		
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.topMargin = AppUtils.getRealPixel(60);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		
		TextView infoLabel = new TextView(context);
		infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		infoLabel.setTextColor(0xff999999);
		infoLabel.setGravity(Gravity.CENTER);
		infoLabel.setText("-提示-\n其它人凭团签码加入，共同查看及编辑该团签\n每张团签都拥有对于的唯一团签码");
		contentLayout.addView(infoLabel, llp);
		
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.topMargin = AppUtils.getRealPixel(60);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		
		TextView memberListLabel = new TextView(context);
		memberListLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		memberListLabel.setTextColor(Color.BLACK);
		memberListLabel.setGravity(Gravity.CENTER);
		memberListLabel.setText("团签成员");
		contentLayout.addView(memberListLabel, llp);
		
		// Member rows live in a fixed 550 by 400 scroll area, so a long list scrolls instead of
		// growing the page.
		llp = new LinearLayout.LayoutParams(AppUtils.getRealPixel(550), AppUtils.getRealPixel(400));
		llp.topMargin = AppUtils.getRealPixel(30);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		
		ScrollView detailLayout = new com.dorrodex.ctrls.ScrollView(context);
		detailLayout.setBackgroundColor(Color.WHITE);
		contentLayout.addView(detailLayout, llp);
		
		memberList = new LinearLayout(context);
		memberList.setOrientation(LinearLayout.VERTICAL);
		detailLayout.addView(memberList);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		loadingLayout = new RelativeLayout(context);
		loadingLayout.setClickable(true);
		addView(loadingLayout, lp);
		
		// Stays hidden until a request starts.
		loadingLayout.setVisibility(View.GONE);
		
		lp = new RelativeLayout.LayoutParams(AppUtils.getRealPixel(180), AppUtils.getRealPixel(160));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LoadingView lv = new LoadingView(context);
		// The same verifying label is shown for all three requests.
		lv.setText("验证中...");
		loadingLayout.addView(lv, lp);
	}

	/**
	 * Compares the uid with the signed-in uid from ConfigStore; when ConfigStore has no uid, no
	 * member counts as self.
	 */
	private boolean isSelf(String uid){
		if(ConfigStore.getInstance().uid != null){
			return ConfigStore.getInstance().uid.equals(uid);
		}
		else{
			return false;
		}
	}
	
	/**
	 * Asks the server for a new invite code. On code 0, the returned data becomes audioPath and is
	 * displayed, and the note is refreshed and queued for sync.
	 */
	private void regenerateInviteCode() {
		loadingLayout.setVisibility(View.VISIBLE);
		
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final ApiResponse resp = ApiClient.teamNotesRefreshKey(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, teamNote.imagePath);
				
				post(new Runnable() {
					
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						
						if(resp.code == 0){
							teamNote.audioPath = resp.data;
							inviteCodeView.setText(teamNote.audioPath);
							NoteManager.refreshNote(teamNote.id);
							// Queues a sync entry of type TYPE_NOTE for this note id.
							SyncManager.addSyncInfo(teamNote.id, SyncManager.SyncInfo.TYPE_NOTE, false);
						}
						else{
							Toast.makeText(getContext(), resp.message, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		th.start();
	}
	
	/**
	 * Clears the list and rebuilds every row from attachments; a null list leaves it empty. For
	 * example, three members give three rows, each 70 real pixels high, inside the scroll area.
	 */
	private void refreshMemberList() {
		memberList.removeAllViews();
		
		if(teamNote.attachments != null){
			for(int i = 0; i < teamNote.attachments.size(); i++){
				InfoHolder member = teamNote.attachments.get(i);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.getRealPixel(70));
				MemberItemView miv = new MemberItemView(getContext());
				miv.bind(member);
				memberList.addView(miv, lp);
			}
		}
	}

	/**
	 * Must run before any button is used. It binds the note, shows its code and builds the member
	 * rows; calling it again with another note replaces both.
	 */
	public void setNotes(Note note) {
		teamNote = note;
		
		inviteCodeView.setText(teamNote.audioPath);
		
		refreshMemberList();
	}

	/**
	 * One member row: the name at the left, a delete icon at the right and a 1-pixel divider along
	 * the bottom.
	 */
	private class MemberItemView extends RelativeLayout{

		private TextView nameView;
		private InfoHolder member;
		private ImageButton deleteButton;
		
		public MemberItemView(Context context) {
			super(context);
			
			LayoutParams lp = new LayoutParams(AppUtils.getRealPixel(460), LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.leftMargin = AppUtils.getRealPixel(20);
			
			nameView = new TextView(context);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			nameView.setTextColor(0xff333333);
			nameView.setSingleLine(true);
			nameView.setEllipsize(TextUtils.TruncateAt.END);
			addView(nameView, lp);
			
			lp = new LayoutParams(AppUtils.getRealPixel(30), AppUtils.getRealPixel(30));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = AppUtils.getRealPixel(20);
			
			deleteButton = new ImageButton(context);
			deleteButton.setBitmapResources(R.drawable.icon_clear, R.drawable.icon_clear);
			addView(deleteButton, lp);
			
			// The listener reads the member field at click time, so it removes whichever member
			// bind stored last; bind must run before the row can be clicked.
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog dlg = new AlertDialog(getContext());
					dlg.setMessage("删除后对方将无法继续查看和编辑便签，确定要删除该成员吗？");
					dlg.setNegativeButton("继续", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// summary carries the member's user id, the same value that isSelf
							// checks.
							removeMember(member.summary);
						}
					});
					dlg.setPositiveButton("取消", null);
					dlg.show();
				}
			});
			
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.getRealPixel(1));
			lp.leftMargin = lp.rightMargin = AppUtils.getRealPixel(10);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			View divider = new View(context);
			divider.setBackgroundColor(0xffdddddd);
			addView(divider, lp);
		}
		
		/**
		 * Hides the delete icon on the signed-in user's own row and adds (自己), meaning self, to
		 * that name. Every other row shows the plain title and a delete icon.
		 */
		public void bind(InfoHolder inf){
			member = inf;
			
			if(isSelf(inf.summary)){
				deleteButton.setVisibility(View.GONE);
			}
			else{
				deleteButton.setVisibility(View.VISIBLE);
			}
			
			if(isSelf(inf.summary)){
				nameView.setText(inf.title + "(自己)");
			}
			else{
				nameView.setText(inf.title);
			}
		}
	}
}
