/*
 * Handles a registration result on the page's handler thread. It always hides the loading overlay
 * first, then either starts a login with the same account and already-encoded password or shows a
 * toast explaining the failure.
 */
package com.dorrodex.login;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.dorrodex.netapi.ApiResponse;

class RegisterCallback implements Runnable {

	final RegisterTask task;
	final ApiResponse response;
	
	@Override
	public void run() {
		task.page.loadingOverlay.setVisibility(View.GONE);
		
        if(response != null && response.code == 0) {
        	// 注册成功，执行登录
            task.page.performLogin(task.account, task.password, task.account.contains("@") ? "email" : "mobile");
        	return;
        }
        
        String text = "注册失败";
        int duration = Toast.LENGTH_SHORT;
        
        // A null response or code 1 gets the network-failure text; any other non-zero code shows
        // the server message when it is non-empty, else the generic text.
        if(response == null || response.code == 1) {
			text = "注册失败，请检查网络后重试";
        } else if(response.message != null && response.message.length() > 0)
			text = response.message;

        Toast toast = Toast.makeText(task.page.getContext(), text, duration);
        toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0); 
        toast.show();
	}
	
	RegisterCallback(RegisterTask task, ApiResponse response) {
		this.task = task;
		this.response = response;
	}
}
