/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android keystore under one
 * fixed alias. The public methods convert between UTF-8 text and Base64 and delegate to private
 * byte-level methods. Those methods load the keystore once into a static field and fetch the key
 * for the alias, creating the pair on first use. Text can be decrypted only while the same pair
 * remains in this device's keystore. Every failure is caught, and the public methods then return
 * null.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.net.util.Base64;

/**
 * AndroidKeyStoreを使用して暗号化や復号化をサポートするユーティリティクラス
 */
public class Encryption {
  /** 暗号アルゴリズム */
  private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
  /** AndroidKeyStoreの名前 */
  private static final String KEY_PROVIDER = "AndroidKeyStore"; 
  /** 単純な形式や暗号化のアルゴリズム名を指定する際に使用 */
  private static final String KEY_STORE_ALGORITHM = "RSA";
  /** 鍵の名前 */
  private static final String KEY_STORE_ALIAS = "SmaPri_Driver";
  /** キーストア */
  private static KeyStore mKeyStore;
      
  /**
   * 暗号化する
   * @param targetText 暗号化対象となるテキスト
   * @param context 本体
   * @return 暗号化したテキスト
   */
  @SuppressLint("TrulyRandom")
  public static String encrypt(String targetText, Context context) {
    String encryptedText = null;
    try {
      // With PKCS#1 v1.5 padding, RSA encrypts at most the key size in bytes minus 11 per call.
      // Longer text makes doFinal throw, and this method returns null.
      byte[] encryptedByte = encrypt(targetText.getBytes("UTF-8"), context);
      // Any line breaks the Base64 encoder inserts are removed, so the result is a single line.
      encryptedText = Base64.encodeBase64String(encryptedByte).replaceAll("\r\n", "");
    } catch (Exception e) {
      
    }
    return encryptedText;
  }
  
  /**
   * 復号化する
   * @param targetText 復号化対象となるテキスト
   * @param context 本体
   * @return 復号化したテキスト
   */
  public static String 
  decrypt(String targetText, Context context)
  {
    String decryptedText = null;
    try {
      // Any failure, such as input that encrypt did not produce or a key pair that has changed,
      // reaches the catch and returns null.
      byte[] decryptedByte = decrypt(Base64.decodeBase64(targetText), context);
      decryptedText = new String(decryptedByte,"UTF-8");
    } catch (Exception e) {
      
    }
    return decryptedText;
  }

  /**
   * キーストアを生成する
   */
  @SuppressLint("UseValueOf")
  private static void 
  loadKeyStore()
  throws IOException, GeneralSecurityException
  {
    // Loaded once and cached in a static field for all later calls. load(null) is how the Android
    // keystore provider is opened.
    if (mKeyStore == null) {
      mKeyStore = KeyStore.getInstance(KEY_PROVIDER);
      mKeyStore.load(null);
    }
  }

  /**
   * 鍵を生成する
   * @param context contetx
   */
  private static KeyPair 
  createKeyPair(Context context) {
    KeyPairGenerator newKeyPair;
    try {
      // Generating with the AndroidKeyStore provider stores the new pair under the spec's alias,
      // so later calls find it through containsAlias.
      newKeyPair = KeyPairGenerator.getInstance(KEY_STORE_ALGORITHM, KEY_PROVIDER);
      newKeyPair.initialize(createKeyPairGeneratorSpec(context));
    } catch (Exception e) {
      return null;
    }
    return newKeyPair.generateKeyPair();
  }

  /**
   * 鍵の定義を生成する
   * @param context contetx
   * @return 鍵の定義
   */
  private static KeyPairGeneratorSpec 
  createKeyPairGeneratorSpec(Context context)
  {
    // 鍵の設定
    Calendar start = Calendar.getInstance();
    Calendar end = Calendar.getInstance();
    // The self-signed certificate is valid from now for 100 years.
    end.add(Calendar.YEAR, 100);
    return new KeyPairGeneratorSpec.Builder(context)
      .setAlias(KEY_STORE_ALIAS)
      .setSubject(new X500Principal(String.format("CN=%s", KEY_STORE_ALIAS)))
      .setSerialNumber(BigInteger.valueOf(100000L))
      .setStartDate(start.getTime())
      .setEndDate(end.getTime())
      .build();
  }

  /**
   * 公開鍵を取得する
   * @return 公開鍵
   * @throws GeneralSecurityException
   */
  private static PublicKey
  getPublicKey(Context context) throws GeneralSecurityException
  {
    if(mKeyStore.containsAlias(KEY_STORE_ALIAS)) {
      // The public key comes from the certificate stored with the pair.
      return mKeyStore.getCertificate(KEY_STORE_ALIAS).getPublicKey();
    } else {
      // On first use the pair is created here, which also stores it for getPrivateKey.
      KeyPair newKeyPair = createKeyPair(context);
      return newKeyPair.getPublic();
    }
  }

  /**
   * 秘密鍵を取得する
   * @return 秘密鍵
   * @throws GeneralSecurityException
   */
  private static PrivateKey 
  getPrivateKey(Context context) throws GeneralSecurityException
  {
    if(mKeyStore.containsAlias(KEY_STORE_ALIAS)) {
      // Android keystore private keys need no password, so null is passed.
      return (PrivateKey) mKeyStore.getKey(KEY_STORE_ALIAS, null);
    } else {
      KeyPair newKeyPair = createKeyPair(context);
      return newKeyPair.getPrivate();
    }
  }

  /**
   * 暗号化を実行する
   * @param targetBytes 対象の文字列
   * @param context contetx
   * @return 暗号化されたデータ
   * @throws IOException
   * @throws GeneralSecurityException
   */
  private static byte[] 
  encrypt(byte[] targetBytes, Context context)
  throws IOException, GeneralSecurityException
  {
    // Must run first, because getPublicKey and getPrivateKey read the static mKeyStore set here.
    loadKeyStore();
    Cipher rsaCipher = Cipher.getInstance(CIPHER_ALGORITHM);
    rsaCipher.init(Cipher.ENCRYPT_MODE, getPublicKey(context));
    // RSA/ECB works on a single block, so the output is always as long as the key in bytes.
    return rsaCipher.doFinal(targetBytes);
  }
 
  /**
   * 復号化を実行する
   * @param encryptedBytes 暗号文字列
   * @param context contetx
   * @return 復号化されたデータ
   * @throws IOException
   * @throws GeneralSecurityException
   */
  private static byte[] 
  decrypt(byte[] encryptedBytes, Context context)
  throws IOException, GeneralSecurityException
  { 
    loadKeyStore();
    Cipher rsaCipher = Cipher.getInstance(CIPHER_ALGORITHM);
    // Decrypting with a newly created key, as happens when the stored pair is gone, makes doFinal
    // throw.
    rsaCipher.init(Cipher.DECRYPT_MODE, getPrivateKey(context));
    return rsaCipher.doFinal(encryptedBytes);
  }
}
