package fragment.strictmode;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import checks.NullChecks;

public abstract class FragmentStrictMode {
    public static final StrictModePolicy UNIT = StrictModePolicy.DEFAULT;

    // Walks up the parent chain, touching the manager of every added fragment.
    public static StrictModePolicy checkAncestors(Fragment fragment) {
        for (; fragment != null; fragment = fragment.z) {
            if (fragment.x != null && fragment.p) {
                fragment.f();
            }
        }

        return UNIT;
    }

    public static final void checkReuse(Fragment fragment, String previousFragmentId) {
        NullChecks.checkParameter("previousFragmentId", previousFragmentId);
        FragmentReuseException exception = new FragmentReuseException(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId);
        if (FragmentManager.D(3)) {
            exception.fragment.getClass();
        }

        checkAncestors(fragment).getClass();
    }
}
