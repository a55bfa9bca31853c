/*
 * Exercises the LoginGoogle and Voz plugins by posting calls into the Capacitor bridge as the web
 * page would, then reading the JavaScript that the bridge evaluates back in the web view. A fresh
 * activity is set up before each test. chamar numbers each call with the shared counter and blocks
 * until the bridge has run the method, and resposta accepts only the reply tagged with that
 * number. Sign-in requests are held by CredentialHost until the test answers or fails them, and
 * the recognizer's result is delivered to the activity by the test.
 */
package br.com.jalledor.financas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.os.Looper;
import android.speech.RecognizerIntent;

import androidx.credentials.PasswordCredential;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Calls the plugins as the web side does, through the bridge of the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private MainActivity activity;
    private Bridge bridge;
    private int chamadas;

    @Before
    public void iniciar() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    /** Posts a call to the bridge's message handler and waits until the plugin method has run. */
    private void chamar(String plugin, String metodo, String opcoes) throws Exception {
        MessageHandler ponte = (MessageHandler) shadowOf(bridge.getWebView())
                .getJavascriptInterface("androidBridge");
        ponte.postMessage("{\"callbackId\":\"" + ++chamadas + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        // Queued on the bridge's executor behind the posted call, so when the latch opens the
        // plugin method has returned; replies it sends to the main thread still wait for resposta,
        // and the five seconds bound a hang.
        CountDownLatch feito = new CountDownLatch(1);
        bridge.execute(feito::countDown);
        assertTrue(feito.await(5, TimeUnit.SECONDS));
    }

    /** The answer that went back to the web view for the last call, once the main thread has run. */
    private String resposta() {
        // Replies are evaluated on the main thread, so it is idled first; the last evaluated
        // script counts only if it carries the latest callbackId, so a missing or earlier reply
        // gives null.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return js != null && js.contains("\"callbackId\":\"" + chamadas + "\"") ? js : null;
    }

    private static Credential google(String idToken) {
        return new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                new GoogleIdTokenCredential.Builder().setId("ana@exemplo.com").setIdToken(idToken)
                        .build().getData());
    }

    @Test
    public void entraComGoogle() throws Exception {
        chamar("LoginGoogle", "entrar", "{\"clienteId\":\"cliente-7\"}");
        // The first option of the held request is decoded back into a GetGoogleIdOption to check
        // what the plugin asked for: the client id from the web side as server client id, all
        // accounts rather than only authorized ones, and no automatic pick.
        GetGoogleIdOption opcao = GetGoogleIdOption.createFrom(CredentialHost.request()
                .getCredentialOptions().get(0).getCredentialRetrievalData());
        assertEquals("cliente-7", opcao.getServerClientId());
        assertFalse(opcao.getFilterByAuthorizedAccounts());
        assertFalse(opcao.getAutoSelectEnabled());
        CredentialHost.answer(google("token-da-ana"));
        String resposta = resposta();
        assertTrue(resposta, resposta.contains("\"data\":{\"idToken\":\"token-da-ana\"}"));
    }

    @Test
    public void entrarRecusa() throws Exception {
        // Read before the call so the assertion after it shows that an empty client id is refused
        // without any credential request being made.
        GetCredentialRequest anterior = CredentialHost.request();
        chamar("LoginGoogle", "entrar", "{\"clienteId\":\"\"}");
        assertTrue(resposta().contains("O login com Google não está configurado no servidor."));
        assertSame(anterior, CredentialHost.request());

        chamar("LoginGoogle", "entrar", "{\"clienteId\":\"c\"}");
        CredentialHost.fail(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "x"));
        assertTrue(resposta().contains("Login com Google cancelado."));

        chamar("LoginGoogle", "entrar", "{\"clienteId\":\"c\"}");
        CredentialHost.fail(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "x"));
        assertTrue(resposta().contains("Nenhuma conta Google disponível neste aparelho."));

        chamar("LoginGoogle", "entrar", "{\"clienteId\":\"c\"}");
        // An error of unknown type passes its own message through; the next call shows that a null
        // message falls back to a generic text.
        CredentialHost.fail(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, "Sem rede"));
        assertTrue(resposta().contains("Sem rede"));

        chamar("LoginGoogle", "entrar", "{\"clienteId\":\"c\"}");
        CredentialHost.fail(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, (String) null));
        assertTrue(resposta().contains("Não foi possível entrar com o Google."));

        chamar("LoginGoogle", "entrar", "{\"clienteId\":\"c\"}");
        // A password credential is not a Google ID token, so the plugin must report that it cannot
        // get the Google identity.
        CredentialHost.answer(new Credential(PasswordCredential.TYPE_PASSWORD_CREDENTIAL,
                new PasswordCredential("ana", "segredo").getData()));
        assertTrue(resposta().contains("Não foi possível obter a identidade do Google."));
    }

    private Intent reconhecedor(String... textos) {
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(textos)));
    }

    @Test
    public void ouveAVoz() throws Exception {
        chamar("Voz", "ouvir", "{\"idioma\":\"en-US\"}");
        // The recognizer is started for a result; Robolectric records the intent so its extras can
        // be checked and a result delivered back against it.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Fale com o assistente", intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        // Of the two candidates returned, only the first is sent to the web side.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, reconhecedor("pagar a luz", "pagar a lua"));
        String resposta = resposta();
        assertTrue(resposta, resposta.contains("\"data\":{\"texto\":\"pagar a luz\"}"));
    }

    @Test
    public void ouvirRecusa() throws Exception {
        chamar("Voz", "ouvir", "{\"titulo\":\"Diga o gasto\"}");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Without idioma the language defaults to pt-BR, and titulo replaces the default prompt.
        assertEquals("pt-BR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Diga o gasto", intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(resposta().contains("Nada foi reconhecido."));

        chamar("Voz", "ouvir", "{}");
        intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An OK result with an empty list is answered like a cancel.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, reconhecedor());
        assertTrue(resposta().contains("Nada foi reconhecido."));

        // With activity checking on, starting an activity that no installed app handles throws,
        // and the plugin turns that into the not-available message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chamar("Voz", "ouvir", "{}");
        assertTrue(resposta().contains("O reconhecimento de voz não está disponível neste aparelho."));
    }
}
