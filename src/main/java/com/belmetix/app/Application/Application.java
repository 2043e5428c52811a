/*
 * Application subclass that stores itself as a static instance in onCreate and starts Tune with
 * the advertiser id and conversion key. It also registers Tune's activity lifecycle callbacks when
 * the API level allows. clearApplicationData finds the "app_webview" folder in the directory above
 * the cache directory and hands it to deleteDir for pruning.
 */
package com.belmetix.app.Application;

import android.os.Build;

import com.tune.Tune;
import com.tune.ma.application.TuneActivityLifecycleCallbacks;

import java.io.File;

/*This class sets up Tune service.*/

public class Application extends android.app.Application{

    private static String TUNE_ADVERTISER_ID = "YOUR_TUNE_ADVERTISER_ID";
    private static String TUNE_CONVERSION_KEY = "YOUR_TUNE_CONVERSION_KEY";

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    // Deletes the webview cache files, keeping the index files.
    public static void deleteDir(File dir) {
        // Only two fixed layouts are visited: dir/Application Cache/Cache and dir/Cache. Only the
        // direct entries of those folders are deleted. For entries "index" and "data_1" under
        // dir/Cache, only "data_1" is removed. File.delete fails on a non-empty directory, so such
        // subdirectories stay.
        if (dir != null && dir.isDirectory()) {

            String[] children = dir.list();

            for (int i = 0; i < children.length; i++) {
                if(children[i].equals("Application Cache")) {
                    File childDir = new File(dir, children[i]);
                    String[] grandchildren = childDir.list();
                    for(int j=0; j < grandchildren.length; j++){
                        if(grandchildren[j].equals("Cache")){
                            File grandchildDir = new File(childDir, grandchildren[j]);
                            String[] greatgrandchildren = grandchildDir.list();
                            for(int k=0; k < greatgrandchildren.length; k++){
                                File greatgrandchildDir = new File(grandchildDir, greatgrandchildren[k]);
                                if(! ((greatgrandchildDir.getName()).contains("index") || (greatgrandchildDir.getName()).contains("Index") ) )
                                    greatgrandchildDir.delete();
                            }
                        }
                    }
                }
                else if(children[i].equals("Cache")){
                    File childDir = new File(dir, children[i]);
                    String[] grandchildren = childDir.list();
                    for(int j=0; j < grandchildren.length; j++){
                        File grandchildDir = new File(childDir, grandchildren[j]);
                        if(! ((grandchildDir.getName()).contains("index") || (grandchildDir.getName()).contains("Index") ) )
                            grandchildDir.delete();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Tune.init(this, TUNE_ADVERTISER_ID, TUNE_CONVERSION_KEY);
        // registerActivityLifecycleCallbacks exists only from API 14 (ICE_CREAM_SANDWICH), hence
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(new TuneActivityLifecycleCallbacks());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void clearApplicationData() {
        File cache = getCacheDir();
        // The cache directory's parent is the app's data directory, which is where the
        // "app_webview" folder is looked for.
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (s.equals("app_webview")) {
                    deleteDir(new File(appDir, s));
                }
            }
        }
    }

}
