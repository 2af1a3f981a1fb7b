/*
 * Stamps each request passing through this OkHttp interceptor with the activity's app signature
 * hash and a fixed client version header, then sends the rewritten request on down the chain.
 */
package app.callbacks;

import com.lanbemex.player.SplashActivity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class SplashSignatureInterceptor implements Interceptor {

    public final SplashActivity activity;

    public SplashSignatureInterceptor(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        // header() replaces any existing value of the same name, so a header the caller already
        // set is overwritten, not duplicated; the hash is fetched anew for each request.
        Request request = original.newBuilder()
                .header("X-LanbeMex-Signature", activity.getAppSignatureHash())
                .header("X-LanbeMex-Version", "1.1.6")
                .build();
        return chain.proceed(request);
    }
}
