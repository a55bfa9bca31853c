/*
 * Drives MainActivity through a Robolectric ActivityController to check the lock overlay over the
 * web view. The tests cover biometric prompting, retrying after a cancel, entering directly when
 * the device cannot authenticate, locking again only after more than two minutes away, and
 * flushing cookies on pause. The helpers share the controller field, so iniciar must run before
 * any of them. bloqueio treats the last child of the content view as the overlay, and
 * voltarDepoisDe backgrounds and resumes the activity with the looper clock moved forward in
 * between.
 */
package br.com.jalledor.financas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.CookiesContados.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controle;

    /** Counts flushes of the cookie store, which Robolectric's CookieManager does not record. */
    @Implements(CookieManager.class)
    public static class CookiesContados {
        /**
         * Static and never reset here, so it carries over between tests; gravaOsCookiesAoPausar
         * compares with the value read just before pausing rather than with zero.
         */
        static int gravacoes;

        @Implementation
        protected static CookieManager getInstance() {
            // Every getInstance call builds a new manager, but all of them share the static
            // counter, so a flush on any instance the activity holds is counted.
            return new RoboCookieManager() {
                @Override
                public void flush() {
                    gravacoes++;
                }
            };
        }
    }

    private void iniciar() {
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling for zero time runs what is already due on the main looper, such as the first
        // prompt, without moving the clock.
        esperar(Duration.ZERO);
    }

    private void esperar(Duration tempo) {
        shadowOf(Looper.getMainLooper()).idleFor(tempo);
    }

    private View bloqueio() {
        ViewGroup conteudo = controle.get().findViewById(android.R.id.content);
        // Relies on the overlay being the last view added to the content view; a view added after
        // it would be taken for the overlay.
        return conteudo.getChildAt(conteudo.getChildCount() - 1);
    }

    private TextView texto(String texto) {
        ArrayList<View> achados = new ArrayList<>();
        bloqueio().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        for (View achado : achados) {
            // findViewsWithText matches any label that contains the text, ignoring case, so the
            // exact comparison keeps a short label like Desbloquear from matching a longer one;
            // gives null when nothing matches exactly.
            if (((TextView) achado).getText().toString().equals(texto)) return (TextView) achado;
        }
        return null;
    }

    private void voltarDepoisDe(Duration fora) {
        controle.pause().stop();
        esperar(fora);
        // The time idled while stopped is the time away that the activity measures; the zero idle
        // after resume lets a new prompt be posted before the caller's assertions.
        controle.restart().resume();
        esperar(Duration.ZERO);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iniciaComOsPluginsEOBloqueioSobreAWebView() {
        iniciar();
        assertNotNull(controle.get().getBridge().getPlugin("LoginGoogle"));
        assertNotNull(controle.get().getBridge().getPlugin("Voz"));
        ViewGroup conteudo = (ViewGroup) bloqueio().getParent();
        View web = controle.get().getBridge().getWebView();
        // Child order sets drawing order, so the web view's container must come before the overlay
        // for the overlay to cover it.
        assertTrue(conteudo.indexOfChild((View) web.getParent()) < conteudo.indexOfChild(bloqueio()));
        assertEquals(View.VISIBLE, bloqueio().getVisibility());
        assertEquals(conteudo.getWidth(), bloqueio().getWidth());
        assertTrue(bloqueio().isClickable());
        // Each on one line, not squeezed to the icon's width.
        assertEquals(1, texto("Meu Financeiro").getLineCount());
        assertEquals(1, texto("Use a digital ou a senha do aparelho").getLineCount());
        assertEquals(1, texto("Desbloquear").getLineCount());
    }

    @Test
    public void desbloqueia() {
        iniciar();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Desbloquear Meu Financeiro", prompt.getTitle());
        assertEquals("Use a digital ou a senha do aparelho", prompt.getSubtitle());
        assertNotNull(texto("Use a digital ou a senha do aparelho"));
        // No second prompt while one is open.
        texto("Desbloquear").performClick();
        esperar(Duration.ZERO);
        assertSame(prompt, ShadowBiometricPrompt.getCurrentPrompt());

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
        esperar(Duration.ZERO);
        assertEquals(View.VISIBLE, bloqueio().getVisibility());
        assertNotNull(texto("Toque em Desbloquear para tentar de novo"));

        texto("Desbloquear").performClick();
        esperar(Duration.ZERO);
        // A different prompt object shows that the button starts a new authentication once the
        // cancelled one has ended, unlike the earlier tap.
        assertNotSame(prompt, ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        esperar(Duration.ZERO);
        assertEquals(View.GONE, bloqueio().getVisibility());
    }

    @Test
    public void aparelhoSemAutenticacaoEntraDireto() {
        ShadowBiometricManager biometria = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometria.setCanAuthenticate(false);
        iniciar();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(View.GONE, bloqueio().getVisibility());
    }

    @Test
    public void bloqueiaDeNovoDepoisDeDoisMinutosFora() {
        iniciar();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        esperar(Duration.ZERO);
        BiometricPrompt primeiro = ShadowBiometricPrompt.getCurrentPrompt();

        voltarDepoisDe(Duration.ofMinutes(2));
        assertEquals(View.GONE, bloqueio().getVisibility());
        assertSame(primeiro, ShadowBiometricPrompt.getCurrentPrompt());

        // Exactly two minutes away leaves the app unlocked with no new prompt, while one
        // millisecond more locks it and prompts again, so the limit is strictly more than two
        // minutes.
        voltarDepoisDe(Duration.ofMinutes(2).plusMillis(1));
        assertEquals(View.VISIBLE, bloqueio().getVisibility());
        assertNotSame(primeiro, ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void gravaOsCookiesAoPausar() {
        iniciar();
        int antes = CookiesContados.gravacoes;
        controle.pause();
        // Pausing must flush exactly once, so the web view's cookies are written to storage before
        // the app leaves the foreground.
        assertEquals(antes + 1, CookiesContados.gravacoes);
    }
}
