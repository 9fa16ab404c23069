// Stand-in for the analytics service (outside code): logs each event with its parameters to Logcat.
package analytics

import android.os.Bundle
import android.util.Log

object Analytics {
    fun track(name: String, params: Bundle? = null) {
        Log.i("Analytics", "$name ${params?.keySet()?.associateWith { params.get(it) } ?: ""}")
    }
}
