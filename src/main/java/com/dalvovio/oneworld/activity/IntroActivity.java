/*
 * Shows the intro screen while it registers the device with the manager singleton and clears any
 * tags already registered to it. It then opens either the main screen or the tutorial, after at
 * least three seconds have passed. onCreate records the start time and runs the permission check,
 * and each permission branch leads to setDevice. setDevice's callback may chain to getDeviceTag,
 * which may chain to removeAllTag, and every end or failure of that chain calls goMain, which
 * waits out whatever remains of the three seconds counted from mStartMillis. Every touch also
 * passes through a gesture detector, so a single tap hides the system bars again.
 */
package com.dalvovio.oneworld.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.dalvovio.oneworld.R;
import com.dalvovio.oneworld.common.Constants;
import com.dalvovio.oneworld.common.Logger;
import com.dalvovio.oneworld.common.PreferencesUtil;
import com.dalvovio.oneworld.common.Utility;
import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.belnovex.android.dataset.TagList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 인트로 화면
 * 최소 3초간 디스플레이 후 다음 화면으로 이동
 */
public class IntroActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Minimum time, in milliseconds, the intro stays visible; goMain subtracts the elapsed time
     * from it.
     */
    private final int DELAY_MILLIS = 3000;
    /**
     * Set in onCreate before any network call starts, so goMain measures elapsed time from screen
     * creation.
     */
    private long mStartMillis = 0;

    /**
     * Receives every touch from dispatchTouchEvent; only onSingleTapUp acts on what it detects.
     */
    private GestureDetectorCompat mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // setStatusBarColor needs Lollipop; from M the context's getColor is used, and older
        // versions fall back to Resources.getColor.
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

        // Also called from onSingleTapUp, so a tap hides the bars again.
        Utility.hideSystemUI(IntroActivity.this);

        // Captured before requestPermission, whose callbacks can reach goMain; the delay there is
        // measured from this moment.
        mStartMillis = System.currentTimeMillis();

        requestPermission();

        mDetector = new GestureDetectorCompat(this, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only observes the event, and super's result is returned unchanged, so
        // normal dispatch to views is not affected and gestures never consume touches.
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
        // Returning false has no effect on dispatch, since dispatchTouchEvent ignores the
        // detector's result.
        Utility.hideSystemUI(IntroActivity.this);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Calls setDevice whatever grantResults hold, so a denied storage permission does not
        // block moving on; other request codes are ignored.
        if (requestCode == Constants.PERMISSION_REQUEST.SET_DEVICE) {
            setDevice();
        }
    }

    /**
     * Each branch leads to setDevice, either directly or through onRequestPermissionsResult.
     */
    private void requestPermission() {
        // Below M, permissions are granted at install time, so registration starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both read and write storage must already be granted for the request to be skipped.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setDevice();

            } else {
                // If the user denied earlier and a rationale would be shown, no new request is
                // made; the denial is logged and registration goes ahead without the permission.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.e(TAG, "Permission Denied");
                    setDevice();
                } else {
                    // The answer arrives in onRequestPermissionsResult under the SET_DEVICE
                    // request code.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Constants.PERMISSION_REQUEST.SET_DEVICE);
                }
            }
        } else {
            setDevice();
        }
    }

    private void setDevice() {
        BelnoVexManager.getInstance(this).setDevice(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                Logger.d(TAG, "setDevice onComplete code : " + code + " | message : " + message);
                // Only the exact string "200" continues to the tag lookup; any other code goes
                // straight to goMain.
                if (code.equals("200")) {
                    //기기 등록 성공 시 기기에 등록된 Tag 조회
                    getDeviceTag();
                } else {
                    //메인 화면으로 이동.
                    goMain();
                }
            }

            @Override
            public void onError(String errorCode, String msg) {
                Logger.d(TAG, "setDevice onError code : " + errorCode + " | message : " + msg);
                //오류 발생시 메인 화면으로 이동.
                goMain();
            }
        });
    }

    /**
     * 현재 App 기기로 등록되어있는 Tag 정보를 조회하고 Tag 데이터가 존재할 경우 removeAllTag() 를 실행
     * Tag 데이터가 없을 경우 메인 화면으로 이동
     */
    private void getDeviceTag() {
        // Unlike setDevice, this callback does not check the response code; only data and its
        // total decide the branch.
        BelnoVexManager.getInstance(this).getDeviceTag(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                Logger.i(TAG, "getDeviceTag Complete [ Code : " + code + " || Message : " + message + " ]");
                try {
                    // Null data or a total of 0 or less skips removal. A missing or non-integer
                    // total throws JSONException, which also ends in goMain.
                    if (data != null && data.getInt("total") > 0) {
                        //Tag List
                        JSONArray taglist = data.getJSONArray(TagList.TAGLIST);

                        // The joined string is used only for the log line. For tags a, b, c the
                        // loop builds "a,b,c", with no leading comma, because the separator is
                        // added only once the buffer is not empty.
                        StringBuffer stringBuffer = new StringBuffer();
                        for (int i = 0; i < taglist.length(); i++) {
                            // getString throws if an entry lacks the tag key, which sends control
                            // to the catch block and goMain without removing any tags.
                            String tag = taglist.getJSONObject(i).getString(TagList.TAG);
                            if (stringBuffer.length() > 0) {
                                stringBuffer.append("," + tag);
                            } else {
                                stringBuffer.append(tag);
                            }
                        }
                        Logger.e(TAG, "Tag List : " + stringBuffer.toString());

                        //Tag 가 존재하므로 기기에 등록된 Tag 삭제
                        removeAllTag();
                    } else {
                        goMain();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    goMain();
                }
            }

            @Override
            public void onError(String errorCode, String msg) {
                Logger.i(TAG, "getDeviceTag Error [ Code : " + errorCode + " || Message : " + msg + " ]");
                //오류 발생시 메인 화면으로 이동
                goMain();
            }
        });
    }

    /**
     * 현재 App기기로 등록되어있는 모든 Tag 정보를 삭제 요청하고,
     * 결과값에 상관없이 메인 화면으로 이동
     */
    private void removeAllTag() {
        BelnoVexManager.getInstance(this).removeAllTag(new NetworkUtility.ObjectListener() {
                                                                @Override
                                                                public void onComplete(String code, String message, JSONObject data) {
                                                                    Logger.i(TAG, "removeAllTag Complete [ Code : " + code + " || Message : " + message + " ]");
                                                                    //메인 화면으로 이동
                                                                    goMain();
                                                                }

                                                                @Override
                                                                public void onError(String errorCode, String msg) {
                                                                    Logger.i(TAG, "removeAllTag Error [ Code : " + errorCode + " || Message : " + msg + " ]");
                                                                    //메인 화면으로 이동
                                                                    goMain();
                                                                }
                                                            }
        );
    }

    /**
     * Computes the remaining wait. With 1200 ms spent, the delay is 3000 - 1200 = 1800 ms; with
     * 3500 ms spent, the delay is 0 and navigation is posted at once.
     */
    private void goMain() {
        long spent = System.currentTimeMillis() - mStartMillis;

        long delay;

        if (spent > DELAY_MILLIS) {
            delay = 0;
        } else {
            delay = DELAY_MILLIS - spent;
        }

        Logger.e(TAG, "delay ::: " + delay);
        // The handler is bound to the main looper, so the navigation Runnable runs on the UI
        // thread whichever thread delivered the listener callback.
        Handler handler = new Handler(getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips navigation if the activity is already finishing, for example when the user
                // left during the wait, so no screen is started from a closed intro.
                if (!isFinishing()) {
                    //만일 Tutorial 다시보지 않기가 체크된 경우 이동할 화면 변경
                    if (PreferencesUtil.getInstance(IntroActivity.this).getPreference(Constants.PREFERENCES.NEVER_SHOW_TUTORIAL, false)) {
                        startActivity(new Intent(IntroActivity.this, MainActivity.class));
                        // Finishing removes the intro from the back stack, so pressing back on the
                        // next screen does not return here.
                        finish();
                    } else {
                        startActivity(new Intent(IntroActivity.this, TutorialActivity.class));
                        finish();
                    }
                }
            }
        }, delay);
    }
}
