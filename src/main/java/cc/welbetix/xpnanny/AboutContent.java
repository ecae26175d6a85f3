/*
 * Supplies fixed About text and builds the About screen in code. version reads the installed
 * package's versionName, description wraps it with release and author lines, and about appends the
 * studio names for a plain-text form. panel builds a dark vertical LinearLayout with a title, the
 * description and one styled TextView per CENTER_NAMES entry. After each layout it resizes those
 * entries so their widths match the release-date line. download opens a fixed web address in a
 * browser, or shows a toast when no app can handle it.
 */
package cc.welbetix.xpnanny;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Common metadata and the localized About panel. */
public final class AboutContent {

    public static final String UPDATE_NOTICE =
            "This software is still under active development and is updated frequently. "
                    + "Please download the latest version directly from the official website.";
    public static final String MUSIC_CREDITS =
            "xpNanny does not currently include bundled music. No third-party music credits apply to this version.";
    public static final String ICON_CREDITS =
            "Material Symbols\n\n"
                    + "This app uses Material Symbols by Google.\n\n"
                    + "Licensed under the Apache License, Version 2.0.\n\n"
                    + "Source:\nhttps://fonts.google.com/icons\n\n"
                    + "License:\nhttps://www.apache.org/licenses/LICENSE-2.0";

    /**
     * Falls back to a built-in version string when the package manager cannot find this app's own
     * package.
     */
    public static String version(Context c) {
        try {
            return c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "1.2.33";
        }
    }

    public static String description(Context c) {
        return "Version " + version(c) + '\n'
                + "Release Date: 2026-09-15" + '\n'
                + "Author: Example Author";
    }

    /**
     * Order matters: panel pairs entry i with fonts[i] and locales[i], so a name added here needs
     * a font and a locale at the same index, or panel throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] CENTER_NAMES = {
        "Sample Design Studio",
        "示　例　设　计　室",
        "สตูดิโอตัวอย่าง",
        "Xưởng Thiết kế Mẫu",
        "استوديو المثال",
        "サンプル・デザインスタジオ",
        "ᦂᦱᦙ ᦑᦲᦎ"
    };

    public static String about(Context c) {
        return "xpNanny\n" + description(c) + "\n\n" + String.join("\n", CENTER_NAMES);
    }

    public static View panel(Context c) {
        // Multiplying by density turns the dp figures below into pixels, e.g. 12 dp of padding
        // becomes 36 px at density 3.
        float d = c.getResources().getDisplayMetrics().density;
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding((int) (12 * d), (int) (16 * d), (int) (12 * d), (int) (18 * d));
        l.setBackgroundColor(Color.rgb(20, 23, 29));
        TextView t = new TextView(c);
        t.setText("xpNanny");
        t.setTextSize(30);
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        l.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView v = new TextView(c);
        v.setText(description(c));
        v.setTextSize(16);
        v.setTextColor(Color.WHITE);
        v.setGravity(Gravity.CENTER);
        v.setLineSpacing(5 * d, 1);
        v.setPadding(0, (int) (14 * d), 0, (int) (24 * d));
        l.addView(v, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        String[] fonts = {
            "noto_serif", "noto_serif_sc", "noto_serif_thai",
            "noto_serif", "noto_naskh_arabic", "noto_serif_jp", "noto_sans_new_tai_lue"
        };
        String[] locales = { "en", "zh-Hans", "th", "vi", "ar", "ja", "khb" };
        TextView[] names = new TextView[CENTER_NAMES.length];
        float[] naturalWidths = new float[names.length];
        // Pixel size equal to the 16 sp set on each name below; naturalWidths are measured at this
        // size so the listener can scale them linearly.
        float preferredTextSize = 16 * c.getResources().getDisplayMetrics().scaledDensity;
        for (int i = 0; i < names.length; i++) {
            TextView n = new TextView(c);
            names[i] = n;
            n.setText(CENTER_NAMES[i]);
            n.setTextSize(16);
            n.setTextColor(Color.rgb(155, 153, 145));
            n.setTypeface(Typeface.createFromAsset(
                    c.getAssets(), "fonts/" + fonts[i] + ".ttf"));
            n.setTextLocale(Locale.forLanguageTag(locales[i]));
            n.setGravity(Gravity.CENTER);
            // The Arabic entry is laid out right-to-left, all others left-to-right.
            n.setTextDirection(i == 4 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            n.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            n.setShadowLayer(0.6f * d, 0, 0.8f * d, Color.rgb(191, 188, 177));
            // Width of the whole name on one line at the preferred size, measured before any
            // layout; the listener divides by it.
            naturalWidths[i] = Layout.getDesiredWidth(n.getText(), n.getPaint());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            p.topMargin = (int) (7 * d);
            l.addView(n, p);
        }
        // Scale every name so it spans the width of the release date line.
        l.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Width inside the layout's padding; it is zero or less before the first real layout,
            // and then nothing is resized.
            int available = (right - left) - l.getPaddingLeft() - l.getPaddingRight();
            if (available <= 0) return;
            // Measured with the description's paint so the names match the date line as it is
            // drawn; available caps the result on narrow screens.
            float dateWidth = Layout.getDesiredWidth("Release Date: 2026-09-15",
                    v.getPaint());
            float contentLimit = Math.min(dateWidth, available);
            for (int i = 0; i < names.length; i++) {
                TextView n = names[i];
                // Text width grows in proportion to size, so this lands each name at contentLimit;
                // e.g. preferred 48 px, natural width 200 px and limit 300 px give 72 px.
                float size = preferredTextSize * contentLimit / naturalWidths[i];
                // Setting the size requests a new layout, which runs this listener again; the
                // tolerance skips the call once the size has settled, which ends that cycle.
                if (Math.abs(n.getTextSize() - size) > 0.01f) n.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                // Reserves a row height of 1.6 times the new text size for each enlarged name.
                n.setMinimumHeight((int) Math.ceil(1.6f * size));
                // Vertical gradient over the first 1.4 text heights, with CLAMP repeating the edge
                // colours beyond it; it is rebuilt on each layout because it depends on size.
                n.getPaint().setShader(new LinearGradient(
                        0, 0, 0, size * 1.4f,
                        new int[] { Color.rgb(103, 102, 98), Color.rgb(157, 155, 147), Color.rgb(137, 135, 128) },
                        new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
                // Changing the paint's shader does not redraw the view by itself, so the view is
                // invalidated here.
                n.invalidate();
            }
        });
        return l;
    }

    public static void download(Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/apps")));
        } catch (ActivityNotFoundException e) {
            // Without this catch, a device with no app for web links would crash on this call.
            Toast.makeText(c, "No web browser is available.", Toast.LENGTH_LONG).show();
        }
    }

    private AboutContent() {}
}
