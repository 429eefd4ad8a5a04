/*
 * Hosts the plug-in under Robolectric as a Cordova app would. Each test gets a fresh activity, a
 * CordovaInterfaceImpl backed by a single-thread pool, and a PluginManager whose web view is a
 * proxy that records every result in results. Tests call exec, which settles by waiting for the
 * pool and then the main looper. Permission prompts are answered through answer, and installWeChat
 * fakes the WeChat package so the SDK sees it installed.
 */
package com.xq.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Cordova's part as a Cordova app does (an activity, Cordova's own CordovaInterfaceImpl and
 * PluginManager with feature XQPlugin) and prints each result; Example and the tests run on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	// Each result as the page gets it: its status and message.
	protected final List<String> results = new ArrayList<>();
	/**
	 * The plug-in reads these through the proxy's getPreferences; tests set values before exec.
	 */
	protected final CordovaPreferences preferences = new CordovaPreferences();
	/**
	 * A single thread runs tasks in submission order, so an empty task that settle submits
	 * finishes only after every earlier one.
	 */
	private final ExecutorService pool = Executors.newSingleThreadExecutor();
	protected Activity activity;
	private CordovaInterfaceImpl cordova;
	protected PluginManager pluginManager;

	@Before
	public void startHost() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		cordova = new CordovaInterfaceImpl(activity, pool);
		// The web view only hands the plug-in its preferences and takes its results.
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
					// Every other CordovaWebView method answers null; a method returning a
					// primitive would fail on unboxing.
					if (method.getName().equals("sendPluginResult")) {
						PluginResult result = (PluginResult) args[0];
						// getStatus is the enum's ordinal, so values()[...] turns it back into a
						// name, for example "OK {...}" or "ERROR JSON Exception".
						results.add(PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage());
						System.out.println(results.get(results.size() - 1));
					}
					return method.getName().equals("getPreferences") ? preferences : null;
				});
		pluginManager = new PluginManager(webView, cordova,
				Collections.singletonList(new PluginEntry("XQPlugin", "com.xq.plugin.XQPlugin", false)));
		pluginManager.init();
	}

	/** Calls the action as the page's cordova.exec does, then lets its work and replies finish. */
	protected void exec(String action, String args) throws Exception {
		// The callback id only tags the call; every result still goes to the proxy.
		pluginManager.exec("XQPlugin", action, "XQPlugin" + action, args);
		settle();
	}

	protected void settle() throws Exception {
		// Waits for the pool first, then runs whatever that work posted to the main thread, so
		// replies posted from background work are recorded before exec returns.
		pool.submit(() -> { }).get();
		ShadowLooper.idleMainLooper();
	}

	protected void setVersion(String versionName) {
		// Edits the package info that Robolectric's package manager returns for the app, so the
		// app's own versionName reads as given.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = versionName;
	}

	protected void grant() {
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The user's answer to the last permission request, handed back as Android hands it to Cordova. */
	protected void answer(boolean granted) throws Exception {
		// A request must have been made before this is called; otherwise request is null and the
		// next lines throw.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (granted) {
			// Granting first means a permission check made while handling the answer already sees
			// the permission as held.
			grant();
		}
		// A single result is given, so this matches a request for exactly one permission.
		cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
				new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		settle();
	}

	/** Stand-in for the WeChat app, which is absent here: package com.tencent.mm as the SDK checks it. */
	protected void installWeChat() throws Exception {
		// Reads the signature the SDK expects, by reflection, so the fake package passes the SDK's
		// signature check.
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		weChat.applicationInfo = new ApplicationInfo();
		weChat.applicationInfo.packageName = "com.tencent.mm";
		weChat.applicationInfo.metaData = new Bundle();
		// Gives the fake package the pay entry class name that the SDK reads for pay requests.
		weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.ui.PayEntry");
		shadowOf(activity.getPackageManager()).installPackage(weChat);
	}
}
