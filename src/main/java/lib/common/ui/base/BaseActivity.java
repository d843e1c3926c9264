package lib.common.ui.base;

/** The base screen under this version's name: see {@link cn.seltelor.ggstudioweb.BaseActivity}. */
public class BaseActivity extends cn.seltelor.ggstudioweb.BaseActivity {
}
