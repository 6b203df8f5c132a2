// Stand-in for the outside Umeng update service, which no served package provides under this
// obfuscated name: its set-up and update-check calls do nothing here.
package com.umeng.b;

import android.content.Context;

public class b {
	public static void a() {
	}

	public static void a(Context context) {
	}
}
