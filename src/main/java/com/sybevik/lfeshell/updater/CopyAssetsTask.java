package com.sybevik.lfeshell.updater;

import android.util.Log;

import com.sybevik.lfeshell.AppEnv;
import com.sybevik.lfeshell.UpdateListener;
import com.sybevik.lfeshell.Version;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CopyAssetsTask implements Runnable {

    private UpdateListener listener;
    private Version zipVer;
    private AppEnv env;

    public CopyAssetsTask(AppEnv env, UpdateListener listener) {
        this.env = env;
        this.listener = listener;
        // Parsed once from the bundled version reported by the env, and compared with the local
        // and remote kidver.
        this.zipVer = new Version(env.getZippedKiduiVersion());
    }

    private void unzipAssets(String zipName, String subdir) {
        String path = env.getFilesDir().toString();
        String finalPath = path + "/" + subdir + "/";
        String zipOutputPath = path + "/tmp/";
        String unpackedPath = path + "/tmp/" + subdir + "/";
        deleteRecursive(unpackedPath);
        Log.d("LFEINFO", "Unzipping " + zipName + " from resources");
        // The installed folder is replaced only by a zip that was extracted whole.
        if (unzipFile(zipName, zipOutputPath)) {
            deleteRecursive(finalPath);
            moveDir(unpackedPath, finalPath);
        }

    }

    /**
     * The whole tmp folder is cleared first because Decompress skips entries whose output file
     * already exists.
     */
    private boolean unzipFile(String filename, String path) {
        // clear out any files in tmp before unzipping
        deleteRecursive(new File(path));
        return Decompress.unzipFromAssets(this.env, filename, path, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                Integer progress = (Integer) event.getNewValue();
                publishProgress(progress);
            }
        });
    }

    /**
     * Unpacks straight into the installed folder; since Decompress skips existing files, only
     * files not yet present are added.
     */
    private void unzipAssetsNondestructive(String zipName, String subdir) {
        String path = env.getFilesDir().toString() + "/" + subdir + "/";
        Log.d("LFEINFO", "Unzipping " + zipName + " from resources");
        unzipFileNondestructive(zipName, path);
    }

    private void unzipFileNondestructive(String filename, String path) {
        Decompress.unzipFromAssets(this.env, filename, path, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                Integer progress = (Integer) event.getNewValue();
                publishProgress(progress);
            }
        });
    }

    /**
     * True when the local deploy JSON or its kidver is missing or unreadable, or when the bundled
     * version compares above the local one.
     */
    private boolean isZipNewerThanLocal() {
        Version localKidVer = getKidver(env.getLocalDeployJson());
        return localKidVer == null || zipVer.compareTo(localKidVer) == 1;
    }

    /**
     * True for any missing path, file or folder; run checks content.json files with it.
     */
    private boolean ifDirNotExists(final String dirPath) {
        return !new File(dirPath).exists();
    }

    /**
     * True when no remote kidver is readable or the bundled version is not below the remote one.
     */
    private boolean isZipNewerOrEqualToWeb() {
        Version remoteKidVer = getKidver(env.getRemoteDeployJson());
        return remoteKidVer == null || zipVer.compareTo(remoteKidVer) > -1;
    }

    private void publishProgress(Integer progress) {
        listener.onProgress(progress);
    }

    /**
     * Null for a missing deploy JSON, a missing "kidver" field, or a value Version rejects with
     * IllegalArgumentException.
     */
    private static Version getKidver(JSONObject deployJson) {
        if (deployJson != null) {
            try {
                return new Version(deployJson.getString("kidver"));
            } catch (JSONException e) {
                Log.d("LFEINFO", "Unable to find kidver");
            } catch (IllegalArgumentException e) {
                Log.d("LFEINFO", "Unable to parse kidver");
            }
        }
        return null;
    }

    /**
     * Removes any existing target first, so the renamed folder replaces it rather than merging
     * with it.
     */
    private static void moveDir(String from, String to) {
        File src = new File(from);
        File dest = new File(to);
        deleteRecursive(dest);
        src.renameTo(dest);
    }

    /**
     * Deletes children before their parent because File.delete only removes empty folders; a path
     * that does not exist is a no-op.
     */
    private static void deleteRecursive(File path) {
        if (path.isDirectory()) for (File child : path.listFiles()) deleteRecursive(child);
        path.delete();
    }

    private static void deleteRecursive(String path) {
        deleteRecursive(new File(path));
    }

    /**
     * The path is appended to the files folder by concatenation, so it must start with a
     * separator.
     */
    private void copyAsset(String name, String path) {


        try {
            InputStream in = env.openAsset(name);

            String pathDir = env.getFilesDir().toString();

            FileOutputStream fos = new FileOutputStream(pathDir + path);

            byte[] data = new byte[8192];
            int count;
            while ((count = in.read(data)) > 0) {
                fos.write(data, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        listener.setStepLabel("Initializing Files");
        if (this.isZipNewerThanLocal()) {
            unzipAssets("www.zip", "www");
        }

        // we need a starter content package in case there's no content install
        if (ifDirNotExists(env.getFilesDir().toString() + "/dj/content.json")) {
            unzipAssets("dj.zip", "dj");
        }

        // E.g. menu name "menu" and version "3" check filesDir/www/menu.3; menu.zip is unpacked
        // into www, where the menu is served and updated.
        if (ifDirNotExists(env.getFilesDir().toString() + String.format("/www/%s.%s", env.getMenuPackageName(), env.getMenuPackageVersion()))) {
            unzipAssetsNondestructive("menu.zip", "www");
        }
        listener.onPostExecute("assets", null);
    }
}
