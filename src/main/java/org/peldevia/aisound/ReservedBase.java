/*
 * Declares an empty abstract base class with no members.
 */
package org.peldevia.aisound;

public abstract class ReservedBase {}
