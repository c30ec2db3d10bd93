/*
 * Lists the members stored in the local MemberDB, for the screen whose header comment names it as
 * blocked strangers, and shows a placeholder image when the list is empty. A long press asks for
 * confirmation. On confirmation the member is deleted by username, the list is reloaded from the
 * database and handed to the adapter before notifying it. The activity's members field and the
 * adapter's list must be replaced together, because the long-press handler indexes the activity's
 * list by the adapter's positions.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.db.MemberDB;
import brush.luck.com.brush.dialog.CustomAlertDialog;
import brush.luck.com.brush.model.Member;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/*
* 屏蔽陌生人
*
* */

public class ShieldActivity extends BaseActivity {

    private ListView listview;
    private AboutAdapter adapter;
    private ImageView iv_nodata;

    /**
     * This list is reassigned after each deletion, so the long-press handler always reads the
     * current list rather than keeping an old reference.
     */
    private List<Member> members = new ArrayList<Member>();
    private MemberDB memberDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shield);

        memberDB = new MemberDB(mContext);
        listview = (ListView) findViewById(R.id.listview);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        members = memberDB.getMembers();

        // The placeholder is INVISIBLE rather than GONE when members exist, so it still takes up
        // layout space.
        if (members.size() == 0)
            iv_nodata.setVisibility(View.VISIBLE);
        else
            iv_nodata.setVisibility(View.INVISIBLE);

        adapter = new AboutAdapter(mContext,members);
        listview.setAdapter(adapter);

        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // position comes from the adapter, which holds the same list, so members.get(position) is
        // the member whose row was pressed.
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Member member = members.get(position);
                showDialog(member.getUsername());
                // Returning true consumes the long press, so no click handling follows it.
                return true;
            }
        });
    }

    /**
     * Confirmation dialog for unblocking. Only the positive button changes data, and the deletion
     * is keyed by username, not by list position.
     */
    private void showDialog(final String username) {
        String msg = "确定要取消该屏蔽吗？";
        new CustomAlertDialog(mContext)
                .builder()
                .setTitle("提示")
                .setMsg(msg)
                .setCancelable(true)
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 取消屏蔽
                        memberDB.deleteMember(username);
                        // The list is reloaded from the database rather than edited in memory, so
                        // the screen matches the stored state; the placeholder is then reevaluated
                        // for the new size.
                        members = memberDB.getMembers();
                        if (members.size() == 0)
                            iv_nodata.setVisibility(View.VISIBLE);
                        else
                            iv_nodata.setVisibility(View.INVISIBLE);
                        // The adapter keeps its own reference, so it must get the new list before
                        // notifyDataSetChanged, or it would redraw the old one.
                        adapter.setList(members);
                        adapter.notifyDataSetChanged();
                    }
                }).show();
    }

    /**
     * Renders each member as an avatar and a nickname, using the about_fans_item row layout.
     */
    public class AboutAdapter extends BaseAdapter {

        private Context context;
        private List<Member> members;

        public AboutAdapter(Context context, List<Member> members) {
            this.context = context;
            this.members = members;
        }

        /**
         * Swaps the list reference only; the caller must call notifyDataSetChanged afterwards.
         */
        public void setList(List<Member> members){
            this.members = members;
        }

        @Override
        public int getCount() {

            return members.size();
        }

        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Holder pattern: views are looked up once when a row is inflated, and recycled rows
            // reuse the holder stored in the view tag.
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.about_fans_item,
                        null);
                holder.riv_avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
                holder.tv_name = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.iv_leven = (ImageView) convertView
                        .findViewById(R.id.iv_leven);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            Member member = members.get(position);

            String uname = member.getNickname();
            String uavatar = member.getAvatar();

            // A null or empty nickname shows "未知" instead.
            if(!Tools.isNull(uname)){
                holder.tv_name.setText(uname);
            }
            else{
                holder.tv_name.setText("未知");
            }

            // Avatar paths are relative: HttpUtil.IMG_ROOT is prefixed, and the default icon is
            // used while loading or on failure.
            if(!Tools.isNull(uavatar)){

                ImageLoader.getInstance().displayImage(
                        HttpUtil.IMG_ROOT + uavatar,
                        holder.riv_avatar,
                        MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
            }
            else{
                // Setting the default icon explicitly stops a recycled row from showing the
                // previous member's avatar.
                holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
            }

            return convertView;
        }

        class Holder {

            ImageView iv_leven;
            ImageView riv_avatar;
            TextView tv_name;
        }
    }
}
