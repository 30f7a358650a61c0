/*
 * Applies the outcome of a password reset on the page's handler thread. It first dismisses and
 * clears the page's progress dialog, then shows exactly one toast. On code 0 it saves the account,
 * the encoded password and the token from response.data to ConfigStore, then removes the page
 * through MainPage.dismissOverlay. Other codes show the server's message or a default failure
 * text.
 */
package com.dorrodex.login;

import android.widget.Toast;

import com.dorrodex.ctrls.ToastView;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;

class ResetResultTask implements Runnable {


    final ResetPasswordTask resetPasswordTask;
    final ApiResponse response;

    ResetResultTask(ResetPasswordTask resetPasswordTask, ApiResponse result) {
        this.resetPasswordTask = resetPasswordTask;
        this.response = result;
    }

    @Override
    public void run() {
        if (resetPasswordTask.resetPasswordPage.progressDialog != null) {
            resetPasswordTask.resetPasswordPage.progressDialog.dismiss();
            resetPasswordTask.resetPasswordPage.progressDialog = null;
        }
        // Code 1 falls into the same branch as a null response, so it gets the network-failure
        // toast instead of any server message.
        if (response != null && response.code != 1) {
            String message = "重置密码失败";
            if (response.code == 0) {
                ConfigStore configStore = ConfigStore.getInstance();
                configStore.username = resetPasswordTask.account;
                configStore.password = resetPasswordTask.password;
                configStore.token = response.data;
                configStore.save();
                // Credentials are saved before the overlay is dismissed. The toast below still
                // uses the page's context after the dismissal.
                MainPage.getInstance().dismissOverlay(resetPasswordTask.resetPasswordPage);
               
                message = "重置密码成功";
            } else {
                if (response.message != null && response.message.length() > 0) {
                    message = response.message;
                }
            }
            ToastView tip = ToastView.makeText(resetPasswordTask.resetPasswordPage.getContext(), message, Toast.LENGTH_SHORT);
            tip.setGravity(128, 0, 0);
            tip.show();

        } else {
            ToastView tip = ToastView.makeText(resetPasswordTask.resetPasswordPage.getContext(), "密码修改失败，请检查网络后重试", Toast.LENGTH_SHORT);
            tip.setGravity(128, 0, 0);
            tip.show();
        }

    }
}
