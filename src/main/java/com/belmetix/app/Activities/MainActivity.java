/*
 * Hosts a full-screen web app in a WebView and links it to native features: billing, camera, media
 * players, sharing and login, and JavaScript sent in by broadcast. On first boot, and on a changed
 * version code, it resets state and copies the bundled www assets to external storage as the
 * "current" release. Lifecycle callbacks record start and stop times in shared preferences. After
 * each stop, a background handler checks those times an hour later and swaps a downloaded
 * "new_release" folder into "current" if the app has stayed stopped. Results, permissions and
 * saved state are routed to the Facebook callback, billing or camera helpers, and camera results
 * and native events go back to the page as JavaScript.
 */
package com.belmetix.app.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belmetix.app.Application.Application;
import com.belmetix.app.Application.ExternalServices;
import com.belmetix.app.Interfaces.EFMusicPlayer;
import com.belmetix.app.Interfaces.EFURLSchemeInterface;
import com.belmetix.app.Interfaces.EfAssets;
import com.belmetix.app.Interfaces.EfVideoPlayer;
import com.belmetix.app.Interfaces.EfWebView;
import com.belmetix.app.Interfaces.FacebookInvite;
import com.belmetix.app.Interfaces.FacebookLogin;
import com.belmetix.app.Interfaces.FacebookShare;
import com.belmetix.app.Interfaces.MHRate;
import com.belmetix.app.Interfaces.MHSoundPoolPlayer;
import com.belmetix.app.Interfaces.SplashScreen;
import com.belmetix.app.Manifest;
import com.belmetix.app.R;
import com.belmetix.app.Services.AssetsDownloaderService;
import com.belmetix.app.Services.FileManager;
import com.belmetix.app.Util.Camera.CameraHelper;
import com.belmetix.app.Util.Camera.CameraResultListener;
import com.belmetix.app.Util.Iab.IabHelper;
import com.belmetix.app.Vendor.AndroidBug5497Workaround;

import java.io.File;

public class MainActivity extends FragmentActivity implements CameraResultListener {
    /**
     * One hour in milliseconds (3,600,000). It is both the delay before the post-stop update check
     * and the idle time that check needs before it swaps releases.
     */
    static final long UPDATE_WAIT_OFFSET = 1000 * 3600;

    static final String PREF_LAST_START = "lastStart";
    static final String PREF_LAST_STOP = "lastStop";
    /**
     * Static, so one background looper serves every instance of this activity. It is recreated
     * only if it was never started or has died.
     */
    private static HandlerThread mThread;
    /* Member variables */
    private static final String TAG = "MH-MainActivity";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String TOKEN_PREF = "token";
    public static final int PORT = 16794;
    /**
     * On application first boot - replace old offline version.
     */
    private static final String KEY_FIRST_BOOT = "first_boot";
    private static final String KEY_FIRST_BOOT_WITH_COOKIES = "first_boot_cookies";
    /**
     * Shared across instances; true only between onResume and onPause.
     */
    public static boolean isVisible = false;
    public ShareDialog shareDialog;
    public MessageDialog messageDialog;
    public FacebookShare facebookShare;
    public FacebookInvite facebookInvite;
    public EfAssets assets;
    public SplashScreen splash;
    public EfVideoPlayer videoPlayer;
    public EFURLSchemeInterface efurlSchemeInterface;
    public EfWebView webView;
    public EFMusicPlayer musicPlayer;
    public MHSoundPoolPlayer soundPoolPlayer;
    public MHRate mhRate;
    public FacebookLogin facebook;
    public CallbackManager callbackManager;
    private SharedPreferences mSharedPreference;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private IabHelper mIabHelper;
    private CameraHelper mCameraHelper;
    private Handler mHandler;
    private boolean isReceiverRegistered;
    /**
     * Runs JavaScript from the extra string of a matching broadcast in the page. It is registered
     * with a permission in onCreate, so only senders holding that permission reach it, and it is
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver mReceiverVideo = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            switch ( action ) {
                case "com.belmetix.app.Services.action.JS":
                    String  javascriptResult = intent.getStringExtra("com.belmetix.app.Services.extra.JS");
                    Log.i("JS", javascriptResult);
                    webView.jsInterface.js(javascriptResult);
                    break;
            }
        }
    };
    /**
     * Reloads the WebView on the file manager's reload broadcast, for example after new asset
     * files are in place. Its registration mirrors the JS receiver.
     */
    private final BroadcastReceiver mWebViewReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            switch ( action ) {
                case "com.belmetix.app.Services.FileManager.action.RELOAD":
                    webView.reload();
                    break;
            }
        }
    };
    /**
     * Passed to the billing helper so its results can be run as JavaScript in the page.
     */
    private EfWebView.OnJsAction mOnJsActionListener = new EfWebView.OnJsAction() {
        @Override
        public void onJsAction(String action) {
            webView.jsInterface.js(action);
        }
    };
    /**
     * Runs on the background thread and decides, from the saved start and stop times, whether to
     * promote a downloaded release.
     */
    private static class Repeater extends Handler {
        private Context mContext;

        Repeater( Context context,  Looper looper ) {
            super(looper);

            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.e("TAG?", String.format("%d tick", UPDATE_WAIT_OFFSET));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            long start = prefs.getLong(PREF_LAST_START, -1L);
            long end = prefs.getLong(PREF_LAST_STOP, -1L);
            long diff = end - start;

            Log.i("AlarmMH", String.format("lastStart: %d; lastStop: %d; diff: %d", start, end, diff));
            // Swaps only if the last stop came after the last start, a stop was recorded, and at
            // least an hour has passed since it. For example, start 1,000 and stop 5,000 with the
            // time now 3,605,000 gives 3,600,000 ms idle, so the swap runs. If stopped for less
            // than an hour, nothing happens and nothing is rescheduled.
            if (start < end && end != -1 && System.currentTimeMillis() - end >= UPDATE_WAIT_OFFSET) {
                Log.i("AlarmMH", "updating");
                File new_release = new File(mContext.getExternalFilesDir(null).getAbsolutePath(), "new_release");
                if(new_release.exists()) {
                    File current_release = new File(mContext.getExternalFilesDir(null).getAbsolutePath(), "current");
                    FileManager.delete(current_release);
                    // The old "current" folder is deleted first, so the rename moves "new_release"
                    // into a free path.
                    new_release.renameTo(current_release);
                }
            }
            else {
                // A start newer than the last stop means the app came back to the foreground, so
                // the check is posted again.
                if (start > end) {
                    Log.i("AlarmMH", "looks like user opened the app");

                    // Works out to the offset plus the time since the stop. A stop 1,000 ms ago
                    // gives a delay of 3,601,000 ms.
                    long newTime = UPDATE_WAIT_OFFSET - (end - System.currentTimeMillis());

                    sendEmptyMessageDelayed(0, newTime);
                }
            }
        }
    }
    public CameraHelper getCameraHelper() {
        return mCameraHelper;
    }

    /* Activity API's */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        mSharedPreference = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        // A stored -1 means no version was saved yet, so the first run also counts as a version
        // change.
        int currentVersion = mSharedPreference.getInt("CURRENT_VERSION", -1);
        if ( currentVersion != getVersion() ) {
            if ( Application.getInstance() != null ) {
                // Clearing runs only when the application singleton exists. The new version code
                // is stored either way, so clearing happens at most once per version.
                Application.getInstance().clearApplicationData();
            }

            SharedPreferences.Editor editor = mSharedPreference.edit();
            editor.putInt("CURRENT_VERSION", getVersion() );
            editor.apply();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView( R.layout.activity_main );

        // The WebView must be looked up before initializeControllers and enableHTML5AppCache,
        // which both use it.
        webView = findViewById( R.id.webView );

        initializeControllers();

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                boolean sentToken = PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( SENT_TOKEN_TO_SERVER, false );
                Log.i( "SentToken", String.valueOf( sentToken ) );
            }
        };

        // The flag set here keeps the onResume call that follows from registering the same local
        // receiver twice.
        registerReceiver();

        registerReceiver( mReceiverVideo, new IntentFilter( "com.belmetix.app.Services.action.JS" ), Manifest.permission.BROADCAST, null );

        registerReceiver( mWebViewReloadReceiver, new IntentFilter( "com.belmetix.app.Services.FileManager.action.RELOAD" ), Manifest.permission.BROADCAST, null );

        AndroidBug5497Workaround.assistActivity(this);

        ExternalServices.initExternalServices( this );

        ExternalServices.onActivityCreated(this, savedInstanceState);

        enableHTML5AppCache();

        // Extracted assets must be in place before the update checks start and before the home URL
        // loads.
        handleAssetsUpdate();
        AssetsDownloaderService.startActionUpdateChecked(this, true);
        AssetsDownloaderService.startActionUpdatePeriodically(this);

        webView.init(this, getString(R.string.home_url));
    }

    private void handleAssetsUpdate() {
        // The flag defaults to true, so extraction runs on the first launch and is then turned
        // off.
        if ( mSharedPreference.getBoolean( KEY_FIRST_BOOT, true ) ) {
            extractAssetsVersion();
            mSharedPreference.edit().putBoolean( KEY_FIRST_BOOT, false ).apply();
        }
    }

    public IabHelper getIabHelper() {
        return mIabHelper;
    }

    private void enableHTML5AppCache() {

        /* Prepare App Cache */

        webView.getSettings().setDomStorageEnabled( true );

        //Set application specific cache directory
        webView.getSettings().setAppCachePath( "/data/data/" + getPackageName() + "/cache" );

        //This is less secure, but allows application files to be found in the file system
        webView.getSettings().setAllowFileAccess( true );

        //Enable AppCache
        webView.getSettings().setAppCacheEnabled( true );

        webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );

        /* End App Cache Config */
    }

    private void extractAssetsVersion() {
        Log.i("MH-MainActivity", "Extracting assets version...");

        // Both folders sit in the app's external files directory, which Repeater uses for
        // "current" and "new_release".
        File current = new File( getExternalFilesDir( null ).getAbsolutePath(), "current" );
        File offline = new File( getExternalFilesDir( null ).getAbsolutePath(), "offline" );

        // Each folder is deleted and recreated, so no files from an older release stay next to the
        // copied ones.
        if ( current.exists() ) {
            FileManager.delete( current );
        }

        current.mkdirs();

        if ( offline.exists() ) {
            FileManager.delete( offline );
        }

        offline.mkdirs();

        AssetManager am = getAssets();

        // The whole bundled www folder becomes the current release. build.json is copied into
        // "offline" under two names, once as the shipped build and once as the current build.
        FileManager.copyAssetFolder( am, "www", current );
        FileManager.copyAsset( am, "www/build.json", new File(offline, "build.json") );
        FileManager.copyAsset( am, "www/build.json", new File(offline, "current_build.json") );

        Log.i("MH-MainActivity", "Extracted assets version!");
    }

    /**
     * Creates every native bridge, each bound to this activity. Facebook SDK initialization runs
     * first, before the Facebook login, share and invite objects are built.
     */
    private void initializeControllers() {
        FacebookSdk.sdkInitialize( getApplicationContext() );
        callbackManager = CallbackManager.Factory.create();
        facebook = new FacebookLogin( this );
        shareDialog = new ShareDialog( this );
        messageDialog = new MessageDialog( this );
        facebookShare = new FacebookShare( this );
        facebookInvite = new FacebookInvite( this );
        assets = new EfAssets( this );
        splash = new SplashScreen( this );
        videoPlayer = new EfVideoPlayer( this );
        efurlSchemeInterface = new EFURLSchemeInterface( this );
        musicPlayer = new EFMusicPlayer( this );
        soundPoolPlayer = new MHSoundPoolPlayer( this );
        mhRate = new MHRate( this );
        mCameraHelper = new CameraHelper( this, this );

        // The billing helper also gets the JS listener, so it can report back to the page.
        mIabHelper = new IabHelper( this, mOnJsActionListener, getString( R.string.base64 ) );
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart can run before onCreate has set the preferences in some lifecycle paths, so the
        // reference is set again here if needed.
        if (mSharedPreference == null) {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        }

        // Repeater compares this time with the stop time saved in onStop.
        mSharedPreference.edit().putLong(PREF_LAST_START, System.currentTimeMillis()).apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        ExternalServices.stopExternalServices( this );

        mSharedPreference.edit().putLong(PREF_LAST_STOP, System.currentTimeMillis()).apply();
        // A thread that died cannot be restarted, so a new one is made. An existing Repeater keeps
        // the looper it was built with.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new HandlerThread(TAG);
            mThread.start();
        }
        if (mHandler == null) {
            mHandler = new Repeater(getApplicationContext(), mThread.getLooper());
        }
        // Removing pending messages first leaves exactly one scheduled check, an hour after the
        // latest stop.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, UPDATE_WAIT_OFFSET);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
        ExternalServices.onActivityResumed( this );
        isVisible = true;
        videoPlayer.onActivityResumed();
        musicPlayer.onActivityResumed();
        soundPoolPlayer.onActivityResumed();
        // Tells the page it resumed. The next script reloads the page if its Ef object is missing.
        webView.jsInterface.js( "if (window.Ef && Ef.vent) { Ef.vent.trigger('native:resume'); }" );
        webView.jsInterface.js( "if (!window.Ef) { location.reload(); }" );
        hideStatusBar();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // To maintain proper Facebook Integration
        if ( FacebookSdk.isFacebookRequestCode( requestCode ) ) {
            callbackManager.onActivityResult( requestCode, resultCode, data );
        }
        else if ( !mIabHelper.handleActivityResult( requestCode, resultCode, data ) && !mCameraHelper.onActivityResult( requestCode, resultCode, data ) ) {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered here and registered again in onResume, so token broadcasts are logged only
        // while the activity is in front.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( mRegistrationBroadcastReceiver );
        isReceiverRegistered = false;

        ExternalServices.onActivityPaused( this );
        isVisible = false;
        videoPlayer.onActivityPaused();
        musicPlayer.onActivityPaused();
        soundPoolPlayer.onActivityPaused();

        webView.jsInterface.js( "if (window.Ef && Ef.vent) { Ef.vent.trigger('native:pause'); }" );

        if ( mSharedPreference == null ) {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the two global registrations in onCreate. The local receiver is handled in
        // onPause.
        unregisterReceiver( mReceiverVideo );
        unregisterReceiver( mWebViewReloadReceiver );
        videoPlayer.onActivityDestroyed();
        ExternalServices.onActivityDestroyed( this );
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        ExternalServices.onActivitySaveInstanceState( this, outState );
        // Camera request state is merged into the bundle so a pending capture can resume after the
        // activity is recreated.
        outState.putAll( mCameraHelper.onSaveInstanceState() );
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the link that just arrived, then
        // passes it to the URL-scheme handler.
        setIntent(intent);
        efurlSchemeInterface.onNewIntent( intent );
    }

    @Override
    public void onBackPressed() {
        videoPlayer.hideVideo();
        // The page's navigateBack result decides the action. Only the string "undefined" sends the
        // app home, which does not finish the activity. Any other value, or null, leaves back
        // handling to the page.
        String result = webView.jsInterface.getJs( "Ef.navigateBack()" );
        if ( ( result != null ) && ( result.equals( "undefined" ) ) ) {
            sendAppToBackground();
        }
    }

    /* Custom methods */
    private void hideStatusBar() {
        // Fullscreen is applied again on each resume.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void sendAppToBackground() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails.
     */
    public int getVersion() {
        int v = 0;
        try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }

    /* ------------------------------------------------------------------------
     * Private Methods
     * ---------------------------------------------------------------------- */

    private void registerReceiver() {
        // Registering a receiver twice would deliver each broadcast twice, so registration is
        // guarded by the flag.
        if ( !isReceiverRegistered ) {
            LocalBroadcastManager.getInstance( this ).registerReceiver( mRegistrationBroadcastReceiver, new IntentFilter( REGISTRATION_COMPLETE ) );
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns true only when Play services report success. A fixable error shows the system dialog
     * under request code 9000, and any other error closes the activity. Both failure cases return
     * false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if ( resultCode != ConnectionResult.SUCCESS ) {
            if ( apiAvailability.isUserResolvableError(resultCode) ) {
                apiAvailability.getErrorDialog( this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST ).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
        // Gives the camera helper back the state it saved in onSaveInstanceState.
        mCameraHelper.onRestoreStateForActivityResult( savedInstanceState );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // All permission results go to the camera helper, which checks the request code itself.
        mCameraHelper.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

    @Override
    public void onCameraError(String error) {
        Log.e(TAG, error);
        // Camera errors and saved file paths are passed on to the page's JavaScript bridge.
        webView.jsInterface.onCameraError( error );
    }

    @Override
    public void onCameraSuccess(String filePath) {
        Log.i( TAG, String.format( "Saved pic to/as: %s", filePath ) );
        webView.jsInterface.onCameraSuccess( filePath );
    }
}
