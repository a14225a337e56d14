/*
 * Extracts zip archives from app assets or from files into a folder, reporting progress as 0 to
 * 100 through a PropertyChangeListener. The asset and file-path entry points open a stream and
 * pass it to unzip(InputStream...), which does the work. It creates folders, skips entries whose
 * output file already exists, and rejects entries that resolve outside the target. It estimates
 * progress from compressed entry sizes against the bytes the stream reports as available before
 * reading.
 */
package com.sybevik.lfeshell.updater;

import android.util.Log;

import com.sybevik.lfeshell.AppEnv;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private static final String TAG = "Decompress";

    private static final int BUFFER_SIZE = 10240;

    /**
     * A null or empty path defaults to the files directory. False when the zip could not be
     * extracted whole.
     */
    public static boolean unzipFromAssets(AppEnv env, String zipname, String path, PropertyChangeListener listener) {
        try {
            if (path == null || path.length() == 0) {
                path = env.getFilesDir().getAbsolutePath();
            }
            InputStream stream = env.openAsset(zipname);
            return unzip(stream, path, listener);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any extraction failure is only logged; a missing zip file prints a stack trace and nothing
     * is extracted.
     */
    public static void unzip(String zipFile, String targetLocation, PropertyChangeListener listener) {
        try {
            unzip(new FileInputStream(zipFile), targetLocation, listener);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress is capped at 100, and the stream is used as the event source.
     */
    public static void updateProgress(InputStream in, PropertyChangeListener listener, int progress) {
        if (progress > 100) {
            progress = 100;
        }
        PropertyChangeEvent event = new PropertyChangeEvent(in, "progress", 0, progress);
        listener.propertyChange(event);
    }

    /**
     * Entry names are appended to targetLocation by plain concatenation, so it should end with a
     * separator: "/x/" + "a/b.txt". False when reading or writing fails; the stream is closed
     * either way.
     */
    public static boolean unzip(InputStream stream, String targetLocation, PropertyChangeListener listener) {

        //create target location folder if not exist
        dirChecker(targetLocation, "");

        byte[] buffer = new byte[BUFFER_SIZE];

        try (ZipInputStream zin = new ZipInputStream(stream)) {
            // Canonical form of the target, used to reject entries that resolve outside it.
            String cpTargetLocation = new File(targetLocation).getCanonicalPath();
            // Read before any bytes are consumed and used as the total: with 1000 available,
            // entries totalling 250 compressed bytes report 25. If 0 is available, the float
            // division gives Infinity, the cast gives Integer.MAX_VALUE, and progress is capped at
            // 100.
            long zipFileSize = stream.available();
            ZipEntry zipEntry;

            long accum = 0;
            updateProgress(stream, listener, 0);
            while ((zipEntry = zin.getNextEntry()) != null) {
                Log.v(TAG, "Unzipping " + zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    // Folder entries are created relative to the target, using the same
                    // concatenation as files.
                    dirChecker(targetLocation, zipEntry.getName());
                } else {
                    File outFile = new File(targetLocation + zipEntry.getName());
                    // skip files that were already extracted
                    if (!outFile.exists()) {
                        String canonicalPath = outFile.getCanonicalPath();
                        // An escaping entry throws here; the outer catch turns this into a false
                        // result, and entries extracted before it stay on disk.
                        if (!canonicalPath.startsWith(cpTargetLocation)) {
                            throw new SecurityException(
                                    "Bad Zip File");
                        }

                        try (FileOutputStream fout = new FileOutputStream(targetLocation + zipEntry.getName())) {

                            int count;
                            while ((count = zin.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                            }

                            zin.closeEntry();
                            fout.close();
                        }
                    }

                }
                // reading compressed bytes are always less
                // need to find by how much
                accum += zipEntry.getCompressedSize();
                updateProgress(stream, listener, (int) ((float) accum * 100.0 / zipFileSize));
            }
            updateProgress(stream, listener, 100);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "unzip", e);
        }
        return false;
    }

    /**
     * A failed mkdirs is only logged; a later write into that folder then fails and makes unzip
     * return false.
     */
    private static void dirChecker(String location, String dir) {
        File f = new File(location + dir);

        if (!f.isDirectory()) {
            boolean success = f.mkdirs();
            if (!success) {
                Log.w(TAG, "Failed to create folder " + f.getName());
            }
        }
    }

}
