/*
 * Runs each UKey operation once and prints the results, taking a certificate file path in args[0]
 * and the text in args[1]. The certificate's public key drives signature verification and the
 * digital envelope, a fresh 16-byte random key drives the SM4 round trip, and two random 32-byte
 * values serve as R and S for the DER conversion.
 */
package com.eltetor.ukey;

import cn.hutool.core.util.HexUtil;

import com.eltetor.ukey.service.UKeyService;
import com.eltetor.ukey.service.impl.UKeyServiceImpl;

import java.util.Base64;

/**
 * @describe 示例：依次调用 UKey 的各项操作并打印结果
 * 参数：证书路径（DER）、文本
 */
public class UKeyExample {

    public static void main(String[] args) {
        UKeyService uKey = UKeyServiceImpl.getINSTANCE();
        String text = args[1];

        // readFile returns the file content Base64-encoded, so it is decoded back to raw
        // certificate bytes before the key is extracted.
        byte[] cert = Base64.getDecoder().decode(uKey.readFile(args[0]));
        byte[] pubKey = uKey.getCertPubKey(cert);
        System.out.println("证书公钥: " + HexUtil.encodeHexStr(pubKey));

        String sign = uKey.digestECCSign(text);
        System.out.println("签名: " + sign);
        System.out.println("验签: " + uKey.digestECCVerify(pubKey, text, sign));

        String envelope = uKey.envelopedEncrypt(pubKey, text);
        System.out.println("数字信封: " + envelope);
        System.out.println("信封解密: " + uKey.envelopedDecrypt(envelope));

        String sm4Key = uKey.genRandomBytes(16);
        System.out.println("SM4密钥: " + sm4Key);
        String cipher = uKey.sm4Encrypt(sm4Key, text);
        System.out.println("SM4密文: " + cipher);
        System.out.println("SM4解密: " + uKey.sm4Decrypt(sm4Key, cipher));

        // genRandomBytes returns Base64 text, so decoding yields 32 raw bytes for each of R and S.
        byte[] r = Base64.getDecoder().decode(uKey.genRandomBytes(32));
        byte[] s = Base64.getDecoder().decode(uKey.genRandomBytes(32));
        System.out.println("R、S转DER: " + HexUtil.encodeHexStr(uKey.sign64ToAsn1(r, s)));
    }
}
