/*
 * Handles initialize from Flutter by building a Welredor from the app context and the two ids. It
 * stores the result in WelredorHolder for page-tracker creation to use, then reports success.
 */
package welredor

import android.content.Context
import com.welredor.android.Welredor
import io.flutter.plugin.common.BinaryMessenger
import java.util.UUID

class WelredorHostApiImpl(_context: Context) : WelredorHostApi {
  private val context: Context = _context

  override fun initialize(input: WelredorInitInput, callback: (Result<Unit>) -> Unit) {
    // A string that is not a valid UUID throws here, before the callback runs.
    val apiKey: UUID = UUID.fromString(input.apiKey)
    val workspaceId: UUID = UUID.fromString(input.workspaceId)

    val welredor = Welredor(
      context = context,
      apiKey = apiKey,
      workspaceId = workspaceId,
    )

    WelredorHolder.welredor = welredor

    callback(Result.success(Unit))
  }

  companion object {
    fun create(context: Context, messenger: BinaryMessenger): WelredorHostApiImpl {
      val api = WelredorHostApiImpl(context)
      WelredorHostApi.setUp(messenger, api)
      return api
    }
  }
}
