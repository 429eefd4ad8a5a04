package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask, which no registry serves here: it takes no payment and
 * always answers unpaid, as a cancelled payment does.
 */
public class PayTask {

	public PayTask(Activity activity) {
	}

	/**
	 * Ignores both arguments and opens no Alipay checkout, unlike the real SDK.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<>();
		result.put("resultStatus", "6001");
		result.put("memo", "Alipay is not available");
		return result;
	}
}
