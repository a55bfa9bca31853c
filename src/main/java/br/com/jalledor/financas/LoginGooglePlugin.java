/*
 * Lets the web layer sign in with Google by asking the Android Credential Manager for a Google ID
 * token. The caller passes a clienteId, and entrar uses it as the server client ID in a Google ID
 * option. It wraps that option in a credential request and runs it asynchronously against the
 * current activity. The callback settles the PluginCall from the main thread, either resolving it
 * with idToken or rejecting it with a Portuguese message. That message comes from mensagem for
 * Credential Manager errors.
 */
package br.com.jalledor.financas;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/** Entrada com conta Google usando o Gerenciador de Credenciais do Android. */
@CapacitorPlugin(name = "LoginGoogle")
public class LoginGooglePlugin extends Plugin {

    @PluginMethod
    public void entrar(PluginCall call) {
        String clienteId = call.getString("clienteId");
        // A missing or empty clienteId is rejected right away, so no request is ever built without
        // a server client ID.
        if (clienteId == null || clienteId.isEmpty()) {
            call.reject("O login com Google não está configurado no servidor.");
            return;
        }

        // Not filtering by authorized accounts offers every Google account on the device, and
        // disabling auto-select makes the user choose in the account sheet instead of being signed
        // in silently.
        GetGoogleIdOption opcao = new GetGoogleIdOption.Builder()
                .setServerClientId(clienteId)
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build();

        GetCredentialRequest pedido = new GetCredentialRequest.Builder()
                .addCredentialOption(opcao)
                .build();

        // getActivity() hosts the account sheet, and the main executor delivers onResult and
        // onError on the UI thread.
        CredentialManager.create(getContext()).getCredentialAsync(
                getActivity(),
                pedido,
                new CancellationSignal(),
                ContextCompat.getMainExecutor(getContext()),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse resposta) {
                        Credential credencial = resposta.getCredential();
                        // Only a CustomCredential carrying the Google ID token type is accepted;
                        // any other credential falls through to the generic rejection below.
                        if (credencial instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                .equals(credencial.getType())) {
                            // createFrom parses the credential's data bundle, and the caller
                            // receives an object whose only field is idToken.
                            GoogleIdTokenCredential google =
                                    GoogleIdTokenCredential.createFrom(credencial.getData());
                            JSObject dados = new JSObject();
                            dados.put("idToken", google.getIdToken());
                            call.resolve(dados);
                            return;
                        }
                        call.reject("Não foi possível obter a identidade do Google.");
                    }

                    @Override
                    public void onError(GetCredentialException erro) {
                        call.reject(mensagem(erro));
                    }
                }
        );
    }

    /**
     * Cancellation and the no-account case get fixed messages; any other error passes its own
     * message through, or a generic text when that message is null.
     */
    private String mensagem(GetCredentialException erro) {
        if (erro instanceof GetCredentialCancellationException) {
            return "Login com Google cancelado.";
        }
        if (erro instanceof NoCredentialException) {
            return "Nenhuma conta Google disponível neste aparelho. Adicione a conta nas configurações do Android.";
        }
        return erro.getMessage() != null ? erro.getMessage() : "Não foi possível entrar com o Google.";
    }
}
