// Stand-in for androidx.credentials.CredentialManager (not served here). It signs in one stand-in
// Google account: the ID token it returns is built from the request's server client id and nonce,
// so the backend stand-in can check that it was issued for that request.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class CredentialManager {
    /** The stand-in device's one Google account. */
    public static final String ACCOUNT_SUBJECT = "google-standin-0001";
    public static final String ACCOUNT_EMAIL = "player@chibiwars.test";

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal signal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // Signs in one fixed account with no account chooser or user input, unlike the androidx
        // call, which goes through the device's credential providers.
        executor.execute(() -> {
            if (signal != null && signal.isCanceled()) {
                callback.onError(new GetCredentialCancellationException("Cancelled by the user"));
                return;
            }
            for (CredentialOption option : request.getCredentialOptions()) {
                if (!(option instanceof GetSignInWithGoogleOption)) continue;
                GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
                Bundle data = new Bundle();
                data.putString(GoogleIdTokenCredential.ID_TOKEN_KEY,
                        idToken(google.getServerClientId(), google.getNonce()));
                callback.onResult(new GetCredentialResponse(new CustomCredential(
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
                return;
            }
            callback.onError(new NoCredentialException("No credential for this request"));
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request,
            CancellationSignal signal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without clearing any state, unlike the androidx call.
        executor.execute(() -> callback.onResult(null));
    }

    /** An unsigned JWT-shaped token: header.claims. with aud and nonce from the request. */
    private static String idToken(String audience, String nonce) {
        try {
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.standin.test")
                    .put("aud", audience)
                    .put("sub", ACCOUNT_SUBJECT)
                    .put("email", ACCOUNT_EMAIL)
                    .put("nonce", nonce == null ? "" : nonce);
            // The alg is none and the signature part is empty, whereas Google's ID tokens are
            // signed.
            return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
