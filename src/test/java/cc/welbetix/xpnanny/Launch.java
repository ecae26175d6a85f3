/*
 * Builds MainActivity on a 400×800 dp screen, draws its decor view into a bitmap saved as
 * target/screen.png, and prints every shown TextView's text, or its hint in brackets when the text
 * is empty.
 */
package cc.welbetix.xpnanny;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command (mvn test -Dtest=Launch): runs MainActivity as the host would, saves target/screen.png and prints the screen's texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Launch {
    @Test public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screens.root(activity);
        // setup() has already laid the view out, so the root has its real width and height. NATIVE
        // graphics mode makes draw() paint real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist. PNG is lossless, so the quality of 100 has no
        // effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (View v : Screens.views(root)) {
            if (v instanceof TextView t && v.isShown()) {
                if (t.getText().length() > 0) System.out.println(t.getText());
                else if (t.getHint() != null) System.out.println("[" + t.getHint() + "]");
            }
        }
    }
}
