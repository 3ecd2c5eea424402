package be.fennetia.android.commons.views.scrollviewpager.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import be.fennetia.android.commons.views.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The pulling rules: threshold, labels, spring back, refreshing, edges and mode. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshBaseTest {

	private PullToRefreshScrollView ptr;
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ptr = (PullToRefreshScrollView) LayoutInflater.from(activity).inflate(R.layout.fragment_scroll_view_pager, null);
		((ViewGroup) ptr.findViewById(R.id.content_container)).addView(new View(activity), ViewGroup.LayoutParams.MATCH_PARENT, 3000);
		activity.setContentView(ptr);
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				calls.add("down");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				calls.add("up");
			}
		});
		settle();
	}

	@Test
	public void pastTheThresholdReleaseCallsListenerShortOfItSpringsBack() {
		ptr.getLoadingLayoutProxy(true, false).setPullLabel("Pull: previous");
		ptr.getLoadingLayoutProxy(true, false).setReleaseLabel("Release: previous");
		ptr.getLoadingLayoutProxy(true, true).setRefreshingLabel("Opening");
		ptr.getLoadingLayoutProxy(true, false).setPreviousArticleLabel("Previous article");
		settle();
		View start = ptr.getChildAt(0);
		int threshold = start.getHeight();
		assertTrue(threshold > 0);
		assertEquals(View.VISIBLE, start.findViewById(R.id.pull_to_refresh_sub_text).getVisibility());

		// Half the drag pulls: 1.5 x threshold of drag is short of it, 3 x is past it.
		float y = 100;
		touch(ptr, MotionEvent.ACTION_DOWN, 0, y);
		for (int i = 1; i <= 6; i++) {
			touch(ptr, MotionEvent.ACTION_MOVE, 0, y + threshold * 1.5f * i / 6);
		}
		assertEquals(-threshold * 0.75f, ptr.getScrollY(), 1);
		assertEquals("Pull: previous", label(start));
		touch(ptr, MotionEvent.ACTION_MOVE, 0, y + threshold * 3);
		assertEquals("Release: previous", label(start));
		touch(ptr, MotionEvent.ACTION_MOVE, 0, y + threshold);
		assertEquals("Pull: previous", label(start));
		touch(ptr, MotionEvent.ACTION_UP, 0, y + threshold);
		settle();
		assertEquals(0, ptr.getScrollY());
		assertTrue(calls.isEmpty());

		// Let go past it: the listener is called and the indicator stays in until the refresh
		// completes; a pull meanwhile does nothing.
		pull(ptr, 0, threshold * 3);
		assertEquals("[down]", calls.toString());
		assertEquals("Opening", label(start));
		assertEquals(-threshold, ptr.getScrollY());
		pull(ptr, 0, threshold * 3);
		assertEquals(1, calls.size());
		ptr.onRefreshComplete();
		settle();
		assertEquals(0, ptr.getScrollY());
		assertEquals("Pull: previous", label(start));

		// The end side keeps its own labels (the defaults here).
		assertEquals(ptr.getResources().getString(R.string.pull_to_refresh_from_bottom_pull_label), label(ptr.getChildAt(2)));
	}

	@Test
	public void pullsOnlyAtAnEdgeTheModeAllows() {
		ScrollView scrollView = ptr.getRefreshableView();
		int drag = ptr.getChildAt(0).getHeight() * 3;

		// Mid-content neither side pulls: the drag scrolls the content instead.
		scrollView.scrollTo(0, 1000);
		pull(ptr, 0, drag);
		assertTrue(scrollView.getScrollY() < 1000);
		pull(ptr, 0, -drag);
		// At the top only the start pulls, at the bottom only the end.
		scrollView.scrollTo(0, 0);
		pull(ptr, 0, -drag);
		assertTrue(calls.isEmpty());
		scrollView.scrollTo(0, 0);
		pull(ptr, 0, drag);
		ptr.onRefreshComplete();
		scrollView.scrollTo(0, 100000);
		pull(ptr, 0, drag);
		assertEquals("[down]", calls.toString());
		scrollView.scrollTo(0, 100000);
		pull(ptr, 0, -drag);
		ptr.onRefreshComplete();
		assertEquals("[down, up]", calls.toString());

		// The mode shuts a side.
		calls.clear();
		ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		scrollView.scrollTo(0, 100000);
		pull(ptr, 0, -drag);
		ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		scrollView.scrollTo(0, 0);
		pull(ptr, 0, drag);
		assertTrue(calls.isEmpty());
		assertEquals(0, ptr.getScrollY());
	}

	private static String label(View indicator) {
		return ((TextView) indicator.findViewById(R.id.pull_to_refresh_text)).getText().toString();
	}

	/** Drags a finger from the middle of the view by (dx, dy) in ten moves, lifts it and lets the view settle. */
	public static void pull(View view, float dx, float dy) {
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
		}
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
		settle();
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Runs the main looper for long enough that pager and spring-back animations end. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
	}
}
