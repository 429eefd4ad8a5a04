/*
 * Tests each plug-in action through Host's exec. Each test checks either the last recorded result
 * or what reached Android: the clipboard, permission requests, files in Pictures, the media
 * scanner, or the intent started for WeChat. Replies are compared as exact JSON strings with 10000
 * for success and 10001 or 20001 for failures. WeChat's answers are fed back by starting
 * WXEntryActivity with the request's bundle turned into an answer.
 */
package com.xq.plugin;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.alipay.sdk.app.PayTask;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class XQPluginTest extends Host {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds the one-element array that cordova.exec passes; args("text", "hi") gives
	 * [{"text":"hi"}], and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static String args(String... keysAndValues) throws Exception {
		JSONObject cfg = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			cfg.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONArray().put(cfg).toString();
	}

	private void assertLast(String expected) {
		assertEquals(expected, results.get(results.size() - 1));
	}

	private void assertReply(String status, String info, String data) throws Exception {
		// Android's JSONObject keeps insertion order, so this matches only if the plug-in also
		// puts info, status and data in that order.
		assertLast("OK " + new JSONObject().put("info", info).put("status", status).put("data", data));
	}

	// A PNG file of one colour, as a file: URL.
	private String image(int width, int height, int color) throws Exception {
		// eraseColor fills every pixel, and PNG is lossless, so a decoded copy keeps the exact
		// size.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.toURI().toString();
	}

	private static void assertSize(int width, int height, byte[] image) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private void readyWeChat() throws Exception {
		grant();
		installWeChat();
		// After this, WX_APP_ID is wx_test for the action under test.
		exec("Wx_init", args("wxid", "wx_test"));
	}

	private Bundle sentToWeChat() {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// request sent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		return intent.getExtras();
	}

	@Test
	public void copyPutsEachTextOnTheClipboard() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		for (String text : new String[] { "first", "第二" }) {
			exec("Copy", args("text", text));
			assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
			assertReply("10000", "", "");
		}
		// An object without text gets a JSON error, just as a missing argument does.
		exec("Copy", "[{}]");
		assertLast("ERROR JSON Exception");
	}

	@Test
	public void aNonObjectArgumentAnswersJsonExceptionAndAnUnknownActionInvalidAction() throws Exception {
		exec("Version", "[\"x\"]");
		assertLast("ERROR JSON Exception");
		// An action the plug-in doesn't know is answered by Cordova with INVALID_ACTION.
		exec("Nothing", "[{}]");
		assertLast("INVALID_ACTION Invalid action");
	}

	@Test
	public void versionAnswersTheAppsVersionName() throws Exception {
		setVersion("2.3.4");
		exec("Version", "[{}]");
		assertReply("10000", "", "2.3.4");
	}

	@Test
	public void permissionIsAskedWhenNotHeldAndEachAnswerReachesThePage() throws Exception {
		exec("Permission", "[{}]");
		assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		answer(false);
		assertReply("10001", "获取权限失败", "");
		exec("Permission", "[{}]");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		answer(true);
		assertReply("10000", "", "");
		// The permission is now held, so no new request is made: the last request stays the same
		// object.
		exec("Permission", "[{}]");
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void wxInitSetsTheAppIdAndKeepsItWithoutWxid() throws Exception {
		exec("Wx_init", args("wxid", "wx_a"));
		exec("Wx_init", "[{}]");
		assertEquals("wx_a", XQPlugin.WX_APP_ID);
	}

	@Test
	public void alipayUnpaidAnswers10001() throws Exception {
		exec("Alipay", args("payinfo", "order"));
		assertReply("10001", "未支付", "");
		// Without settle, this Alipay call hasn't answered yet. The last result after Version
		// being the unpaid answer shows that payment answers in the background, after Version's
		// immediate reply.
		pluginManager.exec("XQPlugin", "Alipay", "pay", args("payinfo", "order"));
		exec("Version", "[{}]");
		assertReply("10001", "未支付", "");
	}

	@Test
	@Config(shadows = PaidPayTask.class)
	public void alipayPaidAnswers10000() throws Exception {
		exec("Alipay", args("payinfo", "order"));
		assertReply("10000", "", "");
	}

	/** Makes the Alipay stand-in answer paid, for the test above only. */
	@Implements(PayTask.class)
	public static class PaidPayTask {
		@Implementation
		protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
			return Collections.singletonMap("resultStatus", "9000");
		}
	}

	@Test
	public void echoGetsClideFromTheConfiguredServer() throws Exception {
		BlockingQueue<URI> requests = new LinkedBlockingQueue<>();
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI());
			// Closing without sending response headers makes the plug-in's request fail, and Http
			// only logs that failure.
			exchange.close();
		});
		server.start();
		try {
			preferences.set("XQServer", "http://127.0.0.1:" + server.getAddress().getPort());
			exec("Echo", "[{}]");
			// The request runs on Http's own thread, which settle can't wait for, hence the
			// blocking poll; after 10 seconds poll gives null and toString throws.
			assertEquals("/Api/Ad/clide?test=1", requests.poll(10, TimeUnit.SECONDS).toString());
			// Echo never answers the page.
			assertTrue(results.isEmpty());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void saveImageSavesEachImageAsAJpegInPictures() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		exec("Save_image", args("image_url", image(4, 2, Color.RED)));
		// Without the permission, the plug-in asks for it and doesn't reply; this first image is
		// never saved, so only two files are expected.
		assertNotNull(shadowOf(activity).getLastRequestedPermission());
		assertTrue(results.isEmpty());
		grant();
		exec("Save_image", args("image_url", image(6, 3, Color.RED)));
		assertReply("10000", "", "");
		Thread.sleep(2);
		exec("Save_image", args("image_url", image(3, 9, Color.BLUE)));
		assertReply("10000", "", "");
		File[] saved = pictures.listFiles();
		Arrays.sort(saved);
		assertEquals(2, saved.length);
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// JPEG data starts with the bytes FF D8, so this shows the image was re-encoded as JPEG
		// rather than copied.
		assertEquals(0xd8, jpeg[1] & 0xff);
		assertSize(6, 3, jpeg);
		assertSize(3, 9, Files.readAllBytes(saved[1].toPath()));
		assertTrue(saved[1].getName().endsWith(".jpg"));
		// Robolectric's shadow records every scanned path, which shows the gallery was told about
		// the file.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[1].getPath()));
		exec("Save_image", args("image_url", ""));
		// An empty URL is answered with 20001.
		assertReply("20001", "图片地址错误", "");
	}

	@Test
	public void wxMultimageSharesTheDownloadedImagesToMoments() throws Exception {
		grant();
		// image_list holds all URLs in one comma-separated string.
		String cfg = args("image_list", image(2, 2, Color.RED) + "," + image(5, 5, Color.BLUE), "description", "caption");
		exec("Wx_multimage", cfg);
		// Without WeChat installed, no intent is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		installWeChat();
		exec("Wx_multimage", cfg);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The images go to WeChat's Moments screen by class name, several at once through
		// ACTION_SEND_MULTIPLE, with the caption in the Kdescription extra.
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertEquals("caption", intent.getStringExtra("Kdescription"));
		ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		// Each image is first copied into the external cache and shared as a file Uri; the sizes
		// show the order is kept.
		assertTrue(uris.get(0).getPath().startsWith(activity.getExternalCacheDir().getPath()));
		assertSize(2, 2, Files.readAllBytes(new File(uris.get(0).getPath()).toPath()));
		assertSize(5, 5, Files.readAllBytes(new File(uris.get(1).getPath()).toPath()));
	}

	@Test
	public void wxShareImageAndWebpageCarryThePictureLinkAndTexts() throws Exception {
		readyWeChat();
		exec("Wx_share", args("type", "image", "scene", "1", "image_url", image(600, 300, Color.RED)));
		SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
		// Scene 1 maps to Moments and scene 0 to a chat.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertSize(600, 300, ((WXImageObject) req.message.mediaObject).imageData);
		// The full image keeps its 600x300 size, while the thumbnail is scaled down to 300x150.
		assertSize(300, 150, req.message.thumbData);

		exec("Wx_share", args("type", "webpageUrl", "scene", "0", "image_url", image(100, 400, Color.BLUE),
				"link", "https://example.com/a", "title", "Title", "description", "Text"));
		req = new SendMessageToWX.Req(sentToWeChat());
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("https://example.com/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("Title", req.message.title);
		assertEquals("Text", req.message.description);
		assertSize(80, 320, req.message.thumbData);
		// Shares get no reply until WeChat answers through WXEntryActivity.
		assertTrue(results.isEmpty());
	}

	@Test
	public void wxShareTextSendsTheText() throws Exception {
		readyWeChat();
		exec("Wx_share", args("type", "text", "text", "你好"));
		assertEquals("你好", ((WXTextObject) new SendMessageToWX.Req(sentToWeChat()).message.mediaObject).text);
		assertTrue(results.isEmpty());
	}

	@Test
	public void wxShareNeedsThePermissionAnAppIdAndWeChat() throws Exception {
		// Cleared first, so the case without an app id doesn't depend on what an earlier test set.
		XQPlugin.WX_APP_ID = "";
		String cfg = args("type", "text", "text", "hi");
		exec("Wx_share", cfg);
		assertNotNull(shadowOf(activity).getLastRequestedPermission());
		// Drops any started intents so the null check at the end concerns only the later shares.
		shadowOf(activity).clearNextStartedActivities();
		grant();
		exec("Wx_share", cfg);
		// With the permission but no app id, the share sends nothing and gives no reply.
		assertTrue(results.isEmpty());
		exec("Wx_init", args("wxid", "wx_test"));
		exec("Wx_share", cfg);
		// This failure comes as a plain ERROR text, not as the JSON reply.
		assertLast("ERROR 未安装微信");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void wxAuthSendsTheLoginRequest() throws Exception {
		readyWeChat();
		exec("Wx_auth", "[{}]");
		SendAuth.Req req = new SendAuth.Req(sentToWeChat());
		assertEquals("snsapi_userinfo", req.scope);
		assertEquals("wechat", req.state);
	}

	/**
	 * Key-value pairs of a complete pay order; Arrays.copyOf(PAY, 10) drops the last pair,
	 * package.
	 */
	private static final String[] PAY = { "partnerId", "p1", "prepayId", "wx2", "nonceStr", "n3", "timeStamp", "4", "sign", "s5", "package", "Sign=WXPay" };

	@Test
	public void wxPaySendsEveryFieldAndNothingWhenOneIsMissing() throws Exception {
		readyWeChat();
		exec("Wx_pay", args(Arrays.copyOf(PAY, 10)));
		assertLast("ERROR JSON Exception");
		assertNull(shadowOf(activity).getNextStartedActivity());
		exec("Wx_pay", args(PAY));
		PayReq req = new PayReq();
		req.fromBundle(sentToWeChat());
		// appId comes from Wx_init, not from the arguments.
		assertEquals(Arrays.asList("wx_test", "p1", "wx2", "n3", "4", "s5", "Sign=WXPay"),
				Arrays.asList(req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.sign, req.packageValue));
	}

	// WeChat's answer to the request just sent, as WeChat starts the app's entry activity with it.
	private void answerFromWeChat(BaseResp resp) {
		Bundle answer = sentToWeChat();
		// The answer is written into the request's own bundle, so it reaches the entry activity
		// together with the request's extras.
		resp.toBundle(answer);
		// handleIntent accepts only intents that carry this token, as WeChat's own intents do.
		Intent intent = new Intent(activity, WXEntryActivity.class).putExtras(answer).putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		// create() runs onCreate, which handles the answer and finishes at once.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void weChatsAnswersReachThePage() throws Exception {
		readyWeChat();
		exec("Wx_auth", "[{}]");
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.code = "code1";
		answerFromWeChat(auth);
		assertReply("10000", "", "code1");

		exec("Wx_share", args("type", "text", "text", "hi"));
		SendMessageToWX.Resp share = new SendMessageToWX.Resp();
		share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		share.errStr = "cancelled";
		answerFromWeChat(share);
		assertReply("10001", "cancelled", "");

		exec("Wx_pay", args(PAY));
		// A new PayResp has errCode 0, which is ERR_OK, so it counts as paid.
		answerFromWeChat(new PayResp());
		assertReply("10000", "", "");
		// Exactly three results: the requests themselves got no reply; only WeChat's three answers
		// did.
		assertEquals(3, results.size());
	}
}
