// Stand-in for the uni-app runtime's module base class (the host that loads this plug-in; no registry serves it):
// the host sets both instance fields before a page calls the module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public UniSDKInstance mWXSDKInstance;
}
