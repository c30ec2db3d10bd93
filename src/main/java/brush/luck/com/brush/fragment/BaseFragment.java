/*
 * Base for the app's fragments: onCreate sets mContext, opens the "userInfo" and "hintTime"
 * preferences and builds one progress dialog. Subclasses supply initViews and findViews, post
 * SHOW_DIALOG or CLOSE_DIALOG to fc_mHandler to toggle that dialog, and use startAct to launch
 * activities. page() lets pager hosts reuse the pages that the child FragmentManager restored.
 */
package brush.luck.com.brush.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import brush.luck.com.brush.R;
import brush.luck.com.brush.customview.ShowProgressDialog;

/**
 * Fragment的基类
 */
public abstract class BaseFragment extends Fragment{

    public Context mContext;
    public static final int SHOW_DIALOG = 0;
    public static final int CLOSE_DIALOG = 1;
    private ShowProgressDialog dialog;

    public SharedPreferences hintTime;//记录消息提示
    public SharedPreferences sp;
    public SharedPreferences.Editor edit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // sp and edit are shared by subclasses; BrushFragmentA reads cached totals from this file
        // and AboutBaseFragment checks its "uid" key.
        sp = mContext.getSharedPreferences("userInfo",mContext.MODE_PRIVATE);//存储用户信息
        edit = sp.edit();
        hintTime = mContext.getSharedPreferences("hintTime",mContext.MODE_PRIVATE);//存储提示消息
        // fc_mHandler reads dialog, so messages must not be handled before onCreate has run.
        dialog = getProDialog();
    }

    private ShowProgressDialog getProDialog() {
        return new ShowProgressDialog(mContext,
                R.style.progress_dialog,
                getString(R.string.progress_msg));
    }

    public abstract void initViews();

    /**
     * The page at that position of the pager: the one the child manager restored when the system
     * recreated this fragment (the pager's adapter reuses it), else the given new one.
     */
    @SuppressWarnings("unchecked")
    protected <F extends Fragment> F page(int pagerId, int position, F fresh) {
        // The tag has the form FragmentPagerAdapter uses for its pages by default, e.g.
        // "android:switcher:" + pagerId + ":0" for the first page.
        Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
        return restored != null ? (F) restored : fresh;
    }

    public abstract void findViews();

    /**
     * Created with the no-arg constructor, so it runs on the Looper of the thread that constructs
     * the fragment; the isShowing checks keep repeated SHOW or CLOSE messages from showing or
     * dismissing twice.
     */
    public Handler fc_mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_DIALOG:
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    break;
                case CLOSE_DIALOG:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
            }
        };
    };

    public void startAct(Class clz){
        Intent mIntent = new Intent(mContext,clz);
        startActivity(mIntent);
    }

    public void startAct(Class clz,Bundle bundle){
        Intent mIntent = new Intent(mContext,clz);
        mIntent.putExtras(bundle);
        startActivity(mIntent);
    }
}
