/*
 * Composes a post made of text plus up to nine gallery images, then publishes it. Picked images
 * are shown in a grid from mDataList, and each pick uploads the whole list at once. The server's
 * returned values replace imgs, and publish joins them with "#" into one field. A "not logged in"
 * answer to the publish request logs out of the chat SDK, clears saved preferences and goes to the
 * login screen. Leaving with text or images present asks for confirmation first.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import brush.luck.com.brush.R;
import brush.luck.com.brush.album.ImageAlbumAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.dialog.AlertDialog;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.MD5Util;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 发布说说
 */
public class ReleaseSaidActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_back, ll_release;

    /**
     * Request code that ties the picker's result back to this screen in onActivityResult.
     */
    private static final int REQUEST_IMAGE = 2;

    private ImageAlbumAdapter mAdapter;
    private GridView mGridView;

    /**
     * Local file paths of the chosen images, in grid order. The adapter reads it, and uploads
     * sends it.
     */
    public List<String> mDataList = new ArrayList<>();
    /**
     * Values the upload request returned. Their order is taken to match mDataList, and publish
     * sends them as the imgs field.
     */
    public List<String> imgs = new ArrayList<>();

    private EditText et_content;

    private boolean isUpload = false;
    /**
     * One slot per allowed image. uploads fills slot i from mDataList position i.
     */
    private File[] file = new File[9];
    private String ids = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_said);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_release = (LinearLayout) findViewById(R.id.ll_release);
        mGridView = (GridView) findViewById(R.id.mGridView);
        et_content = (EditText) findViewById(R.id.et_content);
        ll_back.setOnClickListener(this);
        ll_release.setOnClickListener(this);

        // The adapter starts with this list object. onActivityResult later swaps in a new list and
        // passes it to the adapter through setmDataList.
        mAdapter = new ImageAlbumAdapter(this, mDataList);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the cell just past the last image opens the picker. Taps on an
                // image cell do nothing here.
                if (position == getDataSize()) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard before the picker screen opens.
                    imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
                    // 多选模式
                    PictureSelector.create(ReleaseSaidActivity.this)
                            .openGallery(PictureMimeType.ofImage())
                            .selectionMode(2)
                            .isGif(false)
                            .compress(true)
                            .maxSelectNum(9 - mDataList.size())
                            .forResult(REQUEST_IMAGE);
                }
            }
        });
        // 长按某个Item触发删除图片的dialog
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                           int position, long id) {
                // A long press on the add cell (or on an empty list) is ignored. Returning true
                // consumes the press either way.
                if (null == mDataList || position >= mDataList.size()) {
                    return true;
                }
                showDeleteDialog(position);
                return true;
            }

        });
    }

    /**
     * 删除一张图片
     */
    private void showDeleteDialog(final int i) {
        // The cancel button's empty handler just lets the dialog close with the lists unchanged.
        new AlertDialog(mContext).builder()
                .setTitle("提示").setMsg("确定要删除此图片吗？")
                .setCancelable(true)
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same index is removed from both lists. imgs is left alone while
                        // empty, for example before any upload has answered.
                        mDataList.remove(i);
                        if (imgs.size() > 0) {
                            imgs.remove(i);
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }).show();
    }

    private int getDataSize() {
        // Reports 0 for a null list, so the item click check still has a position to compare
        // against.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                // Text or any image makes the back row ask before leaving. An empty screen clears
                // the grid and finishes at once.
                if (!Tools.isNull(et_content) || mDataList.size() > 0) {
                    showTDialog();
                } else {
                    mDataList.clear();
                    mAdapter.notifyDataSetChanged();
                    finish();
                }

                break;
            case R.id.ll_release:
                // The trimmed text is sent even when empty, and publish then sends an empty
                // content field.
                String content = et_content.getText().toString().trim();
                publish(content);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new selection is added to mDataList, and the compressed path is used when the
        // picker made one.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (null != selectList && selectList.size() > 0) {
                // New entries go into a fresh copy, so the adapter's old list reference is not
                // changed in place.
                mDataList = new ArrayList<>(mDataList);
                for (LocalMedia media : selectList) {
                    String path;
                    if (media.isCompressed()) {
                        path = media.getCompressPath();// 压缩图的地址
                    } else {
                        path = media.getPath();// 原图的地址
                    }
                    mDataList.add(path);

                }
            }
            // Runs on every OK result and sends all paths again, including ones uploaded earlier.
            // The picker's cap of 9 minus the current count keeps the list within the nine slots
            // of file.
            uploads(mDataList);
        }
        // This refresh also runs for cancelled picks and other request codes. In those cases the
        // grid is redrawn from the unchanged list.
        mAdapter.setmDataList(mDataList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Same rule as the back row: confirm when there is text or an image, otherwise
                // clear and finish.
                if (!Tools.isNull(et_content) || mDataList.size() > 0) {
                    showTDialog();
                } else {
                    mDataList.clear();
                    mAdapter.notifyDataSetChanged();
                    finish();
                }
                // Back is reported as not handled here. Every other key goes to the default
                // handling.
                handled = false;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * 放弃发帖提示框
     */
    private void showTDialog() {
        // Only the confirm button finishes the activity. Cancel leaves the draft in place.
        new AlertDialog(mContext).builder()
                .setTitle("温馨提示").setMsg("亲，确定要放弃本次发帖吗？")
                .setCancelable(true)
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).show();
    }

    /**
     * 上传图片
     */
    private void uploads(List<String> mDataLis) {
        // Progress is shown through the base activity's handler, and each callback sends
        // CLOSE_DIALOG to close it.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // The response's data value replaces imgs as a whole, so its length follows
                    // the latest upload and not earlier ones.
                    imgs = (List<String>) data.get(HttpUtil.DATA);
                    System.out.println("" + imgs.size());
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

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        LinkedHashMap<String, File> file_params = new LinkedHashMap<>();
        // The request is signed like the other requests: seconds string, its MD5 with the key
        // appended, and the saved authToken.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // A fresh array each call, so slots from an earlier, longer list do not linger.
        file = new File[9];
        for (int i = 0; i < mDataLis.size(); i++) {
            String path = mDataLis.get(i);
            file[i] = new File(path);
            // Files go out as multipart parts named imgs0, imgs1 and so on, in list order.
            file_params.put("imgs" + i, file[i]);
        }
        controller.getData(HttpUtil.index_uploads, params, file_params);
    }

    /**
     * 发布说说
     *
     * @param content
     */
    private void publish(String content) {
        // The dialog closes in both callbacks. The status is compared against SUCCEED first, then
        // against noLogin.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    mDataList.clear();
                    mAdapter.notifyDataSetChanged();
                    et_content.setText("");
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                    // RESULT_OK tells the calling screen the post went through.
                    setResult(RESULT_OK);
                    finish();
                } else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                    Hxlogout();
                } else {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                T.showToast(mContext, "网络错误");
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
            }
        });

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        // Same time and token scheme as the upload, computed through MD5Util.
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        // Tools.isNull decides between the trimmed text and an empty string, so the field is
        // always present.
        if (!Tools.isNull(content))
            params.put("content", content.trim());
        else
            params.put("content", "");

        ids = "";
        // Each value gets a trailing "#", so ["a","b"] builds "a#b#", and the trim below sends
        // "a#b".
        for (int i = 0; i < imgs.size(); i++) {
            ids = ids + imgs.get(i) + "#";
        }
        // With no uploaded values ids stays empty and the imgs field is sent as "".
        if (!Tools.isNull(ids)) {
            if (ids.endsWith("#"))
                params.put("imgs", ids.substring(0, ids.length() - 1));
            else
                params.put("imgs", ids);
        } else
            params.put("imgs", "");

        // Coordinates and address come from MyApplication's static fields, converted to strings by
        // concatenation.
        params.put("lat", MyApplication.lat + "");
        params.put("lng", MyApplication.lng + "");
        params.put("location", MyApplication.address);
        controller.getData(HttpUtil.publish, params);
    }

    private void Hxlogout() {
        // The chat logout calls back on another thread. Both outcomes hop to the UI thread with
        // runOnUiThread before touching views or starting activities.
        EMChatManager.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opens login, clears and commits the shared preferences editor, then
                        // closes this screen.
                        startAct(LoginActivity.class);
                        edit.clear();
                        edit.commit();
                        finish();
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {

            }

            @Override
            public void onError(int i, final String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the user only gets a toast and stays on this screen.
                        T.showToast(mContext, "unbind devicetokens failed");
                    }
                });
            }
        });
    }
}
