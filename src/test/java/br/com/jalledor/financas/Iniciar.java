/*
 * Launches MainActivity under Robolectric with native graphics, then renders the window's decor
 * view into an ARGB bitmap saved as target/tela.png and prints every visible label in the view
 * tree. iniciar drives these steps in order, and textos walks the tree depth first, returning the
 * labels joined in child order.
 */
package br.com.jalledor.financas;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does, with Robolectric as the host: not a test, so `mvn test` skips it;
 * run it with -Dtest=Iniciar. Prints the texts on screen and writes the screen to target/tela.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during setup, so the picture and the printed texts
        // include what that work changes on screen.
        shadowOf(Looper.getMainLooper()).idle();
        View tela = activity.getWindow().getDecorView();
        Bitmap imagem = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(imagem));
        try (FileOutputStream saida = new FileOutputStream("target/tela.png")) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("On screen:" + textos(tela) + " (picture: target/tela.png)");
    }

    private static String textos(View view) {
        // A view that is not VISIBLE hides its whole subtree, so a gone container adds none of its
        // children's labels.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
        String textos = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textos += textos(((ViewGroup) view).getChildAt(i));
            }
        }
        return textos;
    }
}
