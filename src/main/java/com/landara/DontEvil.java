/*
 * Shows the virus list a scan passes in and clears it with one button. The adapter is built over
 * mVirusList itself, so each adapter remove also shrinks that list, and showRemain then reports
 * the new size. Installed apps go to the system uninstaller, and other entries are deleted as
 * files.
 */
package com.landara;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 病毒列表：显示扫描发现的病毒，一键清除
 */
public class DontEvil extends Activity {
	private List<ScanFileInfo> mVirusList;
	private ArrayAdapter<ScanFileInfo> mAdapter;
	private TextView virusRemainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.virus_list);

		// A missing extra becomes an empty list, which also selects the no-virus text below.
		mVirusList = (List<ScanFileInfo>) getIntent().getSerializableExtra("com.hotav.virus");
		if (mVirusList == null) {
			mVirusList = new ArrayList<ScanFileInfo>();
		}
		TextView virusTotalView = (TextView) findViewById(R.id.virustotal);
		virusTotalView.setText(mVirusList.isEmpty() ? "未发现病毒，您的手机很安全" : "共发现" + mVirusList.size() + "个病毒");
		virusRemainView = (TextView) findViewById(R.id.virusremain);
		showRemain();

		mAdapter = new ArrayAdapter<ScanFileInfo>(this, R.layout.virus_item, mVirusList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.virus_item, parent, false);
				ScanFileInfo virus = getItem(position);
				((TextView) row.findViewById(R.id.virus_name)).setText(virus.appName);
				((TextView) row.findViewById(R.id.virus_desc)).setText(virus.virusDiscription);
				return row;
			}
		};
		((ListView) findViewById(R.id.viruslist)).setAdapter(mAdapter);

		Button virusClearButton = (Button) findViewById(R.id.virusclear);
		virusClearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Loops over a copy because mAdapter.remove shrinks mVirusList, and changing the
				// list being looped over would throw ConcurrentModificationException.
				for (ScanFileInfo virus : new ArrayList<ScanFileInfo>(mVirusList)) {
					if (virus.installed) {
						// 已安装的软件交给系统卸载
						startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + virus.packName)));
					} else if (!new File(virus.path).delete()) {
						// A file that could not be deleted keeps its row and its count. An
						// installed app leaves the list as soon as its uninstall screen is
						// started, whatever the user then chooses there.
						continue;
					}
					mAdapter.remove(virus);
				}
				showRemain();
			}
		});
	}

	private void showRemain() {
		virusRemainView.setText("剩余" + mVirusList.size() + "个病毒");
	}
}
