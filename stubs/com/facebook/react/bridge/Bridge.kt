// Stand-in for React Native's bridge: the module, promise and map types that the app's
// native modules use, with only the members they call. Maps and arrays are plain JVM collections,
// and events and promise results go to the JavaScript console stand-in (JsConsole).
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.JsConsole
import java.lang.reflect.Proxy

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String?, message: String?)
    fun reject(code: String?, message: String?, throwable: Throwable?)
}

interface NativeModule {
    fun getName(): String
    fun initialize() {}
    fun invalidate() {}
}

/** A JavaScript module that native code calls; the console prints each call. */
interface JavaScriptModule

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
    protected val reactApplicationContext: ReactApplicationContext get() = context
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /** The modules that the host created, in package order; set by the activity delegate. */
    var nativeModules: List<NativeModule> = emptyList()
    /** The JavaScript side; null until the host starts it, and again after it is torn down. */
    @Volatile var jsConsole: JsConsole? = null

    fun hasActiveReactInstance(): Boolean = jsConsole != null

    fun <T : JavaScriptModule> getJSModule(type: Class<T>): T {
        val console = jsConsole ?: throw IllegalStateException("No active JavaScript instance")
        return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            console.onJsCall(method.name, args?.toList() ?: emptyList())
            null
        })
    }
}

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun isNull(name: String): Boolean
    fun getString(name: String): String?
    fun getInt(name: String): Int
    fun getDouble(name: String): Double
    fun getBoolean(name: String): Boolean
    fun getMap(name: String): ReadableMap?
    fun getArray(name: String): ReadableArray?
    fun toHashMap(): HashMap<String, Any?>
}

interface ReadableArray {
    fun size(): Int
    fun getMap(index: Int): ReadableMap?
    fun toArrayList(): ArrayList<Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putDouble(key: String, value: Double)
    fun putBoolean(key: String, value: Boolean)
    fun putMap(key: String, value: ReadableMap?)
    fun putArray(key: String, value: ReadableArray?)
}

interface WritableArray : ReadableArray {
    fun pushString(value: String?)
    fun pushMap(value: ReadableMap?)
}

object Arguments {
    @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

/** Map and array over JVM collections; numbers are kept as Double, as JavaScript has them. */
class JavaOnlyMap(private val values: LinkedHashMap<String, Any?> = LinkedHashMap()) : WritableMap {
    override fun hasKey(name: String) = values.containsKey(name)
    override fun isNull(name: String) = values[name] == null
    override fun getString(name: String) = values[name] as String?
    override fun getInt(name: String) = (values[name] as Number).toInt()
    override fun getDouble(name: String) = (values[name] as Number).toDouble()
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getMap(name: String) = values[name] as ReadableMap?
    override fun getArray(name: String) = values[name] as ReadableArray?
    override fun toHashMap(): HashMap<String, Any?> = LinkedHashMap(values)
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value.toDouble() }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
    override fun toString() = JsConsole.toJson(this).toString()
}

class JavaOnlyArray(private val values: ArrayList<Any?> = ArrayList()) : WritableArray {
    override fun size() = values.size
    override fun getMap(index: Int) = values[index] as ReadableMap?
    override fun toArrayList() = ArrayList(values)
    override fun pushString(value: String?) { values.add(value) }
    override fun pushMap(value: ReadableMap?) { values.add(value) }
    override fun toString() = JsConsole.toJson(this).toString()
}
