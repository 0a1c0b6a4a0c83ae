package com.mitavik.ocrsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a card image with the scanner's account to the business-card OCR service (address: the
 * string resource ocr_service_url), writes the XML answer to the output file in the app's files and
 * hands null or the error text to the scanner's updateResults on the main thread.
 */
public class AsyncProcessTask extends AsyncTask<String, Void, String> {
	private final BusinessCardScannerActivity activity;

	public AsyncProcessTask(BusinessCardScannerActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... args) {
		String imagePath = args[0], outputFileName = args[1];
		try {
			int urlId = activity.getResources().getIdentifier("ocr_service_url", "string", activity.getPackageName());
			HttpURLConnection connection = (HttpURLConnection) new URL(activity.getString(urlId)).openConnection();
			String account = activity.getUsername() + ":" + activity.getPassword();
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(account.getBytes("UTF-8"), Base64.NO_WRAP));
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setDoOutput(true);
			try (InputStream in = new FileInputStream(imagePath); OutputStream out = connection.getOutputStream()) {
				copy(in, out);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return connection.getResponseCode() + " " + connection.getResponseMessage();
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = activity.openFileOutput(outputFileName, Context.MODE_PRIVATE)) {
				copy(in, out);
			}
			return null;
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(String errorText) {
		activity.updateResults(errorText);
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}
}
