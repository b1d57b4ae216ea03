// Stand-in for the uni-app runtime's callback (no registry serves it): hands a result back to the page's JS.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
