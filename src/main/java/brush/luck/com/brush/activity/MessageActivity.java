/*
 * Lists the user's recent chat conversations from the chat SDK, newest first, leaving out any
 * conversation whose username matches a Member stored in MemberDB. The activity registers for
 * new-message, offline-message and conversation-list events in onCreate and unregisters in
 * onDestroy. Each event, onResume, and a conversation cleared after ChatActivity returns all lead
 * to refresh, which rebuilds conversationList in place and notifies the adapter. New messages from
 * stored members get no notification and no refresh. Tapping a row opens ChatActivity with extras
 * chosen by conversation type.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.ChatAllHistoryAdapter2;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.db.MemberDB;
import brush.luck.com.brush.huanxin.HXSDKHelper;
import brush.luck.com.brush.model.Member;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener,EMEventListener {
    private ListView lv;
    /**
     * This is the same instance the adapter holds. refresh clears and refills it instead of
     * replacing it, so the adapter always sees the current rows.
     */
    private List<EMConversation> conversationList = new ArrayList<EMConversation>();
    private ChatAllHistoryAdapter2 adapter;
    private InputMethodManager inputMethodManager;
    /**
     * Assigned in initViews to the "userInfo" preferences. The click handler reads cached
     * nicknames and avatars from it, under keys built from the username.
     */
    public SharedPreferences sp;
    private LinearLayout ll_back;
    private ImageView iv_nodata;
    private TextView tv_setting;
    /**
     * Created with the activity on the main thread, so runnables posted from onEvent run refresh
     * there.
     */
    private Handler handler = new Handler();
    private MemberDB memberDB;
    /**
     * Reloaded from memberDB on every conversation load and every new message, so changes to
     * stored members take effect without restarting the activity.
     */
    private List<Member> members = new ArrayList<Member>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fc_base_message);
        mContext=this;
        memberDB = new MemberDB(mContext);
        // Registered before the views are set up, so an event can arrive while adapter is still
        // null; refresh checks for that.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage,
                        EMNotifierEvent.Event.EventOfflineMessage, EMNotifierEvent.Event.EventConversationListChanged });
        initView();
        initViews(savedInstanceState);
    }

    private void initView() {
        lv= (ListView) findViewById(R.id.lv);
        tv_setting= (TextView) findViewById(R.id.tv_setting);
        iv_nodata= (ImageView) findViewById(R.id.iv_nodata);
        ll_back= (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        tv_setting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_setting:
                startAct(ChatSettingActivity.class);
                break;
        }
    }
    public void initViews(Bundle savedInstanceState) {
        // A restore flagged isConflict returns early. The list, adapter and listeners are never
        // set up and adapter stays null, which refresh tolerates.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
            return;
        sp= getSharedPreferences("userInfo", MODE_PRIVATE);
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        conversationList.addAll(loadConversationsWithRecentChat());
        if (conversationList.size()==0){
            iv_nodata.setVisibility(View.VISIBLE);
        }else {
            iv_nodata.setVisibility(View.INVISIBLE);
        }
        adapter = new ChatAllHistoryAdapter2(mContext, 1, conversationList);
        lv.setAdapter(adapter);
        final String cantChatWithYourself = getResources().getString(R.string.Cant_chat_with_yourself);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                EMConversation conversation = adapter.getItem(position);
                String username = conversation.getUserName();
                // Picking a conversation under the current user's own name shows a toast instead
                // of opening a chat.
                if (username.equals(MyApplication.getInstance().getUserName()))
                    T.showToast(mContext, cantChatWithYourself);
                else {
                    // 进入聊天页面
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    // Group conversations send chatType 3 for chat rooms and 2 otherwise, with the
                    // username as groupId. Single chats send userId instead.
                    if (conversation.isGroup()) {
                        if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                            intent.putExtra("chatType", 3);
                            intent.putExtra("groupId", username);
                        } else {
                            intent.putExtra("chatType", 2);
                            intent.putExtra("groupId", username);
                        }

                    } else {
                        // Keys are the username plus a suffix: user "abc" reads "abcnickname" and
                        // "abcavatar". nickname is added only when present, while avatar is always
                        // added, possibly as an empty string.
                        String nickname=sp.getString(username+"nickname","");
                        String avatar=sp.getString(username+"avatar","");
                        if (!Tools.isNull(nickname)){
                            intent.putExtra("nickname",nickname);
                        }
                        intent.putExtra("avatar",avatar);
                        // it's single chat
                        intent.putExtra("userId", username);
                    }
                    // Request code 1 is the code onActivityResult matches in order to clear a
                    // conversation.
                    startActivityForResult(intent,1);
                }
            }
        });

        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles clicks after the keyboard is hidden.
                return false;
            }
        });
    }

    void hideSoftKeyboard() {
        // Skips hiding when the window's soft input mode is already SOFT_INPUT_STATE_HIDDEN. It
        // also needs a focused view to supply the window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    private List<EMConversation> loadConversationsWithRecentChat() {
        members=memberDB.getMembers();
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
        Collection<EMConversation> values = conversations.values();
        // drop conversations with users stored in the member database
        Iterator<EMConversation> iterator = values.iterator();
        while (iterator.hasNext()) {
            EMConversation m = iterator.next();
            String username=m.getUserName();
            for(Member member:members){
                if (username.equals(member.getUsername())){
                    iterator.remove();
                    break;
                }
            }
        }
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // Iterates under the table's lock and keeps only conversations with at least one message,
        // each paired with its last message's time for sorting.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // If sorting throws, the error is logged and the pairs are returned in their unsorted
        // order.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    /**
     * 根据最后一条消息的时间排序
     *
     * @param conversationList
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                // Compares the boxed times with equals rather than == and sorts in descending
                // order. For times 100 and 200, compare(100, 200) returns 1, so the conversation
                // at 200 comes first.
                if (con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up messages and member changes made while another screen
        // was in front.
        refresh();
    }
    public void refresh() {
        conversationList.clear();
        conversationList.addAll(loadConversationsWithRecentChat());
        if (conversationList.size()==0){
            iv_nodata.setVisibility(View.VISIBLE);
        }else {
            iv_nodata.setVisibility(View.INVISIBLE);
        }
        // adapter is null only when initViews returned early on a conflict restore.
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: { // 普通消息
                members=memberDB.getMembers();
                EMMessage message = (EMMessage) event.getData();
                String from = message.getFrom();
                // Applies the same member filter as the list load: a sender matching any stored
                // member gets no notification and no refresh. The loop keeps going after a match,
                // but the outcome is unchanged. With no stored members, every message is notified.
                if (members.size()>0){
                    boolean shielded = false;
                    for(Member m:members) {
                        String name = m.getUsername();

                        if (from.equals(name)) {
                            shielded = true;
                        }
                    }
                    if (!shielded) {
                        HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
                        // refresh is posted through handler so it runs on the handler's thread
                        // rather than on the thread delivering the event.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                            }
                        });
                    }
                }else{
                    HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }


                break;
            }
            // Offline messages and list changes only refresh the list, without the new-message
            // notification.
            case EventOfflineMessage:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
                break;
            case EventConversationListChanged:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no further events reach the destroyed activity.
        EMChatManager.getInstance().unregisterEventListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from ChatActivity carrying "username" clears that conversation and reloads.
        // If clearing leaves it with no messages, the size check in
        // loadConversationsWithRecentChat drops it from the list.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        try {
                            String username = data.getStringExtra("username");
                            EMChatManager.getInstance().clearConversation(username);
                            refresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
