/*
 * Collects a merchant's store application from tap-to-edit rows and posts it to the server with
 * HttpUtil.store_create. Name, phone, store name and detailed address come from one shared input
 * dialog. The region comes from a bottom popup with three linked wheels backed by FindCityDB. The
 * ID card and business licence come back from AuthenticationActivity as file paths. Confirming the
 * detailed address also sends it to the GeoCoder, whose callback fills lat and longitude. The
 * submit button checks every row in screen order, then store_create sends the text values together
 * with the region ids, upload paths and coordinates kept in fields.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.db.FindCityDB;
import brush.luck.com.brush.dialog.CustomAlertDialog;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.model.District;
import brush.luck.com.brush.model.Model;
import brush.luck.com.brush.model.Sort;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;
import brush.luck.com.brush.widget.OnWheelChangedListener;
import brush.luck.com.brush.widget.WheelView;
import brush.luck.com.brush.widget.adapters.ArrayWheelAdapter;
import brush.luck.com.brush.widget.adapters.ArrayWheelCityAdapter;
import brush.luck.com.brush.widget.adapters.ArrayWheelDistrictAdapter;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 商家入驻
 */
public class ShopApplyActivity extends BaseActivity implements OnClickListener,
		OnGetGeoCoderResultListener {
	private LinearLayout ll_back, ll_right;
	private RelativeLayout rl_ac_name, rl_ac_phone, rl_shop_name,
			rl_ac_address, rl_sp_img, rl_ac_address_info, rl_sp_yy;
	private TextView tv_ac_name, tv_ac_phone, tv_shop_name,
			tv_ac_address, tv_ac_address_info, tv_sp_img, tv_sp_yy;
	private WheelView wheel_province;
	private WheelView wheel_city;
	private WheelView wheel_district;
	private FindCityDB cityDB;
	private List<Sort> provinces;
	private List<Model> citys;
	private List<District> district;
	/**
	 * Paths returned by the upload screen, card for request code 1 and license for request code 2;
	 * they stay empty until an upload returns RESULT_OK.
	 */
	private String license = "", card = "";
	private GeoCoder mSearch = null;
	/**
	 * Both stay 0.0 until a geocode succeeds; store_create treats the text "0.0" as no coordinate
	 * and falls back to MyApplication's location.
	 */
	private double lat, longitude;
	private Handler handler = new Handler();
	/**
	 * The names and ids below are written together only by the popup's confirm button; cityName
	 * also scopes the geocode of the detailed address.
	 */
	private String cityName;
	private String provinceName;
	private String districtName;
	private String cityId;
	private String provinceId;
	private String districtId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_apply);
		cityDB = new FindCityDB(mContext);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_right = (LinearLayout) findViewById(R.id.ll_right);
		rl_ac_name = (RelativeLayout) findViewById(R.id.rl_ac_name);
		rl_ac_phone = (RelativeLayout) findViewById(R.id.rl_ac_phone);
		rl_shop_name = (RelativeLayout) findViewById(R.id.rl_shop_name);
		rl_ac_address = (RelativeLayout) findViewById(R.id.rl_ac_address);
		rl_sp_img = (RelativeLayout) findViewById(R.id.rl_sp_img);
		rl_ac_address_info = (RelativeLayout) findViewById(R.id.rl_ac_address_info);
		rl_sp_yy = (RelativeLayout) findViewById(R.id.rl_sp_yy);
		tv_ac_name = (TextView) findViewById(R.id.tv_ac_name);
		tv_ac_phone = (TextView) findViewById(R.id.tv_ac_phone);
		tv_shop_name = (TextView) findViewById(R.id.tv_shop_name);
		tv_ac_address = (TextView) findViewById(R.id.tv_ac_address);
		tv_ac_address_info = (TextView) findViewById(R.id.tv_ac_address_info);
		tv_sp_img = (TextView) findViewById(R.id.tv_sp_img);
		tv_sp_yy = (TextView) findViewById(R.id.tv_sp_yy);

		ll_back.setOnClickListener(this);
		rl_ac_name.setOnClickListener(this);
		rl_ac_phone.setOnClickListener(this);
		rl_shop_name.setOnClickListener(this);
		rl_ac_address.setOnClickListener(this);
		rl_sp_img.setOnClickListener(this);
		ll_right.setOnClickListener(this);
		rl_ac_address_info.setOnClickListener(this);
		rl_sp_yy.setOnClickListener(this);
		// The notice shows while the stored "toast" value is still 0; its only button sets it to
		// 1, so it appears once per stored preference.
		int toast = sp.getInt("toast", 0);
		if (toast == 0) {
			showMerchantNoticeDialog();
		}
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		// Results from mSearch.geocode arrive in onGetGeoCodeResult on this activity.
		mSearch.setOnGetGeoCodeResultListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_right:
			String ac_name = tv_ac_name.getText().toString().trim();
			String ac_phone = tv_ac_phone.getText().toString().trim();
			String shop_name = tv_shop_name.getText().toString().trim();
			String ac_address_info = tv_ac_address_info.getText().toString()
					.trim();
			String ac_address = tv_ac_address.getText().toString().trim();
			String sp_img = tv_sp_img.getText().toString().trim();
			String sp_yy = tv_sp_yy.getText().toString().trim();

			// Each check breaks out of the switch at the first field Tools.isNull flags, so one
			// tap shows at most one error and nothing is sent.
			if (Tools.isNull(ac_name)) {
				SimpleHUD.showErrorMessage(mContext, "请输入姓名");
				break;
			}
			if (Tools.isNull(ac_phone)) {
				SimpleHUD.showErrorMessage(mContext, "请输入联系方式");
				break;
			}
			if (Tools.isNull(shop_name)) {
				SimpleHUD.showErrorMessage(mContext, "请输入店铺名称");
				break;
			}
			if (Tools.isNull(ac_address)) {
				SimpleHUD.showErrorMessage(mContext, "请选择店铺地址");
				break;
			}
			if (Tools.isNull(ac_address_info)) {
				SimpleHUD.showErrorMessage(mContext, "请填写店铺详细地址");
				break;
			}
			// These two rows get the text "已上传" in onActivityResult once the matching upload
			// returns.
			if (Tools.isNull(sp_img)) {
				SimpleHUD.showErrorMessage(mContext, "请上传身份证");
				break;
			}
			if (Tools.isNull(sp_yy)) {
				SimpleHUD.showErrorMessage(mContext, "请上传营业执照");
				break;
			}
			// Appending "" turns the doubles into text, so with no successful geocode both arrive
			// as "0.0", which store_create recognises.
			store_create(ac_name, ac_phone, shop_name, ac_address_info,
					longitude + "", lat + "");
			break;
		case R.id.ll_back:
			this.finish();
			break;
		case R.id.rl_shop_name:
			showBaseDialog(3);
			break;
		case R.id.rl_ac_phone:
			showBaseDialog(2);
			break;
		case R.id.rl_ac_name:
			showBaseDialog(1);
			break;
		case R.id.rl_ac_address:
			// Provinces are reloaded on every tap because the popup constructor reads this list
			// immediately to fill the first wheel.
			provinces = cityDB.getProvinces();
			new PopupWindowsCity(mContext, v);
			break;
		case R.id.rl_ac_address_info:
			String address = tv_ac_address.getText().toString().trim();
			// The region is required first because the detailed-address dialog geocodes with
			// cityName, which only the popup's confirm button sets.
			if (Tools.isNull(address)) {
				SimpleHUD.showErrorMessage(mContext, "请先选择所在城市");
				break;
			}
			showBaseDialog(5);
			break;
		case R.id.rl_sp_img:
			// Request code 1 with flag 1 pairs with case 1 in onActivityResult, which stores the
			// returned path in card; code 2 below pairs with license.
			Intent intent = new Intent(mContext, AuthenticationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "身份证");
			bundle.putInt("flag", 1);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
		case R.id.rl_sp_yy:
			Intent intent1 = new Intent(mContext, AuthenticationActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putString("title", "营业执照");
			bundle1.putInt("flag", 2);
			intent1.putExtras(bundle1);
			startActivityForResult(intent1, 2);
			break;

		default:
			break;
		}
	}

	/**
	 * 商家权限提示，只显示一次
	 */
	private void showMerchantNoticeDialog() {
		new CustomAlertDialog(mContext).builder()
				.setTitle("温馨提示")
				.setMsg("为了给刷刷营造更好的社区环境，商家用户将无法发布动态，和其他用户聊天与发起活动，若您想让帐号继续保持这些权限，我们建议您在申请一个帐号，用新的帐号来申请店铺并维护店铺信息，请知悉。")
				.setCancelable(false)
				.setPositiveButton("确定", new OnClickListener() {

					@Override
					public void onClick(View v) {
						edit.putInt("toast", 1);
						edit.commit();
					}
				}).show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than RESULT_OK, such as backing out of the upload screen, keeps the
		// previous path and label.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				try {
					if (data != null) {
						card = data.getStringExtra("path");
						tv_sp_img.setText("已上传");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					if (data != null) {
						license = data.getStringExtra("path");
						tv_sp_yy.setText("已上传");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// When the address is not found, the earlier coordinates are kept, so the last successful
		// geocode, or 0.0, is what gets submitted.
		LatLng ll = result.getLocation();
		if (ll != null) {
			lat = ll.latitude;
			longitude = ll.longitude;
		} else {
			T.showToast(mContext, "请输入正确的地址");
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

	}

	/**
	 * Constructing the popup shows it at the bottom of the screen at once. It writes the
	 * activity's wheel fields, citys and district as the user scrolls, and the region fields on
	 * confirm. provinces must be loaded before construction.
	 */
	public class PopupWindowsCity extends PopupWindow {

		public PopupWindowsCity(Context mContext, View parent) {

			super(mContext);
			View view = View.inflate(mContext, R.layout.item_city_popupwindows,
					null);
			wheel_province = (WheelView) view
					.findViewById(R.id.wheel_province);
			wheel_city = (WheelView) view.findViewById(R.id.wheel_city);
			wheel_district = (WheelView) view
					.findViewById(R.id.wheel_district);
			// A province change reloads citys for the new province and resets the city wheel to
			// its first entry; updateCities then refreshes the districts for that city.
			wheel_province.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					citys = cityDB.getCitys(provinces.get(
							wheel.getCurrentItem()).getId());
					wheel_city
							.setViewAdapter(new ArrayWheelCityAdapter(mContext,
									citys));
					wheel_city.setCurrentItem(0);
					updateCities();

				}
			});
			// A city change refreshes only the district wheel from the current citys list.
			wheel_city.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					updateAreas(citys);
				}
			});
			wheel_district.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
				}
			});
			final LinearLayout ll_cancel = (LinearLayout) view
					.findViewById(R.id.ll_cancel);
			final LinearLayout ll_ok = (LinearLayout) view
					.findViewById(R.id.ll_ok);
			final LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			this.setWidth(LayoutParams.MATCH_PARENT);
			this.setHeight(LayoutParams.WRAP_CONTENT);
			// A background drawable is set alongside focusable and outside-touchable so touches
			// outside the popup dismiss it.
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setFocusable(true);
			this.setOutsideTouchable(true);
			this.setContentView(view);

			this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			this.update();

			// setUpData fills the city and district wheels for the province wheel's current item,
			// so all three wheels hold data before the user scrolls.
			ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext,
					provinces);
			wheel_province.setViewAdapter(adapter);
			setUpData();

			ll_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel dismisses only after the hide animation ends and changes no fields.
					// OK, below, dismisses immediately.
					Animation hiddenAction = AnimationUtils.loadAnimation(
							mContext, R.anim.pophidden_anim);
					hiddenAction.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							PopupWindowsCity.this.dismiss();
						}
					});
					ll_popup.startAnimation(hiddenAction);
				}
			});
			ll_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the current index of all three wheels. This expects the province and
					// city levels to have an entry at that index, so a province with no cities cannot
					// be confirmed; a city with no districts leaves the district empty.
					provinceName = provinces.get(wheel_province
							.getCurrentItem()).getSortName();
					cityName = citys.get(wheel_city.getCurrentItem())
							.getModelName();
					districtName = district.isEmpty() ? "" : district.get(wheel_district.getCurrentItem())
							.getDistrictName();
					provinceId = provinces.get(wheel_province.getCurrentItem())
							.getId();
					cityId = citys.get(wheel_city.getCurrentItem()).getId();
					districtId = district.isEmpty() ? "" : district.get(wheel_district.getCurrentItem())
							.getId();
					String id = (provinceId + "-" + cityId + "-" + districtId);
					// The display text joins the three names with hyphens, e.g. "A-B-" when city B
					// has no districts.
					String name = (provinceName + "-" + cityName + "-" + districtName);
					
					tv_ac_address.setText(name);
					PopupWindowsCity.this.dismiss();
				}
			});

			Animation popAction = AnimationUtils.loadAnimation(mContext,
					R.anim.popshow_anim);
			// The show animation runs on the inner layout after the popup is already on screen.
			ll_popup.startAnimation(popAction);
		}
	}

	/**
	 * 设置页面数据
	 */
	private void setUpData() {
		ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext, provinces);
		wheel_province.setViewAdapter(adapter);
		// Each wheel shows seven rows; updateCities then cascades to the city and district wheels.
		wheel_province.setVisibleItems(7);
		wheel_city.setVisibleItems(7);
		wheel_district.setVisibleItems(7);
		updateCities();
	}

	/**
	 * 更新城市选择项
	 */
	private void updateCities() {
		// The province wheel's current index must be inside provinces, or get throws.
		int pCurrent = wheel_province.getCurrentItem();
		Sort province = provinces.get(pCurrent);
		citys = cityDB.getCitys(province.getId());
		wheel_city.setViewAdapter(new ArrayWheelCityAdapter(this, citys));
		wheel_city.setCurrentItem(0);
		updateAreas(citys);
	}

	/**
	 * 更新区选择项
	 */
	private void updateAreas(List<Model> list) {
		int cCurrent = wheel_city.getCurrentItem();
		// The city index comes from the wheel, not a parameter, so list must be the same list the
		// city wheel's adapter was built from.
		Model city = list.get(cCurrent);
		district = cityDB.getDistrict(city.getId());
		wheel_district.setViewAdapter(new ArrayWheelDistrictAdapter(this,
				district));
		wheel_district.setCurrentItem(0);
	}

	/**
	 * 输入dialog
	 */
	private void showBaseDialog(final int flag) {
		// The dialog is three quarters of the screen width, e.g. 1080 px gives 810 px, with its
		// height wrapping the content.
		final CustomDialog dialog = new CustomDialog(mContext,
				(MyApplication.screenWidth * 3) / 4,
				LayoutParams.WRAP_CONTENT, R.layout.wind_dialog_xml,
				R.style.Theme_dialog);
		final Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
		final TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
		final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);
		// flag selects the labels and which field the commit writes; only flag 2 switches the
		// keyboard to phone input.
		switch (flag) {
		case 1:
			tv_msg.setText("填写姓名");
			tv_title.setText("请输入您的姓名");
			break;
		case 2:
			tv_msg.setText("填写联系电话");
			tv_title.setText("请输入您的联系方式");
			et_name.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case 3:
			tv_msg.setText("填写店铺名称");
			tv_title.setText("请输入您的店铺名称");
			break;
		case 5:
			tv_msg.setText("填写详细地址");
			tv_title.setText("请输入您的详细地址");
			break;
		default:
			break;
		}
		dialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The keyboard is requested 50 ms after the dialog shows, so the window has focus
				// first.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) ShopApplyActivity.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(et_name, InputMethodManager.SHOW_IMPLICIT);
					}

				}, 50);
			}
		});
		btn_commit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String edit_name = et_name.getText().toString().trim();
				// Input that Tools.isNull flags just closes the dialog and keeps the previous
				// value on the row.
				if (!Tools.isNull(edit_name)) {
					switch (flag) {
					case 1:
						tv_ac_name.setText(edit_name);
						break;
					case 2:
						tv_ac_phone.setText(edit_name);
						break;
					case 3:
						tv_shop_name.setText(edit_name);
						break;
					case 5:
						tv_ac_address_info.setText(edit_name);
						// The geocode is asynchronous, so submitting before its callback arrives
						// sends the earlier coordinates or the MyApplication fallback.
						mSearch.geocode(new GeoCodeOption().city(cityName).address(edit_name));
						break;
					default:
						break;
					}
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 添加店铺
	 */
	private void store_create(String contact, String phone, String title,
			String address, String lng, String lat) {
		// SHOW_DIALOG is sent before the request, and CLOSE_DIALOG on both success and failure, so
		// every SHOW_DIALOG is followed by exactly one CLOSE_DIALOG.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController posTask = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity s) {
						// The loading dialog is closed before parsing, so it closes whichever
						// branch follows.
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String json = s.getContentAsString();
						HashMap<String, Object> maps = JsonUtil
								.parseJsonFinal(json);
						// On the SUCCEED status the caller receives RESULT_OK and this screen
						// closes; otherwise the server message is shown and the form stays filled
						// for another try.
						if (Tools
								.formatString(maps.get(HttpUtil.STATUS))
								.equals(HttpUtil.SUCCEED)) {
							T.showToast(mContext,
									Tools.formatString(maps.get(HttpUtil.MSG)));
							setResult(RESULT_OK);
							ShopApplyActivity.this.finish();
						} else {
							T.showToast(mContext,
									Tools.formatString(maps.get(HttpUtil.MSG)));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity err) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						T.showToast(mContext, "网络错误");
					}
				});

		LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
		// Taking the first ten digits of the 13-digit millisecond count drops the last three,
		// giving whole seconds.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		// The token hashes the time string followed by HttpUtil.KEY, and the same time string is
		// sent as its own parameter.
		mParams.put("token", MD5.Md5(time + HttpUtil.KEY));
		mParams.put("time", time);
		// With no stored authToken the parameter is sent as an empty string.
		mParams.put("authToken", sp.getString("authToken", ""));
		mParams.put("contact", contact);
		mParams.put("phone", phone);
		mParams.put("title", title);
		mParams.put("address", address);
		mParams.put("card", card);
		mParams.put("license", license);
		// These ids come from the popup's confirm button; town is "" when the chosen city had no
		// districts.
		mParams.put("province", provinceId);
		mParams.put("city", cityId);
		mParams.put("town", districtId);
		// 未取得坐标时使用当前定位坐标
		if (lng.equals("0.0")) {
			mParams.put("lng", MyApplication.lng + "");
		} else {
			mParams.put("lng", lng);
		}
		if (lat.equals("0.0")) {
			mParams.put("lat", MyApplication.lat + "");
		} else {
			mParams.put("lat", lat);
		}
		// A LinkedHashMap keeps the parameters in the order they were put when handed to getData.
		posTask.getData(HttpUtil.store_create, mParams);

	}
}
