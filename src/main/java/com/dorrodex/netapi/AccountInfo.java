package com.dorrodex.netapi;

/**
 * Account data from the server: filled by ApiClient from the "login" object of a
 * userLogin/appLogin reply, or from the data of a wxLoginApp/wxRegister reply. code holds
 * login.code (0 ok, 1003, 1004, 1013 ...), message holds login.msg.
 */
public class AccountInfo extends ApiResponse {
	public String token;
	public String username;
	public String nickname;
	public String headImgUrl;
	public String netResUrl;
	public String uid;
	public String mobile;
	public String email;
	public String accountType;
	public String shortPass;
	/** MQTT client id, broker URL and credentials (the last three from the decrypted mqsec). */
	public String mqClientId;
	public String mqUrl;
	public String mqUsername;
	public String mqPassword;
	public int autoSyncInterval;
	/** Server-side change count (login.modcount). */
	public int modCount;
	public int msgAmount;
	/** Account expiry, unix seconds. */
	public long expiresDate;
	public long createTime;
	public long modifyTime;

	public AccountInfo() {
		super();
	}
}
