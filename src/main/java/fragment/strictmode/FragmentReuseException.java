package fragment.strictmode;

import androidx.fragment.app.Fragment;

import checks.NullChecks;

public final class FragmentReuseException extends RuntimeException {
    public final Fragment fragment;

    public FragmentReuseException(Fragment fragment, String message) {
        super(message);
        NullChecks.checkParameter("fragment", fragment);
        this.fragment = fragment;
    }
}
