/*
 * Lets the user change their password. onClick validates the three fields, and if they pass,
 * updataPassword posts the old and new passwords to HttpUtil.modify_password. On success, stored
 * preferences are cleared, LoginActivity is started and MainActivity's listener is told to switch
 * to tab 0. The activities registered with ApplicationManager are then finished; this activity
 * registers itself in onCreate.
 */
package brush.luck.com.brush.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.application.ApplicationManager;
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

public class UpdatePswActivity extends BaseActivity implements View.OnClickListener{
	private EditText et_old_psw,et_new_psw,et_new_psw_again;
	private Button btn_update;
	/**
	 * An editor over sp, created in onCreate before any request can be sent.
	 */
	private SharedPreferences.Editor edit;
	/**
	 * A callback type for switching the main screen's tab; the instance returned by
	 * MainActivity.getOnFinish() is used after a successful change.
	 */
	public interface onFinish{
		void changTab(int tab);
	}
	private LinearLayout ll_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_psw);
		ApplicationManager.addLogoutActivity(this);
		edit = sp.edit();
		initViews();
	}
	
	private void initViews() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		et_old_psw = (EditText) this.findViewById(R.id.et_old_psw);
		et_new_psw = (EditText) this.findViewById(R.id.et_new_psw);
		et_new_psw_again = (EditText) this.findViewById(R.id.et_new_psw_again);
		btn_update = (Button) this.findViewById(R.id.btn_update);
		ll_back.setOnClickListener(this);
		btn_update.setOnClickListener(this);
		
	}


	@Override
	public void onClick(View view) {
		String old_psw,new_psw,new_psw_again;
		switch(view.getId()){
			case R.id.ll_back:
				finish();
				break;
			case R.id.btn_update:
				new_psw = et_new_psw.getText().toString();
				old_psw = et_old_psw.getText().toString();
				new_psw_again = et_new_psw_again.getText().toString();
				// The checks run in order, and the first failure shows its toast and stops. All
				// fields must be filled, the new password must have at least 6 characters (a
				// 5-character one is rejected), the confirmation must match, and the new password
				// must differ from the old one.
				if(Tools.isNull(new_psw) || Tools.isNull(old_psw) || Tools.isNull(new_psw_again)){
					T.showToast(mContext, "尚有信息为空");
					break;
				}
				if(new_psw.length() < 6){
					T.showToast(mContext, "密码不得少于6位");
					break;
				}
				if(!Tools.judgeStringEquals(new_psw, new_psw_again)){
					T.showToast(mContext, "新密码与确认密码不一致");
					break;
				}
				if(Tools.judgeStringEquals(new_psw, old_psw)){
					T.showToast(mContext, "新密码与原密码不能相同");
					break;
				}
				updataPassword(old_psw, new_psw);
				break;
		}
		
	}

	private void updataPassword(String old_password, String new_password) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController gdc = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				HashMap<String,Object> hashMap = JsonUtil.parseJsonFinal(jsonStr);
				// Stored credentials are cleared only after the server confirms the change; any
				// other status shows the server's MSG text.
				if(Tools.formatString(hashMap.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED))
				{
					T.showToast(mContext, "密码重置成功");
                    startAct(LoginActivity.class);
					edit.clear();
					edit.commit();
					MainActivity.getOnFinish().changTab(0);
					ApplicationManager.finishLogoutActivity();
				}else {
					Toast.makeText(mContext, Tools.formatString(hashMap.get(HttpUtil.MSG)),
							Toast.LENGTH_SHORT).show();
				}

			}
			
			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
			}
		});
		// The first ten digits of the millisecond clock are whole seconds; that string is hashed
		// with HttpUtil.KEY for the token and also sent as time.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		params.put("old_password", old_password);
		params.put("new_password", new_password);
		gdc.getData(HttpUtil.modify_password, params);
	}
}
