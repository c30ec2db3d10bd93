/*
 * Provides the settings screen: logout, cache clearing, a customer-service call, links to the
 * about, feedback and change-password screens, and an in-app update check. Clicks are routed
 * through onClick. The update path runs updateVersion, then the update dialog, then downLoadApk,
 * which starts a worker thread that streams the APK through getFileFromServer, checks its
 * signature with isSignedLikeThisApp and hands it to the package installer. The worker reports
 * progress to the handler field, which drives the shared SVProgressHUD. Logout calls the server
 * first; whatever the server answers, it then clears the preferences editor and logs out of the
 * chat SDK.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.application.ApplicationManager;
import brush.luck.com.brush.dialog.AlertDialog;
import brush.luck.com.brush.dialog.CustomAlertDialog;
import brush.luck.com.brush.dialog.SVProgressHUD;
import brush.luck.com.brush.fragment.BrushFriendsCircle;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.huanxin.DemoHXSDKHelper;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.DataCleanManager;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 设置管理界面
 * 
 */
public class SettingActivity extends BaseActivity implements OnClickListener {

	private Button btn_logout;
	private LinearLayout ll_back;
	private RelativeLayout rl_clear;
	private RelativeLayout rl_phone;
	private RelativeLayout rl_about;
	private RelativeLayout rl_feedback;
	private RelativeLayout rl_update;
	private TextView tv_clear;
    private RelativeLayout ll_modify_psw;
	private TextView tv_version;
	/**
	 * Human-readable cache size from DataCleanManager, shown in tv_clear; it is recomputed after
	 * each clear.
	 */
	private String cacheSize;
    /**
     * The single progress HUD used by the download path: handler messages 1, 0 and 2 show it,
     * update it and dismiss it.
     */
    private SVProgressHUD pd;
    /**
     * Editor on the base activity's sp preferences, created once in onCreate; logout later calls
     * clear() and commit() on it, which removes every key in that preferences file.
     */
    private SharedPreferences.Editor edit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ApplicationManager.addLogoutActivity(this);
        pd = new SVProgressHUD(mContext);

        // The editor must exist before any logout callback can run, so it is created before the
        // views and listeners are wired.
        edit = sp.edit();


        initViews();
    }

    /**
     * Binds the views, routes every clickable row to onClick, fills the version label and shows
     * the current size of the external cache.
     */
    private void initViews() {
        btn_logout = (Button) findViewById(R.id.btn_logout);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		rl_clear = (RelativeLayout) findViewById(R.id.rl_clear);
		rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		rl_update = (RelativeLayout) findViewById(R.id.rl_update);
		tv_clear = (TextView) findViewById(R.id.tv_clear);

        ll_modify_psw = (RelativeLayout) findViewById(R.id.ll_modify_psw);
		tv_version = (TextView) findViewById(R.id.tv_version);

        ll_modify_psw.setOnClickListener(this);
		btn_logout.setOnClickListener(this);
		rl_clear.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		rl_phone.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		rl_update.setOnClickListener(this);

		// The version name is the display string; the update check compares the integer version
		// code instead.
		tv_version.setText("当前版本 " + Tools.getVersionName(mContext));

        // 获取已有缓存大小
        try {
            // getExternalCacheDir can return null when external storage is unavailable, and the
            // catch then leaves the cache label unchanged.
            if(mContext.getExternalCacheDir().exists()){
                cacheSize = DataCleanManager.getCacheSize(mContext.getExternalCacheDir());
                tv_clear.setText((cacheSize));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// 返回
			finish();
			break;
		case R.id.btn_logout:
			// 退出登录
			showLogoutDialog();
			break;
		case R.id.rl_clear:
			showClearDialog();
			break;
		case R.id.rl_phone:
            showDialog();
			break;
		case R.id.rl_about:
			startAct(AboutActivity.class);
			break;
		case R.id.rl_feedback:
			startAct(FeedbackActivity.class);
			break;
		case R.id.rl_update:
            // The installed version code is read on each tap, so the check always compares against
            // the version actually running.
            int old_versionCode = Tools.getVersionCode(mContext);
            updateVersion(old_versionCode);
			break;
        case R.id.ll_modify_psw:
            startAct(UpdatePswActivity.class);
            break;
		}
	}

    /**
     * Sends the installed version code to the update endpoint. The reply's data map holds the
     * server's code under "title", plus version_num, desc, base_url and down_url. The HUD is shown
     * before the request and closed first thing in both callbacks.
     */
    private void updateVersion(final int version){

        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);

        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> content = JsonUtil.parseJsonFinal(jsonStr);
                String head_status = Tools.formatString(content.get(HttpUtil.STATUS));

                // Only a success status leads to comparing versions; any other status shows the
                // server's message as a toast.
                if (head_status.equals(HttpUtil.SUCCEED)) {

                    Tools.formatString(content.get(HttpUtil.MSG));
                    HashMap<String, Object> dataMap = (HashMap<String, Object>) content.get(HttpUtil.DATA);
                    // The server's version code is read from the "title" key, the same key used to
                    // send the installed code.
                    final int newCode = Tools.formatInt(dataMap.get("title"));
                    String version_num = Tools.formatString(dataMap.get("version_num"));
                    String desc = Tools.formatString(dataMap.get("desc"));
                    String down_url = Tools.formatString(dataMap.get("down_url"));
                    String base_url = Tools.formatString(dataMap.get("base_url"));
                    // Any difference counts as an update. With installed 5, a server value of 6
                    // opens the update dialog, and a server value of 5 shows the up-to-date toast.
                    if(version == newCode){
                        T.showToast(mContext,"当前已是最新版本");
                    }
                    else{
                        showDialogUpdateVersion(base_url + "/" + down_url, version_num, desc);
                    }

                }
                else{
                    Toast.makeText(mContext,Tools.formatString(content.get(HttpUtil.MSG)),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                Toast.makeText(mContext,"网络错误",Toast.LENGTH_SHORT).show();
            }
        });

        // The first ten digits of the epoch milliseconds are the epoch seconds: 1700000000123
        // becomes "1700000000".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        // The token is the MD5 of the seconds string followed by HttpUtil.KEY, and the time is
        // sent alongside so the two can be checked together.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("title", version + "");

        dataController.getData(HttpUtil.difficult, params);
    }

    /**
     * Builds the "new version" dialog; an empty description falls back to a default prompt. Only
     * the positive button acts, passing the full URL to downLoadApk.
     */
    private void showDialogUpdateVersion(final String url,String version, String ms) {
        String msg = ms;
        if(Tools.isNull(msg)){//判断是否为空
            msg = "亲，检测到有新版本，是否更新？";
        }else{
            msg = ms;
        }

        AlertDialog dialog = new AlertDialog(mContext).builder();
        dialog.setTitle("发现新版本" + version).setMsg(msg)
                .setCancelable(true)
                .setNegativeButton("稍候在说", new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setPositiveButton("立即更新", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        downLoadApk(url);
                    }
                }).show();
    }

    /**
     * Shows the HUD at 0% and then downloads on a new thread, because a network read is not
     * allowed on the main thread. Message 2 closes the HUD both after the download and on any
     * exception.
     */
    protected void downLoadApk(final String url) {

        handler.sendEmptyMessage(1);

        new Thread(){
            public void run() {
                try {
                    // Blocks until the whole file is written. It returns null when external
                    // storage is not mounted.
                    File file = getFileFromServer(url, pd);
                    //安装应用
                    handler.sendEmptyMessage(2);
                    // A file that is present but not signed like the running app is deleted and
                    // never offered to the installer.
                    if (file != null && !isSignedLikeThisApp(file)) {
                        file.delete();
                        return;
                    }
                    // Runs on the worker thread, passing the file and the activity context to the
                    // installer intent.
                    Instanll(file, mContext);

                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            };
        }.start();
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, declares this
     * app's package name, and has signatures equal to those of the installed package. Every other
     * case, including a lookup failure, returns false.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // A different package name is rejected before any comparison, so an unrelated APK with
        // matching keys still fails.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the arrays element by element, so the count and order of the
            // signatures must match as well.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system installer with a file URI and the APK MIME type.
     */
    private void Instanll(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets the intent start even when the context is not on an
        // activity's task stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        //安装包的路径
        Uri uri = Uri.fromFile(file);
        //设置intent的data和Type属性。
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        //跳转
        context.startActivity(intent);
    }

    /**
     * Main-thread handler for download progress. Message 0 carries a percentage in arg1, 1 shows
     * the HUD at 0%, and 2 dismisses it if it is showing.
     */
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 0:

                    // arg1 is the whole percentage computed in getFileFromServer, from 0 to 100.
                    int count = msg.arg1;
                    pd.getProgressBar().setProgress(count);
                    pd.setText("更新进度 " + count + "%");

                    break;
                case 1:
                    pd.show();
                    pd.showWithStatus("更新进度 0%", SVProgressHUD.SVProgressHUDMaskType.Black);
                    break;
                // Dismissing is guarded because message 2 can be sent both after the download and
                // from the catch block.
                case 2:
                    if(pd != null && pd.isShowing()){
                        pd.dismiss();
                    }
                default:
                    break;
            }
        };
    };

    /**
     * 从服务器中下载APK
     */
    public File getFileFromServer(String path, SVProgressHUD pd) throws Exception{
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            // The connect timeout is 5000 ms; the content length read below becomes the
            // denominator of the percentage.
            URL url = new URL(path);
            HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            //获取到文件的大小
            pd.getProgressBar().setMax(conn.getContentLength());
            // Holding the length as a double makes total/filelength a floating division rather
            // than integer division, which would round to 0.
            double filelength = conn.getContentLength();
            InputStream is = conn.getInputStream();
            // The name is the index of the last slash followed by the current milliseconds and
            // ".apk", so each download gets a new file in the storage root.
            File file = new File(Environment.getExternalStorageDirectory(), path.lastIndexOf("/")+System.currentTimeMillis() + ".apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len ;
            int total=0;
            while((len =bis.read(buffer))!=-1){
                fos.write(buffer, 0, len);
                // After 512000 of 1024000 bytes, total/filelength is 0.5, so count is floor(50.0)
                // = 50; one progress message is posted per 1024-byte buffer read.
                total+= len;
                //获取当前下载进度
                int count = (int) Math.floor((total/filelength)*100);

                Message message = handler.obtainMessage();
                message.what = 0;
                message.arg1 = count;
                handler.sendMessage(message);
            }
            fos.close();
            bis.close();
            is.close();
            return file;
        }
        else{
            // Returns null without any network access when external storage is not mounted.
            return null;
        }
    }

    /**
     * Asks for confirmation before placing a call through Tools.callPhone; the negative button
     * does nothing.
     */
    private void showDialog() {
        String msg = "拨打客服热线：021-5550-0100";
        new CustomAlertDialog(mContext)
                .builder()
                .setTitle("温馨提示")
                .setMsg(msg)
                .setCancelable(true)
                .setNegativeButton("稍后", new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setPositiveButton("确定", new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Tools.callPhone("400-555-0100",mContext);
                    }
                }).show();
    }
	
	/**
	 * logout Dialog
	 */
	private void showLogoutDialog() {
		// The positive button starts logout only when the chat SDK helper reports a logged-in
		// session; otherwise pressing it does nothing here.
		new CustomAlertDialog(mContext)
				.builder()
				.setTitle("温馨提示")
				.setMsg("亲，确定要退出登录吗？")
				.setCancelable(true)
				.setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				})
				.setPositiveButton("确定", new OnClickListener() {

					@Override
					public void onClick(View v) {
                        // This check keeps the server and chat logout from running with no chat
                        // session.
                        if(DemoHXSDKHelper.getInstance().isLogined()){
                            logout();
                        }
					}
				}).show();
	}

    /**
     * 退出登录
     */
    private void logout(){

        // SHOW_DIALOG is matched by CLOSE_DIALOG in every callback below.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        // Every outcome, whether success, error status or network failure, clears the stored
        // preferences and then logs out of the chat SDK, so the local session ends even when the
        // server call fails.
        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {

                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);

                String jsonStr = status.getContentAsString();
                HashMap<String, Object> content = JsonUtil.parseJsonFinal(jsonStr);
                String head_status = Tools.formatString(content.get(HttpUtil.STATUS));

                // The only difference between the branches is the friends-circle refresh, which
                // runs only on a success status.
                if (head_status.equals(HttpUtil.SUCCEED)) {

                    // 清空shared
                    edit.clear();
                    edit.commit();

                    // The refresh listener is static and may be unset, so it is null-checked
                    // before use.
                    if(BrushFriendsCircle.getOnRefresh() != null){
                        BrushFriendsCircle.getOnRefresh().onRefreshData();
                    }
					// 退出环信登录
					Hxlogout();
                }
                else{
                    // 清空shared
                    edit.clear();
                    edit.commit();
                    // 退出环信登录
                    Hxlogout();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                // A network failure ends the local session in the same way as a server response
                // does.
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                // 清空shared
                edit.clear();
                edit.commit();
                // 退出环信登录
                Hxlogout();

            }
        });

        // The request is signed with the same time and token scheme as the update check.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));

        // Only the token, time and stored authToken are sent; after logout() the authToken is gone
        // once edit.commit() runs.
        dataController.getData(HttpUtil.logout, params);
    }

	/**
	 * logout HX
	 */
	private void Hxlogout() {
		// 调用hx退出登录接口
		EMChatManager.getInstance().logout(true, new EMCallBack() {

			@Override
			public void onSuccess() {

				// The SDK callback may arrive off the main thread, and toasts, finish() and
				// handler work need the UI thread.
				runOnUiThread(new Runnable() {

					public void run() {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						T.showToast(mContext, "注销成功！");
						// The main screen is switched to tab 0 and the preferences are cleared a
						// second time after the chat logout has finished.
						finish();
						// 更改首页tab
						MainActivity.getOnFinish().changTab(0);
						// 清空shared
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

				// On failure the HUD is closed and a toast is shown; the preferences were already
				// cleared by logout(), but the activity stays open.
				runOnUiThread(new Runnable() {
					public void run() {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						T.showToast(mContext,
								"unbind devicetokens failed");

					}
				});
			}
		});
	}

	/**
	 * clear Dialog
	 */
	private void showClearDialog() {
		// After confirmation, clears the external cache and then refreshes the size label from the
		// directory itself.
		new CustomAlertDialog(mContext)
				.builder()
				.setTitle("温馨提示")
				.setMsg("确定要清除缓存吗？")
				.setCancelable(true)
				.setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				})
				.setPositiveButton("确定", new OnClickListener() {

					@Override
					public void onClick(View v) {

                        // The size is re-read after cleaning rather than set to zero, so the label
                        // shows whatever remains in the cache.
                        DataCleanManager.cleanExternalCache(mContext);
                        try {

                            // The toast appears only when the cache directory still exists; an
                            // exception skips both the label update and the toast.
                            if(mContext.getExternalCacheDir().exists()){
                                cacheSize = DataCleanManager.getCacheSize(mContext.getExternalCacheDir());
                                tv_clear.setText((cacheSize));
                                T.showToast(mContext,"缓存已清除");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

					}
				}).show();
	}

}
