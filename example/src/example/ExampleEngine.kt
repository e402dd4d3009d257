package example

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.locale.LocaleResolver
import io.flutter.embedding.engine.systemchannels.LocalizationChannel
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import java.nio.ByteBuffer

/**
 * The example's Flutter engine: it holds the native handlers of each channel, the registered
 * platform view factories and the views they made, attaches plugins to itself and to the activity,
 * and hands every native-to-Dart message to [dart], the Dart side.
 */
class ExampleEngine(private val hostActivity: Activity, private val dart: Dart) :
    BinaryMessenger, PlatformViewRegistry, ActivityPluginBinding {

    /** What the engine hands native-to-Dart messages to. */
    fun interface Dart {
        fun onMessage(channel: String, message: ByteBuffer?, reply: BinaryMessenger.BinaryReply?)
    }

    private val handlers = mutableMapOf<String, BinaryMessenger.BinaryMessageHandler>()
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    private val views = mutableMapOf<Int, PlatformView>()
    private val plugins = mutableListOf<FlutterPlugin>()
    /**
     * Plugins get this engine both as their messenger and as their platform view registry.
     */
    private val binding = FlutterPlugin.FlutterPluginBinding(hostActivity.applicationContext, this, this)
    val container = FrameLayout(hostActivity).also { hostActivity.setContentView(it) }

    /** The engine's localization channel and the resolver that answers it and tells Dart the locales. */
    val localizationChannel = LocalizationChannel(this)
    /**
     * Declared after localizationChannel, which must already exist when the resolver is built.
     */
    val localeResolver = LocaleResolver(hostActivity, localizationChannel)

    /** Attaches a plugin to the engine and, when it wants one, to the activity. */
    fun add(plugin: FlutterPlugin) {
        plugins += plugin
        plugin.onAttachedToEngine(binding)
        (plugin as? ActivityAware)?.onAttachedToActivity(this)
    }

    /** Detaches every plugin, as the engine does when it is destroyed. */
    fun destroy() {
        // Each plugin leaves the activity before it leaves the engine, the reverse of add.
        plugins.forEach {
            (it as? ActivityAware)?.onDetachedFromActivity()
            it.onDetachedFromEngine(binding)
        }
        plugins.clear()
    }

    fun hasHandler(channel: String) = channel in handlers

    /**
     * A message from Dart: the channel's handler gets it; an exception that escapes the handler is
     * reported to [uncaught] and answered with an empty reply, as the engine does.
     */
    fun sendToNative(
        channel: String,
        message: ByteBuffer?,
        uncaught: (Exception) -> Unit = {},
        reply: (ByteBuffer?) -> Unit
    ) {
        // With no handler on the channel the reply is empty, which Dart reads as no handler or not
        // implemented.
        val handler = handlers[channel] ?: return reply(null)
        // Rewound so that the handler reads from the start even if this buffer was read before.
        message?.rewind()
        try {
            // The reply buffer is rewound so that Dart decodes it from the start, whatever
            // position the handler left.
            handler.onMessage(message, BinaryMessenger.BinaryReply { reply(it?.rewind() as ByteBuffer?) })
        } catch (e: Exception) {
            uncaught(e)
            reply(null)
        }
    }

    override fun send(channel: String, message: ByteBuffer?) = send(channel, message, null)

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        // Rewound so that the Dart side decodes from the start.
        dart.onMessage(channel, message?.rewind() as ByteBuffer?, callback)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        // A null handler unregisters the channel.
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        // The first factory for a view type stays; a later one is refused with false.
        if (viewTypeId in factories) return false
        factories[viewTypeId] = factory
        return true
    }

    /** Creates a platform view through its factory, with arguments that Dart encoded, and shows it. */
    fun createView(viewType: String, id: Int, encodedParams: ByteBuffer?): PlatformView {
        val factory = factories[viewType] ?: error("no factory registered for $viewType")
        // Creation arguments are decoded with the factory's own codec, the one they were encoded
        // for.
        val args = factory.createArgsCodec.decodeMessage(encodedParams?.rewind() as ByteBuffer?)
        val view = factory.create(hostActivity, id, args)
        views[id] = view
        container.addView(view.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    fun view(id: Int): PlatformView = views[id] ?: error("no platform view $id")

    fun disposeView(id: Int) {
        val view = views.remove(id) ?: error("no platform view $id")
        container.removeView(view.view)
        view.dispose()
    }

    override fun getActivity(): Activity = hostActivity

    /**
     * Plugins expect the lifecycle wrapped in HiddenLifecycleReference; the activity must be a
     * LifecycleOwner, as FragmentActivity is.
     */
    override fun getLifecycle(): Any = HiddenLifecycleReference((hostActivity as LifecycleOwner).lifecycle)
}
