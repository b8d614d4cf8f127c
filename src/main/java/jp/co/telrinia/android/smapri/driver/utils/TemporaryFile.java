/*
 * Manages a "tmp" directory under the app's internal files directory. It creates the directory on
 * demand, makes uniquely named temporary files in it through File.createTempFile, and clears the
 * files left there. prepareTemporaryDirectory deletes only regular files, so subdirectories and
 * their contents stay.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class TemporaryFile {

    private static final String TEMPORARY_DIRECTORY_NAME = "tmp";

    public static void prepareTemporaryDirectory(Context context) {

        File dir = getTemporaryDirectory(context);
        File[] files = dir.listFiles();
        for (File file : files) {

            if (!file.isFile())
                continue;

            file.delete();
        }
    }
    
    public static File create(Context context, String prefix, String suffix) throws IOException {
         return File.createTempFile(prefix, suffix, getTemporaryDirectory(context));
    }
    
    private static File getTemporaryDirectory(Context context) {

        File filesDir = context.getFilesDir();
        File tmpDir = new File(filesDir.getPath(), TEMPORARY_DIRECTORY_NAME);

        if (!tmpDir.isDirectory()) {
            // The result of mkdirs is not checked here; a failure surfaces later, when files are
            // listed or created in the directory.
            tmpDir.mkdirs();
        }

        return tmpDir;
    }

}
