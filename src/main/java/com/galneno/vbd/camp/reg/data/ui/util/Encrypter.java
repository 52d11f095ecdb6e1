/*
 * Encrypts one file into another with AES/ECB/PKCS5Padding. Input is streamed through an 8 KB
 * buffer into a CipherOutputStream. The key string's UTF-8 bytes are the raw AES key, so they must
 * be 16, 24 or 32 bytes long, or init throws InvalidKeyException.
 */
package com.galneno.vbd.camp.reg.data.ui.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the record file before upload: AES with the key string's bytes as the key.
 */
public class Encrypter {

    public void startEncryption(String inPath, String outPath, String key)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        FileInputStream in = new FileInputStream(inPath);
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        CipherOutputStream out = new CipherOutputStream(new FileOutputStream(outPath), cipher);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Closing the cipher stream writes the final padded block. Output length is the input
        // rounded up to the next multiple of 16: 3 bytes give 16, and 16 give 32.
        out.close();
        in.close();
    }
}
