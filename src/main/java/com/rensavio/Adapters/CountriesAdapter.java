/*
 * Lists servers as rows of flag, country name, a recommended marker and a radio button that is
 * checked for the row whose id equals StaticContext.SelectedServer. A click passes that row's
 * Server to the callback set through setOnCallback; the adapter neither changes the selection nor
 * redraws, so whoever handles the click has to do both.
 */
package com.rensavio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Entity.Server;
import com.rensavio.R;
import com.rensavio.StaticContext;

import java.util.List;

public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.ViewHolder> {

    public interface OnServerSelected {
        void onSelected(Server server);
    }

    private final Context mContext;
    private final List<Server> mServers;
    /**
     * May stay null; clicks are then ignored.
     */
    private OnServerSelected mCallback;

    public CountriesAdapter(Context context, List<Server> servers) {
        mContext = context;
        mServers = servers;
    }

    public void setOnCallback(OnServerSelected callback) {
        mCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_country, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Server server = mServers.get(position);
        holder.flag.setText(server.flag);
        holder.name.setText(server.countryName);
        holder.recommended.setVisibility(server.recommended ? View.VISIBLE : View.GONE);
        // The checked state is derived from the global selection on every bind, so after the
        // selection changes the rows have to be bound again to show it.
        holder.selected.setChecked(server.id == StaticContext.SelectedServer);
        holder.itemView.setOnClickListener(v -> {
            // The callback is read at click time, so one set after binding still receives clicks.
            if (mCallback != null)
                mCallback.onSelected(server);
        });
    }

    @Override
    public int getItemCount() {
        return mServers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton selected;
        final TextView flag, name, recommended;

        ViewHolder(View view) {
            super(view);
            selected = view.findViewById(R.id.rbSelected);
            flag = view.findViewById(R.id.txtFlag);
            name = view.findViewById(R.id.txtCountryName);
            recommended = view.findViewById(R.id.txtRecommended);
        }
    }
}
