/*
 * native-lib: the MPiD session behind MpidService's native methods, with OpenSSL 3 libcrypto.
 *
 * Session (mpidEncryptInternal): the token's last 68 bytes are a 64-byte ECDSA P-256/SHA-256
 * signature r||s over all the bytes before it, then the device's 4-byte salt. The signature is
 * checked with the manufacturer key X||Y (64 bytes). The app then makes an ephemeral P-256 key
 * pair and agrees a 32-byte secret (ECDH, the shared point's X) with the device's compressed key
 * (token offset 25, 33 bytes):
 *   session key = HKDF-SHA256(ikm = secret, salt = device salt (4) || app salt (4),
 *                             info = "MPiD session key"), 32 bytes, for AES-256-GCM.
 * The device is told the app's compressed public key (33) || the app salt (4).
 *
 * Frame, both directions (big-endian; CRC = CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF):
 *   header  body length L (2) || CRC of those 2 bytes (2)
 *   body    nonce (12, random per frame) || AES-256-GCM ciphertext (n) || tag (16), L = n + 28;
 *           the 4 header bytes are the GCM additional data
 *   CRC of the L body bytes (2)
 * A frame is 4 + L + 2 bytes; its header tells where it ends.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/kdf.h>
#include <openssl/params.h>
#include <openssl/rand.h>

/* MpidService.MpidStatus in declared order: each value is the Java constant's ordinal. */
enum {
    MPID_OKAY, MPID_E_CONTROLLER_NOT_INITIALIZED, MPID_E_CONTEXT_NOT_INITIALIZED,
    MPID_E_NULL_BUFFER, MPID_E_BUFFER_NOT_INITIALIZED, MPID_E_BUFFER_FULL, MPID_E_BUFFER_IN_USE,
    MPID_E_BUFFER_UNEXPECTED_STATE, MPID_E_BUFFER_UNKNOWN, MPID_E_HEADER_CRC_INVALID,
    MPID_E_BODY_CRC_INVALID, MPID_E_BODY_ENCRYPTION_INVALID, MPID_E_COMPAT_LENGTH,
    MPID_E_BODY_LENGTH_EXCEEDED, MPID_E_NO_FREE_BUFFERS, MPID_E_TX_FAILED, MPID_E_UNKNOWN,
    MPID_E_VERIFICATION_FAILED
};

#define HDR 4
#define NONCE 12
#define TAG 16
#define MAX_BODY 0xFFFF
#define KDF_INFO "MPiD session key"
#define HANDLER "com/zalmefen/wellevex/mpidlibrary/mpid/MpidJniHandler"

/* app_pub: the app's compressed public key (33) || the app salt (4), as the device is told. */
static unsigned char app_pub[37], peer_pub[33], session_key[32];
static int has_session;

static unsigned crc16(const unsigned char *p, size_t n) {
    unsigned crc = 0xFFFF;
    while (n--) {
        crc ^= (unsigned) *p++ << 8;
        for (int i = 0; i < 8; i++)
            crc = (crc & 0x8000) ? (crc << 1) ^ 0x1021 : crc << 1;
        crc &= 0xFFFF;
    }
    return crc;
}

static void put16(unsigned char *p, unsigned v) { p[0] = (unsigned char) (v >> 8); p[1] = (unsigned char) v; }
static unsigned get16(const unsigned char *p) { return (unsigned) p[0] << 8 | p[1]; }

/* A P-256 public key from an encoded point (0x04||X||Y, or compressed). NULL if not on the curve. */
static EVP_PKEY *ec_public_key(const unsigned char *point, size_t len) {
    EVP_PKEY *pkey = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "EC", NULL);
    OSSL_PARAM params[] = {
        OSSL_PARAM_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, (char *) "P-256", 0),
        OSSL_PARAM_octet_string(OSSL_PKEY_PARAM_PUB_KEY, (void *) point, len),
        OSSL_PARAM_END
    };
    if (ctx == NULL || EVP_PKEY_fromdata_init(ctx) <= 0
            || EVP_PKEY_fromdata(ctx, &pkey, EVP_PKEY_PUBLIC_KEY, params) <= 0)
        pkey = NULL;
    EVP_PKEY_CTX_free(ctx);
    return pkey;
}

/* ECDSA P-256/SHA-256 of msg with the key X||Y (64) and the signature r||s (64). */
static int verify_raw(const unsigned char *msg, size_t n, const unsigned char *xy, const unsigned char *rs) {
    unsigned char point[65], der[80], *p = der;
    int ok = 0, der_len;
    point[0] = 0x04;
    memcpy(point + 1, xy, 64);
    EVP_PKEY *key = ec_public_key(point, sizeof point);
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    ECDSA_SIG *sig = ECDSA_SIG_new();
    if (key && md && sig && ECDSA_SIG_set0(sig, BN_bin2bn(rs, 32, NULL), BN_bin2bn(rs + 32, 32, NULL))
            && (der_len = i2d_ECDSA_SIG(sig, &p)) > 0
            && EVP_DigestVerifyInit(md, NULL, EVP_sha256(), NULL, key) == 1)
        ok = EVP_DigestVerify(md, der, (size_t) der_len, msg, n) == 1;
    ECDSA_SIG_free(sig);
    EVP_MD_CTX_free(md);
    EVP_PKEY_free(key);
    return ok;
}

static int hkdf(const unsigned char *secret, const unsigned char *salt, unsigned char *out) {
    EVP_KDF *kdf = EVP_KDF_fetch(NULL, "HKDF", NULL);
    EVP_KDF_CTX *ctx = EVP_KDF_CTX_new(kdf);
    OSSL_PARAM params[] = {
        OSSL_PARAM_utf8_string(OSSL_KDF_PARAM_DIGEST, (char *) "SHA256", 0),
        OSSL_PARAM_octet_string(OSSL_KDF_PARAM_KEY, (void *) secret, 32),
        OSSL_PARAM_octet_string(OSSL_KDF_PARAM_SALT, (void *) salt, 8),
        OSSL_PARAM_octet_string(OSSL_KDF_PARAM_INFO, (void *) KDF_INFO, sizeof KDF_INFO - 1),
        OSSL_PARAM_END
    };
    int ok = ctx && EVP_KDF_derive(ctx, out, 32, params) > 0;
    EVP_KDF_CTX_free(ctx);
    EVP_KDF_free(kdf);
    return ok;
}

/* AES-256-GCM with the session key, the frame's header as additional data: enc seals n bytes
 * and writes the tag, !enc opens them and checks the tag. in and out may be the same. */
static int gcm(int enc, const unsigned char *nonce, const unsigned char *header,
               const unsigned char *in, int n, unsigned char *out, unsigned char *tag) {
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int len, ok = c && EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, session_key, nonce, enc) > 0
            && EVP_CipherUpdate(c, NULL, &len, header, HDR) > 0
            && EVP_CipherUpdate(c, out, &len, in, n) > 0
            && (enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, TAG, tag) > 0)
            && EVP_CipherFinal_ex(c, out + len, &len) > 0
            && (!enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, TAG, tag) > 0);
    EVP_CIPHER_CTX_free(c);
    return ok;
}

/* Calls the static MpidJniHandler.<method>(byte[]) with n bytes. */
static void to_java(JNIEnv *env, const char *method, const unsigned char *b, size_t n) {
    jclass cls = (*env)->FindClass(env, HANDLER);
    jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, method, "([B)V") : NULL;
    jbyteArray a = m ? (*env)->NewByteArray(env, (jsize) n) : NULL;
    if (a == NULL)
        return;
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) b);
    (*env)->CallStaticVoidMethod(env, cls, m, a);
}

JNIEXPORT jint JNICALL
Java_com_zalmefen_wellevex_mpidlibrary_mpid_MpidService_mpidEncryptInternal(
        JNIEnv *env, jobject thiz, jbyteArray jtoken, jbyteArray jkey, jbyteArray jsalt) {
    unsigned char token[182], key[64], salt[8], secret[32], point[65];
    size_t secret_len = sizeof secret, point_len = 0;
    if (jtoken == NULL || jkey == NULL || jsalt == NULL)
        return MPID_E_NULL_BUFFER;
    jsize n = (*env)->GetArrayLength(env, jtoken);
    has_session = 0;
    if ((n != 136 && n != 182) || (*env)->GetArrayLength(env, jkey) != 64
            || (*env)->GetArrayLength(env, jsalt) != 4)
        return MPID_E_VERIFICATION_FAILED;
    (*env)->GetByteArrayRegion(env, jtoken, 0, n, (jbyte *) token);
    (*env)->GetByteArrayRegion(env, jkey, 0, 64, (jbyte *) key);
    memcpy(salt, token + n - 4, 4);                              /* device salt || app salt */
    (*env)->GetByteArrayRegion(env, jsalt, 0, 4, (jbyte *) salt + 4);
    if (!verify_raw(token, (size_t) n - 68, key, token + n - 68))
        return MPID_E_VERIFICATION_FAILED;

    EVP_PKEY *mine = EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256");
    EVP_PKEY *peer = ec_public_key(token + 25, 33);
    EVP_PKEY_CTX *dh = mine ? EVP_PKEY_CTX_new_from_pkey(NULL, mine, NULL) : NULL;
    int ok = peer && dh
            && EVP_PKEY_get_octet_string_param(mine, OSSL_PKEY_PARAM_ENCODED_PUBLIC_KEY,
                                               point, sizeof point, &point_len)
            && point_len == sizeof point
            && EVP_PKEY_derive_init(dh) > 0 && EVP_PKEY_derive_set_peer(dh, peer) > 0
            && EVP_PKEY_derive(dh, secret, &secret_len) > 0 && secret_len == sizeof secret
            && hkdf(secret, salt, session_key);
    EVP_PKEY_CTX_free(dh);
    EVP_PKEY_free(peer);
    EVP_PKEY_free(mine);
    if (!ok)
        return MPID_E_UNKNOWN;
    app_pub[0] = (unsigned char) (0x02 | (point[64] & 1));       /* 0x04||X||Y compressed */
    memcpy(app_pub + 1, point + 1, 32);
    memcpy(app_pub + 33, salt + 4, 4);
    memcpy(peer_pub, token + 25, 33);
    has_session = 1;
    return MPID_OKAY;
}

/* n bytes of the session as a Java array, or NULL without a session. */
static jbyteArray session_bytes(JNIEnv *env, const unsigned char *b, jsize n) {
    jbyteArray a = has_session ? (*env)->NewByteArray(env, n) : NULL;
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

JNIEXPORT jbyteArray JNICALL
Java_com_zalmefen_wellevex_mpidlibrary_mpid_MpidService_mpidGetPublicKeyAndSalt(JNIEnv *env, jobject thiz) {
    return session_bytes(env, app_pub, 37);
}

JNIEXPORT jbyteArray JNICALL
Java_com_zalmefen_wellevex_mpidlibrary_mpid_MpidService_mpidGetPublicKeyCompressed(JNIEnv *env, jobject thiz) {
    return session_bytes(env, app_pub, 33);
}

JNIEXPORT jbyteArray JNICALL
Java_com_zalmefen_wellevex_mpidlibrary_mpid_MpidService_returnPeerPublicKey(JNIEnv *env, jobject thiz) {
    return session_bytes(env, peer_pub, 33);
}

JNIEXPORT jstring JNICALL
Java_com_zalmefen_wellevex_mpidlibrary_mpid_MpidService_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, OpenSSL_version(OPENSSL_VERSION));
}

JNIEXPORT jint JNICALL
Java_com_zalmefen_wellevex_mpidlibrary_mpid_MpidService_mpidEncryptDataInternal(
        JNIEnv *env, jobject thiz, jbyteArray jin) {
    if (!has_session)
        return MPID_E_CONTEXT_NOT_INITIALIZED;
    if (jin == NULL)
        return MPID_E_NULL_BUFFER;
    jsize n = (*env)->GetArrayLength(env, jin);
    size_t body = (size_t) n + NONCE + TAG;
    if (body > MAX_BODY)
        return MPID_E_BODY_LENGTH_EXCEEDED;
    unsigned char *f = malloc(HDR + body + 2), *ct;
    if (f == NULL)
        return MPID_E_NO_FREE_BUFFERS;
    ct = f + HDR + NONCE;
    put16(f, (unsigned) body);
    put16(f + 2, crc16(f, 2));
    (*env)->GetByteArrayRegion(env, jin, 0, n, (jbyte *) ct);
    int status = MPID_E_UNKNOWN;
    if (RAND_bytes(f + HDR, NONCE) > 0 && gcm(1, f + HDR, f, ct, n, ct, ct + n)) {
        put16(f + HDR + body, crc16(f + HDR, body));
        to_java(env, "sendEncryptedPacket", f, HDR + body + 2);
        status = MPID_OKAY;
    }
    free(f);
    return status;
}

JNIEXPORT jint JNICALL
Java_com_zalmefen_wellevex_mpidlibrary_mpid_MpidService_mpidDecryptDataInternal(
        JNIEnv *env, jobject thiz, jbyteArray jin) {
    if (!has_session)
        return MPID_E_CONTEXT_NOT_INITIALIZED;
    if (jin == NULL)
        return MPID_E_NULL_BUFFER;
    jsize n = (*env)->GetArrayLength(env, jin);
    if (n < HDR)
        return MPID_E_COMPAT_LENGTH;
    unsigned char *f = malloc((size_t) n);
    if (f == NULL)
        return MPID_E_NO_FREE_BUFFERS;
    (*env)->GetByteArrayRegion(env, jin, 0, n, (jbyte *) f);
    size_t body = get16(f);
    int m = (int) body - NONCE - TAG, status;
    if (crc16(f, 2) != get16(f + 2))
        status = MPID_E_HEADER_CRC_INVALID;
    else if (HDR + body + 2 > (size_t) n)
        status = MPID_E_BODY_LENGTH_EXCEEDED;
    else if (HDR + body + 2 < (size_t) n || m < 0)
        status = MPID_E_COMPAT_LENGTH;
    else if (crc16(f + HDR, body) != get16(f + HDR + body))
        status = MPID_E_BODY_CRC_INVALID;
    else if (!gcm(0, f + HDR, f, f + HDR + NONCE, m, f + HDR + NONCE, f + HDR + NONCE + m))
        status = MPID_E_BODY_ENCRYPTION_INVALID;
    else {
        to_java(env, "processDecryptedPacket", f + HDR + NONCE, (size_t) m);
        status = MPID_OKAY;
    }
    free(f);
    return status;
}

JNIEXPORT jboolean JNICALL
Java_com_zalmefen_wellevex_mpidlibrary_mpid_MpidService_verifySignatureInternal(
        JNIEnv *env, jobject thiz, jbyteArray jpayload, jbyteArray jkey, jbyteArray jsig) {
    unsigned char key[64], sig[64];
    if (jpayload == NULL || jkey == NULL || jsig == NULL
            || (*env)->GetArrayLength(env, jkey) != 64 || (*env)->GetArrayLength(env, jsig) != 64)
        return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, jpayload);
    unsigned char *msg = malloc((size_t) n + 1);
    if (msg == NULL)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, jkey, 0, 64, (jbyte *) key);
    (*env)->GetByteArrayRegion(env, jsig, 0, 64, (jbyte *) sig);
    (*env)->GetByteArrayRegion(env, jpayload, 0, n, (jbyte *) msg);
    int ok = verify_raw(msg, (size_t) n, key, sig);
    free(msg);
    return ok ? JNI_TRUE : JNI_FALSE;
}
