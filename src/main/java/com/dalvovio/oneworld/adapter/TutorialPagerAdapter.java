/*
 * Supplies a ViewPager with six fixed tutorial pages. Each page is an inflated tutorial_page
 * layout whose ImageView shows the guide drawable that matches its position. The pager calls
 * instantiateItem to create a page and uses the returned View itself as that page's key. It passes
 * the same key to destroyItem to drop the page, so isViewFromObject is a plain identity check.
 */
package com.dalvovio.oneworld.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.dalvovio.oneworld.R;
import com.dalvovio.oneworld.common.Utility;

public class TutorialPagerAdapter extends PagerAdapter {

    private Context mContext;

    public TutorialPagerAdapter(Context context){
        this.mContext = context;
    }
    
    @Override
    public int getCount() {
        // Must match the number of cases in instantiateItem; a larger count would show pages with
        // no image.
        return 6;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false so the layout takes the container's parameters, and the page is
        // added explicitly below.
        View view = inflater.inflate(R.layout.tutorial_page, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);

        switch(position){
            case 0:
                imageView.setImageDrawable(Utility.getDrawable(mContext, R.drawable.guide_01));
                break;

            case 1:
                imageView.setImageDrawable(Utility.getDrawable(mContext, R.drawable.guide_02));
                break;

            case 2:
                imageView.setImageDrawable(Utility.getDrawable(mContext, R.drawable.guide_03));
                break;

            case 3:
                imageView.setImageDrawable(Utility.getDrawable(mContext, R.drawable.guide_04));
                break;

            case 4:
                imageView.setImageDrawable(Utility.getDrawable(mContext, R.drawable.guide_05));
                break;

            case 5:
                imageView.setImageDrawable(Utility.getDrawable(mContext, R.drawable.guide_06));
                break;
        }

        // PagerAdapter expects instantiateItem to add the page to the container itself.
        container.addView(view);

        // The view also serves as the key object passed back to isViewFromObject and destroyItem.
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    private Drawable getDrawable(int resId){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            return mContext.getResources().getDrawable(resId, mContext.getTheme());
        }else{
            return mContext.getResources().getDrawable(resId);
        }
    }
}
