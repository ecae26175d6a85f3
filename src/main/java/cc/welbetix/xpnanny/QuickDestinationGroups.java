/*
 * Shows a set of destination checkboxes as two collapsible groups, each with a header and rows of
 * three boxes, and lets the user long-press a box and drag it to reorder it or move it to the
 * other group. The constructor restores group order and collapsed state from preferences, places
 * every key in exactly one group, and wires the drag listeners. `keys` and `choices` are read as
 * parallel lists, so the key at an index belongs to the box at the same index. `dragging` marks
 * the one active drag that `handle` reacts to. While it is set, `edgeScroll` scrolls the outer
 * view using `screenY`.
 */
package cc.welbetix.xpnanny;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

final class QuickDestinationGroups extends LinearLayout {
  private final SharedPreferences prefs;
  private final ArrayList<String> keys;
  private final ArrayList<CheckBox> choices;
  private final ScrollView scroll;
  /**
   * Two lists of keys, one per group; after the constructor, each key of `keys` sits in exactly
   * one of them.
   */
  private final ArrayList<ArrayList<String>> groups = new ArrayList<>();
  private final boolean[] collapsed = new boolean[2];
  /**
   * Set only from a successful drag start until the cleanup posted on drag end, so a second
   * long-press is refused meanwhile.
   */
  private CheckBox dragging;
  /**
   * Last known finger height in screen pixels, read by `edgeScroll`.
   */
  private float screenY;

  QuickDestinationGroups(Context context, SharedPreferences prefs, ArrayList<String> keys,
      ArrayList<CheckBox> choices, ScrollView scroll) {
    super(context);
    this.prefs = prefs;
    this.keys = keys;
    this.choices = choices;
    this.scroll = scroll;
    setOrientation(VERTICAL);
    // A key already taken is skipped, so a key saved in both groups stays in group 0, and saved
    // keys missing from `keys` are dropped.
    HashSet<String> assigned = new HashSet<>();
    for (int group = 0; group < 2; group++) {
      ArrayList<String> order = new ArrayList<>();
      groups.add(order);
      collapsed[group] = prefs.getBoolean("quick_group_collapsed_" + group, false);
      try {
        JSONArray saved = new JSONArray(prefs.getString("quick_group_order_" + group, "[]"));
        for (int index = 0; index < saved.length(); index++) {
          String key = saved.getString(index);
          if (keys.contains(key) && assigned.add(key)) order.add(key);
        }
      } catch (JSONException ignored) {}
    }
    // Keys not found in any saved order go to group 0 if they are one of these, and all others to
    // group 1 in `keys` order.
    for (String key : new String[] {"quick-j1n-emer", "shopping", "quick-nanny"}) {
      if (keys.contains(key) && assigned.add(key)) groups.get(0).add(key);
    }
    for (String key : keys) if (assigned.add(key)) groups.get(1).add(key);
    for (CheckBox box : choices) {
      box.setOnLongClickListener(view -> {
        if (dragging != null) return false;
        dragging = box;
        box.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // The box itself is the local state, which `handle` compares with `dragging` to ignore any
        // other drag.
        if (!box.startDragAndDrop(ClipData.newPlainText("Destination", box.getText()),
            new DragShadowBuilder(box), box, 0)) {
          // Clearing here lets a later long-press start again when the system refuses the drag.
          dragging = null;
          return false;
        }
        box.setAlpha(0.45f);
        int[] position = new int[2];
        box.getLocationOnScreen(position);
        // Seeds the finger position before any location event arrives, so the first `edgeScroll`
        // run does not use a stale value.
        screenY = position[1];
        post(edgeScroll);
        return true;
      });
    }
    // With group -1 the scroll view accepts the drag, so its location events keep `screenY`
    // current everywhere, but it rejects drops.
    scroll.setOnDragListener((view, event) -> handle(view, event, -1, null));
    render();
  }

  /**
   * Converts dp to pixels by density and rounds, e.g. 48 at density 2.75 gives 132.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void render() {
    // Boxes are detached from the old rows first, because a view can have only one parent when
    // re-added below.
    for (CheckBox box : choices) {
      if (box.getParent() != null) ((ViewGroup) box.getParent()).removeView(box);
    }
    removeAllViews();
    for (int group = 0; group < 2; group++) {
      int currentGroup = group;
      String name = group == 0 ? "Instant Msg" : "Daily Report";
      // The count covers collapsed groups too, so the header still shows how many of its boxes are
      // checked.
      long selected = groups.get(group).stream()
          .filter(key -> choices.get(keys.indexOf(key)).isChecked()).count();
      TextView header = new TextView(getContext());
      header.setText(name + "  " + (collapsed[group] ? "▸" : "▾")
          + (selected > 0 ? "  (" + selected + " selected)" : ""));
      header.setTextColor(Color.rgb(96, 190, 180));
      header.setTextSize(16);
      header.setGravity(Gravity.CENTER_VERTICAL);
      header.setPadding(dp(8), 0, dp(8), 0);
      header.setMinHeight(dp(48));
      header.setContentDescription(name + (collapsed[group] ? " · collapsed" : " · expanded"));
      header.setOnClickListener(view -> {
        collapsed[currentGroup] = !collapsed[currentGroup];
        prefs.edit().putBoolean("quick_group_collapsed_" + currentGroup, collapsed[currentGroup]).apply();
        render();
      });
      header.setOnDragListener((view, event) -> handle(view, event, currentGroup, null));
      addView(header, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      // A collapsed group shows only its header, and its boxes stay detached.
      if (collapsed[group]) continue;
      LinearLayout row = null;
      for (int index = 0; index < groups.get(group).size(); index++) {
        if (index % 3 == 0) {
          row = new LinearLayout(getContext());
          row.setOnDragListener((view, event) -> handle(view, event, currentGroup, null));
          addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        final String key = groups.get(group).get(index);
        CheckBox box = choices.get(keys.indexOf(key));
        // Passing the box's key as `before` lets a drop on this box insert next to it.
        box.setOnDragListener((view, event) -> handle(view, event, currentGroup, key));
        LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
        params.setMargins(dp(4), 0, dp(4), dp(8));
        row.addView(box, params);
      }
      // The last row is padded with weighted spaces, so one or two boxes keep a third of the width
      // each.
      if (row != null) {
        while (row.getChildCount() < 3) row.addView(new Space(getContext()), new LayoutParams(0, 1, 1));
      }
      // An empty group gets a text line so it still has a drop target besides the header.
      if (groups.get(group).isEmpty()) {
        TextView empty = new TextView(getContext());
        empty.setText("Drag a destination here");
        empty.setTextColor(Color.GRAY);
        empty.setPadding(dp(8), dp(8), 0, dp(16));
        empty.setOnDragListener((view, event) -> handle(view, event, currentGroup, null));
        addView(empty);
      }
    }
  }

  /**
   * `group` is -1 for the scroll view, and a null `before` means drop at the end of the group.
   */
  private boolean handle(View view, DragEvent event, int group, String before) {
    if (dragging == null || event.getLocalState() != dragging) return false;
    switch (event.getAction()) {
      case DragEvent.ACTION_DRAG_STARTED:
        // Accepting the start is what lets this view receive the later location, drop and end
        // events.
        return true;
      case DragEvent.ACTION_DRAG_LOCATION:
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        // The event's Y is relative to this view, so the view's screen top is added.
        screenY = position[1] + event.getY();
        return true;
      case DragEvent.ACTION_DRAG_ENTERED:
        if (group >= 0) view.setAlpha(0.6f);
        return true;
      case DragEvent.ACTION_DRAG_EXITED:
        view.setAlpha(view == dragging ? 0.45f : 1);
        return true;
      case DragEvent.ACTION_DROP:
        if (group < 0) return false;
        String key = keys.get(choices.indexOf(dragging));
        // Dropping a box onto itself changes nothing.
        if (key.equals(before)) return true;
        ArrayList<ArrayList<String>> next = new ArrayList<>();
        // Edits go to copies, so a failed save leaves the shown order untouched.
        for (ArrayList<String> existing : groups) next.add(new ArrayList<>(existing));
        for (ArrayList<String> existing : next) existing.remove(key);
        ArrayList<String> target = next.get(group);
        // The left half of the target box inserts before it and the right half after it; e.g.
        // [a,b,c], dropping a on the right half of c removes a to give [b,c], index 1+1=2, giving
        // [b,c,a].
        int index = before == null ? target.size()
            : target.indexOf(before) + (event.getX() > view.getWidth() / 2f ? 1 : 0);
        next.get(group).add(index, key);
        SharedPreferences.Editor editor = prefs.edit();
        for (int current = 0; current < 2; current++) {
          editor.putString("quick_group_order_" + current, new JSONArray(next.get(current)).toString());
        }
        // A synchronous commit lets a failed save be reported, and the drop is then refused.
        if (!editor.commit()) {
          Toast.makeText(getContext(), "Could not save destination order", Toast.LENGTH_LONG).show();
          return false;
        }
        groups.clear();
        // The list is updated in place and the rows are rebuilt only on drag end.
        groups.addAll(next);
        return true;
      case DragEvent.ACTION_DRAG_ENDED:
        view.setAlpha(1);
        removeCallbacks(edgeScroll);
        // Every accepting view gets the end event and posts this, but the null check lets only the
        // first one reset the box and re-render.
        post(() -> {
          if (dragging != null) {
            dragging.setAlpha(1);
            dragging = null;
            render();
          }
        });
        return true;
      default:
        return true;
    }
  }

  /**
   * Within 64 dp of the scroll view's top or bottom edge it scrolls 8 dp that way, and it reposts
   * itself every 16 ms until `dragging` is cleared; e.g. at density 2, a top edge at 200 and a
   * finger at 300 (< 328) scroll up 16 px.
   */
  private final Runnable edgeScroll = new Runnable() {
    @Override public void run() {
      if (dragging == null) return;
      int[] position = new int[2];
      scroll.getLocationOnScreen(position);
      int distance = 0;
      if (screenY < position[1] + dp(64)) distance = -dp(8);
      else if (screenY > position[1] + scroll.getHeight() - dp(64)) distance = dp(8);
      scroll.scrollBy(0, distance);
      postDelayed(this, 16);
    }
  };

  @Override protected void onDetachedFromWindow() {
    // Stops the scroll loop and releases the listener set on the outer scroll view.
    removeCallbacks(edgeScroll);
    scroll.setOnDragListener(null);
    super.onDetachedFromWindow();
  }
}
