/*
 * Sends four canned replies, in order, through a client carrying CryptoInterceptor and compares
 * each body as the caller reads it. The replies are JSON, Robo.encrypt ciphertext, plain text, and
 * ciphertext under a 500.
 */
package com.lanbemex.player;

import static org.junit.Assert.assertEquals;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which reply bodies CryptoInterceptor decrypts. */
@RunWith(RobolectricTestRunner.class)
public class CryptoInterceptorTest {
    @Test
    public void jsonPassesBase64AesIsDecryptedAndAnythingElseIsLeft() throws Exception {
        String secret = Robo.encrypt("{\"name\":\"Bóng đá\"}");
        try (MockWebServer server = new MockWebServer()) {
            // The surrounding spaces must survive, so a JSON body is passed on unchanged rather
            // than trimmed.
            server.enqueue(new MockResponse().setBody(" [1, 2] "));
            server.enqueue(new MockResponse().setBody(secret));
            server.enqueue(new MockResponse().setBody("plain words"));
            // This is the same ciphertext as the second reply; only the 500 status separates the
            // two, and this one is left undecrypted.
            server.enqueue(new MockResponse().setResponseCode(500).setBody(secret));
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new CryptoInterceptor()).build();
            for (String expected : new String[]{" [1, 2] ", "{\"name\":\"Bóng đá\"}", "plain words", secret}) {
                try (Response response = client.newCall(new Request.Builder().url(server.url("/")).build()).execute()) {
                    assertEquals(expected, response.body().string());
                }
            }
        }
    }
}
