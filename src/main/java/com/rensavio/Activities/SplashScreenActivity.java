/*
 * Startup screen that signs in with stored credentials and routes the user. downloadData builds an
 * authenticated request to HttpService.API_URL from the saved USERNAME and PASSWORD and enqueues
 * it on OkHttp. The callback parses the reply on the UI thread and stores its Services, User and
 * Settings objects in StaticContext, where the other screens read them. It then picks the main
 * screen, the login screen or an expiry notice from the user's Status. Each failure path shows an
 * error dialog whose retry button calls downloadData again and whose exit button finishes the
 * activity.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        downloadData();
    }

    void downloadData() {
        // When nothing has been saved, the defaults are sent as they are; the server's reply then
        // decides the route.
        String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
        String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");

        OkHttpClient okHttpClient = HttpService.getHttpClient();
        Request request = HttpService.getAuthenticateRequest(HttpService.API_URL, username, password);

        // enqueue returns at once and runs the call on OkHttp's own threads, which is why each
        // callback below switches to the UI thread before touching dialogs or starting activities.
        okHttpClient.newCall(request).enqueue(getServerDataCallback());
    }

    private Callback getServerDataCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached on connection-level failures such as no network or a timeout. An HTTP
                // error status still arrives in onResponse instead.
                runOnUiThread(() -> DialogTools.showError(SplashScreenActivity.this
                        , "عدم برقراری ارتباط با سرور"
                        , "تلاش مجدد"
                        , (dialogInterface, i) -> {
                            downloadData();
                        }
                        , "خروج"
                        , (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            finish();
                        }
                        , false
                ));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read on the background thread because this is network I/O. Any
                    // exception while reading lands in the outer catch, which shows a different
                    // error message from the one used for parse failures.
                    final String res = response.body().string();
                    runOnUiThread(() -> {
                        try {
                            // A missing "Services", "User" or "Settings" key throws and shows the
                            // read-error dialog. The fields are assigned one at a time, so earlier
                            // ones may already have been replaced when a later key is missing.
                            JSONObject object = new JSONObject(res);
                            StaticContext.Services = object.getJSONObject("Services");
                            StaticContext.User = object.getJSONObject("User");
                            StaticContext.Settings = object.getJSONObject("Settings");

                            // "FirstUse" and "OK" open the main screen, "Wrong" and "Locked" send
                            // the user back to login, and "Expired" shows the renewal notice
                            // first.
                            if (StaticContext.User.has("Status")){
                                String status = StaticContext.User.getString("Status");
                                switch (status){
                                    case "FirstUse":
                                    case "OK":
                                        showMainActivity();
                                        break;
                                    case "Wrong":
                                    case "Locked":
                                        showLoginActivity();
                                        break;
                                    case "Expired":
                                        showExpired();
                                        break;
                                }
                            }else {
                                // A user object with no "Status" key is treated like rejected
                                // credentials and goes to login.
                                showLoginActivity();
                            }

                        } catch (Exception e) {
                            DialogTools.showError(SplashScreenActivity.this
                                    , "خطا در خواندن اطلاعات"
                                    , "تلاش مجدد"
                                    , (dialogInterface, i) -> {
                                        downloadData();
                                    }
                                    , "خروج"
                                    , (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        finish();
                                    }
                                    , false
                            );
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> DialogTools.showError(SplashScreenActivity.this
                            , "خطا در دریافت اطلاعات از سرور"
                            , "تلاش مجدد"
                            , (dialogInterface, i) -> {
                                downloadData();
                            }
                            , "خروج"
                            , (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                finish();
                            }
                            , false
                    ));
                }
            }
        };
    }

    /**
     * The notice has a single button. It opens the renewal action through HttpService, dismisses
     * the dialog and then goes to login, so an expired account never reaches the main screen from
     * here.
     */
    private void showExpired() {
        DialogTools.showMessage(SplashScreenActivity.this
                , "اشتراک شما منقضی شده است. برای تمدید از لینک زیر اقدام نمایید."
                , ""
                , "تمدید"
                , (dialogInterface, i) -> {
                    HttpService.performAction(SplashScreenActivity.this, "RenewUrl");
                    dialogInterface.dismiss();
                    showLoginActivity();
                }
                , false);
    }

    private void showMainActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, so
        // pressing back on the next screen cannot return to the splash or to stale screens;
        // finish() then closes this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showLoginActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
