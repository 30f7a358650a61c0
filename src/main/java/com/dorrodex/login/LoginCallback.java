/*
 * Runs on the page's handler once a login request returns. It hides the loading overlay, then
 * passes the result and the submitted credentials to MainPage.
 */
package com.dorrodex.login;

import android.view.View;

import com.dorrodex.netapi.LoginResult;
import com.dorrodex.yunxiaoji.MainPage;

class LoginCallback implements Runnable {

	final LoginTask task;
	final LoginResult result;
	
	@Override
	public void run() {
		task.page.loadingOverlay.setVisibility(View.GONE);
		MainPage.getInstance().handleLoginResult(result, task.account, task.password);
	}
	
	LoginCallback(LoginTask task, LoginResult result) {
		this.task = task;
		this.result = result;
	}
}
