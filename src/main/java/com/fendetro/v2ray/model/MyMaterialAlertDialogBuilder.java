/*
 * AppCompat AlertDialog.Builder created from an Activity, with no behaviour of its own.
 */
package com.fendetro.v2ray.model;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class MyMaterialAlertDialogBuilder extends AlertDialog.Builder {

    public MyMaterialAlertDialogBuilder(Activity activity) {
        super(activity);
    }
}
