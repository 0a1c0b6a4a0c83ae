/*
 * Robolectric tests that drive BusinessCardScannerActivity from a button press through to its
 * result or its alert. Before each test, start opens ocr on the host and default port of the
 * configured OCR service URL and makes its client TLS context the default for HTTPS, so the
 * activity's requests reach it. It then launches the activity with user name and password extras.
 * Each test presses a button, feeds back the result of the activity that press started, waits with
 * awaitAnswer, and then checks the result intent or the alert. The card files hold plain "Label:
 * value" lines, and the tests expect those values back as mapped fields.
 */
package com.mitavik.ocrsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.sap.cloud4custex.AppRun;
import com.sap.cloud4custex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BusinessCardScannerActivityTest {
    private OcrServiceStandIn ocr;
    /**
     * The default HTTPS socket factory that was in place before the test; it is static JVM state,
     * so stop must put it back.
     */
    private SSLSocketFactory tls;
    private BusinessCardScannerActivity activity;

    /** The media store's row for picked document "image:42": its file. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; the test sets the path before the
         * provider is created.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are whatever projection the caller asks for, and the single
            // value is the path. Only the selection argument "42", the id part of "image:42",
            // yields a row; any other query gets an empty cursor.
            MatrixCursor rows = new MatrixCursor(projection);
            if (Arrays.equals(args, new String[]{"42"})) {
                rows.addRow(new Object[]{path});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() throws Exception {
        // getDefaultPort gives the protocol's port rather than any port written in the URL, for
        // example 443 for https.
        URL service = new URL(RuntimeEnvironment.getApplication().getString(R.string.ocr_service_url));
        ocr = new OcrServiceStandIn(service.getHost(), service.getDefaultPort());
        tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ocr.clientContext().getSocketFactory());
        Intent intent = new Intent().putExtra("MITAVIK_USERNAME", "scanner").putExtra("MITAVIK_PASSWORD", "secret");
        // setup takes the activity through create, start and resume, so its buttons can be
        // clicked.
        activity = Robolectric.buildActivity(BusinessCardScannerActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        // The factory is restored before ocr stops, so later tests never pick up ocr's TLS
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        ocr.stop();
    }

    private Intent press(int button) {
        activity.findViewById(button).performClick();
        // Null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void awaitAnswer() {
        // Either outcome ends the wait: finishing means a result was set, and an alert dialog
        // means a failure message; the limit is 10.
        AppRun.await("scan answered", 10, () -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void pickedImageReturnsTheMappedFields() throws Exception {
        File card = new File(activity.getCacheDir(), "card.jpg");
        try (OutputStream out = new FileOutputStream(card)) {
            out.write("Company: ACME & Co\nName: John Ronald Smith\nPhone: 555 0100\n".getBytes(StandardCharsets.UTF_8));
        }
        // Set before the provider is registered, because Media reads the static field on each
        // query.
        Media.path = card.getPath();
        // Registers Media under the authority "media", so the activity's media-store lookup is
        // answered by it.
        Robolectric.buildContentProvider(Media.class).create("media");
        Intent picker = press(R.id.from_sd_card_btn);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A document URI from the media documents authority; its id "image:42" carries the 42 that
        // Media answers.
        Uri picked = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        awaitAnswer();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<?, ?> result = (Map<?, ?>) shadowOf(activity).getResultIntent().getSerializableExtra("result");
        assertEquals("ACME & Co", result.get("CompanyName"));
        // "John Ronald Smith" is split at the first space: the first word becomes FirstName and
        // the rest becomes LastName.
        assertEquals("John", result.get("FirstName"));
        assertEquals("Ronald Smith", result.get("LastName"));
        assertEquals("555 0100", result.get("Phone"));
    }

    @Test
    public void cardWithoutUsableFieldShowsTheNoMatchAlert() throws Exception {
        Intent camera = press(R.id.from_camera_btn);
        // the camera app writes the shot to the file behind the scanner's file provider uri
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through the file provider's "scan" path, which the next line reaches
        // as the file of that name in the files directory.
        assertEquals("/scan/mitavik_scan_image.jpg", shot.getPath());
        try (OutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "mitavik_scan_image.jpg"))) {
            // Name is empty and Company is blank, so no field has a usable value.
            out.write("Name:\nCompany: \n".getBytes(StandardCharsets.UTF_8));
        }
        // The camera returns no data intent; the shot is read from the file the activity named in
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        awaitAnswer();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_business_card_scan_no_matching_field), shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the button click before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedImageWithoutFileShowsAnAlert() {
        // a gallery's media address, not a document address: no file is found for it
        Intent picker = press(R.id.from_sd_card_btn);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        awaitAnswer();
        // With no file found for the URI, the activity shows the no-image alert instead of
        // contacting the service.
        assertEquals(activity.getString(R.string.msg_business_card_scan_no_image), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void cancelFinishes() {
        // A cancelled picker finishes the activity at once, without any wait.
        shadowOf(activity).receiveResult(press(R.id.from_sd_card_btn), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
