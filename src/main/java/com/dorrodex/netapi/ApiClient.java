/*
 * Wraps each server endpoint in a static method that builds a list of name/value pairs, sends it
 * through requestWithFiles and returns an ApiResponse, or its AccountInfo or LoginResult subtype.
 * The returned code is 0 on success and 1 when the server could not be reached or answered in an
 * unexpected form. requestWithFiles adds the client and clientVer pairs, waits for HttpClient.send
 * to return the reply text, and copies code, msg and data from the JSON reply. Callers parse data
 * with JsonReader only when code is 0. userLogin and appLogin fill the shared object held in
 * LoginResult.instance, and appLogin also dispatches NETCONFIG_UPDATE on the EventBus.
 */
package com.dorrodex.netapi;

import android.util.Base64;
import android.util.Pair;

import com.dorrodex.utils.AesUtils;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HttpClient;
import com.dorrodex.utils.JsonReader;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.MainPage;

import java.util.ArrayList;

import org.json.JSONObject;

public class ApiClient {

	/**
	 * Exchanges the given code at wxLoginApp. On code 0 it reads token, uname, nickname and
	 * headimgurl from the data JSON; otherwise the AccountInfo carries only the failure code and
	 * message.
	 */
	public static AccountInfo wxLogin(String code){
		AccountInfo accountInfo = new AccountInfo();
		//提交数据
		String url = "http://api.example/wxLoginApp";
		String requestType = "POST";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("code",code));
		request(url, requestType, paramList, accountInfo);
		// Parsing is skipped on any nonzero code because data is only set when the reply had a
		// code field, so on failure it may still be null.
		if(accountInfo.code==0){
			//填充返回值
			JsonReader json = new JsonReader(accountInfo.data);
			accountInfo.token = json.getString("token");
			accountInfo.username = json.getString("uname");
			accountInfo.nickname = json.getString("nickname");
			accountInfo.headImgUrl = json.getString("headimgurl");
		}
		return accountInfo;
	}
	
	/**
	 * Sends the new short password with uid and token; nothing is parsed here, so the caller gets
	 * only code, message and raw data.
	 */
	public static ApiResponse modifyShortPassword(String uid,String token,String password) {
		//提交数据
		String url = "http://api.example/modifyShortPassword";
		String requestType = "POST";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("shortpass",password));
		ApiResponse response = new ApiResponse();
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Checks a username and password pair on the server; the outcome is only the generic code and
	 * message, with no account fields filled.
	 */
	public static ApiResponse userPasswordVerify(String username,String password) {
		//提交数据
		String url = "http://api.example/userPasswordVerify";
		String requestType = "POST";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uname",username));
		paramList.add(new Pair<String, String>("password",password));
		ApiResponse response = new ApiResponse();
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Looks up one order by its id; like the pay and vcode calls it uses GET, while the account
	 * calls use POST.
	 */
	public static ApiResponse queryOrder(String orderid){
		ApiResponse response = new ApiResponse();
		//提交数据
		String url = "http://api.example/queryOrder";
		String requestType = "GET";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("orderid",orderid));
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Asks the server about buying goodsid for this user; the reply's data string is returned
	 * unparsed for the caller to read.
	 */
	public static ApiResponse aliAppPay(String uid,String username,String goodsid){
		ApiResponse response = new ApiResponse();
		//提交数据
		String url = "http://api.example/aliAppPay";
		String requestType = "GET";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("username",username));
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("goodsid",goodsid));
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Sends the same three pairs as aliAppPay; only the endpoint differs.
	 */
	public static ApiResponse wxAppPay(String uid,String username,String goodsid){
		ApiResponse response = new ApiResponse();
		//提交数据
		String url = "http://api.example/wxAppPay";
		String requestType = "GET";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("username",username));
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("goodsid",goodsid));
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Asks the server to send a verification code to the given phone number; only code and message
	 * matter to callers.
	 */
	public static ApiResponse vcodeForMobile(String phone){
		ApiResponse response = new ApiResponse();
		//提交数据
		String url = "http://api.example/vcodeForMobile";
		String requestType = "GET";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("phone",phone));
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Same as vcodeForMobile but for an email account, sent under the name account.
	 */
	public static ApiResponse vcodeForEmail(String account){
		ApiResponse response = new ApiResponse();
		//提交数据
		String url = "http://api.example/vcodeForEmail";
		String requestType = "GET";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("account",account));
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Logs in with a name and password. The outer code reports whether the request and envelope
	 * succeeded, and a second login.code inside data reports the login outcome on accountInfo. On
	 * login code 0 the full account is filled from data.
	 */
	public static LoginResult userLogin(String username,String password,String accounttype,String pushRegId,String clientId) {
		//设备信息
		String deviceInfo = "";
		try {
			JSONObject deviceObject = new JSONObject();
			// The push registration id is written under both the id and pushRegId keys of the
			// device object.
			deviceObject.put("id", pushRegId);
			deviceObject.put("manufacturer", android.os.Build.MANUFACTURER);
			deviceObject.put("model", android.os.Build.MODEL);
			deviceObject.put("device", android.os.Build.DEVICE);
			deviceObject.put("os", "android");
			deviceObject.put("clientId", clientId);
			deviceObject.put("pushRegId", pushRegId);
			deviceInfo = deviceObject.toString();
		} catch (Exception e) {
			
		}
		
		//请求发起
		HttpClient client = new HttpClient();
		//提交数据
		String url = "http://api.example/userLogin";
		String requestType = "POST";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uname",username));
		paramList.add(new Pair<String, String>("password",password));
		paramList.add(new Pair<String, String>("acctype",accounttype));
		paramList.add(new Pair<String, String>("deviceInfo",deviceInfo));
		paramList.add(new Pair<String, String>("clientId",clientId));
		// Uses the existing object in LoginResult.instance rather than a new one. userLogin and
		// appLogin therefore write into the same object, and any field this call does not set
		// keeps its value from an earlier call.
		LoginResult response = LoginResult.instance;
		request(url, requestType, paramList, response);
		//填充返回值
		JsonReader json;
		// Only a reply with outer code 0 has data to parse. login.code is then copied onto
		// accountInfo, so callers must check both codes.
		if(response.code==0){
			AccountInfo userInfo = response.accountInfo;
			json = new JsonReader(response.data);
			response.accountInfo.code = json.getInt("login.code");
			if(response.accountInfo.code==0){
				userInfo.netResUrl = json.getString("login.netResUrl");
				userInfo.autoSyncInterval = json.getInt("login.autoSyncInterval");
				userInfo.message = json.getString("login.msg");
				userInfo.uid = json.getString("login.uid");
				userInfo.username = json.getString("login.uname");
				userInfo.nickname = json.getString("login.nickname");
				userInfo.mobile = json.getString("login.mobile");
				userInfo.email = json.getString("login.email");
				userInfo.token = json.getString("login.token");
				userInfo.accountType = json.getString("login.acctype");
				userInfo.expiresDate = json.getLong("login.expires");
				userInfo.createTime = json.getLong("login.createtime");
				userInfo.modifyTime = json.getLong("login.modifytime");
				userInfo.modCount = json.getInt("login.modcount");
				userInfo.msgAmount = json.getInt("login.msgamount");
				userInfo.shortPass = json.getString("login.shortpass");
				userInfo.mqClientId = json.getString("login.mqcid");
				// mqsec is Base64 text of an AES-encrypted JSON object. After decoding and
				// decrypting it with the fixed key bytes, its url, un and pw fields become the MQ
				// settings. When mqsec is null those three fields keep their earlier values.
				String mqsec = json.getString("login.mqsec");
				if(mqsec!=null){
					byte[] arr1 = Base64.decode(mqsec, Base64.DEFAULT);
					byte[] arr2 = AesUtils.decrypt(arr1, "AES_KEY_16_BYTES".getBytes());
					String mqinfo = new String(arr2);
					JsonReader jsonReader = new JsonReader(mqinfo);
					userInfo.mqUrl = jsonReader.getString("url");
					userInfo.mqUsername = jsonReader.getString("un");
					userInfo.mqPassword = jsonReader.getString("pw");
				}
			}else if(userInfo.code==1013){
				userInfo.uid = json.getString("login.uid");
			}
		}
		return response;
	}
	
	/**
	 * Logs in again with a saved uid and token instead of a password. Unlike userLogin, it fills
	 * the full account for login code 1013 as well as 0, and it reads the top-level update and
	 * config sections. It also dispatches NETCONFIG_UPDATE whenever the outer code is 0.
	 */
	public static LoginResult appLogin(String uid,String token,String pushRegId,String clientId) {
		//设备信息
		String deviceInfo = "";
		try {
			JSONObject deviceObject = new JSONObject();
			deviceObject.put("id", pushRegId);
			deviceObject.put("manufacturer", android.os.Build.MANUFACTURER);
			deviceObject.put("model", android.os.Build.MODEL);
			deviceObject.put("device", android.os.Build.DEVICE);
			deviceObject.put("os", "android");
			deviceObject.put("clientId", clientId);
			deviceObject.put("pushRegId", pushRegId);
			deviceInfo = deviceObject.toString();
		} catch (Exception e) {
		}
		//请求发起
		//提交数据
		String url = "http://api.example/appLogin";
		String requestType = "POST";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("deviceInfo",deviceInfo));
		paramList.add(new Pair<String, String>("clientId",clientId));
		LoginResult response = LoginResult.instance;
		request(url, requestType, paramList, response);
		//填充返回值
		JsonReader json;
		if(response.code==0){
			AccountInfo userInfo = response.accountInfo;
			json = new JsonReader(response.data);
			response.accountInfo.code = json.getInt("login.code");
			// Here 1013 is handled like success and gets every field, whereas userLogin copies
			// only uid for 1013.
			if(userInfo.code==0 || userInfo.code==1013){
				userInfo.netResUrl = json.getString("login.netResUrl");
				userInfo.autoSyncInterval = json.getInt("login.autoSyncInterval");
				userInfo.message = json.getString("login.msg");
				userInfo.uid = json.getString("login.uid");
				userInfo.username = json.getString("login.uname");
				userInfo.nickname = json.getString("login.nickname");
				userInfo.mobile = json.getString("login.mobile");
				userInfo.email = json.getString("login.email");
				userInfo.token = json.getString("login.token");
				userInfo.accountType = json.getString("login.acctype");
				userInfo.expiresDate = json.getLong("login.expires");
				userInfo.createTime = json.getLong("login.createtime");
				userInfo.modifyTime = json.getLong("login.modifytime");
				userInfo.modCount = json.getInt("login.modcount");
				userInfo.msgAmount = json.getInt("login.msgamount");
				userInfo.shortPass = json.getString("login.shortpass");

				userInfo.mqClientId = json.getString("login.mqcid");
				String mqsec = json.getString("login.mqsec");
				if(mqsec!=null){
					byte[] arr1 = Base64.decode(mqsec, Base64.DEFAULT);
					byte[] arr2 = AesUtils.decrypt(arr1, "AES_KEY_16_BYTES".getBytes());
					String mqinfo = new String(arr2);
					JsonReader jsonReader = new JsonReader(mqinfo);
					userInfo.mqUrl = jsonReader.getString("url");
					userInfo.mqUsername = jsonReader.getString("un");
					userInfo.mqPassword = jsonReader.getString("pw");
				}
			}
			// update is read from the top level of data, not under login. When it is present, ver,
			// url, msg and type fill the upgrade fields; when it is absent, those fields keep
			// whatever the shared instance already held.
			JsonReader update = json.getObject("update");
			if(update!=null){
				response.version = update.getString("ver");
				response.updateUrl = update.getString("url");
				response.updateMsg = update.getString("msg");
				response.updateType = update.getInt("type");
			}
			// showVipImport is true only when config.showVIPImport equals 1; any other value, for
			// example 0 or 2, gives false.
			response.showVipImport = (json.getInt("config.showVIPImport")==1);
			response.configMessage = json.getString("config.message");

			// Dispatched after all fields are set, so listeners reading this object see the new
			// values. It fires even when login.code reported an error.
			EventBus.dispatch(EventType.NETCONFIG_UPDATE);
		}
		return response;
	}
	
	/**
	 * Ends the session on the server; the devid argument is sent under the name devId.
	 */
	public static ApiResponse appLogout(String uid,String token,String devid,String clientId){
		//提交数据
		String url = "http://api.example/appLogout";
		String requestType = "POST";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("devId",devid));
		paramList.add(new Pair<String, String>("clientId",clientId));
		ApiResponse response = new ApiResponse();
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Does nothing unless ConfigStore reports an account. Otherwise it sends appLogout on a new
	 * thread, so the caller does not wait on the network, and the result is discarded.
	 */
	public static void logoutInBackground(){
		if(com.dorrodex.yunxiaoji.ConfigStore.getInstance().hasAccount()){
			// Values are captured into finals before the thread starts, so later changes to
			// ConfigStore, such as clearing the account, do not alter what this logout request
			// sends.
			final String uid = com.dorrodex.yunxiaoji.ConfigStore.getInstance().uid;
			final String token = com.dorrodex.yunxiaoji.ConfigStore.getInstance().token;
			final String devid = com.dorrodex.yunxiaoji.ConfigStore.getInstance().lastError;
			final String clientId = com.dorrodex.yunxiaoji.ConfigStore.getInstance().clientId;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					appLogout(uid, token ,devid ,clientId);
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Creates an account of the given acctype, authorised by vcode; the account type string is
	 * passed through unchanged.
	 */
	public static ApiResponse userRegister(String username,String password,String accountype,String vcode){
		//请求发起
		ApiResponse response = new ApiResponse();
		//提交数据
		String url = "http://api.example/userRegister";
		String requestType = "POST";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uname",username));
		paramList.add(new Pair<String, String>("password",password));
		paramList.add(new Pair<String, String>("acctype",accountype));
		paramList.add(new Pair<String, String>("vcode",vcode));
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Sets a new password authorised by vcode rather than the old password; the pairs match
	 * userRegister and only the endpoint differs.
	 */
	public static ApiResponse modifyPassword(String username,String password,String accountType,String vcode) {
		//请求发起
		ApiResponse response = new ApiResponse();
		//提交数据
		String url = "http://api.example/modifyPassword";
		String requestType = "POST";
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uname",username));
		paramList.add(new Pair<String, String>("password",password));
		paramList.add(new Pair<String, String>("acctype",accountType));
		paramList.add(new Pair<String, String>("vcode",vcode));
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Mirrors wxLogin but sends the code under the name ticket and posts to wxRegister. On code 0
	 * the same four fields are read from data.
	 */
	public static AccountInfo wxRegister(String code){
		AccountInfo accountInfo = new AccountInfo();
		//提交数据
		String url = "http://api.example/wxRegister";
		String requestType = "POST";
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("ticket",code));
		request(url, requestType, paramList, accountInfo);
		if(accountInfo.code==0){
			//填充返回值
			JsonReader json = new JsonReader(accountInfo.data);
			accountInfo.token = json.getString("token");
			accountInfo.username = json.getString("uname");
			accountInfo.nickname = json.getString("nickname");
			accountInfo.headImgUrl = json.getString("headimgurl");
		}
		return accountInfo;
	}
	
	/**
	 * A null password selects bindAccountNoPassword and leaves the password pair out. Any non-null
	 * password, including an empty one, goes to bindAccount with the pair appended after vcode.
	 * The LoginResult is a fresh object, and only its base code, message and data are filled.
	 */
	public static ApiResponse bindAccount(String uid,String token,String username,String password,String accounttype,String vcode) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("uname",username));
		paramList.add(new Pair<String, String>("acctype",accounttype));
		paramList.add(new Pair<String, String>("vcode",vcode));
		LoginResult response = new LoginResult();
		if(password==null){
			String url = "http://api.example/bindAccountNoPassword";
			String requestType = "POST";
			request(url, requestType, paramList, response);
		}else{
			paramList.add(new Pair<String, String>("password",password));
			String url = "http://api.example/bindAccount";
			String requestType = "POST";
			request(url, requestType, paramList, response);
		}
		return response;
	}

	/**
	 * Sends the sharekey together with the user's uid and token to join the matching team.
	 */
	public static ApiResponse teamNotesJoin(String uid,String token,String sharekey) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("sharekey",sharekey));
		ApiResponse response = new ApiResponse();
		String url = "http://api.example/teamNotesJoin";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * The list starts empty, so the request carries only the client and clientVer pairs that
	 * requestWithFiles appends.
	 */
	public static ApiResponse vipImportTicket(){
		//提交数据
		String url = "http://api.example/vipImportTicket";
		String requestType = "GET";
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		ApiResponse response = new ApiResponse();
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Uploads one local file as a multipart field named file, alongside the uid and token pairs;
	 * the reply is handled like any other call.
	 */
	public static ApiResponse userUpload(String uid,String token,String file,String type){
		//文件列表
		ArrayList<HttpClient.FileParam> fileList = new ArrayList<HttpClient.FileParam>();
		HttpClient.FileParam fileParam = new HttpClient.FileParam();
		// The type argument is stored as fileName, so the name sent for the file is whatever the
		// caller passes as type.
		fileParam.fileName = type;
		fileParam.filePath = file;
		fileParam.fieldName = "file";
		fileList.add(fileParam);
		//返回结果
		ApiResponse response = new ApiResponse();
		//提交数据
		String url = "http://api.example/userUpload";
		String requestType = "POST";
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		requestWithFiles(url, requestType, paramList, fileList, response);
		return response;
	}

	/**
	 * Fetches this user's history; the caller parses the raw data string itself.
	 */
	public static ApiResponse getHistory(String uid,String token) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));

		ApiResponse response = new ApiResponse();
		String url = "http://api.example/getHistory";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Creates a team from the notes value; any team id the server returns stays inside the
	 * unparsed data.
	 */
	public static ApiResponse teamNotesCreate(String uid,String token,String notes) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("notes",notes));

		ApiResponse response = new ApiResponse();
		String url = "http://api.example/teamNotesCreate";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}

	/**
	 * Fetches the history of one team identified by teamid.
	 */
	public static ApiResponse teamNotesHistory(String uid,String token,String teamid) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("teamid",teamid));

		ApiResponse response = new ApiResponse();
		String url = "http://api.example/teamNotesHistory";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Submits an unregister request for the account identified by uid and token.
	 */
	public static ApiResponse unregSubmit(String uid,String token) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));

		ApiResponse response = new ApiResponse();
		String url = "http://api.example/unregSubmit";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Asks the server for a new share key for teamid; the new key, if any, is in the unparsed
	 * data.
	 */
	public static ApiResponse teamNotesRefreshKey(String uid,String token,String teamid) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("teamid",teamid));
		ApiResponse response = new ApiResponse();
		String url = "http://api.example/teamNotesRefrshKey";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Deletes the team identified by teamid for this user.
	 */
	public static ApiResponse teamNotesDelete(String uid,String token,String teamid) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("teamid",teamid));
		ApiResponse response = new ApiResponse();
		String url = "http://api.example/teamNotesDelete";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Removes member from teamid; the endpoint path is teamNotesMemberDelete although the method
	 * is named teamNotesRemoveMember.
	 */
	public static ApiResponse teamNotesRemoveMember(String uid,String token,String teamid,String member) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("teamid",teamid));
		paramList.add(new Pair<String, String>("member",member));
		ApiResponse response = new ApiResponse();
		String url = "http://api.example/teamNotesMemberDelete";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Leaves the team identified by teamid.
	 */
	public static ApiResponse teamNotesQuit(String uid,String token,String teamid) {
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("teamid",teamid));
		ApiResponse response = new ApiResponse();
		String url = "http://api.example/teamNotesQuit";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Sends uid, token, uname and acctype to updateToken; any new token is left in the unparsed
	 * data for the caller.
	 */
	public static ApiResponse updateToken(String uname,String acctype,String uid,String token){
		//提交数据
		ArrayList<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();
		paramList.add(new Pair<String, String>("uid",uid));
		paramList.add(new Pair<String, String>("token",token));
		paramList.add(new Pair<String, String>("uname",uname));
		paramList.add(new Pair<String, String>("acctype",acctype));
		ApiResponse response = new ApiResponse();
		String url = "http://api.example/updateToken";
		String requestType = "POST";
		request(url, requestType, paramList, response);
		return response;
	}
	
	/**
	 * Shorthand for requests without files; it passes a null file list to requestWithFiles.
	 */
	public static void request(String url,String requestType,ArrayList<Pair<String, String>> arrayList,ApiResponse response){
		requestWithFiles(url, requestType, arrayList, null, response);
	}
	
	/**
	 * Fills response in place and returns nothing. A null reply, a reply without a code field, or
	 * any parse error each give code 1 with the same network-failure message; otherwise code, msg
	 * and data come from the reply.
	 */
	public static void requestWithFiles(String url,String requestType,ArrayList<Pair<String, String>> arrayList,ArrayList<HttpClient.FileParam> fileParms,ApiResponse response){
		//必要参数
		arrayList.add(new Pair<String, String>("client","android"));
		arrayList.add(new Pair<String, String>("clientVer", AppUtils.getVersionName(MainPage.getInstance().getContext())));
		//请求发起
		HttpClient client = new HttpClient();
		// A null result from send is treated below the same way as an unreachable server.
		String des = client.send(url, requestType, arrayList,fileParms, null,true,null);
		//检验返回结果
		if(des!=null){
			try {
				JSONObject json = new JSONObject(des);
				if(json.has("code")){
					// Example: the reply {"code":0,"msg":"ok"} with no data sets code to 0, but
					// getString("data") then throws and the catch resets code to 1. All three keys
					// must be present for the server's code to survive.
					response.code = json.getInt("code");
					response.message = json.getString("msg");
					response.data = json.getString("data");
				}else{
					// A reply that is valid JSON but has no code field is reported as a network
					// failure.
					response.code = 1;
					response.message = "访问服务器失败，请检查网络后重试！";
				}
			} catch (Exception e) {
				// Covers bodies that are not JSON and missing or mistyped keys; any code already
				// written above is overwritten here.
				response.code = 1;
				response.message = "访问服务器失败，请检查网络后重试！";
			}
		}else{
			response.code = 1;
			response.message = "访问服务器失败，请检查网络后重试！";
		}
	}
}
