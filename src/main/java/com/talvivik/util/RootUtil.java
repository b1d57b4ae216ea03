package com.talvivik.util;

import android.util.Log;

import java.io.DataOutputStream;

public class RootUtil {

    /**
     * Runs the command as root: writes it and an exit to the standard input of `su`, and waits for it to end.
     */
    public static void setSuCmd(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            process.waitFor();
        } catch (Exception e) {
            Log.e("RootUtil", "su failed: " + cmd, e);
        }
    }
}
