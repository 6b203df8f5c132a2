// Stand-in for the outside Umeng analytics service, which no served package provides under this
// obfuscated name: its page-pause and page-resume calls do nothing here.
package com.umeng.a;

import android.content.Context;

public class a_2 {
	public static void a(Context context) {
	}

	public static void b(Context context) {
	}
}
