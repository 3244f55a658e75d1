/*
 * Builds the four-row main menu, routes each tap to a screen, and starts the monitor service at
 * launch when its preference is set. Row positions follow the order of the two parallel arrays.
 * Both scan rows pass their position on as scan_type, so 0 and 1 are the scan kinds the scan
 * screens receive.
 */
package com.landara;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面：快速扫描、全盘扫描、设置、关于
 */
public class LandaraCS extends Activity {
	/**
	 * Paired with ACTION_NAMES by index. The row loop runs over ACTION_NAMES, so this array needs
	 * at least as many entries.
	 */
	private static final int[] ACTION_ICONS = { R.drawable.quick_scan, R.drawable.complete_scan,
			R.drawable.settings, R.drawable.updatasoft2 };
	private static final String[] ACTION_NAMES = { "快速扫描", "全盘扫描", "设置", "关于" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and setFeatureInt is applied
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.avmain);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		// 实时监控开启时启动监控服务
		if (getSharedPreferences("sucopcs_settings", MODE_PRIVATE).getBoolean(
				getString(R.string.realtime_monitor_key), false)) {
			startService(new Intent(this, MonitorService.class));
		}

		List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < ACTION_NAMES.length; i++) {
			Map<String, Object> action = new HashMap<String, Object>();
			action.put("icon", ACTION_ICONS[i]);
			action.put("name", ACTION_NAMES[i]);
			actions.add(action);
		}
		ListView listView = (ListView) findViewById(R.id.list_view_main);
		listView.setAdapter(new SimpleAdapter(this, actions, R.layout.avmain_item,
				new String[] { "icon", "name" }, new int[] { R.id.action_icon, R.id.action_name }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
				case 1:
					// 有网络时云查杀，无网络时用本地库
					Class<?> scan = CloudSocket.CheckNetwork(LandaraCS.this) ? CloudScan.class : NativeScan.class;
					// A tap on row 1 sends scan_type 1 to whichever scan class the network check
					// picked.
					startActivity(new Intent(LandaraCS.this, scan).putExtra("scan_type", position));
					break;
				case 2:
					startActivity(new Intent(LandaraCS.this, Settings.class));
					break;
				case 3:
					startActivity(new Intent(LandaraCS.this, SoftwareDetails.class));
					break;
				}
			}
		});
	}
}
