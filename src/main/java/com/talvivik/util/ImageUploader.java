/*
 * Routes a page's file-chooser callback through a storage-read permission check and the system
 * content picker. openFileChooserImplForAndroid5 stores the callback, then either asks for
 * permission or opens the picker at once. The hosting activity must forward
 * onRequestPermissionsResult and onActivityResult here. Each of those ignores other request codes;
 * a grant opens the picker, and every other outcome ends in a single answer to the stored
 * callback.
 */
package com.talvivik.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Answers a page's file input with an image picked from the device. The page's callback is always answered,
 * with null on cancel or refusal, so the input can be used again.
 */
public class ImageUploader {

    /**
     * Separate codes let the forwarded callbacks ignore results meant for other requests, so the
     * host activity must not use 2001 or 2002 for its own requests.
     */
    private static final int REQUEST_CODE_PICK = 2001;
    private static final int REQUEST_CODE_PERMISSION = 2002;

    private final Activity activity;
    private ValueCallback<Uri[]> filePathCallback;

    public ImageUploader(Activity activity) {
        this.activity = activity;
    }

    public void openFileChooserImplForAndroid5(ValueCallback<Uri[]> callback) {
        filePathCallback = callback;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
        } else {
            openPicker();
        }
    }

    private void openPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK) return;
        // A cancel, a null data Intent and a data Intent with no Uri all become null, so the page
        // is answered in each case.
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        answer(uri == null ? null : new Uri[]{uri});
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSION) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPicker();
        } else {
            answer(null);
        }
    }

    private void answer(Uri[] result) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result);
            // Clearing after the call means a later result with the same code finds no callback
            // and answers nothing twice.
            filePathCallback = null;
        }
    }
}
