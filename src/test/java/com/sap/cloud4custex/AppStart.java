package com.sap.cloud4custex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (see README): runs the app under Robolectric, its host here, as a launcher
 * does, and keeps it serving on https://localhost:9043 until Enter is pressed or the given
 * number of seconds (argument; 0 = until Enter) has passed. Not a test: surefire's name patterns
 * leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "0");
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Aurora aurora = AppRun.launch();
        System.out.println("Start page loaded: " + AppRun.webView(aurora).getUrl());
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:9043/index.html").openConnection();
        connection.setHostnameVerifier((host, session) -> "localhost".equals(host));
        System.out.println("Local server https://localhost:9043: answering (HTTP " + connection.getResponseCode()
                + " without the page's token), " + aurora.getWebServer().getIndexPathEmbeddedServer());
        System.out.println("NKService bound: " + ReflectionHelpers.getField(aurora, "mBound"));
        long seconds = Long.parseLong(System.getProperty("start.seconds"));
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        System.out.println(seconds > 0 ? "Serving for " + seconds + " s (or until Enter)" : "Serving until Enter");
        while (System.currentTimeMillis() < end && System.in.available() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AppRun.close();
        System.out.println("Stopped");
    }
}
