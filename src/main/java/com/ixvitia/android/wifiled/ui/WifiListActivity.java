/*
 * Lists nearby Wi-Fi networks whose SSID contains "TF", with a "show more" button as the list
 * footer. setupList asks WifiManager to scan and filters its scan results into a WifiListAdapter.
 * It also attaches ShowMoreListener and WifiItemClickListener, both given this activity.
 */
package com.ixvitia.android.wifiled.ui;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvitia.android.xlgwifiled.R;

import java.util.ArrayList;
import java.util.List;

public class WifiListActivity extends Activity {
	List scanResults;
	public WifiListAdapter adapter = null;
	ListView listView;
	Button showMoreButton;
	WifiManager wifiManager;

	private void setupList() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// startScan only starts a scan, so getScanResults right after it returns the results the
		// system already holds.
		wifiManager.startScan();
		scanResults = wifiManager.getScanResults();
		listView = (ListView) findViewById(R.id.listView);
		showMoreButton = new Button(this);
		showMoreButton.setText(R.string.show_more);
		showMoreButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.main_layout_item_selector_green));
		showMoreButton.setOnClickListener(new ShowMoreListener(this));
		listView.addFooterView(showMoreButton);
		if (scanResults != null) {
			int index = -1;
			List results = new ArrayList();
			for (int i = 0; i < scanResults.size(); i++) {
				if (((ScanResult) scanResults.get(i)).SSID.contains("TF")) {
					// index always equals the list size here, so matches are appended in scan
					// order. Matches at positions 2 and 5 land at 0 and 1.
					results.add(++index, (ScanResult) scanResults.get(i));
				}
			}
			adapter = new WifiListAdapter(this, this, results);
			listView.setAdapter(adapter);
		} else {
			// A null scan list gets a long toast and no adapter. The item click listener is still
			// attached below.
			Toast.makeText(this, "wifi未打开！", Toast.LENGTH_LONG).show();
		}
		listView.setOnItemClickListener(new WifiItemClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_list);
		setupList();
	}
}
