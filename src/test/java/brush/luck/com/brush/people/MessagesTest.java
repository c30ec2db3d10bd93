/*
 * Drives the messaging screens end to end under Robolectric against the test backend. Users sign
 * in on both the backend and the chat service, send messages from ChatActivity, and the tests
 * check what the 消息 list, the chat history, system notifications and the notice centre show.
 * signIn and createActivity seed state through direct backend calls, while messagesFromMain and
 * say go through the UI as a user would. Several tests switch the signed-in user on one device to
 * play sender and then recipient, so the order of the signIn calls decides whose session each
 * screen sees.
 */
package brush.luck.com.brush.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.ActivitysDetails;
import brush.luck.com.brush.activity.ActivityNotification;
import brush.luck.com.brush.activity.ChatActivity;
import brush.luck.com.brush.activity.ChatSettingActivity;
import brush.luck.com.brush.activity.EventNotificationActivity;
import brush.luck.com.brush.activity.FriendsCircledDetails;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.NewsFansActivity;
import brush.luck.com.brush.activity.NoticeActivity;
import brush.luck.com.brush.activity.ShieldActivity;
import brush.luck.com.brush.activity.SystemActivityWebView;
import brush.luck.com.brush.activity.SystemNotificationActivity;
import brush.luck.com.brush.activity.MessageActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.util.HttpUtil;

/** Conversations and chat, shielding, and the notice centre. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * The tests read the "userInfo" preferences through this context right after each login to
     * capture that user's uid. Each later login overwrites it, so the value must be read before
     * the next sign-in.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test creates its own users with mobile numbers no other test in this class uses, so
        // the data one test seeds does not show up in another.
        Backend.start();
    }

    /** Logs in on the backend and on the chat service, as LoginActivity does. */
    static String signIn(Context context, String mobile, String nickname) throws Exception {
        // Only the backend token is returned. The chat-service session is opened separately below
        // and is tracked by mobile number, not by token.
        String token = Backend.loginAs(context, mobile, nickname);
        // The callbacks are left empty and the password is fixed. The result of the chat login is
        // observed through getCurrentUser below, not through onSuccess or onError.
        EMChatManager.getInstance().login(mobile, "pw", new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        // The chat login finishes asynchronously. Without this wait, a following send or receive
        // could still run under the previous chat user.
        Backend.await(() -> mobile.equals(EMChatManager.getInstance().getCurrentUser()));
        return token;
    }

    /**
     * Times are Unix seconds relative to now. Signup closes first, the event opens a day later,
     * and it ends an hour after that. For example, with now = 1000: deadline 81000, open 87400,
     * end 91000. Returns the new activity id as text.
     */
    static String createActivity(String token, String title, String phone) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The DATA entry of the backend reply is a map, and its "aid" value becomes the id.
        // String.valueOf turns whatever type the backend used into text.
        HashMap<String, Object> data = (HashMap<String, Object>) Backend.call("activity_create", token, "title", title,
                "open_time", "" + (now + 86400), "end_time", "" + (now + 90000), "deadline", "" + (now + 80000),
                "address", "蠡湖", "phone", phone, "province", "10", "city", "157", "town", "1018",
                "lat", "31.49", "lng", "120.31", "content", "一起刷", "notice", "带护具", "cover", "", "imgs", "")
                .get(HttpUtil.DATA);
        return String.valueOf(data.get("aid"));
    }

    /**
     * Goes through my homepage's message entry rather than opening MessageActivity directly. Each
     * call builds a fresh list that reflects the conversations as they stand now.
     */
    private static MessageActivity messagesFromMain() throws Exception {
        MyHomepageActivity home = Ui.myHomepage();
        home.findViewById(R.id.tv_message).performClick();
        return Ui.next(home, MessageActivity.class);
    }

    /**
     * Fills the input and presses send. The sender's own rows later read as "我：" followed by the
     * text.
     */
    private static void say(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_content)).setText(text);
        Ui.click(chat, R.id.btn_send);
    }

    /**
     * Reaches one organizer's conversation from two places: the event's consult button and the
     * organizer's homepage. It then checks that both lead to the same history.
     */
    @Test
    public void chatsWithAnOrganizerAndFromAHomepage() throws Exception {
        String organizer = signIn(context, "13600000101", "老王");
        String aid = createActivity(organizer, "周末刷街", "13600000101");
        signIn(context, "13600000102", "小李");

        // Clicking consult before the organizer's name has loaded would start the chat without the
        // organizer's details. That is why the test waits for tv_person.
        ActivitysDetails details = Ui.open(ActivitysDetails.class, "aid", aid);
        TextView person = (TextView) details.findViewById(R.id.tv_person);
        Backend.await(() -> person.getText().toString().equals("老王"));
        Ui.click(details, R.id.btn_zx);
        ChatActivity chat = Ui.next(details, ChatActivity.class);
        assertEquals("老王", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        say(chat, "几点集合？");
        // Only the message just sent is listed, so the conversation starts empty for this new pair
        // of users.
        assertEquals("[我：几点集合？]", Ui.rows((ListView) chat.findViewById(R.id.lv)).toString());

        MessageActivity messages = messagesFromMain();
        ListView lv = (ListView) messages.findViewById(R.id.lv);
        // The conversation row starts with the peer's nickname and the last message. The row text
        // is passed as the failure message so a mismatch shows it.
        assertTrue(Ui.rows(lv).get(0), Ui.rows(lv).get(0).startsWith("老王 几点集合？"));
        Ui.tapRow(lv, 0);
        chat = Ui.next(messages, ChatActivity.class);
        say(chat, "好的");

        // the organizer row of the event opens the homepage, whose 私信 opens the same conversation
        Ui.click(details, R.id.rl_re);
        ToHomepageActivity home = Ui.next(details, ToHomepageActivity.class);
        TextView nick = (TextView) home.findViewById(R.id.tv_nickname);
        Backend.await(() -> nick.getText().toString().equals("老王"));
        Ui.click(home, R.id.btn_chat);
        chat = Ui.next(home, ChatActivity.class);
        // Both messages appear: one sent from the event's chat and one from the conversation list.
        // So the homepage's chat button continued the same conversation.
        assertEquals("[我：几点集合？, 我：好的]", Ui.rows((ListView) chat.findViewById(R.id.lv)).toString());
    }

    @Test
    public void chattingWithMyselfIsRefused() throws Exception {
        String me = signIn(context, "13600000103", "阿强");
        String aid = createActivity(me, "夜刷", "13600000103");
        ActivitysDetails details = Ui.open(ActivitysDetails.class, "aid", aid);
        TextView phone = (TextView) details.findViewById(R.id.tv_phone);
        // The phone field showing the organizer's own mobile signals that the details have loaded
        // with the current user as organizer.
        Backend.await(() -> phone.getText().toString().equals("13600000103"));
        Ui.click(details, R.id.btn_zx);
        ChatActivity chat = Ui.next(details, ChatActivity.class);
        // The chat screen rejects a conversation with the signed-in user, shows a toast and
        // finishes at once.
        assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isFinishing());
    }

    /**
     * 小周 sends two messages to 阿飞. Then 阿飞 signs in on the same device, receives them, shields 小周
     * from the homepage and unshields them again from the chat settings.
     */
    @Test
    public void messagesReachTheRecipientWhoShieldsTheSenderAndUnshieldsInSettings() throws Exception {
        signIn(context, "13600000104", "阿飞");
        String uid = context.getSharedPreferences("userInfo", 0).getString("uid", "");
        signIn(context, "13600000105", "小周");
        String senderUid = context.getSharedPreferences("userInfo", 0).getString("uid", "");
        ToHomepageActivity home = Ui.open(ToHomepageActivity.class, "uid", uid, "nickname", "阿飞");
        // A non-empty signature means the profile has loaded. Clicking chat earlier could start
        // the conversation without the peer's data.
        Backend.await(() -> ((TextView) home.findViewById(R.id.tv_sign)).length() > 0);
        Ui.click(home, R.id.btn_chat);
        ChatActivity chat = Ui.next(home, ChatActivity.class);
        say(chat, "周末一起？");
        say(chat, "蠡湖见");
        // Two messages to the same peer still make one conversation row.
        assertEquals(1, Ui.rows((ListView) messagesFromMain().findViewById(R.id.lv)).size());

        // the recipient logs in on this device: the open 消息 screen hears of both, the conversation waits unread
        signIn(context, "13600000104", "阿飞");
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("13600000105 蠡湖见", n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT));
        MessageActivity messages = messagesFromMain();
        ListView lv = (ListView) messages.findViewById(R.id.lv);
        assertEquals(1, Ui.rows(lv).size());
        // The recipient sees the sender's mobile, not the nickname. Next comes the last message,
        // then whatever sits in the middle (matched by ".*"), and the unread count of 2 at the
        // end.
        assertTrue(Ui.rows(lv).get(0), Ui.rows(lv).get(0).matches("13600000105 蠡湖见 .* 2"));
        Ui.tapRow(lv, 0);
        chat = Ui.next(messages, ChatActivity.class);
        assertEquals("[13600000105：周末一起？, 13600000105：蠡湖见]", Ui.rows((ListView) chat.findViewById(R.id.lv)).toString());

        ToHomepageActivity sender = Ui.open(ToHomepageActivity.class, "uid", senderUid, "nickname", "小周");
        Backend.await(() -> ((TextView) sender.findViewById(R.id.tv_sign)).length() > 0);
        // Shielding needs a confirmation dialog, and the toast only appears after confirming.
        Ui.click(sender, R.id.btn_shield);
        Ui.confirm();
        assertEquals("已屏蔽", ShadowToast.getTextOfLatestToast());
        messages = messagesFromMain();
        // A shielded sender's conversation is dropped from the list rather than just muted.
        assertEquals(0, Ui.rows((ListView) messages.findViewById(R.id.lv)).size());

        Ui.click(messages, R.id.tv_setting);
        ChatSettingActivity setting = Ui.next(messages, ChatSettingActivity.class);
        Ui.click(setting, R.id.ll_chat_em);
        ShieldActivity shield = Ui.next(setting, ShieldActivity.class);
        ListView shielded = (ListView) shield.findViewById(R.id.listview);
        // The shield list shows the shielded user by nickname.
        assertEquals("[小周]", Ui.rows(shielded).toString());
        // A long press offers unshielding behind a confirmation. Once confirmed, the row leaves
        // the list and the conversation returns to the 消息 list.
        Ui.longPressRow(shielded, 0);
        Ui.confirm();
        assertEquals(0, Ui.rows(shielded).size());
        assertTrue(Ui.rows((ListView) messagesFromMain().findViewById(R.id.lv)).get(0).startsWith("13600000105 蠡湖见"));
    }

    @Test
    public void aClosedListHearsNoMoreAndAShieldedSenderStaysQuietBesideOtherShieldedUsers() throws Exception {
        signIn(context, "13600000191", "小钱");
        String other = context.getSharedPreferences("userInfo", 0).getString("uid", "");
        signIn(context, "13600000192", "小孙");
        String sender = context.getSharedPreferences("userInfo", 0).getString("uid", "");
        signIn(context, "13600000190", "阿赵");
        // This list is created and destroyed while 阿赵 is signed in. Its rows are checked after a
        // later delivery, so the test can prove that a destroyed list no longer takes in new
        // messages.
        MessageActivity closed = Robolectric.buildActivity(MessageActivity.class).setup().pause().stop().destroy().get();
        signIn(context, "13600000192", "小孙");
        say(Ui.open(ChatActivity.class, "userId", "13600000190", "nickname", "阿赵"), "在吗");
        signIn(context, "13600000190", "阿赵");
        // 阿赵 received 小孙's message at this login, yet the destroyed list still shows nothing.
        assertEquals(0, Ui.rows((ListView) closed.findViewById(R.id.lv)).size());

        // 小钱 is shielded as well as 小孙. This checks that the sender is silenced even when it is
        // not the only entry in the shield list.
        for (String[] shield : new String[][]{{other, "小钱"}, {sender, "小孙"}}) {
            ToHomepageActivity page = Ui.open(ToHomepageActivity.class, "uid", shield[0], "nickname", shield[1]);
            Backend.await(() -> ((TextView) page.findViewById(R.id.tv_sign)).length() > 0);
            Ui.click(page, R.id.btn_shield);
            Ui.confirm();
        }
        // A live list is open this time, so a missing notification is not explained by the
        // closed-list case above.
        Ui.open(MessageActivity.class);
        signIn(context, "13600000192", "小孙");
        say(Ui.open(ChatActivity.class, "userId", "13600000190", "nickname", "阿赵"), "还在吗");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the earlier notifications means any notification counted below comes only from
        // this last login.
        nm.cancelAll();
        signIn(context, "13600000190", "阿赵");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Seeds one notice of each kind for 通知乙 from a second user's actions: a follow, two activity
     * signups, a like, plus the user's own competition signup. It then logs in through the UI so
     * the notices come in with that login.
     */
    @Test
    public void noticeCentreCountsUnreadAndOpensEachKind() throws Exception {
        String fan = Backend.loginAs(context, "13600000106", "粉丝甲");
        // The fan gets an avatar image so the test can later check that it loads in the like row.
        Backend.call("update_member", fan, "avatar_path", Backend.IMAGE);
        String fanUid = context.getSharedPreferences("userInfo", 0).getString("uid", "");
        String me = Backend.loginAs(context, "13600000107", "通知乙");
        String myUid = context.getSharedPreferences("userInfo", 0).getString("uid", "");
        Backend.call("attention", fan, "buid", myUid);
        for (String title : new String[]{"早刷", "晚刷"}) {
            Backend.call("activity_sign", fan, "aid", createActivity(me, title, "13600000107"), "name", "甲", "phone", "13600000106");
        }
        String sns = ((HashMap<?, ?>) Backend.call("publish", me, "content", "今天刷了十公里", "imgs", "")
                .get(HttpUtil.DATA)).get("sns_id").toString();
        Backend.call("hit_sns", fan, "sns_id", sns);
        Backend.call("match_sign", me, "mid", "2", "projects", "[{\"project_id\":\"3\"}]", "name", "乙",
                "phone", "13600000107", "price", "0");
        // Clearing the preferences logs the app out. The login below then goes through
        // LoginActivity and fetches the notices.
        context.getSharedPreferences("userInfo", 0).edit().clear().commit();

        // the notices arrive with the login
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.rb_me)).performClick();
        LoginActivity login = Ui.next(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_tel)).setText("13600000107");
        ((EditText) login.findViewById(R.id.et_psw)).setText("123456");
        Ui.click(login, R.id.btn_login);
        Backend.await(login::isFinishing);
        MyHomepageActivity home = Ui.myHomepage();
        home.findViewById(R.id.tv_notice).performClick();
        NoticeActivity notice = Ui.next(home, NoticeActivity.class);
        // The counts, in the helper's order, are new fans, competitions, system and activities.
        // The 2 comes from the fan signing up for both activities.
        assertEquals("1 1 1 2", badges(notice));
        ListView likes = (ListView) notice.findViewById(R.id.lv);
        assertTrue(Ui.rows(likes).get(0), Ui.rows(likes).get(0).endsWith("新的点赞 粉丝甲 赞了你的动态"));
        View like = likes.getAdapter().getView(0, null, likes);
        // The row view is built once from the adapter so the test can wait for the fan's avatar to
        // load into it.
        Backend.await(() -> Backend.loaded((ImageView) like.findViewById(R.id.riv_avatar)));
        Ui.tapRow(likes, 0);
        assertEquals(sns, Ui.started(notice, FriendsCircledDetails.class).getStringExtra("sns_id"));

        Ui.click(notice, R.id.rl_tab1);
        NewsFansActivity fans = Ui.next(notice, NewsFansActivity.class);
        ListView lv = (ListView) fans.findViewById(R.id.lv);
        assertEquals("[粉丝甲]", Ui.rows(lv).toString());
        Ui.tapRow(lv, 0);
        assertEquals(fanUid, Ui.started(fans, ToHomepageActivity.class).getStringExtra("uid"));
        // A long press opens a dialog whose commit button deletes the fan notice. Then the row
        // disappears.
        Ui.longPressRow(lv, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
        Backend.await(() -> Ui.rows(lv).isEmpty());
        // Asked with an empty message_ids value, the backend still reports five messages for this
        // user after the fan row is deleted.
        assertEquals(5, ((List<?>) Backend.call("sync_message", login.getSharedPreferences("userInfo", 0)
                .getString("authToken", ""), "message_ids", "").get(HttpUtil.DATA)).size());

        Ui.click(notice, R.id.rl_tab3);
        SystemNotificationActivity system = Ui.next(notice, SystemNotificationActivity.class);
        ListView slv = (ListView) system.findViewById(R.id.lv);
        // The system row's content view, not the row itself, opens the link, so the test builds
        // the row and clicks tv_content.
        View row = slv.getAdapter().getView(0, null, slv);
        assertTrue(Ui.texts(row), Ui.texts(row).contains("欢迎加入刷街"));
        row.findViewById(R.id.tv_content).performClick();
        SystemActivityWebView web = Ui.next(system, SystemActivityWebView.class);
        assertTrue(web.getIntent().getStringExtra("link_url").endsWith(".html"));

        Ui.click(notice, R.id.rl_tab2);
        EventNotificationActivity match = Ui.next(notice, EventNotificationActivity.class);
        assertTrue(Ui.rows((ListView) match.findViewById(R.id.lv)).get(0).contains("您已报名 苏州速度轮滑邀请赛"));
        Ui.click(notice, R.id.rl_tab4);
        ActivityNotification acts = Ui.next(notice, ActivityNotification.class);
        assertEquals(2, Ui.rows((ListView) acts.findViewById(R.id.lv)).size());

        home.findViewById(R.id.tv_notice).performClick();
        notice = Ui.next(home, NoticeActivity.class);
        // Opening each kind once marks it read. On return, every badge is hidden and the like list
        // is empty.
        assertEquals("0 0 0 0", badges(notice));
        assertEquals(0, Ui.rows((ListView) notice.findViewById(R.id.lv)).size());
    }

    @Test
    public void chatRules() throws Exception {
        signIn(context, "13600000108", "小吴");
        // The chat opens straight to a peer who has never signed in. Sending does not depend on
        // the peer existing on this device.
        ChatActivity chat = Ui.open(ChatActivity.class, "userId", "13600000109", "nickname", "小郑");
        // Sending with an empty input only shows a toast and adds no message.
        Ui.click(chat, R.id.btn_send);
        assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
        say(chat, "明天见");

        // clearing the history from the conversation list removes the conversation
        MessageActivity messages = messagesFromMain();
        ListView lv = (ListView) messages.findViewById(R.id.lv);
        assertTrue(Ui.rows(lv).get(0).startsWith("小郑 明天见"));
        Ui.tapRow(lv, 0);
        chat = Ui.next(messages, ChatActivity.class);
        // Clearing the history needs a confirmation and reports back to the conversation list
        // through the activity result.
        Ui.click(chat, R.id.tv_clear);
        Ui.confirm();
        ShadowActivity result = shadowOf(chat);
        // Robolectric does not deliver the result by itself. So the chat's result code and intent
        // are handed to the list, which then drops the conversation and shows the no-data image.
        shadowOf(messages).receiveResult(chat.getIntent(), result.getResultCode(), result.getResultIntent());
        assertEquals(0, Ui.rows(lv).size());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.iv_nodata).getVisibility());
    }

    /** the badges as the rows show them: new fans, competitions, system, activities */
    private static String badges(NoticeActivity notice) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.unread_msg_number1, R.id.unread_msg_number2, R.id.unread_msg_number4, R.id.unread_msg_number3}) {
            TextView t = (TextView) notice.findViewById(id);
            sb.append(sb.length() == 0 ? "" : " ").append(t.getVisibility() == View.VISIBLE ? t.getText() : "0");
        }
        return sb.toString();
    }
}
