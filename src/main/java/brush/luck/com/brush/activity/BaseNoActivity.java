package brush.luck.com.brush.activity;

/**
 * 与 BaseActivity 相同的基类（用户信息、加载框、跳转）
 */
public class BaseNoActivity extends BaseActivity {
}
