/*
 * Shows either a swipeable tutorial pager with page dots or a web guide image, chosen by the
 * NEVER_SHOW_GUIDE preference, and then leads on to MainActivity. Closing the pager with
 * imgv_close saves that preference and switches to the guide. The tutorial close button saves
 * NEVER_SHOW_TUTORIAL when the checkbox is ticked, and IntroActivity reads that flag to skip this
 * screen. The guide image is picked from the saved language code, or from the device locale when
 * none is saved, with English as the fallback. As in IntroActivity, every touch passes through a
 * gesture detector that hides the system bars again on a single tap.
 */
package com.dalvovio.oneworld.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;

import com.dalvovio.oneworld.R;
import com.dalvovio.oneworld.adapter.TutorialPagerAdapter;
import com.dalvovio.oneworld.common.Constants;
import com.dalvovio.oneworld.common.PreferencesUtil;
import com.dalvovio.oneworld.common.Utility;

import java.util.Locale;

/**
 * Tutorial 화면
 * '이 안내를 더 이상 보지 않음' 체크 항목이 포함되어있고,
 * 항목을 체크 하지 않고 종료할 경우, 다시 실행했을 때 표시됨.
 */
public class TutorialActivity extends AppCompatActivity implements View.OnClickListener, GestureDetector.OnGestureListener {

    /**
     * Toggled together with mGuideGroup; each place that sets visibility makes one of the two
     * groups visible and hides the other.
     */
    private Group mPagerGroup;
    private Group mGuideGroup;
    private ViewPager mPager;
    private LinearLayout mIndicatorLayout;
    /**
     * Holds one dot per tutorial page. It stays null when the adapter has one page or fewer, and
     * the page listener checks for that.
     */
    private ImageView[] mImgIndicator;
    /**
     * Read only when the tutorial close button is pressed.
     */
    private CheckBox mChkNeverShow;

    private GestureDetectorCompat mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Same transparent-bar setup as IntroActivity: getColor from M, Resources.getColor on
        // Lollipop to L MR1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(getColor(android.R.color.transparent));
                window.setNavigationBarColor(getColor(android.R.color.transparent));
            } else {
                window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
                window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            }
        }

        Utility.hideSystemUI(TutorialActivity.this);

        mPagerGroup = findViewById(R.id.group_pager);
        mGuideGroup = findViewById(R.id.group_guide);
        mChkNeverShow = findViewById(R.id.chkNeverShow);
        mPager = findViewById(R.id.tutorial_pager);
        mIndicatorLayout = findViewById(R.id.pager_indicator_layout);
        ImageView webGuide = findViewById(R.id.imgv_web_guide);

        ScrollView scrvBg = findViewById(R.id.scrv_web_guide_bg);
        // Returning true consumes every touch, so the user cannot scroll these scroll views.
        scrvBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ScrollView scrvImgv = findViewById(R.id.scrv_imgv_web_guide);
        scrvImgv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        //가이드를 닫은 적이 없으면 튜토리얼 페이지 표시
        if (!PreferencesUtil.getInstance(TutorialActivity.this).getPreference(Constants.PREFERENCES.NEVER_SHOW_GUIDE, false)) {
            // The guide flag defaults to false, so a first launch shows the pager.
            mPagerGroup.setVisibility(View.VISIBLE);
            mGuideGroup.setVisibility(View.GONE);

            TutorialPagerAdapter adapter = new TutorialPagerAdapter(TutorialActivity.this);
            mPager.setAdapter(adapter);
            // The dots are built from the adapter's page count after the adapter is attached to
            // the pager.
            setBannerIndicator(adapter.getCount());
        } else {
            //가이드 화면을 닫은 경우
            mPagerGroup.setVisibility(View.GONE);
            mGuideGroup.setVisibility(View.VISIBLE);
        }

        // A saved language code takes priority; a null or empty value falls through to the device
        // locale. Some saved codes map to a different image name, for example "hk" uses the tw
        // image and "vn" the vi image. Unknown codes use English.
        String lang = PreferencesUtil.getInstance(this).getPreference(Constants.PREFERENCES.SAVE_LANGUAGE, null);
        if (!TextUtils.isEmpty(lang)) {
            if (lang.equals("cn")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_cn));
            } else if (lang.equals("hk")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_tw));
            } else if (lang.equals("vn")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_vi));
            } else if (lang.equals("id")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_in));
            } else if (lang.equals("ae")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_ar));
            } else if (lang.equals("jp")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_ja));
            } else if (lang.equals("en")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_en));
            } else if (lang.equals("ru")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_ru));
            } else if (lang.equals("th")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_th));
            } else {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_en));
            }
        } else {
            // Chinese uses the tw image only for country TW and the cn image otherwise. Indonesian
            // is matched as "in", the legacy code Locale.getLanguage reports; any other language
            // falls back to English.
            Locale locale = Utility.getLocale(this);
            String language = locale.getLanguage();
            if (language.equals("zh")) {
                if (locale.getCountry().equals("TW")) {
                    webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_tw));
                } else {
                    webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_cn));
                }
            } else if (language.equals("vi")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_vi));
            } else if (language.equals("in")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_in));
            } else if (language.equals("ar")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_ar));
            } else if (language.equals("ja")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_ja));
            } else if (language.equals("en")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_en));
            } else if (language.equals("ru")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_ru));
            } else if (language.equals("th")) {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_th));
            } else {
                webGuide.setImageDrawable(Utility.getDrawable(this, R.drawable.web_guide_en));
            }
        }

        // Both close controls share onClick, which tells them apart by view id.
        findViewById(R.id.imgv_close).setOnClickListener(this);
        findViewById(R.id.btn_tutorial_close).setOnClickListener(this);

        mDetector = new GestureDetectorCompat(this, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only observes the event; dispatch to the views is left to super, as in
        // IntroActivity.
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Re-hides the system bars; the false return is ignored by dispatchTouchEvent.
        Utility.hideSystemUI(TutorialActivity.this);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * size is the page count. With size 3 it adds three dots, pads the right side of the first two
     * by pager_indicator_margin so the last has no trailing gap, and marks dot 0 as on.
     */
    private void setBannerIndicator(final int size) {
        if (size > 1) {
            mImgIndicator = new ImageView[size];
            for (int i = 0; i < size; i++) {
                mImgIndicator[i] = new ImageView(this);
                if (i != size - 1) {
                    mImgIndicator[i].setPadding(0, 0, (int) getResources().getDimension(R.dimen.pager_indicator_margin), 0);
                }
                if (i == 0) {
                    mImgIndicator[i].setImageResource(R.drawable.tutorial_indicator_on);
                } else {
                    mImgIndicator[i].setImageResource(R.drawable.tutorial_indicator_off);
                }
                mIndicatorLayout.addView(mImgIndicator[i]);
            }
        }

        // The listener is added even when no dots were made; onPageScrolled then does nothing
        // because mImgIndicator is null.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll step. It resets all dots to off and turns on the dot at
                // position, the first page currently displayed, so while swiping from page 0 to
                // page 1 dot 0 stays lit until page 1 fills the screen.
                if (mImgIndicator != null) {
                    for (int i = 0; i < size; i++) {
                        mImgIndicator[i].setImageResource(R.drawable.tutorial_indicator_off);
                    }

                    mImgIndicator[position].setImageResource(R.drawable.tutorial_indicator_on);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgv_close:
                // Saves the guide flag first, so the next launch opens directly on the guide, and
                // then swaps the visible groups.
                PreferencesUtil.getInstance(TutorialActivity.this).setPreference(Constants.PREFERENCES.NEVER_SHOW_GUIDE, true);
                mPagerGroup.setVisibility(View.GONE);
                mGuideGroup.setVisibility(View.VISIBLE);
                break;

            case R.id.btn_tutorial_close:
                // If the checkbox is not ticked nothing is saved, and IntroActivity shows this
                // screen again on the next launch.
                if (mChkNeverShow.isChecked()) {
                    PreferencesUtil.getInstance(TutorialActivity.this).setPreference(Constants.PREFERENCES.NEVER_SHOW_TUTORIAL, true);
                }

                startActivity(new Intent(TutorialActivity.this, MainActivity.class));
                // Finishing keeps back navigation from MainActivity from returning to the
                // tutorial.
                finish();
                break;

            default:
                break;
        }
    }
}
