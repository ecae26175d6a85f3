/*
 * Declares an empty public class with no state or behaviour.
 */
package cc.welbetix.xpnanny;

public final class DailyReport$$ExternalSyntheticBackportWithForwarding0 {
  }
