/*
 * USB 安全密钥厂商库 libskfsec.so.1 的替身（stand-in），不是厂商的实现。
 * 设备与厂商库在此不可得：本文件实现 SecLibrary 声明的各函数，
 * 用 Debian 的 OpenSSL（libcrypto）的 SM2/SM3/SM4 做真实的密码运算。
 * 替身设备的 SM2 私钥是 stubs 构建生成的密钥文件 UKEY_KEY_FILE（由 Makefile 编入）。
 * 返回 0 表示成功，非 0 表示失败；失败原因由 SEC_ErrLog 打印。
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define SGD_SM4_ECB 0x00000401
#define PUB_KEY_LEN 65

/* SM2 签名默认的用户标识 */
static const char SM2_ID[] = "1234567812345678";

static EVP_PKEY *device_key;
static const char *last_error = "";

static int fail(const char *message)
{
    last_error = message;
    return 1;
}

/* 由 65 字节的未压缩公钥（04||X||Y）构造 SM2 公钥 */
static EVP_PKEY *sm2_public_key(const unsigned char *pub)
{
    EVP_PKEY *key = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    OSSL_PARAM params[] = {
        OSSL_PARAM_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, (char *)"SM2", 0),
        OSSL_PARAM_octet_string(OSSL_PKEY_PARAM_PUB_KEY, (void *)pub, PUB_KEY_LEN),
        OSSL_PARAM_END
    };
    if (ctx == NULL || EVP_PKEY_fromdata_init(ctx) <= 0
            || EVP_PKEY_fromdata(ctx, &key, EVP_PKEY_PUBLIC_KEY, params) <= 0)
        key = NULL;
    EVP_PKEY_CTX_free(ctx);
    return key;
}

/* SM3 摘要（含 Z 值）的签名或验签上下文 */
static EVP_MD_CTX *sm2_digest_ctx(EVP_PKEY *key, int sign)
{
    OSSL_PARAM params[] = {
        OSSL_PARAM_octet_string(OSSL_PKEY_PARAM_DIST_ID, (void *)SM2_ID, sizeof(SM2_ID) - 1),
        OSSL_PARAM_END
    };
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    if (md == NULL || key == NULL
            || (sign ? EVP_DigestSignInit_ex(md, NULL, "SM3", NULL, NULL, key, params)
                     : EVP_DigestVerifyInit_ex(md, NULL, "SM3", NULL, NULL, key, params)) <= 0) {
        EVP_MD_CTX_free(md);
        return NULL;
    }
    return md;
}

/* SM4-ECB，PKCS#7 填充；*outLen 入为容量，出为长度 */
static int sm4_ecb(int enc, const unsigned char *key, const unsigned char *in, int inLen,
                   unsigned char *out, int *outLen)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    unsigned char *buf = malloc(inLen + 16);
    int n1 = 0, n2 = 0;
    int ok = ctx != NULL && buf != NULL && inLen >= 0
            && EVP_CipherInit_ex(ctx, EVP_sm4_ecb(), NULL, key, NULL, enc) > 0
            && EVP_CipherUpdate(ctx, buf, &n1, in, inLen) > 0
            && EVP_CipherFinal_ex(ctx, buf + n1, &n2) > 0
            && n1 + n2 <= *outLen;
    if (ok) {
        memcpy(out, buf, n1 + n2);
        *outLen = n1 + n2;
    }
    free(buf);
    EVP_CIPHER_CTX_free(ctx);
    return ok ? 0 : fail(enc ? "SM4 encryption failed" : "SM4 decryption failed");
}

int SEC_InitDev(void)
{
    FILE *f = fopen(UKEY_KEY_FILE, "r");
    EVP_PKEY *key;
    /* 重新打开设备：打开失败时设备处于未打开状态 */
    EVP_PKEY_free(device_key);
    device_key = NULL;
    if (f == NULL)
        return fail("SEC_InitDev: cannot open device key " UKEY_KEY_FILE);
    key = PEM_read_PrivateKey(f, NULL, NULL, NULL);
    fclose(f);
    if (key == NULL || !EVP_PKEY_is_a(key, "SM2")) {
        EVP_PKEY_free(key);
        return fail("SEC_InitDev: no SM2 private key in " UKEY_KEY_FILE);
    }
    device_key = key;
    return 0;
}

int SEC_GenRandom(unsigned char *pucRandom, int uiRandomLen)
{
    return uiRandomLen >= 0 && RAND_bytes(pucRandom, uiRandomLen) == 1 ? 0 : fail("SEC_GenRandom failed");
}

int SEC_DigestECCSign(unsigned char *pData, int uiDataLen, unsigned char *signData, int *uiSignDataLen)
{
    EVP_MD_CTX *md = sm2_digest_ctx(device_key, 1);
    size_t len = *uiSignDataLen;
    int ok = md != NULL && EVP_DigestSign(md, signData, &len, pData, uiDataLen) > 0;
    EVP_MD_CTX_free(md);
    if (!ok)
        return fail("SEC_DigestECCSign failed");
    *uiSignDataLen = (int)len;
    return 0;
}

int SEC_DigestECCVerify(unsigned char *pPublicKey, unsigned char *pData, int uiDataLen,
                        unsigned char *signData, int uiSignDataLen)
{
    EVP_PKEY *key = sm2_public_key(pPublicKey);
    EVP_MD_CTX *md = sm2_digest_ctx(key, 0);
    int ok = md != NULL && EVP_DigestVerify(md, signData, uiSignDataLen, pData, uiDataLen) == 1;
    EVP_MD_CTX_free(md);
    EVP_PKEY_free(key);
    return ok ? 0 : fail("SEC_DigestECCVerify: signature not valid");
}

int SEC_EnvelopedEncrypt(unsigned char *pPublicKey, unsigned char *pucData, int uiDataLen,
                         unsigned char *pEnvelopedKey, int *EnvelopedKeyLen,
                         unsigned char *pEncryptedData, int *pEncryptedDataLen)
{
    unsigned char sm4Key[16];
    EVP_PKEY *key;
    EVP_PKEY_CTX *ctx;
    size_t len = 0;
    int ok;
    if (RAND_bytes(sm4Key, sizeof(sm4Key)) != 1)
        return fail("SEC_EnvelopedEncrypt: no random key");
    if (sm4_ecb(1, sm4Key, pucData, uiDataLen, pEncryptedData, pEncryptedDataLen) != 0)
        return 1;
    key = sm2_public_key(pPublicKey);
    ctx = key == NULL ? NULL : EVP_PKEY_CTX_new(key, NULL);
    ok = ctx != NULL && EVP_PKEY_encrypt_init(ctx) > 0
            && EVP_PKEY_encrypt(ctx, NULL, &len, sm4Key, sizeof(sm4Key)) > 0
            && len <= (size_t)*EnvelopedKeyLen
            && EVP_PKEY_encrypt(ctx, pEnvelopedKey, &len, sm4Key, sizeof(sm4Key)) > 0;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    OPENSSL_cleanse(sm4Key, sizeof(sm4Key));
    if (!ok)
        return fail("SEC_EnvelopedEncrypt: SM2 encryption of the key failed");
    *EnvelopedKeyLen = (int)len;
    return 0;
}

int SEC_EnvelopedDecrypt(unsigned char *pEnvelopedKey, int EnvelopedKeyLen,
                         unsigned char *pEncryptedData, int pEncryptedDataLen,
                         unsigned char *pucData, int *uiDataLen)
{
    unsigned char sm4Key[64];
    size_t len = sizeof(sm4Key);
    int ret;
    EVP_PKEY_CTX *ctx = device_key == NULL ? NULL : EVP_PKEY_CTX_new(device_key, NULL);
    int ok = ctx != NULL && EVP_PKEY_decrypt_init(ctx) > 0
            && EVP_PKEY_decrypt(ctx, sm4Key, &len, pEnvelopedKey, EnvelopedKeyLen) > 0
            && len == 16;
    EVP_PKEY_CTX_free(ctx);
    if (!ok)
        return fail("SEC_EnvelopedDecrypt: SM2 decryption of the key failed");
    ret = sm4_ecb(0, sm4Key, pEncryptedData, pEncryptedDataLen, pucData, uiDataLen);
    OPENSSL_cleanse(sm4Key, sizeof(sm4Key));
    return ret;
}

int SEC_Sm4Enc(int iSGD_SMALG, unsigned char *pucKey, unsigned char *iv, int ivLen,
               unsigned char *pucData, int uiDataLen, unsigned char *pData, int *pDataLen)
{
    if (iSGD_SMALG != SGD_SM4_ECB)
        return fail("SEC_Sm4Enc: unsupported algorithm");
    return sm4_ecb(1, pucKey, pucData, uiDataLen, pData, pDataLen);
}

int SEC_Sm4Dec(int iSGD_SMALG, unsigned char *pucKey, unsigned char *iv, int ivLen,
               unsigned char *pData, int uiDataLen, unsigned char *pucData, int *pDataLen)
{
    if (iSGD_SMALG != SGD_SM4_ECB)
        return fail("SEC_Sm4Dec: unsupported algorithm");
    return sm4_ecb(0, pucKey, pData, uiDataLen, pucData, pDataLen);
}

int SEC_ReadFile(unsigned char *pucFilePath, unsigned char *pucCert, int *pulCertLen)
{
    FILE *f = fopen((const char *)pucFilePath, "rb");
    size_t len;
    int larger, error;
    if (f == NULL)
        return fail("SEC_ReadFile: cannot open file");
    len = fread(pucCert, 1, *pulCertLen, f);
    larger = fgetc(f) != EOF;
    error = ferror(f);
    fclose(f);
    if (error)
        return fail("SEC_ReadFile: read error");
    if (larger)
        return fail("SEC_ReadFile: file larger than the buffer");
    *pulCertLen = (int)len;
    return 0;
}

int SEC_GetCertPubKey(unsigned char *pucCert, int ulCertLen, unsigned char *pucPublicKey)
{
    const unsigned char *p = pucCert;
    X509 *cert = d2i_X509(NULL, &p, ulCertLen);
    EVP_PKEY *key = cert == NULL ? NULL : X509_get0_pubkey(cert);
    size_t len = 0;
    int ok = key != NULL && EVP_PKEY_get_octet_string_param(key, OSSL_PKEY_PARAM_ENCODED_PUBLIC_KEY,
                                                             pucPublicKey, PUB_KEY_LEN, &len)
            && len == PUB_KEY_LEN;
    X509_free(cert);
    return ok ? 0 : fail("SEC_GetCertPubKey: no SM2 public key in the certificate");
}

int SM_sign64ToAsn1(unsigned char *R, unsigned char *S, unsigned char *cDER, int *uiDERLen)
{
    ECDSA_SIG *sig = ECDSA_SIG_new();
    BIGNUM *r = BN_bin2bn(R, 32, NULL), *s = BN_bin2bn(S, 32, NULL);
    int len = -1;
    if (sig != NULL && r != NULL && s != NULL && ECDSA_SIG_set0(sig, r, s)) {
        r = s = NULL;
        len = i2d_ECDSA_SIG(sig, &cDER);
    }
    BN_free(r);
    BN_free(s);
    ECDSA_SIG_free(sig);
    if (len <= 0)
        return fail("SM_sign64ToAsn1 failed");
    *uiDERLen = len;
    return 0;
}

void SEC_ErrLog(void)
{
    fprintf(stderr, "SEC error: %s\n", last_error);
    ERR_print_errors_fp(stderr);
}
