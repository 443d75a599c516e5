// Stand-in for React Native's host classes: the application's host and packages, the
// root view, and the JavaScript side, which is a console. The console takes calls as
// `Module.method [JSON arguments]`, one a line, invokes the module's @ReactMethod and prints each
// promise's outcome and each emitted event as JSON.
package com.facebook.react

import android.app.Application
import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.BufferedReader
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(protected val application: Application) {
    abstract fun getPackages(): List<ReactPackage>
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** The view that JavaScript renders the component [moduleName] into. */
class ReactRootView(context: Context, val moduleName: String?) : FrameLayout(context) {
    init { tag = TAG }

    companion object {
        const val TAG = "react-root"
    }
}

class JsConsole(private val context: ReactApplicationContext) {
    /** Where results and events are printed. */
    @Volatile var out: PrintStream = System.out

    /** Calls from native code into JavaScript modules; emit() prints the event. */
    fun onJsCall(method: String, args: List<Any?>) {
        if (method == "emit") out.println("event ${args[0]} ${toJson(args.getOrNull(1))}")
    }

    /** Runs each line of [input] as a call; blank lines and lines starting with # are skipped. */
    fun run(input: BufferedReader) {
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { out.println(call(it)) }
    }

    /** Invokes one `Module.method [args]` call and returns its outcome as a line of text. */
    fun call(line: String): String {
        val head = line.substringBefore(' ')
        val json = line.substringAfter(' ', "[]").trim().ifEmpty { "[]" }
        val moduleName = head.substringBefore('.')
        val methodName = head.substringAfter('.')
        val module = context.nativeModules.firstOrNull { it.getName() == moduleName }
            ?: return "error $head: no module $moduleName"
        val method = module.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: return "error $head: no method $methodName"
        val given = JSONArray(json)
        val promise = ConsolePromise()
        val params = method.parameterTypes
        val args = params.mapIndexed { i, type ->
            if (type == Promise::class.java) promise else fromJson(given.opt(i), type)
        }
        method.invoke(module, *args.toTypedArray())
        if (params.lastOrNull() != Promise::class.java) return "done $head"
        while (!promise.settled.await(10, TimeUnit.MILLISECONDS)) idle?.run()
        return "${promise.outcome} $head ${promise.value}"
    }

    private class ConsolePromise : Promise {
        val settled = CountDownLatch(1)
        @Volatile var outcome = ""
        @Volatile var value = ""

        private fun settle(outcome: String, value: String) {
            if (settled.count == 0L) return
            this.outcome = outcome
            this.value = value
            settled.countDown()
        }

        override fun resolve(value: Any?) = settle("resolve", toJson(value))
        override fun reject(code: String?, message: String?) = reject(code, message, null)
        override fun reject(code: String?, message: String?, throwable: Throwable?) =
            settle("reject", toJson(mapOf("code" to code, "message" to message)))
    }

    companion object {
        /** Run while a promise is pending: the host pumps its main thread's queue here. */
        @JvmStatic @Volatile var idle: Runnable? = null

        @JvmStatic fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is ReadableMap -> toJson(value.toHashMap())
            is ReadableArray -> toJson(value.toArrayList())
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${toJson(it.key.toString())}:${toJson(it.value)}" }
            is List<*> -> value.joinToString(",", "[", "]") { toJson(it) }
            is String -> JSONObject.quote(value)
            is Double -> if (value % 1.0 == 0.0 && !value.isInfinite()) value.toLong().toString() else value.toString()
            else -> value.toString()
        }

        private fun fromJson(value: Any?, type: Class<*>): Any? = when {
            value == null || value == JSONObject.NULL -> if (type.isPrimitive) error("null for $type") else null
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
            type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
            type == String::class.java -> value.toString()
            else -> plain(value)
        }

        private fun plain(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> JavaOnlyMap(LinkedHashMap<String, Any?>().also { m -> value.keys().forEach { m[it] = plain(value.get(it)) } })
            is JSONArray -> JavaOnlyArray(ArrayList<Any?>().also { l -> for (i in 0 until value.length()) l.add(plain(value.get(i))) })
            is Number -> value.toDouble()
            else -> value
        }
    }
}
