/*
 * Lays out check boxes, each paired with an input panel, in a grid three thirds wide, and lets the
 * user reorder the boxes by long-press drag once enableReordering has supplied a parent scroll
 * view and a save listener. The two lists stay in step by index, and onMeasure stores each child's
 * bounds in its tag for onLayout to apply. A long press snapshots the order and hides every panel.
 * Drag events then move the dragged box and its panel together, while edgeScroll scrolls the
 * parent near its edges. A drop inside the scroll view saves the order; any other ending rolls it
 * back and restores the panel visibility.
 */
package cc.welbetix.xpnanny;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;

/** Grid for care types and inline input panels, reorderable by long-press drag. */
final class CareGrid extends ViewGroup {
  /**
   * Receives a copy of the new order; throwing makes the drop fail, so finishDrag rolls back to
   * the pre-drag order.
   */
  interface OrderListener { void save(ArrayList<CheckBox> order) throws Exception; }
  /**
   * Parallel to panels: the panel at index i belongs to the choice at index i, and every reorder
   * moves both.
   */
  private final ArrayList<CheckBox> choices = new ArrayList<>();
  private final ArrayList<View> panels = new ArrayList<>();
  private ScrollView scroll; private OrderListener orderListener; private CheckBox dragging;
  /**
   * dragScreenY is the pointer's screen y read by edgeScroll; the original lists are snapshots
   * taken at long press for rollback.
   */
  private float dragScreenY; private ArrayList<CheckBox> originalChoices; private ArrayList<View> originalPanels;
  /**
   * Visibility of each panel at drag start, indexed like originalPanels.
   */
  private final ArrayList<Integer> panelVisibility = new ArrayList<>();
  /**
   * Re-posts itself every 16 ms until dragging is null or it is removed; within 64 dp of the
   * scroll view's top or bottom it scrolls 12 dp per tick, e.g. 24 px at density 2.
   */
  private final Runnable edgeScroll = new Runnable() {
    @Override public void run() {
      if (dragging == null || scroll == null) return;
      int[] loc = new int[2]; scroll.getLocationOnScreen(loc);
      int edge = Math.round(64 * getResources().getDisplayMetrics().density), delta = 0;
      if (dragScreenY < loc[1] + edge) delta = -12; else if (dragScreenY > loc[1] + scroll.getHeight() - edge) delta = 12;
      if (delta != 0) scroll.scrollBy(0, Math.round(delta * getResources().getDisplayMetrics().density));
      postDelayed(this, 16);
    }
  };
  CareGrid(Context c) {
    // Listening on both the grid and the scroll view lets drag events reach handleDrag while the
    // pointer is outside the grid.
    super(c); setOnDragListener((v, e) -> handleDrag(v, e));
  }
  void enableReordering(ScrollView parent, OrderListener listener) {
    scroll = parent; orderListener = listener; scroll.setOnDragListener((v, e) -> handleDrag(v, e));
  }
  /**
   * Event coordinates are relative to the receiving view, so the difference in screen positions
   * shifts them into grid coordinates: event y 50 in a scroll view at screen y 100, with the grid
   * at screen y 60, gives grid y 90.
   */
  private boolean handleDrag(View coordinates, android.view.DragEvent e) {
    if (dragging == null || e.getLocalState() != dragging) return false;
    int[] a = new int[2], b = new int[2];
    coordinates.getLocationOnScreen(a); getLocationOnScreen(b);
    float x = e.getX() + a[0] - b[0], y = e.getY() + a[1] - b[1];
    switch (e.getAction()) {
      case android.view.DragEvent.ACTION_DRAG_LOCATION:
      dragScreenY = e.getY() + a[1];
      // Hit-testing uses bounds from the last layout; entering another choice moves the dragged
      // choice and its panel to that index.
      for (int i = 0; i < choices.size(); i++) { View c = choices.get(i);
        if (c != dragging && x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) {
          int old = choices.indexOf(dragging); View panel = panels.remove(old); choices.remove(old);
          choices.add(i, dragging); panels.add(i, panel); requestLayout(); break; } }
      return true;
      case android.view.DragEvent.ACTION_DROP:
      Rect r = new Rect(); scroll.getGlobalVisibleRect(r);
      // A drop outside the scroll view's visible area returns false, so the drag ends unsaved and
      // the order is rolled back.
      if (!r.contains((int)(e.getX() + a[0]), (int)(e.getY() + a[1]))) return false;
      try { orderListener.save(new ArrayList<>(choices)); return true; }
      catch (Exception ex) { Toast.makeText(getContext(), "Could not save order. Please try again.", Toast.LENGTH_LONG).show(); return false; }
      case android.view.DragEvent.ACTION_DRAG_ENDED:
      finishDrag(e.getResult()); return true;
      default: return true;
    }
  }
  /**
   * Needs the snapshots from the long press; visibility is restored through originalPanels because
   * panelVisibility follows the pre-drag order.
   */
  private void finishDrag(boolean saved) {
    removeCallbacks(edgeScroll);
    if (!saved) {
      choices.clear(); choices.addAll(originalChoices); panels.clear(); panels.addAll(originalPanels);
    }
    for (int i = 0; i < originalPanels.size(); i++) originalPanels.get(i).setVisibility(panelVisibility.get(i));
    dragging.setAlpha(1f); dragging.setScaleX(1f); dragging.setScaleY(1f); dragging = null; requestLayout();
  }
  @Override protected void onDetachedFromWindow() {
    // Stops the scroll loop and releases the listener left on the parent view.
    removeCallbacks(edgeScroll); if (scroll != null) scroll.setOnDragListener(null); super.onDetachedFromWindow();
  }
  void addOption(CheckBox c, View panel) {
    choices.add(c); panels.add(panel); addView(c); addView(panel);
    c.setOnLongClickListener(v -> {
      if (orderListener == null || dragging != null) return false;
      dragging = c; originalChoices = new ArrayList<>(choices); originalPanels = new ArrayList<>(panels); panelVisibility.clear();
      // With every panel gone, only choices take part in hit-testing while dragging.
      for (View p : panels) { panelVisibility.add(p.getVisibility()); p.setVisibility(GONE); }
      c.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); c.setScaleX(1.08f); c.setScaleY(1.08f);
      boolean started = c.startDragAndDrop(ClipData.newPlainText("Care type", c.getText()),
        new View.DragShadowBuilder(c), c, 0);
      // The drag never began, so the snapshots are restored at once.
      if (!started) { finishDrag(false); return false; }
      // Seeds dragScreenY at the choice's centre so the first edgeScroll tick does not read a
      // stale value.
      c.setAlpha(0.45f); int[] loc = new int[2]; c.getLocationOnScreen(loc); dragScreenY = loc[1] + c.getHeight() / 2f;
      post(edgeScroll); requestLayout(); return true;
    });
  }
  @Override protected void onMeasure(int wSpec, int hSpec) {
    int gap = Math.round(8 * getResources().getDisplayMetrics().density);
    int width = MeasureSpec.getSize(wSpec), third = width / 3; int y = 0, col = 0, rowH = 0, baseCol = 0;
    for (int i = 0; i < choices.size(); i++) {
      View c = choices.get(i), panel = panels.get(i);
      c.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      // Span as many thirds of the width as the caption needs, up to the full width.
      int preferred = c.getMeasuredWidth() + gap + third;
      // Equals ceil((caption + gap) / third) clamped to 1–3: with third 300 and gap 16, a 250 px
      // caption spans 1 and a 300 px caption spans 2.
      int span = Math.min(3, Math.max(1, (preferred - 1) / Math.max(1, third)));
      // baseCol tracks columns as if no panel were open, so rows keep their grouping when panels
      // open between them.
      if (baseCol + span > 3) { baseCol = 0; }
      boolean startsRow = baseCol == 0;
      baseCol = (baseCol + span) % 3;
      if ((startsRow && col > 0) || col + span > 3) { y += rowH; col = 0; rowH = 0; }
      // A full span uses the whole width, absorbing the remainder lost in width / 3.
      int cellW = span == 3 ? width : third * span;
      c.measure(MeasureSpec.makeMeasureSpec(cellW - gap, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      // Left inset gap / 2 and width cellW − gap split the gap evenly on both sides of the cell.
      c.setTag(new int[]{col * third + gap / 2, y, cellW - gap, c.getMeasuredHeight()});
      col += span; rowH = Math.max(rowH, c.getMeasuredHeight() + gap);
      // A visible panel closes the current row and takes full width beneath its choice.
      if (panel.getVisibility() != GONE) { y += rowH; rowH = 0; col = 0;
        panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        panel.setTag(new int[]{0, y, width, panel.getMeasuredHeight()}); y += panel.getMeasuredHeight();
      } else if (col == 3) { y += rowH; rowH = 0; col = 0; }
    }
    setMeasuredDimension(width, resolveSize(y + rowH, hSpec));
  }
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Gone children are skipped, since onMeasure does not refresh their tags.
    for (int i = 0; i < getChildCount(); i++) { View c = getChildAt(i); if (c.getVisibility() == GONE) continue;
      int[] g = (int[])c.getTag(); c.layout(g[0], g[1], g[0] + g[2], g[1] + g[3]); }
  }
}
