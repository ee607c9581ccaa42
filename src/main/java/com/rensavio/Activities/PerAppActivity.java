/*
 * Lists installed apps in a RecyclerView backed by PerAppAdapter. The app list is built and sorted
 * on a background thread while a progress dialog that cannot be cancelled blocks the screen. The
 * adapter is attached on the UI thread, which also dismisses the dialog. Options menu items check
 * or uncheck every row through the adapter, and they do nothing until it exists.
 */
package com.rensavio.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Adapters.PerAppAdapter;
import com.rensavio.Entity.InstalledPackage;
import com.rensavio.R;
import com.rensavio.Utils.PerAppTools;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Collections;
import java.util.List;

public class PerAppActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    /**
     * Stays null until background loading finishes, so the menu handlers check it first.
     */
    private PerAppAdapter mRecyclerViewAdapter;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressDialog mLoadingDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view-> finish());

        mRecyclerView = findViewById(R.id.recycler_apps);
        // Fixed size is valid because the list is set once and never changes length afterwards.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mLoadingDialog = new ProgressDialog(PerAppActivity.this,R.style.VPNApplicationProgress);
        mLoadingDialog.setMessage("درحال دریافت اطلاعات");
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setIndeterminate(true);
        // The dialog is shown before the background work starts, and the only code that dismisses
        // it is the UI-thread block below and onDestroy.
        mLoadingDialog.show();

        AsyncTask.execute(()->{

            // Runs on AsyncTask's shared executor, so this call and the sort never block the UI
            // thread.
            List<InstalledPackage> installedApps = PerAppTools.getInstalledApps(PerAppActivity.this,false);

            // Sorts by appname, ignoring case, so "apple" comes before "Banana".
            Collections.sort(installedApps, (a,b) -> a.appname.compareToIgnoreCase(b.appname));

            // Adapter creation and attachment must happen on the UI thread, because the
            // RecyclerView can only be touched there.
            runOnUiThread(()->{
                mRecyclerViewAdapter = new PerAppAdapter(PerAppActivity.this,installedApps);
                mRecyclerView.setAdapter(mRecyclerViewAdapter);
                mLoadingDialog.dismiss();
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog if the activity closes before loading finishes, so the dialog is
        // not left attached to a destroyed window.
        if(mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.per_app_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int currentItem = item.getItemId();
        if (currentItem == R.id.nav_checkall) {
            if(mRecyclerViewAdapter!= null) mRecyclerViewAdapter.checkAll();
        } else if (currentItem == R.id.nav_uncheckall) {
            if(mRecyclerViewAdapter!= null) mRecyclerViewAdapter.uncheckAll();
        }

        // The item is still passed to super, whose return value is used whether or not one of the
        // two items matched.
        return super.onOptionsItemSelected(item);
    }
}
