// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), a crash-reporting kit: a no-op.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
