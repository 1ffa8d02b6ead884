package io.dcloud.feature.uniapp.common;

import android.content.Context;

/** Stand-in for the uni-app host bridge: the base of a native module; the host sets mUniSDKInstance. */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public static class UniSDKInstance {
        private final Context mContext;

        public UniSDKInstance(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }
    }
}
