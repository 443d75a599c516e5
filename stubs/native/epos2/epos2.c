/*
 * Stand-in for Epson's libepos2: the JNI natives that the ePOS2 jar and Printer.java
 * declare, for this machine. Each one hands its work to the Java class standin.epos2.Epos2 (a
 * static method of the same name; an instance native passes its object first), which does the
 * printer driver's work against a network printer. A native that is not listed here is not
 * provided: calling it fails with UnsatisfiedLinkError.
 */
#include <jni.h>
#include <stdarg.h>

static jmethodID target(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
  *cls = (*env)->FindClass(env, "standin/epos2/Epos2");
  return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define CALLER(Kind, type)                                                              \
  static type call##Kind(JNIEnv *env, const char *name, const char *sig, ...) {         \
    jclass cls;                                                                         \
    jmethodID method = target(env, &cls, name, sig);                                    \
    if (method == NULL) return (type) 0;                                                \
    va_list args;                                                                       \
    va_start(args, sig);                                                                \
    type result = (*env)->CallStatic##Kind##MethodV(env, cls, method, args);            \
    va_end(args);                                                                       \
    (*env)->DeleteLocalRef(env, cls);                                                   \
    return result;                                                                      \
  }
CALLER(Int, jint)
CALLER(Object, jobject)

static void callVoid(JNIEnv *env, const char *name, const char *sig, ...) {
  jclass cls;
  jmethodID method = target(env, &cls, name, sig);
  if (method == NULL) return;
  va_list args;
  va_start(args, sig);
  (*env)->CallStaticVoidMethodV(env, cls, method, args);
  va_end(args);
  (*env)->DeleteLocalRef(env, cls);
}

#define ARGS(...) __VA_ARGS__
#define S "Ljava/lang/String;"
#define O "Ljava/lang/Object;"
/* An instance native of the class cls (JNI-mangled), forwarded with its object first. */
#define NATIVE(cls, type, Kind, name, sig, params, ...)                                 \
  JNIEXPORT type JNICALL Java_com_epson_epos2_##cls##_##name(JNIEnv *env, jobject self, \
                                                             ARGS params) {             \
    return (type) call##Kind(env, #name, "(" O sig, self, __VA_ARGS__);                 \
  }
/* A static native, forwarded with its arguments only. */
#define STATIC(cls, type, Kind, name, sig, params, ...)                                 \
  JNIEXPORT type JNICALL Java_com_epson_epos2_##cls##_##name(JNIEnv *env, jclass self,  \
                                                             ARGS params) {             \
    return (type) call##Kind(env, #name, "(" sig, __VA_ARGS__);                         \
  }
#define PRINTER(type, Kind, name, sig, params, ...) \
  NATIVE(printer_Printer, type, Kind, name, sig, params, __VA_ARGS__)
#define COMMON(name, sig, params, ...) \
  NATIVE(printer_CommonPrinter, jint, Int, name, sig, params, __VA_ARGS__)

COMMON(nativeEpos2ClearCommandBuffer, "J)I", (jlong h), h)
COMMON(nativeEpos2StartMonitor, "J)I", (jlong h), h)
COMMON(nativeEpos2StopMonitor, "J)I", (jlong h), h)
COMMON(nativeEpos2BeginTransaction, "J)I", (jlong h), h)
COMMON(nativeEpos2EndTransaction, "J)I", (jlong h), h)
COMMON(nativeEpos2AddTextAlign, "JI)I", (jlong h, jint align), h, align)
COMMON(nativeEpos2AddText, "J" S ")I", (jlong h, jstring text), h, text)
COMMON(nativeEpos2AddTextSize, "JJJ)I", (jlong h, jlong w, jlong ht), h, w, ht)
COMMON(nativeEpos2AddTextStyle, "JIIII)I", (jlong h, jint r, jint u, jint e, jint c), h, r, u, e, c)
COMMON(nativeEpos2AddFeedLine, "JJ)I", (jlong h, jlong lines), h, lines)
COMMON(nativeEpos2AddCut, "JI)I", (jlong h, jint type), h, type)
COMMON(nativeEpos2SetInterval, "JJ)I", (jlong h, jlong interval), h, interval)

PRINTER(jint, Int, nativeEpos2CreateHandle, "II[J)I", (jint series, jint lang, jlongArray out),
        series, lang, out)
PRINTER(jint, Int, nativeEpos2DestroyHandle, "J)I", (jlong h), h)
PRINTER(jint, Int, nativeEpos2Connect, "J" S "J" O ")I",
        (jlong h, jstring target, jlong timeout, jobject context), h, target, timeout, context)
PRINTER(jint, Int, nativeEpos2Disconnect, "J)I", (jlong h), h)
PRINTER(jobject, Object, nativeEpos2GetStatus, "J)Lcom/epson/epos2/printer/PrinterStatusInfo;",
        (jlong h), h)
PRINTER(jint, Int, nativeEpos2SendData, "JJ" S "I)I",
        (jlong h, jlong timeout, jstring job, jint type), h, timeout, job, type)
PRINTER(jint, Int, nativeEpos2RequestPrintJobStatus, "J" S ")I", (jlong h, jstring job), h, job)
PRINTER(jint, Int, nativeEpos2AddHLine, "JJJI)I", (jlong h, jlong x1, jlong x2, jint style),
        h, x1, x2, style)
PRINTER(jint, Int, nativeEpos2AddVLineBegin, "JJI[I)I",
        (jlong h, jlong x, jint style, jintArray id), h, x, style, id)
PRINTER(jint, Int, nativeEpos2AddVLineEnd, "JI)I", (jlong h, jint id), h, id)
PRINTER(jint, Int, nativeEpos2AddLayout, "JIJJJJJJ)I",
        (jlong h, jint type, jlong w, jlong ht, jlong top, jlong bottom, jlong cut, jlong label),
        h, type, w, ht, top, bottom, cut, label)
PRINTER(jint, Int, nativeEpos2SetBufferingEnabled, "JI)I", (jlong h, jint method), h, method)
PRINTER(jint, Int, nativeEpos2ForceStopSound, "JI)I", (jlong h, jint duration), h, duration)
PRINTER(jint, Int, nativeEpos2ForceCommand, "J[BI)I", (jlong h, jbyteArray data, jint timeout),
        h, data, timeout)
PRINTER(jobject, Object, nativeEpos2GetAdmin, "J)" S, (jlong h), h)
PRINTER(jobject, Object, nativeEpos2GetLocation, "J)" S, (jlong h), h)
PRINTER(jint, Int, nativeEpos2GetMaintenanceCounter, "JII[I)I",
        (jlong h, jint timeout, jint type, jintArray value), h, timeout, type, value)
PRINTER(jint, Int, nativeEpos2ResetMaintenanceCounter, "JII)I",
        (jlong h, jint timeout, jint type), h, timeout, type)
PRINTER(jint, Int, nativeEpos2GetPrinterSetting, "JII[I)I",
        (jlong h, jint timeout, jint type, jintArray value), h, timeout, type, value)
PRINTER(jint, Int, nativeEpos2SetPrinterSetting, "JI[I[I)I",
        (jlong h, jint timeout, jintArray types, jintArray values), h, timeout, types, values)
PRINTER(jint, Int, nativeEpos2GetPrinterInformation, "JI)I", (jlong h, jint timeout), h, timeout)
PRINTER(jint, Int, nativeEpos2VerifyPassword, "JI" S ")I",
        (jlong h, jint timeout, jstring password), h, timeout, password)
PRINTER(jint, Int, nativeEpos2GetPrinterSettingEx, "JI)I", (jlong h, jint keys), h, keys)
PRINTER(jint, Int, nativeEpos2SetPrinterSettingEx, "JI" S ")I",
        (jlong h, jint keys, jstring json), h, keys, json)
PRINTER(jobject, Object, nativeEpos2GetNetworkStatus,
        "JI)Lcom/epson/epos2/printer/PrinterNetworkStatusInfo;", (jlong h, jint timeout), h, timeout)
PRINTER(jint, Int, nativeEpos2GetPrinterMode, "J)I", (jlong h), h)
PRINTER(jint, Int, nativeEpos2GetFirmwareInformation, "JI[" S ")I",
        (jlong h, jint timeout, jobjectArray json), h, timeout, json)

STATIC(printer_Printer, jobject, Object, nativeEpos2LXPVKGUE, S ")" S, (jstring id), id)
STATIC(printer_Printer, jobject, Object, nativeEpos2ZMKLWTQV, S ")" S, (jstring pw), pw)
STATIC(storage_ConnectionInfo, jint, Int, nativeEpos2SetStoragePath, S ")I", (jstring path), path)
STATIC(discovery_Discovery, jint, Int, nativeEpos2DiscoveryStart,
       O "Lcom/epson/epos2/discovery/FilterOption;)I", (jobject context, jobject filter),
       context, filter)

JNIEXPORT jint JNICALL Java_com_epson_epos2_discovery_Discovery_nativeEpos2DiscoveryStop(
    JNIEnv *env, jclass self) {
  return callInt(env, "nativeEpos2DiscoveryStop", "()I");
}

JNIEXPORT jobject JNICALL Java_com_epson_epos2_Log_nativeEpos2GetSdkVersion(JNIEnv *env,
                                                                           jclass self) {
  return callObject(env, "nativeEpos2GetSdkVersion", "()" S);
}

JNIEXPORT jint JNICALL Java_com_epson_epos2_OutputLog_nativeReadLogSettings(
    JNIEnv *env, jclass self, jstring a, jstring b, jstring c, jstring d, jstring e, jstring f,
    jstring g, jstring h, jstring i) {
  return callInt(env, "nativeReadLogSettings", "(" S S S S S S S S S ")I", a, b, c, d, e, f, g, h,
                 i);
}

JNIEXPORT void JNICALL Java_com_epson_epos2_OutputLog_nativeLogOutput(
    JNIEnv *env, jclass self, jint type, jlong handle, jstring function, jint result,
    jstring text) {
  callVoid(env, "nativeLogOutput", "(IJ" S "I" S ")V", type, handle, function, result, text);
}

JNIEXPORT void JNICALL Java_com_epson_epos2_OutputLog_nativeLogOutputJava(
    JNIEnv *env, jclass self, jint type, jlong handle, jstring function, jint result,
    jstring text) {
  callVoid(env, "nativeLogOutput", "(IJ" S "I" S ")V", type, handle, function, result, text);
}
