/*
 * Shows installed apps with a checkbox each; ticking a box updates the InstalledPackage and saves
 * the choice through PerAppTools.setChecked. checkAll and uncheckAll apply the same to every app
 * in the list and then redraw all rows.
 */
package com.rensavio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Entity.InstalledPackage;
import com.rensavio.R;
import com.rensavio.Utils.PerAppTools;

import java.util.List;

public class PerAppAdapter extends RecyclerView.Adapter<PerAppAdapter.ViewHolder> {

    private final Context mContext;
    private final List<InstalledPackage> mApps;

    public PerAppAdapter(Context context, List<InstalledPackage> apps) {
        mContext = context;
        mApps = apps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        InstalledPackage app = mApps.get(position);
        holder.name.setText(app.appname);
        // A recycled holder still carries the listener of the app it showed before; clearing it
        // first keeps setChecked from writing the new state into that other app's preference.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(app.checked);
        holder.check.setOnCheckedChangeListener((button, checked) -> PerAppTools.setChecked(mContext, app, checked));
    }

    @Override
    public int getItemCount() {
        return mApps.size();
    }

    public void checkAll() {
        setAll(true);
    }

    public void uncheckAll() {
        setAll(false);
    }

    private void setAll(boolean checked) {
        for (InstalledPackage app : mApps)
            PerAppTools.setChecked(mContext, app, checked);
        // setAll changes the models without touching any view, so every row is redrawn.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final CheckBox check;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.txtAppName);
            check = view.findViewById(R.id.chkApp);
        }
    }
}
