/*
 * RecyclerView view holder for one push list row. The constructor looks up the title, message,
 * date and image views once, so binding can set them directly. A view whose id is missing from the
 * layout stays null.
 */
package com.dalvovio.oneworld.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvovio.oneworld.R;

public class PushListHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public TextView message;
    public TextView date;
    public ImageView picture;

    public PushListHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.txtvTitle);
        message = itemView.findViewById(R.id.txtvMessage);
        date = itemView.findViewById(R.id.txtvDate);
        picture = itemView.findViewById(R.id.imgvImage);
    }
}
