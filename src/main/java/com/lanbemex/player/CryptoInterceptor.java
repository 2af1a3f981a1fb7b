/*
 * Unwraps encrypted HTTP response bodies for an OkHttp client. intercept lets the request proceed,
 * reads a successful body fully, and passes it through unchanged when its trimmed text starts with
 * a brace or bracket. Otherwise decrypt Base64-decodes the text and runs AES in CBC mode with
 * PKCS5 padding, using key and IV bytes from native methods. Those methods work only after the
 * static block has loaded their library, which happens when the class initializes.
 */
package com.lanbemex.player;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.StringsKt;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CryptoInterceptor implements Interceptor {

    /**
     * Pins for hosts matching the wildcard; once this pinner is installed on a client, a
     * connection to such a host is accepted only if its chain holds one of these SHA-256 public
     * key hashes.
     */
    public final CertificatePinner pinner = (new CertificatePinner.Builder())
            .add("*.service.example", "sha256/s/tdAOmUzd8syaTuqfgGvFcn6DzA5Cmb+Vby1ST+U3Y=")
            .add("*.service.example", "sha256/sCkq5UWXjg+7mKu9IMhhYF5bGLsy7VI/UNW3tccdR7w=")
            .add("*.service.example", "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=")
            .add("*.service.example", "sha256/C5+IpZ7tcVwmwQlMcRtPbsQtWLABXhQzejna0wHFr8M=")
            .add("*.service.example", "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=")
            .add("*.service.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbs/cj0xV3H61Rz7Z6A/L6X8=")
            .add("*.service.example", "sha256/i7WTqTvh0OioIruIfFR4kMPnBqrS2rdiVPl/s2uC/CY=")
            .build();

    static {
        // A missing library makes class initialization fail with UnsatisfiedLinkError, so no
        // native method can be reached without it.
        System.loadLibrary("lanbemex_crypto");
    }

    /**
     * Must be a valid AES key length (16, 24 or 32 bytes) or cipher.init throws
     * InvalidKeyException.
     */
    public final native byte[] getNativeKey();

    /**
     * Must be 16 bytes, the AES block size, or cipher.init throws
     * InvalidAlgorithmParameterException.
     */
    public final native byte[] getNativeIV();

    public final native String getNativeConfigUrl();

    public final native String getNativeUpdateUrl();

    /**
     * Builds a fresh cipher from the native key and IV on each call, so calls share no cipher
     * state.
     */
    public final String decrypt(String encryptedDataBase64) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKey = new SecretKeySpec(getNativeKey(), "AES");
        IvParameterSpec iv = new IvParameterSpec(getNativeIV());
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        // Malformed Base64 throws IllegalArgumentException here, before any decryption.
        byte[] decoded = Base64.decode(encryptedDataBase64, Base64.DEFAULT);
        // Throws when the data length is not a multiple of 16 or the padding does not check out.
        byte[] decrypted = cipher.doFinal(decoded);
        Charset charset = StandardCharsets.UTF_8;
        return new String(decrypted, charset);
    }

    // Bodies that do not start like JSON are taken as Base64 ciphertext and replaced by their plaintext.
    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // Failed responses and bodiless ones are returned exactly as received.
        if (response.isSuccessful() && response.body() != null) {
            ResponseBody body = response.body();
            // string() reads the whole body into memory and closes it, so every return below must
            // build a new body.
            String bodyText = body.string();
            // The trimmed text picks the branch and is what gets decrypted; bodyText keeps the
            // original whitespace for the pass-through paths.
            String text = StringsKt.trim(bodyText).toString();
            try {
                if (text.startsWith("{") || text.startsWith("[")) {
                    MediaType contentType = body.contentType();
                    ResponseBody responseBody = ResponseBody.create(bodyText, contentType);
                    return response.newBuilder().body(responseBody).build();
                }
                String plainText = decrypt(text);
                MediaType contentType = body.contentType();
                // The original content type is kept even though the text has changed.
                ResponseBody responseBody = ResponseBody.create(plainText, contentType);
                return response.newBuilder().body(responseBody).build();
            } catch (Exception e) {
                e.printStackTrace();
                MediaType contentType = body.contentType();
                ResponseBody responseBody = ResponseBody.create(bodyText, contentType);
                return response.newBuilder().body(responseBody).build();
            }
        }
        return response;
    }

}
