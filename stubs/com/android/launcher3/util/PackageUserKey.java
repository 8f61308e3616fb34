/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.util;

import android.os.UserHandle;

import java.util.Objects;

/** A package together with the user profile it is installed for. */
public class PackageUserKey {
    public final String mPackageName;
    public final UserHandle mUser;

    public PackageUserKey(String packageName, UserHandle user) {
        mPackageName = packageName;
        mUser = user;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PackageUserKey)) return false;
        PackageUserKey k = (PackageUserKey) o;
        return Objects.equals(mPackageName, k.mPackageName) && Objects.equals(mUser, k.mUser);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPackageName, mUser);
    }
}
