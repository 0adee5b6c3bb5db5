/*
 * Holds one LiveData created along with the holder.
 */
package observable

import androidx.lifecycle.LiveData

class LiveDataSource {
    val liveData = LiveData()
}
