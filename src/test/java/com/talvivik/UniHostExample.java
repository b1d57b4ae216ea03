package com.talvivik;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.talvivik.module.HQModule;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the uni-app host's part (Robolectric is the device) and calls the module as a page's JS would,
 * printing what comes back. Run with: mvn test -Dtest=UniHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    @Test
    public void run() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        HQModule module = new HQModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
        module.mWXSDKInstance = new UniSDKInstance(page);

        System.out.println("onClickGetAppList -> " + module.onClickGetAppList());

        module.showWebView("http://127.0.0.1:8084/#/LessonMain");
        Intent web = shadowOf(page).getNextStartedActivityForResult().intent;
        System.out.println("showWebView -> " + web.getComponent().getClassName() + " " + web.getStringExtra("UNIAPP_URL"));

        module.getTodayStepCount(new JSONObject(), data -> System.out.println("getTodayStepCount -> " + data));
        System.out.println("then opened -> " + shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
