// Stand-in for androidx.core (not served by the registries reached here): the called member, handing on to the
// platform's own call.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
