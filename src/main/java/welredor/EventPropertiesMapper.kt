/*
 * Converts a string-keyed map into EventProperties, turning nested maps into nested
 * EventProperties recursively at any depth.
 */
package welredor

import com.welredor.android.EventProperties

fun <V> Map<String, V>.toEventProperties(): EventProperties =
  EventProperties.of(*toList().map { (key, value) ->
      val mapped =
        if (value is Map<*, *>) {
          (value as Map<String, Any?>).toEventProperties()
        } else {
          // A null value is kept as null.
          value
        }

      key to mapped
    }.toTypedArray()
  )
