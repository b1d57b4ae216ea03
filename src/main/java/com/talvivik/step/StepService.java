/*
 * Foreground service that keeps a per-day step total from the hardware step counter and shows it
 * in an ongoing notification. Counter events store the latest reading and call calcStep, which a
 * background thread also calls once a second. calcStep turns the counter's growth since the last
 * saved reading into steps and adds them to the SharedPreferences entry for today's date. It also
 * mirrors the total in the static map4Read and refreshes the notification. start launches the
 * service; onCreate puts it in the foreground, registers the sensors and starts the thread, and
 * onDestroy undoes all three, while getStepInfo lets other screens read map4Read as JSON.
 */
package com.talvivik.step;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.talvivik.TestActivity;
import com.talvivik.uniplugin.R;
import com.talvivik.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StepService extends Service {

    /**
     * On Android O and later the notification is posted to the channel with this ID, created in
     * startNotify.
     */
    private static final String CHANNEL_ID = "运动计步";
    private static final String CHANNEL_NAME = "显示此通知以确保您的每日计步准确";

    /**
     * Preference keys for the last saved counter reading and the wall-clock time it was saved;
     * calcStep measures against both on every run.
     */
    private static final String LAST_SENSOR_NUM = "LAST_SENSOR";
    private static final String LAST_SENSOR_TIME = "LAST_SENSOR_TIME";

    private static View floatingView;

    /**
     * Formats today's date as an eight-digit year-month-day string that serves as the preference
     * key for that day's total.
     */
    private static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    private static final SimpleDateFormat HHmmss = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

    /**
     * Static so getStepInfo can read it without a service instance; keys are "D" plus the date
     * key, values that day's total. Every access locks the map itself.
     */
    private static final Map<String, Long> map4Read = new HashMap<String, Long>();

    private long mStepDetector = 0;
    /**
     * Latest cumulative value reported by the step counter; it stays zero until the first counter
     * event, which keeps the polling thread idle.
     */
    private long mStepCounter = 0;

    private SensorManager mSensorManager;
    private WindowManager windowManager;

    private SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            log("onSensorChanged()");

            if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                log("onSensorChanged() 侦测:" + event.values[0]);
                if (event.values[0] == 1.0f) {
                    ++mStepDetector;
                }
            } else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                // The counter reports its running total as a float; the cast keeps the whole
                // count.
                mStepCounter = (long) event.values[0];
                log("onSensorChanged() 计步:" + mStepCounter);
                calcStep(mStepCounter);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            log("onAccuracyChanged() accuracy = " + accuracy);
        }
    };

    /**
     * Re-applies the last counter reading each second. A counter event that arrives under a second
     * after the previous run is dropped by calcStep's throttle, and this thread saves it on its
     * next pass. Repeat calls with an unchanged reading add zero but refresh the saved time.
     */
    private Thread thread = new Thread("STEP_THREAD") {
        @Override
        public void run() {
            while (true) {
                if (mStepCounter > 0) {
                    //可能漏掉
                    calcStep(mStepCounter);
                }
                try {
                    // The interrupt sent by onDestroy lands here during the sleep and ends the
                    // loop.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    //退出了
                    break;
                }
            }
        }
    };

    /**
     * Returns the stored long only when the key exists, otherwise the caller's default, so callers
     * can give a missing entry its own meaning instead of zero. Shares the service lock with
     * saveStepKey.
     */
    private Long readStepKey(String key, Long default4Read) {
        synchronized (StepService.this) {
            SharedPreferences spf = getSharedPreferences("MyStep", MODE_PRIVATE);
            if (spf.contains(key)) {
                return spf.getLong(key, 0);
            }
            return default4Read;
        }
    }

    private void saveStepKey(String key, long value) {
        synchronized (StepService.this) {
            SharedPreferences spf = getSharedPreferences("MyStep", MODE_PRIVATE);
            SharedPreferences.Editor ed = spf.edit();
            ed.putLong(key, value);
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so the next read sees the new value.
            ed.apply();
        }
    }

    /**
     * Epoch milliseconds of the last calcStep run that passed the throttle.
     */
    private long lastCalledTime = 0;

    /**
     * Adds the counter growth since the last save to today's total. With 5000 stored and value
     * 5120, 120 steps are added. Locked on the service, as the sensor callback and STEP_THREAD both
     * call it.
     */
    private synchronized void calcStep(long value) {

        long nowCalledTime = System.currentTimeMillis();

        // Allows at most one run per second. A call 500 ms after the last run returns without
        // saving anything.
        if (nowCalledTime < lastCalledTime + 1000) {
            //不频繁调用
            return;
        }

        lastCalledTime = nowCalledTime;

        // The default is the current reading, so with nothing saved the difference is zero and the
        // first run adds no steps.
        Long last4Read = readStepKey(LAST_SENSOR_NUM, value);

        // A default of 0 puts a missing save time before the cutoff below, which also yields zero
        // steps.
        Long lastTime4Read = readStepKey(LAST_SENSOR_TIME, 0L);

        // Saved before the day total is worked out, so the next run measures from this reading
        // even when this one contributes nothing.
        saveStepKey(LAST_SENSOR_NUM, value);

        saveStepKey(LAST_SENSOR_TIME, nowCalledTime);

        long step = value - last4Read;

        // A reading below the saved one means the counter started over, so the whole new value
        // counts. With 5000 saved and value 300, 300 steps are added.
        if (step < 0) {
            step = value;
        }

        // Cutoff is 18:00 on the previous day in local time; at 09:00 it is 18:00 of the day
        // before.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 18);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -1);

        long timeMillis = c.getTimeInMillis();

        // Growth measured from a save older than the cutoff covers an unknown span and is dropped;
        // the reading saved above becomes the new base. With the last save at 17:00 yesterday and
        // now 09:00, step is 0.
        if (lastTime4Read < timeMillis) {
            //上次记录早于昨天18点，不计入增量
            step = 0;
        }

        // The key follows the current date, so the first run after midnight reads a missing key as
        // 0 and starts a new day's total.
        String key = yyyyMMdd.format(new Date());

        Long day4Read = readStepKey(key, 0L) + step;
        saveStepKey(key, day4Read);

        synchronized (map4Read) {
            map4Read.put("D" + key, day4Read);
        }

        String formatDate = HHmmss.format(new Date());

        // Each run replaces notification 1 with the new total and the time of the update.
        startNotify("今日步数 " + day4Read + " 步 ", "显示此通知以确保您的每日计步准确 " + formatDate);
    }

    /**
     * The map stays empty until calcStep has run in this process. An empty map starts StepActivity
     * to get permission and launch the service, and this call still returns the empty map as JSON.
     */
    public static String getStepInfo(Activity act) {
        synchronized (map4Read) {
            if (map4Read.size()==0) {
                //如果没启动计步华器，启动之
                Intent intent = new Intent(act, StepActivity.class);
                act.startActivity(intent);
            }
            return JSONObject.toJSONString(map4Read);
        }
    }

    public static void start(Context con) {
        Intent i = new Intent(con, StepService.class);
        // On O and later the service is started in the foreground, and it must then call
        // startForeground; onCreate does so through startNotify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            con.startForegroundService(i);
        } else {
            con.startService(i);
        }
    }

    /**
     * Started-only service; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void log(String s) {
        Log.i("[计步服务]", s);
    }

    public void onCreate() {
        super.onCreate();

        Toast.makeText(this, "运动功能已启动", Toast.LENGTH_SHORT).show();

        // Puts the service in the foreground before the sensors are registered, meeting the
        // foreground-start requirement set by start.
        startNotify("正在记录步数", "显示此通知以确保您的每日计步准确");
        startListen();
        thread.start();
    }

    /**
     * Reverses onCreate: removes the notification, stops the sensors and interrupts the polling
     * thread.
     */
    public void onDestroy() {
        endNotify();
        endListen();
        thread.interrupt();
        super.onDestroy();
    }

    private void startNotify(String title, String text) {
        int icon = AppUtils.getIcon(this, R.mipmap.dcloud_gallery_edit_ok);

        //创建 通知管理器
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, TestActivity.class);
        notificationIntent.putExtra("Notifiction", true);


        //8.0之后必须创建NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no sound keeps the once-a-second updates silent. Creating a
            // channel whose ID already exists only updates it, so repeat calls are harmless.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            //禁止声音
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            // Before O there are no channels, so sound, vibration and lights are turned off on
            // each notification instead.
            builder = new Notification.Builder(this);
            builder
                    //禁止震动
                    .setVibrate(null)
                    //禁止声音
                    .setSound(null)
                    //禁止呼吸灯
                    .setLights(0, 0, 0);
        }



        // Tapping the notification opens StepActivity, which checks the permission again and
        // restarts the service.
        PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, StepActivity.class), 0);

        // Ongoing makes the notification one the user cannot swipe away while counting runs.
        Notification notification = builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pending)
                .build();

        // 开始前台服务
        startForeground(1, notification);
    }

    private void start1Pix() {
        if (floatingView==null) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            floatingView = inflater.inflate(R.layout.activity_step, null);

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point mDisplaySize = new Point();
            display.getSize(mDisplaySize);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            //system_alert_window为系统的全局悬浮窗
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            //设置视图常亮
            params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            //不获取焦点
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            //窗口外的触摸事件交给后面的窗口
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            //点亮屏幕并在锁屏上显示
            params.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

            //半透明
            params.format = PixelFormat.TRANSLUCENT;
            params.height = 10;
            params.width = 10;
            //定位左上角，例如从给定的X,Y开始画
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x = mDisplaySize.x * 8 / 10;
            params.y = mDisplaySize.y * 8 / 10;
            //加入窗口
            windowManager.addView(floatingView, params);

            Toast.makeText(this, "1像素OK", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels notification ID 1, the same ID startNotify passes to startForeground.
     */
    private void endNotify() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Registers the detector and the counter on one listener; onSensorChanged tells their events
     * apart by sensor type.
     */
    private void startListen() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        //计步检测器
        mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_NORMAL);
        //计步传感器
        mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Removes the listener from both sensors registered in startListen.
     */
    private void endListen() {
        mSensorManager.unregisterListener(mListener);
    }
}
