/*
 * Builds a form for a water tank level in percent and an optional notice, held in an EditText the
 * caller passes in. Typing a level or pressing a step button picks a preset English and Thai
 * notice by level band. The arrow buttons cycle through the presets instead. value() packs the
 * level and notice into one string, and load() unpacks it. While load() runs, the loading flag
 * stops the level watcher from overwriting the loaded notice.
 */
package cc.welbetix.xpnanny;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;

final class WaterForm extends LinearLayout {
    /**
     * Index 0 is the empty notice. presetFor returns indexes into this array, and the arrow
     * buttons cycle over every entry, including the empty one.
     */
    static final String[] PRESETS = {"",
        "Until tomorrow morning, use water only for essential needs. Please refill the large water storage tank using ten 5-liter bottles of water.\n" + "จนถึงพรุ่งนี้เช้า กรุณาใช้น้ำเท่าที่จำเป็นเท่านั้น และเติมน้ำลงในถังเก็บน้ำขนาดใหญ่ โดยใช้น้ำขวดขนาด 5 ลิตร จำนวน 10 ขวด",
        "Until tomorrow morning, you may run the dishwasher once, but please do not use the washing machine.\n" + "จนถึงพรุ่งนี้เช้า ใช้เครื่องล้างจานได้ 1 ครั้ง แต่กรุณางดใช้เครื่องซักผ้า",
        "Until tomorrow morning, you may run the washing machine up to twice and the dishwasher once.\n" + "จนถึงพรุ่งนี้เช้า ใช้เครื่องซักผ้าได้ไม่เกิน 2 ครั้ง และใช้เครื่องล้างจานได้ 1 ครั้ง",
    };
    static final String LABEL = "Water level in water storage tank:";

    /**
     * Maps a level to a preset band: 0 to 10 gives 1, 11 to 30 gives 2, 31 to 50 gives 3, and
     * anything above 50 gives 0, the empty notice. For example, 25 gives 2.
     */
    static int presetFor(int l) { return l <= 10 ? 1 : l <= 30 ? 2 : l <= 50 ? 3 : 0; }
    /**
     * Treats empty text as 0, adds d, then clamps the sum to 0..100. For example, "97" with +5
     * gives "100", and "" with -5 gives "0".
     */
    static String adjust(String l, int d) { return new BigInteger(l.isEmpty() ? "0" : l)
        .add(BigInteger.valueOf(d)).max(BigInteger.ZERO).min(BigInteger.valueOf(100)).toString(); }

    /**
     * Stays true only while load() writes the fields, so afterTextChanged skips choosing a preset
     * then.
     */
    private boolean loading;
    /**
     * Index of the preset notice last chosen by the watcher, an arrow button or load().
     */
    private int preset;
    final EditText level, note;

    /**
     * msg is placed inside this layout and also serves as the note field that value() and load()
     * read and write.
     */
    WaterForm(Context context, EditText msg) {
        super(context); note = msg; setOrientation(VERTICAL);
        TextView label = new TextView(context); label.setText(LABEL);
        label.setTextSize(16); label.setTextColor(Color.WHITE);
        addView(label, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout meter = new LinearLayout(context); meter.setGravity(Gravity.CENTER_VERTICAL);
        addView(meter, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        level = new EditText(context); level.setTextColor(Color.WHITE); level.setTextSize(17);
        level.setHint("—"); level.setHintTextColor(Color.GRAY);
        level.setContentDescription("Water tank level percent");
        level.setInputType(InputType.TYPE_CLASS_NUMBER); level.setSingleLine(true);
        level.setSelectAllOnFocus(true);
        // Only whole percentages from 0 to 100 are accepted.
        level.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            // Builds the text as it would read after the edit. Returning null accepts the edit and
            // "" rejects it. For example, typing "1" after "10" gives "101", which is rejected.
            // Empty text is accepted so the field can be cleared.
            String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
            return result.isEmpty() ? null : result.matches("[0-9]{1,3}")
                && Integer.parseInt(result) <= 100 ? null : "";
        }});
        meter.addView(level, new LayoutParams(0, WRAP_CONTENT, 1));
        TextView percent = new TextView(context); percent.setText("% ");
        percent.setTextColor(Color.WHITE); meter.addView(percent);
        // Each button writes the adjusted level through setText, which fires the watcher and so
        // also picks the preset notice.
        for (int d : new int[]{-20, -5, 5, 20}) {
            meter.addView(button(d > 0 ? "+" + d : String.valueOf(d),
                "Water level " + (d > 0 ? "+" : "") + d, () ->
                level.setText(adjust(level.getText().toString(), d))));
        }

        LinearLayout message = new LinearLayout(context); message.setGravity(Gravity.CENTER_VERTICAL);
        addView(message, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        msg.setHint("Water notice (optional)"); msg.setContentDescription("Water notice English and Thai");
        msg.setGravity(Gravity.TOP | Gravity.LEFT); msg.setMinLines(5); msg.setMaxLines(5);
        msg.setVerticalScrollBarEnabled(true);
        message.addView(msg, new LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout arrows = new LinearLayout(context); arrows.setOrientation(VERTICAL);
        message.addView(arrows);
        for (int d : new int[]{-1, 1}) arrows.addView(button(d < 0 ? "▲" : "▼",
            "Water preset " + (d < 0 ? "previous" : "next"), () -> {
            // floorMod wraps both ways: from 0, ▲ goes to 3, since there are four presets.
            preset = Math.floorMod(preset + d, PRESETS.length);
            msg.setText(PRESETS[preset]);
        }));

        level.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // An empty level resets to preset 0 and clears the notice. Because the filter
                // limits the text to one to three digits, parseInt gets a small number.
                if (loading) return; preset = s.length() == 0 ? 0 : presetFor(Integer.parseInt(s.toString()));
                msg.setText(PRESETS[preset]);
            }
        });
    }

    /**
     * Converts dp to pixels with the screen density; for example, 40 at density 2 gives 80.
     */
    private int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }
    /**
     * Makes a compact 40dp square button with a rounded, outlined background that runs action on
     * each click.
     */
    private Button button(String text, String description, Runnable action) {
        Button b = new Button(getContext()); b.setText(text);
        b.setContentDescription(description); b.setTextColor(Color.rgb(96, 190, 180));
        b.setTextSize(15); b.setPadding(0, 0, 0, 0); b.setMinWidth(0); b.setMinimumWidth(0);
        GradientDrawable surface = new GradientDrawable(); surface.setColor(Color.rgb(24, 29, 37));
        surface.setCornerRadius(dp(7)); surface.setStroke(dp(1), Color.GRAY);
        b.setBackground(surface);
        LayoutParams p = new LayoutParams(dp(40), dp(40));
        p.setMargins(dp(2), dp(4), dp(2), dp(4)); b.setLayoutParams(p);
        b.setOnClickListener(v -> action.run()); return b;
    }

    String value() {
        String l = level.getText().toString(), m = note.getText().toString();
        // An empty level returns the notice alone. Otherwise the result is the label, a newline,
        // the level with "%", and the notice on its own line if present. For example, level "45"
        // with no notice gives LABEL + "\n45%".
        return l.isEmpty() ? m : LABEL + "\n" + l + "%" + (m.isEmpty() ? "" : "\n" + m);
    }

    void load(String raw) {
        loading = true;
        try {
            String l = "", m = raw;
            String prefix = LABEL + "\n";
            // Text without the label prefix, or without a '%' after it, goes wholly into the
            // notice with an empty level.
            if (raw.startsWith(prefix)) {
                int sign = raw.indexOf('%', prefix.length());
                if (sign >= 0) {
                    l = raw.substring(prefix.length(), sign);
                    // Removes the single newline that value() puts between the percent sign and
                    // the notice.
                    m = raw.substring(sign + 1).replaceFirst("^\\n", "");
                }
            }
            // The stored text "noData" is shown as an empty notice.
            level.setText(l); note.setText(m.equals("noData") ? "" : m);
            // Starts from the level band, then the loop overrides it when the notice exactly
            // matches a preset. An empty notice matches index 0 this way.
            preset = l.isEmpty() ? 0 : presetFor(Integer.parseInt(l));
            for (int i = 0; i < PRESETS.length; i++) if (PRESETS[i].equals(note.getText().toString())) preset = i;
        } finally { loading = false; }
    }
}
