/*
 * Runs a foreground service that logs GPS fixes into the GPSLogDB table through SQLiteActivity, at
 * an interval chosen from a saved spinner index. onStartCommand posts the notification channel and
 * foreground notification on API 26 and later, then calls GPSLog. GPSLog removes any earlier
 * callback before it registers a new one on the main looper. The callback keeps only accurate
 * fixes that have moved far enough from the last stored point. The last stored coordinates and the
 * lazily opened database live in fields shared across start commands, and onDestroy clears the
 * static flag, removes updates and closes the helper.
 */
package com.ralbeto.trekkingtrail;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

public class GPSLoggerService extends Service {

    /**
     * Static flag that is set true after each start command and false in onDestroy, so other
     * classes can read it to tell whether the logger is running.
     */
    public static boolean isAppInForeground = false;
    private double currentLatitude;
    private double currentLongitude;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    private SQLiteActivity helper = null;
    private SQLiteDatabase db = null;
    /**
     * Update period in milliseconds, which also scales the minimum distance threshold in the
     * callback; the default matches spinner index 3.
     */
    int interval = 10000;
    
    /**
     * The last stored point starts at latitude 0, longitude 0, so the first accepted fix is
     * measured from there.
     */
    private double lastLatitude = 0;
    /**
     * Output array for Location.distanceBetween, reused across callbacks; only results[0], the
     * distance in metres, is read.
     */
    float results[] = new float[3];
    private double lastLongitude = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {

        // Context 取得
        Context applicationContext = getApplicationContext();

        // 通知チャンネル名としてアプリ名を取得
        String notificationContentTitle = getResources().getString(R.string.app_name);
        // アプリ画面を表示するインテントを作成
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // 新しいタスクとしてアクティビティを起動
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // NotificationManagerの取得
        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // Before Android O no channel or foreground notification is created, yet GPSLog still
            // runs below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //通知をタップしたとき、描画する画面の指定をする。(タップすると自アプリを起動させる)
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationChannel notificationChannel = new NotificationChannel("default", notificationContentTitle, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Silent Notification");
                // 通知音・ライト・バイブレーションの設定
                notificationChannel.setSound(null, null); // 通知音を消さないと毎回通知音が出てしまう
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                // Chanelの登録
                notificationManager.createNotificationChannel(notificationChannel);
                // Notificationの生成
                // notificationIDを設定
                // ForegroundでのServiceの開始
                Notification notification = new Notification.Builder(applicationContext, "default")
                        .setContentTitle("GPSロガー動作中")
                        .setSmallIcon(R.drawable.trekkingtrail)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .build();
                // The notification id is fixed at 1, so a repeated start replaces the same
                // notification rather than adding another.
                startForeground(1, notification);
            }
        }
        // The flag is set even when GPSLog returns early for lack of permission.
        GPSLog();
        isAppInForeground = true;

        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    public void GPSLog() {

        // スピナーの状態保持
        SharedPreferences SpinnerState = getSharedPreferences("spinnerState", MODE_PRIVATE);
        // Falls back to index 3 (10 seconds) when nothing is saved; an index outside 0 to 7 leaves
        // interval at its current value.
        int spinnerItem = SpinnerState.getInt("INTERVAL", 3);

        // スピナーアイテム判別
        if(spinnerItem == 0){
            interval = 1000; // 1秒
        }else if(spinnerItem == 1){
            interval = 3000; // 3秒
        }else if(spinnerItem == 2){
            interval = 5000; // 5秒
        }else if(spinnerItem == 3){
            interval = 10000; // 10秒
        }else if(spinnerItem == 4){
            interval = 30000; // 30秒
        }else if(spinnerItem == 5){
            interval = 60000; // 1分
        }else if(spinnerItem == 6){
            interval = 180000; // 3分
        }else if(spinnerItem == 7){
            interval = 300000; // 5分
        }

        LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder(interval);
        locationRequestBuilder.setPriority(Priority.PRIORITY_HIGH_ACCURACY);

        // A repeated start command replaces the running request instead of adding a second one.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        // 位置情報取得時のコールバック
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult){
                for (Location location : locationResult.getLocations()) {
                    // 位置精度が50メートル未満かつ取得できているか
                    if(location.getAccuracy() < 50.0 && location.getAccuracy() > 0){
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();
                        // 前回記録した位置との距離を計算
                        Location.distanceBetween(lastLatitude, lastLongitude, currentLatitude, currentLongitude, results);
                        // 前回記録した位置からの移動距離がしきい値以下なら記録しない
                        if(results[0] > interval*0.1/1000){

                            // GPSログ
                            if(helper == null){
                                // The helper and database open on the first insert and stay in
                                // fields for later fixes.
                                helper = new SQLiteActivity(getApplicationContext());
                            }
                            if(db == null){
                                db = helper.getWritableDatabase();
                            }
                            ContentValues values = new ContentValues();
                            values.put("GPSLogLati", currentLatitude);
                            values.put("GPSLogLong", currentLongitude);
                            values.put("GPSLogAlti", location.getAltitude());
                            db.insert("GPSLogDB",null,values);

                            // The last point advances whether or not the insert succeeded.
                            lastLatitude = currentLatitude;
                            lastLongitude = currentLongitude;
                        }
                    }
                }
            }
        };
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest
                .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission no updates are requested, and the service keeps
            // running with the new callback unregistered.
            return;
        }
        // Results arrive on the main looper, so the callback's fields are only touched on the main
        // thread.
        fusedLocationClient.requestLocationUpdates(locationRequestBuilder.build(), locationCallback, Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // fusedLocationClient is assigned in GPSLog before the permission check, so it is set once
        // any start command has run.
        isAppInForeground = false;
        // 各サービスの停止
        fusedLocationClient.removeLocationUpdates(locationCallback);
        if (helper != null) {
            helper.close();
        }

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only through start
        // commands.
        return null;
    }
}
