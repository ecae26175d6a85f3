/*
 * Builds every screen of the app in code on top of one NannyStore, which holds the configuration,
 * the signed-in user, the chosen device, flags and saved records. start chooses between sign-in,
 * device choice and the main frame. It runs again whenever sign-in, device choice or a
 * configuration import changes that state. The frame keeps a content area above a bottom bar, and
 * each showX method clears it through page and rebuilds its page from the store, so every save is
 * followed by a fresh rebuild. Care, report, water and message actions turn form input into JSON
 * records through record, store them, then hand them to send, which posts them to a webhook on a
 * background thread.
 */
package cc.welbetix.xpnanny;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starts the app and joins its parts: sign-in, device choice and the pages of the bottom bar. */
public final class MainActivity extends Activity {
    /**
     * Shared palette for the views built here; SURFACE fills buttons and the bottom bar, and the
     * checked-text color in selectableButton is derived from whichever of these is passed in.
     */
    static final int SURFACE = Color.rgb(24, 29, 37), MUTED = Color.rgb(150, 160, 174),
            TEXT = Color.rgb(241, 244, 249), BLUE = Color.rgb(114, 183, 255), TEAL = Color.rgb(96, 190, 180),
            ERROR = Color.rgb(255, 120, 120);
    /**
     * Milk methods offered in the milk panel; their order is the index order of its choices row,
     * and a saved note is restored only when its first part matches one of these.
     */
    static final String[] MILK_METHODS = {"Carton", "Bottle", "Breast"};
    /**
     * Created anew on every start, so pages read the state the store held at the last start.
     */
    NannyStore store;
    /**
     * The popup opened by the More button; menuItem dismisses it through this field, so it must
     * hold the most recently shown menu.
     */
    PopupWindow more;
    /**
     * Area above the bottom bar that page clears and refills; it exists only after frame has run,
     * so the show methods need frame first.
     */
    private FrameLayout content;
    /**
     * Scroll view of the current page, replaced by each call to page and handed to the care grid
     * and destination groups for their reordering.
     */
    private ScrollView scroll;

    /** A step that may throw; its message is shown where it was taken. */
    private interface Step { void run() throws Exception; }

    /**
     * All set-up lives in start so that later state changes can rebuild the whole screen by
     * calling it again.
     */
    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); start(); }

    /**
     * Chooses the first screen from store state: sign-in when no one is authenticated, the device
     * page when no device is set, otherwise the frame with Home. Any exception here, including one
     * from building the store, replaces the screen with a plain error page showing its message.
     */
    void start() {
        try {
            // A new store on each call rereads what was saved, which is how sign-in, device choice
            // and import take effect.
            store = new NannyStore(this);
            keepScreenOn();
            if (!store.authenticated()) signIn();
            else if (store.device() == null) devicePage();
            else { frame(); showHome(); }
        } catch (Exception e) {
            LinearLayout page = column();
            page.setPadding(dp(16), dp(32), dp(16), dp(16));
            page.addView(text("xpNanny could not start.", 20, TEXT));
            page.addView(text(message(e), 16, ERROR));
            setContentView(page);
        }
    }

    /**
     * Applies the keep_screen_on flag to this window and clears the window flag when the setting
     * is off, so a toggle takes effect at once; called on every start and from the More menu.
     */
    private void keepScreenOn() {
        if (store.enabled("keep_screen_on")) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---- Sign-in and device -------------------------------------------------------------------

    private void signIn() {
        // Sign-in page with a numeric password field and a mobile field hidden until the password
        // alone cannot pick a user.
        LinearLayout page = column();
        page.setPadding(dp(24), dp(48), dp(24), dp(24));
        TextView title = text("xpNanny", 30, TEXT);
        title.setGravity(Gravity.CENTER);
        page.addView(title);
        page.addView(text("Sign in with today's 4-digit password.", 16, MUTED));
        EditText password = field("Password", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText mobile = field("Your mobile number", InputType.TYPE_CLASS_PHONE);
        mobile.setVisibility(View.GONE);
        TextView status = text("", 15, ERROR);
        page.addView(password);
        page.addView(mobile);
        page.addView(button("Verify", v -> attempt(status, () -> {
            // authenticate returns 1 for a match, 2 when the password fits several users and a
            // mobile number must tell them apart, and anything else for a wrong password; the
            // mobile text is passed even while hidden, when it is still empty.
            int result = store.authenticate(password.getText().toString().trim(), mobile.getText().toString());
            // Success restarts, so start picks the next screen, which is the device page when no
            // device is set yet.
            if (result == 1) start();
            else if (result == 2) {
                mobile.setVisibility(View.VISIBLE);
                status.setText("Several users share this password. Enter your mobile number.");
            } else status.setText("Wrong password.");
        })));
        page.addView(status);
        setContentView(page);
    }

    /**
     * Lists this user's devices as buttons; choosing one stores it and restarts, which leads to
     * the frame and Home. Errors from the choice appear in status below the list.
     */
    private void devicePage() throws Exception {
        LinearLayout page = column();
        page.setPadding(dp(24), dp(48), dp(24), dp(24));
        page.addView(text("Which device is this?", 22, TEXT));
        TextView status = text("", 15, ERROR);
        JSONArray devices = NannyStore.devices(store.config, store.user());
        for (int i = 0; i < devices.length(); i++) {
            // id is read outside the lambda so each button keeps its own device id.
            String id = devices.getJSONObject(i).getString("id");
            page.addView(button(devices.getJSONObject(i).getString("name"),
                    v -> attempt(status, () -> { store.selectDevice(id); start(); })));
        }
        page.addView(status);
        setContentView(page);
    }

    // ---- Frame and bottom bar -----------------------------------------------------------------

    private void frame() {
        // Builds the permanent layout: content gets height 0 with weight 1, so it takes all the
        // space the bar leaves and the bar stays at the bottom.
        LinearLayout root = column();
        root.setBackgroundColor(getColor(R.color.night_black));
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(SURFACE);
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Each bar item rebuilds its page on every tap; Care opens with no target, which selects
        // the first one.
        barButton(bar, "Home", R.drawable.ic_home, v -> showHome());
        barButton(bar, "Care", R.drawable.ic_baby, v -> showCare(null, null, null));
        barButton(bar, "Messages", R.drawable.ic_comment_bank, v -> showMessages());
        barButton(bar, "History", R.drawable.ic_history, v -> showHistory());
        // More receives the tapped view so its popup can be anchored to it.
        barButton(bar, "More", R.drawable.ic_more_up, this::showMore);
        setContentView(root);
    }

    /**
     * Bar items use width 0 with weight 1, so all five share the bar width equally, with the icon
     * drawn above the label.
     */
    private void barButton(LinearLayout bar, String word, int icon, View.OnClickListener action) {
        TextView b = text(word, 12, TEXT);
        b.setGravity(Gravity.CENTER);
        b.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        b.setPadding(0, dp(6), 0, dp(6));
        b.setOnClickListener(action);
        bar.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    /**
     * Builds a new popup on each tap and stores it in more before adding items, since their click
     * handlers dismiss it through that field.
     */
    private void showMore(View anchor) {
        LinearLayout menu = column();
        menu.setBackgroundColor(getColor(R.color.night_popup));
        menu.setPadding(dp(8), dp(8), dp(8), dp(8));
        more = new PopupWindow(menu, dp(220), WRAP_CONTENT, true);
        more.setBackgroundDrawable(new ColorDrawable(getColor(R.color.night_popup)));
        menu.addView(menuItem("Settings", R.drawable.ic_settings, () -> showSettings()));
        menu.addView(menuItem("About", R.drawable.ic_info, () -> showAbout()));
        // The keep-screen box applies its change at once and leaves the popup open; a failed save
        // is only reported by toast, and the box keeps its new state.
        CheckBox keep = check("Keep screen on", store.enabled("keep_screen_on"), getColor(R.color.night_accent));
        keep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lamp, 0, 0, 0);
        keep.setOnCheckedChangeListener((v, on) -> {
            try { store.setFlag("keep_screen_on", on); keepScreenOn(); }
            catch (Exception e) { toast(message(e)); }
        });
        menu.addView(keep, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        // Switch user clears the user in the store, then replaces the whole screen, bottom bar
        // included, with the sign-in page.
        menu.addView(menuItem("Switch user", R.drawable.ic_help, () -> { store.switchUser(); signIn(); }));
        // Shown at the bottom end of the window, lifted 64dp so it sits above the bar.
        more.showAtLocation(anchor, Gravity.BOTTOM | Gravity.END, 0, dp(64));
    }

    /**
     * Menu row at least 48dp tall; a tap dismisses the popup first and then runs the action,
     * toasting any exception it throws.
     */
    private TextView menuItem(String word, int icon, Step action) {
        TextView item = text(word, 16, TEXT);
        item.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        item.setCompoundDrawablePadding(dp(10));
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinHeight(dp(48));
        item.setOnClickListener(v -> {
            more.dismiss();
            try { action.run(); } catch (Exception e) { toast(message(e)); }
        });
        return item;
    }

    /** Clears the content area and gives a fresh page inside a scroll view. */
    private LinearLayout page(String title) {
        // Everything previously in content is dropped, so a page's views and listeners live only
        // until the next page is shown.
        content.removeAllViews();
        // The scroll field always points at the scroll view of the page most recently built.
        scroll = new ScrollView(this, null, 0, R.style.NoScrollbarScrollView);
        LinearLayout page = column();
        page.setPadding(dp(12), dp(12), dp(12), dp(24));
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        page.addView(text(title, 22, TEXT));
        return page;
    }

    // ---- Home ----------------------------------------------------------------------------------

    void showHome() {
        // Lists birthdays and in-progress care; an exception stops the page where it occurred and
        // adds its message below whatever was already built.
        LinearLayout page = page("Home");
        try {
            String today = today();
            // Only people visible on Home today take part in the birthday groups.
            JSONArray people = NannyStore.attendees(store.config), shown = new JSONArray();
            for (int i = 0; i < people.length(); i++) {
                if (store.personVisible(people.getJSONObject(i), "home", today)) shown.put(people.getJSONObject(i));
            }
            // The header index matches the kind passed to Birthdays.group, and an empty group is
            // skipped together with its header.
            String[] headers = {"Upcoming", "Under 18", "Adults"};
            for (int kind = 0; kind < 3; kind++) {
                ArrayList<JSONObject> group = Birthdays.group(shown, today, kind);
                if (group.isEmpty()) continue;
                page.addView(text(headers[kind], 17, TEAL));
                for (JSONObject p : group) {
                    String birthday = p.getString("birthday");
                    LinearLayout row = new LinearLayout(this);
                    // Names take the remaining width, in each person's configured color parsed
                    // from its string.
                    row.addView(text(p.getString("name"), 16, Color.parseColor(p.getString("color"))),
                            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    // Kind 0 shows a countdown to the birthday; the other kinds show the age on
                    // today.
                    row.addView(text(kind == 0 ? Birthdays.countdown(today, birthday)
                            : Birthdays.age(birthday, today), 16, TEXT));
                    page.addView(row);
                }
            }
            page.addView(text("In progress", 17, TEAL));
            JSONArray ongoing = store.ongoing();
            if (ongoing.length() == 0) page.addView(text("Nothing in progress.", 15, MUTED));
            for (int i = 0; i < ongoing.length(); i++) {
                JSONObject r = ongoing.getJSONObject(i);
                page.addView(text(r.optString("target") + "\n" + RecordFormat.body(r), 15, TEXT));
                // End opens Care on that record's category and target with its care type
                // pre-checked, using the type field when care_type_id is absent.
                page.addView(button("End", v -> showCare(r.optString("category"), r.optString("target_id"),
                        r.optString("care_type_id", r.optString("type")))));
            }
        } catch (Exception e) { page.addView(text(message(e), 15, ERROR)); }
    }

    // ---- Care ----------------------------------------------------------------------------------

    /** The Care page for a target; null picks the first one. checkType starts with that type checked. */
    void showCare(String category, String targetId, String checkType) {
        LinearLayout page = page("Care");
        try {
            String today = today();
            // Four parallel lists, one entry per selectable target: category, id, name and color,
            // attendees first and then every household entry.
            ArrayList<String> categories = new ArrayList<>(), ids = new ArrayList<>(), names = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();
            JSONArray people = NannyStore.attendees(store.config), household = store.config.getJSONArray("household");
            for (int i = 0; i < people.length(); i++) {
                JSONObject p = people.getJSONObject(i);
                // Attendees hidden from Care today are left out; household entries are always
                // listed.
                if (!store.personVisible(p, "attendee", today)) continue;
                categories.add("attendee"); ids.add(p.getString("id")); names.add(p.getString("name"));
                colors.add(Color.parseColor(p.getString("color")));
            }
            for (int i = 0; i < household.length(); i++) {
                categories.add("household"); ids.add(household.getJSONObject(i).getString("id"));
                names.add(household.getJSONObject(i).getString("name")); colors.add(TEAL);
            }
            // A null targetId selects the first entry; otherwise the entry matching both id and
            // category is searched, and -1 remains when none matches. Example: with two attendees
            // and one household entry, null gives 0, the first attendee; an id no longer in the
            // config leaves -1 and the page says no one to care for.
            int selected = targetId == null ? 0 : -1;
            for (int i = 0; i < ids.size(); i++) {
                if (ids.get(i).equals(targetId) && categories.get(i).equals(category)) selected = i;
            }
            if (selected < 0 || ids.isEmpty()) { page.addView(text("No one to care for.", 15, MUTED)); return; }
            // Picking another target rebuilds the whole Care page for it, with nothing
            // pre-checked.
            page.addView(choices(names, colors, selected, i -> showCare(categories.get(i), ids.get(i), null)));
            String cat = categories.get(selected), target = ids.get(selected);
            careGrid(page, cat, target, checkType, today);
            // Attendees get the daily report form below the grid, household entries the water
            // check.
            if (cat.equals("attendee")) dailyReport(page, target, today);
            else waterCheck(page, target);
        } catch (Exception e) { page.addView(text(message(e), 15, ERROR)); }
    }

    /**
     * Builds one toggle per enabled care type, each with a detail panel shown while it is checked,
     * then a shared time row and Start and End buttons that turn every checked type into one
     * record. Maps keyed by the check box lead from a box back to its type and to a supplier that
     * reads its note when a record is built.
     */
    private void careGrid(LinearLayout page, String cat, String target, String checkType, String today)
            throws Exception {
        CareGrid grid = new CareGrid(this);
        page.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        JSONArray types = store.careTypes(cat);
        ArrayList<CheckBox> boxes = new ArrayList<>();
        HashMap<CheckBox, JSONObject> typeOf = new HashMap<>();
        HashMap<CheckBox, Supplier<String>> noteOf = new HashMap<>();
        // One-element array so the milk branch can set it inside the loop and the Start handler
        // can read it later; it is read only for milk types, which always set it while their box
        // is built.
        CheckBox[] sameMilk = new CheckBox[1];
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            // Disabled types get no box, so they can neither be recorded nor reordered here.
            if (!type.getBoolean("enabled")) continue;
            String id = type.getString("id"), input = type.getString("input");
            CheckBox box = new CheckBox(this);
            box.setText(type.getString("name"));
            box.setMinHeight(dp(48));
            selectableButton(box, BLUE);
            LinearLayout panel = column();
            panel.setPadding(dp(8), 0, dp(8), dp(12));
            panel.setVisibility(View.GONE);
            JSONObject key = new JSONObject().put("category", cat).put("target_id", target).put("type", id);
            // The phase is start when the store has no active care for this category, target and
            // type, and end when it has; it decides which saved details prefill the panel.
            String phase = store.activeCare(key) == null ? "start" : "end";
            if (input.equals("milk")) {
                noteOf.put(box, milkPanel(panel, cat, target, id, phase));
                sameMilk[0] = check("Same milk content", store.sameMilkContent(cat, target, id), BLUE);
                panel.addView(sameMilk[0], new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
            } else if (input.equals("diaper")) {
                String last = store.lastDetails(cat, target, id, phase);
                // The diaper level starts from the last saved detail for this phase, or noData
                // when there is none, and the arrows step it through CareValues.diaper.
                TextView level = text(last.isEmpty() ? "noData" : last, 18, TEXT);
                level.setGravity(Gravity.CENTER);
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(small("◀", v -> level.setText(CareValues.diaper(level.getText().toString(), -1))));
                row.addView(level, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                row.addView(small("▶", v -> level.setText(CareValues.diaper(level.getText().toString(), 1))));
                panel.addView(row);
                noteOf.put(box, () -> level.getText().toString());
            } else {
                EditText note = field("Detail", InputType.TYPE_CLASS_TEXT);
                // Sleep types prefill per phase; the other types use the last detail regardless of
                // phase.
                note.setText(input.equals("sleep") ? store.lastDetails(cat, target, id, phase)
                        : store.lastDetails(cat, target, id));
                panel.addView(note);
                noteOf.put(box, () -> note.getText().toString());
            }
            // The panel shows only while its box is checked; requestLayout makes the grid measure
            // again because a child changed size.
            box.setOnCheckedChangeListener((v, on) -> { panel.setVisibility(on ? View.VISIBLE : View.GONE); grid.requestLayout(); });
            grid.addOption(box, panel);
            boxes.add(box);
            typeOf.put(box, type);
            // checkType pre-checks one type, which also opens its panel through the listener set
            // above.
            if (id.equals(checkType)) box.setChecked(true);
        }
        // After a reorder, the grid's box order is mapped back to type ids and saved, so the next
        // build lists the types in that order.
        grid.enableReordering(scroll, order -> {
            ArrayList<String> ids = new ArrayList<>();
            for (CheckBox box : order) ids.add(typeOf.get(box).getString("id"));
            store.reorderCareTypes(cat, ids);
        });
        EditText time = field("HH:MM", InputType.TYPE_CLASS_DATETIME);
        // Prefills the time with characters 11 to 15 of store.now(), which this code treats as
        // HH:MM following a 10-character date.
        time.setText(store.now().substring(11, 16));
        time.setGravity(Gravity.CENTER);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text("Time", 15, MUTED));
        // Minus and plus move the time by 5 minutes through CareValues.time; a value it rejects
        // with IllegalArgumentException appears as an error on the field.
        row.addView(small("−", v -> step(time, t -> CareValues.time(t, -5))));
        row.addView(time, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(small("+", v -> step(time, t -> CareValues.time(t, 5))));
        page.addView(row);
        LinearLayout actions = new LinearLayout(this);
        // Start and End share one handler body that differs only by phase.
        for (String phase : new String[]{"start", "end"}) {
            Button b = button(phase.equals("start") ? "Start" : "End", v -> {
                try {
                    // The timestamp joins today's date with the typed time, normalized by
                    // CareValues.time with a step of 0, then TimeFormat.local applies the store's
                    // time zone; an invalid time throws and is toasted, so nothing is saved.
                    String stamp = TimeFormat.local(today + " " + CareValues.time(time.getText().toString(), 0),
                            store.timeZone());
                    ArrayList<JSONObject> records = new ArrayList<>();
                    for (CheckBox box : boxes) {
                        if (!box.isChecked()) continue;
                        JSONObject type = typeOf.get(box);
                        // Every checked type yields its own record with the shared timestamp, its
                        // type id and input, the phase and the note read from its panel at this
                        // moment.
                        JSONObject r = record(cat, target, type.getString("name"))
                                .put("care_type_id", type.getString("id")).put("care_input", type.getString("input"))
                                .put("care_phase", phase).put("note", noteOf.get(box).get());
                        if (phase.equals("start")) {
                            r.put("start_time", stamp);
                            // Only start records of milk types carry the same-milk flag.
                            if (type.getString("input").equals("milk")) r.put("same_milk_content", sameMilk[0].isChecked());
                        } else {
                            r.put("end_time", stamp);
                            // An end record looks up the active start for its category, target and
                            // type; without one its start_time equals its own end time, otherwise
                            // it links the start record's id, time and note.
                            JSONObject active = store.activeCare(r);
                            if (active == null) r.put("start_time", stamp);
                            else r.put("start_record_id", active.getString("id"))
                                    .put("start_time", active.optString("start_time")).put("start_note", active.optString("note"));
                        }
                        records.add(r);
                    }
                    // Nothing is saved when no box is checked.
                    if (records.isEmpty()) { toast("Choose a care type first."); return; }
                    // Records are committed before any sending, so a failed send leaves them
                    // stored; the second argument passes the save_local_records flag.
                    store.commitCare(records, store.enabled("save_local_records"));
                    for (JSONObject r : records) send(r);
                    // Rebuilding the page recomputes each type's phase, so a type just started now
                    // offers its end details.
                    showCare(cat, target, null);
                } catch (Exception e) { toast(message(e)); }
            });
            actions.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        page.addView(actions);
    }

    /** Replaces the field's text with the next value, or shows on the field why there is none. */
    private void step(EditText field, UnaryOperator<String> next) {
        // Only IllegalArgumentException is caught; any other exception passes to the caller.
        try { field.setText(next.apply(field.getText().toString())); }
        catch (IllegalArgumentException e) { field.setError(e.getMessage()); }
    }

    /** Method, source and ml of a milk care; gives its note "method · source · N ml". */
    private Supplier<String> milkPanel(LinearLayout panel, String cat, String target, String id, String phase)
            throws Exception {
        // At end the details come from milkEndDetails, at start from the last detail for the
        // phase. A note such as Carton · X · 120 ml loses its trailing ml and splits into three
        // parts, which restore method, source and amount when the first part is a known method.
        String last = phase.equals("end") ? store.milkEndDetails(cat, target, id) : store.lastDetails(cat, target, id, phase);
        // method and source are one-element arrays so the lambdas below can change them.
        String[] parts = last.replaceFirst(" ml$", "").split(" · "), method = {"Carton"}, source = {null};
        EditText ml = field("ml", InputType.TYPE_CLASS_NUMBER);
        LinearLayout sources = column();
        // fill rebuilds the source choices for the current method; when the current source is not
        // among them, it picks the first and resets ml to that source's default, so every method
        // switch leaves a listed source.
        Runnable fill = () -> {
            sources.removeAllViews();
            List<String> list = Arrays.asList(store.milkSources(method[0]));
            // Example: a restored Bottle note whose source Bottle still offers keeps that source
            // and the restored ml; after switching to Breast the source is missing, so the first
            // Breast source is chosen and its default ml replaces the amount.
            if (!list.contains(source[0])) pickSource(list.get(0), method, source, ml);
            sources.addView(choices(list, null, list.indexOf(source[0]), i -> pickSource(list.get(i), method, source, ml)));
        };
        List<String> methods = Arrays.asList(MILK_METHODS);
        if (parts.length == 3 && methods.contains(parts[0])) {
            method[0] = parts[0]; source[0] = parts[1]; ml.setText(parts[2]);
        }
        // A method is stored by its index into MILK_METHODS, which matches the label order, and
        // the sources are then refilled.
        panel.addView(choices(methods, null, methods.indexOf(method[0]), i -> { method[0] = MILK_METHODS[i]; fill.run(); }));
        panel.addView(sources);
        fill.run();
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The ml buttons step by 10 through CareValues.milk, and a rejected value appears as a
        // field error.
        row.addView(small("−", v -> step(ml, m -> CareValues.milk(m, -10))));
        row.addView(ml, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(small("+", v -> step(ml, m -> CareValues.milk(m, 10))));
        row.addView(text("ml", 15, MUTED));
        panel.addView(row);
        // The note is built when the record is made, so it reflects the panel at that moment; an
        // empty ml field becomes unKnown.
        return () -> method[0] + " · " + source[0] + " · "
                + (ml.getText().toString().trim().isEmpty() ? "unKnown" : ml.getText().toString().trim()) + " ml";
    }

    /**
     * Sets the source and replaces the amount with the store's default for this method and source,
     * or unKnown when there is none.
     */
    private void pickSource(String picked, String[] method, String[] source, EditText ml) {
        source[0] = picked;
        String defaultMl = store.milkDefault(method[0], picked);
        ml.setText(defaultMl == null ? "unKnown" : defaultMl);
    }

    // ---- Daily report and water check ----------------------------------------------------------

    private void dailyReport(LinearLayout page, String target, String today) {
        page.addView(text("Daily report", 17, TEAL));
        EditText date = field("yyyy-MM-dd", InputType.TYPE_CLASS_DATETIME);
        date.setText(today);
        page.addView(date);
        DailyReportForm form = new DailyReportForm(this);
        // Suppliers let the form read the target and date when it needs them, so a changed date
        // field is seen at that moment.
        form.bindSleep(store, "attendee", () -> target, () -> date.getText().toString().trim());
        form.selectTarget(store.dailyMl("attendee", target));
        page.addView(form, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout preview = column();
        page.addView(button("Preview", v -> {
            try {
                String day = date.getText().toString().trim();
                JSONObject r = record("attendee", target, "Daily Report").put("report_date", day)
                        .put("daily_values", form.values());
                store.prepareDaily(r);
                // daily_revision is read right after prepareDaily, so that call must leave it on
                // the record or getInt throws and the error is toasted; a revision above 1 is
                // passed to the body as true.
                String body = DailyReport.body(day, r.getJSONObject("daily_values"), r.getInt("daily_revision") > 1);
                preview.removeAllViews();
                preview.addView(text(body, 15, TEXT));
                // Submit captures r and body from this preview, so edits made after Preview are
                // not submitted until Preview is pressed again; each Preview replaces the previous
                // Submit button.
                preview.addView(button("Submit", s -> {
                    try {
                        // The stored message is the body followed by a line with ~ and the author
                        // from RecordFormat.author.
                        r.put("display_body", body).put("message_format", 2)
                                .put("message", body + "\n~ " + RecordFormat.author(r));
                        store.commitCare(List.of(r), store.enabled("save_local_records"));
                        send(r);
                        // After a submit the form is reset with the attendee's daily ml and the
                        // preview is cleared.
                        form.reset(store.dailyMl("attendee", target));
                        preview.removeAllViews();
                    } catch (Exception e) { toast(message(e)); }
                }));
            } catch (Exception e) { toast(message(e)); }
        }));
        page.addView(preview);
    }

    /**
     * Water form for a household entry, prefilled from the newest saved water check for it.
     */
    private void waterCheck(LinearLayout page, String target) throws Exception {
        page.addView(text("Water check", 17, TEAL));
        EditText notice = new EditText(this);
        notice.setTextColor(TEXT);
        WaterForm form = new WaterForm(this, notice);
        JSONArray records = store.records();
        // Walks records from the end, the same newest-first order History uses, and stops at the
        // first water check for this target.
        for (int i = records.length() - 1; i >= 0; i--) {
            JSONObject r = records.getJSONObject(i);
            if (r.optString("check_type").equals("water") && r.optString("target_id").equals(target)) {
                form.load(r.optString("note"));
                break;
            }
        }
        page.addView(form, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        page.addView(button("Send", v -> {
            try {
                String level = form.level.getText().toString();
                // An empty level is refused; a non-numeric one makes parseInt throw and is
                // toasted, so nothing is saved or sent.
                if (level.isEmpty()) { toast("Enter the water level."); return; }
                JSONObject r = record("household", target, "Water").put("check_type", "water")
                        .put("water_level", Integer.parseInt(level)).put("check_notice", notice.getText().toString())
                        .put("note", form.value());
                // Water checks are stored through saveRecord only when save_local_records is on,
                // and they are sent either way when sending is enabled.
                if (store.enabled("save_local_records")) store.saveRecord(r);
                send(r);
            } catch (Exception e) { toast(message(e)); }
        }));
    }

    // ---- Messages ------------------------------------------------------------------------------

    void showMessages() {
        // Destinations are keyed as quick- plus the household id, the word shopping, or the
        // attendee id, and kept parallel to their check boxes.
        LinearLayout page = page("Messages");
        try {
            String today = today();
            ArrayList<String> keys = new ArrayList<>();
            ArrayList<CheckBox> boxes = new ArrayList<>();
            JSONArray household = store.config.getJSONArray("household"), people = NannyStore.attendees(store.config);
            for (int i = 0; i < household.length(); i++) {
                keys.add("quick-" + household.getJSONObject(i).getString("id"));
                boxes.add(check(household.getJSONObject(i).getString("name"), false, TEAL));
            }
            keys.add("shopping");
            boxes.add(check(store.config.getJSONObject("shopping").getString("name"), false, TEAL));
            for (int i = 0; i < people.length(); i++) {
                JSONObject p = people.getJSONObject(i);
                if (!store.personVisible(p, "attendee", today)) continue;
                keys.add(p.getString("id"));
                boxes.add(check(p.getString("name"), false, Color.parseColor(p.getString("color"))));
            }
            // The group view receives the store's prefs and the current scroll view along with the
            // keys and boxes.
            page.addView(new QuickDestinationGroups(this, store.prefs, keys, boxes, scroll));
            EditText message = field("Message", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            message.setSingleLine(false);
            message.setMinLines(3);
            page.addView(message);
            Button send = button("Send", v -> {
                try {
                    String text = message.getText().toString().trim();
                    ArrayList<JSONObject> records = new ArrayList<>();
                    for (int i = 0; i < keys.size(); i++) {
                        if (!boxes.get(i).isChecked()) continue;
                        String key = keys.get(i);
                        // The key picks the category; substring(6) drops the six characters of
                        // quick-, so quick-h1 targets household h1, while shopping keeps its key
                        // as target id.
                        String cat = key.startsWith("quick-") ? "household" : key.equals("shopping") ? "shopping" : "attendee";
                        records.add(record(cat, cat.equals("household") ? key.substring(6) : key, "Instant Msg").put("note", text));
                    }
                    // Destinations are checked before text, so when both are missing the user is
                    // asked for a destination first.
                    if (records.isEmpty()) { toast("Choose at least one destination."); return; }
                    if (text.isEmpty()) { toast("Enter a message."); return; }
                    // All records are saved in one call when local saving is on, then each is sent
                    // separately to its own target's webhook.
                    if (store.enabled("save_local_records")) store.saveRecords(records);
                    for (JSONObject r : records) send(r);
                } catch (Exception e) { toast(message(e)); }
            });
            send.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_send, 0, 0, 0);
            page.addView(send);
            for (String quick : QuickMessages.TEXTS) {
                // A quick text replaces the message field rather than appending to it.
                page.addView(button(quick, v -> message.setText(quick)));
            }
        } catch (Exception e) { page.addView(text(message(e), 15, ERROR)); }
    }

    // ---- History -------------------------------------------------------------------------------

    void showHistory() {
        // Shows the newest record first; lines and ids are filled in the same loop, so a list
        // position indexes both.
        LinearLayout page = page("History");
        try {
            JSONArray records = store.records();
            if (records.length() == 0) { page.addView(text("No history yet.", 15, MUTED)); return; }
            ArrayList<String> lines = new ArrayList<>(), ids = new ArrayList<>();
            for (int i = records.length() - 1; i >= 0; i--) {
                lines.add(RecordFormat.history(records.getJSONObject(i)));
                ids.add(records.getJSONObject(i).getString("id"));
            }
            // The list scrolls on its own, so the page is taken out of the scroll view built by
            // page and placed straight into content; a view that still has a parent cannot be
            // added elsewhere, hence both removals come first.
            scroll.removeAllViews();
            content.removeAllViews();
            content.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            ListView list = new ListView(this, null, 0, R.style.NoScrollbarListView);
            // The adapter overrides getView only to restyle the platform's simple list row for the
            // dark theme.
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines) {
                @Override public View getView(int p, View v, android.view.ViewGroup g) {
                    TextView t = (TextView) super.getView(p, v, g);
                    t.setTextColor(TEXT);
                    t.setTextSize(15);
                    return t;
                }
            });
            // A long press asks before deleting, and after a deletion the page rebuilds so
            // positions match the store again; returning true consumes the long press.
            list.setOnItemLongClickListener((parent, view, position, id) -> {
                new AlertDialog.Builder(this).setMessage("Delete this record?\n\n" + lines.get(position))
                        .setPositiveButton("Delete", (d, w) -> {
                            try { store.deleteRecord(ids.get(position)); showHistory(); }
                            catch (Exception e) { toast(message(e)); }
                        })
                        .setNegativeButton("Cancel", null).show();
                return true;
            });
            // The list takes the remaining height of the page through weight 1.
            page.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        } catch (Exception e) { page.addView(text(message(e), 15, ERROR)); }
    }

    // ---- Settings ------------------------------------------------------------------------------

    void showSettings() {
        // Every setting saves from its own control, and actions that change a list rebuild
        // Settings so its rows match the store.
        LinearLayout page = page("Settings");
        try {
            String today = today();
            TextView status = text("", 15, ERROR);
            // Pairs of flag key and label.
            String[][] flags = {{"feishu_enabled", "Send to Lark"}, {"save_local_records", "Save local records"},
                    {"showAdultBirthday", "Show adult birthdays on Home"}, {"follow_device_timezone", "Follow device time zone"}};
            for (String[] flag : flags) {
                CheckBox box = check(flag[1], store.enabled(flag[0]), BLUE);
                // A click listener is used rather than a checked-change listener: the box already
                // shows its new state when the click arrives, and if saving fails, setChecked
                // restores the old state without running this save again.
                box.setOnClickListener(v -> {
                    if (!attempt(status, () -> store.setFlag(flag[0], box.isChecked()))) box.setChecked(!box.isChecked());
                });
                page.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
            }
            page.addView(status);
            page.addView(text("Time zone", 17, TEAL));
            EditText zone = field("Time zone ID", InputType.TYPE_CLASS_TEXT);
            zone.setText(store.config.getJSONObject("settings").optString("timezone"));
            TextView zoneStatus = text("", 15, ERROR);
            page.addView(zone);
            // A time zone the store rejects shows its message under the button; success rebuilds
            // Settings to show the stored value.
            page.addView(button("Set time zone", v -> attempt(zoneStatus, () -> { store.setFixedTimezone(zone.getText().toString().trim()); showSettings(); })));
            page.addView(zoneStatus);
            for (String cat : new String[]{"attendee", "household"}) careTypeSettings(page, cat);
            cartonSettings(page);
            page.addView(text("People", 17, TEAL));
            TextView peopleStatus = text("", 15, ERROR);
            JSONArray people = NannyStore.attendees(store.config);
            for (int i = 0; i < people.length(); i++) {
                JSONObject p = people.getJSONObject(i);
                String id = p.getString("id");
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(text(p.getString("name"), 16, Color.parseColor(p.getString("color"))), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                for (String[] place : new String[][]{{"home", "Home"}, {"attendee", "Care"}}) {
                    // Each person gets Home and Care toggles that write visibility for that place;
                    // adults get a third toggle and others a Space of equal weight, so the columns
                    // line up.
                    CheckBox box = check(place[1], store.personVisible(p, place[0], today), BLUE);
                    box.setOnClickListener(v -> {
                        if (!attempt(peopleStatus, () -> store.setPersonVisible(id, place[0], box.isChecked()))) box.setChecked(!box.isChecked());
                    });
                    row.addView(box, new LinearLayout.LayoutParams(0, dp(48), 1));
                }
                if (Birthdays.adult(p, today)) {
                    CheckBox box = check("Adult shown", store.adultVisible(id), BLUE);
                    box.setOnClickListener(v -> {
                        if (!attempt(peopleStatus, () -> store.setAdultVisible(id, box.isChecked()))) box.setChecked(!box.isChecked());
                    });
                    row.addView(box, new LinearLayout.LayoutParams(0, dp(48), 1));
                } else row.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
                page.addView(row);
            }
            page.addView(peopleStatus);
            JSONArray devices = NannyStore.devices(store.config, store.user());
            if (devices.length() > 1) {
                page.addView(text("This device", 17, TEAL));
                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < devices.length(); i++) names.add(devices.getJSONObject(i).getString("name"));
                // current is -1 when no device is set or its name is not listed, which leaves no
                // choice checked.
                int current = names.indexOf(store.device() == null ? "" : store.device().getString("name"));
                TextView deviceStatus = text("", 15, ERROR);
                // Choosing a device saves it without a restart.
                page.addView(choices(names, null, current, i -> attempt(deviceStatus,
                        () -> store.selectDevice(devices.getJSONObject(i).getString("id")))));
                page.addView(deviceStatus);
            }
            page.addView(text("Configuration", 17, TEAL));
            EditText json = field("Paste a configuration to import", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            json.setSingleLine(false);
            json.setMaxLines(12);
            json.setTextIsSelectable(true);
            TextView configStatus = text("", 15, ERROR);
            // Export fills the field and copies the same text to the clipboard.
            page.addView(button("Export", v -> attempt(configStatus, () -> {
                String exported = store.exportConfig();
                json.setText(exported);
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("xpNanny configuration", exported));
                configStatus.setText("Copied to the clipboard.");
            })));
            page.addView(json);
            // Import runs start, so sign-in or device choice may be asked again depending on the
            // imported data.
            page.addView(button("Import", v -> attempt(configStatus, () -> { store.importConfig(json.getText().toString()); start(); })));
            page.addView(configStatus);
        } catch (Exception e) { page.addView(text(message(e), 15, ERROR)); }
    }

    /**
     * One row per care type, enabled or not, with an On toggle and an editable name; the lists
     * keep row order, so index i matches type i.
     */
    private void careTypeSettings(LinearLayout page, String cat) throws Exception {
        page.addView(text(cat.equals("attendee") ? "Care types: people" : "Care types: household", 17, TEAL));
        JSONArray types = store.careTypes(cat);
        ArrayList<CheckBox> enabled = new ArrayList<>();
        ArrayList<EditText> names = new ArrayList<>();
        for (int i = 0; i < types.length(); i++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox box = check("On", types.getJSONObject(i).getBoolean("enabled"), BLUE);
            EditText name = field("Name", InputType.TYPE_CLASS_TEXT);
            name.setText(types.getJSONObject(i).getString("name"));
            name.setContentDescription(cat + " type " + types.getJSONObject(i).getString("id"));
            row.addView(box, new LinearLayout.LayoutParams(dp(64), dp(48)));
            row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            enabled.add(box);
            names.add(name);
            page.addView(row);
        }
        TextView status = text("", 15, ERROR);
        page.addView(button("Save care types", v -> attempt(status, () -> {
            // The types are copied through a string round trip so edits go into a new array; only
            // enabled and name change, while ids and order are kept.
            JSONArray next = new JSONArray(types.toString());
            for (int i = 0; i < next.length(); i++) {
                next.getJSONObject(i).put("enabled", enabled.get(i).isChecked()).put("name", names.get(i).getText().toString());
            }
            store.saveCareTypes(cat, next);
            status.setText("Saved.");
        })));
        page.addView(status);
    }

    /**
     * Lists carton milks with a remove button each, plus an add row; both save a modified copy of
     * the whole list and rebuild Settings.
     */
    private void cartonSettings(LinearLayout page) throws Exception {
        page.addView(text("Carton milk", 17, TEAL));
        JSONArray cartons = store.milkCartons();
        TextView status = text("", 15, ERROR);
        for (int i = 0; i < cartons.length(); i++) {
            // index is an effectively final copy of i for the remove lambda.
            int index = i;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            JSONObject carton = cartons.getJSONObject(i);
            // An empty ml shows as a dash instead of an amount.
            row.addView(text(carton.optString("name") + " · " + (carton.optString("ml").isEmpty() ? "—" : carton.optString("ml") + " ml"),
                    16, TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            row.addView(small("✕", v -> attempt(status, () -> {
                JSONArray next = new JSONArray(cartons.toString());
                next.remove(index);
                store.saveMilkCartons(next);
                showSettings();
            })));
            page.addView(row);
        }
        LinearLayout row = new LinearLayout(this);
        EditText name = field("Carton milk name", InputType.TYPE_CLASS_TEXT), ml = field("ml", InputType.TYPE_CLASS_NUMBER);
        row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 2));
        row.addView(ml, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        page.addView(row);
        page.addView(button("Add Carton milk", v -> attempt(status, () -> {
            // The new carton keeps name and ml exactly as typed, empty values included.
            store.saveMilkCartons(new JSONArray(cartons.toString())
                    .put(new JSONObject().put("name", name.getText().toString()).put("ml", ml.getText().toString())));
            showSettings();
        })));
        page.addView(status);
    }

    // ---- About ---------------------------------------------------------------------------------

    void showAbout() {
        // Page built from AboutContent; the panel's content description carries the about text.
        LinearLayout page = page("About");
        View panel = AboutContent.panel(this);
        panel.setContentDescription(AboutContent.about(this));
        page.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        page.addView(text(AboutContent.UPDATE_NOTICE, 15, TEXT));
        Button download = button("Download", v -> AboutContent.download(this));
        download.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download, 0, 0, 0);
        page.addView(download);
        TextView credits = text("Credits", 17, TEAL);
        credits.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_copyright, 0, 0, 0);
        credits.setCompoundDrawablePadding(dp(8));
        page.addView(credits);
        page.addView(text(AboutContent.ICON_CREDITS, 14, MUTED));
        page.addView(text(AboutContent.MUSIC_CREDITS, 14, MUTED));
    }

    // ---- Records and sending -------------------------------------------------------------------

    private JSONObject record(String category, String targetId, String type) throws Exception {
        // Fields common to every record: a random UUID id, the store's current time, author and
        // device ids, and the target's name looked up by category and id. It needs a chosen device
        // and a known target, and target throws Unknown destination otherwise.
        JSONObject user = store.user();
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("time", store.now())
                .put("user_id", user.getString("id")).put("author_name", user.getString("name"))
                .put("device_id", store.device().getString("id")).put("category", category)
                .put("target_id", targetId).put("target", target(category, targetId).getString("name"))
                .put("type", type);
    }

    /**
     * shopping returns the single shopping object whatever the id; household searches the
     * household list, and any other category searches the attendees, matching by id.
     */
    private JSONObject target(String category, String id) throws Exception {
        if (category.equals("shopping")) return store.config.getJSONObject("shopping");
        JSONArray list = category.equals("household") ? store.config.getJSONArray("household")
                : NannyStore.attendees(store.config);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        }
        throw new Exception("Unknown destination.");
    }

    /** Posts the record to its target's Lark chat off the main thread, when sending is on. */
    private void send(JSONObject record) throws Exception {
        // With sending off, records stay local only.
        if (!store.enabled("feishu_enabled")) return;
        // The webhook and text are resolved on the calling thread, so a missing target or webhook
        // throws to the caller before any thread starts.
        String webhook = target(record.getString("category"), record.getString("target_id")).getString("feishu_webhook");
        String text = RecordFormat.lark(record);
        // The network call runs on a new thread, and its outcome, Sent. or the error message, is
        // toasted on the UI thread through runOnUiThread.
        new Thread(() -> {
            String outcome = "Sent.";
            try { NannyStore.send(webhook, text); } catch (Exception e) { outcome = message(e); }
            // A final copy is needed because the lambda below cannot capture the reassigned
            // outcome.
            String shown = outcome;
            runOnUiThread(() -> toast(shown));
        }).start();
    }

    // ---- Views ---------------------------------------------------------------------------------

    /** Makes a check box a toggle button: filled in color when checked, outlined when not. */
    void selectableButton(CheckBox box, int color) {
        // Removes the check mark so only the background shows the state.
        box.setButtonDrawable(null);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(8), dp(4), dp(8), dp(4));
        StateListDrawable background = new StateListDrawable();
        // The checked state uses the color as fill and stroke, and the empty state array matches
        // everything else with a SURFACE fill and a colored outline; checked is added first
        // because the first matching state wins.
        background.addState(new int[]{android.R.attr.state_checked}, rounded(color, color));
        background.addState(new int[0], rounded(SURFACE, color));
        box.setBackground(background);
        // Text on the filled state is black or white by perceived brightness with weights 299, 587
        // and 114. Example: BLUE 114,183,255 gives 34086 + 107421 + 29070 = 170577, above 150000,
        // so black; a pure blue 0,0,255 gives 29070, so white.
        int onColor = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 150_000
                ? Color.BLACK : Color.WHITE;
        box.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{onColor, TEXT}));
    }

    /**
     * Rounded rectangle with a 1dp stroke and 7dp corners.
     */
    private GradientDrawable rounded(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(dp(1), stroke);
        d.setCornerRadius(dp(7));
        return d;
    }

    /** Rows of three toggle buttons of which one at most is checked; a click picks its index. */
    private LinearLayout choices(List<String> labels, List<Integer> colors, int selected, IntConsumer pick) {
        // A new row starts at every third label, and width 0 with weight 1 keeps three equal
        // columns; a click checks only that box, then reports its index.
        LinearLayout rows = column();
        ArrayList<CheckBox> boxes = new ArrayList<>();
        LinearLayout row = null;
        for (int i = 0; i < labels.size(); i++) {
            if (i % 3 == 0) { row = new LinearLayout(this); rows.addView(row); }
            int index = i;
            // A selected value of -1 checks nothing; colors, when given, needs one entry per
            // label.
            CheckBox box = check(labels.get(i), i == selected, colors == null ? BLUE : colors.get(i));
            box.setOnClickListener(v -> {
                for (CheckBox other : boxes) other.setChecked(other == box);
                pick.accept(index);
            });
            boxes.add(box);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            p.setMargins(dp(3), dp(3), dp(3), dp(3));
            row.addView(box, p);
        }
        while (row != null && row.getChildCount() < 3) row.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
        // The last row has been padded with Spaces so its buttons keep a third of the width each:
        // 5 labels give a row of 3 and a row of 2 plus one Space, while no labels leave row null
        // and return no rows.
        return rows;
    }

    /**
     * Toggle-style check box at least 44dp tall; its checked state is set before any listener
     * exists, so nothing fires.
     */
    private CheckBox check(String label, boolean checked, int color) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextSize(14);
        box.setMinHeight(dp(44));
        box.setChecked(checked);
        selectableButton(box, color);
        return box;
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Text with 4dp vertical padding; the size is taken in sp, as setTextSize uses.
     */
    private TextView text(String s, int size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    /**
     * The hint doubles as the content description.
     */
    private EditText field(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setTextColor(TEXT);
        e.setHintTextColor(MUTED);
        e.setContentDescription(hint);
        return e;
    }

    /**
     * Full-width button with a 1dp muted outline and 3dp side margins.
     */
    private Button button(String label, View.OnClickListener action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(BLUE);
        b.setBackground(rounded(SURFACE, MUTED));
        b.setOnClickListener(action);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(dp(3), dp(4), dp(3), dp(4));
        b.setLayoutParams(p);
        return b;
    }

    /**
     * A 44dp square button; both minimum widths are cleared so a one-character label fits.
     */
    private Button small(String label, View.OnClickListener action) {
        Button b = button(label, action);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        return b;
    }

    /** Runs a step, showing its message in status; false when it threw. */
    private boolean attempt(TextView status, Step step) {
        // Clears any earlier message first, so status shows only the last step's failure.
        status.setText("");
        try { step.run(); return true; }
        catch (Exception e) { status.setText(message(e)); return false; }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Falls back to toString when there is no message, so an exception without one still shows its
     * class name.
     */
    private static String message(Exception e) { return e.getMessage() != null ? e.getMessage() : e.toString(); }

    /**
     * The first ten characters of store.now(), used as today's date for visibility, birthdays and
     * care stamps.
     */
    private String today() { return store.now().substring(0, 10); }

    /**
     * Example: at a density of 2.75, dp(7) is 19.25, rounded to 19 pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
