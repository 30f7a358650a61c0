/*
 * Sends the registration request on the thread started by RegisterPage.register, labelling the
 * account email when it contains @ and mobile otherwise, then posts a RegisterCallback to the
 * page's handler.
 */
package com.dorrodex.login;

import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;

class RegisterTask implements Runnable {

	final RegisterPage page;
	final String account;
	final String password;
	final String code;
	
	@Override
	public void run() {
		final ApiResponse response = ApiClient.userRegister(account, password, account.contains("@") ? "email" : "mobile", code); //注册
        
        // 处理注册结果
        page.handler.post(new RegisterCallback(this, response));
	}
	
	RegisterTask(RegisterPage page, String account, String password, String code) {
		this.page = page;
		this.account = account;
		this.password = password;
		this.code = code;
	}
}
