package be.fennetia.diamondloupe.testsupport;

import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.List;

/** The cursors still open (Robolectric keeps each unclosed cursor's CloseGuard) and who opened them. */
public final class OpenCursors {

    private OpenCursors() {
    }

    /** The first frame of the given class or package in each open cursor's opening. */
    public static List<String> openedBy(String classPrefix) {
        List<String> open = new ArrayList<>();
        for (Throwable opening : ShadowCloseGuard.getErrors()) {
            boolean cursor = false;
            for (StackTraceElement frame : opening.getStackTrace()) {
                cursor |= frame.getClassName().equals("android.database.AbstractCursor");
                if (cursor && frame.getClassName().startsWith(classPrefix)) {
                    open.add(frame.toString());
                    break;
                }
            }
        }
        return open;
    }
}
