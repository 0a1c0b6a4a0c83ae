package com.sap.byd.cod.updateplugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.sap.cloud4custex.logger.ExLOG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copying, extraction, deletion and MD5 checking of files
 */
public class FileUtil{
    private final static int OUT_BUFFER_SIZE = 8 * 1024;
    
    public interface UnzipProgressCallback {
        void onTotalSizeUpdate(long totalSizeInBytes);
        void onProgressUpdate(long unzippedSizeInBytes);
    }

    /**
     * Delete directory recursive.
     *
     * @param folder delete this directory
     */
    public void deleteRecursive(File folder){
        if (folder != null && folder.isDirectory()){
            File[] subFolders = folder.listFiles();
            if (subFolders != null) {
                for (File child : subFolders){
                    deleteRecursive(child);
                }
            }
        }
        if (folder != null) {
            // This runs for files and, after their children, for directories, so a directory is
            // emptied before it is deleted. A failed delete is ignored.
            folder.delete();
        }
    }

    /**
     * Checks if a directory exists, if not it is created.
     *
     * @param dir check or create this directory
     */
    public void checkDir(String dir) {
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            // A failure to create the directory is only logged. Later writes into it then fail on
            // their own.
            if (!fileDir.mkdirs()) {
                ExLOG.i("FileUtil:checkDir", "could not create dir " + dir);
            }
        }
    }

    /**
     * Copy a file to a directory.
     *
     * @param context application context
     * @param assetName name of the file in the assets directory
     * @param outputDirectory copy to this directory
     * @param bufferSize size of the buffer being read
     * @throws Exception
     */
    public void copyFile(Context context, String assetName,
                          String outputDirectory, int bufferSize) throws Exception {
        AssetManager am = context.getAssets();
        OutputStream out = null;
        InputStream in = null;
        String outputFileName = null;

        try {
            // Open an input stream for the asset file and create the output stream
            in = am.open(assetName);

            // Assets ending in ".jpg" are written without those four characters. Example:
            // "lib.js.jpg" is written as "lib.js".
            if (assetName.endsWith(".jpg")) {
                // Strip the .jpg extension
                outputFileName =
                        outputDirectory + assetName.substring(0, assetName.length() - 4);
            } else {
                // outputDirectory is joined directly, so it must end with a separator.
                outputFileName = outputDirectory + assetName;
            }

            // Create file output stream; an asset listing may name a file of a subfolder
            // ("platform/fs.js"), whose folder is made here
            checkDir(new File(outputFileName).getParent());
            out = new BufferedOutputStream(new FileOutputStream(outputFileName), bufferSize);

            // Read data from the input stream and write it to the output stream
            byte[] buffer = new byte[bufferSize];
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            ExLOG.e("FileUtil:copyFile","Exception in copyFile() of " + outputFileName);
            ExLOG.e("FileUtil:copyFile","Exception in copyFile() " + e.toString());
            // The exception is rethrown after logging so callers still see the failure. A partly
            // written output file is left in place.
            throw e;
        } finally {
            // Close the input stream
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ExLOG.e("FileUtil:copyFile", e.getMessage());
                }
            }
            // Flush and close the file output stream
            if (out != null) {
                try {
                    // Closing the buffered stream flushes its last bytes, so a failure here can
                    // leave the file truncated even though it is only logged.
                    out.close();
                } catch (Exception e) {
                    ExLOG.e("FileUtil:copyFile", e.getMessage());
                }
            }
        }
    }

    /**
     * Copy a file or directory to an output directory.
     *
     * @param context application context
     * @param assetName name of the file in the assets directory
     * @param outputDirectory copy to this directory
     * @throws Exception
     */
    public void copyFileOrDir(Context context, String assetName,
                               String outputDirectory) throws Exception {
        String[] assetNames = context.getAssets().list(assetName);

        // An empty listing is taken to mean a file, so an empty asset directory is handed to
        // copyFile. Opening it as a file there is expected to fail.
        if (assetNames.length == 0) {
            copyFile(context, assetName, outputDirectory, OUT_BUFFER_SIZE);
        } else {
            String outPath = outputDirectory + assetName;
            checkDir(outPath);
            for (int i = 0; i < assetNames.length; ++i) {
                String p;
                // At the assets root the name is empty, so no "/" is prepended and child names
                // stay relative.
                if (assetName.equals(""))
                    p = "";
                else
                    p = assetName + "/";
                copyFileOrDir(context, p + assetNames[i], outputDirectory);
            }
        }
    }

    /**
     * Read the inputStream into a string.
     *
     * @param stream the inputStream to read
     * @return a string representation of the content of the asset inputStream
     * @throws Exception
     */
    public String getStringFromInputStream(InputStream stream) throws Exception {
        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(stream, "UTF-8");

        char[] buffer = new char[1024];
        int n = reader.read(buffer);
        // The loop stops when read returns -1 at end of stream. With a nonzero buffer length, read
        // does not return 0.
        while (n > 0) {
            builder.append(buffer, 0, n);
            n = reader.read(buffer);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Extract a zip file from assets to the outputDirectory.
     *
     * @param context application context
     * @param zipname name of the zip file in the assets directory
     * @param outputDirectory copy to this directory
     * @param callback to report the status of the unzip process.
     * @throws IOException
     */
    public void unzipFromAssets(Context context, String zipname, String outputDirectory, UnzipProgressCallback callback) throws IOException {
        AssetManager m = context.getAssets();
        // openFd only works for assets stored uncompressed in the package. A compressed zip asset
        // throws here before any extraction starts.
        AssetFileDescriptor afd = m.openFd(zipname);
        callback.onTotalSizeUpdate(afd.getLength());
        afd.close();
        // The asset is opened a second time as a stream for reading. The descriptor is used only
        // to get the total length.
        ZipInputStream zis = new ZipInputStream(m.open(zipname));
        unzip(zis, outputDirectory, callback);
    }

    /**
     * Extract a zip file from filePath to the outputDirectory.
     *
     * @param zippedFilePath path to the zip file
     * @param outputDirectory copy to this directory
     * @param callback to report the status of the unzip process.
     * @throws IOException
     */
    public void unzip(File zippedFilePath, String outputDirectory, UnzipProgressCallback callback) throws IOException {
        // A missing archive is a silent no-op: no callback fires and nothing is thrown.
        if (!zippedFilePath.exists()) {
            return;
        }
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zippedFilePath));
        callback.onTotalSizeUpdate(zippedFilePath.length());
        unzip(zis, outputDirectory, callback);
    }

    /**
     * Entries are handled one at a time in stream order. A directory entry only creates the
     * folder, so a file whose parent folder has no directory entry of its own fails to open, which
     * ends the extraction with that error.
     */
    private synchronized void unzip(ZipInputStream zis, String outputDirectory, UnzipProgressCallback callback) throws IOException {
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if(ze.isDirectory()) {
                _dirChecker(outputDirectory,ze.getName());
            } else {
                writeZipEntryToFile(outputDirectory, zis, ze);
                // Progress is reported per file as the compressed size, which fits the total taken
                // from the archive's byte length. Directory entries add nothing, so the sum can
                // stay a little below the total.
                callback.onProgressUpdate(ze.getCompressedSize());
            }
        }  
        zis.close();
    }

    private void writeZipEntryToFile(String outputDirectory, ZipInputStream zis, ZipEntry ze) throws IOException {
        BufferedOutputStream outFile = null;
        try {
            // The entry name is appended to outputDirectory with no separator, so outputDirectory
            // must end with "/" for files to land inside it.
            File target = new File(outputDirectory.concat(ze.getName()));
            if (!isInsideDirectory(outputDirectory, target)) {
                throw new IOException("Zip entry outside of target directory: " + ze.getName());
            }
            outFile = new BufferedOutputStream(new FileOutputStream(target));
            byte[] buffer = new byte[OUT_BUFFER_SIZE];
            int size;
            while ( (size = zis.read(buffer)) != -1 ) {
                outFile.write(buffer, 0, size);
            }
            // A failure while writing one entry is logged and thrown, so the extraction stops and
            // its caller is told of it.
            zis.closeEntry();
            outFile.close();
        } catch (FileNotFoundException e) {
            ExLOG.e("FileUtil:writeZipEntryToFile", e.getMessage());
            throw e;
        } catch (IOException e) {
            ExLOG.e("FileUtil:writeZipEntryToFile", e.getMessage());
            throw e;
        } finally {
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException e) {
                    ExLOG.e("FileUtil:writeZipEntryToFile","Unable to close output stream " + e);
                }
            }
        }
    }

    private void _dirChecker(String destinationPath, String dir) {
        // Unlike writeZipEntryToFile, this inserts "/" between base and entry name, so directories
        // are created correctly whether or not destinationPath ends with a separator.
        File f = new File(destinationPath.concat("/").concat(dir));
        try {
            if (!isInsideDirectory(destinationPath, f)) {
                ExLOG.e("FileUtil:_dirChecker", "Zip entry outside of target directory: " + dir);
                return;
            }
        } catch (IOException e) {
            ExLOG.e("FileUtil:_dirChecker", e.getMessage());
            return;
        }
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Resolves both paths canonically, so "..", "." and symlinks cannot make a target look inside
     * when it is not. The separator-terminated prefix stops a sibling such as "/data/app2" from
     * matching base "/data/app".
     */
    private static boolean isInsideDirectory(String baseDirectory, File target) throws IOException {
        String base = new File(baseDirectory).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
    /**
     * Helper method to get a percentage (0-100) number representing the ratio of
     * numerator / denominator, where both the numerator and denominator are floats.
     * @param numerator The numerator of the ratio used to generate percentage
     * @param denominator The denominator of the ratio used to generate percentage
     * @return An integer value ranging from 0 to 100 representing the percentage
     */
    private static int getPercentage(float numerator, int denominator) {
        // The result is rounded up, so any nonzero progress shows at least 1. A zero denominator
        // gives infinity or NaN before the cast.
        return (int) Math.ceil((numerator / denominator) * 100);
    }

    /**
     * Helper method for deleting files given a File object.
     * @param file File to delete
     */
    public static void	deleteFile(File file) {
        String path = file.getAbsolutePath();
        deleteFile(path);
    }


    /**
     * Helper method for deleting files given a path.
     * @param path of file to delete
     */
    public static void	deleteFile(String path) {
        File f = new File(path);

        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Check a file by comparing its MD5 digest with an expected string digest.
     * @param expectedMd5 The MD5 string to compare against
     * @param file The file to compare
     * @return True if file MD5 digest equals expectedMd5, false otherwise
     */
    public static boolean checkMD5(String expectedMd5, File file) {
        // A missing expected digest or file counts as a mismatch, not an error.
        if (TextUtils.isEmpty(expectedMd5) || file == null) {
            return false;
        }

        String calculatedDigest = calculateMD5(file);
        if (calculatedDigest == null) {
            ExLOG.e("FileUtil:checkMD5","Unable to calculate digest for file " + file.getAbsolutePath());
            return false;
        }

        // The comparison ignores case, so upper-case hex digests match too.
        return calculatedDigest.equalsIgnoreCase(expectedMd5);
    }

    public static String calculateMD5(File file) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            ExLOG.e("FileUtil:calculateMD5",e.getMessage());
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            ExLOG.e("FileUtil:calculateMD5",e.getMessage());
            return null;
        }

        byte[] buffer = new byte[OUT_BUFFER_SIZE];
        int readBytes = -1;

        try {
            while ((readBytes = is.read(buffer)) > 0) {
                digester.update(buffer, 0, readBytes);
            }

            // BigInteger drops leading zero bytes, so the hex string can be shorter than 32
            // characters; it is padded to 32 with spaces, which are then turned into zeros.
            // Example: a digest starting 0x0f gives "f..." and becomes "0f...".
            return String.format("%32s", (new BigInteger(1, digester.digest()).toString(16))).replace(' ', '0');
        } catch (IOException e) {
            // A read error is rethrown unchecked, while a missing file returns null. Callers must
            // handle both.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }
}
