/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, reading a Base64 key and IV
 * from the "MyPref" SharedPreferences. encrypt returns raw ciphertext bytes, while decrypt and
 * deencrypt take Base64 ciphertext. Both encrypt and decrypt store the key and IV strings in
 * static fields that deencrypt then reuses, so deencrypt needs one of them to have run first.
 * Separate helpers generate 128-bit AES keys and 16-byte IVs.
 */
package com.privaria.privaria;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionClass {
	private static final String RANDOM_ALGORITHM = "AES";
	/**
	 * Shared by all callers and overwritten on each encrypt or decrypt; deencrypt reads whatever
	 * was loaded last.
	 */
	static String keystring, avString;
	public static byte[] encrypt(String plaintext,Context context) throws Exception {
		SharedPreferences mSharedPreferences=context.getApplicationContext()
		        .getSharedPreferences("MyPref",context.MODE_PRIVATE);
		 // The stored strings must decode to a valid AES key length (16, 24 or 32 bytes) and a
		 // 16-byte IV, or cipher.init throws.
		 keystring=mSharedPreferences.getString("_csrftk", "");
		 
		 avString = mSharedPreferences.getString("_fbtk", "");
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        byte [] encodedKey     = Base64.decode(keystring, Base64.DEFAULT);
	        SecretKey originalKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
	        byte[] ivByt=Base64.decode(avString, Base64.DEFAULT);
	        
	        cipher.init(Cipher.ENCRYPT_MODE, originalKey, new IvParameterSpec(ivByt));
	        // Uses the platform default charset (UTF-8 on Android) and returns unencoded bytes; a
	        // caller must Base64-encode them before decrypt can read them back.
	        byte[] encrypted = cipher.doFinal(plaintext.getBytes());//encryption
	        return encrypted;
	}
	/**
	 * Returns the plaintext as raw bytes, leaving charset decoding to the caller.
	 */
	public static byte[] deencrypt(String plaintext) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // the key and IV of the last encrypt or decrypt, as stored (Base64), on Base64 ciphertext
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(keystring, Base64.DEFAULT), "AES"),
                new IvParameterSpec(Base64.decode(avString, Base64.DEFAULT)));
        byte[] encrypted = cipher.doFinal(Base64.decode(plaintext, Base64.DEFAULT));
        return encrypted;
	}
	public static String decrypt(String encrypted, Context context) throws Exception 
	{
		
		SharedPreferences mSharedPreferences=context.getApplicationContext()
		        .getSharedPreferences("MyPref",context.MODE_PRIVATE);
		 keystring=mSharedPreferences.getString("_csrftk", "");
		 avString = mSharedPreferences.getString("_fbtk", "");
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        byte [] encodedKey     = Base64.decode(keystring, Base64.DEFAULT);
	        SecretKey originalKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
	        byte[] ivByt=Base64.decode(avString, Base64.DEFAULT);
	        
	        cipher.init(Cipher.DECRYPT_MODE, originalKey, new IvParameterSpec(ivByt));
	        
	        // The input is Base64 text, matching what the stored ciphertext holds, and the result
	        // is decoded as UTF-8.
	        byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);
	        byte[] decrypted = cipher.doFinal(bytes);
	        String decryptedText = new String(decrypted, "UTF-8");
	        
	        return decryptedText;
		
	}
    /**
     * Produces a fresh random 128-bit AES key from the platform KeyGenerator.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException { 
        SecureRandom secureRandom = new SecureRandom(); 
        KeyGenerator keyGenerator = KeyGenerator.getInstance(RANDOM_ALGORITHM); 
        keyGenerator. init(128, secureRandom); 
        SecretKey key = keyGenerator.generateKey(); 
        return key; 
    }
    
    /**
     * Builds a 128-bit AES key from 16 random bytes, an alternative to generateKey.
     */
    public static Key generateFromRandom() { 
        int keylen = 16;
        byte[] keygen = new byte[keylen];
        SecureRandom random = new SecureRandom(); 
        random.nextBytes(keygen);
        return getKey(keygen); 
    }
    public static Key getKey(byte[] key){ 
        SecretKey mySecretKey = new SecretKeySpec(key, RANDOM_ALGORITHM);
        return mySecretKey; 
    }
	 /**
	  * Returns 16 seed bytes, the AES block size a CBC IV needs, or null if seed generation
	  * throws.
	  */
	 public static byte[] generateIV() {
	        byte[] iv = null;
	        try {
	            iv = new SecureRandom().generateSeed(16);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        return iv;
	    }
}
