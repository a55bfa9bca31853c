/*
 * Hosts the Capacitor web app behind a full-screen lock overlay that is removed only after the
 * device's biometric or screen-lock check, or when the device has no way to authenticate. The
 * overlay is stacked over the content in onCreate and starts in the locked state. onResume shows
 * it and opens the system prompt whenever the app is locked. onStop records when an unlocked app
 * left the screen, and the next onResume locks again if more than two minutes passed. The class
 * also registers the two plugins, keeps the app out of recents screenshots on newer Android, and
 * flushes WebView cookies on pause.
 */
package br.com.jalledor.financas;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * 2 × 60 × 1000 = 120000 ms, compared against elapsedRealtime, so changing the wall clock does
     * not shorten or extend it.
     */
    private static final long TOLERANCIA_MS = 2 * 60 * 1000;
    /**
     * The same set drives both the capability check and the prompt: strong or weak biometrics, or
     * the device PIN, pattern or password.
     */
    private static final int AUTENTICADORES =
            BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /**
     * Starts true so the first onResume after launch shows the overlay and prompts.
     */
    private boolean bloqueado = true;
    /**
     * True while a prompt is open; it stops a second prompt from being stacked on the first.
     */
    private boolean autenticando = false;
    /**
     * elapsedRealtime at the last onStop while unlocked; 0 means there is no pending time away.
     */
    private long saiuEm = 0;
    private View bloqueio;
    private TextView aviso;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which creates the Capacitor bridge that
        // loads them.
        registerPlugin(LoginGooglePlugin.class);
        registerPlugin(VozPlugin.class);
        super.onCreate(savedInstanceState);
        // setRecentsScreenshotEnabled exists only from API 33, so older systems skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false);
        // Added after super.onCreate has set the bridge's content view, so addContentView places
        // the overlay on top of it.
        criarBloqueio();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: stopped at 10000 ms and resumed at 140000 ms gives 130000 > 120000, so it
        // locks; a return after 60 s stays unlocked. saiuEm > 0 skips resumes with no recorded
        // stop.
        if (!bloqueado && saiuEm > 0 && SystemClock.elapsedRealtime() - saiuEm > TOLERANCIA_MS) {
            bloqueado = true;
        }
        // Cleared on every resume so a stale stop time is never measured again.
        saiuEm = 0;
        if (bloqueado) {
            bloqueio.setVisibility(View.VISIBLE);
            pedirDesbloqueio();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the WebView's cookies to storage so the web session survives if the process is
        // killed in the background.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only an unlocked app starts the away timer.
        if (!bloqueado && !autenticando) saiuEm = SystemClock.elapsedRealtime();
    }

    private void pedirDesbloqueio() {
        // Taps on Desbloquear do nothing while a prompt is open or after unlocking.
        if (autenticando || !bloqueado) return;
        // Se o aparelho não puder autenticar (sem senha ou biometria), não travamos o usuário fora.
        if (BiometricManager.from(this).canAuthenticate(AUTENTICADORES) != BiometricManager.BIOMETRIC_SUCCESS) {
            liberar();
            return;
        }

        autenticando = true;
        aviso.setText("Use a digital ou a senha do aparelho");

        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Desbloquear Meu Financeiro")
                .setSubtitle("Use a digital ou a senha do aparelho")
                .setAllowedAuthenticators(AUTENTICADORES)
                .build();

        // Callbacks run on the main thread, so they update views directly. A rejected fingerprint
        // keeps the prompt open; only onAuthenticationError closes it, leaving the overlay up with
        // the retry hint.
        new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        autenticando = false;
                        liberar();
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {
                        autenticando = false;
                        aviso.setText("Toque em Desbloquear para tentar de novo");
                    }
                }).authenticate(info);
    }

    /**
     * Used both after a successful check and when the device cannot authenticate at all.
     */
    private void liberar() {
        bloqueado = false;
        bloqueio.setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels and truncates; for example, 88 dp at density 2.0 gives 176 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private void criarBloqueio() {
        FrameLayout tela = new FrameLayout(this);
        tela.setBackgroundColor(Color.parseColor("#053069"));
        // Clickable and focusable so touches and focus stop at the overlay instead of reaching the
        // WebView beneath.
        tela.setClickable(true);
        tela.setFocusable(true);

        LinearLayout coluna = new LinearLayout(this);
        coluna.setOrientation(LinearLayout.VERTICAL);
        coluna.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icone = new ImageView(this);
        icone.setImageResource(R.mipmap.ic_launcher);
        coluna.addView(icone, new LinearLayout.LayoutParams(dp(88), dp(88)));

        TextView titulo = new TextView(this);
        titulo.setText("Meu Financeiro");
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titulo.setPadding(0, dp(16), 0, dp(6));
        // WRAP_CONTENT, so the column grows to this view instead of squeezing it to the icon.
        coluna.addView(titulo, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        aviso = new TextView(this);
        aviso.setTextColor(Color.parseColor("#C7D6F2"));
        aviso.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        aviso.setPadding(0, 0, 0, dp(24));
        coluna.addView(aviso, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button desbloquear = new Button(this);
        desbloquear.setText("Desbloquear");
        // Retries through pedirDesbloqueio, which re-checks the lock and prompt state itself.
        desbloquear.setOnClickListener(v -> pedirDesbloqueio());
        coluna.addView(desbloquear, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tela.addView(coluna, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // MATCH_PARENT covers the whole window; bloqueio keeps the view so onResume and liberar
        // can show and hide it.
        addContentView(tela, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        bloqueio = tela;
    }
}
