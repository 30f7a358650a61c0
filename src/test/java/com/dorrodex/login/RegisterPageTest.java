/*
 * Drives the registration page opened from the login screen. A phone number asks the driver's
 * server for a code, and the code the server records is read back and typed with a password. The
 * outcome is checked either as the login result or as a toast. Every server and UI step is awaited
 * with AppDriver.until, since these finish after the taps that start them.
 */
package com.dorrodex.login;

import static org.junit.Assert.assertEquals;

import com.dorrodex.netapi.LoginResult;
import com.dorrodex.yunxiaoji.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterPageTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Types the same password into both password fields, so they always match, and then submits
     * the form.
     */
    private void fill(String phone, String code, String password) {
        app.type("验证码", code);
        app.type("请输入密码", password);
        app.type("请再次输入密码", password);
        app.click("立即注册");
    }

    @Test
    public void registerWithTheSentCodeThenLogsInAsTheNewUnpaidAccount() throws Exception {
        LoginPageTest.openLogin(app);
        app.click("新用户注册");
        AppDriver.settle();
        app.type("请填写邮箱或手机号", "13800000201");
        app.click("获取验证码");
        // The code exists only after the server has handled the request, so the test waits for it
        // before typing anything.
        AppDriver.until(() -> AppDriver.server().lastCode("13800000201") != null);
        fill("13800000201", AppDriver.server().lastCode("13800000201"), "abc12345");

        AppDriver.until(() -> app.find("账号已过期，请先续费") != null);
        assertEquals(1013, LoginResult.instance.accountInfo.code);
    }

    @Test
    public void aWrongCodeAndATooShortPasswordGiveTheirMessages() throws Exception {
        LoginPageTest.openLogin(app);
        app.click("新用户注册");
        AppDriver.settle();
        app.type("请填写邮箱或手机号", "13800000202");
        app.click("获取验证码");
        AppDriver.until(() -> AppDriver.server().lastCode("13800000202") != null);
        // Picks a code sure to differ from the sent one: if the server sent 000000 this types
        // 111111, otherwise it types 000000.
        fill("13800000202", "000000".equals(AppDriver.server().lastCode("13800000202")) ? "111111" : "000000", "abc12345");
        AppDriver.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // This time the code is correct but the password has four characters, so only the password
        // rule can fail; unlike the code error above, this message is asserted without a wait.
        fill("13800000202", AppDriver.server().lastCode("13800000202"), "abc1");
        assertEquals("请正确填写密码,长度为8-22,必须包含英文字母", ShadowToast.getTextOfLatestToast());
    }
}
