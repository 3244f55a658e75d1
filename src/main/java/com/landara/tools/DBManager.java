/*
 * Makes the bundled malw database available as a SQLite file in the app's database directory,
 * copying it from the raw resource only when no file is there yet. The constructor sets the static
 * DB_PATH, so it must run before anything reads that path. openDatabase must come before
 * closeDatabase, which otherwise finds database null.
 */
package com.landara.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.landara.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 本地病毒库 malw.db：首次打开时从 res/raw/malw 复制到 DB_PATH。
 */
public class DBManager {
	private static final int BUFFER_SIZE = 8192;
	/** 病毒库所在目录，应用自己的数据库目录 */
	public static String DB_PATH;
	private Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		this.context = context;
		DB_PATH = context.getDatabasePath("malw.db").getParent();
	}

	public void openDatabase() {
		File dbFile = new File(DB_PATH, "malw.db");
		// An existing file is kept as is, so changes written to it survive later opens.
		if (!dbFile.exists()) {
			try {
				dbFile.getParentFile().mkdirs();
				InputStream is = context.getResources().openRawResource(R.raw.malw);
				FileOutputStream fos = new FileOutputStream(dbFile);
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			} catch (IOException e) {
				Log.e("DBManager", "复制病毒库失败", e);
			}
		}
		database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	}

	public void closeDatabase() {
		database.close();
	}
}
