/*
 * Declares an empty final class with no fields or methods.
 */
package cc.welbetix.xpnanny;

public final class AboutContent$$ExternalSyntheticBackport0
{
}
