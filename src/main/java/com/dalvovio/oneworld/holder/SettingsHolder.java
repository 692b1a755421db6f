/*
 * RecyclerView view holder for a settings row. It looks up the title, version text and push switch
 * once at construction. Any id absent from the inflated layout leaves its field null.
 */
package com.dalvovio.oneworld.holder;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvovio.oneworld.R;

public class SettingsHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public TextView version;
    public Switch swiPush;

    public SettingsHolder(View view) {
        super(view);

        title = view.findViewById(R.id.txtvTitle);
        version = view.findViewById(R.id.txtvVersion);
        swiPush = view.findViewById(R.id.swiPush);
    }
}
