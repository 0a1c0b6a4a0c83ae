/*
 * Lets the user pick a business card image from storage or take one with the camera, then sends
 * the image path and a result file name to AsyncProcessTask. updateResults later reads that file
 * as XML, and XMLCardHandler turns it into a map from field type to text. The keys are renamed and
 * the name is split into first and last parts. The resulting Hashtable is returned as the "result"
 * extra with RESULT_OK, and any error message is shown in a dialog that closes the activity.
 * imageUrl and outputPath are set in onActivityResult before processing starts, and updateResults
 * reads outputPath, so it depends on that order.
 */
package com.mitavik.ocrsdk;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.sap.cloud4custex.logger.ExLOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BusinessCardScannerActivity extends Activity {
	public static final int MEDIA_TYPE_IMAGE = 1;
	private static final String SCAN_IMAGE_FILENAME = "mitavik_scan_image.jpg";
	private static final String PROVIDER_AUTHORITY = "com.sap.cloud4custex.BusinessCardScanner.provider";
	private final int TAKE_PICTURE = 0;
	private final int SELECT_FILE = 1;
	private String imageUrl, resultUrl = "result.txt", outputPath;
	private PopupMenu popupMenu;

	private String username;
	private String password;

	/**
	 * Reads one char after marking the stream and rewinds unless it was the U+FEFF byte order
	 * mark, so the BOM never reaches the XML parser. On empty input, read returns -1 and c[0]
	 * stays 0, so the reader is reset.
	 */
	static class BOMSkipper {
		public static void skip(Reader reader) throws IOException {
			reader.mark(1);
			char c[] = new char[1];
			reader.read(c);
			if (c[0] != 0xFEFF) {
				reader.reset();
			}
		}
	}

	/**
	 * Keeps a stack of open elements in state, pushed on START_TAG and popped on END_TAG.
	 * Tag.valueOf throws IllegalArgumentException for any element name not in Tag, which aborts
	 * the parse. The most recent "type" attribute of a field or fieldComponent becomes the key for
	 * the next text inside a value element. A repeated key keeps only its last value.
	 */
	static class XMLCardHandler extends DefaultHandler {
		public enum Tag {
			field, value, businessCard, document, fieldComponents, fieldComponent
		};

		// Maps each field's "type" attribute to the text of its value element
		public static Map<String, String> parse(XmlPullParser parser, Context context)
				throws XmlPullParserException, IOException
		{
			Map<String, String> result = new HashMap<String, String>();
			LinkedList<Tag> state = new LinkedList<Tag>();

			String key = null;
			for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					state.addFirst(Tag.valueOf(parser.getName()));
					if (state.peek() == Tag.field || state.peek() == Tag.fieldComponent) {
						key = parser.getAttributeValue(null, "type");
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (state.peek() == Tag.value) {
						result.put(key, parser.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					state.removeFirst();
				}
			}
			return result;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		LayoutInflater inflater = LayoutInflater.from(this);
        // Resources are looked up by name through getResId. If the layout is missing or inflates
        // to null, no content view is set and no buttons are wired.
        View v = inflater.inflate(getResId("bc_scanner_layout","layout"), null);
        if(v != null) {
        	setContentView(v);
        	
        	// The credentials come from the starting Intent's extras, are only stored here, and
        	// are exposed through getPassword and getUsername.
        	Bundle extras = getIntent().getExtras();
    		if(extras != null)
    		{
    			username = extras.getString("MITAVIK_USERNAME");
    			password = extras.getString("MITAVIK_PASSWORD");
    		}
    		
        	Button btn = v.findViewById(getResId("from_sd_card_btn","id"));
        	btn.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View view) {
    				// The MenuItem parameter is not read by either capture method, so null is
    				// passed.
    				captureImageFromSdCard(null);
    			}
    		});  
    		Button btn2 = v.findViewById(getResId("from_camera_btn","id"));
    		btn2.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View view) {
    				captureImageFromCamera(null);
    			}
    		});  
        } 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getResId("bc_scanner_menu","menu"), menu);
	}

	public void captureImageFromSdCard(MenuItem item) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, SELECT_FILE);
	}

	private Uri getOutputMediaFileUri() {		
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// In Android >= 7.0 use FileProvider
			return BCSFileProvider.getUriForFile(this, BusinessCardScannerActivity.PROVIDER_AUTHORITY,  getOutputMediaFile());
		}
		else
		{
			return Uri.fromFile(getOutputMediaFile());
		}
	}

	private File getOutputMediaFile() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// The camera writes to a fixed file name, so each capture overwrites the previous one.
			File storageDir = getFilesDir(); // access private files directory to save the temporary picture taken with the camera
	        return new File(storageDir, SCAN_IMAGE_FILENAME);
		}
		else
		{
			File mediaStorageDir = getDir("mitavik", Context.MODE_PRIVATE);
	        File newFile = new File(mediaStorageDir, SCAN_IMAGE_FILENAME);
	        try {
				newFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        // Below Android 7.0 the camera app writes through a plain file URI into this app's
	        // private directory, so the file is made writable by all users.
	        newFile.setWritable(true, false);
	        return newFile;
		}
	}

	public void captureImageFromCamera(MenuItem item) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri());
		startActivityForResult(intent, TAKE_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			String filePath = null;
			switch (requestCode) {
			// The camera returns no path, so the path is rebuilt from the same fixed file that
			// getOutputMediaFile gave the camera.
			case TAKE_PICTURE:
				// camera taking a picture
				Uri uri = Uri.fromFile(getOutputMediaFile());
				filePath = uri.getPath();
				break;
			case SELECT_FILE:
				// existing picture on sd-card
				uri = data.getData();
				try {
					// A failed lookup leaves filePath null or empty: no image to process.
					filePath = getFilePath(getBaseContext(), uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			if (filePath == null || filePath.length() == 0) {
				updateResults(getResources().getString(getResId("msg_business_card_scan_no_image","string")));
				return;
			}
			// Removes the result file of an earlier scan so that a stale result is not read if
			// processing writes nothing.
			deleteFile(resultUrl);
			imageUrl = filePath;
			outputPath = resultUrl;
			
			// PERFORM ASYNCHRONOUS PROCESSING IN BACKGROUND
			new AsyncProcessTask(this).execute(imageUrl, outputPath);
		} else {
			// Any result other than RESULT_OK, including a cancelled picker or camera, closes the
			// scanner without setting a result.
			finish();
		}
	}

	/**
	 * Always resolves the path through the MediaStore lookup, whatever the API level; the context
	 * argument is not used.
	 */
	public String getFilePath(Context context, Uri uri) throws URISyntaxException {
		return getRealPathFromURI_API19(uri);
	}

	@SuppressLint("NewApi")
	public String getRealPathFromURI_BelowAPI11(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;
		try {
			Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		} catch (Exception e) {
		}
		return result;
	}

	@SuppressLint("NewApi")
	public String getRealPathFromURI_API11to18(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;
		try {
			CursorLoader cursorLoader = new CursorLoader(this, contentUri, proj, null, null, null);
			Cursor cursor = cursorLoader.loadInBackground();

			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				result = cursor.getString(column_index);
			}
		} catch (Exception e) {
		}
		return result;

	}

	@SuppressLint("NewApi")
	public String getRealPathFromURI_API19(Uri contentUri) {

		String filePath = "";
		String wholeID = "";

		try {
			// A document id such as "image:42" yields id "42", which is matched against the _ID
			// column of the external images table to read the DATA file path. Any failure, such as
			// a non-document URI or a null cursor, is swallowed and returns "", which
			// onActivityResult treats as no image.
			wholeID = DocumentsContract.getDocumentId(contentUri);

			// Split at colon (or semicolon), use second item in the array
			String id = wholeID;
			if (id.indexOf(":") > -1) {
				id = wholeID.split(":")[1];
			} else if (id.indexOf(";") > -1) {
				id = wholeID.split(";")[1];
			}

			String[] column = { MediaStore.Images.Media.DATA };

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
					new String[] { id }, null);

			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
		} catch (Exception e) {
		}
		return filePath;
	}

	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so its OK button is the only way out, and that always
		// finishes the activity.
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton(getResources().getString(getResId("ok","string")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BusinessCardScannerActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void updateResults(String errorText) {
		// A non-empty errorText short-circuits to the dialog. Otherwise the call expects
		// outputPath to name a file in the app's private storage that holds the recognition XML.
		if (errorText != null && errorText.length() > 0) {
			ExLOG.d("BusinessCardScannerActivity", "Show alert dialog");
			showAlertDialog(errorText);
		} else {
			try {
				FileInputStream input = openFileInput(outputPath);
				String body = readFile(input);
				input.close();
				
				XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
	            // With namespace awareness on, getName returns the local element name, which is
	            // what Tag.valueOf must match.
	            pullFactory.setNamespaceAware(true);
	            XmlPullParser xpp = pullFactory.newPullParser();
	            xpp.setInput(new StringReader(body));
	            Map<String, String> map = XMLCardHandler.parse(xpp, this);
	            						
				// A Hashtable throws on null values, so every value goes through notNull before
				// being stored.
				Hashtable<String, String> result = new Hashtable<String, String>();
				String[] splitted = null;
				boolean match_found = false;
				
				for (String key : map.keySet()) 
				{
	    			String value = getMapValue(map, key);
	    			if(value == null)
	    				continue;
	    			
	    			// Recognized field types are renamed to the caller's keys: for example,
	    			// "Company" becomes "CompanyName" and "ZipCode" becomes "PostalCode". Any
	    			// other type, including "Name", is copied under its own key.
	    			if ("Company".equals(key)) 
	    				result.put("CompanyName", notNull(value));
	    			else if ("Job".equals(key))    
	    				result.put("JobTitle", notNull(value));    			
	    			else if ("StreetAddress".equals(key))    
	    				result.put("Street", notNull(value));
	    			else if ("ZipCode".equals(key))    
	    				result.put("PostalCode", notNull(value));    			
	    			else if ("Region".equals(key))    
	    				result.put("State", notNull(value));    			
	    			else
	    			{
	    				if ("Name".equals(key))    
	        				splitted= value.split(" ");	
	    				result.put(key, notNull(value));    
	    			}
	    			
	    			// Set only after a non-empty value is stored, so a result with only empty
	    			// fields counts as no match.
	    			match_found = true;
	    		}

				// The name is split on single spaces: "John Ronald Smith" gives FirstName "John"
				// and LastName "Ronald Smith" from join(splitted, 1, 2), unless the XML already
				// supplied those keys.
				if(splitted != null)
				{
					if(!result.containsKey("FirstName"))
						result.put("FirstName", notNull(splitted, 0));
					if(!result.containsKey("LastName"))
						result.put("LastName", notNull(join(splitted, 1, splitted.length-1)));
				}

				if(!match_found)
				{
					showAlertDialog(getResources().getString(getResId("msg_business_card_scan_no_matching_field","string")));
				}
				else
				{
					Intent intent = new Intent();					
					intent.putExtra("result", result);
					setResult(RESULT_OK,intent);
					
					finish();
				}				
			} catch (Exception e) {
				e.printStackTrace();
				showAlertDialog(e.toString());
			}
		}
	}
	
	private String extractAt(String s)
	{
		if(s == null || s.length() == 0)
			return null;
		int start = s.indexOf("@");
		int end = s.indexOf(".", start);
		if(start < 0 || end < 0 || start + 1 >= end)
			return null;
		return s.substring(start+1, end);
	}
	
	private String notNull(String s) {
		return (s == null) ? "" : s;
	}
	
	private String notNull(String[] s, int index) {
		return s == null || s.length <= index ? "" : notNull(s[0]);
	}
	
	/**
	 * Joins length elements starting at index with single spaces, capping the end at the array
	 * size. For example, join({"John","Ronald","Smith"}, 1, 2) gives end_index min(3, 3) = 3 and
	 * returns "Ronald Smith". An empty or null array gives "".
	 */
	private String join(String[] array, int index, int length)
	{
		if(array == null || array.length == 0)
			return "";
		
		StringBuilder result= new StringBuilder();		
		int end_index = Math.min(length + index, array.length);
		
		for( ;index < end_index; index++)
		{
			String value = array[index];
			if(index < end_index - 1)
				result.append(value + " ");
			else
				result.append(value);
		}
		return result.toString();
	}
	
	/**
	 * Treats a missing key and an empty string alike by returning null, so such fields are
	 * skipped.
	 */
	private String getMapValue(Map<String, String> map, String key)
	{
		if(!map.containsKey(key) || map.get(key).length() <= 0)
			return null;
		return map.get(key);
	}
	
	/**
	 * readLine drops line terminators and lines are joined with nothing between them, which is
	 * harmless for XML between tags but also joins multi-line text content without a separator.
	 */
	private String readFile(FileInputStream resultfis) throws IOException {
		StringBuilder builder = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(resultfis, "UTF-8");
		BufferedReader in = new BufferedReader(reader);
		BOMSkipper.skip(in);
		String strLine = "";
		while ((strLine = in.readLine()) != null) {
			builder.append(strLine);
		}
		return builder.toString();
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Resources are looked up by name at run time rather than through generated constants.
	 * getIdentifier returns 0 when the name is not found.
	 */
	private int getResId(String variableName, String resourcename) {

		return this.getResources().getIdentifier(variableName, resourcename, this.getPackageName());

	}
	private static <T> T firstNotNull(T v1, T v2)
	{
		return v1 == null ? v2 : v1;
	}
}
