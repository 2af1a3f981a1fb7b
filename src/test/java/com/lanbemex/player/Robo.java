/*
 * Helpers for the Robolectric tests: a polling wait that keeps the main looper and network threads
 * moving, and an encryptor for reply bodies the app will decrypt.
 */
package com.lanbemex.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Test helpers: the main looper, network waits and the API's body encryption. */
final class Robo {
    private Robo() {
    }

    /** Runs the main looper until the condition holds, while OkHttp and ExoPlayer work. */
    static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline is wall-clock time, so a reply that never comes fails with
        // "timed out" rather than hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs 10 ms of main-looper time, so callbacks posted from network threads
            // execute, then sleeps 10 ms so those threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Encrypts a body as the app's API does, with the native library's key and IV. */
    static String encrypt(String plain) throws Exception {
        CryptoInterceptor crypto = new CryptoInterceptor();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(crypto.getNativeKey(), "AES"),
                new IvParameterSpec(crypto.getNativeIV()));
        // Key and IV come from CryptoInterceptor, so the app decrypts these bodies; NO_WRAP keeps
        // the Base64 on one line.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
