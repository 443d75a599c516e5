/*
 * Stand-in for the native StarXpandCommandParser library that
 * com.starmicronics.stario10.internal.starxpandcommand.StarXpandCommandParser loads. It provides
 * that class's two natives and hands their work to standin.starxpand.CommandDocument (stubs/):
 * a() turns a command document into the bytes of an emulation, b() fills a template from field
 * data and returns the CommandResult built here. It provides no other native: a call of one fails
 * with UnsatisfiedLinkError, and a Java exception thrown by the work reaches the caller as it is.
 */
#include <jni.h>
#include <stdlib.h>

#define PARSER(name) Java_com_starmicronics_stario10_internal_starxpandcommand_StarXpandCommandParser_##name

static jmethodID work(JNIEnv *env, jclass *document, const char *name, const char *signature) {
  *document = (*env)->FindClass(env, "standin/starxpand/CommandDocument");
  return *document == NULL ? NULL : (*env)->GetStaticMethodID(env, *document, name, signature);
}

JNIEXPORT jbyteArray JNICALL PARSER(a)(JNIEnv *env, jobject self, jstring command,
                                       jstring emulation, jstring model) {
  jclass document;
  jmethodID build = work(env, &document, "build", "(Ljava/lang/String;Ljava/lang/String;)[B");
  (void) self;
  (void) model; /* no model needs bytes of its own */
  if (build == NULL) return NULL;
  return (jbyteArray) (*env)->CallStaticObjectMethod(env, document, build, command, emulation);
}

JNIEXPORT jobject JNICALL PARSER(b)(JNIEnv *env, jobject self, jstring command, jstring fieldData) {
  jclass document, result;
  jmethodID fill = work(env, &document, "fill",
                        "(Ljava/lang/String;Ljava/lang/String;)[Ljava/lang/String;");
  jmethodID init;
  jobjectArray filled;
  jstring code;
  const char *text;
  jint logCode;
  (void) self;
  if (fill == NULL) return NULL;
  filled = (jobjectArray) (*env)->CallStaticObjectMethod(env, document, fill, command, fieldData);
  if ((*env)->ExceptionCheck(env)) return NULL;
  result = (*env)->FindClass(env, "com/starmicronics/stario10/internal/starxpandcommand/CommandResult");
  if (result == NULL) return NULL;
  init = (*env)->GetMethodID(env, result, "<init>",
                             "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V");
  if (init == NULL) return NULL;
  /* fill() gives {command, logCode, logMessage, logDetail}, the code as decimal text. */
  code = (jstring) (*env)->GetObjectArrayElement(env, filled, 1);
  text = (*env)->GetStringUTFChars(env, code, NULL);
  if (text == NULL) return NULL;
  logCode = (jint) atoi(text);
  (*env)->ReleaseStringUTFChars(env, code, text);
  return (*env)->NewObject(env, result, init, (*env)->GetObjectArrayElement(env, filled, 0), logCode,
                           (*env)->GetObjectArrayElement(env, filled, 2),
                           (*env)->GetObjectArrayElement(env, filled, 3));
}
