/*
 * A full-screen page for editing one timeline entry. A yellow toolbar holds the back button, the
 * reminder time, an alarm toggle and a delete button, and sits above a rich text editor. setInfo
 * must run first: it either adopts an existing NoteEntry or builds a fresh one stamped with the
 * current time, and several handlers later read that entry. Editor callbacks fill and place two
 * floating PopupMenu bars, and their items, like every toolbar view, route through the single
 * clickListener for formatting, clipboard, phone and date actions. Results reach the owner through
 * OnItemListener: edits and alarm state are pushed on stop or destroy, new times are pushed at
 * once for existing entries, and delete hands the entry over.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ColorPage;
import com.dorrodex.ctrls.IconButton;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.PopupMenuView;
import com.dorrodex.ctrls.qeditor.RichTextEditor;
import com.dorrodex.ctrls.qeditor.TextChar;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the editor's listener interface so that caret and selection popups, scrolling and
 * check toggles are reported back to this page. The registration happens in initViews.
 */
public class TimelineEditPage extends BasePage implements RichTextEditor.EditorListener {
    private ImageButton backButton;
    private RelativeLayout toolbarContainer;
    private TextView timeLabel;
    private LinearLayout rightActions;
    private LinearLayout alarmToggle;
    private ImageView alarmIcon;
    private ImageButton deleteButton;
    private RichTextEditor editor;
    /**
     * The entry being edited. setInfo sets it, and the delete confirmation sets it to null so
     * later saves are skipped. updateAlarmIcon, updateTimeLabel and the date picker dereference
     * it, so setInfo must be called before the page is used.
     */
    private NoteEntry item;
    private OnItemListener listener;
    private PopupMenu editMenu;
    private PopupMenu selectionMenu;
    private PopupMenuView popupMenu;
    private LoadingView syncIndicator;
    /**
     * Holds the editor scroll offset from when the selection bar was last shown. onScrollChanged
     * moves the bar by the difference from this value and then stores the new offset.
     */
    private int scrollY;
    private View colorButton;
    private View underlineButton;
    private View strikeButton;
    private View callButton;
    private View jumpButton;
    private View pasteButton;
    private View redoButton;
    private View undoButton;
    private View boldButton;
    private View highlightButton;
    private View fontSizeButton;
    private View moreButton;
    /**
     * These item views are reassigned each time a bar is filled. clickListener compares clicked
     * views against them by identity, so only the most recently created items match.
     */
    private View selectButton, selAllButton, selCopyButton, selDeleteLineButton;
    private View editSelectAllButton, editCopyButton, editCutButton;
    /**
     * Holds the link text last reported by onLinkPopupChanged. The jump item opens it and does
     * nothing while it is null.
     */
    private String linkText;
    private String moreLabel = "•••";
    /**
     * True when setInfo received an existing entry. Only then does choosing a new time call
     * onUpdate immediately.
     */
    private boolean editingExisting = false;
    /**
     * The alarm state shown by the icon. saveContent copies it into item.checked, and picking a
     * time in the past forces it off.
     */
    private boolean alarmOn = false;
    /**
     * Holds the digit runs found in the current non-link selection. The call item is offered only
     * when this list is non-empty.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<>();

    private ImageButton toggleMoreButton;

    /**
     * The text colors offered by the color page: 30 ARGB values, each with full alpha. The chosen
     * value is passed to setSelFgColor.
     */
    int[] foreColors = new int[]{
            0xff000000, 0xff993300, 0xff003366, 0xff000080, 0xff333399, 0xff333333, 0xff800000, 0xffff6600,
            0xff008080, 0xff008000, 0xff0000ff, 0xff808080, 0xffff0000, 0xffff9c00, 0xff99cc00, 0xff339966,
            0xff3366ff, 0xff999999, 0xffff00ff, 0xffffcc00, 0xffffff00, 0xff00ff00, 0xff00ccff, 0xffc0c0c0,
            0xffff99cc, 0xffffcc99, 0xffffff99, 0xffccffcc, 0xff99ccff, 0xffcc99ff
    };

    /**
     * The same 30-entry palette used for highlighting, except the first entry has zero alpha, so
     * choosing it applies a fully transparent background color.
     */
    int[] highlightColors = new int[]{
            0x00000000, 0xff993300, 0xff003366, 0xff000080, 0xff333399, 0xff333333, 0xff800000, 0xffff6600,
            0xff008080, 0xff008000, 0xff0000ff, 0xff808080, 0xffff0000, 0xffff9c00, 0xff99cc00, 0xff339966,
            0xff3366ff, 0xff999999, 0xffff00ff, 0xffffcc00, 0xffffff00, 0xff00ff00, 0xff00ccff, 0xffc0c0c0,
            0xffff99cc, 0xffffcc99, 0xffffff99, 0xffccffcc, 0xff99ccff, 0xffcc99ff
    };

    /**
     * One handler serves the toolbar and every popup item. It dispatches by comparing the clicked
     * view with the stored fields, so a new item must be stored in a field and matched here to
     * have any effect.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast requires the page's context to be an Activity.
            if (backButton == v) {
                ((Activity)getContext()).onBackPressed();
            } else if (v == alarmToggle) {
                alarmOn = !alarmOn;
                updateAlarmIcon();
            } else if (v == deleteButton) {
                // The confirmation cannot be dismissed by touching outside it. The destructive
                // action is on the negative button, while the positive button only closes the
                // dialog.
                AlertDialog dialog = new AlertDialog(getContext());
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("确定要删除该任务吗？");
                dialog.setNegativeButton("删除", new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The owner receives the entry before the page drops its reference.
                        if (listener != null) {
                            listener.onDelete(item);
                        }
                        // No longer saved when the page stops: the entry is gone.
                        item = null;
                        MainPage.getInstance().dismissOverlay(TimelineEditPage.this);
                    }
                });
                dialog.setPositiveButton("取消",null);
                dialog.show();
            } else if (v == moreButton || v == toggleMoreButton) {
                // The more menu is rebuilt on every open. With a selection it offers strikethrough
                // and underline; without one it offers undo and redo, shown grey when the editor
                // reports nothing to undo or redo. Bold, size, highlight and color follow in both
                // cases.
                popupMenu.clearItems();
                if (editor.hasSelection()) {
                    strikeButton = popupMenu.addItem("删除线", 0xff000000, this, false);
                    underlineButton = popupMenu.addItem("下划线", 0xff000000, this, false);
                } else {
                    undoButton = popupMenu.addItem("撤销", editor.canUndo() ? 0xff000000 : 0xff999999, this, false);
                    redoButton = popupMenu.addItem("重做", editor.canRedo() ? 0xff000000 : 0xff999999, this, false);
                }
                boldButton = popupMenu.addItem("加粗", 0xff000000, this, false);
                fontSizeButton = popupMenu.addItem("字号", 0xff000000, this, false);
                highlightButton = popupMenu.addItem("高亮", 0xff000000, this, false);
                colorButton = popupMenu.addItem("颜色", 0xff000000, this, false);
                popupMenu.toggle();
                // Hides the caret bar so that only the expanded menu remains on screen.
                editMenu.setVisibility(View.GONE);
            } else if (v == callButton) {
                // One detected number opens its action list directly, while several numbers first
                // ask which one to use. If the selection contained no number, nothing happens.
                if (phoneNumbers.size() > 0) {
                    if (phoneNumbers.size() > 1) {
                        final ChoicePage choice = new ChoicePage(getContext());
                        choice.setTitle("选择号码");
                        choice.setSingleChoiceItems(phoneNumbers.toArray(new String[phoneNumbers.size()]), -1, new ChoicePage.ChoiceItemListener() {
                            @Override
                            public void onItemSelected(View v, int index) {
                                String phone = choice.getItemText(index);
                                showPhoneActions(phone);
                                MainPage.getInstance().dismissOverlay(choice);
                            }
                        });
                        MainPage.getInstance().showOverlayFlag(choice, false);
                    } else {
                        showPhoneActions(phoneNumbers.get(0));
                    }
                }
            } else if (v == selectButton) {
                // Selects the single character before the caret. A caret at 5 gives the range (4,
                // 5); a caret at 0, or no caret (-1), gives (0, 1).
                int pos = editor.getCurPos();
                if (pos == -1) pos = 0;
                int start, end;
                if (pos > 0) pos--;
                start = pos;
                end = pos + 1;
                editor.selectRange(start, end);
                editor.refreshSelectionPopup();

            } else if (v == colorButton) {
                final ColorPage colorPage = new ColorPage(getContext());
                colorPage.setTitle("请选择文字颜色");
                colorPage.setColors(foreColors, -1, new ColorPage.ColorSelectListener() {
                    @Override
                    public void onColorSelected(int color) {
                        editor.setSelFgColor(color);
                        MainPage.getInstance().dismissOverlay(colorPage);
                    }
                });
                // pickingColor is true only while showOverlayFlag runs, so an onStop delivered
                // during that call does not save.
                pickingColor = true;
                MainPage.getInstance().showOverlayFlag(colorPage,false);
                pickingColor = false;
                // Closes the more menu; the color page stays as an overlay until a color is
                // chosen.
                popupMenu.setVisibility(GONE);
            } else if (v == highlightButton) {
                final ColorPage colorPage = new ColorPage(getContext());
                colorPage.setTitle("请选择高亮颜色");
                colorPage.setColors(highlightColors, -1, new ColorPage.ColorSelectListener() {
                    @Override
                    public void onColorSelected(int color) {
                        editor.setSelBgColor(color);
                        // Forces a redraw so the new background shows at once.
                        editor.invalidate();
                        MainPage.getInstance().dismissOverlay(colorPage);
                    }
                });
                pickingColor = true;
                MainPage.getInstance().showOverlayFlag(colorPage, false);
                pickingColor = false;
                popupMenu.setVisibility(GONE);
            } else if (v == fontSizeButton) {
                final ChoicePage choice = new ChoicePage(getContext());
                // Sizes are kept as strings and parsed with parseInt on selection, so each entry
                // must stay a plain integer.
                final String sizes[] = new String[]{"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};
                choice.setTitle("请选择字号");
                choice.setSingleChoiceItems(sizes, -1, new ChoicePage.ChoiceItemListener() {
                    @Override
                    public void onItemSelected(View v, int which) {
                        int fontSize = Integer.parseInt(choice.getItemText(which));
                        ArrayList<TextChar> chars = editor.getSelChars();
                        // Without a selection the size applies to the whole editor; with one, only
                        // the selected characters change.
                        if (chars == null || chars.size() == 0) {
                            editor.setTextSize(fontSize);
                        } else {
                            editor.setSelTextSize(fontSize);
                        }
                        MainPage.getInstance().dismissOverlay(choice);
                    }
                });
                MainPage.getInstance().showOverlayFlag(choice, false);
                popupMenu.setVisibility(GONE);
            } else if (v == underlineButton) {
                editor.toggleUnderline();
                popupMenu.setVisibility(GONE);
            } else if (v == boldButton) {
                editor.toggleBold();
                popupMenu.setVisibility(GONE);
            } else if (v == selDeleteLineButton) {
                // Falls back to the whole text when nothing is selected.
                ArrayList<TextChar> chars = editor.getSelChars();
                if (chars == null || chars.size() == 0) {
                    chars = editor.getChars();
                }
                // strike everything if any visible character is not yet struck, otherwise clear the strike
                boolean hasRegular = false;
                if (chars != null) {
                    for (TextChar c : chars) {
                        // Line breaks, judged by each entry's first char, never count as unstruck.
                        // For example, in "ab\n" with a and b already struck, hasRegular stays
                        // false and the strike is cleared.
                        if (!c.strikeout && !(c.chars[0] == '\r' || c.chars[0] == '\n')) {
                            hasRegular = true;
                        }
                    }
                }
                for (TextChar c : chars) {
                    c.strikeout = hasRegular;
                }
                editor.invalidate();
                // Clears the selection with (-1, -1) and hides both bars once the style has been
                // applied.
                editor.selectRange(-1, -1);
                popupMenu.setVisibility(GONE);
                selectionMenu.setVisibility(GONE);
            } else if (v == strikeButton) {
                editor.toggleStrike();
                popupMenu.setVisibility(GONE);
                selectionMenu.setVisibility(GONE);
            } else if (v == selCopyButton || v == editCopyButton) {
                editor.copySelection();
                // Copying ends the selection and closes every bar, whichever bar the click came
                // from.
                editor.selectRange(-1, -1);
                selectionMenu.setVisibility(GONE);
                popupMenu.setVisibility(GONE);
                editMenu.setVisibility(GONE);
            } else if (v == editCutButton) {
                // A cut is a copy followed by deleting the selection, in that order, so the text
                // is on the clipboard before it goes.
                editor.copySelection();
                editor.deleteSelection();
                editMenu.setVisibility(GONE);
            } else if (v == undoButton) {
                editor.undo();
                popupMenu.setVisibility(GONE);
            } else if (v == redoButton) {
                editor.redo();
                popupMenu.setVisibility(GONE);
            } else if (v == timeLabel) {
                // Hides the keyboard before the pickers appear. The date picker opens on the
                // current reminder time, which is converted from seconds to milliseconds.
                AppUtils.hideKeyboard((Activity) getContext());
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(item.remindTime * 1000l));
                DatePickerDialog dateDialog = new DatePickerDialog(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DATE, dayOfMonth);
                        // The time picker, on a 24-hour clock, opens only after a date is set, so
                        // cancelling either dialog leaves the entry unchanged.
                        TimePickerDialog dialog = new TimePickerDialog(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendar.set(Calendar.MINUTE, minute);
                                    // Reminder times are stored in whole seconds, so any seconds
                                    // or milliseconds left in the calendar are truncated here.
                                    item.remindTime = calendar.getTimeInMillis() / 1000l;
                                    // A future time also becomes createTime. A time at or before
                                    // now, such as picking 09:00 today when it is already 10:00,
                                    // resets createTime to 0, unchecks the entry and turns the
                                    // alarm off.
                                    if (System.currentTimeMillis() / 1000l < item.remindTime) {
                                        item.createTime = item.remindTime;
                                    } else {
                                        item.createTime = 0l;
                                        item.checked = false;
                                        alarmOn = false;
                                    }

                                    // New entries are not pushed here; for them, saveContent is
                                    // the only path to onUpdate.
                                    if (listener != null && editingExisting) {
                                        listener.onUpdate(item);
                                    }
                                    // Refreshes the label and icon. The icon refresh also hides
                                    // the alarm toggle when the chosen time is past.
                                    updateTimeLabel();
                                    updateAlarmIcon();
                                }
                            },
                            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        dialog.show();
                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
                dateDialog.show();
            } else if (v == editSelectAllButton || v == selAllButton) {
                // The range (0, -1) asks the editor to select everything.
                editor.selectRange(0, -1);
            } else if (v == pasteButton) {
                editor.paste();
                editMenu.setVisibility(GONE);
            } else if (v == jumpButton) {
                if (linkText != null) {
                    MainPage.getInstance().openUrl(linkText);
                }
            }
        }
    };

    /**
     * Each constructor builds the whole view tree through initViews.
     */
    public TimelineEditPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public TimelineEditPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TimelineEditPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Builds the view tree in code. Children added later lie above earlier ones, so the two
     * PopupMenu bars, the more menu and the sync indicator draw over the editor.
     */
    private void initViews(Context context) {
        setBackgroundColor(Color.WHITE);

        LayoutParams toolbarParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbarContainer = new RelativeLayout(context);
        // The toolbar needs an id so that the editor and the more menu can be laid out below it
        // with BELOW rules.
        toolbarContainer.setId(AppUtils.generateViewId());
        toolbarContainer.setBackgroundColor(0xffffd05e);
        addView(toolbarContainer, toolbarParams);

        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backParams.leftMargin = AppUtils.scaleSize(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        toolbarContainer.addView(backButton, backParams);

        LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The left margin keeps the time label clear of the back button.
        contentParams.leftMargin = AppUtils.scaleSize(100);
        contentParams.addRule(RelativeLayout.CENTER_VERTICAL);

        timeLabel = new TextView(context);
        timeLabel.setSingleLine();
        timeLabel.setTextColor(0xff333333);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
        timeLabel.setText("");
        timeLabel.setEllipsize(TextUtils.TruncateAt.END);
        timeLabel.setGravity(Gravity.CENTER);
        timeLabel.setOnClickListener(clickListener);
        toolbarContainer.addView(timeLabel, contentParams);

        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightActions = new LinearLayout(context);
        toolbarContainer.addView(rightActions, rightParams);

        LinearLayout.LayoutParams alarmParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AppUtils.scaleSize(60));
        alarmParams.rightMargin = AppUtils.scaleSize(20);
        alarmParams.gravity = Gravity.CENTER_VERTICAL;
        alarmToggle = new LinearLayout(context);
        alarmToggle.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xfffff4da);
        // A corner radius as large as the 60-unit height rounds the ends of the toggle fully.
        shape.setCornerRadius(AppUtils.scaleSize(60));
        alarmToggle.setBackground(shape);
        rightActions.addView(alarmToggle, alarmParams);
        alarmToggle.setOnClickListener(clickListener);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(AppUtils.scaleSize(35), AppUtils.scaleSize(35));
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        iconParams.leftMargin = AppUtils.scaleSize(20);
        iconParams.rightMargin = AppUtils.scaleSize(20);
        alarmIcon = new ImageView(context);
        alarmIcon.setImageResource(R.drawable.alarm_gray);
        alarmIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        alarmToggle.addView(alarmIcon, iconParams);

        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        deleteParams.rightMargin = AppUtils.scaleSize(20);
        deleteButton = new ImageButton(context);
        deleteButton.setBitmapResources(R.drawable.editor_del_normal, R.drawable.editor_del_press);
        deleteButton.setOnClickListener(clickListener);
        rightActions.addView(deleteButton, deleteParams);

        LayoutParams editorParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        editorParams.addRule(RelativeLayout.BELOW, toolbarContainer.getId());
        editor = new RichTextEditor(getContext());
        editor.setPadding(AppUtils.scaleSize(35), AppUtils.scaleSize(20), AppUtils.scaleSize(35), AppUtils.scaleSize(20));
        addView(editor, editorParams);
        editor.setOnEditorListener(this);
        editor.setReadOnly(false);
        editor.setOpenImgInEditMode(true);
        // The editor starts editable, opens images even in edit mode, and takes its auto index
        // setting from the shared config.
        editor.setAutoIndex(ConfigStore.getInstance().autoIndex);

        // This is the caret bar. onCaretPopupChanged positions it through its margins, and it
        // starts hidden.
        LayoutParams editMenuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        editMenu = new PopupMenu(context);
        addView(editMenu, editMenuParams);
        editMenu.setVisibility(View.GONE);

        // This is the selection bar, positioned the same way by onLinkPopupChanged.
        RelativeLayout.LayoutParams selectMenuParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        selectionMenu = new PopupMenu(context);
        addView(selectionMenu, selectMenuParams);
        selectionMenu.setVisibility(View.GONE);

        // The more menu covers the whole area below the toolbar.
        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupParams.addRule(RelativeLayout.BELOW, toolbarContainer.getId());
        popupMenu = new PopupMenuView(context);
        addView(popupMenu, popupParams);
        popupMenu.setVisibility(GONE);

        // The sync indicator is centered over the page and starts hidden.
        RelativeLayout.LayoutParams syncParams = new RelativeLayout.LayoutParams(AppUtils.scaleSize(160), AppUtils.scaleSize(160));
        syncParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        syncIndicator = new LoadingView(context);
        addView(syncIndicator, syncParams);
        syncIndicator.setText("同步中...");
        syncIndicator.setVisibility(GONE);
    }

    /**
     * Writes the editor's HTML into item.title and the alarm state into item.checked. onUpdate is
     * called only when either value differs from what the entry already holds; with item null,
     * nothing is saved.
     */
    private void saveContent() {
        if (item != null) {
            String html = editor.getHtmlText();
            if (!item.title.equals(html) || alarmOn != item.checked) {
                item.title = html;
                item.checked = alarmOn;
                if (listener != null)
                    listener.onUpdate(item);
            }
        }
    }

    /**
     * Offers four actions for one number. Label positions match the switch cases (0 dial, 1 SMS, 2
     * new contact, 3 existing contact), and the sheet closes after any choice.
     */
    private void showPhoneActions(final String phone) {
        final ChoicePage choice = new ChoicePage(getContext());
        choice.setTitle("操作");
        choice.setSingleChoiceItems(new String[]{"拨号", "发送信息", "添加到联系人", "添加到现有联系人"}, -1, new ChoicePage.ChoiceItemListener() {
            @Override
            public void onItemSelected(View v, int which) {
                switch (which)  {
                    case 0:
                        AppUtils.dialNumber(getContext(), phone);
                        break;
                    case 1:
                        // The SMS is opened with an empty body.
                        AppUtils.sendSms(getContext(), phone, "");
                        break;
                    case 2:
                        AppUtils.addNewContact(getContext(), phone);
                        break;
                    case 3:
                        AppUtils.addToExistingContact(getContext(), phone);
                        break;
                }
                MainPage.getInstance().dismissOverlay(choice);
            }
        });
        MainPage.getInstance().showOverlayFlag(choice, false);
    }

    /**
     * Shows alarmOn in the icon and hides the whole toggle when the reminder time is already past,
     * so the alarm can only be switched for future times.
     */
    private void updateAlarmIcon() {
        if (alarmOn) {
            alarmIcon.setImageResource(R.drawable.alarm_light);
        } else {
            alarmIcon.setImageResource(R.drawable.alarm_gray);
        }
        if (item.remindTime < (System.currentTimeMillis() / 1000l)) {
            alarmToggle.setVisibility(GONE);
        } else {
            alarmToggle.setVisibility(VISIBLE);
        }
    }

    /**
     * Formats the reminder time as year, month and day with Chinese unit characters and a 24-hour
     * clock. The seconds value is multiplied to milliseconds, and the edit icon is attached to the
     * right of the label.
     */
    private void updateTimeLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
        String date = sdf.format(item.remindTime * 1000L);
        timeLabel.setText(date);
        timeLabel.setCompoundDrawablePadding(AppUtils.scaleSize(10));
        timeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timeline_timeedit, 0);
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard and saves one last time. saveContent writes nothing when no change is
        // pending.
        super.onDestroy();
        AppUtils.hideKeyboard((Activity) getContext());
        if (item != null) {
            saveContent();
        }
    }

    @Override
    public void onLinkPopupChanged(boolean show, final int x, final int y, final int bottom, String linkText) {
        this.linkText = linkText;
        if (selectionMenu == null) {
            return;
        }
        if (show) {
            scrollY = editor.getYScroll();
            selectionMenu.setVisibility(VISIBLE);
            // With a link, the bar offers select all, copy and jump. Otherwise it offers select
            // all, copy, strikethrough and, when digit runs are found, call.
            if (linkText != null && linkText.length() > 0) {
                selectionMenu.clearItems();
                selAllButton = selectionMenu.addItem("全选");
                selAllButton.setOnClickListener(clickListener);
                selCopyButton = selectionMenu.addItem("复制");
                selCopyButton.setOnClickListener(clickListener);
                jumpButton = selectionMenu.addItem("跳转");
                jumpButton.setOnClickListener(clickListener);
            } else {
                selectionMenu.clearItems();
                selAllButton = selectionMenu.addItem("全选");
                selAllButton.setOnClickListener(clickListener);
                selCopyButton = selectionMenu.addItem("复制");
                selCopyButton.setOnClickListener(clickListener);
                selDeleteLineButton = selectionMenu.addItem("删除线");
                selDeleteLineButton.setOnClickListener(clickListener);

                // collect runs of 7 to 11 digits in the selection as phone numbers
                String text = editor.getSelText();
                // For example, "tel 13800138000, ext 123456789012" yields only 13800138000, which
                // the comma closes at length 11. The final run of 12 digits is rejected by the
                // check after the loop, which handles a run that ends the text.
                phoneNumbers.clear();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c >= '0' && c <= '9') {
                        sb.append(c);
                    } else {
                        if (sb.length() >= 7 && sb.length() <= 11) {
                            phoneNumbers.add(sb.toString());
                        }
                        sb.setLength(0);
                    }
                }
                if (sb.length() >= 7 && sb.length() <= 11) {
                    phoneNumbers.add(sb.toString());
                }
                if (phoneNumbers.size() > 0) {
                    callButton = selectionMenu.addItem("电话");
                    callButton.setOnClickListener(clickListener);
                }
            }
            // The bar is filled while invisible and placed 100 ms later, once layout has given it
            // a real width and height to center and clamp with.
            selectionMenu.setVisibility(INVISIBLE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectionMenu.setVisibility(VISIBLE);
                    LayoutParams lp = (LayoutParams) selectionMenu.getLayoutParams();
                    // For example, x 300, width 200, y 50, height 80 and toolbar 90 give left 200
                    // and top 60. A negative top moves the bar below the selection, and if that
                    // overflows, it is centered in the area under the toolbar.
                    lp.leftMargin = x - selectionMenu.getWidth() / 2;
                    lp.topMargin = y - selectionMenu.getHeight() + toolbarContainer.getHeight();
                    if (lp.topMargin < 0) {
                        lp.topMargin = bottom + toolbarContainer.getHeight() + AppUtils.scaleSize(10);
                        if (lp.topMargin > getHeight() - selectionMenu.getHeight()) {
                            lp.topMargin = toolbarContainer.getHeight() + (getHeight() - toolbarContainer.getHeight() - selectionMenu.getHeight()) / 2;
                        }
                    }
                    // A bar that still cannot fit vertically is hidden rather than drawn partly
                    // off-screen. Horizontally it is clamped to the page edges.
                    if (lp.topMargin < 0 || lp.topMargin > getHeight() - selectionMenu.getHeight()) {
                        selectionMenu.setVisibility(GONE);
                    } else {
                        if (lp.leftMargin < 0) lp.leftMargin = 0;
                        if (lp.leftMargin + selectionMenu.getWidth() > getWidth()) {
                            lp.leftMargin = getWidth() - selectionMenu.getWidth();
                        }
                        selectionMenu.setLayoutParams(lp);
                    }
                }
            }, 100);
        } else {
            selectionMenu.setVisibility(GONE);
        }
    }

    @Override
    public void onCaretPopupChanged(boolean show, final int x, final int y, final int bottom) {
        if (editMenu == null) {
            return;
        }
        if (show) {
            editMenu.setVisibility(VISIBLE);
            ClipboardManager clipManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            editMenu.clearItems();
            // Select appears only without a selection, copy and cut only with one, and paste only
            // when the clipboard holds a primary clip. Select all and the more item are added in
            // every case.
            if (!editor.hasSelection()) {
                selectButton = editMenu.addItem("选择");
                selectButton.setOnClickListener(clickListener);
            }
            editSelectAllButton = editMenu.addItem("全选");
            editSelectAllButton.setOnClickListener(clickListener);
            if (clipManager.hasPrimaryClip()) {
                pasteButton = editMenu.addItem("粘贴");
                pasteButton.setOnClickListener(clickListener);
            }
            if (editor.hasSelection()) {
                editCopyButton = editMenu.addItem("复制");
                editCopyButton.setOnClickListener(clickListener);

                editCutButton = editMenu.addItem("剪切");
                editCutButton.setOnClickListener(clickListener);
            }
            moreButton = editMenu.addItem(moreLabel);
            moreButton.setOnClickListener(clickListener);
            editMenu.setVisibility(INVISIBLE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    editMenu.setVisibility(VISIBLE);
                    LayoutParams lp = (LayoutParams) editMenu.getLayoutParams();
                    lp.leftMargin = x - editMenu.getWidth() / 2;
                    lp.topMargin = y - editMenu.getHeight() + toolbarContainer.getHeight();
                    if (lp.topMargin < 0) {
                        lp.topMargin = bottom + toolbarContainer.getHeight() + AppUtils.scaleSize(10);
                    }
                    if (lp.topMargin < 0 || lp.topMargin > getHeight() - editMenu.getHeight()) {
                        editMenu.setVisibility(GONE);
                    } else {
                        if (lp.leftMargin < 0) lp.leftMargin = 0;
                        if (lp.leftMargin + editMenu.getWidth() > getWidth()) {
                            lp.leftMargin = getWidth() - editMenu.getWidth();
                        }
                        editMenu.setLayoutParams(lp);
                    }
                }
            }, 100);
        } else {
            editMenu.setVisibility(GONE);
        }
    }

    @Override
    public void onCheckToggled() {

    }

    @Override
    public void onScrollChanged(int scrollY) {
        if (selectionMenu.getVisibility() == VISIBLE) {
            LayoutParams lp = (LayoutParams) selectionMenu.getLayoutParams();
            lp.topMargin += scrollY - this.scrollY;
            this.scrollY = scrollY;
            selectionMenu.setLayoutParams(lp);
        }
    }

    /**
     * Decodes the picked file and saves it under two generated names in the app's private images
     * directory. It then inserts the smaller copy into the editor at the caret; if either save
     * fails, it returns without inserting.
     */
    public void insertImage(String styleImage) {
        Bitmap image = AppUtils.decodeBitmap(styleImage, 1920);
        if (image != null) {
            if (image.getWidth() > 1920 || image.getHeight() > 1920) {
                image = AppUtils.scaleBitmap(image, 1920);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            // Both names share one stem: a yyyyMMddHHmmss timestamp followed by a random number
            // from 0 to 9999. The full image gets ".img" and the editor copy gets "_640.img".
            String now = sdf.format(new Date());

            int randomNumber = (int) (10000 * Math.random());
            randomNumber = randomNumber % 10000;
            now += String.format(Locale.CHINA, "%d", randomNumber);
            String imageId = now + "_640.img";
            now += ".img";
            String imagePath = getContext().getDir("images", Context.MODE_PRIVATE).getAbsolutePath() + "/" + now;
            String styleImagePath = getContext().getDir("images",Context.MODE_PRIVATE).getAbsolutePath() + "/" + imageId;

            if (!AppUtils.saveBitmap(image, imagePath, 100)) {
                return;
            }

            Bitmap bmpEditor = AppUtils.scaleBitmap(image, 640);
            if (!AppUtils.saveBitmap(bmpEditor, styleImagePath, 100)) {
                return;
            }

            // The longer side of the thumbnail becomes 150 density-scaled units and the other side
            // keeps the aspect ratio. For example, 640x480 at density 2 gives 300x225, and 480x640
            // gives 225x300.
            int thumbWidth, thumbHeight;
            if (bmpEditor.getWidth() > bmpEditor.getHeight()) {
                thumbWidth = (int) (150 * AppUtils.density);
                thumbHeight = bmpEditor.getHeight() * thumbWidth / bmpEditor.getWidth();
            } else {
                thumbHeight = (int) (150 * AppUtils.density);
                thumbWidth = bmpEditor.getWidth() * thumbHeight / bmpEditor.getHeight();
            }
            // imageId names the editor copy, and now names the full-size file passed as the
            // original.
            editor.insertBitmap(bmpEditor, imageId, thumbWidth, thumbHeight, now, editor.getCurPos());
        }
    }

    /**
     * Passes a prepared bitmap straight to the editor, without saving any files.
     */
    public void insertBitmap(Bitmap bmp, String imageId, int imageWidth, int imageHeight, String orgFile, int curPos) {
        editor.insertBitmap(bmp, imageId, imageWidth, imageHeight, orgFile, curPos);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1111 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) return true;
            int column = cursor.getColumnIndex(projection[0]);
            // The path is null when the cursor is empty or the column is absent, and then nothing
            // is inserted.
            String imagePath = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
            if (imagePath != null) {
                insertImage(imagePath);
            }
            cursor.close();
            return true;
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves each time the page stops, except inside the color overlay call, where pickingColor
        // is true.
        if (!pickingColor) {
            saveContent();
        }
    }

    /**
     * This flag is set and cleared around each color page showOverlayFlag call in clickListener.
     */
    private boolean pickingColor = false;

    /**
     * For an existing entry, the editor loads its title as HTML and later time changes are pushed
     * immediately. For null, a fresh entry gets the current time in seconds and a new id while the
     * editor content is left as it was. In both cases the line spacing is set first.
     */
    public void setInfo(NoteEntry info) {
        editor.setLineSpace(AppUtils.scaleSize(3));
        if (info != null) {
            editingExisting = true;
            item = info;
            editor.setHtmlText(info.title);
        } else {
            editingExisting = false;
            item = new NoteEntry();
            Calendar calendar = Calendar.getInstance();
            item.remindTime = calendar.getTimeInMillis() / 1000L;
            item.id = AppUtils.newId();
        }
        // Copies the entry's checked flag into alarmOn, then refreshes the icon and label, both of
        // which read the item just set.
        alarmOn = item.checked;
        updateAlarmIcon();
        updateTimeLabel();
    }

    /**
     * onUpdate receives the same entry object after its fields have been changed in place.
     * onDelete receives it just before the page drops its reference.
     */
    public static interface OnItemListener {
        public void onUpdate(NoteEntry note);
        public void onDelete(NoteEntry note);
    }

    public void setOnEditListener(OnItemListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the editor content without touching item; the text reaches item.title only at the
     * next save.
     */
    public void setText(String text) {
        editor.setHtmlText(text);
    }

    /**
     * A horizontal bar of text items separated by thin lines. It attaches no listeners itself;
     * callers attach them to each returned view.
     */
    private class PopupMenu extends FrameLayout {
        private LinearLayout itemRow;
        private FrameLayout itemContainer;
        private ArrayList<View> items = new ArrayList<>();

        public PopupMenu(Context context) {
            super(context);
            initLayout(context);

        }

        public View addItem(String text) {
            TextView itemText;
            // Every item after the first is preceded by a 1-pixel separator, stored in that item's
            // tag as a one-element array.
            if (items.size() > 0) {
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(1, AppUtils.scaleHeight(84));
                separatorParams.gravity = Gravity.CENTER_VERTICAL;
                IconButton separator = new IconButton(getContext());
                separator.setBackgroundColor(0xffcccccc);
                itemRow.addView(separator, separatorParams);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AppUtils.scaleHeight(80));
                itemParams.gravity = Gravity.CENTER_VERTICAL;
                itemText = new TextView(getContext());
                itemText.setPadding(AppUtils.scaleSize(24), 0, AppUtils.scaleSize(24), 0);
                itemRow.addView(itemText, itemParams);
                itemText.setGravity(Gravity.CENTER);
                itemText.setText(text);
                itemText.setSingleLine();
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                itemText.setTextColor(0xff333333);
                itemText.setTag(new View[]{separator});
            } else {
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AppUtils.scaleHeight(80));
                itemParams.gravity = Gravity.CENTER_VERTICAL;
                itemText = new TextView(getContext());
                itemText.setPadding(AppUtils.scaleSize(24), 0, AppUtils.scaleSize(24), 0);
                itemRow.addView(itemText, itemParams);
                itemText.setGravity(Gravity.CENTER);
                itemText.setText(text);
                itemText.setSingleLine();
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                itemText.setTextColor(0xff333333);
            }
            items.add(itemText);
            return itemText;
        }

        public void initLayout(Context context) {
            setBackgroundResource(R.drawable.framework_editbar_bg);

            LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, AppUtils.scaleSize(86));
            itemContainer = new FrameLayout(context);
            addView(itemContainer, rowParams);

            LayoutParams rowContentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rowContentParams.gravity = Gravity.CENTER;
            itemRow = new LinearLayout(context);
            itemContainer.addView(itemRow, rowContentParams);

            // Being clickable, the bar consumes touches on its background instead of passing them
            // to the editor beneath.
            setClickable(true);
        }

        /**
         * Removes both the item views and their separators, so the next addItem starts again
         * without a separator.
         */
        public void clearItems() {
            itemRow.removeAllViews();
            items.clear();
        }
    }
}
