/*
 * Mutable single-value box, letting anonymous callbacks share one value.
 */
package com.evsanor.pressreader.android.core;

public final class Holder<T>
{
    public T value;

    public Holder()
    {
    }

    public Holder(T value)
    {
        this.value = value;
    }
}
