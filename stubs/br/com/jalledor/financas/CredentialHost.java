/*
 * Stand-in for the sign-in service behind Android's Credential Manager (Google's, on a device),
 * which Robolectric does not answer: it keeps the request it gets, and its caller answers it as the
 * account picker would, with the credential the user picked, or fails it.
 */
package br.com.jalledor.financas;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(CredentialManager.class)
public class CredentialHost {
    private static GetCredentialRequest request;
    private static Executor executor;
    private static OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver;

    /**
     * Ignores the context and the cancellation signal and never replies by itself, whereas the
     * platform CredentialManager passes the request to the credential service, which answers the
     * receiver.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        CredentialHost.request = request;
        CredentialHost.executor = executor;
        CredentialHost.receiver = receiver;
    }

    /** The last request that came. */
    public static GetCredentialRequest request() {
        return request;
    }

    public static void answer(Credential credential) {
        executor.execute(() -> receiver.onResult(new GetCredentialResponse(credential)));
    }

    public static void fail(GetCredentialException error) {
        executor.execute(() -> receiver.onError(error));
    }
}
