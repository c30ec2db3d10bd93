/*
 * Shows the user's stored points, avatar and a fixed table of point-earning actions. onCreate
 * builds list as 19 title/score maps in a loop with a switch on the index, then hands it to the
 * inner ScoreAdapter, which reads rows by position. The points and the avatar path come from the
 * preferences in sp. The only network use is loading the avatar image.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 功能：我的经验值
 */
public class MyExperienceActivity extends BaseActivity
{
    private ImageView riv_avatar;
    private LinearLayout ll_back;
    private ListView lv;
    private TextView tv_score;

    /**
     * Rows of the score table, each a map with "title" and "score" strings. It is filled once in
     * onCreate and read by ScoreAdapter.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_experience);
        riv_avatar = (ImageView)findViewById(R.id.riv_avatar);
        ll_back = (LinearLayout)findViewById(R.id.ll_back);
        lv = (ListView)findViewById(R.id.lv);
        tv_score = (TextView)findViewById(R.id.tv_score);

        // Shows "0" when no integral value has been stored, and appends the 分 suffix.
        tv_score.setText(sp.getString("integral", "0")+"分");
        ll_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        //初始化数据
        for (int i = 0; i < 19; i++)
        {
	        // Each index from 0 to 18 has its own case, so the default branch is not reached
	        // within this loop bound. Row order equals index order.
	        HashMap<String, Object> map = new HashMap<>();
            switch (i)
            {
                case 0:
                    map.put("title", "注册刷刷");
                    // Scores are stored as strings. getView only appends the 积分 suffix to them, so
                    // they are never parsed as numbers.
                    map.put("score", "5");
                    break;

                case 1:
                    map.put("title", "给帖子点赞");
                    map.put("score", "5");
                    break;

                case 2:
                    map.put("title", "关注赛事");
                    map.put("score", "5");
                    break;

                case 3:
                    map.put("title", "收藏赛事资讯");
                    map.put("score", "5");
                    break;

                case 4:
                    map.put("title", "阅读赛事资讯");
                    map.put("score", "5");
                    break;

                case 5:
                    map.put("title", "关注其他用户");
                    map.put("score", "5");
                    break;

                case 6:
                    map.put("title", "评论帖子");
                    map.put("score", "10");
                    break;

                case 7:
                    map.put("title", "分享帖子");
                    map.put("score", "10");
                    break;

                case 8:
                    map.put("title", "参与活动");
                    map.put("score", "10");
                    break;

                case 9:
                    map.put("title", "第一次添加轮滑鞋");
                    map.put("score", "20");
                    break;

                case 10:
                    map.put("title", "每天首次登录");
                    map.put("score", "20");
                    break;

                case 11:
                    map.put("title", "帖子被点赞");
                    map.put("score", "20");
                    break;

                case 12:
                    map.put("title", "帖子被转发");
                    map.put("score", "20");
                    break;

                case 13:
                    map.put("title", "发起活动");
                    map.put("score", "20");
                    break;

                case 14:
                    map.put("title", "发布帖子");
                    map.put("score", "20");
                    break;

                case 15:
                    map.put("title", "参与赛事");
                    map.put("score", "30");
                    break;

                case 16:
                    map.put("title", "帖子被推荐到广场");
                    map.put("score", "50");
                    break;

                case 17:
                    map.put("title", "完善个人信息");
                    map.put("score", "100");
                    break;

                case 18:
                    map.put("title", "每刷街一公里");
                    map.put("score", "100");
                    break;

                default:
                    break;
            }
            // The map is added after the switch, so each index yields exactly one row. An index
            // without a case would add an empty map.
            list.add(map);
        }

        // The adapter is set after the loop, so it sees all 19 rows on its first layout.
        lv.setAdapter(new ScoreAdapter());

	    //显示头像
	    String path = sp.getString("avatar_path", "");

	    // An empty avatar path shows the bundled icon. Otherwise the path is appended to
	    // HttpUtil.IMG_ROOT and loaded by ImageLoader with options built from the same icon.
	    if (!Tools.isNull(path))
	    {
		    ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + path, riv_avatar,
				    MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
	    }
	    else
	    	riv_avatar.setImageResource(R.mipmap.brush_icon);
    }

    /**
     * Reads the enclosing activity's list directly and keeps no copy of its own.
     */
    private class ScoreAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position rather than the row map. Callers that need the data must index
            // list.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // View-holder reuse: a row view is inflated only when convertView is null. Recycled
            // views carry their Holder as a tag, so findViewById runs once per view and only
            // setText runs on reuse.
            Holder holder = null;
            if (convertView == null)
            {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.score_item, null);
                holder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
                holder.tv_score = (TextView)convertView.findViewById(R.id.tv_score);
                convertView.setTag(holder);
            }
            else
                holder = (Holder)convertView.getTag();

	        HashMap<String, Object> map = list.get(position);
	        holder.tv_title.setText(Tools.formatString(map.get("title")));
	        holder.tv_score.setText(Tools.formatString(map.get("score")) + "积分");

            return convertView;
        }

        class Holder
        {
            TextView tv_title, tv_score;
        }
    }
}
