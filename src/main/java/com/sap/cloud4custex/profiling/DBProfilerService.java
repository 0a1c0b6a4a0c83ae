package com.sap.cloud4custex.profiling;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.sap.cloud4custex.NKService;
import com.sap.cloud4custex.R;
import com.sap.cloud4custex.logger.ExLOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zetetic.SQLCipherCallback;
import net.zetetic.SQLCipherCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DBProfilerService extends IntentService {

	/**
	 * The two notification IDs differ so that an export notification and a profiling notification
	 * never replace each other.
	 */
	private static final int SQLCIPHER_PROFILING_NOTIF_ID = 0x01000001;
	private static final int SQLCIPHER_DB_COPY_NOTIF_ID = 0x01000002;
	private static final String ACTION_DB_PROFILE = "profile";
	/**
	 * Only the presence of the extras named here is checked; their values are never read.
	 */
	private static final String START_COMMAND = "start";
	private static final String ACTION_DB_OPERATIONS = "db";
	private static final String COPY_COMMAND = "copy";

	public static void enableService(Context context) {
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public DBProfilerService() {
		super("DBProfilerService");
	}

	/**
	 * A null intent, an unknown action, or the "db" action without the copy extra does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// the notifications go on the app's channel
		NKService.createNotificationChannel(this);
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_DB_PROFILE.equals(action)) {
				// The profile action enables profiling if the start extra is present and disables
				// it otherwise.
				updateProfilingState(intent.hasExtra(START_COMMAND));
			} else if (ACTION_DB_OPERATIONS.equals(action) && intent.hasExtra(COPY_COMMAND)) {
				copyDB();
			}
		}
	}

    /**
     * Copies all app databases to external storage and notifies when at least one was copied.
     */
    private void copyDB() {
		// Becomes true after any single transfer succeeds, so later failures do not suppress the
		// notification.
		boolean success = false;
        // getFilesDir() is the files folder inside the app's data directory, so this resolves to
        // the sibling databases folder.
        String databasePath = getFilesDir() + "/../databases";
		File input = new File(databasePath);
		File output = new File(Environment.getExternalStorageDirectory(), "/c4c_exported_db");
		NotificationManagerCompat notiManager = NotificationManagerCompat.from(this);
		if (!output.exists()) {
			output.mkdir();
		}
		// Every entry is copied, including journal files. A subdirectory makes FileInputStream
		// throw FileNotFoundException, which is logged, and the loop moves on to the next entry.
		File[] allfiles = input.listFiles();
		for (int i = 0; i < allfiles.length; i++) {
			File file = allfiles[i];
			FileChannel inChannel = null;
			FileChannel outChannel = null;
			try {
                inChannel = new FileInputStream(file).getChannel();
                // FileOutputStream truncates an existing file of the same name, so re-exporting
                // overwrites earlier copies.
                outChannel = new FileOutputStream(new File(output, file.getName())).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
				success = true;
			} catch (FileNotFoundException ffe) {
                ExLOG.e("DBProfilerService:copyDB:FileNotFoundException " + ffe, ffe.getMessage());
            } catch (IOException io) {
                ExLOG.e("DBProfilerService:copyDB:IOException  " + io, io.getMessage());
			} finally {
				if (inChannel != null) {
					try {
                        inChannel.close();
                    } catch (IOException ignore) {
                        // no-op
                    }
                }
				if (outChannel != null) {
					try {
                        outChannel.close();
                    } catch (IOException ignore) {
                        // no-op
                    }
                }
			}
		}

		if (success) {
			// The fixed ID means repeated exports replace one notification, and auto-cancel
			// dismisses it when tapped.
			notiManager.notify(SQLCIPHER_DB_COPY_NOTIF_ID, new NotificationCompat.Builder(this, NKService.CHANNEL_ID)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle("C4C Databases has been exported")
					.setAutoCancel(true).build());
		}
	}

    /**
     * Turns SQLCipher profiling on or off for the logon profile's database.
     *
     * @param enable true to start profiling into a log file, false to stop it
     */
    private void updateProfilingState(final boolean enable) {
		// Both requests go through the same shared command instance.
		final SQLCipherCommand dbCommand = SQLCipherCommand.getInstance();
		// Both requests share one query id and one empty parameter array, matching their single
		// SQL statement each.
		final String[] queryIds = new String[]{"1"};
		final JSONArray[] params = new JSONArray[]{new JSONArray()};
		dbCommand.queue(new SQLCipherCallback() {
			@Override
			public void success() {

			}

			@Override
			public void success(String transactionId) {

			}

			@Override
			public void success(JSONArray result) {
				try {
                    String dbName = ((JSONObject) result.get(0)).getJSONObject("result").getJSONArray("rows").getJSONObject(0).getString("DBName");
					String[] sql;
					if (enable) {
						File logFile = new File(Environment.getExternalStorageDirectory(), "/cipher_profile");
						if (!logFile.exists()) {
							logFile.mkdir();
						}
						// Each enable writes a new file named after the database and the current
						// time, as dbName_MM-dd-yyyy_HHmmss.txt, in the default time zone.
						sql = new String[]{"PRAGMA cipher_profile='" + logFile.getAbsolutePath() + File.separator + dbName + "_" +
								new SimpleDateFormat("MM-dd-yyyy_HHmmss").format(new Date()) + ".txt'"};
					} else {
						sql = new String[]{"PRAGMA cipher_profile='off'"};
					}
					// Queued from inside the first callback, so it runs only once DBName is known,
					// against that database.
					dbCommand.queue(new SQLCipherCallback() {
						@Override
						public void success() {

						}

						@Override
						public void success(String transactionId) {

						}

						@Override
						public void success(JSONArray result) {
                            showNotification(enable);
						}

						@Override
						public void error(JSONObject error) {

						}

						@Override
						public void error(String transactionId) {

						}
					}, dbName, sql, queryIds, params);
				} catch (JSONException e) {
					ExLOG.e("DBProfilerService:updateProfilingState:success:JSONException " + e, e.getMessage());
				}
				// Logged whether or not parsing succeeded.
				ExLOG.d("DBProfilerService:updateProfilingStatus ", result.toString());
			}

			@Override
			public void error(JSONObject error) {

			}

			@Override
			public void error(String transactionId) {
				// This is the only error path of the first request that leaves a trace.
				ExLOG.e("DBProfilerService:updateProfilingState:error ", "error: " + transactionId);
			}
		}, "SAP_LOGON_PROFILE", new String[]{"select DBName from SAP_LOGON_PROFILE_V1"}, queryIds,
				params);
	}

    /**
     * Shows the profiling notification when enabled, removes it otherwise.
     * @param enable whether profiling is enabled
     */
    private void showNotification(boolean enable) {

        // Enabling posts under a fixed ID and disabling cancels that same ID. The notification is
        // not auto-cancelled, so tapping it does not remove it.
        NotificationManagerCompat notiManager = NotificationManagerCompat.from(this);
        if (enable) {
            notiManager.notify(SQLCIPHER_PROFILING_NOTIF_ID, new NotificationCompat.Builder(this, NKService.CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("SQLCipher Profiling is enabled")
                    .build());
        } else {
            notiManager.cancel(SQLCIPHER_PROFILING_NOTIF_ID);
        }
    }
}
