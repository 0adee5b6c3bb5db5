package observable

import androidx.lifecycle.D_2

class LiveDataSource {
    val liveData = D_2()
}
