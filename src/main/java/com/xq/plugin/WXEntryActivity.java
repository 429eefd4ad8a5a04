/*
 * Receives WeChat's answers and relays them to the page. WeChat starts this activity with its
 * answer in the intent, and onCreate passes that intent to the SDK, which calls back onResp. The
 * activity then finishes at once. onResp chooses the page callback by the answer's type and
 * replies through the callback context that XQPlugin holds.
 */
package com.xq.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;

/**
 * Receives WeChat's answers (login, share and pay); plugin.xml registers it under the app's
 * package as .wxapi.WXEntryActivity and .wxapi.WXPayEntryActivity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private String TAG = "=======WXEntryActivity======";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The true argument makes the SDK check WeChat's signature before it accepts the intent.
		WXAPIFactory.createWXAPI(this, XQPlugin.WX_APP_ID, true).handleIntent(getIntent(), this);
		// Finishing right after handling keeps the activity from ever staying on screen.
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any answer that is neither a login nor a pay answer is treated as a share answer.
		String func = "Wx_share_callback";
		String data = "";
		if (resp instanceof SendAuth.Resp) {
			func = "Wx_auth_callback";
			// Only a login answer carries data: its authorization code.
			data = ((SendAuth.Resp) resp).code;
		} else if (resp instanceof PayResp) {
			func = "Wx_pay_callback";
		}
		try {
			// Every errCode other than ERR_OK, a user cancel included, gives 10001 with WeChat's
			// errStr as the info; a cancelled share whose errStr is "cancelled" gives info
			// "cancelled".
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				XQPlugin.js_return(XQPlugin.getCurrentCallbackContext(), func, data, "", "10000");
			} else {
				XQPlugin.js_return(XQPlugin.getCurrentCallbackContext(), func, "", resp.errStr, "10001");
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}
}
