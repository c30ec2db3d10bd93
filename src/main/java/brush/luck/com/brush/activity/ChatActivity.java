/*
 * Opens a text conversation with one user or group through the chat SDK and lists every stored
 * message as a plain line. On entry it refuses a chat with the signed-in user and stores the other
 * side's nickname and avatar in userInfo for the conversation list. Opening the screen or sending
 * a message rebuilds the list from the conversation and marks it read; clearing the history ends
 * the screen with the username as its result.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.dialog.CustomAlertDialog;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天：单聊 userId，群聊 chatType 2/3 与 groupId；清空记录后把 username 返回给消息列表
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
    private String toChatUsername, title;
    private EMConversation conversation;
    private List<String> lines = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText et_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        int chatType = getIntent().getIntExtra("chatType", 1);
        // Type 1, also the default, reads userId; any other value reads groupId.
        toChatUsername = getIntent().getStringExtra(chatType == 1 ? "userId" : "groupId");
        // 不能和自己聊天，同会话列表
        if (Tools.formatString(toChatUsername).equals(MyApplication.getInstance().getUserName())) {
            T.showToast(mContext, getString(R.string.Cant_chat_with_yourself));
            finish();
            return;
        }
        String nickname = getIntent().getStringExtra("nickname");
        String avatar = getIntent().getStringExtra("avatar");
        // 记下对方昵称头像，会话列表按 <用户名>nickname / <用户名>avatar 读取
        if (!Tools.isNull(nickname))
            edit.putString(toChatUsername + "nickname", nickname);
        if (!Tools.isNull(avatar))
            edit.putString(toChatUsername + "avatar", avatar);
        // Empty values skip the write, so a previously saved name or avatar survives; commit
        // writes synchronously.
        edit.commit();
        // Without a nickname the id itself serves as both the title and the sender label.
        title = Tools.isNull(nickname) ? toChatUsername : nickname;
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        et_content = (EditText) findViewById(R.id.et_content);
        for (int id : new int[]{R.id.ll_back, R.id.tv_voice, R.id.tv_video, R.id.tv_clear, R.id.btn_send})
            findViewById(id).setOnClickListener(this);
        // The adapter wraps lines itself, so refresh must clear and refill this list rather than
        // replace it.
        adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, lines);
        ((ListView) findViewById(R.id.lv)).setAdapter(adapter);
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        refresh();
    }

    private void refresh() {
        conversation.markAllMessagesAsRead();
        lines.clear();
        for (EMMessage message : conversation.getAllMessages())
            lines.add((toChatUsername.equals(message.getFrom()) ? title : "我") + "：" + message.getText());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_voice:
                // The call screens open without extras, so they receive no id from this chat.
                startAct(VoiceCallActivity.class);
                break;
            case R.id.tv_video:
                startAct(VideoCallActivity.class);
                break;
            case R.id.btn_send:
                // Trimmed first, so whitespace-only input counts as empty.
                String text = et_content.getText().toString().trim();
                if (Tools.isNull(text)) {
                    T.showToast(mContext, "消息不能为空");
                } else {
                    EMChatManager.getInstance().sendTextMessage(toChatUsername, text);
                    et_content.setText("");
                    // The new message appears because refresh rereads the whole conversation.
                    refresh();
                }
                break;
            case R.id.tv_clear:
                new CustomAlertDialog(mContext).builder()
                        .setTitle("提示")
                        .setMsg("确定清空聊天记录吗？")
                        .setCancelable(true)
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Runs only after confirmation; the negative button does nothing.
                                EMChatManager.getInstance().clearConversation(toChatUsername);
                                setResult(RESULT_OK, new Intent().putExtra("username", toChatUsername));
                                finish();
                            }
                        }).show();
                break;
        }
    }
}
