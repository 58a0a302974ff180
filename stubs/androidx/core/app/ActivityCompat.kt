// Stand-in for androidx.core.app.ActivityCompat (requestPermissions).
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // Forwards directly, without the real class's rejection of null or empty permission names.
        activity.requestPermissions(permissions, requestCode)
    }
}
