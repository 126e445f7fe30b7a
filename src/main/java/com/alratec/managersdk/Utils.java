package com.alratec.managersdk;

import android.content.Context;
import android.content.Intent;

public class Utils {

    /** Starts the manager service in externalPackageName, or in this app when none is given. */
    public static void startManagerService(Context context, String externalPackageName) {
        String packageName = externalPackageName != null ? externalPackageName : context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(packageName, ManagerService.class.getName());
        context.startService(intent);
    }
}
