/*
 * Tests the singleton service against files under stubs/build, where ukey.cer supplies the public
 * key and ukey.key must be present for the device to open. Signing, the envelope and SM4 are each
 * checked as round trips. Tampered envelopes, bad key or ciphertext lengths and missing files must
 * raise RuntimeException. One test clears the private INSTANCE field by reflection and hides the
 * key file to force a failed initialisation.
 */
package com.eltetor.ukey.service.impl;

import cn.hutool.core.util.ArrayUtil;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.*;

/**
 * @describe 经 UKeyServiceImpl.getINSTANCE() 在 stubs/ 替身上测试各项操作
 */
public class UKeyServiceImplTest {

    /**
     * JUnit builds a new test object per method, so the singleton is fetched again before every
     * test.
     */
    private final UKeyServiceImpl uKey = UKeyServiceImpl.getINSTANCE();

    private byte[] certPubKey() throws Exception {
        // The certificate is read as raw DER bytes, with no Base64 decoding.
        return uKey.getCertPubKey(Files.readAllBytes(Paths.get("stubs/build/ukey.cer")));
    }

    private byte[] randomBytes(int len) {
        return Base64.getDecoder().decode(uKey.genRandomBytes(len));
    }

    @Test
    public void getINSTANCEInitsAgainAfterFailedInit() throws Exception {
        Field instance = UKeyServiceImpl.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Nulling the static field makes the next getINSTANCE call initialise again instead of
        // returning a cached instance.
        instance.set(null, null);
        // 设备打不开（密钥文件暂时移走）时 getINSTANCE 报错，设备可用后再次调用须重新初始化
        Path key = Paths.get("stubs/build/ukey.key");
        Path hidden = Paths.get("stubs/build/ukey.key.hidden");
        Files.move(key, hidden);
        try {
            assertThrows(RuntimeException.class, UKeyServiceImpl::getINSTANCE);
        } finally {
            // Restoring in finally keeps the key file in place for later tests even if the
            // assertion fails.
            Files.move(hidden, key);
        }
        // The newly built instance signs and the earlier uKey verifies, so both must use the same
        // key.
        String sign = UKeyServiceImpl.getINSTANCE().digestECCSign("签名数据");
        assertTrue(uKey.digestECCVerify(certPubKey(), "签名数据", sign));
    }

    @Test
    public void genRandomBytes() {
        byte[] first = randomBytes(16);
        assertEquals(16, first.length);
        assertFalse(Arrays.equals(first, randomBytes(16)));
    }

    @Test
    public void signVerifiesWithCertificatePublicKey() throws Exception {
        byte[] pubKey = certPubKey();
        // 65 bytes is one prefix byte plus two 32-byte coordinates.
        assertEquals(65, pubKey.length);
        String sign = uKey.digestECCSign("签名数据");
        assertTrue(uKey.digestECCVerify(pubKey, "签名数据", sign));
        // A one-character change to the text must fail verification.
        assertFalse(uKey.digestECCVerify(pubKey, "签名数据!", sign));
    }

    @Test
    public void envelopeRoundTripAndAlteredEnvelope() throws Exception {
        byte[] pubKey = certPubKey();
        byte[] data = "数字信封 envelope".getBytes(StandardCharsets.UTF_8);
        byte[] envelope = uKey.envelopedEncrypt(pubKey, data);
        assertArrayEquals(data, uKey.envelopedDecrypt(envelope));
        assertEquals("你好", uKey.envelopedDecrypt(uKey.envelopedEncrypt(pubKey, "你好")));
        // 改动信封密钥（DER 结构）的最后一个字节
        envelope[1 + (envelope[1] & 0xFF)] ^= 1;
        assertThrows(RuntimeException.class, () -> uKey.envelopedDecrypt(envelope));
    }

    @Test
    public void sm4RoundTrip() {
        byte[] key = randomBytes(16);
        byte[] data = "0123456789abcdef!".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = uKey.sm4Encrypt(key, data);
        // 17 bytes exceed one 16-byte block, so the ciphertext spans two blocks, 32 bytes.
        assertEquals(32, cipher.length);
        assertArrayEquals(data, uKey.sm4Decrypt(key, cipher));
    }

    @Test
    public void sm4StringRoundTrip() {
        String key = uKey.genRandomBytes(16);
        assertEquals("国密SM4加密", uKey.sm4Decrypt(key, uKey.sm4Encrypt(key, "国密SM4加密")));
    }

    @Test
    public void sm4RejectsBadKeyAndLength() {
        // A 15-byte key is one byte short of the 16 SM4 needs.
        assertThrows(RuntimeException.class, () -> uKey.sm4Encrypt(uKey.genRandomBytes(15), "data"));
        // 17 bytes is not a whole number of 16-byte blocks.
        assertThrows(RuntimeException.class, () -> uKey.sm4Decrypt(randomBytes(16), new byte[17]));
    }

    @Test
    public void sign64ToAsn1() {
        byte[] r = new byte[32], s = new byte[32];
        Arrays.fill(r, (byte) 0x11);
        Arrays.fill(s, (byte) 0x22);
        byte[] der = uKey.sign64ToAsn1(r, s);
        // 0x44 is 68, that is two INTEGERs of tag, length and 32 bytes each.
        assertArrayEquals(ArrayUtil.addAll(new byte[]{0x30, 0x44, 0x02, 0x20}, r, new byte[]{0x02, 0x20}, s), der);
        // With the top bit set, R would read as negative, so a 0x00 is prepended: R's length
        // becomes 0x21 and the sequence 0x45.
        r[0] = (byte) 0x80;
        der = uKey.sign64ToAsn1(r, s);
        assertArrayEquals(ArrayUtil.addAll(new byte[]{0x30, 0x45, 0x02, 0x21, 0x00}, r, new byte[]{0x02, 0x20}, s), der);
    }

    @Test
    public void readFile() throws Exception {
        byte[] content = "0123456789".getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(Files.createTempFile("ukey", ".txt"), content);
        file.toFile().deleteOnExit();
        // readFile returns the file bytes Base64-encoded.
        assertEquals(Base64.getEncoder().encodeToString(content), uKey.readFile(file.toString()));
        assertThrows(RuntimeException.class, () -> uKey.readFile("stubs/build/no-such-file"));
    }
}
