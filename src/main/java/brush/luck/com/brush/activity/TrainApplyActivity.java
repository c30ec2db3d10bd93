/*
 * Collects a training-site application and posts it to HttpUtil.train_create: contact name, phone,
 * site name, region, detailed address, up to three certification documents and an authorization
 * contact. Each row opens one of three things: a text dialog chosen by a flag, the region picker
 * popup, or AuthenticationActivity for a document, whose returned path onActivityResult stores.
 * The picker fills the province, city and district names and ids from FindCityDB through three
 * chained wheels. The detailed-address dialog then geocodes that address within the chosen city,
 * and onGetGeoCodeResult stores the coordinates. Submitting checks the fields in a fixed order and
 * calls train_create, which adds a time-based token and falls back to the application's
 * coordinates when no geocode result has arrived.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.DialogInterface;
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
 *  申请开店
 */
public class TrainApplyActivity extends BaseActivity implements OnClickListener, OnGetGeoCoderResultListener{

	private LinearLayout ll_back;//返回
	private LinearLayout ll_right;//确定
	private RelativeLayout rl_ac_name;//姓名
	private RelativeLayout rl_ac_phone;//电话
	private RelativeLayout rl_shop_name;//商铺名称
	private RelativeLayout rl_ac_city;//所在城市
	private RelativeLayout rl_ac_address;//详细地址
	private RelativeLayout rl_sp_img3;//授权方联系电话
	/**
	 * Rows 1, 2 and 4 open AuthenticationActivity for a document, while row 3 opens a text dialog
	 * for the authorizing party's phone number.
	 */
	private RelativeLayout rl_sp_img1;

	private RelativeLayout rl_sp_img2;
	private RelativeLayout rl_sp_img4;
	/**
	 * These labels are set to the uploaded text once a document path comes back; tv_sp_img3
	 * instead holds the typed authorization contact phone.
	 */
	private TextView tv_sp_img1;
	private TextView tv_sp_img2;
	private TextView tv_sp_img3;
	private TextView tv_sp_img4;
	
	private TextView tv_ac_name;//姓名
	private TextView tv_ac_phone;//电话
	private TextView tv_shop_name;//商铺名称
	/**
	 * Shows the chosen region as province-city-district joined by "-", and the address row refuses
	 * to open while it is empty.
	 */
	private TextView tv_ac_address;//所在城市
	private TextView tv_ac_address_info;//详细地址
	
	/**
	 * Lists read from FindCityDB for the wheels; the OK handler indexes them with the wheels'
	 * current positions, so they must stay in step with the adapters.
	 */
	private List<Model> citys;	
	private List<Sort> provinces;
	private List<District> district;
	
	private String provinceName;//省级行政区
	private String cityName;//市级行政区
	private String districtName;//县级行政区
	
	/**
	 * Sent as the province, city and town parameters; they stay null until the region picker's OK
	 * button is pressed.
	 */
	private String provinceId;///省级行政区
	private String cityId;//市级行政区
	private String districtId;//县级行政区
	
	private WheelView wheel_province;//省
	private WheelView wheel_city;//市
	private WheelView wheel_district;//县/区
	private FindCityDB cityDB;//根据服务获取  省市区县的数据
	
	/**
	 * Its result listener is this activity. A successful forward-geocode result overwrites lat and
	 * lng.
	 */
	private GeoCoder mSearch = null;//根据地址获取经纬度  代表也可以根据经纬度获取地址  代表正编码
	
	/**
	 * Each holds the "path" extra returned by AuthenticationActivity and is sent as-is, so an
	 * unfilled document goes out as an empty string.
	 */
	private String card = "";//营业执照
	private String authorization = "";//品牌授权证件
	private String author_prove = "";//品牌授权方证明
	
	/**
	 * Both stay 0.0 until a forward geocode succeeds, and train_create reads the "0.0" text as no
	 * result.
	 */
	private double lat;
	private double lng;
	
	/**
	 * Posts the delayed soft-keyboard request after a text dialog is shown.
	 */
	private Handler handler = new Handler();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_apply);

		// The region database is opened once here and queried again each time the picker opens or
		// a wheel moves.
		cityDB = new FindCityDB(mContext);

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_right = (LinearLayout) findViewById(R.id.ll_right);
		rl_ac_name = (RelativeLayout) findViewById(R.id.rl_ac_name);
		rl_ac_phone = (RelativeLayout) findViewById(R.id.rl_ac_phone);
		rl_shop_name = (RelativeLayout) findViewById(R.id.rl_shop_name);
		rl_ac_city = (RelativeLayout) findViewById(R.id.rl_ac_city);
		rl_ac_address = (RelativeLayout) findViewById(R.id.rl_ac_address);
		rl_sp_img3 = (RelativeLayout) findViewById(R.id.rl_sp_img3);
		
		rl_sp_img1 = (RelativeLayout) findViewById(R.id.rl_sp_img1);
		rl_sp_img2 = (RelativeLayout) findViewById(R.id.rl_sp_img2);
		rl_sp_img4 = (RelativeLayout) findViewById(R.id.rl_sp_img4);
		
		tv_sp_img1 = (TextView) findViewById(R.id.tv_sp_img1);
		tv_sp_img2 = (TextView) findViewById(R.id.tv_sp_img2);
		tv_sp_img3 = (TextView) findViewById(R.id.tv_sp_img3);
		tv_sp_img4 = (TextView) findViewById(R.id.tv_sp_img4);
		
		tv_ac_name = (TextView) findViewById(R.id.tv_ac_name);
		tv_ac_phone = (TextView) findViewById(R.id.tv_ac_phone);
		tv_shop_name = (TextView) findViewById(R.id.tv_shop_name);
		tv_ac_address = (TextView) findViewById(R.id.tv_ac_address);
		tv_ac_address_info = (TextView) findViewById(R.id.tv_ac_address_info);
		
		ll_right.setOnClickListener(this);
		rl_ac_name.setOnClickListener(this);
		rl_ac_phone.setOnClickListener(this);
		rl_shop_name.setOnClickListener(this);
		rl_ac_city.setOnClickListener(this);
		rl_ac_address.setOnClickListener(this);
		rl_sp_img3.setOnClickListener(this);
		
		rl_sp_img1.setOnClickListener(this);
		rl_sp_img2.setOnClickListener(this);
		rl_sp_img4.setOnClickListener(this);
		
		ll_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The "train" preference is 0 until the notice dialog's OK button writes 1, so the notice
		// shows on every visit until it is confirmed once.
		int toast = sp.getInt("train",0);
		if(toast == 0){
			showMerchantNoticeDialog();
		}
		// 初始化搜索模块，注册搜索事件监听 
		mSearch = GeoCoder.newInstance();
		// The listener has to be set before any geocode call, because results come back only
		// through onGetGeoCodeResult.
		mSearch.setOnGetGeoCodeResultListener(this);
	}
	/**
	 * 温馨提示
	 */
	private void showMerchantNoticeDialog(){
		// The dialog cannot be cancelled, so the preference flag is written only through its OK
		// button.
		new CustomAlertDialog(mContext).builder()
		.setTitle("温馨提示")
		.setMsg("为了给刷刷营造更好的社区环境，商家用户将无法"
				+ "发布动态，和其他用户聊天与发起活动，若您想让帐号继续保持这些权限，我们建议您"
				+ "在申请一个帐号，用新的帐号来申请培训点并维护培训点信息，请知悉。")
		.setCancelable(false)
		.setPositiveButton("确定", new OnClickListener() { 			
			@Override
			public void onClick(View v) {
				edit.putInt("train", 1);
				edit.commit();
			}
		}).show(); 	
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_right:
			// Every value is read from the labels that the input dialogs and the picker filled,
			// not from edit fields.
			String ac_name = tv_ac_name.getText().toString().trim();
			String ac_phone = tv_ac_phone.getText().toString().trim();
			String shop_name = tv_shop_name.getText().toString().trim();
			String shop_addaress_info = tv_ac_address_info.getText().toString().trim();
			String shop_addaress = tv_ac_address.getText().toString().trim();
			String shop_phone = tv_sp_img3.getText().toString().trim();
			
			// Checks stop at the first failure and show one message, in the order name, phone,
			// site name, region, detailed address, documents, authorization phone.
			if(Tools.isNull(ac_name)){
				SimpleHUD.showErrorMessage(mContext, "请输入姓名");
				return ;
			}
			if(Tools.isNull(ac_phone)){
				SimpleHUD.showErrorMessage(mContext, "请输入联系方式");
				return ;
			}
			if(Tools.isNull(shop_name)){
				SimpleHUD.showErrorMessage(mContext, "请输入培训点名称");
				return ;
			}
			if(Tools.isNull(shop_addaress)){
				SimpleHUD.showErrorMessage(mContext, "请选择培训点地址");
				return ;
			}
			if(Tools.isNull(shop_addaress_info)){
				SimpleHUD.showErrorMessage(mContext, "请填写培训点详细地址");
				return ;
			}
			// Tools.isNull is given the three document labels here; the request is rejected when
			// all three count as empty.
			if(Tools.isNull(tv_sp_img1)&&Tools.isNull(tv_sp_img2)&&Tools.isNull(tv_sp_img4)){
				SimpleHUD.showErrorMessage(mContext, "请选填一项认证");
				return ;
			}
			// Once the authorization-proof label is filled, the authorization contact phone
			// becomes required.
			if(!Tools.isNull(tv_sp_img4)&&Tools.isNull(shop_phone)){
				SimpleHUD.showErrorMessage(mContext, "请填写授权方联系方式");
				return ;
			}
			// The arguments map to contact, phone, author_contact, title and address in
			// train_create; lng and lat become text such as "0.0" when no geocode has succeeded.
			train_create(ac_name, ac_phone, shop_phone, shop_name, shop_addaress_info,
					lng + "",lat + "");
			break;
		case R.id.rl_ac_name:
			showBaseDialog(1);
			break;
		case R.id.rl_ac_phone:
			showBaseDialog(2);
			break;
		case R.id.rl_shop_name:
			showBaseDialog(3);
			break;
		case R.id.rl_ac_city:
			// Provinces are reloaded every time the picker opens, before the popup builds its
			// wheel adapter from them.
			provinces = cityDB.getProvinces();
			new PopupWindowsCity(mContext, v);
			break;
		case R.id.rl_ac_address:
			// A region must come first because the detailed-address dialog geocodes within
			// cityName.
			String pcd = tv_ac_address.getText().toString().trim();
			if(Tools.isNull(pcd)){
				SimpleHUD.showErrorMessage(mContext, "请先选择所在城市");
			}else{
				showBaseDialog(5);
			}
			break;
			
		//营业执照
		case R.id.rl_sp_img1:
			// Request codes 1, 2 and 3 tell onActivityResult which document field receives the
			// returned path; the "flag" extra is passed on to AuthenticationActivity.
			intent = new Intent(mContext,AuthenticationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "营业执照");
			bundle.putInt("flag", 2);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);	
			break;
		case R.id.rl_sp_img2:
			intent = new Intent(mContext,AuthenticationActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putString("title", "品牌授权证件");
			bundle1.putInt("flag", 3);
			intent.putExtras(bundle1);
			startActivityForResult(intent, 2);	
			break;
		case R.id.rl_sp_img3:
			showBaseDialog(6);
			break;
		case R.id.rl_sp_img4:
			intent = new Intent(mContext,AuthenticationActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putString("title", "品牌授权方证明");
			bundle2.putInt("flag", 4);
			intent.putExtras(bundle2);
			startActivityForResult(intent, 3);	
			break;
		default:
			break;
		}
	}
	//填写信息
	private void showBaseDialog(final int flag) {
		// The dialog is three quarters of MyApplication.screenWidth wide, and its content wraps
		// its height.
		final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, LayoutParams.WRAP_CONTENT,
				R.layout.wind_dialog_xml, R.style.Theme_dialog);
		Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);// 提  交
		TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
		final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);

		// Flags 2 and 6 switch the field to phone input; any other flag keeps the layout's default
		// input type.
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
		case 6:
			tv_msg.setText("填写授权方联系电话");
			tv_title.setText("请输入您的联系方式");	
			et_name.setInputType(InputType.TYPE_CLASS_PHONE);
			break;

		default:
			break;
		}
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The keyboard request is delayed by 50 ms after the dialog shows, giving the
				// field time to become ready to take input.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(et_name, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 50);			
			}
		});
		btn_commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Blank input leaves the target label unchanged, but the dialog is dismissed
				// either way.
				String name = et_name.getText().toString().trim();
				if(!Tools.isNull(name)){
					switch (flag) {
					case 1:				
						tv_ac_name.setText(name);
						break;
					case 2:
						tv_ac_phone.setText(name);
						break;
					case 3:
						tv_shop_name.setText(name);
						break;
					case 5:
						tv_ac_address_info.setText(name);
						// The geocode runs asynchronously; lat and lng change only when
						// onGetGeoCodeResult returns a location, so submitting before that sends
						// the fallback coordinates.
						mSearch.geocode(new GeoCodeOption().city(cityName).address(name));
						break;
					case 6:
						tv_sp_img3.setText(name);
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
	 * 地理编码结果
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult res) {

		// A null location keeps any earlier coordinates and only shows a toast, so an earlier
		// successful result still gets submitted.
		LatLng mCenter =res.getLocation();							
		if(mCenter != null){
			lat = mCenter.latitude;
			lng = mCenter.longitude;
		}else {
			T.showToast(mContext, "请输入正确的地址");
		}			
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
		
	}
	
	/*
	 * 选择所在城市
	 */
	public class PopupWindowsCity extends PopupWindow {
		/**
		 * The popup writes the activity's wheel, list and selection fields directly; it is shown
		 * at the bottom of parent and animated in at the end of the constructor.
		 */
		public PopupWindowsCity(final Context mContext, View parent){

			super(mContext);
			View view = View
					.inflate(mContext, R.layout.item_city_popupwindows, null);
			wheel_province = (WheelView) view.findViewById(R.id.wheel_province);
			wheel_city = (WheelView) view.findViewById(R.id.wheel_city);
			wheel_district = (WheelView) view.findViewById(R.id.wheel_district);

			// Moving the province wheel reloads that province's cities, resets the city wheel to 0
			// and, through updateCities, reloads the districts.
			wheel_province
			.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					citys = cityDB
							.getCitys(provinces.get(
									wheel.getCurrentItem()).getId());
					wheel_city
					.setViewAdapter(new ArrayWheelCityAdapter(
							mContext, citys));
					wheel_city.setCurrentItem(0);
					updateCities();
				}
			});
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


			final LinearLayout ll_cancel = (LinearLayout) view.findViewById(R.id.ll_cancel);
			final LinearLayout ll_ok = (LinearLayout) view.findViewById(R.id.ll_ok);
			final LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

			// 设置弹出窗体的大小和背景
			this.setWidth(LayoutParams.MATCH_PARENT);
			this.setHeight(LayoutParams.WRAP_CONTENT);
			// A background drawable together with outside-touchable and focusable lets a touch
			// outside the popup dismiss it.
			this.setBackgroundDrawable(new BitmapDrawable());
			// 设置弹出窗体可点击
			this.setFocusable(true);
			this.setOutsideTouchable(true);
			this.setContentView(view);
			this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			// 刷新状态
			this.update();

			// The province adapter must be set before setUpData, because updateCities reads the
			// province wheel's current item.
			ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext, provinces);
			wheel_province.setViewAdapter(adapter);
			setUpData();
			//点击取消按钮
			ll_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel first plays the hide animation on the panel and dismisses only when
					// it ends, so the panel slides out before the window closes.
					Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.pophidden_anim);
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(
								Animation animation) {
						}

						@Override
						public void onAnimationRepeat(
								Animation animation) {
						}

						@Override
						public void onAnimationEnd(
								Animation animation) {
							dismiss();
						}
					});
					ll_popup.startAnimation(animation);
				}
			});
			//点击确定按钮
			ll_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current index of each wheel is used to read its list, so the province and
					// city lists need at least one entry; a city without districts leaves the district
					// empty. The ids chosen here are later sent as province, city and town.
					provinceName = provinces.get(wheel_province.getCurrentItem()).getSortName();
					cityName = citys.get(wheel_city.getCurrentItem()).getModelName();
					districtName = district.isEmpty() ? "" : district.get(wheel_district.getCurrentItem()).getDistrictName();

					provinceId = provinces.get(wheel_province.getCurrentItem()).getId();
					cityId = citys.get(wheel_city.getCurrentItem()).getId();
					districtId = district.isEmpty() ? "" : district.get(wheel_district.getCurrentItem()).getId();

					String Id = provinceId+"-"+cityId+"-"+districtId;
					tv_ac_address.setText(provinceName+"-"+cityName+"-"+districtName);

					dismiss();
				}
			});
			// Plays the show animation on the inner panel after the window is already displayed.
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.popshow_anim));
		}

	}

	/**
	 * 初始化省市区滚轮
	 */
	private void setUpData() {
		// Shows seven rows per wheel and then fills the city and district wheels for the current
		// province, index 0 when the popup opens.
		ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext, provinces);
		wheel_province.setViewAdapter(adapter);
		// 设置可见条目数量
		wheel_province.setVisibleItems(7);
		wheel_city.setVisibleItems(7);
		wheel_district.setVisibleItems(7);
		updateCities();
	}


	private void updateCities() {
		// Shares the activity's citys field with the province listener, which the OK handler later
		// indexes.
		int pCurrent = wheel_province.getCurrentItem();
		Sort sort = provinces.get(pCurrent);
		citys = cityDB.getCitys(sort.getId());
		wheel_city.setViewAdapter(new ArrayWheelCityAdapter(this, citys));
		wheel_city.setCurrentItem(0);
		updateAreas(citys);
	}

	/**
	 * Also resets the district wheel to 0. A city with no districts leaves an empty list, which the
	 * OK handler reads as no district.
	 */
	private void updateAreas(List<Model> citys) {
		// Reads the city wheel's position after updateCities has reset it to 0, so a new province
		// always starts with its first city's districts.
		int cCurrent = wheel_city.getCurrentItem();
		district = cityDB.getDistrict(citys.get(cCurrent).getId());
		wheel_district.setViewAdapter(new ArrayWheelDistrictAdapter(this, district));
		wheel_district.setCurrentItem(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled returns and null data leave the stored path and its label unchanged.
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case 1:
				try {
					if(data != null){
						// The path is stored and the label marked as uploaded in one step, which
						// lets the submit check rely on the label alone.
						card = data.getStringExtra("path");
						tv_sp_img1.setText("已上传");
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					if(data != null){
						authorization = data.getStringExtra("path");
						tv_sp_img2.setText("已上传");
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try {
					if(data != null){
						author_prove = data.getStringExtra("path");
						tv_sp_img4.setText("已上传");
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
	private void train_create(String contact,String phone,String author_contact,
			String title,String address,String lng,String lat){
		// SHOW_DIALOG is sent before the request and CLOSE_DIALOG in both callbacks, so the two always
		// come in pairs.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController mController=new BaseGetDataController(mContext,
				new OnDataGetListener() {		
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> otherMap = JsonUtil.parseJsonFinal(jsonStr);
				// A status equal to HttpUtil.SUCCEED shows the server message and the success
				// dialog; any other status shows only the message.
				if(Tools.formatString(otherMap.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {	
					T.showToast(mContext, Tools.formatString(otherMap.get(HttpUtil.MSG)));
					showApplyDialog();
				} else {
					T.showToast(mContext, Tools.formatString(otherMap.get(HttpUtil.MSG)));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				T.showToast(mContext, "网络错误");
			}
		});

		LinkedHashMap<String,String> params=new LinkedHashMap<String,String>();
		// The first ten characters of the 13-digit millisecond clock give whole seconds, e.g.
		// 1234567890123 gives "1234567890".
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		// The token is the MD5 of the time text followed by HttpUtil.KEY, so the "time" parameter
		// must be the same string that was hashed.
		params.put("token", MD5.Md5(time+HttpUtil.KEY));
		params.put("time", time);
		// An absent authToken is sent as an empty string, not left out.
		params.put("authToken", sp.getString("authToken", ""));
		params.put("contact", contact);//联系人
		params.put("phone", phone);//联系方式
		params.put("title", title);//名称
		// Only the typed detailed address is sent here; the region goes out as ids in province,
		// city and town.
		params.put("address", address);//地址
		params.put("card", card);//营业执照
		
		params.put("author_contact", author_contact);//授权方联系方式
		params.put("authorization", authorization);//品牌授权证件
		params.put("author_prove", author_prove);//品牌授权方证明
		params.put("province", provinceId);//省id
		params.put("city", cityId);//市id
		params.put("town", districtId);//区县id
		// Compares the text of the double, so only the unset value "0.0" triggers the
		// MyApplication fallback; each coordinate falls back on its own.
		if(lng.equals("0.0")){
			params.put("lng", MyApplication.lng+"");//经度
		}else{
			params.put("lng", lng);//经度
		}
		if(lat.equals("0.0")){
			params.put("lat", MyApplication.lat+"");//纬度
		}else{
			params.put("lat", lat);//纬度
		}

		// The LinkedHashMap keeps the parameters in insertion order when they are passed to the
		// controller.
		mController.getData(HttpUtil.train_create,params);
	}
	/**
	 * 
	 *申请完成
	 */
	private void showApplyDialog() {
		// Cancel only closes this dialog, keeping the activity open, and OK returns RESULT_OK to
		// the caller and finishes.
		new CustomAlertDialog(mContext).builder()
		.setTitle("温馨提示").setMsg("店铺申请成功，等待审核中...")
		.setCancelable(true).setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}).setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		}).show();
	}
}
