/*
 * Builds the settings list from a string array of titles: row 0 holds a push-notification switch
 * and row 1 shows a fixed version string. Toggling the switch asks BelnoVexManager to change the
 * push state. The new value is kept in isPushEnabled only when the request completes or reports
 * code "201". Any other error rebinds row 0, which puts the switch back to the last stored value.
 */
package com.dalvovio.oneworld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvovio.oneworld.R;
import com.dalvovio.oneworld.common.Logger;
import com.dalvovio.oneworld.holder.SettingsHolder;
import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import org.json.JSONObject;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsHolder> {

    private final String TAG = getClass().getSimpleName();

    private Context mContext;

    private String[] mData;

    /**
     * Last push state accepted by the request callbacks; row 0's switch is drawn from this value
     * on each bind.
     */
    private boolean isPushEnabled = false;

    public SettingsAdapter(Context context){
        this.mContext = context;
    }

    public void setData(String[] data){
        this.mData = data;

        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so the new value appears only the next time row 0 is bound, for
     * example after setData.
     */
    public void setPushEnabled(boolean enabled){
        this.isPushEnabled = enabled;
    }

    @NonNull
    @Override
    public SettingsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting, parent, false);
        return new SettingsHolder(view);
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.length : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsHolder holder, int position) {
        String item = mData[position];

        holder.title.setText(item);

        // Rows past index 1 get only their title.
        switch(position){
            case 0:
                holder.swiPush.setVisibility(View.VISIBLE);
                holder.version.setVisibility(View.GONE);
                // setChecked runs before the new listener is attached, so drawing the stored state
                // does not send a request.
                holder.swiPush.setChecked(isPushEnabled);
                holder.swiPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        BelnoVexManager.getInstance(mContext).setPushAlive(isChecked, new NetworkUtility.ObjectListener() {
                            @Override
                            public void onComplete(String code, String message, JSONObject jsonObject) {
                                Logger.d(TAG,"setPushAlive onComplete code : "+code+" | message : "+message);
                                // The captured isChecked becomes the stored state once the request
                                // succeeds.
                                isPushEnabled = isChecked;
                            }

                            @Override
                            public void onError(String code, String message) {
                                Logger.d(TAG,"setPushAlive onError code : "+code+" | message : "+message);
                                // Code "201" is handled the same way as onComplete.
                                if ("201".equals(code)) {
                                    isPushEnabled = isChecked;
                                } else {
                                    // The listener is removed first so that the rebind's
                                    // setChecked, which restores the previous isPushEnabled, does
                                    // not send another request; the rebind then attaches a fresh
                                    // listener.
                                    holder.swiPush.setOnCheckedChangeListener(null);
                                    onBindViewHolder(holder, position);
                                }
                            }
                        });
                    }
                });
                break;

            case 1:
                holder.swiPush.setVisibility(View.GONE);
                holder.version.setVisibility(View.VISIBLE);
                // The version text is fixed in code rather than read at runtime.
                holder.version.setText("1.2.1");
                break;
        }
    }
}
