package com.emc.ecs.util.pref;

/**
 * One preference value; also the event published on the core bus when it is loaded or changed.
 */
public class Preference<T>
{
    private final PreferenceKey key;
    private final T value;

    public Preference(PreferenceKey key, T value)
    {
        this.key = key;
        this.value = value;
    }

    public PreferenceKey getKey()
    {
        return key;
    }

    public T getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return key + "=" + value;
    }
}
