/*
 * Keeps a fixed list of ready-made short messages as one shared constant array.
 */
package cc.welbetix.xpnanny;

final class QuickMessages {
  /**
   * Each entry carries the same message in three languages on separate lines, and its array index
   * always refers to that message.
   */
  static final String[] TEXTS = new String[] {
      "We’re heading out now.\n我们现在出发了。\nพวกเรากำลังจะออกเดินทางแล้ว",
      "We’re on our way home.\n我们正在回家路上。\nพวกเรากำลังเดินทางกลับบ้าน",
      "We’ve arrived.\n我们已经到了。\nพวกเรามาถึงแล้ว",
      "I am in the washroom.\n我在洗手间。\nตอนนี้อยู่ในห้องน้ำ",
      "Please come here.\n请过来一下。\nช่วยมาทางนี้หน่อย",
      "There is an emergency. Come now!\n有紧急情况，马上过来！\nมีเหตุฉุกเฉิน รีบมาเดี๋ยวนี้!",
      "I need help! Please come to me.\n我需要帮助！请马上过来。\nช่วยด้วย! รีบมาหาหน่อย",
      "The child is crying. Please come.\n孩子在哭，请过来。\nเด็กกำลังร้องไห้ ช่วยมาหน่อย",
      "There was a fall. Please come check.\n孩子摔倒了，请过来看看。\nเด็กหกล้ม ช่วยมาดูหน่อย",
      "I cannot find the child.\n我找不到孩子了。\nหาเด็กไม่เจอ",
      "Please call me now.\n请现在给我打电话。\nช่วยโทรหาฉันตอนนี้เลย"
  };

}
