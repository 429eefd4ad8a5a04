/*
 * Runs one plugin action chosen through system properties. Without an action property it returns
 * at once, so ordinary test runs pass it by. It prepares the host from the properties, runs the
 * action, and answers a permission prompt only if one was raised.
 */
package com.xq.plugin;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The start: runs the action that README's command names on the host, as a Cordova app's page would. */
public class Example extends Host {

	@Test
	public void run() throws Exception {
		String action = System.getProperty("action");
		if (action == null) {
			return;
		}
		ShadowLog.stream = System.out;
		setVersion(System.getProperty("version", "1.0.0"));
		preferences.set("XQServer", System.getProperty("server", ""));
		if (Boolean.getBoolean("granted")) {
			grant();
		}
		if (Boolean.getBoolean("wechat")) {
			installWeChat();
		}
		if (System.getProperty("wxid") != null) {
			exec("Wx_init", "[{\"wxid\":\"" + System.getProperty("wxid") + "\"}]");
		}
		exec(action, System.getProperty("args", "[{}]"));
		if (System.getProperty("answer") != null && shadowOf(activity).getLastRequestedPermission() != null) {
			answer(System.getProperty("answer").equals("granted"));
		}
		// The pause gives threads the host can't wait on, such as Http's, time to log before the
		// last settle.
		Thread.sleep(1000);
		settle();
	}
}
