/*
 * A plain enum with no fields or methods, naming the kinds of price a market sign can take.
 */
package codes.castled.gpexpansion.util;

/** What a market sign's price is paid in. */
public enum EcoKind {
    MONEY,
    EXPERIENCE,
    CLAIMBLOCKS,
    ITEM
}
