/*
 * Launches the app the way a home-screen launcher does. It resolves the package's launch intent,
 * builds IndexPage with it, and checks that the first activity IndexPage starts is Welcome. It
 * then builds Welcome from that same intent and prints every visible, non-empty text on its
 * screen. visibleTexts gathers those strings by walking the view tree.
 */
package com.mp.yinhua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 启动：像桌面一样启动 MAIN/LAUNCHER 的 IndexPage，打印屏幕上显示的文字 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void launcherOpensWelcomeOnFreshStart() {
		Stub.start();
		// The intent comes from the package manager rather than being built by hand, so it carries
		// the action and categories a launcher would send.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity index = Robolectric.buildActivity(IndexPage.class, launch).setup().get();
		Intent next = shadowOf(index).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(Welcome.class, next).setup().get();
		List<String> texts = new ArrayList<>();
		visibleTexts(shown.getWindow().getDecorView(), texts);
		System.out.println("[" + shown.getClass().getSimpleName() + "] " + String.join(" | ", texts));
	}

	/**
	 * Walks the tree depth-first in pre-order. A view that is not VISIBLE cuts off its whole
	 * subtree, so a VISIBLE child inside a GONE container is skipped. Empty TextViews add nothing,
	 * and strings are added in child-index order.
	 */
	static void visibleTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
