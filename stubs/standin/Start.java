/*
 * Stand-in host, not part of the app: the README's start command. Robolectric plays the Android
 * device here. It starts the stand-in server, then App and the Login activity as a launcher would,
 * and once the server list has loaded prints the screen's texts and writes a picture of it to
 * target/login-screen.png. Run it with: mvn test -Dtest=Start
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmenex.bravaro.viewer.Login;
import com.ralmenex.bravaro.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Polls every 20 ms, idling the main looper so posted work runs, until the server spinner has an
 * adapter, the error view shows text, or 30 seconds pass; then print walks the visible view tree
 * depth-first, showing spinners by selection and empty edit fields by hint, before drawing the
 * decor view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.shared();
        System.out.println("Stand-in server: " + server.address());
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Spinner servers = login.findViewById(R.id.server_spinner);
        TextView error = login.findViewById(R.id.error);
        long end = System.nanoTime() + 30_000_000_000L;
        while (servers.getAdapter() == null && error.getText().length() == 0 && System.nanoTime() < end) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = login.getWindow().getDecorView();
        System.out.println("Screen of " + login.getTitle() + ":");
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/login-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/login-screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Spinner) {
            System.out.println("  [" + ((Spinner) view).getSelectedItem() + " v]");
            return;
        }
        if (view instanceof EditText)
            System.out.println("  [" + (((EditText) view).getText().length() > 0 ? ((EditText) view).getText() : ((EditText) view).getHint()) + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
