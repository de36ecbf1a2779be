/*
 * Wraps a StateListDrawable together with a list of target state sets and reads the drawable's
 * entries through three methods looked up by reflection when the class loads. mergeWith keeps
 * every entry of the wrapped list but, for each entry whose state set equals a target, uses the
 * drawable from the other value's matching entry. applyTo hands each entry's drawable to
 * DrawableValue. If any lookup failed, every accessor throws NotSupportedException, which applyTo
 * catches and logs.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StateListDrawableValue extends PropertyValue
{
    /**
     * Entry 0 is the applyTo failure message, entries 1 and 2 prefix the
     * IncompatibleValueException texts, and entry 3 is the description.
     */
    private static final String[] strings = {
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    private static final String logTag = StateListDrawableValue.class.getSimpleName();

    private StateListDrawable stateList;
    private List<int[]> stateSets;

    /**
     * Shared by all instances and set only in the static block below; isReady checks that all
     * three are present.
     */
    private static Method countMethod;
    private static Method stateSetMethod;
    private static Method drawableMethod;

    static
    {
        try
        {
            countMethod = StateListDrawable.class.getMethod(decode(""));
            stateSetMethod = StateListDrawable.class.getMethod(decode(""), int.class);
            drawableMethod = StateListDrawable.class.getMethod(decode(""), int.class);
        }
        catch (NoSuchMethodException ex)
        {
            // the remaining methods stay null, so isReady() reports false
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static boolean isReady()
    {
        return countMethod != null && stateSetMethod != null && drawableMethod != null;
    }


    public StateListDrawableValue(PropertyContext context, StateListDrawable stateList, List<int[]> stateSets)
    {
        super(context);
        this.stateList = stateList;
        // The list is copied and made read-only, but the int arrays inside it are still the
        // caller's own objects.
        this.stateSets = Collections.unmodifiableList(new ArrayList<int[]>(stateSets));
    }

    public List<Drawable> getDrawables()
    {
        if (!isReady())
        {
            throw new NotSupportedException();
        }
        List<Drawable> result = new ArrayList<Drawable>();
        // The count is read once, before the loop, and result order matches entry index order.
        for (int i = 0, count = getStateCount(); i < count; i++)
        {
            result.add(getStateDrawable(i));
        }
        return result;
    }

    public int getStateCount()
    {
        if (!isReady())
        {
            throw new NotSupportedException();
        }
        try
        {
            // Checked reflection failures, including exceptions thrown by the invoked method
            // itself, are rethrown wrapped in ReflectionException.
            return (Integer)countMethod.invoke(stateList);
        }
        catch (IllegalAccessException e)
        {
            throw new ReflectionException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new ReflectionException(e);
        }
    }

    public Drawable getStateDrawable(int i)
    {
        if (!isReady())
        {
            throw new NotSupportedException();
        }
        try
        {
            return (Drawable) drawableMethod.invoke(stateList, i);
        }
        catch (IllegalAccessException e)
        {
            throw new ReflectionException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new ReflectionException(e);
        }
    }

    public int[] getStateSet(int i)
    {
        if (!isReady())
        {
            throw new NotSupportedException();
        }
        try
        {
            return (int[]) stateSetMethod.invoke(stateList, i);
        }
        catch (IllegalAccessException e)
        {
            throw new ReflectionException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new ReflectionException(e);
        }
    }

    /**
     * Uses Arrays.equals, so order matters: {1, 2} does not match {2, 1}. Returns the first
     * matching position, or -1 when nothing matches.
     */
    private static int indexOf(List<int[]> sets, int[] set)
    {
        for (int i = 0; i < sets.size(); i++)
        {
            if (Arrays.equals(sets.get(i), set))
            {
                return i;
            }
        }
        return -1;
    }

    // the first entry whose state set matches is the one shown, so this list's entry for a target state set
    // takes its override in its place
    private StateListDrawable buildStateList(List<Drawable> overrides)
    {
        StateListDrawable sd = new StateListDrawable();
        // The count is read again on every pass, and getStateSet is called twice for each entry.
        for (int i = 0; i < getStateCount(); i++)
        {
            // The position in stateSets is also the position in overrides, because mergeWith adds
            // one override per target in the same order. If a target set appears twice, the first
            // override is used.
            int target = indexOf(stateSets, getStateSet(i));
            sd.addState(getStateSet(i), target < 0 ? getStateDrawable(i) : overrides.get(target));
        }
        return sd;
    }

    @Override
    public void applyTo(ValueContext valueContext)
    {
        try
        {
            // A reflection failure partway through stops the loop; drawables already applied stay
            // applied.
            for (Drawable drawable : getDrawables())
            {
                DrawableValue.of(drawable).applyTo(valueContext);
            }
        }
        catch (ReflectionException | NotSupportedException e)
        {
            Log2.forceError(logTag, strings[0]);
        }
    }

    @Override
    public Drawable mergeWith(PropertyValue pv)
    {
        // with no target states the original state list is used as is
        if (stateSets.isEmpty())
        {
            return stateList;
        }

        // the other value must also be a state list
        if (!(pv instanceof StateListDrawableValue))
        {
            throw new IncompatibleValueException(strings[1] + pv);
        }

        StateListDrawableValue other = (StateListDrawableValue) pv;
        List<Drawable> overrides = new ArrayList<Drawable>();
        // Each target must match some entry of the other value, and the first matching entry is
        // used. For example, with target {A} and other entries {B}, {A}, the override is the other
        // value's drawable at index 1. A target with no match throws, naming that set.
        for (int[] targetSet : stateSets)
        {
            boolean found = false;
            for (int i = 0; i < other.getStateCount(); i++)
            {
                int[] state = other.getStateSet(i);
                if (Arrays.equals(state, targetSet))
                {
                    overrides.add(other.getStateDrawable(i));
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                throw new IncompatibleValueException(strings[2] + Arrays.toString(targetSet));
            }
        }
        return buildStateList(overrides);
    }

    @Override
    public String getDescription()
    {
        // A fixed string from the table, the same for every instance.
        return strings[3];
    }

}
