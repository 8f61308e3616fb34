/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.util;

import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.Objects;

/** An activity component together with the user profile it runs in. */
public class ComponentKey {
    public final ComponentName componentName;
    public final UserHandle user;

    public ComponentKey(ComponentName componentName, UserHandle user) {
        if (componentName == null || user == null) throw new NullPointerException();
        this.componentName = componentName;
        this.user = user;
    }

    /**
     * Reads the form written by {@link #toString()}: "pkg/cls" optionally followed by
     * "#userId". Without an id the key is for the current user. Returns null when the text is not
     * a component or the id names none of this device's profiles.
     */
    public static ComponentKey fromString(String str, Context context) {
        if (str == null) return null;
        int sep = str.indexOf('#');
        String cmp = sep < 0 ? str : str.substring(0, sep);
        ComponentName cn = ComponentName.unflattenFromString(cmp);
        if (cn == null) return null;
        UserHandle user = Process.myUserHandle();
        if (sep >= 0) {
            int id;
            try {
                id = Integer.parseInt(str.substring(sep + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            user = userFor(context, id);
            if (user == null) return null;
        }
        return new ComponentKey(cn, user);
    }

    /** The profile of this device whose hashCode (the id toString writes) is id, or null. */
    public static UserHandle userFor(Context context, int id) {
        UserHandle me = Process.myUserHandle();
        if (me.hashCode() == id) return me;
        UserManager um = context.getSystemService(UserManager.class);
        if (um != null) {
            for (UserHandle profile : um.getUserProfiles()) if (profile.hashCode() == id) return profile;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComponentKey)) return false;
        ComponentKey other = (ComponentKey) o;
        return componentName.equals(other.componentName) && user.equals(other.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentName, user);
    }

    /** "pkg/cls#userId"; a UserHandle's hash code is its user id. */
    @Override
    public String toString() {
        return componentName.flattenToString() + "#" + user.hashCode();
    }
}
