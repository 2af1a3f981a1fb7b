/*
 * Strict-mode helpers for fragments. checkReuse builds a FragmentReuseException naming the
 * fragment and its previous ID, and it touches that fragment's class only when debug logging is on
 * for the FragmentManager tag. It then walks the ancestors through checkAncestors, which always
 * returns the DEFAULT policy.
 */
package fragment.strictmode;

import android.util.Log;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public abstract class FragmentStrictMode {
    public static final StrictModePolicy UNIT = StrictModePolicy.DEFAULT;

    // Walks up the parent chain, touching the manager of every added fragment.
    public static StrictModePolicy checkAncestors(Fragment fragment) {
        for (; fragment != null; fragment = fragment.getParentFragment()) {
            if (fragment.isAdded()) {
                fragment.getParentFragmentManager();
            }
        }

        return UNIT;
    }

    public static final void checkReuse(Fragment fragment, String previousFragmentId) {
        // A null previousFragmentId throws here, before the message is built.
        Intrinsics.checkNotNullParameter(previousFragmentId, "previousFragmentId");
        FragmentReuseException exception = new FragmentReuseException(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId);
        if (Log.isLoggable("FragmentManager", Log.DEBUG)) {
            exception.fragment.getClass();
        }

        checkAncestors(fragment).getClass();
    }
}
