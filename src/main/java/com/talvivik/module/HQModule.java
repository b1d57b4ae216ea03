/*
 * Exposes native device-management calls to the host app's JavaScript through @UniJSMethod:
 * listing non-system and home-screen apps, disabling, enabling or uninstalling packages through
 * root shell commands from RootUtil, requesting permissions, opening WebViewActivity and reading
 * step counts from StepService. The constructor taking an Activity lets native code supply the
 * context that getWXSDKContext, getUniSDKContext and the helpers built on them use, instead of the
 * injected SDK instance. Package names pass a character check before being placed into a shell
 * command. delNotWhitelist and disableLauncher build lists from PackageManager and feed them one
 * by one to delAPP and disablePackageName.
 */
package com.talvivik.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvivik.WebViewActivity;
import com.talvivik.step.StepService;
import com.talvivik.util.RootUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class HQModule extends UniModule {

    public HQModule(){}
    /**
     * When set, this overrides the SDK instance only in the two context getters below;
     * onClickGetAppList, showMessage, disableLauncher and showWebView read mWXSDKInstance directly
     * and ignore it.
     */
    private Activity activity;
    public HQModule(Activity activity)
    {
        this.activity=activity;
    }
    public final static String TAG="console";
    private Context getWXSDKContext(){return  (this.activity!=null?this.activity:mWXSDKInstance.getContext());}
    private Context getUniSDKContext(){return  (this.activity!=null?this.activity:mUniSDKInstance.getContext());}

    private PackageManager getPackageManager(){
        return  getWXSDKContext().getPackageManager();
    }
    private String getPackageName(){
        return  getWXSDKContext().getPackageName();
    }

    /**
     * Request code passed to startActivityForResult by showWebView.
     */
    public static int REQUEST_CODE=1000;
    //Module对外可提供public的js方法
    @UniJSMethod(uiThread = false)
    /**
     * 获取应用列表
     */
    public String onClickGetAppList(){

        // Collects packages whose FLAG_SYSTEM bit is clear and returns them as a JSON array string
        // such as ["a.b","c.d"].
        List<String> pName=new ArrayList<String>();
        PackageManager pm=mWXSDKInstance.getContext().getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        for(int i = 0;i < pinfo.size();i++) {
           //获取到除系统软件以外的所有软件列表
            if((pinfo.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                //非系统应用程序
                pName.add(pinfo.get(i).packageName);
            }
        }

        Log.d("非系统应用", "非系统应用" + JSON.toJSONString(pName));

        return JSON.toJSONString(pName);

    }
    @UniJSMethod(uiThread = true)
    public void disablePackageName(String packageName) {
        // Only letters, digits, underscore and dot pass, so null or a name with spaces or shell
        // characters returns without running anything; pm disable-user then disables the package
        // for user 0 through su.
        if (packageName == null || !packageName.matches("[A-Za-z0-9_.]+")) return;
        RootUtil.setSuCmd("pm disable-user --user 0 "+packageName);
    }
    @UniJSMethod(uiThread = true)
    public void enablePackageName(String packageName) {
        if (packageName == null || !packageName.matches("[A-Za-z0-9_.]+")) return;
        // Same name check as disablePackageName before running pm enable for user 0.
        RootUtil.setSuCmd("pm enable --user 0 "+packageName);
    }
    //列出所有桌面
    @UniJSMethod(uiThread=false)
    public String showMessage(){

        // Each launcher package name is followed by a newline in the returned text.
        StringBuffer sb=new StringBuffer();

        List list =getLauncherList(mWXSDKInstance.getContext());

        for(Object o:list)
        {
            sb.append(o+"\n");
        }
        Log.e("Launcher",sb.toString());

        return sb.toString();
    }
    @UniJSMethod(uiThread = true)
    public void disableLauncher(){
        List list =getLauncherList(mWXSDKInstance.getContext());
        // The settings package is dropped from the list and the loop skips this app's own package,
        // so every other package answering the HOME intent is disabled.
        list.remove("com.android.settings");
        for(Object o:list) {
            if(!o.equals(getPackageName())){
                disablePackageName(o.toString());
            }

        }
    }
    @UniJSMethod(uiThread = true)
    public void enableLauncher(){
        // A fixed set of packages is re-enabled; this app's own package is skipped.
        List list =new ArrayList<>();
        list.add("com.android.launcher3");
        list.add("com.xinren.teacher");
        list.add("com.xinren.uniappplugas");
        for(Object o:list) {
            if(!o.equals(getPackageName())){
                enablePackageName(o.toString());
            }
        }
    }
    /**
     * Returns the context only when it is an Activity; otherwise it shows a toast and returns
     * null, so callers must check before use.
     */
    public Activity getLastActivity(){
        Context context=getUniSDKContext();
        Activity activity=null;
        if(context instanceof Activity)
        {
            activity=(Activity)context;
        }
        if(activity==null){
            Toast.makeText(context,"正在请求的功能无法找到附着窗口，请联系技术支持。",Toast.LENGTH_SHORT).show();
        }
        return activity;
    }
    @UniJSMethod(uiThread = false)
    public void requestPermissions(String[] permissions){
        Activity activity=getLastActivity();
        if(activity!=null){
            // 1101 is the request code; results arrive at that activity's
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity,permissions,1101);
        }
    }
    @UniJSMethod(uiThread = false)
    public int delNotWhitelist(List<String> list){
        //软件包白名单
        List<String> pNameWhite=new ArrayList<String>();
        pNameWhite.add("com.baidu.appsearch");
        pNameWhite.add("com.dobest.xingxinglianmeng");
        pNameWhite.add("com.wedobest.HD1010");
        // Always true here, since three entries were just added.
        if(pNameWhite.size()>0) {
            Log.d(TAG, "白名单内容>>>>>>"+JSONObject.toJSONString(pNameWhite));

            PackageManager pm = getPackageManager();
            List<PackageInfo> pinfo = pm.getInstalledPackages(0);

            List<String> pName=new ArrayList<String>();

            for (int i = 0; i < pinfo.size(); i++) {
                //获取到除系统软件以外的所有软件列表
                if ((pinfo.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    //非系统应用程序
                    pName.add(pinfo.get(i).packageName);
                }
            }
            Log.d(TAG, "应用内容>>>>>>"+JSONObject.toJSONString(pName));

            //处理后需删除的列表
            pNameWhite.add(getPackageName());
            // Uninstalls run only when removeAll reports a change, that is, when at least one
            // whitelisted name was among the installed non-system packages.
            if (pName.removeAll(pNameWhite)) {
                Log.d(TAG, "删除列表>>>>>>"+JSONObject.toJSONString(pName));
                if (pName.size() > 0) {
                    for(String p:pName)
                    {
                        Log.d(TAG, "删除应用>>>>>>> "+p);
                        delAPP(p);
                    }
                }
            }
        }
        // Returns 0 in every case, not the number of packages removed.
        return 0;
    }
    @UniJSMethod(uiThread = true)
    public void delAPP(String packageName) {
        // Same name check as the other shell commands before running pm uninstall through su.
        if (packageName == null || !packageName.matches("[A-Za-z0-9_.]+")) return;
        RootUtil.setSuCmd("pm uninstall "+packageName);
    }
    @UniJSMethod(uiThread = true)
    public void showWebView(String url) {
        // The UNIAPP_URL key is the one WebViewActivity reads in initView to pick its page.
        Bundle bundle = new Bundle();
        bundle.putString("UNIAPP_URL", url);
        // Started for a result with REQUEST_CODE after casting the SDK context to Activity.
        Intent intent = new Intent(mWXSDKInstance.getContext(),WebViewActivity.class);
        intent.putExtras(bundle);
        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE);
    }
    @UniJSMethod(uiThread = true)
    public void getTodayStepCount(JSONObject args,UniJSCallback callback)
    {
        Activity activity=getLastActivity();

        // The callback receives the string "{}" when no activity is found, and otherwise whatever
        // StepService.getStepInfo returns.
        Object result="{}";
        if(activity!=null)
        {
            result=StepService.getStepInfo(activity);
        }
        callback.invoke(result);
    }
    //获取桌面应用列表
    public  static  List getLauncherList(Context context) {
        // Holds the package name of each activity answering ACTION_MAIN with CATEGORY_HOME;
        // MATCH_DEFAULT_ONLY keeps only those that accept the default category.
        List  appIntentList = new ArrayList<String>();
        //通过包管理器获得所有符合参数的App的ResolveInfo对象
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        //通过查询，获得所有ResolveInfo对象
        for (int i = 0; i < resolveInfos.size(); i++) {
                ResolveInfo resolveInfo = resolveInfos.get(i);
                appIntentList.add(resolveInfo.activityInfo.packageName);
                Log.i("", "packageName =" + resolveInfo.activityInfo.packageName);

        }
        // Returns null rather than an empty list when nothing answers the HOME intent.
        if (appIntentList.size() == 0) {
            return null;
        } else {
            return appIntentList;
        }
    }
    /**
     * 获取默认桌面包名
     * @param context
     * @return
     */
    public String getLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // With several launchers and no default chosen, resolveActivity returns the system chooser
        // whose package is "android", so an empty string is returned for that case and when
        // activityInfo is null.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
                0);
        if (resolveInfo.activityInfo == null) {
            return "";
        } else {
            if (resolveInfo.activityInfo.packageName.equals("android")) {
                return "";
            } else {
                return resolveInfo.activityInfo.packageName;
            }
        }
    }
}
