/*
 * Shows push notification entries in a RecyclerView and hands a tapped row's link to a registered
 * listener. The owner calls setData to supply or replace the list, which redraws every row.
 * setOnClickListener can be called before or after that, because each click reads the listener
 * field at the moment of the tap. Each row shows a title, the contents, a reformatted date and,
 * when flagged, an image loaded with Glide.
 */
package com.dalvovio.oneworld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvovio.oneworld.R;
import com.dalvovio.oneworld.adapter.listener.PushLinkListener;
import com.dalvovio.oneworld.common.Utility;
import com.dalvovio.oneworld.dataset.PushListItem;
import com.dalvovio.oneworld.holder.PushListHolder;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PushListAdapter extends RecyclerView.Adapter<PushListHolder> {

    private Context mContext;
 
    private ArrayList<PushListItem> mData;
    
    private PushLinkListener mClickListener;

    public PushListAdapter(Context context){
        this.mContext = context;
    }
    
    /**
     * Stores the caller's list reference and redraws all rows, so later edits to that list show up
     * only after another notify call.
     */
    public void setData(ArrayList<PushListItem> data){
        mData = data;

        notifyDataSetChanged();
    }

    public void setOnClickListener(PushLinkListener clickListener){
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public PushListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // row_push_list.xml Layout 을 inflate 하여 ViewHolder 에 전달

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_push_list, parent, false);
        return new PushListHolder(view);
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setData runs, so onBindViewHolder never reads a null list.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull PushListHolder holder, int position) {
        final PushListItem item = mData.get(position);

        holder.title.setText(item.title);
        holder.message.setText(item.contents);
        // The stored timestamp is reformatted to year-month-day; a string that cannot be parsed is
        // shown as it was stored.
        holder.date.setText(Utility.convertDateFormat(item.date, "yyyy-MM-dd"));

        // Only the exact string "Y" shows the picture, and a null flag is handled because the
        // literal is the receiver.
        if("Y".equals(item.imgCheck)){
            holder.picture.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(item.imgUrl).into(holder.picture);
        }else{
            // Hiding the picture here also clears a recycled row that showed an image before.
            holder.picture.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before a listener is set are ignored.
                if(mClickListener != null){
                    mClickListener.onClick(item.link);
                }
            }
        });
    }
}
