/*
 * Lets the user pick a city, either by tapping a row in a sorted list read from the local city
 * database, one of the fixed city buttons, or the row showing the location-based city, and returns
 * it to the caller. Typing in the search box runs a background task that filters the same list and
 * swaps the list's adapter. Every path that picks a city writes it to the shared
 * MyApplication.city and usually MyApplication.cityId, then sets RESULT_OK with a "city" extra and
 * finishes. A location client started at setup, and again on the reset button, fills in the
 * located city.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.CityBaseAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.customview.Sidebar;
import brush.luck.com.brush.db.FindCityDB;
import brush.luck.com.brush.model.CityItem;
import brush.luck.com.brush.pinyin_listview.ContactItemComparator;
import brush.luck.com.brush.pinyin_listview.ContactItemInterface;
import brush.luck.com.brush.sticky.StickyListHeadersListView;
import brush.luck.com.brush.tools.Tools;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @description 选择城市
 * 
 */
public class CityActivity extends BaseActivity implements TextWatcher,View.OnClickListener {
	private static final String TAG = "CityActivity";
	private Context context_;
	private StickyListHeadersListView listview;// 城市列表
	private EditText input_search_query;// 搜索框
	private TextView tv_dwcs;// 定位城市
	private Button btn_rset;
	private FindCityDB findCityDB;
	/**
	 * Full city list, sorted once in initView; search tasks read it but never change it.
	 */
	private List<ContactItemInterface> contactList; // 城市列表
	/**
	 * Holds the latest search result; row clicks index into it while inSearchMode is true, so it
	 * must match the adapter currently shown.
	 */
	private List<ContactItemInterface> filterList; // 过滤结果列表
	private Sidebar sidebar;//侧边视图
	private LinearLayout ll_back;
	private CityBaseAdapter adapter;
	private String searchString;
	private Object searchLock = new Object();
	boolean inSearchMode = false;
	/**
	 * The newest search task, kept so that a later keystroke can cancel it before starting
	 * another.
	 */
	private SearchListTask curSearchTask = null;
	private Button btn_a,btn_b,btn_g,btn_h,btn_c,btn_d,btn_e,btn_f;
	private RelativeLayout rl_local_city;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);
		context_ = this;
		initView();
	}

	public void initView() {
		rl_local_city = (RelativeLayout) findViewById(R.id.rl_local_city);
		listview = (StickyListHeadersListView) findViewById(R.id.listview);
		input_search_query = (EditText) findViewById(R.id.input_search_query);
		tv_dwcs = (TextView) findViewById(R.id.tv_dwcs);
		btn_rset = (Button) findViewById(R.id.btn_rset);
		ll_back = (LinearLayout)findViewById(R.id.ll_back);
		sidebar = (Sidebar)findViewById(R.id.sidebar);
		btn_a = (Button)findViewById(R.id.btn_a);
		btn_b = (Button)findViewById(R.id.btn_b);
		btn_c = (Button)findViewById(R.id.btn_c);
		btn_d = (Button)findViewById(R.id.btn_d);
		btn_e = (Button)findViewById(R.id.btn_e);
		btn_f = (Button)findViewById(R.id.btn_f);
		btn_h = (Button)findViewById(R.id.btn_h);
		btn_a.setOnClickListener(this);
		btn_b.setOnClickListener(this);
		btn_c.setOnClickListener(this);
		btn_d.setOnClickListener(this);
		btn_e.setOnClickListener(this);
		btn_f.setOnClickListener(this);
		btn_h.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		btn_g = (Button)findViewById(R.id.btn_g);
		btn_g.setOnClickListener(this);
		rl_local_city.setOnClickListener(this);
		btn_rset.setOnClickListener(this);
		// The list must be loaded and sorted before the adapter is built, because the adapter and
		// row clicks use the same positions.
		findCityDB = new FindCityDB(mContext);
		filterList = new ArrayList<ContactItemInterface>();
		contactList = findCityDB.getAddressCitys();
		Collections.sort(contactList, new ContactItemComparator());
		showMapWithLocationClient();//定位
		listview.setFastScrollEnabled(false);
		adapter = new CityBaseAdapter(this, contactList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Picks the list backing the adapter currently shown, so that the clicked position
				// refers to the right city.
				List<ContactItemInterface> list = inSearchMode ? filterList
						: contactList;
				Intent intent = new Intent();
				String city_id = list.get(position).getCityInfoId();
				MyApplication.city = list.get(position).getDisplayInfo();
				intent.putExtra("city", MyApplication.city);
				MyApplication.cityId = city_id;
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		//搜索
		input_search_query.addTextChangedListener(this);
	}
	/**
	 * Runs one search per edit; the keyword is trimmed and upper-cased so that it compares against
	 * the upper-cased full names in SearchListTask.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		searchString = input_search_query.getText().toString().trim()
				.toUpperCase();
		// Cancelling a running task stops an older, slower search from replacing the adapter after
		// a newer one, because a cancelled AsyncTask skips onPostExecute.
		if (curSearchTask != null
				&& curSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
			try {
				curSearchTask.cancel(true);
			} catch (Exception e) {
				Log.i(TAG, "Fail to cancel running search task");
			}

		}
		curSearchTask = new SearchListTask();
		curSearchTask.execute(searchString);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	/**
	 * Each fixed-city button stores a hard-coded name and id in MyApplication before returning;
	 * only the back row and the reset button do not finish with a result.
	 */
	@Override
	public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.btn_a:
				MyApplication.city = "无锡";
				intent.putExtra("city", MyApplication.city);
				MyApplication.cityId = "157";
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.btn_b:
				MyApplication.city = "北京";
				intent.putExtra("city", MyApplication.city);
				MyApplication.cityId = "36";
				setResult(RESULT_OK, intent);
				finish();
				break;
			// Returns whatever city the location listener last stored, and leaves cityId
			// unchanged.
			case R.id.rl_local_city:
				intent.putExtra("city", MyApplication.city);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.btn_g:
				MyApplication.city = "长沙";
				intent.putExtra("city", MyApplication.city);
				MyApplication.cityId = "260";
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.btn_h:
				MyApplication.city = "重庆";
				intent.putExtra("city", MyApplication.city);
				setResult(RESULT_OK, intent);
				MyApplication.cityId = "39";
				finish();
				break;
			case R.id.ll_back:
				finish();
				break;
			case R.id.btn_c:
				MyApplication.city = "上海";
				intent.putExtra("city", MyApplication.city);
				setResult(RESULT_OK, intent);
				MyApplication.cityId = "38";
				finish();
				break;
			case R.id.btn_d:
				MyApplication.city = "广州";
				intent.putExtra("city", MyApplication.city);
				MyApplication.cityId = "376";
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.btn_e:
				MyApplication.city = "深圳";
				intent.putExtra("city", MyApplication.city);
				setResult(RESULT_OK, intent);
				MyApplication.cityId = "385";
				finish();
				break;
			case R.id.btn_f:
				MyApplication.city = "苏州";
				intent.putExtra("city", MyApplication.city);
				setResult(RESULT_OK, intent);
				MyApplication.cityId = "154";
				finish();
				break;
			// Restarts location from scratch; the label is reset first and then replaced when the
			// listener receives a fix.
			case R.id.btn_rset:
				tv_dwcs.setText("定位中，请稍候...");
				showMapWithLocationClient();
				break;
			default:
				break;
			}
	}
	/**
	 * Back returns the current MyApplication.city with RESULT_OK instead of cancelling, so the
	 * caller always gets a city extra.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.putExtra("city", MyApplication.city);
			setResult(RESULT_OK, intent);
			finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}


	private LocationClient mLocationClient;// 定位客户端
	private MyLocationListener mMyLocationListener;//定位监听
	/**
	 * 启动定位
	 */
	private void showMapWithLocationClient() {
		// Each call builds and registers a new client and listener.
		mLocationClient = new LocationClient(this);
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setOpenGps(true);
		option.setCoorType("gcj02");// 坐标类型gcj02
		// The client keeps requesting every 3000 ms until the listener stops it after the first
		// non-null fix.
		option.setScanSpan(3000);// 设置发起定位请求的间隔时间为3000ms
		option.setAddrType("all");
		mLocationClient.setLocOption(option);
		if (mLocationClient != null) {
			mLocationClient.start();
		}
	}
	
	public class MyLocationListener implements BDLocationListener {
		/**
		 * Runs for each fix: stores coordinates and address, and sets the city only when the fix
		 * reports one.
		 */
		@Override
		public void onReceiveLocation(final BDLocation location) {
			if (location == null)
				return;
			else {
				MyApplication.lat = location.getLatitude();
				MyApplication.lng = location.getLongitude();
				if(!Tools.isNull(location.getCity())){
					// The last character of the reported city name is dropped before storing, so a
					// 3-character name becomes 2; the shortened name is then looked up to get the
					// matching cityId.
					MyApplication.city = location.getCity().substring(0, location.getCity().length()-1);
					MyApplication.cityId = findCityDB.selectCityByName(MyApplication.city);
				}
				MyApplication.address = location.getAddrStr();
				tv_dwcs.setText("定位城市："+MyApplication.city);
				// Stops the repeating requests set up by setScanSpan once one fix has been
				// handled.
				if (mLocationClient != null) {
					mLocationClient.stop();
				}
			}
		}
	}

	/**
	 * 搜索
	 */
	private class SearchListTask extends AsyncTask<String, Void, String> {
		/**
		 * Each task owns its own result list, so a cancelled task's partial matches never reach
		 * filterList.
		 */
		private List<ContactItemInterface> found = new ArrayList<ContactItemInterface>();
		/**
		 * An empty keyword skips matching and leaves found empty; onPostExecute then shows the
		 * full list again.
		 */
		@Override
		protected String doInBackground(String... params) {
			String keyword = params[0];
			if (keyword.length() > 0) {
				List<ContactItemInterface> copyList = contactList;
				for (ContactItemInterface contact : copyList) {
					boolean isPinyinMatching = false; // 通过拼音搜索
					boolean isNickNameMatching = false; // 通过首字母搜索

					// The cast assumes every entry in contactList is a CityItem.
					CityItem cityItem = (CityItem) contact;

					// 匹配拼音
					if (cityItem.getFullName().toUpperCase()
							.indexOf(keyword) > -1) {
						// The full name is upper-cased before matching, so a keyword "BEI" matches
						// a full name "beijing" at index 0.
						isPinyinMatching = true;
					}

					// 匹配首字母
					if (cityItem.getNickName().indexOf(keyword) > -1) {
						// The nickname is matched without case conversion, so it only matches when
						// it is stored in upper case.
						isNickNameMatching = true;
					}

					// 只要有一个满足添加到过滤列表
					if (isPinyinMatching || isNickNameMatching) {
						found.add(contact);
					}
				}
			}
			return keyword;
		}

		/**
		 * Runs on the UI thread; a non-empty keyword switches to the filtered list, and an empty
		 * one restores the full list and leaves search mode.
		 */
		@Override
		protected void onPostExecute(String result) {
			synchronized (searchLock) {
				inSearchMode = (result.length() > 0);
				filterList = found;
				if (inSearchMode) {
					CityBaseAdapter adapter = new CityBaseAdapter(mContext, filterList);
					listview.setAdapter(adapter);
				} else {
					CityBaseAdapter adapter = new CityBaseAdapter(mContext, contactList);
					listview.setAdapter(adapter);
				}
			}
		}
	}
}
