/*
 * Collects feedback text and a phone number and posts them to the suggestion endpoint. The submit
 * button is enabled and restyled only while the content box is non-empty, and the click handler
 * checks again that both fields are filled and the phone number passes Tools.isMobileNO. The
 * request is signed with a time-based MD5 token and carries the stored authToken; a loading dialog
 * is shown through the base activity's handler and is closed in both the success and the failure
 * callbacks.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import brush.luck.com.brush.R;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * @description 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout ll_back;
	private EditText et_content, et_phone;
	private Button btn_submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		et_content = (EditText) findViewById(R.id.et_content);
		et_phone = (EditText) findViewById(R.id.et_phone);
		ll_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		et_content.addTextChangedListener(new TextWatcher() {
			//对意见内容进行非空判断
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Empty content disables the button and gives it the grey shape; any text enables
				// it and gives it the red shape.
				if(s.length()==0){
					btn_submit.setEnabled(false);
					btn_submit.setBackgroundResource(R.drawable.shape_round_button_false);
				}else{
					btn_submit.setEnabled(true);
					btn_submit.setBackgroundResource(R.drawable.shape_round_button_red);
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.btn_submit:
			// Checks run in order and stop at the first failing one, so only one message is shown
			// per tap.
			if(Tools.isNull(et_content)){
				SimpleHUD.showInfoMessage(mContext, "请输入您的宝贵意见");
			}else if(Tools.isNull(et_phone)){
				SimpleHUD.showInfoMessage(mContext, "请输入您的联系方式");
			}else if(!Tools.isMobileNO(et_phone.getText().toString().trim())){
				SimpleHUD.showInfoMessage(mContext, "请输入正确的联系方式");
			}else{
				suggestion(et_phone.getText().toString().trim(), et_content.getText().toString().trim());
			}
			break;
		default:
			break;
		}
	}
	private void suggestion(String mobile, String content){
		// The dialog opened here has to be closed in both callbacks, or it stays on screen after
		// the request ends.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		final BaseGetDataController base = new BaseGetDataController(
				mContext, new OnDataGetListener() {
					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(jsonStr);
						// The status is compared as a string to HttpUtil.SUCCEED; on success the
						// server message is shown and the screen closes, otherwise the message is
						// shown and the input is kept for another attempt.
						String statusCode = Tools.formatString(map
								.get(HttpUtil.STATUS));
						if (statusCode.equals(HttpUtil.SUCCEED)) {
							T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
							finish();
						} else {
							T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
						}
					}
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						T.showToast(mContext, "网络错误");
					}
				});
		// A LinkedHashMap keeps the parameters in insertion order when they are passed to getData.
		LinkedHashMap<String, String> paramsMap = new LinkedHashMap<String, String>();
		// Keeps the first 10 digits of the millisecond clock, which is whole seconds; for example
		// 1234567890123 becomes "1234567890".
		String time = String.valueOf(System.currentTimeMillis()).substring(0,10);
		// The token is the MD5 of that seconds string followed by HttpUtil.KEY, so time and token
		// must be sent as a pair.
		String sign = MD5.Md5(time + HttpUtil.KEY);
		paramsMap.put("token", sign);
		paramsMap.put("time", time);
		// Falls back to an empty string when no authToken has been saved in preferences.
		paramsMap.put("authToken", sp.getString("authToken", ""));
		paramsMap.put("content", content);
		paramsMap.put("mobile", mobile);
		base.getData(HttpUtil.suggestion, paramsMap);
	}
}
