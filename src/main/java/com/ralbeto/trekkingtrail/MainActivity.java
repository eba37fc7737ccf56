/*
 * Runs the app's main screen: it walks the user through the fine and then the background location
 * permission, then shows an osmdroid map with the current position, the logged track read from the
 * GPSLogDB table, and the track length. Every granted permission result goes to
 * checkForegroundGPS, which calls startLocationActivity to set up the map, the button label and
 * the location callback. Updates actually begin in onResume once requestingLocationUpdates is
 * true, and they stop in onPause. The helper and db fields are opened lazily by whichever method
 * first needs them and are reset to null when the log is deleted. Buttons start or stop the
 * logging service, delete the log or export it as CSV, and a spinner saves the sampling interval
 * in preferences.
 */
package com.ralbeto.trekkingtrail;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class MainActivity extends AppCompatActivity {
    /**
     * One request code serves every permission request in this class, so
     * onRequestPermissionsResult cannot tell them apart and reacts to each in the same way.
     */
    private final int REQUEST_PERMISSION = 1000;
    /**
     * Created at the end of startLocationActivity, so it stays null until the permission chain has
     * finished.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Kept as a builder; startLocationUpdates builds a fresh request from it on every resume.
     */
    private LocationRequest.Builder locationRequest;
    private LocationCallback locationCallback;
    /**
     * Becomes true only in startLocationActivity and gates both onResume and onPause, so neither
     * touches fusedLocationClient before it exists.
     */
    private boolean requestingLocationUpdates;
    /**
     * True until the first location fix; it controls the initial zoom, the centring and the
     * fade-out of the loading screen.
     */
    private boolean firstAccess;
    /**
     * The delete path closes the helper and sets both fields back to null, so the next use reopens
     * the database through the null checks.
     */
    private SQLiteActivity helper; //データベース操作準備
    private SQLiteDatabase db;  //同上
    /**
     * Starts at 1 so that the first selection callback, such as the one raised by the initial
     * setSelection in onCreate, is absorbed without a toast while the logger runs; see
     * onItemSelected for the counting.
     */
    private int spinnerCount;   //スピナー操作回数
    /**
     * Completion callback for the media scan that follows a CSV export; it only logs the scanned
     * path and the resulting content URI.
     */
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener  = (path, uri) -> {
        Log.d("MediaScannerConnection", "Scanned " + path + ":");
        Log.d("MediaScannerConnection", "-> uri=" + uri);
    };

    /**
     * Initial state: no updates requested, first access pending, database not yet opened.
     */
    public MainActivity() {
        requestingLocationUpdates = false;
        firstAccess = true;
        helper = null;
        db = null;
        spinnerCount = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //OpenStreetMap用コンフィグ
        Context ctx = getApplicationContext();
        // osmdroid reads its settings from the default shared preferences; loading them before
        // setContentView lets the MapView use them when it is inflated.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Configuration.getInstance().load(ctx, sharedPreferences);

        // Set before setContentView so the inflated layout picks up the theme.
        setTheme(R.style.Theme_TrekkingTrail); //アプリのテーマを設定する

        setContentView(R.layout.activity_main);
        //読み込みが終わるまでタッチ操作を無効にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        //ローディング画面の色をアプリに合わせる
        LinearLayout waitingScreen = findViewById(R.id.waitingScreen);
        waitingScreen.setBackgroundColor(getResources().getColor(R.color.appTheme));
        ProgressBar progressBar = findViewById(R.id.loadingBar);
        // Tints the spinning progress drawable white so it stays visible against the
        // theme-coloured waiting screen.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        Button GPSBtn = findViewById(R.id.GPSLoggerBtn);
        GPSBtn.setOnClickListener(new GPSLoggerBtnClickListener());

        Button csvBtn = findViewById(R.id.csvBtn);
        csvBtn.setOnClickListener(new csvBtnClickListener());

        //GPSLoggerService用スピナー
        Spinner spinner = findViewById(R.id.spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                this, R.layout.custom_spinner, getResources().getStringArray(R.array.spinner_items)
        );
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new spinnerSelectListener());
        //スピナー初期値設定
        SharedPreferences spinnerPrefs = getSharedPreferences("spinnerState", MODE_PRIVATE);
        // Restores the last chosen interval index and defaults to position 3. The selection also
        // reaches spinnerSelectListener, which writes the same value back unless the logger is
        // running.
        spinner.setSelection(spinnerPrefs.getInt("INTERVAL", 3));

        TextView caption = findViewById(R.id.mapCaption);
        // Credit lines for the map tiles, the map data and the CSV editor; each credited phrase is
        // turned into a link below.
        caption.setText("Map tiles by Stamen Design\n" +
                        "Data by OpenStreetMap\n" +
                        "CSV editor: DrawTrail");
        // linkify StamenDesign
        Pattern pattern = Pattern.compile("Stamen Design");
        String stamenDesignLink = "https://stamen.com";
        // The transform filter ignores the matched text and returns the fixed address, so the
        // phrase links to that address rather than to its own text.
        Linkify.TransformFilter mapTiles = (matchResult, url) -> stamenDesignLink;
        Linkify.addLinks(caption, pattern, stamenDesignLink, null, mapTiles);
        // linkify OpenStreetMap
        pattern = Pattern.compile("OpenStreetMap");
        String openStreetMapLink = "https://www.openstreetmap.org/copyright";
        Linkify.TransformFilter mapData = (matchResult, url) -> openStreetMapLink;
        Linkify.addLinks(caption, pattern, openStreetMapLink, null, mapData);
        // linkify DrawTrail
        pattern = Pattern.compile("DrawTrail");
        String DrawTrailLink = "https://drawtrail.net";
        Linkify.TransformFilter csvEditor = (matchResult, url) -> DrawTrailLink;
        Linkify.addLinks(caption, pattern, DrawTrailLink, null, csvEditor);

        //APIレベル23以降の処理
        if (Build.VERSION.SDK_INT >= 23) {
            // First step of the permission chain. After fine location is granted,
            // checkForegroundGPS asks for background location, and only then does
            // startLocationActivity run.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkForegroundGPS();
            } else {
                // If the user has refused once, a dialog explains the need before asking again.
                // Cancel only shows a toast, so the loading screen stays up with touch disabled.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("アプリを継続するためには正確な位置情報の取得が必要です。")
                            .setPositiveButton("OK", (dialog, id) -> ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSION)
                            )
                            .setNegativeButton("Cancel", (dialog, id) -> Toast.makeText(
                                    MainActivity.this, "正確な位置情報が許可されないとアプリを実行できません。",
                                    Toast.LENGTH_LONG).show()
                            );
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_PERMISSION);
                }
            }
        } else {    //APIレベル23未満の処理
            // Below API 23, permissions are granted at install time, so the chain goes straight
            // on.
            checkForegroundGPS();
        }
    }

    //権限リクエストの結果を処理する
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fine location, background location and storage write all use this same request code, so
        // any grant here, including the storage one from the CSV button, leads to
        // checkForegroundGPS. An interrupted request delivers empty arrays and is ignored.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0) {
            Log.d("debug", permissions[0]);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkForegroundGPS();
            } else {
                Toast.makeText(MainActivity.this, "権限が許可されないとアプリを実行できません。", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Second step of the permission chain, reached from onCreate or from any granted request.
     */
    private void checkForegroundGPS() {
        //バックグラウンドでの位置情報取得が可能かをチェックする
        if (Build.VERSION.SDK_INT >= 29) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                startLocationActivity();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("GPSロガーを使用するためにはバックグラウンドでの位置情報の取得が必要です。位置情報の権限を常に許可する必要があります。")
                            .setPositiveButton("OK", (dialog, id) -> ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    REQUEST_PERMISSION)
                            )
                            .setNegativeButton("Cancel", (dialog, id) -> Toast.makeText(MainActivity.this,
                                    "位置情報の権限が常に許可されないと、アプリを実行できません。", Toast.LENGTH_LONG).show()
                            );
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            REQUEST_PERMISSION);
                }
            }
        } else {
            startLocationActivity();
        }
    }

    /**
     * This can run more than once, for example each time a permission grant comes back. Each step
     * therefore either rebuilds its object or is guarded by firstAccess.
     */
    private void startLocationActivity() {

        if (helper == null) {
            helper = new SQLiteActivity(getApplicationContext());
        }
        if (db == null) {
            db = helper.getReadableDatabase();
        }
        // Only the row count matters here: any logged point switches the button to the clear-log
        // label.
        Cursor cursor = db.query("GPSLogDB", new String[] {"GPSLogLati", "GPSLogLong", "GPSLogAlti"}, null, null, null, null, null);
        // moveToFirst on an empty cursor just returns false; only getCount is read.
        cursor.moveToFirst();

        //GPSロガー起動ボタンの状態をリソースと起動状態で比較して決定する
        Resources res = getResources();
        Button GPSBtn = findViewById(R.id.GPSLoggerBtn);
        if (cursor.getCount() != 0) {
            GPSBtn.setText(res.getString(R.string.clearGPSLog));
        }
        cursor.close();

        // Checked after the row count so that a running logger overrides it and the button offers
        // stop instead of clear.
        if (GPSLoggerService.isAppInForeground) {
            GPSBtn.setText(res.getString(R.string.stopGPSLogger));
        }

        //OpenStreetMap初期設定テンプレ
        MapView mapView = findViewById(R.id.mapView);
        // Tile source with zoom levels 0 to 9, 256-pixel tiles and .jpg files fetched from the
        // given base URL.
        XYTileSource tileSource = new
                XYTileSource("StamenTerrain",
                0, 9, 256, ".jpg",
                new String[]{"https://tileserver.example/wp-content/map-tiles/"});
        mapView.setTileSource(tileSource);
        IMapController mapController = mapView.getController();
        // マップを水平方向に繰り返し表示有効化する
        mapView.setHorizontalMapRepetitionEnabled(true);
        // マップを縦方向に繰り返し表示無効化する
        mapView.setVerticalMapRepetitionEnabled(false);
        // 縦方向のスクロールとズームの範囲制限を設定する
        mapView.setScrollableAreaLimitLatitude(
                MapView.getTileSystem().getMaxLatitude(),
                MapView.getTileSystem().getMinLatitude(),
                0);
        //初期ズーム値の設定
        mapView.setMinZoomLevel(3.0);
        // Zoom is set only before the first fix, so a later run of this method keeps the user's
        // current zoom.
        if (firstAccess) {
            mapController.setZoom(9.0);
        }

        mapView.setMultiTouchControls(true);

        // Updates themselves start in onResume, which runs after onCreate and again after a
        // permission dialog closes; this flag lets both it and onPause act.
        requestingLocationUpdates = true;
        // 位置情報の取得リクエストを設定する
        locationRequest = new LocationRequest.Builder(1000); //1000msの間隔で位置情報を更新する
        // Requests the most precise fixes available, at the 1000 ms interval set above.
        locationRequest.setPriority(Priority.PRIORITY_HIGH_ACCURACY);

        // 位置情報を更新した際の処理
        locationCallback = new LocationCallback() {
            // Redraws the whole overlay set for each fix in the batch. Clearing first keeps
            // markers and track lines from piling up; then the track, the position marker and the
            // scale bar are added back in that order.
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // 位置情報が更新された時に呼ばれる
                for (Location location : locationResult.getLocations()) {
                    // 以前のマーカーやオーバーレイを削除する
                    mapView.getOverlays().clear();
                    mapView.invalidate();

                    // Reloads the full track from the database on every fix, so rows added since
                    // the previous fix are drawn too.
                    loadMarkers();

                    //現在地をマークする
                    GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                    Marker marker = new Marker(mapView);
                    marker.setPosition(geoPoint);
                    marker.setTitle("現在地");
                    mapView.getOverlays().add(marker);
                    // スケールバーを表示
                    ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(mapView);
                    mapView.getOverlays().add(mScaleBarOverlay);

                    //初回起動時に地図の中心に現在地マーカーを設置する
                    if (firstAccess) {
                        // Only the first fix centres the map; later fixes move just the marker and
                        // leave the view where the user put it.
                        mapController.setCenter(geoPoint);
                        //ローディング画面から地図画面に移動するアニメーション
                        @SuppressLint("ResourceType") int initialColor = getResources().getColor(R.color.appTheme);
                        @SuppressLint("ResourceType") int finalColor = Color.parseColor("#00000000");
                        // Fades the waiting screen from the theme colour to fully transparent over
                        // 500 ms, so the map underneath appears gradually.
                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),initialColor, finalColor);
                        colorAnimation.setDuration(500);

                        //アニメーションの更新メソッド(ローディング画面に適用)
                        colorAnimation.addUpdateListener(animator -> findViewById(R.id.waitingScreen)
                                .setBackgroundColor((int) animator.getAnimatedValue()));
                        colorAnimation.start();

                        //アニメーション用リソースを消す
                        findViewById(R.id.AppTitle).setVisibility(View.INVISIBLE);
                        findViewById(R.id.loadingBar).setVisibility(View.INVISIBLE);
                        findViewById(R.id.waitingText).setVisibility(View.INVISIBLE);
                        //タッチ操作を有効に戻す
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // Cleared last so that one fix runs this block exactly once.
                        firstAccess = false;
                    }
                }
            }
        };
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    //位置情報更新開始処理
    private void startLocationUpdates() {
        // requestLocationUpdates needs fine location; if that permission has been revoked while
        // the screen was paused, nothing is requested.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The main looper delivers the callback on the UI thread, which the map and view changes
        // inside it require.
        fusedLocationClient.requestLocationUpdates(locationRequest.build(), locationCallback, Looper.getMainLooper());
    }

    /**
     * Builds one polyline from every logged row in table order, adds it to the map and shows its
     * length. It runs once per location fix, after the overlays have been cleared.
     */
    private void loadMarkers() {
        if (helper == null) {
            helper = new SQLiteActivity(getApplicationContext());
        }
        if (db == null) {
            db = helper.getReadableDatabase();
        }
        Cursor cursor = db.query("GPSLogDB", new String[] {"GPSLogLati", "GPSLogLong", "GPSLogAlti"}, null, null, null, null, null);
        cursor.moveToFirst();

        MapView mapView = findViewById(R.id.mapView);
        //Polyline初期設定テンプレ
        Polyline polyline = new Polyline(mapView);
        // Loops by the row count rather than by moveToNext's result, so on an empty table the body
        // never runs and the polyline stays empty. Columns 0 and 1 are latitude and longitude;
        // altitude is not used for drawing.
        for (int i = 0; i < cursor.getCount(); i++) {
            polyline.addPoint(new GeoPoint(cursor.getDouble(0), cursor.getDouble(1)));
            cursor.moveToNext();
        }
        cursor.close();
        polyline.setTitle("GPSログ");
        mapView.getOverlays().add(polyline);

        //移動距離表示
        String distanceDisplay = String.valueOf(Math.round(polyline.getDistance())/1000.0);
        TextView distance = findViewById(R.id.distanceDisplay);
        distance.setText("移動距離: "+distanceDisplay+" km");
    }

    // CSV形式のファイルを保存する
    private void exportCSVData() {
        // Asks for a file name, then writes the whole log to the public Downloads folder under
        // that name plus .csv.
        EditText editText = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("CSVファイル名を入力してください。")
                .setView(editText)
                .setPositiveButton("OK", (dialog, which) -> {
                    // An empty name is rejected with a toast, and the dialog closes without
                    // writing.
                    if (editText.getText().toString().equals("")) {
                        Toast.makeText(MainActivity.this, "ファイル名を入力してください。", Toast.LENGTH_LONG).show();
                    } else {
                        String saveKey = editText.getText().toString()+".csv";
                        File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File saveWaypointFile = new File(saveDir, saveKey);
                        // An existing file with that name stops the export, so nothing is
                        // overwritten.
                        if (saveWaypointFile.exists()) {
                            Toast.makeText(MainActivity.this, "既に存在するファイル名です。", Toast.LENGTH_LONG).show();
                        } else {
                            //GPSログの読み込み準備
                            StringBuilder waypointStringBuilder = new StringBuilder();
                            if (helper == null) {
                                helper = new SQLiteActivity(getApplicationContext());
                            }
                            if (db == null) {
                                db = helper.getReadableDatabase();
                            }
                            Cursor cursor = db.query("GPSLogDB", new String[] {"GPSLogLati", "GPSLogLong", "GPSLogAlti"}, null, null, null, null, null);
                            cursor.moveToFirst();

                            // Writes one line per row as latitude,longitude,altitude with no
                            // header; a row of 35.1, 139.2 and 50.0 becomes 35.1,139.2,50.0.
                            for (int i = 0; i < cursor.getCount(); i++) {
                                waypointStringBuilder.append(cursor.getDouble(0));
                                waypointStringBuilder.append(",");
                                waypointStringBuilder.append(cursor.getDouble(1));
                                waypointStringBuilder.append(",");
                                waypointStringBuilder.append(cursor.getDouble(2));
                                waypointStringBuilder.append("\n");
                                cursor.moveToNext();
                            }
                            cursor.close();

                            // The resources close in reverse order when the block ends; the text
                            // is encoded as Shift_JIS.
                            try (FileOutputStream wpOutputStream = new FileOutputStream(saveWaypointFile, true);
                                 OutputStreamWriter wpWriter = new OutputStreamWriter(wpOutputStream, Charset.forName("Shift_JIS"));
                                 BufferedWriter bWpWriter = new BufferedWriter(wpWriter)) {
                                bWpWriter.write(waypointStringBuilder.toString());
                                bWpWriter.flush();
                                // Scanning registers the new file with the media store as
                                // text/csv, so other apps can see it.
                                String[] paths = {saveDir.toString()+"/"+saveKey};
                                String[] mimeTypes = {"text/csv"};
                                MediaScannerConnection.scanFile(getApplicationContext(),paths,mimeTypes,mScanCompletedListener);
                                Toast.makeText(MainActivity.this, saveKey+"を"+saveDir+"に保存しました", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, "CSVファイルの保存に失敗しました。", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    //何もしない
                })
                .show();
    }

    //復帰時に位置情報の更新を再開する
    @Override
    protected void onResume() {
        super.onResume();
        if (requestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set together with fusedLocationClient, so it stays false while startup is stopped at a
        // permission step; updates requested before the first fix are removed too.
        if (requestingLocationUpdates) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    //GPSLoggerService起動時のスピナー操作を無効化する
    public class spinnerSelectListener implements AdapterView.OnItemSelectedListener{

        /**
         * While the logger runs, every selection is undone by resetting the spinner to the saved
         * index. Otherwise the chosen index is saved under INTERVAL.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            SharedPreferences spinnerPrefs = getSharedPreferences("spinnerState", MODE_PRIVATE);
            if (GPSLoggerService.isAppInForeground) {
                // Trace starting from spinnerCount 0 after the first callback. A user pick finds
                // 0, shows the toast, goes to 2, resets the spinner and drops to 1. The callback
                // raised by that reset finds 1, skips the toast and drops back to 0, ready for the
                // next pick.
                if (spinnerCount == 0) {
                    Toast.makeText(MainActivity.this, "GPSロガー動作中はサンプリング間隔を変更できません。", Toast.LENGTH_LONG).show();
                    spinnerCount += 2;
                }
                int spinnerPos = spinnerPrefs.getInt("INTERVAL", 2);
                Spinner spinner = findViewById(R.id.spinner);
                spinner.setSelection(spinnerPos);
                spinnerCount--;
            } else {
                SharedPreferences.Editor intervalEditor = spinnerPrefs.edit();
                intervalEditor.putInt("INTERVAL", position);
                intervalEditor.apply();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            //無選択時処理未定義
        }
    }

    //CSV出力ボタンのクリックイベント
    public class csvBtnClickListener implements View.OnClickListener {

        /**
         * Export needs at least one logged row. On API 23 and up it also needs the storage write
         * permission, which is requested if it is missing.
         */
        @Override
        public void onClick(View view) {
            //GPSログの有無を確認する
            if (helper == null) {
                helper = new SQLiteActivity(getApplicationContext());
            }
            if (db == null) {
                db = helper.getReadableDatabase();
            }
            Cursor cursor = db.query("GPSLogDB", new String[] {"GPSLogLati", "GPSLogLong", "GPSLogAlti"}, null, null, null, null, null);
            cursor.moveToFirst();

            if (cursor.getCount() != 0) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        exportCSVData();
                    } else {
                        // The export does not resume after this request; once the permission is
                        // granted, pressing the button again runs it.
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                    }
                } else {    //APIレベル23未満の処理
                    exportCSVData();
                }
            } else {
                Toast.makeText(MainActivity.this, "GPSログがありません。", Toast.LENGTH_LONG).show();
            }

            cursor.close();
        }
    }

    //GPSロガー開始clickイベント
    public class GPSLoggerBtnClickListener implements View.OnClickListener {

        /**
         * Chooses one of three dialogs: stop when the logger runs, start when no rows are logged,
         * or delete the log otherwise. The row count is read before the dialog opens and is used
         * after OK.
         */
        @Override
        public void onClick(View view) {
            Button GPSBtn = findViewById(R.id.GPSLoggerBtn);
            if (helper == null) {
                helper = new SQLiteActivity(getApplicationContext());
            }
            if (db == null) {
                db = helper.getReadableDatabase();
            }
            Cursor cursor = db.query("GPSLogDB", new String[] {"GPSLogLati", "GPSLogLong", "GPSLogAlti"}, null, null, null, null, null);
            cursor.moveToFirst();
            int count = cursor.getCount();
            cursor.close();

            if (GPSLoggerService.isAppInForeground) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("GPSロガーを停止します")
                        .setPositiveButton("OK", (dialog, id) -> {
                            Resources res = getResources();
                            String GPSLoggerBtnState = res.getString(R.string.clearGPSLog);

                            // After stopping, the label falls back to start only if the log was
                            // empty when the button was pressed; otherwise it offers to clear the
                            // log.
                            if (count == 0) {
                                GPSLoggerBtnState = res.getString(R.string.startGPSLogger);
                            }
                            GPSBtn.setText(GPSLoggerBtnState);
                            Intent intent = new Intent(MainActivity.this.getApplication(), GPSLoggerService.class);
                            stopService(intent);
                        })
                        .setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (count == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("GPSロガーを開始します。\n\nバッテリー設定でバックグラウンドでの実行を許可していないと、途中で停止する恐れがあります。")
                        .setPositiveButton("OK", (dialog, id) -> {
                            //GPSロガー起動時の処理
                            //GPSボタンのステートを変更
                            GPSBtn.setText(getResources().getString(R.string.stopGPSLogger));

                            //GPSロガー起動処理
                            Intent intent = new Intent(MainActivity.this.getApplication(),GPSLoggerService.class);
                            // startForegroundService exists from API 26; older levels use
                            // startService.
                            if (Build.VERSION.SDK_INT >= 26) {
                                startForegroundService(intent);
                            } else {
                                startService(intent);
                            }
                        })
                        .setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("GPSログを削除します。")
                        .setPositiveButton("OK", (dialog, id) -> {
                            //GPSログ削除時の処理
                            helper.close();
                            // The helper is non-null here because this onClick opened it above. It
                            // is closed before its file is deleted, and both fields are set to
                            // null so the next query reopens the database through the null checks.
                            SQLiteDatabase.deleteDatabase(getDatabasePath("GPSLogDB.db"));
                            helper = null;
                            db = null;

                            MapView mapView = findViewById(R.id.mapView);
                            // Clearing the overlays removes the drawn track right away; the next
                            // location fix redraws the marker and the scale bar.
                            mapView.getOverlays().clear();
                            mapView.invalidate();
                            //GPSボタンのステートを変更
                            GPSBtn.setText(getResources().getString(R.string.startGPSLogger));
                        })
                        .setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
}
