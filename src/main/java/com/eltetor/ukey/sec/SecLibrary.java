/*
 * Declares the JNA binding to the native security library. Each method maps to a native function
 * of the same name. Every method except SEC_ErrLog returns an int status, and UKeyServiceImpl
 * treats only zero as success.
 */
package com.eltetor.ukey.sec;

import com.sun.jna.Library;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface SecLibrary extends Library {

    int SEC_InitDev();

    int SEC_GenRandom(ByteBuffer pucRandom, int uiRandomLen);

    /**
     * An IntBuffer length is read back after the call as the number of bytes written to the paired
     * output buffer. Most callers first store that buffer's capacity in it.
     */
    int SEC_DigestECCSign(ByteBuffer pData, int uiDataLen, ByteBuffer signData, IntBuffer uiSignDataLen);

    int SEC_DigestECCVerify(ByteBuffer pPublicKey, ByteBuffer pData, int uiDataLen, ByteBuffer signData, int uiSignDataLen);

    int SEC_EnvelopedEncrypt(ByteBuffer pPublicKey, ByteBuffer pucData, int uiDataLen, ByteBuffer pEnvelopedKey, IntBuffer EnvelopedKeyLen, ByteBuffer pEncryptedData, IntBuffer pEncryptedDataLen);

    int SEC_EnvelopedDecrypt(ByteBuffer pEnvelopedKey, int EnvelopedKeyLen, ByteBuffer pEncryptedData, int pEncryptedDataLen, ByteBuffer pucData, IntBuffer uiDataLen);

    int SEC_Sm4Enc(int iSGD_SMALG, ByteBuffer pucKey, ByteBuffer iv, int ivLen, ByteBuffer pucData, int uiDataLen, ByteBuffer pData, IntBuffer pDataLen);

    int SEC_Sm4Dec(int iSGD_SMALG, ByteBuffer pucKey, ByteBuffer iv, int ivLen, ByteBuffer pData, int uiDataLen, ByteBuffer pucData, IntBuffer pDataLen);

    int SEC_ReadFile(ByteBuffer pucFilePath, ByteBuffer pucCert, IntBuffer pulCertLen);

    int SEC_GetCertPubKey(ByteBuffer pucCert, int ulCertLen, ByteBuffer pucPublicKey);

    int SM_sign64ToAsn1(ByteBuffer R, ByteBuffer S, ByteBuffer cDER, IntBuffer uiDERLen);

    void SEC_ErrLog();
}
