package welredor

import com.welredor.android.Welredor

/** The SDK that `initialize` started; page trackers are created on it. */
object WelredorHolder {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var welredor: Welredor
}
