/*
 * Holds one static SparseArray, keyed by int view id, that all callers share for the life of the
 * process.
 */
package helper;

import android.util.SparseArray;

import com.google.android.material.badge.BadgeDrawable;

/**
 * The badges drawn on views, by view id.
 */
public final class BadgeCache {
    public static final SparseArray<BadgeDrawable> badges = new SparseArray<>();

    private BadgeCache() {
    }
}
