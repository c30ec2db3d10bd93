/*
 * Runs a video search screen: a search click sends the trimmed text to the HttpUtil.video_list
 * endpoint, and the returned "models" list fills a grid. Every request sends type and sort as "0",
 * plus a token built from the current time in seconds and HttpUtil.KEY. A successful reply swaps
 * the adapter's list and refreshes the grid, showing iv_nodata when the list is empty; any other
 * status shows the server message as a toast. Tapping a cell opens VideoPlayDetailsActivity with
 * that row's video_id. A left-edge swipe, the back button and the back key each hide the soft
 * keyboard before the screen closes.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.customview.IconCenterEditText;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;
import brush.luck.com.library.Slidr;
import brush.luck.com.library.SlidrConfig;
import brush.luck.com.library.SlidrListener;
import brush.luck.com.library.SlidrPosition;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SearchVideoActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_back;
    private GridView mGridView;
    private ImageView iv_nodata;
    private IconCenterEditText icet_search;//搜索框
    protected SlidrConfig mConfig;


    private HashMap<String, Object> item = new HashMap<>();
    /**
     * type and sort stay "0" and go into every request; the search handler passes the typed text
     * as the keywords argument, so this keywords field keeps its initial value.
     */
    private String type = "0", sort = "0", keywords = "";
    /**
     * Starts empty and is handed to the adapter; each successful reply reassigns this field to the
     * new "models" list.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();

    private NewsVideoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_video);

        // Lets the user close the activity by sliding from the left edge; of the listener's
        // callbacks, only the close callback does anything.
        mConfig = new SlidrConfig.Builder()
                .sensitivity(1f)
                .position(SlidrPosition.LEFT)
                .velocityThreshold(2400)
                .distanceThreshold(.25f)
                .scrimStartAlpha(.6f)
                .scrimEndAlpha(.0f)
                .edge(true)
                .edgeSize(0.18f)
                .touchSize(32)
                .listener(new SlidrListener() {
                    @Override
                    public void onSlideStateChanged(int state) {
                    }

                    @Override
                    public void onSlideChange(float percent) {
                    }

                    @Override
                    public void onSlideOpened() {
                    }

                    @Override
                    public void onSlideClosed() {//关闭滑动时调用
                        // The keyboard was opened in onCreate, so it is dismissed here or it could
                        // stay up after the activity slides away.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(icet_search.getWindowToken(), 0);
                    }
                })
                .build();
        Slidr.attach(this, mConfig);

        mGridView = (GridView) findViewById(R.id.mGridView);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);

        icet_search = (IconCenterEditText) findViewById(R.id.icet_search);
        ll_back.setOnClickListener(this);

        // Searches only run on the search-icon click; text changes trigger nothing because the
        // TextWatcher below is empty.
        icet_search.setOnSearchClickListener(new IconCenterEditText.OnSearchClickListener() {
            @Override
            public void onSearchClick(View v) {
                String content = icet_search.getText().toString().trim();
                // No request is sent when Tools.isNull reports the trimmed text as null, so a box
                // holding only spaces does nothing.
                if (!Tools.isNull(content))
                    video_list(type, sort, content);
            }
        });

        icet_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        adapter = new NewsVideoAdapter(list);
        mGridView.setAdapter(adapter);

        // Asks for the keyboard as the screen opens so the user can type at once; this must come
        // after icet_search is found above.
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        //得到InputMethodManager的实例
        imm.showSoftInput(icet_search, InputMethodManager.SHOW_FORCED);
        //这个方法是切换开启与关闭状态的
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onClick(View v) {
        // Only ll_back is registered with this listener, so the back row is the only case handled.
        switch (v.getId()) {
            case R.id.ll_back:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(icet_search.getWindowToken(), 0);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key gets the same keyboard hiding and finish as the back row; every other key
        // goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(icet_search.getWindowToken(), 0);
                finish();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    private void video_list(String type, String sort, String keywords) {
        // SHOW_DIALOG goes out before the request. Both callbacks send CLOSE_DIALOG, so each request
        // ends with exactly one CLOSE_DIALOG.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        // Both callbacks touch views and the adapter directly.
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                @SuppressWarnings("unchecked")
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Only a status equal to HttpUtil.SUCCEED changes the grid; with any other status
                // the earlier results stay on screen.
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(
                        HttpUtil.SUCCEED)) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    // The adapter holds its own list reference, so this new list must be passed
                    // through setList before notifyDataSetChanged, or the grid would redraw the
                    // old rows.
                    list = (List<HashMap<String, Object>>) item.get("models");
                    if (list.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE hides the image but keeps its layout space.
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                } else {
                    T.showToast(mContext,
                            Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误"
                );
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // currentTimeMillis has 13 digits, and the first 10 give whole seconds, e.g. 1234567890123
        // becomes "1234567890". The same string is sent as "time" and hashed into "token".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // The saved authToken is sent when it exists; otherwise the value is an empty string.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("type", type);
        params.put("sort", sort);
        params.put("keywords", keywords);
        controller.getData(HttpUtil.video_list, params);
    }

    private class NewsVideoAdapter extends BaseAdapter {

        /**
         * Separate from the activity's field; it starts as the same object, but only setList
         * changes it later.
         */
        private List<HashMap<String, Object>> list;

        public void setList(List<HashMap<String, Object>> list) {
            this.list = list;
        }

        public NewsVideoAdapter(List<HashMap<String, Object>> list) {
            super();
            this.list = list;
        }

        @Override
        public int getCount() {
            // Cell count follows whatever list was last set, so it is 0 before the first
            // successful search.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position number itself; getView reads the row map straight from the
            // list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled cells reuse the Holder stored as the tag, so findViewById runs only when a
            // cell is first inflated.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.video_item, null);
                holder.iv_image = (ImageView) convertView
                        .findViewById(R.id.iv_image);
                holder.tv_title = (TextView) convertView
                        .findViewById(R.id.tv_title);
                holder.tv_play_num = (TextView) convertView
                        .findViewById(R.id.tv_play_num);
                holder.tv_message_num = (TextView) convertView
                        .findViewById(R.id.tv_message_num);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final HashMap<String, Object> map = list.get(position);
            final String title = Tools.formatString(map.get("title"));
            final String avatar = Tools.formatString(map.get("avatar"));

            final int play_num = Tools.formatInt(map
                    .get("play_num"));
            final int comment_num = Tools.formatInt(map
                    .get("comment_num"));
            // Rows with no usable title show a fixed placeholder text instead of an empty label.
            if (!Tools.isNull(title)) {
                holder.tv_title.setText(title);
            } else {
                holder.tv_title.setText("暂无标题");
            }

            if (!Tools.isNull(avatar)) {
                // Absolute URLs load as they are; any other value is treated as a relative path,
                // so "a.jpg" loads from HttpUtil.IMG_ROOT + "a.jpg". Glide sizes the image to
                // 320×240 and caches it on disk.
                if (avatar.startsWith("http")) {
                    Glide.with(getApplicationContext()).load(avatar).diskCacheStrategy(DiskCacheStrategy.ALL).override(320, 240).into(holder.iv_image);
                } else {
                    Glide.with(getApplicationContext()).load(HttpUtil.IMG_ROOT + avatar).diskCacheStrategy(DiskCacheStrategy.ALL).override(320, 240).into(holder.iv_image);
                }
            } else {
                // The fallback resource is set every time, so a reused cell never keeps the image
                // from an earlier row.
                holder.iv_image.setImageResource(R.mipmap.back_4b3);
            }

            // formatInt results are turned into text by string concatenation, e.g. 12 shows as
            // "12".
            holder.tv_play_num.setText(play_num + "");
            holder.tv_message_num.setText(comment_num + "");

            // The listener is set again on every bind, so a reused cell captures the current row's
            // map and not the map of the row it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // video_id is read when the cell is tapped and sent under the extra key
                    // "videoId", which is the name the details screen receives.
                    String video_id = Tools.formatString(map.get("video_id"));
                    // 用Bundle携带数据
                    Bundle bundle = new Bundle();
                    bundle.putString("videoId", video_id);
                    intent.setClass(mContext, VideoPlayDetailsActivity.class);

                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Caches the four child views of one cell so recycled cells skip repeated lookups.
         */
        class Holder {

            ImageView iv_image;
            TextView tv_title;
            TextView tv_play_num;
            TextView tv_message_num;

        }
    }
}
