/*
 * Takes a video address typed or pasted by the user, rejects it when empty or when
 * Tools.isCheckedUrl fails, and hands the trimmed text to FillintheVideoActivity under the "url"
 * extra with request code 1. When that screen returns RESULT_OK, this one also returns RESULT_OK
 * and closes, so its caller learns of the submission in one step.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import brush.luck.com.brush.R;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.tools.Tools;

public class GoSubmissionActivity extends BaseActivity implements View.OnClickListener{
	//返回
	private LinearLayout ll_back;
	//文本地址
	private EditText et_content;
	//提交
	private Button btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go_submission);
		initViews();
	}

	private void initViews(){

		et_content = (EditText) findViewById(R.id.et_content);
		btn_next = (Button) findViewById(R.id.btn_next);

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		btn_next.setOnClickListener(this);



		// Puts the cursor after any text already in the field, so typing or pasting continues at
		// the end.
		et_content.setSelection(et_content.getText().length());

	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId()) {

			case R.id.ll_back:
				finish();
				break;
			case R.id.btn_next:
				if(Tools.isNull(et_content)){
					SimpleHUD.showInfoMessage(mContext,"请输入或粘贴视频地址");
					return;
				}
				if(!Tools.isCheckedUrl(et_content.getText().toString().trim())){
					SimpleHUD.showInfoMessage(mContext,"请输入有效的视频地址");
					return;
				}
				intent.setClass(mContext,FillintheVideoActivity.class);
				bundle.putString("url",et_content.getText().toString().trim());
				intent.putExtras(bundle);
				// Started for a result so that onActivityResult can close this screen once the
				// next one reports success.
				startActivityForResult(intent, 1);
				break;


		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled return leaves this screen open with the address still filled in.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					try {
						setResult(RESULT_OK);
						finish();
					}catch (Exception e){
						e.printStackTrace();
					}
					break;
			}
		}
	}

}
