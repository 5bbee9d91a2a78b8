/*
 * Stand-in for the zx242 ad-hoc radio modem and its driver libadhoc.zx242.so; it is neither.
 * The build compiles it into target/libadhoc.zx242.so, which AdHocManager loads as it would load the driver.
 * It keeps what the manager sends the modem, and reports to the manager what the far side
 * (java/zx242/Modem.java) makes the modem hear, the way the driver does.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jbyte *data;
    jint len;
} Frame;

enum { USER_DATA, SLIP_PTL, PTT_STATE, BD_MSG, EXTRA_DATA, SENT_INPUTS };
enum { HEARD_USER_DATA, HEARD_NETWORK_STATUS, HEARD_PCM_VOICE, HEARD_CHANNELS };

static Frame sent[SENT_INPUTS];
static Frame heard[HEARD_CHANNELS];
static jobject manager;
static jint netType;
static jint extraType;
static jboolean enabled;
static char ethernetIP[64];

static void keepBytes(Frame *f, const void *data, jint len) {
    free(f->data);
    f->data = malloc(len > 0 ? len : 1);
    memcpy(f->data, data, len);
    f->len = len;
}

static jint keepArray(JNIEnv *env, Frame *f, jbyteArray array) {
    jint len = (*env)->GetArrayLength(env, array);
    jbyte *data = (*env)->GetByteArrayElements(env, array, NULL);
    keepBytes(f, data, len);
    (*env)->ReleaseByteArrayElements(env, array, data, JNI_ABORT);
    return len;
}

static jint readHeard(JNIEnv *env, int channel, jbyteArray buffer, jint size) {
    Frame *f = &heard[channel];
    jint len = f->len < size ? f->len : size;
    (*env)->SetByteArrayRegion(env, buffer, 0, len, f->data);
    return len;
}

static void report(JNIEnv *env, const char *method, const char *signature, jvalue arg) {
    if (manager == NULL) {
        return; /* the device is not open: nobody to report to */
    }
    jclass cls = (*env)->GetObjectClass(env, manager);
    jmethodID id = (*env)->GetMethodID(env, cls, method, signature);
    (*env)->CallVoidMethodA(env, manager, id, &arg);
}

/* The driver's side: AdHocManager's private native methods. */

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_initNative(JNIEnv *env, jobject self, jint flag) {
    if (manager != NULL) {
        (*env)->DeleteGlobalRef(env, manager);
    }
    manager = (*env)->NewGlobalRef(env, self);
    netType = flag;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_setEnabledNative(JNIEnv *env, jobject self, jboolean on) {
    if (manager == NULL) {
        return -1; /* the device is not open */
    }
    enabled = on;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_sendUserDataNative(JNIEnv *env, jobject self, jbyteArray buffer) {
    return keepArray(env, &sent[USER_DATA], buffer);
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_sendDataSlipPtlNative(JNIEnv *env, jobject self, jbyteArray buffer) {
    return keepArray(env, &sent[SLIP_PTL], buffer);
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_setPttStateNative(JNIEnv *env, jobject self, jbyteArray buffer) {
    return keepArray(env, &sent[PTT_STATE], buffer);
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_sendBDMsg2AdHocNative(JNIEnv *env, jobject self, jstring gga) {
    const char *text = (*env)->GetStringUTFChars(env, gga, NULL);
    jint len = (jint) strlen(text);
    keepBytes(&sent[BD_MSG], text, len);
    (*env)->ReleaseStringUTFChars(env, gga, text);
    return len;
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_sendExtraDataNative(JNIEnv *env, jobject self, jint type, jbyteArray data) {
    extraType = type;
    return keepArray(env, &sent[EXTRA_DATA], data);
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_readUserDataNative(JNIEnv *env, jobject self, jbyteArray buffer, jint size) {
    return readHeard(env, HEARD_USER_DATA, buffer, size);
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_readNetWorkStatusNative(JNIEnv *env, jobject self, jbyteArray buffer, jint size) {
    return readHeard(env, HEARD_NETWORK_STATUS, buffer, size);
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_readPcmVoiceNative(JNIEnv *env, jobject self, jbyteArray buffer, jint size) {
    return readHeard(env, HEARD_PCM_VOICE, buffer, size);
}

JNIEXPORT jint JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_setEthernetIPNative(JNIEnv *env, jobject self, jstring ip) {
    const char *text = (*env)->GetStringUTFChars(env, ip, NULL);
    strncpy(ethernetIP, text, sizeof ethernetIP - 1);
    (*env)->ReleaseStringUTFChars(env, ip, text);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_selbenex_multimode_mmm_adhoc_AdHocManager_getEthernetIPNative(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, ethernetIP);
}

/* The far side: zx242.Modem's static native methods. */

JNIEXPORT void JNICALL Java_zx242_Modem_hearUserData(JNIEnv *env, jclass cls, jbyteArray ipPacket) {
    keepArray(env, &heard[HEARD_USER_DATA], ipPacket);
    report(env, "reportUserData", "(J)V", (jvalue) {.j = 0});
}

JNIEXPORT void JNICALL Java_zx242_Modem_hearNetWorkStatus(JNIEnv *env, jclass cls, jint type, jbyteArray data) {
    keepArray(env, &heard[HEARD_NETWORK_STATUS], data);
    report(env, "reportNetWorkStatus", "(I)V", (jvalue) {.i = type});
}

JNIEXPORT void JNICALL Java_zx242_Modem_hearPcmVoice(JNIEnv *env, jclass cls, jbyteArray pcm, jlong timestamp) {
    keepArray(env, &heard[HEARD_PCM_VOICE], pcm);
    report(env, "reportPcmVoice", "(J)V", (jvalue) {.j = timestamp});
}

JNIEXPORT jbyteArray JNICALL Java_zx242_Modem_takeSent(JNIEnv *env, jclass cls, jint input) {
    Frame *f = &sent[input];
    if (f->data == NULL) {
        return NULL;
    }
    jbyteArray array = (*env)->NewByteArray(env, f->len);
    (*env)->SetByteArrayRegion(env, array, 0, f->len, f->data);
    free(f->data);
    f->data = NULL;
    f->len = 0;
    return array;
}

JNIEXPORT void JNICALL Java_zx242_Modem_unplug(JNIEnv *env, jclass cls) {
    (*env)->DeleteGlobalRef(env, manager);
    manager = NULL;
}

JNIEXPORT jint JNICALL Java_zx242_Modem_extraType(JNIEnv *env, jclass cls) {
    return extraType;
}

JNIEXPORT jint JNICALL Java_zx242_Modem_netType(JNIEnv *env, jclass cls) {
    return netType;
}

JNIEXPORT jboolean JNICALL Java_zx242_Modem_isOn(JNIEnv *env, jclass cls) {
    return enabled;
}
