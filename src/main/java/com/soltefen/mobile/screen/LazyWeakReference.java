/*
 * Creates a value on first request through a Provider and keeps it only weakly, so it can be
 * reclaimed while this holder lives. get() loads when no reference is held and throws if the
 * provider fails or yields null; clear() drops the reference so the next get() loads again.
 */
package com.soltefen.mobile.screen;

import com.soltefen.mobile.exceptions.CreationException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.ref.WeakReference;

public class LazyWeakReference<T> {

    public static final Logger logger = LogFactory.getLogger(LazyWeakReference.class);
    public WeakReference<T> reference;
    public Provider<T> provider;

    public LazyWeakReference(Provider<T> provider) {
        this.provider = provider;
    }

    private T loadValue() {
        try {
            return provider.create();
        } catch (CreationException e) {
            // A provider failure is logged and turned into null, which get() reports as an
            // IllegalStateException.
            logger.log('e', e.getMessage());
            return null;
        }
    }

    public void clear() {
        if (reference != null) {
            reference.clear();
            reference = null;
        }
    }

    /**
     * Once a reference is held, its referent is returned without calling the provider, so the
     * result is null after collection until clear() is called.
     */
    public T get() {
        if (reference != null) {
            return reference.get();
        } else {
            T value = loadValue();
            if (value == null) {
                throw new IllegalStateException(String.format("Could not retrieve %s object", this.getClass().getGenericSuperclass().toString()));
            } else {
                // Only the weak reference is kept, so unless a caller holds the value it may be
                // collected after get returns.
                reference = new WeakReference<>(value);
                return value;
            }
        }
    }

    public interface Provider<T> {
        T create() throws CreationException;
    }
}
