/*
 * Runs as an Accessory SDK agent that shows the phone's launchable apps to a connected peer and
 * launches apps when the peer asks. onCreate initializes the SDK, registers a package-change
 * receiver and turns Bluetooth on if needed. When a peer connection succeeds, onGearConnected
 * snapshots the installed apps into apps, sends one compact synchronize list, then one app-added
 * message per app that carries a Base64 PNG icon. Bytes that arrive on the socket go to
 * parseGearMessage, which may launch an app and reply with a launching-state message. Every
 * outgoing message passes through sendMessageToGear, which needs the static connected flag set and
 * a socket stored in mConnectionsMap under mConnectionId.
 */
package com.zalrizo.appsgocompanion;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import java.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GearAccessoryProviderService extends SAAgent {
    public static final String TAG = "GearAccProviderService";
    public static final int SERVICE_CONNECTION_RESULT_OK = 0;
    public static final int GEARACCESSORY_CHANNEL_ID = 1351;
    /**
     * Static, so all instances share it. The connection callbacks set it, and sendMessageToGear,
     * synchroPackagesList and sendPackageFullData check it before sending anything.
     */
    public static boolean isConnectedToGear = false;
    public Boolean isAuthentication = false;
    /**
     * Set in onCreate and again in onAuthenticationResponse; parseGearMessage uses it for the
     * overlay permission check.
     */
    public Context mContext = null;
    /**
     * Key of the most recently connected socket. It is the only key sendMessageToGear reads and
     * the one onServiceConnectionLost removes.
     */
    public int mConnectionId;
    /**
     * Filled by getPackages, which onGearConnected calls before either JSON list builder iterates
     * it.
     */
    protected ArrayList<PInfo> apps;
    // variable for binder given to clients (activities)
    private final IBinder mBinder = new LocalBinder();
    /**
     * Maps connection ids to the sockets the SDK created; onServiceConnectionResponse adds entries
     * and onServiceConnectionLost removes them.
     */
    HashMap<Integer, GearAccessoryProviderConnection> mConnectionsMap = new HashMap<Integer, GearAccessoryProviderConnection>();
    // current state of bluetooth before accessory provider activating. needed to recover state at unprovide;
    // true until onCreate reads it, so a service that never turned bluetooth on leaves it alone
    private boolean bluetoothWasEnabled = true;
    /**
     * Set only after registerReceiver returns, so onDestroy unregisters only a receiver that was
     * really registered; unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * Turns each package broadcast into one message for the peer. A removal sends only the package
     * name; an add or replace looks the package up and sends its details with the icon.
     */
    BroadcastReceiver packageChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.i(TAG, "[PACKAGE-CHANGED] Package installed/removed/replaced");
            String action = intent.getAction();
            L.d(TAG, "[PACKAGE-CHANGED] changed packages action" + action);
            Uri data = intent.getData();
            // For a package broadcast the data URI looks like "package:com.example.app", so the
            // scheme-specific part is the bare package name "com.example.app".
            String changedPackageName = data.getSchemeSpecificPart();
            L.d(TAG, "[PACKAGE-CHANGED] changed package " + changedPackageName);


            if( changedPackageName!= null){
                String method = null;
                PackageInfo pack  = null;

                if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
                    // app is removed
                    method = Const.REQUEST_METHOD_APPREMOVED;
                } else if(action.equals(Intent.ACTION_PACKAGE_ADDED)  || action.equals(Intent.ACTION_PACKAGE_REPLACED)){
                    // app added or updated
                    method = Const.REQUEST_METHOD_APPADDED;
                    try {
                        // If the lookup fails, pack stays null, getAppDetails returns null, and
                        // createJSONApp leaves out the app section, so the message carries only
                        // the method.
                        pack = context.getPackageManager().getPackageInfo(changedPackageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                L.d(TAG, "[PACKAGE-CHANGED] method " + method + ", package " + pack);

                JSONObject jsonData = null;
                // The filter in onCreate registers only the three actions handled above, so method
                // has been set by one of the branches.
                if(method.equals(Const.REQUEST_METHOD_APPADDED)){
                    PInfo item = getAppDetails( pack );
                    jsonData = createJSONApp(item, method, true);
                }
                else {
                    jsonData = createJSONApp(changedPackageName, method, true);
                }

                // Dropped without error when no peer is connected.
                sendMessageToGear(jsonData);
            }

        }
    };


    public GearAccessoryProviderService() {
        // Passing the socket class lets the SDK create a GearAccessoryProviderConnection for each
        // accepted connection.
        super(TAG, GearAccessoryProviderConnection.class);
    }
    
    @Override
    public void onCreate() {
        // If initialize throws SsdkUnsupportedException, the receiver and Bluetooth steps are
        // skipped but the service keeps running. Any other exception stops it. Neither path reads
        // Bluetooth state, so bluetoothWasEnabled stays true and onDestroy leaves Bluetooth alone.
        super.onCreate();
        L.i(TAG, "onCreate of smart view AppsGO Provider Service");
        mContext = getApplicationContext();
        SA accessory = new SA();
        try {
            accessory.initialize(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            registerReceiver(packageChanged, filter);
            receiverRegistered = true;

            // Records the state before any change so that onDestroy turns Bluetooth off again only
            // when this service turned it on.
            bluetoothWasEnabled = Utils.isBluetoothEnabled();
            if(!bluetoothWasEnabled){
                Utils.enableBluetooth();
            }

        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            L.e(TAG, "Cannot initialize Accessory package - SsdkUnsupportedException: message " + e.getMessage());
        } catch (Exception e1) {
            L.e(TAG, "Cannot initialize Accessory package.");
            e1.printStackTrace();
            /**
             * Your application can not use Samsung Accessory SDK. Your application should work smoothly
             * and self notify.
             */
            stopSelf();
        }





        // with OREO API needed creating notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A foreground notification needs a channel that already exists, so the channel is
            // created first; creating it again with the same id on a later start does not add a
            // second one.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("appsgo_channel_654", "AppsGO", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);

            // The builder and setChannelId name the same channel id created just above; a
            // different id would point the notification at a channel that does not exist.
            Notification notification =
                    new Notification.Builder(getBaseContext(), "appsgo_channel_654")
                            .setContentTitle(TAG)
                            .setContentText("")
                            .setChannelId("appsgo_channel_654") // We specify the channel we just created
                            .build();

            // A Service must notify that we are running in the foreground:
            startForeground(1, notification);
        }

    }

    @Override
    public void onDestroy() {
        // Undoes onCreate: the receiver, the Bluetooth change and the foreground state.
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(packageChanged);
        }


        if(!bluetoothWasEnabled){
            Utils.disableBluetooth();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Remove the notification when it's not needed anymore
            stopForeground(true);
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        L.e(TAG, "onServiceConnectionRequested : peerAgent appName " + peerAgent.getAppName() + ", device name " + peerAgent.getPeerId());
        // Accepts any requesting peer directly; the certificate comparison in
        // onAuthenticationResponse is a separate path.
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        // 1548: certificate authentication, 1547: no authentication
        if (authToken.getAuthenticationType() == 1548) {
            mContext = getApplicationContext();
            byte[] key = getApplicationCertificate(mContext);
            if (authToken.getKey() != null) {
                boolean same = true;
                if (authToken.getKey().length != key.length) {
                    same = false;
                } else {
                    // The loop keeps going after a mismatch, which does not change the outcome.
                    // For example, {1,2,3} against {1,2,4} differs at position 2, so same becomes
                    // false.
                    for (int pos = 0; pos < authToken.getKey().length; pos++) {
                        if (authToken.getKey()[pos] != key[pos]) {
                            same = false;
                        }

                    }
                }
                if (same == true) {
                    acceptServiceConnectionRequest(peerAgent);
                    L.e(TAG,"Auth-certification matched");
                } else {
                    L.e(TAG,"Auth-certification not matched");
                }
            }
        } else if (authToken.getAuthenticationType() == 1547) {
            L.e(TAG,"onAuthenticationResponse : CERT_TYPE(NONE)");
        }
    }


    /**
     * Reads the first signature of this app's package, parses it as an X.509 certificate and
     * returns the certificate's encoded public key. It returns null when context, package info or
     * signatures are null, or when the lookup or certificate parsing throws. Signers after the
     * first are ignored.
     */
    private static byte[] getApplicationCertificate(Context context) {
        byte[] rv = null;

        if(context == null) {
            L.e(TAG,"getApplicationCertificate ERROR, context input null");
            return null;
        }

        String packageName = context.getPackageName();
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo == null) {
                    L.e(TAG,"PackageInfo was null!");
                    return null;
                }
                Signature[] signatures = packageInfo.signatures;
                if (signatures == null) {
                    L.e(TAG,"Signature obtained was null!");
                } else {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream in = new ByteArrayInputStream(signatures[0].toByteArray());
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
                    rv = cert.getPublicKey().getEncoded();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }

        return rv;
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // Requests a connection to each peer found; the outcome arrives later in
        // onServiceConnectionResponse.
        L.d(TAG, "onFindPeerAgentResponse  result =" + result);
        // 0: peer agent found, 1793: no device connected, 1794: no matching service
        if (result == 0) {
            for (SAPeerAgent peerAgent : peerAgents) {
                Log.d(TAG, "onFindPeerAgentResponse  PEER_AGENT_FOUND - deviceName " + peerAgent.getPeerId() + ", appName " + peerAgent.getAppName() + ", productId " + peerAgent.getAppName());
                requestServiceConnection(peerAgent);
            }
        } else if (result == 1793) {
            L.i(TAG, "Peer Agents are not found, no accessory device connected.");
        } else if (result == 1794) {
            L.i(TAG, "No matching service on connected accessory.");
        }

    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        // 0: connection success, 1029: connection already exists
        if (result == SERVICE_CONNECTION_RESULT_OK) {
            if (socket != null) {
                GearAccessoryProviderConnection connectionHandler = (GearAccessoryProviderConnection) socket;

                // The id is the low 8 bits of the clock, so it lies between 0 and 255. For
                // example, 1000 ms gives 1000 & 255 = 232. Only the newest id is kept, so later
                // sends go to the latest socket.
                mConnectionId = (int) (System.currentTimeMillis() & 0xFF);
                L.d(TAG,"onServiceConnection connectionID = " + mConnectionId);
                mConnectionsMap.put(mConnectionId, connectionHandler);
                L.e(TAG,"Connection Success");
                Dialogs.showInfoToast(getBaseContext(), "AppsGO connected to GEAR smartwach");

                // The flag must be set before onGearConnected runs, because synchroPackagesList,
                // sendPackageFullData and sendMessageToGear all return early while it is false.
                setConnectionStatus(true);
                onGearConnected();
            } else {
                L.e(TAG,"SASocket object is null");
            }

        } else if (result == 1029) {
            // Marks the service as connected without storing a socket, so sends work only if an
            // earlier socket is still mapped under mConnectionId.
            L.e(TAG,"onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
            setConnectionStatus(true);
        } else {
            // Any other result clears the flag, which silences all outgoing messages.
            L.e(TAG,"onServiceConnectionResponse result error =" + result);
            Toast.makeText(getBaseContext(), "Connection for AppsGO closed", Toast.LENGTH_SHORT).show();

            setConnectionStatus(false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives clients in the same process the LocalBinder, through which they reach this service
        // instance.
        return mBinder;
    }

    void setConnectionStatus(boolean status){
        isConnectedToGear  = status;
    }

    boolean isConnectedToGearDevice(){
        return isConnectedToGear;
    }

    /**
     * Expects JSON with a "method" field and acts only on methods containing "launchAppMethod",
     * reading "packageName" and "appName". Invalid JSON returns with no reply. Other methods, or
     * missing fields, fall through to a reply with launched false.
     */
    void parseGearMessage(String data){
        String appPackage = null;
        String appName = null;
        boolean isApplaunched = false;

        JSONObject jObject = null;
        try {
            jObject = new JSONObject(data);
        } catch (JSONException e) {
            L.e(TAG,"Cannot encode received string into JSON object: error " + e.getMessage());
            return;
        }

        try {
            String method = jObject.getString("method");

            // try to launch app: everithing ok - return with state, else return state with error status
            if(method.contains("launchAppMethod")){
                appPackage = jObject.getString("packageName");
                appName =  jObject.getString("appName");
                L.d(TAG,">>>> launch packageName " + appPackage + ", appName " + appName);

                // use package info to launch app
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    Log.i(TAG, "Has permission granted SYSTEM_ALERT_WINDOW: " + hasPermissions(mContext, Manifest.permission.SYSTEM_ALERT_WINDOW) +", " + Settings.canDrawOverlays(mContext));
                }

                // Above API 23, when overlay permission is missing, it shows a toast and returns
                // without sending any reply.
                if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
                    Dialogs.showInfoToast(getBaseContext(), "Can't launch " + appName + ". Open Settings/Apps/" +  getResources().getString(R.string.app_name) + " and add permission 'Display Over Other Apps'");
                    return;
                }

                if (launchIntent != null) {
                    L.i(TAG, "launching app: " + appName);
                    try {
                        // The flag becomes true only when startActivity returns without throwing.
                        startActivity(launchIntent);
                        isApplaunched = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        L.e(TAG, "Exception messaage at launching app name: " + appName + " = " + e.getMessage());
                        Dialogs.showInfoToast(getBaseContext(), "Can't launch " + appName + ". Exception: " + e.getLocalizedMessage());
                    }
                }
            }


        }  catch (JSONException e) {
            e.printStackTrace();
        }


        // Builds a reply such as {"method": REQUEST_METHOD_LAUNCHING_STATE, "app": {"launched":
        // false, "appName": "Clock"}}. When appName is null, JSONObject.put removes the key, so
        // the reply has no appName.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", Const.REQUEST_METHOD_LAUNCHING_STATE);
            JSONObject appValue = new JSONObject();
            appValue.put("launched", isApplaunched);
            appValue.put("appName", appName);

            jsonData.put("app", appValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToGear(jsonData);

    }

    /**
     * Returns true below API 23, when context or permissions is null, or when every listed
     * permission is granted. It returns false at the first permission that is denied.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Serializes the object and sends its bytes on channel GEARACCESSORY_CHANNEL_ID. It drops the
     * message silently when the flag is false or no socket is mapped under mConnectionId. An
     * IOException is only printed.
     */
    void sendMessageToGear(JSONObject jsonData){
        if(!isConnectedToGearDevice())
            return;


        String message = jsonData.toString();
        L.d(TAG,"sending data to gear: " + message);


        final GearAccessoryProviderConnection connectionHandler = mConnectionsMap.get(mConnectionId);

        if (connectionHandler == null) {
            L.e(TAG, "Error, can not get GearAccessoryProviderConnection handler - probably disconnected");
            return;
        }

        // sending data in background thread
        Thread sendingThread =  new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connectionHandler.send(GEARACCESSORY_CHANNEL_ID, message.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        sendingThread.start();

    }


    // gear connected
    void onGearConnected(){

        // The order matters: getPackages fills apps, which the two following calls iterate.
        getPackages(); // sets in apps
        synchroPackagesList();
        sendPackageFullData();
    }



    //For data sending and data receive
    public class GearAccessoryProviderConnection extends SASocket {
        public GearAccessoryProviderConnection() {
            super(GearAccessoryProviderConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            //The connection is not alive.
            L.e(TAG, "Connection is not alive ERROR: " + errorString + "  " + error);
            // 2049: device unreachable, re-initialize the accessory package
            if (error == 2049) {
                // Error 2049 triggers a fresh SDK initialization against the enclosing service;
                // other errors are only logged.
                SA accessory = new SA();
                try {
                    accessory.initialize(GearAccessoryProviderService.this);
                } catch (SsdkUnsupportedException e) {
                    // try to handle SsdkUnsupportedException
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReceive(final int channelId, final byte[] data) {
            // receiving messages from gear: e.g. launch apps, delate app
            final String strData = new String(data);
            L.i(TAG, "[onReceive]" + strData);

            parseGearMessage(strData);
        }

        @Override
        protected void onServiceConnectionLost(int errorCode) {
            L.e(TAG,"onServiceConectionLost  for peer = " + mConnectionId + "error code =" + errorCode);
            // Removes the entry under the current mConnectionId, which is the newest connection's
            // id.
            mConnectionsMap.remove(mConnectionId);

            // Only codes 512, 513 and 521 clear the connected flag. With any other code the flag
            // stays set, but sends stop at the null-handler check because the map entry is gone.
            switch (errorCode) {
                case 512:
                case 513:
                    L.e(TAG,"onServiceConectionLost CONNECTION_LOST_PEER_DISCONNECTED");
                    setConnectionStatus(false);
                    break;
                case 521:
                    L.e(TAG,"onServiceConectionLost CONNECTION_LOST_DEVICE_DETACHED");
                    setConnectionStatus(false);
                    break;
            }

        }
    }


    /**
     * Plain holder filled by getAppDetails. The icon fields stay null when the drawable cannot be
     * converted, and versionName may be null if the package declares none.
     */
    class PInfo {
        private String appname = "";
        private String pname = "";
        private String versionName = "";
        private int versionCode = 0;
        private Drawable icon; // image icon from PackageInfo
        private Bitmap bitmapIcon; // converted drawable icon into bitmap

        private byte[] iconByteArray; // image icon from bitmapIcon
        private String iconData; //icon converted into string




        private void prettyPrint() {
            // Concatenating iconByteArray logs the array's identity string, not its bytes.
            L.w(TAG,appname + ", " + pname + ", " +  versionName + ", " + versionCode + ", iconBytes(PNG) " + iconByteArray);
        }
    }



    //Binder is what is used to connect Client(Activity) and Service.
    //LocalBinder in turn holds a reference to the actual Service.
    public class LocalBinder extends Binder {
        public GearAccessoryProviderService getService() {
            // Return this instance of LocalService so clients can call public methods
            return GearAccessoryProviderService.this;
        }
    }


    /**
     * Builds one light object per app with name, package, version and the fixed 50 by 50 size, but
     * no image data, for the single synchronize message. A null versionName is sent as "000".
     */
    List<JSONObject> getPackagesAsJSONListToSynchro(String method) {
        List<JSONObject> retList = new ArrayList<JSONObject>();

        for (PInfo app : apps) {
            // appValue cotains name of json field, value: {"app":{"value": "app-name", "value2":, ...}

            JSONObject appValue = new JSONObject();
            try {
                appValue.put("packageName", app.pname);
                appValue.put("appName", app.appname);
                String version = "000";
                if (app.versionName != null) {
                    version = app.versionName;
                }

                appValue.put("version", version);


                // dont send icon !
                appValue.put("imgWidth", 50);
                appValue.put("imgHeight", 50);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            retList.add(appValue);
        }


        return retList;
    }

    /**
     * Builds one full object per app through createJSONApp, each repeating the given method.
     */
    List<JSONObject> getPackagesAsJSONList(boolean withIcons, String method) {
        List<JSONObject> retList = new ArrayList<JSONObject>();

        for (PInfo app : apps) {
            retList.add(createJSONApp(app, method, withIcons ));
        }

        return retList;
    }


    // create JSONObject have values: method=$METHOD, app=app:{} (all PInfo oject variables: pkg name, icon, versoin...
    JSONObject createJSONApp(PInfo app, String method, boolean withIcon ){
        JSONObject jsonData = new JSONObject();

        try {

            jsonData.put("method", method);

            // create app section
            if(app!= null){
                JSONObject appValue = new JSONObject();
                appValue.put("packageName", app.pname);
                appValue.put("appName", app.appname);
                String version = "000";
                if(app.versionName != null){
                    version = app.versionName;
                }


                appValue.put("version", version);

                // 50 matches the size getAppDetails scales every icon to.
                appValue.put("imgWidth", 50);
                appValue.put("imgHeight", 50);

                if(withIcon){
                    appValue.put("imageData", app.iconData);
                }
                else {
                    appValue.put("imageData", "");
                }


                jsonData.put("app", appValue);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  jsonData;
    }

    // create JSONObject have values: method=$METHOD, app=app:{} (packageName)
    JSONObject createJSONApp(String pkgName, String method, boolean withIcon ){
        JSONObject jsonData = new JSONObject();

        try {

            jsonData.put("method", method);

            // create app section
            JSONObject appValue = new JSONObject();
            appValue.put("packageName", pkgName);

            jsonData.put("app", appValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  jsonData;
    }


    /**
     * Replaces the field apps with a fresh snapshot and returns that same list.
     */
    ArrayList<PInfo> getPackages() {
        L.d(TAG, ">> GET-ALL-INSTALLED-PACKAGES");
        ArrayList<PInfo> apps = getInstalledApps(false);
        final int max = apps.size();
        for (int i = 0; i < max; i++) {
            apps.get(i).prettyPrint();
        }

        this.apps = apps;
        return apps;
    }

    /**
     * Keeps only packages that have a launch intent and sorts them by label. Sorting after each
     * add gives the same final order as one sort at the end. String.compareTo is case-sensitive,
     * so "Zoom" sorts before "camera".
     */
    private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);

            // app is without the Launch Intent, dont add it (import! for Contacts, etc. )
            Intent intent = getPackageManager().getLaunchIntentForPackage(p.packageName);
            if (intent != null) {
                PInfo newInfo = getAppDetails(p);
                res.add(newInfo);

                Collections.sort(res, new Comparator<PInfo>() {
                    @Override
                    public int compare(PInfo app1, PInfo app2) {
                        return app1.appname.compareTo(app2.appname);
                    }
                });
            }
        }
        return res;
    }

    /**
     * Returns null for null input. Otherwise it converts the icon to a Bitmap, scales it to 50 by
     * 50, compresses it to PNG and stores it as Base64. Any failure on the icon path returns the
     * PInfo with its text fields set and no icon data.
     */
    PInfo getAppDetails(PackageInfo packageInfo) {
        if(packageInfo == null)
            return null;

        PInfo newInfo = new PInfo();
        newInfo.appname =  packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
        newInfo.pname = packageInfo.packageName;
        newInfo.versionName = packageInfo.versionName;
        newInfo.versionCode = packageInfo.versionCode;
        newInfo.icon = packageInfo.applicationInfo.loadIcon(getPackageManager());

        if(newInfo.icon == null){
            return newInfo;
        }

        Bitmap fullSizeIcon = null;
        if(newInfo.icon instanceof BitmapDrawable){
            try {
                fullSizeIcon = ((BitmapDrawable)newInfo.icon).getBitmap();
            }
            catch(ClassCastException e){
                return newInfo;
            }
        }
        else {
            try {
                // Drawables that are not bitmaps are drawn onto an ARGB_8888 canvas at their
                // intrinsic size. A drawable without an intrinsic size reports -1, createBitmap
                // then throws, and the catch returns without an icon.
                Bitmap bitmap = Bitmap.createBitmap(newInfo.icon.getIntrinsicWidth(), newInfo.icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                newInfo.icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                newInfo.icon.draw(canvas);
                fullSizeIcon = bitmap;
            } catch (Exception e) {
                return newInfo;
            }

        }

        // Res: fullSizeIcon should now contain the icon as Bitmap;
        newInfo.bitmapIcon = Bitmap.createScaledBitmap(fullSizeIcon, 50, 50, false);


        // creating blob from icon
        if (newInfo.bitmapIcon != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 80 has no effect on the output.
            newInfo.bitmapIcon.compress(Bitmap.CompressFormat.PNG, 80, baos);

            newInfo.iconByteArray = baos.toByteArray();

            if (newInfo.iconByteArray != null) {
                // NO_WRAP keeps the Base64 text on a single line, so it sits as one JSON string
                // value.
                newInfo.iconData = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            }

            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return newInfo;
    }

    /**
     * Sends every app in a single message shaped {"method": ..., "data": [app, app, ...]}, without
     * icons, so the peer gets the full list at once.
     */
    void synchroPackagesList(){
        L.d(TAG,"[synchroPackagesList]");
        if(!isConnectedToGearDevice()){
            L.d(TAG,"[synchroPackagesList] can nott send: not connected to GEAR");
            return;
        }

        List<JSONObject > packagesJSON = getPackagesAsJSONListToSynchro(Const.REQUEST_METHOD_SYNCHRONIZE_PACKAGES);

        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("method", Const.REQUEST_METHOD_SYNCHRONIZE_PACKAGES);
            JSONArray jArray = new JSONArray();
            for(JSONObject o : packagesJSON){
                jArray.put(o);
            }

            jsonData.put("data", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToGear(jsonData);

    }

    /**
     * Sends one app-added message per app, icon included, pausing 50 ms after each. That pause
     * blocks the caller: 40 apps take about 2 seconds of sleeping.
     */
    void sendPackageFullData(){
        L.d(TAG,"[sendPackageFullData]");
        if(!isConnectedToGearDevice()){
            L.d(TAG,"[sendPackageFullData] can nott send: not connected to GEAR");
            return;
        }

        List<JSONObject > packagesJSON = getPackagesAsJSONList(true, Const.REQUEST_METHOD_APPADDED);

        for(JSONObject o : packagesJSON){
            sendMessageToGear(o);
            try { Thread.sleep(50); } catch (InterruptedException e1)
            {e1.printStackTrace();}
        }


    }


}
