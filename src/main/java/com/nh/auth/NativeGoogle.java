/*
 * Gets a Google ID token through Credential Manager, using a Sign in with Google option built from
 * the server client id and nonce. The result goes to the callback as (token, null) on success or
 * (null, error) on failure. Both public entry points share one private start and differ only in
 * whether errors arrive as stable codes or as readable messages. Credential Manager callbacks run
 * through the activity's runOnUiThread executor. clear resets the stored credential state and
 * discards the outcome.
 */
package com.nh.auth;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.os.CancellationSignal;

import androidx.annotation.Keep;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.function.BiConsumer;

@Keep
public final class NativeGoogle {
  @Keep
  public static CancellationSignal start(Activity activity, String serverClientId,
      String nonce, BiConsumer<String, String> callback) {
    // Passing false makes failures arrive as readable messages rather than codes.
    return start(activity, serverClientId, nonce, callback, false);
  }

  /** Like start, but reports failures as stable error codes instead of messages. */
  @Keep
  public static CancellationSignal startForAccount(Activity activity, String serverClientId,
      String nonce, BiConsumer<String, String> callback) {
    return start(activity, serverClientId, nonce, callback, true);
  }

  /**
   * Every failure carries both a code and a message; stableCodes picks which one becomes the
   * second argument, and the token argument is always null.
   */
  private static void fail(BiConsumer<String, String> callback, boolean stableCodes,
      String code, String friendlyMessage) {
    callback.accept(null, stableCodes ? code : friendlyMessage);
  }

  private static CancellationSignal start(Activity activity, String serverClientId,
      String nonce, BiConsumer<String, String> callback, boolean stableCodes) {
    // Passed to getCredentialAsync so that cancelling it cancels the request; it is returned even
    // when setup failed and the callback was already called.
    CancellationSignal signal = new CancellationSignal();
    try {
      GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(serverClientId)
          .setNonce(nonce)
          .build();
      GetCredentialRequest request = new GetCredentialRequest.Builder()
          .addCredentialOption(option)
          .build();
      CredentialManager manager = CredentialManager.create(activity);
      // The executor hands both Credential Manager callbacks to the activity's UI thread.
      manager.getCredentialAsync(new MutableContextWrapper(activity), request,
          signal, activity::runOnUiThread, new CredentialManagerCallback<>() {
            @Override public void onResult(GetCredentialResponse response) {
              String token;
              try {
                Credential credential = response.getCredential();
                String type = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
                // Only a CustomCredential whose type is the Google ID token type is accepted;
                // anything else is thrown into the invalid-credential path below.
                if (!(credential instanceof CustomCredential)
                    || !type.equals(credential.getType())) throw new IllegalArgumentException();
                token = GoogleIdTokenCredential.createFrom(credential.getData())
                    .getIdToken();
                // A null or empty token is rejected, and so is one longer than 16384 characters.
                if (token == null || token.isEmpty() || token.length() > 16384)
                  throw new IllegalArgumentException();
              } catch (Exception malformed) {
                fail(callback, stableCodes, "GOOGLE_INVALID_CREDENTIAL",
                    "Google returned an invalid credential. Please try again.");
                return;
              }
              // The success callback is outside the try, so an exception thrown by the callback
              // itself is not reported as an invalid credential.
              callback.accept(token, null);
            }

            @Override public void onError(GetCredentialException error) {
              // Cancellation maps to GOOGLE_CANCELLED and a missing credential to
              // GOOGLE_NO_ACCOUNT; every other error is treated as GOOGLE_UNAVAILABLE.
              if (error instanceof GetCredentialCancellationException) {
                fail(callback, stableCodes, "GOOGLE_CANCELLED", "Google sign-in cancelled.");
              } else if (error instanceof NoCredentialException) {
                fail(callback, stableCodes, "GOOGLE_NO_ACCOUNT",
                    "No Google account is available. Add an account in Android Settings, then try again.");
              } else {
                fail(callback, stableCodes, "GOOGLE_UNAVAILABLE",
                    "Google sign-in could not start. Check Google Play services and the app's OAuth configuration.");
              }
            }
          });
    } catch (RuntimeException unavailable) {
      fail(callback, stableCodes, "GOOGLE_UNAVAILABLE",
          "Google sign-in could not start. Check Google Play services and the app's OAuth configuration.");
    }
    return signal;
  }

  /** Clears the Credential Manager's stored credential state. */
  @Keep
  public static void clear(Activity activity) {
    // No cancellation signal is supplied, and both outcomes are ignored, so the caller is never
    // told whether clearing succeeded.
    CredentialManager.create(activity).clearCredentialStateAsync(
        new ClearCredentialStateRequest(), null, activity::runOnUiThread,
        new CredentialManagerCallback<>() {
          @Override public void onResult(Void ignored) {}

          @Override public void onError(ClearCredentialException ignored) {}
        });
  }
}
