/*
 * Shows the user's rank label and a six-item checklist of conditions, each marked √ or ×. onCreate
 * binds the views, starts the asynchronous check_apply request and then sets the label from the
 * stored rank_state, so the label shows first and the checklist fills in when the server answers.
 * A success response sets the six text views from flags in its data object. A response whose
 * status equals HttpUtil.noLogin runs Hxlogout instead, which signs out of the chat SDK and sends
 * the user to LoginActivity.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class MasterActivity extends BaseActivity{
    private LinearLayout ll_state;
    /**
     * tv_top1 to tv_top6 each hold one checklist line, in the same order as the six flags read in
     * check_apply.
     */
    private TextView tv_name,tv_top1,tv_top2,tv_top3,tv_top4,tv_top5,tv_top6;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        tv_name= (TextView) findViewById(R.id.tv_name);
        ll_state= (LinearLayout) findViewById(R.id.ll_state);
        tv_top1= (TextView) findViewById(R.id.tv_top1);
        tv_top2= (TextView) findViewById(R.id.tv_top2);
        tv_top3= (TextView) findViewById(R.id.tv_top3);
        tv_top4= (TextView) findViewById(R.id.tv_top4);
        tv_top5= (TextView) findViewById(R.id.tv_top5);
        tv_top6= (TextView) findViewById(R.id.tv_top6);
        check_apply();
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // rank_state defaults to an empty string. "0", "1" and "2" each show a label and reveal
        // ll_state, while "3" blanks the name and hides ll_state. Any other value, empty included,
        // leaves both as the layout defines them.
        String rank_state=sp.getString("rank_state","");
        if(!Tools.isNull(rank_state)&&rank_state.equals("0")){
            tv_name.setText("当前状态：普通用户");
            ll_state.setVisibility(View.VISIBLE);
        }else if(!Tools.isNull(rank_state)&&rank_state.equals("1")){
            tv_name.setText("当前状态：刷刷达人");
            ll_state.setVisibility(View.VISIBLE);
        }else if(!Tools.isNull(rank_state)&&rank_state.equals("2")){
            tv_name.setText("当前状态：刷刷明星");
            ll_state.setVisibility(View.VISIBLE);
        }else if(!Tools.isNull(rank_state)&&rank_state.equals("3")){
            tv_name.setText("");
            ll_state.setVisibility(View.GONE);
        }
    }
    /**
     * Builds a signed request to HttpUtil.check_apply. The listener runs later, when the
     * controller reports success or failure, so nothing after getData waits for the result.
     */
    private void check_apply(){

        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                     // From here on, map is the data object rather than the response envelope, so
                     // the six flags are read from inside it.
                     map=(HashMap<String, Object>) map.get(HttpUtil.DATA);

                        int avatar_state=Tools.formatInt(map.get("avatar_state"));
                        int sns_state=Tools.formatInt(map.get("sns_state"));
                        int activity_state=Tools.formatInt(map.get("activity_state"));
                        int match_state=Tools.formatInt(map.get("match_state"));
                        int recommend_state=Tools.formatInt(map.get("recommend_state"));
                        int distance_state=Tools.formatInt(map.get("distance_state"));
                        // A flag counts as met only when it equals 1. For example, avatar_state 1
                        // ends tv_top1 with √, while 0 or any other value ends it with ×.
                        if(avatar_state==1){
                            tv_top1.setText("1.有头像、粉丝数不低于166，关注数不低于66，且是刷刷活跃用户。√ ");
                        }else{
                            tv_top1.setText("1.有头像、粉丝数不低于166，关注数不低于66，且是刷刷活跃用户。×");
                        }
                        if(sns_state==1){
                            tv_top2.setText("2.刷友圈发布内容不少于16条。√ ");
                        }else{
                            tv_top2.setText("2.刷友圈发布内容不少于16条。×");
                        }
                        if(activity_state==1){
                            tv_top3.setText("3.在刷刷中参与附近活动不少于6次。√ ");
                        }else{
                            tv_top3.setText("3.在刷刷中参与附近活动不少于6次。×");
                        }
                        if(match_state==1){
                            tv_top4.setText("4.在刷刷赛事，报名参赛次数不少于6次。√");
                        }else{
                            tv_top4.setText("4.在刷刷赛事，报名参赛次数不少于6次。×");
                        }
                        if(recommend_state==1){
                            tv_top5.setText("5.刷友圈图文被推荐不少于6条。√");
                        }else{
                            tv_top5.setText("5.刷友圈图文被推荐不少于6条。×");
                        }
                        if(distance_state==1){
                            tv_top6.setText("6.刷刷刷街总里程不少于6公里。√");
                        }else{
                            tv_top6.setText("6.刷刷刷街总里程不少于6公里。×");
                        }



                } else if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                    // Any other non-success status is ignored without feedback, and the six lines
                    // keep their layout text.
                    Hxlogout();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // The first ten digits of the millisecond clock give whole seconds for 13-digit values, so
        // 1700000000123 becomes "1700000000". That one string is hashed with HttpUtil.KEY into
        // token and also sent as time, so both parameters come from the same value.
        String time = String.valueOf(System.currentTimeMillis())
                .substring(0, 10);
        map.put("token",
                MD5.Md5(time + HttpUtil.KEY));
        map.put("time", time);
        map.put("authToken", sp.getString("authToken", ""));
        map.put("uid", sp.getString("uid",""));
        controller.getData(HttpUtil.check_apply, map);
    }
    /**
     * Called when the server reports the session as not logged in. It logs out of the chat SDK
     * with logout(true, ...) and acts on the outcome only through the callback.
     */
    private void Hxlogout() {
        EMChatManager.getInstance().logout(true,new EMCallBack() {

            @Override
            public void onSuccess() {
                // Both outcomes go through runOnUiThread, so the activity calls and the toast run
                // on the main thread whichever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startAct(LoginActivity.class);
                        // The login screen is started before edit is cleared and committed, and
                        // finish() comes last so this activity leaves the back stack.
                        edit.clear();
                        edit.commit();
                        finish();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error nothing is cleared and the activity stays open; this toast is
                        // the only effect.
                        T.showToast(mContext,"unbind devicetokens failed");
                    }
                });
            }
        });
    }
}
