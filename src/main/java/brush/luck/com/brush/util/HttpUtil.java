/*
 * Builds every API endpoint address from one server root when the class loads, and names the
 * fields read from the server's replies. Static fields initialize in textual order, so SERVER must
 * stay above BASE, and BASE above the endpoints. If they were moved below, they would read null
 * and the addresses would start with "null".
 */
package brush.luck.com.brush.util;

/**
 * 接口地址与返回字段。服务器地址取系统属性 brush.server，默认本机的服务器。
 */
public class HttpUtil {
    /**
     * Read once, when the class first loads, so the brush.server system property must be set
     * before any field here is touched; later changes have no effect.
     */
    public static final String SERVER = System.getProperty("brush.server", "http://127.0.0.1:8080");
    /**
     * Ends with a slash, so each endpoint is this prefix followed by a bare name.
     */
    public static final String BASE = SERVER + "/api/";
    /** 图片根地址 */
    public static final String IMG_ROOT = SERVER + "/storage/web/source/";

    /**
     * Field names read from each reply; the status value is compared against SUCCEED and noLogin,
     * which are strings.
     */
    public static final String STATUS = "status";
    public static final String MSG = "msg";
    public static final String DATA = "data";
    /**
     * A string, not a number, so compare it with equals; a numeric status of 1 read as text must
     * match exactly "1".
     */
    public static final String SUCCEED = "1";
    public static final String noLogin = "100";
    public static final String KEY = "brush_luck_key";

    /**
     * Each endpoint is BASE followed by text identical to the constant's name, e.g. login becomes
     * SERVER + "/api/login". Changing a string changes the request path, so keep each one exactly
     * as written.
     */
    public static final String activity_attention = BASE + "activity_attention";
    public static final String activity_create = BASE + "activity_create";
    public static final String activity_edit = BASE + "activity_edit";
    public static final String activity_members = BASE + "activity_members";
    public static final String activity_report = BASE + "activity_report";
    public static final String activity_sign = BASE + "activity_sign";
    public static final String ads = BASE + "ads";
    public static final String attention = BASE + "attention";
    public static final String brands = BASE + "brands";
    public static final String check_apply = BASE + "check_apply";
    public static final String collect = BASE + "collect";
    /**
     * These two delete paths follow no shared naming pattern, so copy them exactly rather than
     * deriving one from the other.
     */
    public static final String comment_del_comment = BASE + "comment_del_comment";
    public static final String del_comment_reply = BASE + "del_comment_reply";
    public static final String del_message = BASE + "del_message";
    public static final String del_sns = BASE + "del_sns";
    public static final String del_video = BASE + "del_video";
    public static final String difficult = BASE + "difficult";
    public static final String edit_equipment = BASE + "edit_equipment";
    public static final String edit_sign = BASE + "edit_sign";
    public static final String equipments = BASE + "equipments";
    public static final String forget_password = BASE + "forget_password";
    public static final String hit_sns = BASE + "hit_sns";
    public static final String index_search = BASE + "index_search";
    /**
     * index_uploads, upload and uploads are separate paths that differ only in prefix or a final
     * s; pick the one the request needs.
     */
    public static final String index_uploads = BASE + "index_uploads";
    public static final String info = BASE + "info";
    public static final String lists = BASE + "lists";
    public static final String login = BASE + "login";
    public static final String logout = BASE + "logout";
    public static final String match = BASE + "match";
    public static final String match_cancel_sign = BASE + "match_cancel_sign";
    public static final String match_lists = BASE + "match_lists";
    public static final String match_newses = BASE + "match_newses";
    public static final String match_sign = BASE + "match_sign";
    public static final String modify_password = BASE + "modify_password";
    public static final String my_activities = BASE + "my_activities";
    public static final String my_matches = BASE + "my_matches";
    public static final String my_stores = BASE + "my_stores";
    /**
     * The spelling in this name and in tarin_tarins differs from train_create and its siblings;
     * the path text matches the name, so keep both as they are.
     */
    public static final String my_tarin_tarins = BASE + "my_tarin_tarins";
    public static final String myinfo = BASE + "myinfo";
    public static final String near = BASE + "near";
    public static final String publish = BASE + "publish";
    public static final String register = BASE + "register";
    public static final String sendmsg = BASE + "sendmsg";
    public static final String shua_create = BASE + "shua_create";
    public static final String shua_hit = BASE + "shua_hit";
    public static final String shua_lists = BASE + "shua_lists";
    public static final String shua_ranks = BASE + "shua_ranks";
    public static final String sign_info = BASE + "sign_info";
    public static final String sns_hits = BASE + "sns_hits";
    public static final String sns_info = BASE + "sns_info";
    public static final String sns_list = BASE + "sns_list";
    public static final String sns_report = BASE + "sns_report";
    public static final String store_create = BASE + "store_create";
    public static final String store_edit = BASE + "store_edit";
    public static final String store_info = BASE + "store_info";
    public static final String stores = BASE + "stores";
    public static final String suggestion = BASE + "suggestion";
    public static final String sync_message = BASE + "sync_message";
    public static final String tarin_tarins = BASE + "tarin_tarins";
    public static final String train_create = BASE + "train_create";
    public static final String train_edit = BASE + "train_edit";
    public static final String train_info = BASE + "train_info";
    public static final String update_member = BASE + "update_member";
    public static final String upload = BASE + "upload";
    public static final String uploads = BASE + "uploads";
    public static final String user_attentions = BASE + "user_attentions";
    public static final String user_fans = BASE + "user_fans";
    public static final String user_my_collects = BASE + "user_my_collects";
    public static final String user_other_info = BASE + "user_other_info";
    public static final String video_comment = BASE + "video_comment";
    public static final String video_comment_reply = BASE + "video_comment_reply";
    public static final String video_comments = BASE + "video_comments";
    public static final String video_create = BASE + "video_create";
    public static final String video_index = BASE + "video_index";
    public static final String video_info = BASE + "video_info";
    /**
     * A new endpoint takes one more line of this form; its address is fixed at class load, like
     * the others.
     */
    public static final String video_list = BASE + "video_list";
}
