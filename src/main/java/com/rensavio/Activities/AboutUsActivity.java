/*
 * Shows the about screen, whose toolbar navigation icon acts as back, and sends taps on social
 * icons to HttpService.performAction with a key picked from the tapped view's tag. The base
 * context is wrapped by ViewPumpContextWrapper before the activity uses it.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rensavio.R;
import com.rensavio.Utils.HttpService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon does the same as the system back button.
        toolbar.setNavigationOnClickListener(view->{
            onBackPressed();
        });
    }

    /**
     * Maps the clicked view's tag to a performAction key, so each icon's tag must be one of the
     * five lowercase strings below. A tag that matches none of them does nothing. The tag must be
     * a String, because the cast throws for any other type and switching on a null String throws.
     */
    public void onSocialClicked(View v)
    {
            switch ((String) v.getTag())
            {
                case "youtube":
                    HttpService.performAction(AboutUsActivity.this,"YoutubeUrl");
                    break;
                case "twitter":
                    HttpService.performAction(AboutUsActivity.this,"TwitterUrl");
                    break;
                case "instagram":
                    HttpService.performAction(AboutUsActivity.this,"InstagramUrl");
                    break;
                case "telegram":
                    HttpService.performAction(AboutUsActivity.this,"TelegramUrl");
                    break;
                case "facebook":
                    HttpService.performAction(AboutUsActivity.this,"FacebookUrl");
                    break;
            }
    }
}
