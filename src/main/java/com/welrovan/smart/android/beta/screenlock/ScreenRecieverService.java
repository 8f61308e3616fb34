/*
 * Offers a static startService entry point whose body does nothing.
 */
package com.welrovan.smart.android.beta.screenlock;

import android.content.Context;

public class ScreenRecieverService {
    public static void startService(Context mContext) {

    }
}
