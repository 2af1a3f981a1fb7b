package o3;

/** The holder type that MainActivityHolder implements; no job of this app uses it. */
public interface d_2 {
}
