package io.cydeto.nkscripting.util;

import android.os.Environment;

import io.cydeto.nkscripting.NKApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Script resources (over the search paths, then the APK's assets) and the files the fs export
 * reaches; like its writes, those paths are taken relative to the data directory.
 */
public class NKStorage {
    private static final List<String> searchPaths = new CopyOnWriteArrayList<>();

    public static void includeSearchPath(String path) {
        if (!searchPaths.contains(path)) {
            searchPaths.add(path);
        }
    }

    /** The resource's text from the first search path that has it, else from the assets; "" when absent. */
    public static String getResource(String path) {
        try {
            for (String searchPath : searchPaths) {
                File file = new File(searchPath, path);
                if (file.isFile()) {
                    return read(new FileInputStream(file));
                }
            }
            return read(NKApplication.getAppContext().getAssets().open(path));
        } catch (IOException e) {
            return "";
        }
    }

    /** Wraps the script library at path in a function that runs after the generated stub. */
    public static String getPluginWithStub(String stub, String path) {
        return "function loadplugin(){\n" + getResource(path) + "\n}\n" + stub + "\nloadplugin();\n";
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static File file(String path) {
        return new File(Environment.getDataDirectory(), path);
    }

    public Map<String, Object> statSync(String path) {
        Map<String, Object> stat = new HashMap<>();
        File file = file(path);
        if (file.exists()) {
            stat.put("size", file.length());
            stat.put("mtime", file.lastModified());
            stat.put("filetype", file.isDirectory() ? "Directory" : "File");
        }
        return stat;
    }

    public boolean existsSync(String path) {
        return file(path).exists();
    }

    public ArrayList<String> getDirectorySync(String path) {
        String[] names = file(path).list();
        return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
    }

    /** The text of the file at path, else of the resource of that name. */
    public String getSourceSync(String id) {
        File file = file(id);
        if (file.isFile()) {
            try {
                return read(new FileInputStream(file));
            } catch (IOException e) {
                NKLogging.log(e);
            }
        }
        return getResource(id);
    }
}
