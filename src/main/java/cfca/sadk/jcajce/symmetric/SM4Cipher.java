/*
 * Runs SM4 in CBC mode with PKCS7 padding by driving a BouncyCastle PaddedBufferedBlockCipher over
 * SM4Engine. engineInit splits a 32-byte secret key encoding into a 16-byte IV followed by a
 * 16-byte key, then initialises the buffered cipher. Only the one-shot engineDoFinal(byte[], int,
 * int) produces output, processing the whole input in a single call. The Base64 subclass encodes
 * ciphertext on encryption and decodes it before decryption.
 */
package cfca.sadk.jcajce.symmetric;

import cfca.sadk.algorithm.sm2.SM4Engine;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.util.Base64;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * 用户定制的加密模式 <br />
 * 填充方式为 PKCS7Padding <br />
 * 加密模式为 CBC <br />
 *
 */
public class SM4Cipher extends CipherSpi {
    /**
     * Built once in the constructor and reinitialised on every engineInit.
     */
    private PaddedBufferedBlockCipher cipherSM4;
    private byte[] key;
    private BlockCipher cipherEngine = new SM4Engine();
    /**
     * Set only for ENCRYPT_MODE or DECRYPT_MODE; any other opmode keeps the previous value, which
     * starts out false.
     */
    private boolean forEncryption;
    private BlockCipherPadding padding;
    private BlockCipher cipherMode;
    private int blockSize;
    private int outputSize;
    private byte[] IV;
    private String Mode;
    private String Padding;

    public SM4Cipher() {
        cipherMode = new CBCBlockCipher(cipherEngine);
        padding = new PKCS7Padding();
        cipherSM4 = new PaddedBufferedBlockCipher(cipherMode, padding);
        // SM4 uses 16-byte blocks.
        blockSize = cipherEngine.getBlockSize();
    }

    protected byte[] engineDoFinal(byte[] data, int off, int len)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] outData = null;
        try {
            // An upper bound: when encrypting 20 bytes it gives 32, and when decrypting 32 bytes
            // it gives 32 even though the plaintext may be shorter.
            outputSize = cipherSM4.getOutputSize(len);

            int len1;
            int len2;

            byte[] tempData = new byte[outputSize];

            // Writes complete blocks now; doFinal writes the remainder with padding added
            // (encrypt) or stripped (decrypt), and resets the cipher for reuse with the same key
            // and IV.
            len1 = cipherSM4.processBytes(data, off, len, tempData, 0);

            len2 = cipherSM4.doFinal(tempData, len1);

            int total = len1 + len2;
            //输出少于 len 时，去掉缓冲区末尾未使用的字节
            if (total < len) {
                byte[] removeZeroSourceData = new byte[total];
                System.arraycopy(tempData, 0, removeZeroSourceData, 0, total);
                outData = removeZeroSourceData;
            } else {
                outData = tempData;
            }

        } catch (DataLengthException e) {
            // Raised, for example, when decrypt input is not a multiple of 16 bytes.
            IllegalBlockSizeException ex = new IllegalBlockSizeException(e.getMessage());
            ex.initCause(e);
            throw ex;
        } catch (IllegalStateException e) {
            throw e;
        } catch (InvalidCipherTextException e) {
            // Raised when the PKCS7 padding bytes do not check out after decryption.
            BadPaddingException ex = new BadPaddingException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        return outData;
    }

    @SuppressWarnings("unused")
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return 0;
    }

    protected int engineGetBlockSize() {
        return blockSize;
    }

    /**
     * 获取加解密向量
     *
     * @return IV
     */
    protected byte[] engineGetIV() {
        // The first 16 bytes of the key given to the last init; null before any init.
        return IV;
    }

    protected int engineGetOutputSize(int len) {
        return cipherSM4.getOutputSize(len);
    }

    @SuppressWarnings("unused")
    protected int engineGetKeySize(Key keyParam) throws InvalidKeyException {
        byte[] key = keyParam.getEncoded();
        // Requires the 32-byte IV-plus-key encoding; the 16 returned matches the length of the key
        // half.
        if (32 != key.length) {
            throw new InvalidKeyException("key must be 32 bytes");
        }
        return 16;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * 获取向量以及密钥
     *
     * @param opmode   方式
     * @param keyParam 密钥（前16字节为向量，后16字节为密钥）
     * @param random   未使用
     */
    protected void engineInit(int opmode, Key keyParam, SecureRandom random)
            throws InvalidKeyException {

        if (Cipher.ENCRYPT_MODE == opmode) {
            forEncryption = true;
        } else if (Cipher.DECRYPT_MODE == opmode) {
            forEncryption = false;
        }

        SecretKey secretKey;
        if (keyParam instanceof SecretKey) {
            secretKey = (SecretKey) keyParam;
        } else {
            throw new InvalidKeyException("paramKey not SecretKey");
        }


        // No length check: fewer than 32 bytes makes arraycopy throw
        // ArrayIndexOutOfBoundsException, and bytes beyond 32 are ignored.
        byte[] keyWithIV = secretKey.getEncoded();

        IV = new byte[16];
        key = new byte[16];

        // Layout: bytes 0 to 15 are the IV and bytes 16 to 31 are the SM4 key.
        System.arraycopy(keyWithIV, 0, IV, 0, 16);
        System.arraycopy(keyWithIV, 16, key, 0, 16);

        // PKCS7 padding needs no randomness, so null is passed; the random argument of this method
        // is likewise never used.
        padding.init(null);
        ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), IV);

        cipherSM4.init(forEncryption, params);

    }

    @SuppressWarnings("unused")
    protected void engineInit(int opmode, Key keyParam,
                              AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

    }

    @SuppressWarnings("unused")
    protected void engineInit(int opmode, Key keyParam,
                              AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

    }

    protected void engineSetMode(String Mode) throws NoSuchAlgorithmException {
        // Case-insensitive check; any mode other than CBC is rejected.
        if (!"CBC".equalsIgnoreCase(Mode)) {
            throw new NoSuchAlgorithmException("SM4Cipher supports CBC only: " + Mode);
        }
        this.Mode = Mode;

    }

    protected void engineSetPadding(String Padding) throws NoSuchPaddingException {
        // PKCS5Padding is accepted as an alias, since it pads 16-byte blocks the same way as
        // PKCS7Padding.
        if (!"PKCS7Padding".equalsIgnoreCase(Padding) && !"PKCS5Padding".equalsIgnoreCase(Padding)) {
            throw new NoSuchPaddingException("SM4Cipher supports PKCS7Padding only: " + Padding);
        }
        this.Padding = Padding;

    }

    @SuppressWarnings("unused")
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return null;
    }

    @SuppressWarnings("unused")
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset) throws ShortBufferException {
        return 0;

    }

    /**
     * 加密结果以 Base64 编码输出，解密输入为 Base64 编码
     */
    public static class SM4CipherinBase64 extends SM4Cipher {

        protected byte[] engineDoFinal(byte[] data, int off, int len)
                throws IllegalBlockSizeException, BadPaddingException {

            // Encrypting 20 bytes yields 32 cipher bytes, returned as 44 Base64 characters.
            if (super.forEncryption)
                return Base64.encode(super.engineDoFinal(data, off, len));
            else {
                // Copies out just the given slice, since decode takes a whole array; the decoded
                // bytes are then decrypted from offset 0.
                byte[] encrypted = Base64.decode(Arrays.copyOfRange(data, off, off + len));
                return super.engineDoFinal(encrypted, 0, encrypted.length);
            }
        }
    }
}
