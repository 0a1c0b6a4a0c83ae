package com.sap.byd.cod.updateplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.cloud4custex.AppRun;
import com.sap.cloud4custex.HttpsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatePluginTest {
    // the proxied form the page passes; the plugin calls the host after "https/"
    private static final String PROPS_URL = "proxy/https/static.example/aurora/comp.properties";
    private static final String PROPS = "static.example/aurora/comp.properties";
    /**
     * The path holds the same cb1 as REMOTE's version.cachebuster. downloadOberonUpdateFailures
     * shows that the download fetches this key: it answers cdn_artifact_not_found until the key is
     * filled.
     */
    private static final String ZIP = "static.example/resourcesvc/cb1/SAP_UI/HTML5/aurora/oberon/comp.zip";
    /**
     * Both version and timestamp are later than the 1.0.0 / 20240101000000 that installed()
     * writes.
     */
    private static final String REMOTE = "version=1.1.0\ntimestamp=20240201000000\nversion.cachebuster=cb1\n";
    private static final String STORE = "play.google.com/store/apps/details?id=com.sap.cloud4custex&hl=en";

    private CordovaActivity activity;
    private File www;
    private String progressId;
    private HttpsStandIn hosts;

    @Before
    public void setUp() throws Exception {
        activity = AppRun.launch();
        www = new File(activity.getFilesDir(), "www");
        String first = exec("getProgress", "[]"); // as the page does before copying
        assertTrue(first.contains("{\"progress\":0}"));
        // Each answer begins with callbackFromNative(' (20 characters), so the id runs from index
        // 20 to the next quote. Later progress answers arrive under this same id.
        progressId = first.substring(20, first.indexOf('\'', 20));
        hosts = new HttpsStandIn();
    }

    @After
    public void tearDown() throws IOException {
        hosts.close();
        AppRun.close();
    }

    private String exec(String action, String rawArgs) {
        // Cordova's JSON escapes slashes as \/, and undoing that lets assertions compare plain
        // paths and URLs.
        return AppRun.exec(activity, "UpdatePlugin", action, rawArgs).replace("\\/", "/");
    }

    /**
     * This is a valid component archive because the directory entry comp/ comes before its file.
     * The broken archive in copyToDocumentsFolderInstallsBundledComponent leaves that entry out
     * and fails the copy.
     */
    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("comp/"));
            zip.putNextEntry(new ZipEntry("comp/index.js"));
            zip.write("sap.ui.define([], function () { return {}; });\n".repeat(20).getBytes());
        }
        return bytes.toByteArray();
    }

    private void write(String name, byte[] data) throws IOException {
        Files.write(new File(www, name).toPath(), data);
    }

    /** the first start's copy, and component comp 1.0.0 installed */
    private void installed() throws IOException {
        // An empty component list copies only the bundled app; the properties written next mark
        // comp 1.0.0 as installed.
        exec("copyToDocumentsFolder", "[[]]");
        write("comp.properties", "version=1.0.0\ntimestamp=20240101000000\n".getBytes());
    }

    private String download(String newProperties) throws Exception {
        // The download takes [[{url, new_properties}]]: one array of component objects, wrapped in
        // the argument array.
        JSONObject component = new JSONObject().put("url", PROPS_URL).put("new_properties", newProperties);
        return exec("downloadOberonUpdate", new JSONArray().put(new JSONArray().put(component)).toString());
    }

    @Test
    public void copyToDocumentsFolderInstallsBundledComponent() throws Exception {
        // a first copy that stops midway (a file stands where lib-core goes) is redone in full next time
        File blocker = new File(activity.getFilesDir(), "lib-core");
        assertTrue(blocker.createNewFile());
        // The plain file standing where the lib-core folder goes makes the copy answer with the
        // error status 9.
        assertTrue(exec("copyToDocumentsFolder", "[[]]").contains("',false,9,"));
        assertTrue(blocker.delete());
        // the page asks for progress while the copy runs: the copy still answers its own call
        String copy = AppRun.send(activity, "UpdatePlugin", "copyToDocumentsFolder", "[[]]");
        String first = exec("getProgress", "[]");
        // This getProgress call replaces the id whose later answer is awaited at the end of the
        // test.
        progressId = first.substring(20, first.indexOf('\'', 20));
        String answer = AppRun.awaitAnswer(activity, copy).replace("\\/", "/");
        // The index path is the files directory followed by //www/index.html, with the doubled
        // slash as the plugin answers it.
        assertTrue(answer.contains("{\"indexPath\":\"file://" + activity.getFilesDir() + "//www/index.html\"}"));
        for (String copied : new String[] {"www/index.html", "app", "lib-core", "lib-scripting", "lib/platform"}) {
            assertTrue(copied, new File(activity.getFilesDir(), copied).exists());
        }
        // what copying the bundled www/comp.zip and www/comp.properties leaves in the files directory
        write("comp.properties", "version=1.0.0\ntimestamp=20240101000000\n".getBytes());
        // an entry that can't be written (its folder has no entry of its own) fails the copy
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(broken)) {
            zip.putNextEntry(new ZipEntry("comp/index.js"));
        }
        write("comp.zip", broken.toByteArray());
        assertTrue(exec("copyToDocumentsFolder", "[[\"comp\"]]").contains("',false,9,"));
        write("comp.zip", zip());
        // A valid archive gives status 1, and the next line checks it was extracted. The zip file
        // itself is removed afterwards.
        assertTrue(exec("copyToDocumentsFolder", "[[\"comp\"]]").contains("',true,1,"));
        assertTrue(new File(www, "comp/index.js").exists());
        assertFalse(new File(www, "comp.zip").exists());
        // After the copies, the kept progress callback reports a count of at least 1.
        assertTrue(AppRun.awaitAnswer(activity, progressId).matches(".*\\{\"progress\":[1-9][0-9]*\\}.*"));
    }

    @Test
    public void checkOberonUpdateComparesVersionAndTimestamp() throws Exception {
        hosts.pages.put(PROPS, REMOTE.getBytes());
        // nothing installed yet: an update
        assertTrue(exec("checkOberonUpdate", "[[\"" + PROPS_URL + "\"]]").contains("\"update_available\":true"));
        installed();
        assertTrue(exec("checkOberonUpdate", "[[\"" + PROPS_URL + "\"]]").contains("\"update_available\":true"));
        hosts.pages.put(PROPS, "version=1.1.0\ntimestamp=20240101000000\n".getBytes());
        // The installed file has 1.0.0 / 20240101000000 and the remote now has 1.1.0 /
        // 20240101000000. The answer is false, so a higher version with an equal timestamp is not
        // reported as an update.
        assertTrue(exec("checkOberonUpdate", "[[\"" + PROPS_URL + "\"]]").contains("\"update_available\":false"));
    }

    @Test
    public void downloadedUpdateIsInstalledByTheNextCopy() throws Exception {
        installed();
        byte[] zip = zip();
        // %032x pads the digest to 32 lowercase hex digits, since BigInteger drops leading zeros,
        // e.g. a digest starting with 0x0a stays "0a...".
        String properties = REMOTE + "MD5=" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        hosts.pages.put(PROPS, REMOTE.getBytes());
        hosts.pages.put(ZIP, zip);
        // The check runs before the download, the same order the failure test skips.
        exec("checkOberonUpdate", "[[\"" + PROPS_URL + "\"]]");
        assertTrue(download(properties).contains("',true,1,[{\"finished\":true}]"));
        exec("copyToDocumentsFolder", "[[\"comp\"]]");
        assertTrue(new File(www, "comp/index.js").exists());
        // After the next copy, comp.properties holds exactly the downloaded properties, including
        // the MD5 line.
        assertEquals(properties, new String(Files.readAllBytes(new File(www, "comp.properties").toPath())));
    }

    @Test
    public void downloadOberonUpdateFailures() throws Exception {
        installed();
        hosts.pages.put(PROPS, REMOTE.getBytes());
        // The order matters. With no zip page the artifact is not found; once it exists, MD5=0
        // mismatches; with no MD5 line, missing_md5; with no new_properties key, an ERROR result.
        assertTrue(download(REMOTE + "MD5=0").contains("{\"message\":\"cdn_artifact_not_found\"}"));
        hosts.pages.put(ZIP, zip());
        assertTrue(download(REMOTE + "MD5=0").contains("{\"message\":\"md5_mismatch\"}"));
        assertTrue(download(REMOTE).contains("{\"message\":\"missing_md5\"}"));
        assertTrue(exec("downloadOberonUpdate", "[[{\"url\":\"" + PROPS_URL + "\"}]]").contains("',false,9,"));
    }

    @Test
    public void upgradeClearsTheCache() throws Exception {
        File cached = new File(activity.getCacheDir(), "webview_cache/page.0");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // The upgrade answers the bootstrap page to load, and the web view's cache file is gone
        // afterwards.
        assertTrue(exec("upgrade", "[]").contains("',true,1,[{\"upgrade_url\":\"bootstrap/init.html\"}]"));
        assertFalse(cached.exists());
    }

    @Test
    public void isNewerAppStoreVersionAvailableInStore() throws Exception {
        // The %s holds the store's current version inside this page markup.
        String page = "<div>Current Version</div><span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">%s</span></div></span>";
        hosts.pages.put(STORE, String.format(page, "2412.0.0").getBytes());
        // 2412.0.0 is newer than the installed 2411.0.2, so the answer is 1; the two cases after
        // it answer 0.
        assertTrue(exec("isNewerAppStoreVersionAvailableInStore", "[]").contains("',true,1,[1],"));
        hosts.pages.put(STORE, String.format(page, "2411.0.1").getBytes()); // installed: 2411.0.2
        assertTrue(exec("isNewerAppStoreVersionAvailableInStore", "[]").contains("',true,1,[0],"));
        hosts.pages.put(STORE, String.format(page, "2411.0.2").getBytes()); // the installed version
        assertTrue(exec("isNewerAppStoreVersionAvailableInStore", "[]").contains("',true,1,[0],"));
        hosts.pages.remove(STORE); // a 404
        // A missing page and an unreachable host both still answer 1 rather than failing the call.
        assertTrue(exec("isNewerAppStoreVersionAvailableInStore", "[]").contains("',true,1,[1],"));
        hosts.unreachable.add("play.google.com");
        assertTrue(exec("isNewerAppStoreVersionAvailableInStore", "[]").contains("',true,1,[1],"));
    }
}
