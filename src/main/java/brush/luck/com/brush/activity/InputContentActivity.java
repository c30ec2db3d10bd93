/*
 * Text editing screen: it shows a title and preloaded content, and on save returns the edited text
 * to the caller as the content extra with RESULT_OK.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.tools.Tools;

/**
 * 编辑一段文字（title、content），保存时返回 content
 */
public class InputContentActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_content);
        ((TextView) findViewById(R.id.tv_title)).setText(Tools.formatString(getIntent().getStringExtra("title")));
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.save);
        findViewById(R.id.ll_right).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_right).setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(this);
        et_content = (EditText) findViewById(R.id.et_content);
        String content = getIntent().getStringExtra("content");
        et_content.setText(Tools.formatString(content));
        // Puts the cursor after the existing text so typing adds to the end.
        et_content.setSelection(et_content.length());
    }

    @Override
    public void onClick(View v) {
        // Only the save button sets a result; back finishes without one, so the caller gets the
        // default cancelled result and no content extra.
        if (v.getId() == R.id.ll_right) {
            Intent intent = new Intent();
            intent.putExtra("content", Tools.getText(et_content));
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
