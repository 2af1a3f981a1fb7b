/*
 * A single-constant enum, so DEFAULT is the only policy value that exists.
 */
package fragment.strictmode;

/** The policy that FragmentStrictMode hands back; this app sets none, so only the default exists. */
public enum StrictModePolicy {
    DEFAULT
}
