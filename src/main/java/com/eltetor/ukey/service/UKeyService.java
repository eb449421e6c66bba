package com.eltetor.ukey.service;

/**
 * @describe Key操作接口
 */
public interface UKeyService {

    /**
     * 安全通信协议初始化
     */
    void initDev();

    /**
     * 产生随机数
     *
     * @param uiRandomLen
     * @return
     */
    String genRandomBytes(int uiRandomLen);


    /**
     * 数字签名-byte
     *
     * @param pDataByte
     * @return
     */
    byte[] digestECCSign(byte[] pDataByte);

    /**
     * 数字签名-string
     *
     * @param pData
     * @return
     */
    String digestECCSign(String pData);


    /**
     * 数字验签-byte
     *
     * @param pPublicKey
     * @param pDataByte
     * @param signDataByte
     * @return
     */
    boolean digestECCVerify(byte[] pPublicKey, byte[] pDataByte, byte[] signDataByte);

    /**
     * 数字验签-String
     *
     * @param pPublicKey 公钥
     * @param pData      签名数据
     * @param signData   签名值
     * @return
     */
    boolean digestECCVerify(byte[] pPublicKey, String pData, String signData);

    /**
     * 公钥加密 - byte
     *
     * @param pPublicKey   公钥
     * @param pucDataByte  加密数据
     * @return
     */
    byte[] envelopedEncrypt(byte[] pPublicKey, byte[] pucDataByte);

    /**
     * 公钥加密 - string
     *
     * @param pPublicKey 公钥
     * @param pucData    加密数据
     * @return
     */
    String envelopedEncrypt(byte[] pPublicKey, String pucData);

    /**
     * 私钥解密 - String
     * @param pData
     * @return
     */
    String envelopedDecrypt(String pData);

    /**
     * SM4 加密 - byte
     */
    byte[] sm4Encrypt(byte[] pucKey, byte[] pucData);

    /***
     * SM4 加密 -string
     * @param pucKey 加密密钥
     * @param pucData 加密数据
     * @return String
     */
    String sm4Encrypt(String pucKey,String pucData);

    /**
     * SM4 解密 - byte
     * @param pucKey
     * @param pucData
     * @return
     */
    byte[] sm4Decrypt(byte[] pucKey, byte[] pucData);


    /***
     * SM4 解密 -string
     * @param pucKey 加密密钥
     * @param pucData 加密数据
     * @return String
     */
    String sm4Decrypt(String pucKey,String pucData);

    /**
     * 私钥解密 - byte
     * @param pDataByte
     * @return
     */
    byte[] envelopedDecrypt(byte[] pDataByte);

    /**
     * 签名值(R、S)转为Der编码 - byte
     * @param sign64x
     * @param sign64y
     * @return
     */
    byte[] sign64ToAsn1(byte[] sign64x, byte[] sign64y);

    /**
     * 读取文件内容 - String
     * @param pucFilePath
     * @return
     */
    String readFile(String pucFilePath);

    /**
     * 获取公钥 - byte
     * @param pucCert
     * @return
     */
    byte[] getCertPubKey(byte[] pucCert);
}
