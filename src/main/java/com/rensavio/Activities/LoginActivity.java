/*
 * Handles sign-in. The fields are prefilled from shared preferences, and a tap on the login button
 * sends an authenticate request through HttpService's shared OkHttp client without blocking. The
 * callback reads the reply on OkHttp's thread and does all UI work through runOnUiThread. When the
 * reply holds a "User" object, it is stored in StaticContext.User and its "Status" string decides
 * the result. A usable account saves the credentials and opens MainActivity, and every other
 * outcome shows a dialog. A full-screen loading layout is shown when the callback is built and
 * hidden on every path that finishes.
 */
package com.rensavio.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    TextInputEditText mUsername,mPassword;
    CheckBox mRememberMe;
    ProgressDialog mProgressDialog;
    /**
     * Overlay shown while a login request is pending, and hidden when the screen first opens.
     */
    ConstraintLayout mLoadingLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mLoadingLayout = findViewById(R.id.loading);
        // A very large Z puts the overlay above every sibling in the layout, including views with
        // elevation, so it covers the form.
        ViewCompat.setZ(mLoadingLayout,99999);
        mLoadingLayout.setVisibility(View.GONE);

        TextView forgetPassword = findViewById(R.id.txtForgetPassword);
        Button loginButton = findViewById(R.id.btnLogin);
        TextView buyAccount = findViewById(R.id.txtBuyAccount);
        mRememberMe = findViewById(R.id.chkRememberMe);
        mUsername = findViewById(R.id.txtUsername);
        mPassword = findViewById(R.id.txtPassword);
        // Both fields default to empty when nothing was saved. The values come from the same keys
        // that setLoggedIn stores.
        mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(LoginActivity.this,"_USERNAME",""));
        mPassword.setText(SharedPreferenceHelper.getSharedPreferenceString(LoginActivity.this,"_PASSWORD",""));

        // onUserCallback() runs before enqueue, so the overlay appears on the UI thread before the
        // request starts. The empty check skips the request entirely, and in that case no overlay
        // is shown.
        loginButton.setOnClickListener(v->{
            String username = mUsername.getText().toString();
            String password = mPassword.getText().toString();

            if(username.equals("") || password.equals("")) {
                onError("نام کاربری و کلمه عبور خود را وارد کنید");
                mUsername.requestFocus();
            } else
                HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(HttpService.API_URL,username,password)).enqueue(onUserCallback());
        });

        buyAccount.setOnClickListener(v-> HttpService.performAction(this,"ShopUrl"));

        forgetPassword.setOnClickListener(v-> HttpService.performAction(this,"ForgetPasswordUrl"));
    }

    /**
     * Showing the loading overlay is a side effect of building the callback, so this method must
     * be called on the UI thread. Each new call creates a fresh callback.
     */
    private Callback onUserCallback() {
        showLoading();
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(()->{
                    hideLoading();
                    onError("عدم برقراری ارتباط با سرور");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // The body is read off the UI thread first. A status other than 200 then
                    // throws into the outer catch, which shows the generic fetch error.
                    String content = response.body().string();
                    if (response.code() != 200)
                        throw new Exception();

                    // On success the overlay is hidden here, so every branch below starts with it
                    // already gone.
                    runOnUiThread(()-> {
                        try {
                            hideLoading();
                            JSONObject jsonResult = new JSONObject(content);

                            // A reply without "User" counts as a wrong username or password.
                            if(jsonResult.has("User")) {
                                StaticContext.User = jsonResult.getJSONObject("User");

                                //Define UserStatus here
                                final int FIRST_USE = 0, OK = 1, WRONG = 2, LOCKED = 3, EXPIRED = 4;
                                // -1 matches no case below. An unknown Status string therefore
                                // shows nothing, and the user stays on this screen.
                                int UserStatus = -1;
                                switch (StaticContext.User.getString("Status")){
                                    case "FirstUse": UserStatus = FIRST_USE; break;
                                    case "OK": UserStatus = OK; break;
                                    case "Wrong": UserStatus = WRONG; break;
                                    case "Locked": UserStatus = LOCKED; break;
                                    case "Expired": UserStatus = EXPIRED; break;
                                }

                                switch (UserStatus){
                                    case FIRST_USE:
                                    case OK:
                                        // This saves the current text of the fields, not the
                                        // values sent at click time, so edits made while the
                                        // request is pending are the ones stored.
                                        SharedPreferenceHelper.setLoggedIn(LoginActivity.this,mUsername.getText().toString(),mPassword.getText().toString(),mRememberMe.isChecked());
                                        showMainActivity();
                                        break;
                                    case WRONG:
                                        onError("Invalid Username/Password");
                                        break;
                                    case LOCKED:
                                        // getInt throws if "Devices" is missing, which sends
                                        // control to the inner catch. The dialog's button calls
                                        // performAction with "SecurityLocked".
                                        DialogTools.showError(LoginActivity.this,"حساب شما به دلایل امنیتی موقتا بسته شده است .\nتعداد دستگاه های استفاده شده : " + StaticContext.User.getInt("Devices"),"Unlock",(dialog, i) -> HttpService.performAction(LoginActivity.this,"SecurityLocked"),true);
                                        break;
                                    case EXPIRED:
                                        // This dialog is built with false as its last argument,
                                        // while the other error dialogs pass true.
                                        DialogTools.showMessage(LoginActivity.this,"اشتراک شما منقضی شده است. برای تمدید از لینک زیر اقدام نمایید.","خطا","تمدید",(dialog, i) -> HttpService.performAction(LoginActivity.this,"RenewUrl"),"بستن",(dialog, i) -> dialog.dismiss(),false);
                                        break;
                                }

                            } else {
                                onError("نام کاربری یا کلمه عبور اشتباه است");
                                mUsername.requestFocus();
                            }
                        }catch (Exception ex){
                            // Any JSON parse failure or missing field ends here. The overlay was
                            // already hidden at the top of this block.
                            onError("Invalid Token");
                        }
                    });

                }catch (Exception ex){
                    // This path covers failures reading the body and non-200 replies. The overlay
                    // is hidden here because the success path never ran.
                    runOnUiThread(()->{
                        hideLoading();
                        onError("خطا در دریافت اطلاعات");

                    });
                }
            }
        };
    }

    private void showMainActivity() {
        Intent intent = new Intent(LoginActivity.this,MainActivity.class);
        // CLEAR_TOP together with finish() keeps this screen off the back stack, so back from
        // MainActivity does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void onError(String error) {
        DialogTools.showError(LoginActivity.this,error,true);
    }

    private void showLoading() {
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the overlay in case a request is still pending when the screen is destroyed.
        hideLoading();
        mProgressDialog = null;
    }
}
