/*
 * Screen with no interaction of its own that obtains the activity-recognition permission where the
 * platform requires it and then hands off to StepService. onCreate runs the permission check at
 * once. A granted or pre-Q result goes straight to startService, which starts the service and
 * closes the screen. An ungranted result either shows a toast and closes, or asks the system,
 * whose answer arrives in onRequestPermissionsResult. Every path ends in finish, so the screen
 * lives no longer than the permission dialog.
 */
package com.talvivik.step;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvivik.uniplugin.R;

import java.util.LinkedList;
import java.util.List;

public class StepActivity extends Activity {

    /**
     * Tags the permission request so onRequestPermissionsResult can tell its own answer apart from
     * others.
     */
    private static final int REQ_CODE = 123412;

    private List<String> logs = new LinkedList<String>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step);
        requestPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void requestPermission() {
        // From Q on, the permission is checked. When the rationale flag is set, the user has
        // already denied once, so the screen gives up with a toast instead of asking again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            log("权限判断...");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACTIVITY_RECOGNITION)) {
                    //需要进入设置权限界面打开
                    log("已拒绝，需要进入设置权限界面打开");
                    toast("获取运动数据权限失败，请到【系统设置】中打开");
                    finishThis();
                } else {
                    // The screen stays open here; the user's choice comes back through
                    // onRequestPermissionsResult with REQ_CODE.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, REQ_CODE);
                    log("未彻底拒绝拒绝，请求用户同意");
                }
            } else {
                log("已授权.");
                startService();
            }
        } else {
            log("低版本无需获取.");
            // 在其他版本中，直接启动
            startService();
        }
    }

    /**
     * Starting the service and closing the screen go together, so each success path leaves the
     * screen at once.
     */
    private void startService() {
        StepService.start(this);
        finishThis();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    private void log(String s) {
        Log.i("计步窗", s);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CODE) {
            //如果申请的步数数据被用户同意
            for (int i=0, len=permissions.length; i<len; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    log("申请成功");
                    startService();
                } else {
                    log("申请失败");
                    toast("获取运动数据权限失败，请到【系统设置】中打开");
                }
            }
        }
        // Closes the screen whatever the request code or outcome, including after a denial.
        finishThis();
    }

    public void finishThis() {
        finish();
    }
}
