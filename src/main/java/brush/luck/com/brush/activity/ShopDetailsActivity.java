/*
 * Store detail page: it first draws any row passed in as the map extra, then requests full details
 * and redraws them through show. url, key, id and editClass are protected fields, so the same
 * screen can point at another endpoint and editor. show stores the response map, which image()
 * later reads for the image root; it also fills the text fields, shows the edit button only to the
 * owner and rebuilds the gallery. Coming back from the editor with RESULT_OK reloads the page and
 * passes RESULT_OK on to the caller.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.pc.ioc.internet.ResponseEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.MD5Util;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 店铺详情（store_info）：封面、标志、名称、地址（地图）、联系人与电话、详情、公告、图片；店主可编辑（UpdateShopActivity）
 */
public class ShopDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * key names both the request parameter and the extra handed to the editor, so it must stay in
     * step with url.
     */
    protected String id, url = HttpUtil.store_info, key = "store_id";
    protected Class editClass = UpdateShopActivity.class;
    private HashMap<String, Object> map;
    private TextView tv_name, tv_address, tv_contact, tv_phone, tv_content, tv_notice;
    private ImageView iv_cover, iv_logo;
    private LinearLayout ll_images, ll_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_details);
        // id is read from the store_id extra only while it is still null, so a value set earlier
        // wins.
        if (id == null) {
            id = getIntent().getStringExtra("store_id");
        }
        findViewById(R.id.ll_back).setOnClickListener(this);
        ll_right = (LinearLayout) findViewById(R.id.ll_right);
        ll_right.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.edit);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_contact = (TextView) findViewById(R.id.tv_contact);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_notice = (TextView) findViewById(R.id.tv_notice);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        ll_images = (LinearLayout) findViewById(R.id.ll_images);
        tv_address.setOnClickListener(this);
        tv_phone.setOnClickListener(this);
        HashMap<String, Object> row = (HashMap<String, Object>) getIntent().getSerializableExtra("map");
        if (row != null) {
            // Shows the passed-in data at once so the page is not empty while info() runs; the
            // reply then overwrites it.
            show(row);
        }
        info();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_right:
                Intent intent = new Intent(mContext, editClass);
                // Request code 1 is sent, but onActivityResult reacts to any request code that
                // comes back with RESULT_OK.
                intent.putExtra(key, id);
                startActivityForResult(intent, 1);
                break;
            case R.id.tv_address:
                // The map opens only when a latitude is present; lat and lng are parsed as
                // doubles, and the shown address is passed as the label.
                if (map != null && !Tools.isNull(map.get("lat"))) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("latitude", Tools.formatDouble(map.get("lat")));
                    bundle.putDouble("longitude", Tools.formatDouble(map.get("lng")));
                    bundle.putString("address", tv_address.getText().toString());
                    startAct(BaiduMapActivity.class, bundle);
                }
                break;
            case R.id.tv_phone:
                // Dialing needs a non-empty phone in the current map; the tv_phone text with its
                // prefix is not used.
                if (map != null && !Tools.isNull(map.get("phone"))) {
                    Tools.callPhone(Tools.formatString(map.get("phone")), mContext);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Passes the edit on to whoever opened this screen, then fetches again so the page
            // shows the saved values.
            setResult(RESULT_OK);
            info();
        }
    }

    private void image(String path, ImageView iv) {
        if (!Tools.isNull(path)) {
            // The full URL is img_path_url from the current map, a slash, then the path, so map
            // must be set before this runs; an empty path loads nothing.
            ImageLoader.getInstance().displayImage(Tools.formatString(map.get("img_path_url")) + "/" + path, iv,
                    MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
        }
    }

    private void show(HashMap<String, Object> m) {
        // Set first because image() below reads img_path_url from it.
        map = m;
        String title = Tools.formatString(m.get("title"));
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        tv_name.setText(title);
        // City and street are joined with a space.
        tv_address.setText(Tools.formatString(m.get("city_cn")) + " " + Tools.formatString(m.get("address")));
        tv_contact.setText("联系人：" + Tools.formatString(m.get("contact")));
        tv_phone.setText("电话：" + Tools.formatString(m.get("phone")));
        tv_content.setText(Tools.formatString(m.get("content")));
        tv_notice.setText(Tools.formatString(m.get("notice")));
        // INVISIBLE hides the edit button but keeps its space; it is shown only when the store's
        // uid equals the logged-in uid.
        ll_right.setVisibility(Tools.judgeStringEquals(Tools.formatString(m.get("uid")), sp.getString("uid", "")) ? View.VISIBLE : View.INVISIBLE);
        image(Tools.formatString(m.get("cover")), iv_cover);
        // Uses the owner's avatar when there is no logo.
        image(Tools.isNull(m.get("logo")) ? Tools.formatString(m.get("uavatar")) : Tools.formatString(m.get("logo")), iv_logo);
        // Old gallery views are removed so a reload does not show the images twice.
        ll_images.removeAllViews();
        // imgs is used only when it was parsed as a list; any other value leaves the gallery
        // empty.
        if (m.get("imgs") instanceof List) {
            for (Object path : (List<?>) m.get("imgs")) {
                ImageView iv = new ImageView(mContext);
                iv.setAdjustViewBounds(true);
                // 6 dp of bottom padding separates the stacked images.
                iv.setPadding(0, 0, 0, Tools.dp2px(6, mContext));
                ll_images.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                image(Tools.formatString(path), iv);
            }
        }
    }

    /** 详情 */
    private void info() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(status.getContentAsString());
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    show((HashMap<String, Object>) data.get(HttpUtil.DATA));
                } else {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // Timestamp in seconds (the first ten digits of the millisecond clock) sent with its MD5
        // signature over HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // key and id come from the protected fields, so changing them changes both what is
        // requested and from which endpoint, along with url.
        params.put(key, id);
        controller.getData(url, params);
    }
}
