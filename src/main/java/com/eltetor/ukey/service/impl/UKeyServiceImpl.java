/*
 * Implements the UKeyService operations as a process-wide singleton over the native binding
 * inherited from SecLibraryLoader. Each operation wraps Java arrays in NIO buffers and allocates
 * fixed or size-derived output buffers. It passes their capacities through IntBuffer in/out
 * lengths, checks the native status, and trims the output to the reported length. A nonzero status
 * usually triggers SEC_ErrLog and a RuntimeException. String overloads convert text to UTF-8 and
 * binary results to Base64, then delegate to the byte[] versions. Most public methods are
 * synchronized on the instance, so those native calls run one at a time.
 */
package com.eltetor.ukey.service.impl;

import cn.hutool.core.util.HexUtil;

import com.eltetor.ukey.sec.SecLibrary;
import com.eltetor.ukey.sec.SecLibraryLoader;
import com.eltetor.ukey.service.UKeyService;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * @describe Key操作接口实现类
 */
public class UKeyServiceImpl extends SecLibraryLoader implements UKeyService {

    /**
     * Private, so instances come only from getINSTANCE. The implicit super constructor loads the
     * native libraries.
     */
    private UKeyServiceImpl() {}

    /**
     * Algorithm identifier passed as the first argument of SEC_Sm4Enc and SEC_Sm4Dec.
     */
    private static final int SGD_SM4_ECB = 0x00000401;

    /**
     * Exposes the shared native binding for functions that have no wrapper here.
     */
    public SecLibrary getSec() {
        return secLibrary;
    }


    /**
     * Volatile, so a thread that sees a non-null value also sees the fully initialised instance in
     * the double-checked lock below.
     */
    private static volatile UKeyServiceImpl INSTANCE;

    /**
     * The instance is published only after initDev succeeds. If device initialisation throws,
     * INSTANCE stays null and the next call retries both construction and initialisation.
     */
    public static UKeyServiceImpl getINSTANCE() {
        if (INSTANCE == null) {
            synchronized (UKeyServiceImpl.class) {
                if (INSTANCE == null) {
                    UKeyServiceImpl instance = new UKeyServiceImpl();
                    instance.initDev();
                    INSTANCE = instance;
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void initDev() {
        // Called once by getINSTANCE before the instance is published. A nonzero status is logged
        // through SEC_ErrLog and aborts with the code.
        int ret = secLibrary.SEC_InitDev();
        if (ret != 0) {
            secLibrary.SEC_ErrLog();
            throw new RuntimeException("initDev err:" + ret);
        }
    }

    /**
     * @param uiRandomLen 随机数长度
     * @return
     */
    @Override
    public synchronized String genRandomBytes(int uiRandomLen) {
        // The buffer's position stays at 0 during the native call, so buffer2Byte returns all
        // uiRandomLen bytes. A negative length makes allocate throw IllegalArgumentException.
        ByteBuffer pucRandom = ByteBuffer.allocate(uiRandomLen);
        int ret = secLibrary.SEC_GenRandom(pucRandom, uiRandomLen);
        if (ret != 0) {
            secLibrary.SEC_ErrLog();
            throw new RuntimeException("genRandom err: " + ret);
        }
        return Base64.getEncoder().encodeToString(buffer2Byte(pucRandom));
    }

    /**
     * 数字签名-byte
     *
     * @param pDataByte
     * @return
     */
    @Override
    public synchronized byte[] digestECCSign(byte[] pDataByte) {
        ByteBuffer pData = ByteBuffer.wrap(pDataByte);
        // 72 bytes is the capacity offered to the native signer and is written into uiSignDataLen.
        // flip rewinds to position 0, so get() later reads back the actual signature length from
        // the same slot.
        int signDataLen = 72;
        ByteBuffer signData = ByteBuffer.allocate(signDataLen);
        IntBuffer uiSignDataLen = IntBuffer.allocate(1);
        uiSignDataLen.put(signDataLen);
        uiSignDataLen.flip();
        int ret = secLibrary.SEC_DigestECCSign(pData, pDataByte.length, signData, uiSignDataLen);
        if (ret != 0) {
            secLibrary.SEC_ErrLog();
            throw new RuntimeException("SEC_DigestECCSign err:" + ret);
        }
        // Copies only the reported length from the start of signData, dropping unused capacity.
        byte[] bytes = new byte[uiSignDataLen.get()];
        signData.get(bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * 数字签名-string
     *
     * @param pData
     * @return
     */
    @Override
    public synchronized String digestECCSign(String pData) {
        // The text is signed as UTF-8 bytes and the signature is returned as Base64, the form the
        // String digestECCVerify decodes.
        byte[] bytes = digestECCSign(pData.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }


    /**
     * 数字验签-byte
     *
     * @param pPublicKey
     * @param pDataByte
     * @param signDataByte
     * @return
     */
    @Override
    public synchronized boolean digestECCVerify(byte[] pPublicKey, byte[] pDataByte, byte[] signDataByte) {
        ByteBuffer publicKey = ByteBuffer.wrap(pPublicKey);
        ByteBuffer pData = ByteBuffer.wrap(pDataByte);
        ByteBuffer signData = ByteBuffer.wrap(signDataByte);
        // Any nonzero status is reported as a failed verification rather than thrown.
        int ret = secLibrary.SEC_DigestECCVerify(publicKey, pData, pDataByte.length, signData, signDataByte.length);
        return ret == 0;
    }

    /**
     * 数字验签-String
     *
     * @param pPublicKey 公钥
     * @param pData      签名数据
     * @param signData   签名值
     * @return
     */
    @Override
    public synchronized boolean digestECCVerify(byte[] pPublicKey, String pData, String signData) {
        return digestECCVerify(pPublicKey, pData.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(signData));
    }


    /**
     * sm4加密-byte
     *
     * @param pucKey
     * @param pucDataByte
     * @return
     */
    @Override
    public synchronized byte[] sm4Encrypt(byte[] pucKey, byte[] pucDataByte) {
        ByteBuffer key = ByteBuffer.wrap(pucKey);
        ByteBuffer pucData = ByteBuffer.wrap(pucDataByte);
        // Output capacity is the input length plus 16 bytes, room for one extra block. outLen
        // carries that capacity in and the produced length out.
        byte[] outData = new byte[pucDataByte.length + 16];
        ByteBuffer out = ByteBuffer.wrap(outData);
        IntBuffer outLen = IntBuffer.wrap(new int[]{outData.length});
        int ret = secLibrary.SEC_Sm4Enc(SGD_SM4_ECB, key, null, 1, pucData, pucDataByte.length, out, outLen);
        if (ret != 0) {
            secLibrary.SEC_ErrLog();
            throw new RuntimeException("Sm4Encrypt err:" + ret);
        }
        return decodeBytes(out, outLen.get());
    }

    /**
     * SM4 加密 -string
     * @param pucKey 加密密钥
     * @param pucData 加密数据
     * @return String
     */
    @Override
    public synchronized String sm4Encrypt(String pucKey, String pucData) {
        // key 必须为16位字节
        byte[] keyBytes = Base64.getDecoder().decode(pucKey);
        // Invalid Base64 in pucKey already fails in the decoder with IllegalArgumentException. The
        // data is encrypted as UTF-8 and the ciphertext is returned as Base64.
        if (keyBytes.length != 16)
            throw new RuntimeException("Key必须16位字节编码的Base64!");
        byte[] outData = sm4Encrypt(keyBytes, pucData.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(outData);
    }

    /**
     * SM4 解密 - byte
     * */
    @Override
    public synchronized byte[] sm4Decrypt(byte[] pucKey, byte[] pucData) {
        // Ciphertext must be a whole number of 16-byte blocks. For example, 32 bytes passes and 30
        // is rejected before the native call; an empty array also passes.
        if (pucData.length % 16 != 0)
            throw new RuntimeException("inData must 16 times!");
        ByteBuffer key = ByteBuffer.wrap(pucKey);
        ByteBuffer pData = ByteBuffer.wrap(pucData);
        // Same capacity rule as encryption. The plaintext length comes back in outLen.
        byte[] outData = new byte[pucData.length + 16];
        ByteBuffer out = ByteBuffer.wrap(outData);
        IntBuffer outLen = IntBuffer.wrap(new int[]{outData.length});
        int ret = secLibrary.SEC_Sm4Dec(SGD_SM4_ECB, key, null, 1, pData, pucData.length, out, outLen);
        if (ret != 0) {
            secLibrary.SEC_ErrLog();
            throw new RuntimeException("Sm4Decrypt err:" + ret);
        }
        return decodeBytes(out, outLen.get());
    }

    /**
     * SM4 解密 -string
     * @param pucKey 加密密钥
     * @param pucData 加密数据
     * @return String
     */
    @Override
    public synchronized String sm4Decrypt(String pucKey, String pucData) {
        // key 必须为16位字节编码的Base64字符串
        byte[] keyBytes = Base64.getDecoder().decode(pucKey);
        if (keyBytes.length != 16)
            throw new RuntimeException("Key必须16位字节编码的Base64!");
        // pucData is Base64 ciphertext, as the String sm4Encrypt produces, and the decrypted bytes
        // are read as UTF-8.
        byte[] outData = sm4Decrypt(keyBytes, Base64.getDecoder().decode(pucData));
        return new String(outData, StandardCharsets.UTF_8);
    }

    /**
     * 读取file文件，获取里面的数据 - string
     *
     * @param pucFilePath
     * @return
     */
    @Override
    public synchronized String readFile(String pucFilePath) {
        byte[] pathBytes = pucFilePath.getBytes(StandardCharsets.UTF_8);
        // 多留一个字节作为结尾的0
        ByteBuffer filePath = ByteBuffer.allocate(pathBytes.length + 1);
        filePath.put(pathBytes);
        // flip sets the limit to the path length and rewinds to 0. The reserved zero byte stays in
        // the backing array just past the limit.
        filePath.flip();
        // 2048 bytes is the capacity offered for the file content. puiCertLen passes it in and
        // returns the length read, and only that many bytes are Base64-encoded.
        int certDataLen = 2048;
        ByteBuffer pucCert = ByteBuffer.allocate(certDataLen);
        IntBuffer puiCertLen = IntBuffer.allocate(1);
        puiCertLen.put(certDataLen);
        puiCertLen.flip();
        int ret = secLibrary.SEC_ReadFile(filePath, pucCert, puiCertLen);
        if (ret != 0) {
            secLibrary.SEC_ErrLog();
            throw new RuntimeException("SEC_ReadFile  err:" + ret);
        }
        return Base64.getEncoder().encodeToString(decodeBytes(pucCert, puiCertLen.get()));
    }

    /**
     * 公钥加密 - byte
     *
     * @param pPublicKey  工作密钥对公钥
     * @param pucDataByte 要加密的数据
     * @return 返回加密的数据
     */
    @Override
    public synchronized byte[] envelopedEncrypt(byte[] pPublicKey, byte[] pucDataByte) {
        ByteBuffer pubKey = ByteBuffer.wrap(pPublicKey);
        ByteBuffer pucData = ByteBuffer.wrap(pucDataByte);
        // The enveloped key gets a fixed 150-byte buffer and the ciphertext gets the input length
        // plus 16. Both lengths go in as capacities and come back as the sizes written.
        int encryptedKeyLen = 150;
        ByteBuffer pEncryptedKey = ByteBuffer.allocate(encryptedKeyLen);
        IntBuffer puiEncryptedKeyLen = IntBuffer.wrap(new int[]{encryptedKeyLen});
        int encryptedContentLen = pucDataByte.length + 16;
        ByteBuffer pEncryptedData = ByteBuffer.allocate(encryptedContentLen);
        IntBuffer puiEncryptedDataLen = IntBuffer.wrap(new int[]{encryptedContentLen});

        int ret = secLibrary.SEC_EnvelopedEncrypt(pubKey, pucData, pucDataByte.length,
                pEncryptedKey, puiEncryptedKeyLen, pEncryptedData, puiEncryptedDataLen);
        if (ret != 0) {
            throw new RuntimeException("SEC_EnvelopedEncrypt err:" + ret);
        }

        byte[] encryptedKey = decodeBytes(pEncryptedKey, puiEncryptedKeyLen.get());
        byte[] encryptedContent = decodeBytes(pEncryptedData, puiEncryptedDataLen.get());

        System.out.println(HexUtil.encodeHexStr(encryptedKey));
        System.out.println(HexUtil.encodeHexStr(encryptedContent));

        // The result is the key followed by the ciphertext, with no separator.
        // envelopedDecrypt(byte[]) splits them again by reading the DER length header at the start
        // of the key.
        byte[] envData = new byte[encryptedKey.length + encryptedContent.length];
        System.arraycopy(encryptedKey, 0, envData, 0, encryptedKey.length);
        System.arraycopy(encryptedContent, 0, envData, encryptedKey.length, encryptedContent.length);
        return envData;
    }


    /**
     * 公钥加密 - string
     *
     * @param pPublicKey 工作密钥对公钥
     * @param pucData    要加密的数据
     * @return 返回加密的数据
     */
    @Override
    public synchronized String envelopedEncrypt(byte[] pPublicKey, String pucData) {
        // UTF-8 text goes in and a Base64 envelope comes out, the form the String envelopedDecrypt
        // decodes.
        byte[] bytes = envelopedEncrypt(pPublicKey, pucData.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 私钥解密 - String
     * @param pData
     * @return
     */
    @Override
    public synchronized String envelopedDecrypt(String pData){
        // Reverses the String envelopedEncrypt: it Base64-decodes the envelope and reads the
        // plaintext as UTF-8.
        byte[] bytes = envelopedDecrypt(Base64.getDecoder().decode(pData));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 私钥解密 - byte
     * @param pDataByte
     * @return
     */
    @Override
    public synchronized byte[] envelopedDecrypt(byte[] pDataByte) {
        // 按开头DER结构的长度字段拆分出信封密钥和密文
        int len = pDataByte[1] & 0xFF, datapos = 2;
        // Above 0x80, the low bits give how many big-endian length bytes follow. Example: 30 81 9A
        // gives lenlen 1, len 154 and datapos 3, so the key is 157 bytes. The short form 30 70
        // gives len 112 and a 114-byte key. Input shorter than two bytes throws
        // ArrayIndexOutOfBoundsException.
        if (len > 0x80) {
            int lenlen = len - 0x80;
            byte[] bt = new byte[lenlen];
            System.arraycopy(pDataByte, datapos, bt, 0, lenlen);
            len = byteArrayToInt(bt);
            datapos += lenlen;
        }
        int encryptedKeyLen = datapos + len;
        byte[] encryptedKey = new byte[encryptedKeyLen];
        System.arraycopy(pDataByte, 0, encryptedKey, 0, encryptedKeyLen);
        // Everything after the key's header and body is the ciphertext. A declared length longer
        // than the input makes the copy throw.
        byte[] encryptedContent = new byte[pDataByte.length - encryptedKey.length];
        System.arraycopy(pDataByte, encryptedKeyLen, encryptedContent, 0, (pDataByte.length - encryptedKeyLen));
        return envelopedDecrypt(encryptedKey, encryptedContent);
    }


    /**
     * 私钥解密 - 信封密钥与密文分开传入
     * @param pEnvelopedKey
     * @param pEncryptedData
     * @return
     */
    public byte[] envelopedDecrypt(byte[] pEnvelopedKey, byte[] pEncryptedData) {
        ByteBuffer pEnKey = ByteBuffer.wrap(pEnvelopedKey);
        ByteBuffer pEnDt = ByteBuffer.wrap(pEncryptedData);

        // Plaintext capacity equals the ciphertext length, and puiDataLen returns the actual
        // plaintext length.
        int ucDataLen = pEncryptedData.length ;
        ByteBuffer pucData = ByteBuffer.allocate(ucDataLen);
        IntBuffer puiDataLen = IntBuffer.wrap(new int[]{ucDataLen});
        int ret = secLibrary.SEC_EnvelopedDecrypt(pEnKey, pEnvelopedKey.length, pEnDt, pEncryptedData.length, pucData, puiDataLen);
        if (ret != 0) {
            secLibrary.SEC_ErrLog();
            throw new RuntimeException("SEC_EnvelopedDecrypt err:" + Integer.toHexString(ret));
        }
        return decodeBytes(pucData, puiDataLen.get());
    }

    /**
     * 签名值(R、S)转换为Der编码
     * @param sign64x byte
     * @param sign64y byte
     * @return
     */
    @Override
    public byte[] sign64ToAsn1(byte[] sign64x, byte[] sign64y) {
        ByteBuffer sx = ByteBuffer.wrap(sign64x);
        ByteBuffer sy = ByteBuffer.wrap(sign64y);
        // The DER output gets 80 bytes of capacity. signAsn1Len starts at 0 and is only read back
        // as the DER length written.
        ByteBuffer signAsn1 = ByteBuffer.allocate(80);
        IntBuffer signAsn1Len = IntBuffer.allocate(1);
        int ret = secLibrary.SM_sign64ToAsn1(sx, sy, signAsn1, signAsn1Len);
        if (ret != 0) {
            secLibrary.SEC_ErrLog();
            throw new RuntimeException("SM_sign64ToAsn1 err:" + ret);
        }
        return decodeBytes(signAsn1, signAsn1Len.get());
    }

    /**
     * 获取公钥
     * @param pucCert
     * @return byte
     */
    @Override
    public synchronized byte[] getCertPubKey(byte[] pucCert){
        ByteBuffer cert = ByteBuffer.wrap(pucCert);
        // With no length out-parameter, all 65 buffer bytes are returned whatever the native call
        // wrote.
        int pubKeyLen = 65;
        ByteBuffer pucPublicKey = ByteBuffer.allocate(pubKeyLen);
        int ret = secLibrary.SEC_GetCertPubKey(cert, pucCert.length, pucPublicKey);
        if (ret != 0) {
            secLibrary.SEC_ErrLog();
            throw new RuntimeException("SEC_GetCertPubKey err:" + ret);
        }
        return buffer2Byte(pucPublicKey);
    }

    /**
     * 大端字节数组转int
     * @param byteArray
     * @return
     */
    private static int byteArrayToInt(byte[] byteArray) {
        // Folds bytes big-endian: {0x01, 0x02} gives 258. With more than four bytes, the earlier
        // ones are shifted out and only the last four remain.
        int value = 0;
        for (int i = 0; i < byteArray.length; i++) {
            value = (value << 8) | (byteArray[i] & 0xFF);
        }
        return value;
    }

    /**
     * ByteBuffer转Byte
     * @param buffer ByteBuffer
     * @return byte
     */
    private byte[] buffer2Byte(ByteBuffer buffer) {
        // Copies from the buffer's position to its limit and advances the position, so a second
        // call on the same buffer returns an empty array.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * 根据解密的实际长度截取
     * @param byteBuffer
     * @param len
     * @return
     */
    private byte[] decodeBytes(ByteBuffer byteBuffer, int len) {
        // Reads len bytes from the current position. A reported length larger than what remains
        // throws BufferUnderflowException, and a negative one throws NegativeArraySizeException.
        byte[] bytes = new byte[len];
        byteBuffer.get(bytes, 0, len);
        return bytes;
    }
}
