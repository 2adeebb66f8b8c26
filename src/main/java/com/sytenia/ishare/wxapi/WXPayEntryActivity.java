/*
 * Receives WeChat SDK callbacks and shows the payment result. Each incoming intent, the launch one
 * and any later one, is passed to handleIntent, which calls back onReq or onResp on this activity.
 * onResp acts only on pay responses: it shows a toast for success, cancel or error and finishes
 * the activity, and on success it also sends a local PAY_SUCCESS broadcast.
 */
package com.sytenia.ishare.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信客户端回调activity示例
 */
public class WXPayEntryActivity extends IShareActivity implements IWXAPIEventHandler {
    
    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    
    private IWXAPI api;
    private TextView hintTv;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IShareContext.getInstance().createActionbar(this, true, "付款结果");
    	// The api built here is reused by onNewIntent, so that method relies on onCreate having
    	// run first.
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    	api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps later getIntent calls from returning the stale one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}
	
	
	@Override
	public void onReq(BaseReq req) {}

	@Override
	public void onResp(BaseResp resp) {
		Log.v(TAG, "pay finish errCode = " + resp.errCode);

		// 5: pay response
		if(resp.getType()==5){
			 // Error codes other than 0, -2 and -1 show no toast and leave this activity open.
			 switch(resp.errCode){
		     case 0://success
		    	 Toast.makeText(this, "付款成功", Toast.LENGTH_SHORT).show();
		    	 // Only the success branch broadcasts, so listeners registered for PAY_SUCCESS
		    	 // hear nothing on cancel or error.
		    	 Intent intent = new Intent("PAY_SUCCESS");
				 LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(this);
				 localBM.sendBroadcast(intent);
				 finish();
		    	 break;
		     case -2://cancel
		     	Toast.makeText(this, "您取消微信支付", Toast.LENGTH_SHORT).show();
		     	finish();
		     	break;
		     case -1://error
		     	Toast.makeText(this, "支付失败，请重试", Toast.LENGTH_SHORT).show();
		     	finish();
		     	break;
		    }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id==android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
