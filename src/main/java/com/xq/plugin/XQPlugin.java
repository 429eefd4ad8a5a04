/*
 * Bridges JavaScript calls from a Cordova web view to native Android features: WeChat sharing,
 * login and payment, Alipay payment, clipboard copy, saving an image to the gallery, and reading
 * the app version. execute reads the first argument as a JSON config and sends it to one handler
 * per action name. Slow work (payment, bitmap loading, downloads) runs on Cordova's thread pool,
 * and replies go back on the UI thread through js_return, which always calls success with a JSON
 * string holding info, status and data. WX_APP_ID must be set through Wx_init before the WeChat
 * actions do anything.
 */
package com.xq.plugin;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XQPlugin extends CordovaPlugin {


	private String TAG = "=======XQPlugin======";

	// 开放出去的静态变量，用于社会化分享时回调使用

	public static CallbackContext  currentCallbackContext ;
	/**
	 * Both static fields are overwritten on every execute call, so permission results are reported
	 * to whichever JavaScript call came last, not to the call that asked for the permission.
	 */
	public static CordovaWebView currentWebview;
	// 微信开发者ID
	public static String WX_APP_ID = "";

	/**
	 * Rebuilt and re-registered on each wx_share, wx_auth and wx_pay call. The background share
	 * task reads this field when it runs, so a later WeChat call can replace it first.
	 */
	private IWXAPI wx_api;

	/**
	 * Runs once before any execute call; a missing XQServer preference leaves Http.server as an
	 * empty string.
	 */
	@Override
	protected void pluginInitialize() {
		// 服务器地址：plugin.xml 的 SERVER_URL 安装变量写入 config.xml 的 XQServer
		Http.server = preferences.getString("XQServer", "");
	}

	/**
	 * An unknown action returns false, so Cordova reports an invalid action. A JSON error returns
	 * true after sending "JSON Exception". The three storage-gated actions only request the
	 * permission when it is missing and do not run; the caller must retry after
	 * Permission_callback arrives.
	 */
	@Override
	public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

		Log.d(TAG, "action:" + action);
		// Stored so onRequestPermissionResult, which gets no callback of its own, can answer the
		// latest call.
		currentCallbackContext = callbackContext;
		currentWebview = this.webView;

		try {
			// Throws when args is empty or its first entry is not an object; every action,
			// including Permission, needs an object here.
			JSONObject cfg = args.getJSONObject(0);

			switch ( action ) {
				case "Echo":
					echo(cfg, callbackContext);
					break;
				case "Wx_init":
					wx_init(cfg, callbackContext);
					break;
				case "Alipay":
					alipay(cfg, callbackContext);
					break;
				case "Permission":
					request_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					break;
				case "Wx_share":
					if(this.has_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false  ) {
						request_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}else{
						wx_share(cfg, callbackContext);
					}
					break;
				case "Wx_multimage":
					if(this.has_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false  ) {
						request_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}else{
						wx_multimage(cfg, callbackContext);
					}
					break;
				case "Copy":
					copy(cfg, callbackContext);
					break;
				case "Save_image":
					if(this.has_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false  ) {
						request_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}else{
						save_image(cfg, callbackContext);
					}
					break;
				case "Version":
					version(cfg, callbackContext);
					break;
				case "Wx_auth":
					wx_auth(cfg, callbackContext);
					break;
				case "Wx_pay":
					wx_pay(cfg, callbackContext);
					break;

				default:
					return false;
			}
		} catch (JSONException e) {
			callbackContext.error("JSON Exception");
		}
	    // True means only that the action was accepted; most handlers answer later from another
	    // thread.
	    return true;
	}

	/**
	 * Sends a fixed GET with test=1 to a path relative to Http.server; no result is reported
	 * through callbackContext here.
	 */
	public void echo(JSONObject cfg, CallbackContext callbackContext) {

		Http http = new Http();
		HashMap<String, String> params = new HashMap<>();
		params.put("test", "1");
		http.getAsync("Api/Ad/clide",params);

    }

	/**
	 * A config without "wxid" keeps the previous value. The field is static, so it outlives this
	 * plugin instance.
	 */
	public void wx_init(JSONObject cfg,CallbackContext callbackContext) throws JSONException{
		if (cfg.has("wxid")) {
			WX_APP_ID = cfg.getString("wxid");
		}
	}

	// 获取系统级权限
	public void request_permission(String permission){
		// Request code 0 is shared by all requests; the answer comes back in
		// onRequestPermissionResult.
		if(has_permission(permission) == false) {
			cordova.requestPermission(this, 0, permission);
		}
	}

	// 判断是否获取某权限
	public boolean has_permission(String permission){

		// Below API 23 permissions are granted at install time, so no runtime check is needed.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			return cordova.hasPermission(permission);
		}else{
			return true;
		}
	}

	/**
	 * Sends one Permission_callback per entry in grantResults: status 10001 with a failure message
	 * for a denied entry, 10000 otherwise. A single requested permission gives one reply.
	 */
	@Override
	public void onRequestPermissionResult(int requestCode, final String[] permissions, int[] grantResults) throws JSONException
	{
		for(int grantResult : grantResults)
		{
			if(grantResult == PackageManager.PERMISSION_DENIED)
			{
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							js_return(getCurrentCallbackContext(), "Permission_callback", "","获取权限失败", "10001");

						} catch (JSONException e) {
							Log.e(TAG, e.toString());
						}
					}
				});
			}else{
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							js_return(getCurrentCallbackContext(), "Permission_callback", "","", "10000");
						} catch (JSONException e) {
							Log.e(TAG, e.toString());
						}
					}
				});

			}
		}
	}

	/**
	 * payV2 blocks until the payment UI finishes, so it runs on the thread pool; true asks the SDK
	 * to show its loading indicator.
	 */
	private void alipay(final JSONObject cfg,final CallbackContext callbackContext) {

		final String payInfo = cfg.optString("payinfo");
		cordova.getThreadPool().execute(new Runnable() {
			@Override
				public void run() {
					PayTask alipay = new PayTask(cordova.getActivity());
					Map<String, String> result = alipay.payV2(payInfo, true);
					Log.i(TAG, result.toString());

					String ali_resultStatus = "";

					// 获取到的支付结果信息
					for (String key : result.keySet()) {
						if (TextUtils.equals(key, "resultStatus")) {
							ali_resultStatus = result.get(key);
						}
						if (TextUtils.equals(key, "memo")) {
							String ali_memo = result.get(key);
							Log.d(TAG, ali_memo);
						}
					}	

					// 支付返回
					if (TextUtils.equals(ali_resultStatus, "9000")) {
						cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									js_return(callbackContext, "Alipay_callback", "", "", "10000");
								} catch (JSONException e) {
									Log.e(TAG, e.toString());
								}
							}
						});
					} else {
						cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									js_return(callbackContext, "Alipay_callback", "", "未支付", "10001");
								} catch (JSONException e) {
									Log.e(TAG, e.toString());
								}
							}
						});
					}
			}
		});
	}

	/**
	 * With no WX_APP_ID this returns without answering the JavaScript callback at all.
	 */
	private void wx_share(JSONObject cfg,CallbackContext callbackContext)throws JSONException{

		// 如果没有获取到WX_APP_ID
		if (TextUtils.isEmpty(WX_APP_ID)){
			Log.d(TAG, "no WX_APP_ID");
			return;
		}

		wx_api = WXAPIFactory.createWXAPI(cordova.getActivity(), WX_APP_ID, true);
		wx_api.registerApp(WX_APP_ID);

		// 检测是否有安装微信
		if (!wx_api.isWXAppInstalled()) {
			callbackContext.error("未安装微信");
			return;
		}

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Current milliseconds serve as the request's transaction id, e.g. "1700000000000".
		req.transaction = String.valueOf(System.currentTimeMillis());

		// 1: Friends circle 0: conversation
		if (cfg.has("scene")) {
			switch (cfg.getString("scene")) {
				case "1": 	// Friends circle
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					break;
				case "0": 	// Conversation
					req.scene = SendMessageToWX.Req.WXSceneSession;
					break;
				default: 	// Default
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					break;
			}
		}

		// text, image, webpageUrl
		if (cfg.has("type")) {

			// The message is built off the main thread because the Util bitmap loading runs here;
			// without "type" nothing is sent.
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						switch (cfg.getString("type")) {
							case "text":
								WXMediaMessage textMsg = new WXMediaMessage(new WXTextObject(cfg.getString("text")));
								textMsg.description = cfg.getString("text");
								req.message = textMsg;
								break;
							case "image":
								String image_url = cfg.optString("image_url");
								
								final Bitmap image = Util.getBitmap(cordova.getContext(), image_url, 0);
								final WXImageObject wximage = new WXImageObject(image);

								// The thumbnail is scaled from image, so it must be made before
								// image.recycle() below.
								final Bitmap thumbImage = Util.scaleBitmap(image, 300);

								final WXMediaMessage msg = new WXMediaMessage();
								msg.mediaObject = wximage;
								msg.setThumbImage(thumbImage);

								// 释放内存
								image.recycle();

								req.message = msg;
								break;

							case "webpageUrl":
								String image_url2 = cfg.optString("image_url");
								String link = cfg.optString("link");
								String title = cfg.getString("title");
								String description = cfg.getString("description");

								final WXWebpageObject webpage = new WXWebpageObject();
								webpage.webpageUrl = link;

								final WXMediaMessage msg2 = new WXMediaMessage(webpage);
								msg2.title = title;
								msg2.description = description;
								final Bitmap imageBitmap2 = Util.getBitmap(cordova.getContext(), image_url2, 320);
								// The thumbnail is set before imageBitmap2 is recycled, since
								// setThumbImage reads the bitmap.
								msg2.setThumbImage(imageBitmap2);

								// 释放内存
								imageBitmap2.recycle();

								req.message = msg2;
								break;

							default:
								break;
						}
					} catch (JSONException e) {
						Log.e(TAG, "Failed to build sharing message.", e);
					}

					// A true result only logs; success or cancel after the user acts is not
					// reported from this method.
					if (wx_api.sendReq(req)) {
						Log.i(TAG, "Message has been sent successfully.");
					} else {
						Log.i(TAG, "Message has been sent unsuccessfully.");
						callbackContext.error("分享取消");
					}
				}
			});
		}
	}


	/**
	 * getPackageInfo throws when the WeChat package is not installed; the method then returns
	 * without any callback.
	 */
	private void wx_multimage(JSONObject cfg,CallbackContext callbackContext)throws JSONException{

		try {
			cordova.getActivity().getPackageManager().getPackageInfo("com.tencent.mm", 0);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		String description = cfg.getString("description");
		String image_list = cfg.getString("image_list");

		// Trailing empty strings are dropped, so "a.jpg,b.jpg" gives 2 entries, "" gives 1 (an
		// empty URL), and "," gives 0, which takes the error branch.
		final String[] url_list = image_list.split(",");

		if(url_list.length == 0){
			callbackContext.error("图片不存在");
		}else{
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {

					ArrayList<Uri> uri_List = new ArrayList<>();

					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(builder.build());

					// Fix problem: FileUriExposedException
					builder.detectFileUriExposure();
					// At most 9 images
					for (String v : url_list) {
						// Caps the list at 9; with 12 URLs only the first 9 are downloaded.
						if (uri_List.size() == 9) break;
						final File file = Util.downloadAndCacheFile(cordova.getActivity().getApplicationContext(), v);
						final Uri uri = Uri.fromFile(file);
						uri_List.add(uri);

						Log.d(TAG, uri.toString());

					}

					Intent intent = new Intent();
					// Targets WeChat's timeline share screen directly; the Uri list goes in
					// EXTRA_STREAM and the caption in the "Kdescription" extra.
					ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
					intent.setComponent(comp);
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri_List);
					intent.putExtra("Kdescription", description);

					cordova.getActivity().startActivity(intent);
				}
			});
		}

	}


	/**
	 * A missing "text" key throws here and execute turns it into the "JSON Exception" error.
	 */
	private void copy(JSONObject cfg,CallbackContext callbackContext)throws JSONException{

		String text = cfg.getString("text");

		ClipData clip = ClipData.newPlainText("XQPlugin", text);
		ClipboardManager clipboard = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		clipboard.setPrimaryClip(clip);

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					js_return(callbackContext, "Copy_callback", "", "", "10000");

				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		});
		

	}

	/**
	 * getString fails on a missing key before any thread work starts. An empty URL answers 20001
	 * straight from the worker thread. Otherwise the bitmap is saved under a name like
	 * "jzz_1700000000000", and 10000 is sent on the UI thread.
	 */
	private void save_image(JSONObject cfg,CallbackContext callbackContext)throws JSONException{

		final String image_url = cfg.getString("image_url");
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, image_url);

				if (TextUtils.isEmpty(image_url)) {
					try {
						js_return(callbackContext, "Save_image_callback", "","图片地址错误", "20001");	
					} catch (JSONException e) {
						Log.e(TAG, e.toString());
					}

				}else{

					Bitmap image = Util.getBitmap(cordova.getContext(), image_url, 0);
					Util.saveBmp2Gallery(cordova.getContext(), image, "jzz_" + System.currentTimeMillis());

					cordova.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								js_return(callbackContext, "Save_image_callback", "","", "10000");
							} catch (JSONException e) {
								Log.e(TAG, e.toString());
							}
						}
					});

				}
			}
		});

	}

	/**
	 * Replies with the installed versionName in data. Any lookup failure is only printed, so no
	 * callback is sent.
	 */
	private void version(JSONObject cfg,CallbackContext callbackContext)throws JSONException{

		try {
			PackageManager packageManager = cordova.getContext().getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(cordova.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String version_name = packInfo.versionName;

			Log.d(TAG, version_name);

			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						js_return(callbackContext, "Version_callback", version_name, "", "10000");
					} catch (JSONException e) {
						Log.e(TAG, e.toString());
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only starts WeChat login with scope snsapi_userinfo and state "wechat"; the auth code is not
	 * delivered here. This method reports only a failure to launch WeChat.
	 */
	private void wx_auth(JSONObject cfg,CallbackContext callbackContext){
		// 如果没有获取到WX_APP_ID
		if (TextUtils.isEmpty(WX_APP_ID)){
			Log.d(TAG, "no WX_APP_ID");
			return;
		}

		wx_api = WXAPIFactory.createWXAPI(cordova.getActivity(), WX_APP_ID, true);
		wx_api.registerApp(WX_APP_ID);

		// 检测是否有安装微信
		if (!wx_api.isWXAppInstalled()) {
			callbackContext.error("未安装微信");
			return;
		}

		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat";

		if (wx_api.sendReq(req)) {
			Log.i(TAG, "Auth request has been sent successfully.");
		} else {
			Log.i(TAG, "Auth request has been sent unsuccessfully.");
			callbackContext.error("打开微信失败");
		}
	}

	/**
	 * All six config keys are read with getString, so a missing one throws before WeChat is
	 * called; appId always comes from WX_APP_ID, not from the config.
	 */
	private void wx_pay(JSONObject cfg,CallbackContext callbackContext)throws JSONException{
		if (TextUtils.isEmpty(WX_APP_ID)) {
			Log.d(TAG, "no WX_APP_ID");
			return;
		}

		wx_api = WXAPIFactory.createWXAPI(cordova.getActivity(), WX_APP_ID, true);
		wx_api.registerApp(WX_APP_ID);

		// 检测是否有安装微信
		if (!wx_api.isWXAppInstalled()) {
			callbackContext.error("未安装微信");
			return;
		}

		final PayReq req = new PayReq();
		req.appId = WX_APP_ID;
		req.partnerId = cfg.getString("partnerId");
		req.prepayId = cfg.getString("prepayId");
		req.nonceStr = cfg.getString("nonceStr");
		req.timeStamp = cfg.getString("timeStamp");
		req.sign = cfg.getString("sign");
		req.packageValue = cfg.getString("package");

		if (wx_api.sendReq(req)) {
			Log.i(TAG, "Payment request has been sent successfully.");
		} else {
			Log.i(TAG, "Payment request has been sent unsuccessfully.");
			callbackContext.error("打开微信支付失败");
		}
	}

	/**
	 * Failures also go through success, so JavaScript must check "status": for example, info "",
	 * status "10000" and data "1.2.0" give {"info":"","status":"10000","data":"1.2.0"}.
	 */
	public static void js_return(CallbackContext callback, String func, String data, String info, String status) throws JSONException {
	    JSONObject json = new JSONObject();
	    json.put("info", info);
	    json.put("status", status);
	    json.put("data", data);
		callback.success(json.toString());
	}

	/**
	 * Returns null until execute has run at least once.
	 */
	public static CallbackContext getCurrentCallbackContext() {
		return currentCallbackContext;
	}
}
