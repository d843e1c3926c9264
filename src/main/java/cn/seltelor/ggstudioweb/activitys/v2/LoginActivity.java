/*
 * Checks the login form and passes valid credentials to LoginRequest, storing the entered values
 * through SharedPrefs so the form is prefilled next time. onCreate reads the isForResult extra and
 * fills the views from stored values before it attaches listeners. That order keeps the restored
 * auto-login state from firing its change listener. Links for password recovery, registration and
 * the privacy policy each open WebActivity with a title and an address.
 */
package cn.seltelor.ggstudioweb.activitys.v2;

import app.core.config.AppConfig;
import app.core.constant.UpdateState;
import app.core.ui.account.LoginRequest;
import app.core.ui.base.BaseActivity;
import app.core.util.SharedPrefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.seltelor.ggstudioweb.R;
import cn.seltelor.widgets.ClearEditText;

public class LoginActivity extends BaseActivity {

    private ClearEditText usernameInput, passwordInput;
    private CheckBox autoLoginCheckBox;
    private TextView forgetPwdView, gotoRegView;
    private Button loginButton;
    private CheckBox privacyPolicyCheckBox;

    /**
     * Read from the launching intent, false when the extra is absent, and forwarded unchanged to
     * LoginRequest.login.
     */
    private boolean isForResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        isForResult = getIntent().getBooleanExtra("isForResult", false);

        initViews();
        setListeners();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag defaults to true, so handleFirstLaunch runs whenever it is unset; nothing in
        // this class writes it.
        boolean isFirst = preferences.getBoolean("isFirst", true);
        if (isFirst) {
            handleFirstLaunch();
        }

    }

    public void initViews() {
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.pwd);
        autoLoginCheckBox = findViewById(R.id.autoLogin);
        forgetPwdView = findViewById(R.id.forget_pwd);
        loginButton = findViewById(R.id.btn_login);
        gotoRegView = findViewById(R.id.goto_reg);
        privacyPolicyCheckBox = findViewById(R.id.privacy_policy_checkbox);

        // Missing stored entries give an unchecked box and empty fields.
        boolean checked = SharedPrefs.getBoolean(getApplicationContext(), "privacy_policy_checkbox", false);
        privacyPolicyCheckBox.setChecked(checked);

        usernameInput.setText(SharedPrefs.getString(getApplication(), "key_username", ""));
        passwordInput.setText(SharedPrefs.getString(getApplication(), "key_pwd", ""));
        autoLoginCheckBox.setChecked(SharedPrefs.getBoolean(getApplication(), "key_auto_login", false));
    }

    public void setListeners() {

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks stop at the first failure with a message, in this order: privacy box,
                // empty username, username not matching UpdateState.EMAIL_REGEX, empty password.
                if (!privacyPolicyCheckBox.isChecked()) {
                    showMessageRes(R.string.privacy_policy_check);
                    return;
                }

                // The acceptance is saved as soon as the box is found checked, even if a later
                // check fails.
                SharedPrefs.putBoolean(getApplicationContext(), "privacy_policy_checkbox", true);

                String username = usernameInput.getText().toString();
                String pwd = passwordInput.getText().toString();

                if (TextUtils.isEmpty(username)) {
                    showMessage("请输入账号");
                    return;
                }

                if (!username.matches(UpdateState.EMAIL_REGEX)) {
                    showMessage("账号只能是绑定的邮箱");
                    return;
                }

                if (TextUtils.isEmpty(pwd)) {
                    showMessage("请输入密码");
                    return;
                }

                // Both values are stored before the request is made, so they are restored next
                // time whether or not the login succeeds.
                SharedPrefs.putString(getApplication(), "key_username", username);
                SharedPrefs.putString(getApplication(), "key_pwd", pwd);

                LoginRequest request = new LoginRequest();
                request.login(LoginActivity.this, username, pwd, true, true, isForResult, null);
            }
        });

        forgetPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("title", "忘记密码");
                intent.putExtra("url", AppConfig.BASE_URL + "mobile/common/forgetpwd");
                intent.putExtra("showMenu", "0");
                startActivity(intent);
            }
        });

        gotoRegView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("title", "注册");
                intent.putExtra("url", AppConfig.BASE_URL + "mobile/common/register");
                intent.putExtra("showMenu", "0");
                startActivity(intent);
            }
        });

        autoLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written on every change, without waiting for a login.
                SharedPrefs.putBoolean(getApplication(), "key_auto_login", isChecked);
            }
        });

        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", AppConfig.PRIVACY_POLICY_URL);
                intent.putExtra("title", getString(R.string.privacy_policy));
                startActivity(intent);
            }
        });

    }

}
