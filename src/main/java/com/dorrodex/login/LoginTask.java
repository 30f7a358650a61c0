/*
 * Performs the login request on the thread started by RegisterPage.performLogin, using the stored
 * lastError and clientId from ConfigStore. It then posts a LoginCallback carrying the result to
 * the page's handler, so the outcome is handled on the page's thread.
 */
package com.dorrodex.login;

import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.LoginResult;
import com.dorrodex.yunxiaoji.ConfigStore;

class LoginTask implements Runnable {

	final RegisterPage page;
	final String account;
	final String password;
	final String accountType;
	
	@Override
	public void run() {
        final LoginResult loginResult = ApiClient.userLogin(account, password, accountType, ConfigStore.getInstance().lastError, ConfigStore.getInstance().clientId);
        page.handler.post(new LoginCallback(this, loginResult));
	}
	
	LoginTask(RegisterPage page, String account, String password, String accountType) {
		this.page = page;
		this.account = account;
		this.password = password;
		this.accountType = accountType;
	}
}
