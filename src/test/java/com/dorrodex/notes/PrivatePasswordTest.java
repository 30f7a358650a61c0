/*
 * Sets a four-digit privacy password on a note synced from the server, then resets it by way of
 * the login password. The note with id 701 is placed on the server through TestAccounts.call
 * before login, so the sync has something to bring down. The stored encoded password and the
 * note's flag are checked along the way, and at the end the note opens with the new password.
 */
package com.dorrodex.notes;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.dorrodex.login.LoginPageTest;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.TestAccounts;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivatePasswordTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Taps each digit by its shown text, so "1234" gives four taps.
     */
    private void keys(String digits) {
        for (char c : digits.toCharArray()) {
            app.click(String.valueOf(c));
        }
    }

    private void makePrivate() {
        app.click("更多");
        app.click("设为私密");
    }

    @Test
    public void setThePasswordLockANoteAndResetItAfterVerifyingTheLogInPassword() throws Exception {
        JSONObject account = TestAccounts.paid("13800000701", "abc12345");
        TestAccounts.call("sync", "uid", account.getString("uid"), "token", account.getString("token"),
                "notes", "[{\"id\":701,\"type\":1,\"text\":\"私密的便签\",\"updatedTime\":100}]");
        LoginPageTest.openLogin(app);
        LoginPageTest.login(app, "13800000701", "abc12345");
        AppDriver.until(() -> app.find("从云端同步") != null);
        app.click("从云端同步");
        AppDriver.until(() -> app.find("私密的便签") != null);
        View row = app.find("私密的便签");
        // Climbs from the text to its nearest clickable ancestor, which is the row that opens the
        // note.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }

        // no password yet: the app asks for one first
        makePrivate();
        app.click("确定");
        AppDriver.settle();
        keys("1234");
        app.click("保存");
        // The config keeps only the encoded form, so the wait compares it against encodePassword.
        AppDriver.until(() -> AppUtils.encodePassword("1234").equals(ConfigStore.getInstance().shortPass));
        AppDriver.settle();
        // With a password now set, the same menu step marks the note as private; notifyPending is
        // what the test checks.
        makePrivate();
        assertTrue(NoteManager.findNoteById(701).notifyPending);

        // forgotten: the log-in password lets it be set anew, a wrong one does not
        row.performClick();
        // Opening the private note leads to its password prompt, which holds the
        // forgotten-password link.
        app.click("忘记密码？");
        AppDriver.settle();
        EditText password = AppDriver.field(MainPage.getInstance().getTopPage(), "passwordEdit");
        password.setText("wrong999");
        app.click("验证");
        AppDriver.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        password.setText("abc12345");
        app.click("验证");
        AppDriver.until(() -> app.find("重设密码") != null);
        app.click("重设密码");
        AppDriver.settle();
        keys("5678");
        app.click("保存");
        AppDriver.until(() -> AppUtils.encodePassword("5678").equals(ConfigStore.getInstance().shortPass));
        AppDriver.settle();
        AppDriver.settle();

        // Reopening the note asks for its password, and the new one must lead straight to the
        // editor.
        row.performClick();
        keys("5678");
        AppDriver.settle();
        assertTrue(MainPage.getInstance().getTopPage() instanceof NotesEditPage);
    }
}
