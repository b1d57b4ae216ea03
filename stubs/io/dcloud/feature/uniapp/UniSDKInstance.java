// Stand-in for the uni-app runtime's page instance (the host that loads this plug-in; no registry serves it):
// only what the module calls, the Context the host runs the page in.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
