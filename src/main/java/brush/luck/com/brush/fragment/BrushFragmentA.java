/*
 * Shows the user's distance, time and count totals and a start button that opens BrushActivity.
 * Each onResume first displays the values cached in "userInfo" and then requests fresh ones; a
 * successful response writes them back and redisplays them. A not-logged-in status logs out of the
 * EaseMob chat service, clears the preferences and opens login. Returning RESULT_OK from
 * BrushActivity triggers another fetch.
 */
package brush.luck.com.brush.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.BrushActivity;
import brush.luck.com.brush.activity.LoginActivity;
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

public class BrushFragmentA extends BaseFragment implements View.OnClickListener{
    private ImageView iv_start;
    /**
     * Hides the base class edit field; initViews assigns it from the same sp, so both edit the
     * "userInfo" file.
     */
    private SharedPreferences.Editor edit;
    private TextView tv_distance,tv_hour,tv_number;
    private View rootView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_brushs_kate, container, false);
            // Runs before initViews here, because initViews sets the listener on iv_start, which
            // findViews assigns.
            findViews();
            initViews();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        edit = sp.edit();
        iv_start.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request is started first, but initBrush shows the cached values at once while the
        // response is pending.
        other_info();
        initBrush();
    }

    private void initBrush(){
        // Missing keys default to "", so the fields stay blank until the first successful fetch.
        String distance_num = sp.getString("distance_num","");
        String time_num = sp.getString("time_num","");
        String times_num = sp.getString("times_num","");
        tv_distance.setText(distance_num);
        tv_hour.setText(time_num);
        tv_number.setText(times_num);
    }

    @Override
    public void findViews() {
        iv_start = (ImageView) rootView.findViewById(R.id.iv_start);
        tv_distance = (TextView) rootView.findViewById(R.id.tv_distance);
        tv_hour = (TextView) rootView.findViewById(R.id.tv_hour);
        tv_number = (TextView) rootView.findViewById(R.id.tv_number);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_start:
                Intent mIntent_start = new Intent();
                mIntent_start.setClass(mContext,BrushActivity.class);
                // Request code 1 is the only one onActivityResult handles, and it refetches the
                // totals.
                startActivityForResult(mIntent_start, 1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{
            if (resultCode == getActivity().RESULT_OK){
                switch (requestCode) {
                    case 1:
                        other_info();
                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void other_info(){
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                String jsonStr = response.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // The status is compared as a formatted string; any status other than success or
                // noLogin is ignored, and the cached values stay on screen.
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)){
                    // The data entry is cast to a map; each total is run through
                    // Tools.formatString before it is stored and shown by initBrush.
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    edit.putString("distance_num",Tools.formatString(item.get("distance_num")));
                    edit.putString("time_num",Tools.formatString(item.get("time_num")));
                    edit.putString("times_num",Tools.formatString(item.get("times_num")));
                    edit.commit();
                    initBrush();
                }else if(Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)){
                    Hxlogout();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity response) {
                // On a failed request only a toast appears, and the cached values stay on screen.
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // Takes the first ten digits of the millisecond clock, i.e. whole seconds, e.g.
        // 1700000000123 becomes "1700000000"; this holds while the clock has 13 digits.
        String time = String.valueOf(System.currentTimeMillis()).substring(0,10);
        // The token is the MD5 of those seconds followed by HttpUtil.KEY, sent together with the
        // same time value.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("uid", sp.getString("uid", ""));
        controller.getData(HttpUtil.user_other_info, params);
    }
    //环信退出
    private void Hxlogout(){
        EMChatManager.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The callback is posted to the UI thread before it starts an activity or shows a
                // toast.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startAct(LoginActivity.class);
                        // Clearing the editor removes every "userInfo" key, including uid and
                        // authToken, so AboutBaseFragment's uid check then treats the user as
                        // logged out.
                        edit.clear();
                        edit.commit();
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {

            }

            @Override
            public void onError(int i, String s) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        T.showToast(mContext, "unbind devicetokens failed");
                    }
                });
            }
        });
    }

}
