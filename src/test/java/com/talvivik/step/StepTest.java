/*
 * Exercises step counting from start to finish. StepActivity asks for activity-recognition
 * permission from Android 10 on, then starts StepService. The service listens to the step counter
 * and turns readings into growth over a baseline kept in the MyStep preferences, and
 * HQModule.getTodayStepCount reports today's total or opens StepActivity when nothing has been
 * counted. The service runs a background pass about once a second, so tests wait until that thread
 * sleeps before sending readings or destroying it. tearDown stops any started service and checks
 * that its thread ended and its listeners were removed.
 */
package com.talvivik.step;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.talvivik.module.HQModuleTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Step counting: the permission screen, the service's daily totals and notification, and the module's answer. */
@RunWith(RobolectricTestRunner.class)
public class StepTest {

    private static final String REFUSED = "获取运动数据权限失败，请到【系统设置】中打开";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Today's key in the yyyyMMdd form that the service stores totals under, computed once per
     * test instance.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    /**
     * Readings are sent through this sensor so that they reach listeners registered for
     * TYPE_STEP_COUNTER.
     */
    private final Sensor counter = SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build();
    private ServiceController<StepService> service;
    /**
     * The service's background thread, read from its private thread field in startService.
     */
    private Thread pass;

    @Before
    public void setUp() throws Exception {
        // the daily totals outlive a test in the static map: start each test with nothing counted
        Field field = StepService.class.getDeclaredField("map4Read");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
        sensors().addSensor(counter);
        sensors().addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_DETECTOR).build());
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) stopService();
    }

    /** Waits until the service's one-second pass sleeps, so that it takes no reading the test sends meanwhile. */
    private void awaitPassAsleep() throws Exception {
        while (pass.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
    }

    private void stopService() throws Exception {
        // Waiting for the sleep destroys the service at a known point between passes rather than
        // during one.
        awaitPassAsleep();
        service.destroy();
        // The timeout keeps a thread that outlives destroy from hanging the run; the next
        // assertion then fails instead.
        pass.join(5000);
        assertFalse(pass.isAlive());
        assertTrue(sensors().getListeners().isEmpty());
    }

    private ShadowSensorManager sensors() {
        // This is the same SensorManager the service obtains, so events sent here reach its
        // listener.
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    private SharedPreferences prefs() {
        // The service's preferences file, holding today's total under the date key and the
        // baseline under LAST_SENSOR and LAST_SENSOR_TIME.
        return app.getSharedPreferences("MyStep", Context.MODE_PRIVATE);
    }

    private void startService() throws Exception {
        // Only create runs; the tests rely on it alone to register the listener and start the
        // pass.
        service = Robolectric.buildService(StepService.class).create();
        Field field = StepService.class.getDeclaredField("thread");
        field.setAccessible(true);
        pass = (Thread) field.get(service.get());
        // Returns once the pass is asleep, so the readings sent next land between passes.
        awaitPassAsleep();
    }

    private void read(float value) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{value}).build());
    }

    private String todayStepCount(Activity page) {
        String[] answer = new String[1];
        // The answer is read as soon as the call returns, so this relies on the callback firing
        // synchronously.
        HQModuleTest.attach(page).getTodayStepCount(new JSONObject(), data -> answer[0] = (String) data);
        return answer[0];
    }

    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /**
     * Seeds the previous counter value and the time it was saved, as an earlier run would have
     * left them.
     */
    private void baseline(long steps, long savedAt) {
        prefs().edit().putLong("LAST_SENSOR", steps).putLong("LAST_SENSOR_TIME", savedAt).apply();
    }

    /**
     * Yesterday at 18:00 local time is the cut-off the service applies to a saved baseline, as the
     * last test shows.
     */
    private static long yesterdayAt18() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, 18);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void nothingCountedAnswersEmptyAndOpensStepActivity() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty JSON object means there is no total for today, and the module then opens
        // StepActivity to start counting.
        assertEquals("{}", todayStepCount(page));
        assertEquals(StepActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stepActivityWithPermissionStartsServiceAndCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        StepActivity activity = Robolectric.buildActivity(StepActivity.class).setup().get();
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepActivityBeforeAndroid10StartsServiceWithoutAsking() {
        // Lowering SDK_INT to Android 9 takes the branch where ACTIVITY_RECOGNITION is not a
        // runtime permission, so nothing is requested.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        StepActivity activity = Robolectric.buildActivity(StepActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepActivityAsksThenStartsOnGrantOrToastsOnRefusal() {
        StepActivity granted = Robolectric.buildActivity(StepActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(granted).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, asked.requestedPermissions[0]);
        // Feeding the recorded request back with a grant plays the user's answer.
        granted.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(granted.isFinishing());

        StepActivity refused = Robolectric.buildActivity(StepActivity.class).setup().get();
        // Reuses the first request's code and permissions, which are the same ones this activity
        // asked with.
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void stepActivityRefusedBeforeToastsAndCloses() {
        // A set rationale flag means the user refused before, and the activity then gives up with
        // the toast instead of asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION, true);
        StepActivity activity = Robolectric.buildActivity(StepActivity.class).setup().get();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceStartsInTheForegroundAndTheTapOpensStepActivity() throws Exception {
        startService();
        assertEquals("运动功能已启动", ShadowToast.getTextOfLatestToast());
        // Before any reading arrives, the foreground notification carries the recording title.
        assertEquals("正在记录步数", notification().extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must lead to StepActivity, which is checked through the
        // PendingIntent's saved Intent.
        assertEquals(StepActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void readingsAddTheirGrowthToTodaysTotal() throws Exception {
        startService();
        // With no saved baseline, 5000 becomes the baseline and adds nothing; the total later
        // becomes 5120 - 5000 = 120, and 5100 changes nothing because only growth over 5000
        // counts.
        read(5000);
        read(5100); // within a second of the last pass: not counted yet
        // The total is already stored as 0 rather than absent, since an absent key would return
        // the default -1.
        assertEquals(0L, prefs().getLong(today, -1));
        Thread.sleep(1100);
        read(5120);
        // the service's own one-second pass takes up a reading that a pass just before it left out; the
        // notification is the last thing a pass writes
        String counted = "今日步数 120 步 ";
        // Polls up to 30 times at 100 ms for the next pass to write the notification, because that
        // pass runs on its own clock.
        for (int i = 0; i < 30 && !counted.equals(notification().extras.getString(Notification.EXTRA_TITLE)); i++) Thread.sleep(100);

        assertEquals(counted, notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(120L, prefs().getLong(today, -1));
        // The module answers with today's date, prefixed by D, as the key and the total as a
        // number.
        assertEquals("{\"D" + today + "\":120}", todayStepCount(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void counterThatWentDownCountsItsWholeValue() throws Exception {
        // A saved 5000 against a reading of 300 means the counter went down, as after a reboot, so
        // the whole 300 counts for today.
        baseline(5000, System.currentTimeMillis());
        startService();
        read(300);
        assertEquals(300L, prefs().getLong(today, -1));
    }

    @Test
    public void baselineBeforeYesterday18AddsNothing() throws Exception {
        // Saved a minute before yesterday 18:00, the baseline is too old and a reading of 150 adds
        // nothing.
        baseline(100, yesterdayAt18() - 60_000);
        startService();
        read(150);
        assertEquals(0L, prefs().getLong(today, -1));
        // The first service is stopped so that the second starts from the newly seeded baseline.
        stopService();

        baseline(100, yesterdayAt18() + 60_000);
        startService();
        read(150);
        // Saved a minute after the cut-off, the baseline holds, and 150 - 100 = 50 is counted.
        assertEquals(50L, prefs().getLong(today, -1));
    }
}
