/*
 * Wraps a mutable list of items tied to a host activity; iteration walks the list directly, so
 * adding items while iterating fails fast.
 */
package app.compat;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.appcompat.app.AppCompatActivity;

public final class ItemCollection implements Iterable {
    public final ArrayList items = new ArrayList();
    public final AppCompatActivity host;

    public ItemCollection(AppCompatActivity host) {
        this.host = host;
    }

    @Override
    public final Iterator iterator() {
        return this.items.iterator();
    }
}
