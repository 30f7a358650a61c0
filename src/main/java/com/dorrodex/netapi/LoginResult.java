package com.dorrodex.netapi;

/**
 * Result of userLogin/appLogin. The envelope code/message/data are inherited; the account
 * part is in accountInfo, and appLogin also fills the update and config values. ApiClient
 * refills the shared instance on every login, so it always holds the last result.
 */
public class LoginResult extends ApiResponse {
	public static LoginResult instance = new LoginResult();

	public AccountInfo accountInfo = new AccountInfo();
	/** update.ver, update.url, update.msg, update.type (0 none, 1 optional, 2 forced). */
	public String version;
	public String updateUrl;
	public String updateMsg;
	public int updateType;
	/** config.showVIPImport == 1: show the account-migration link. */
	public boolean showVipImport;
	/** config.message: a notice to show the user. */
	public String configMessage;

	public LoginResult() {
		super();
	}
}
