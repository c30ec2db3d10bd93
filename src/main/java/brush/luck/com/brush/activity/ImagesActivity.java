/*
 * Lets the user review, add and remove up to nine image paths in a grid, then returns the edited
 * list. The starting list comes from the "imgs" extra and its size is kept in tempSize. A tap at
 * the position just after the last image opens PictureSelector, a long press offers deletion, and
 * onActivityResult appends the chosen paths and refreshes the adapter. Tapping save returns the
 * list as "mDataList" and adds "size" = 1 when the count differs from the starting one.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import brush.luck.com.brush.R;
import brush.luck.com.brush.album.ImageAlbumAdapter;
import brush.luck.com.brush.dialog.AlertDialog;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImagesActivity extends BaseActivity {
	private GridView mGridView;

	private ImageAlbumAdapter mAdapter;
	/**
	 * The list shown by the adapter; it is replaced by a new object when images are added, so the
	 * adapter must be handed the new reference each time.
	 */
	public  List<String>mDataList=new ArrayList<>();
	private static final int REQUEST_IMAGE = 2;
	public List<String>tempList=new ArrayList<>();
	//是否变化
	private int tempSize = 0;
	private int index = 0 ;

	private LinearLayout ll_save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_images);

		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mGridView = (GridView) findViewById(R.id.mGridView);
		ll_save = (LinearLayout) findViewById(R.id.ll_save);
		mDataList = (List<String>) getIntent().getSerializableExtra("imgs");
		if(mDataList==null){
			mDataList = new ArrayList<>();
		}else{
			// tempList refers to the same list object as mDataList here, so deletions made before
			// any addition also show in it. tempSize keeps only the starting count: opening with
			// 3, deleting one and adding one gives 3 again, and save then sends no "size" flag.
			tempList = mDataList;
			tempSize = mDataList.size();
		}

		mAdapter = new ImageAlbumAdapter(mContext, mDataList);
		mGridView.setAdapter(mAdapter);
		// 单击事件
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the position equal to the image count reacts to a tap; with 4 images that
				// is position 4, while taps on images at 0 to 3 do nothing.
				if (position == getDataSize()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mGridView.getWindowToken(), 0);
					// The selection limit is 9 minus the current count, e.g. 4 images allow at
					// most 5 more, keeping the total at nine.
					PictureSelector.create(ImagesActivity.this)
							.openGallery(PictureMimeType.ofImage())
							.selectionMode(2)
							.isGif(false)
							.compress(true)
							.maxSelectNum(9-mDataList.size())
							.forResult(REQUEST_IMAGE);
				}
			}
		});

		// 长按事件
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (mDataList != null && position < mDataList.size()) {
					showDeleteDialog(position);
				}
				// Returning true consumes the long press so it is not also handled as a tap.
				return true;
			}
		});

		ll_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index = 0;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("mDataList", (Serializable) mDataList);
				// The flag is set only when the final count differs from tempSize.
				if(tempSize!=mDataList.size()){
					bundle.putInt("size",1);
				}
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});


	}

	private int getDataSize() {
		return mDataList == null ? 0 : mDataList.size();
	}

	/**
	 * 删除图片提示
	 */
	private void showDeleteDialog(final int position) {
		new AlertDialog(mContext).builder()
				.setTitle("提示")
				.setMsg("确定要删除此图片吗？")
				.setCancelable(true)
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				})
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDataList.remove(position);
						mAdapter.notifyDataSetChanged();
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
			List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
			// The list is copied before appending, so the previous list object, still held by
			// tempList, is not changed by additions.
			if (selectList != null && selectList.size() > 0) {
				// 新选的图片追加到已有图片之后
				mDataList = new ArrayList<>(mDataList);
				for (LocalMedia media : selectList) {
					String path;
					// Compression is requested, so the compressed path is used when present and
					// the original path otherwise.
					if (media.isCompressed()){
						path = media.getCompressPath();
					} else {
						path = media.getPath();
					}
					mDataList.add(path);
				}
			}
		}
		// Runs for every result, including cancels, so the adapter always points at the current
		// mDataList reference.
		mAdapter.setmDataList(mDataList);
		mAdapter.notifyDataSetChanged();
	}


}
