/*
 * Checks HQModule against Robolectric's package manager and a command log. Package lists come from
 * installed PackageInfos and registered home-screen ResolveInfos. Every root command the module
 * issues is read back from the file named by PM_LOG, one line per pm call, in call order. setUp
 * attaches a fresh module to a new activity and deletes the log, so each test sees only its own
 * commands, and an empty list when none ran.
 */
package com.talvivik.module;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** App and launcher management: each root command is checked at the pm stand-in (stubs/bin/pm) that su runs. */
@RunWith(RobolectricTestRunner.class)
public class HQModuleTest {

    private static final String HOST = "com.talvivik.uniplugin";
    /**
     * PM_LOG must be set when the tests run; without it new File(null) throws and every test fails
     * when its instance is constructed.
     */
    private final File pmLog = new File(System.getenv("PM_LOG"));
    private Activity page;
    private HQModule module;

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = attach(page);
        // Deleting rather than emptying the log is enough, because pmCalls reads a missing log as
        // no calls.
        pmLog.delete();
    }

    /** Does the host's part: a module whose page runs in the given context. */
    public static HQModule attach(android.content.Context context) {
        // Both instance fields are given the same context because the module base class exposes
        // both.
        HQModule module = new HQModule();
        module.mUniSDKInstance = new UniSDKInstance(context);
        module.mWXSDKInstance = new UniSDKInstance(context);
        return module;
    }

    private List<String> pmCalls() throws Exception {
        return pmLog.exists() ? Files.readAllLines(pmLog.toPath()) : Collections.emptyList();
    }

    /**
     * FLAG_SYSTEM marks the package as a system app, which both the app list and the whitelist
     * removal must pass over.
     */
    private void install(String pkg, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(page.getPackageManager()).installPackage(info);
    }

    /**
     * Each package is registered as a default match for the home intent, which is the query the
     * launcher lookups make; the lookups return them in the order added.
     */
    private void addLaunchers(String... pkgs) {
        for (String pkg : pkgs) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Home";
            ri.isDefault = true;
            shadowOf(page.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ri);
        }
    }

    @Test
    public void appListHoldsNonSystemPackagesOnly() {
        install("com.example.game", false);
        install("com.android.phone", true);
        List<String> apps = JSON.parseArray(module.onClickGetAppList(), String.class);
        // The host package is itself installed as a non-system app, so it appears too; sorting
        // makes the check independent of list order.
        assertEquals(Arrays.asList("com.example.game", HOST), apps.stream().sorted().toList());
    }

    @Test
    public void disableAndEnableRunPmAsRoot() throws Exception {
        module.disablePackageName("com.example.game");
        module.enablePackageName("com.example.game");
        // Both commands target user 0, and the log keeps them in call order.
        assertEquals(Arrays.asList("disable-user --user 0 com.example.game", "enable --user 0 com.example.game"), pmCalls());
    }

    @Test
    public void delAppUninstalls() throws Exception {
        module.delAPP("com.example.game");
        assertEquals(Collections.singletonList("uninstall com.example.game"), pmCalls());
    }

    @Test
    public void namesOutsideThePatternReachNothing() throws Exception {
        // Names are matched against a package-name pattern, so a shell separator, a space and null
        // each stop before su runs and leave no line in the log.
        module.disablePackageName("com.example.game; reboot");
        module.enablePackageName("com.example game");
        module.delAPP(null);
        assertEquals(Collections.emptyList(), pmCalls());
    }

    @Test
    public void showMessageAndLauncherLookups() {
        addLaunchers("com.android.launcher3", "com.android.settings");
        // showMessage returns each launcher package followed by a newline.
        assertEquals("com.android.launcher3\ncom.android.settings\n", module.showMessage());
        assertEquals(Arrays.asList("com.android.launcher3", "com.android.settings"), HQModule.getLauncherList(page));
        assertEquals("com.android.launcher3", module.getLauncherPackageName(page));
    }

    @Test
    public void launcherLookupsWithoutALauncher() {
        // With no home activity registered the list is null rather than empty.
        assertNull(HQModule.getLauncherList(page));
        addLaunchers("android");
        // When the only match is in package android, the result is an empty string rather than
        // android.
        assertEquals("", module.getLauncherPackageName(page));
    }

    @Test
    public void disableLauncherSparesSettingsAndHost() throws Exception {
        // The settings app and the host package are spared; the other two are disabled in the
        // order the query returns them.
        addLaunchers("com.android.launcher3", "com.android.settings", HOST, "com.other.home");
        module.disableLauncher();
        assertEquals(Arrays.asList("disable-user --user 0 com.android.launcher3", "disable-user --user 0 com.other.home"), pmCalls());
    }

    @Test
    public void enableLauncherEnablesTheNamedOnes() throws Exception {
        module.enableLauncher();
        // The packages enabled come from a fixed list, not from the device: no launcher is
        // registered here, yet three enable calls run.
        assertEquals(Arrays.asList("enable --user 0 com.android.launcher3", "enable --user 0 com.xinren.teacher",
                "enable --user 0 com.xinren.uniappplugas"), pmCalls());
    }

    @Test
    public void delNotWhitelistUninstallsOthersOnly() throws Exception {
        install("com.example.game", false);
        install("com.baidu.appsearch", false);
        install("com.android.phone", true);
        // With an empty whitelist only non-system packages outside a built-in list are
        // uninstalled; the host and one other installed app are left alone, and the return is 0.
        assertEquals(0, module.delNotWhitelist(Collections.emptyList()));
        assertEquals(Collections.singletonList("uninstall com.example.game"), pmCalls());
    }

    @Test
    public void requestPermissionsAsksTheAttachedActivity() {
        module.requestPermissions(new String[]{"android.permission.CAMERA"});
        assertEquals(Collections.singletonList("android.permission.CAMERA"),
                Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void requestPermissionsWithoutAWindowToasts() {
        // An application Context is not an Activity, so there is no window to ask from and the
        // module shows a toast instead of requesting.
        attach(RuntimeEnvironment.getApplication()).requestPermissions(new String[]{"android.permission.CAMERA"});
        assertEquals("正在请求的功能无法找到附着窗口，请联系技术支持。", ShadowToast.getTextOfLatestToast());
    }
}
