/*
 * Sends one password reset on a worker thread and posts ResetResultTask to the page's handler, so
 * the outcome is handled on that handler's thread. It holds the already-encoded password.
 */
package com.dorrodex.login;

import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;

class ResetPasswordTask implements Runnable {
    final ResetPasswordPage resetPasswordPage;
    final String account;
    final String password;
    final String code;

    ResetPasswordTask(ResetPasswordPage resetPasswordPage, String account, String password, String code) {
        this.resetPasswordPage = resetPasswordPage;
        this.account = account;
        this.password = password;
        this.code = code;
    }

    @Override
    public void run() {
        // An account containing "@" is sent as type "email" and anything else as "mobile". This is
        // the same split requestCode uses.
        ApiResponse result = ApiClient.modifyPassword(account, password, account.contains("@") ? "email" : "mobile", code);
        resetPasswordPage.handler.post(new ResetResultTask(this, result));
    }
}
