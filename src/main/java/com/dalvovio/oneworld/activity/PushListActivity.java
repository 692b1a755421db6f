/*
 * Fetches the device's push notification history from the manager singleton and shows it as a
 * divided vertical list. onCreate wires the header and RecyclerView and then starts getPushList.
 * That method turns each JSON entry into a PushListItem and hands the list to setData, which
 * creates and attaches the adapter on the first call and only replaces its data on later calls.
 */
package com.dalvovio.oneworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvovio.oneworld.R;
import com.dalvovio.oneworld.adapter.PushListAdapter;
import com.dalvovio.oneworld.adapter.listener.PushLinkListener;
import com.dalvovio.oneworld.common.Constants;
import com.dalvovio.oneworld.dataset.PushListItem;
import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.belnovex.android.dataset.PushList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push Notification 목록
 * Push Notification 을 선택하면 link 를 결과로 전달하고 화면 종료.
 */
public class PushListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Null until the first successful load; only setData creates it.
     */
    private PushListAdapter mAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title is hidden because the header TextView shows the title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        findViewById(R.id.imgv_header_back).setOnClickListener(this);

        TextView txtvTitle = findViewById(R.id.txtv_header_title);
        txtvTitle.setText(getString(R.string.notification));

        mRecyclerView = findViewById(R.id.recyclerView);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // No adapter is attached before this request answers with at least one item, so the list
        // starts empty.
        getPushList();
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

    private void getPushList() {
        BelnoVexManager.getInstance(this).getPushList(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                // Only code "200" with non-null data is parsed. Any other code, a total of 0 or
                // less, and onError all leave the screen without an adapter.
                if ("200".equals(code) && data != null) {
                    try {
                        // A missing total or list key throws JSONException, which is caught below,
                        // so nothing is shown.
                        if (data.getInt("total") > 0) {
                            JSONArray pushlist = data.getJSONArray(PushList.PUSHLIST);
                            ArrayList<PushListItem> list = new ArrayList<>();
                            for (int i = 0; i < pushlist.length(); i++) {
                                PushListItem item = new PushListItem();
                                // optString returns an empty string for an absent key, so a
                                // partial entry still becomes an item; getJSONObject(i) throws if
                                // an element is not an object.
                                item.date = pushlist.getJSONObject(i).optString(PushList.DATE);
                                item.msgTag = pushlist.getJSONObject(i).optString(PushList.MSGTAG);
                                item.title = pushlist.getJSONObject(i).optString(PushList.TITLE);
                                item.contents = pushlist.getJSONObject(i).optString(PushList.CONTENT);
                                item.opened = pushlist.getJSONObject(i).optString(PushList.OPENED);
                                item.mode = pushlist.getJSONObject(i).optString(PushList.MODE);
                                item.imgCheck = pushlist.getJSONObject(i).optString(PushList.IMGCHECK);
                                item.imgUrl = pushlist.getJSONObject(i).optString(PushList.IMGURL);
                                item.link = pushlist.getJSONObject(i).optString(PushList.LINK);
                                item.labelCode = pushlist.getJSONObject(i).optString(PushList.LABELCODE);

                                list.add(item);
                            }
                            setData(list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String errorCode, String msg) {

            }
        });
    }

    private void setData(ArrayList<PushListItem> list) {
        if (mAdapter == null) {
            mAdapter = new PushListAdapter(this);
            mAdapter.setData(list);
            mAdapter.setOnClickListener(new PushLinkListener() {
                @Override
                public void onClick(String link) {
                    // Null or empty links are ignored and the screen stays open.
                    if (!TextUtils.isEmpty(link)) {
                        Intent intent = new Intent();
                        intent.putExtra(Constants.INTENT.LINK, link);
                        setResult(RESULT_OK, intent);

                        finish();
                    }
                }
            });
            // The adapter is attached only once; later loads go through the else branch and reuse
            // it.
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(list);
        }
    }
}
