package brush.luck.com.brush.activity;

/**
 * 系统通知里的链接（link_url, content）
 */
public class SystemActivityWebView extends HomeWebViewActivity {
}
