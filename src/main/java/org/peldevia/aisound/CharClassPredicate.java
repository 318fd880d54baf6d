/*
 * Tests a code point against one of two character classes chosen by kind: whitespace for kind 0,
 * letters or digits for any other kind.
 */
package org.peldevia.aisound;

import java.util.function.IntPredicate;

public final class CharClassPredicate implements IntPredicate {
    public final int kind;

    public CharClassPredicate(int kind) { this.kind = kind; }

    @Override
    public final boolean test(int codePoint) {
        switch (kind) {
        case 0:
            // Whitespace, including zero-width space and byte order mark.
            return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)
                    || codePoint == 0x200B || codePoint == 0xFEFF;
        // Every kind other than 0 lands here. For example, kind 1 accepts 'a' and '7' but rejects
        // '-'.
        default:
            return Character.isLetterOrDigit(codePoint);
        }
    }
}
