package brush.luck.com.brush.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import brush.luck.com.brush.R;
import brush.luck.com.brush.dialog.CustomAlertDialog;
import brush.luck.com.brush.preview.HackyViewPager;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.luck.picture.lib.photoview.OnPhotoTapListener;
import com.luck.picture.lib.photoview.PhotoView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 大图浏览
 */
public class PhotoActivity extends BaseActivity {
	private HackyViewPager pager;
	// 存放点点的Imageview,设置选中不选中图片
	private ImageView[] iv_vp = null;
	// 点点的父类布局
	private LinearLayout ll_dian;
	private MyPageAdapter adapter;
	private Context mContext;
	private int count;
	private int Id;
	private PhotoView imageview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_photo);
		mContext = this;
		List<String> list = (List<String>) getIntent().getSerializableExtra(
				"imgs");
		Id = getIntent().getIntExtra("Id", -1);
		pager = (HackyViewPager) findViewById(R.id.viewPager);
		ll_dian = (LinearLayout) findViewById(R.id.ll_dian);
		pager.addOnPageChangeListener(pageChangeListener);
		if (list == null) {
			list = new ArrayList<String>();
		}
		adapter = new MyPageAdapter(mContext, list);
		if (list.size() > 1) {
			initDot(list);
		}
		pager.setAdapter(adapter);
		pager.setCurrentItem(Id);

	}

	// 初始化点点的方法
	private void initDot(List<String> imgs) {
		iv_vp = new ImageView[imgs.size()];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(8, 0, 8, 0);
		for (int i = 0; i < imgs.size(); i++) {
			ImageView imageView = new ImageView(mContext);
			imageView.setImageResource(R.mipmap.banner_off);
			imageView.setLayoutParams(lp);
			iv_vp[i] = imageView;
			ll_dian.addView(iv_vp[i]);
		}
		iv_vp[0].setImageResource(R.mipmap.banner_on);
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageSelected(int postion) {
			count = postion;
			int curItem = pager.getCurrentItem();// 获取选中的页面的位置
			int dotIndex = curItem % iv_vp.length;
			setSelectVp(dotIndex);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageScrollStateChanged(int arg0) {
		}

	};

	public void setSelectVp(int i) {
		for (int j = 0; j < iv_vp.length; j++) {
			if (j == i) {
				iv_vp[i]
						.setImageResource(R.mipmap.banner_on);
			} else {
				iv_vp[j]
						.setImageResource(R.mipmap.banner_off);
			}
		}
	}

	public class MyPageAdapter extends PagerAdapter {
		private Context context;
		private List<String> list;

		public void setList(List<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public MyPageAdapter(Context context, List<String> list) {
			this.context = context;
			this.list = list;
		}

		public void destroyItem(ViewGroup container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final View inflate = LayoutInflater.from(context).inflate(
					R.layout.ac_viewpage, container, false);
			imageview = (PhotoView) inflate.findViewById(R.id.image);
			imageview.setOnPhotoTapListener(new OnPhotoTapListener() {
				@Override
				public void onPhotoTap(ImageView view, float x, float y) {
					finish();
					overridePendingTransition(0, 0);
				}
			});
			final String path = list.get(position);
			if (!Tools.isNull(path)) {
				if (path.startsWith("http")) {
					Glide.with(context).load(path)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.placeholder(R.mipmap.back_16b9)
							.into(imageview);
				} else {
					Glide.with(context)
							.load(HttpUtil.IMG_ROOT + path)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.placeholder(R.mipmap.back_16b9)
							.into(imageview);
				}
			} else {
				
				imageview.setImageResource(R.mipmap.back_16b9);
			}
			((ViewPager) container).addView(inflate, 0);
			imageview.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new CustomAlertDialog(context).builder().setTitle("温馨提示")
							.setMsg("是否保存图片？").setCancelable(true)
							.setNegativeButton("稍后", new View.OnClickListener() {

								@Override
								public void onClick(View v) {

								}
							}).setPositiveButton("确定", new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// 完整地址直接下载，否则拼接图片服务器地址
									String url = (path != null && path.startsWith("http")) ? path
											: HttpUtil.IMG_ROOT + path;
									loadDataThreah thread = new loadDataThreah(url);
									thread.start();

								}
							}).show();
					return false;
				}
			});
			return inflate;
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				String path = (String) msg.obj;
				T.showToast(mContext, "图片保存成功\n" + path);
				break;
			default:
				break;
			}
		}
	};

	class loadDataThreah extends Thread {
		private String path;

		public loadDataThreah(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			try {
				downloadImage(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void downloadImage(String urlpath) {
		URL url;
		try {
			url = new URL(urlpath);
			String path = createDir(System.currentTimeMillis() + ".png");
			byte[] buffer = new byte[8192];
			int downloadSize = 0;
			long start = System.currentTimeMillis();
			HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
			double filesize = urlcon.getContentLength();// byte
			BufferedInputStream bin = new BufferedInputStream(url.openStream());
			BufferedOutputStream bout = new BufferedOutputStream(
					new FileOutputStream(path));
			int count;
			while ((count = bin.read(buffer)) > -1) {// 本次读取的内容,到buffer中
				bout.write(buffer, 0, count);
				downloadSize += count;// count是每次读取的字节
				int percent = (int) Math.floor(downloadSize / filesize * 100);// 下载百分比(%)
				long speed = downloadSize / Math.max(1, System
						.currentTimeMillis() - start);// 平均速度(字节/毫秒)
				System.out.println("Download: " + downloadSize
						+ " byte(s)    avg speed: " + speed + "  (kb/s)");
			}
			bout.flush();
			bout.close();
			android.os.Message message = handler.obtainMessage();
			message.what = 200;
			message.obj = path;
			handler.sendMessage(message);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private String createDir(String name) {
		File dir = Environment.getExternalStorageDirectory();
		String path = dir.getPath() + "/brush_photo";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path + "/" + name;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, 0);
			flag = false;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}
}
