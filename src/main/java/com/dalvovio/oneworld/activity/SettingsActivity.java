/*
 * Builds the settings list only after asking the manager singleton for this device's information,
 * so the list can show whether notifications are on. onCreate wires the header and then calls
 * getDeviceInfo. Each of its callback paths calls setData with true or false, and setData fills a
 * new SettingsAdapter with titles from the settings_title string array.
 */
package com.dalvovio.oneworld.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvovio.oneworld.R;
import com.dalvovio.oneworld.adapter.SettingsAdapter;
import com.dalvovio.oneworld.common.Logger;
import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import org.json.JSONObject;

/**
 * 설정 화면
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Has no adapter until getDeviceInfo answers.
     */
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.imgv_header_back).setOnClickListener(this);

        TextView txtvTitle = findViewById(R.id.txtv_header_title);
        txtvTitle.setText(getString(R.string.settings));

        mRecyclerView = findViewById(R.id.recyclerView);

        getDeviceInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgv_header_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * 디바이스 정보 조회
     */
    private void getDeviceInfo() {
        BelnoVexManager.getInstance(this).getDeviceInfo(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                Logger.d(TAG, "getDeviceInfo onComplete code : " + code + " | message : " + message + " | data : " + data);
                // Push counts as enabled only for code "200", non-null data and an activity value
                // of exactly "A". Every other outcome, errors included, still shows the list, with
                // push off.
                if ("200".equals(code) && data != null) {
                    if (data.has("activity")) {
                        /** A  = Notification enabled */
                        boolean isPushEnabled = data.optString("activity").equals("A");
                        setData(isPushEnabled);
                    } else {
                        setData(false);
                    }
                } else {
                    setData(false);
                }
            }

            @Override
            public void onError(String errorCode, String msg) {
                Logger.d(TAG, "getDeviceInfo onError code : " + errorCode + " | message : " + msg);
                setData(false);
            }
        });
    }

    /**
     * Creates a new adapter on each call and replaces any adapter already set, rather than
     * updating it.
     */
    private void setData(boolean pushEnabled) {
        String[] settingsList = getResources().getStringArray(R.array.settings_title);
        SettingsAdapter adapter = new SettingsAdapter(this);
        adapter.setPushEnabled(pushEnabled);
        adapter.setData(settingsList);
        mRecyclerView.setAdapter(adapter);
    }
}
