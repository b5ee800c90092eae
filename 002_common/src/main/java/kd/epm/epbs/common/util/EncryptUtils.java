package kd.epm.epbs.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.util.StringUtils;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * AES(GCM) 加解密，密钥取自 epbs/epbs.properties 的 encrypt.aes.key。密文为 Base64(12 字节 IV + 密文)。
 */
public class EncryptUtils {

    private static final IAppConfigProp AES_KEY = new IAppConfigProp() {
        @Override
        public String getKey() {
            return "encrypt.aes.key";
        }

        @Override
        public String getDefaultValue() {
            return "";
        }
    };

    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;

    public static String aesEncrypt(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + enc.length).put(iv).put(enc).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Text that is not a ciphertext of this key (e.g. a value typed into the data-source form, which
     * its connection test decrypts too) is returned unchanged.
     */
    public static String aesDecrypt(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        try {
            byte[] data = Base64.getDecoder().decode(text);
            if (data.length < IV_LENGTH + TAG_LENGTH) {
                return text;
            }
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return text;
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        String key = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppNum(), AES_KEY);
        if (StringUtils.isEmpty(key)) {
            throw new IllegalStateException("encrypt.aes.key is not set in epbs/epbs.properties");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"), new GCMParameterSpec(TAG_LENGTH * 8, iv));
        return cipher;
    }
}
