/*
 * Robolectric tests that drive MainActivity through its view tree while ShadowConsumerIrManager
 * records every transmitted pattern and its carrier frequency. Each test resets that recorder and
 * reports an emitter before launching, and close tears every launched activity down. The scan
 * thread is read from the activity's private field, and scanTo interrupts its timed pauses so a
 * full 256-address scan finishes quickly. Saved address and per-key code index are checked through
 * Prefs, including across a second activity.
 */
package dev.zenmevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dev.zenmevio.stubs.ShadowConsumerIrManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared static list, cleared by reset before each test, so indexes count from this test's
     * first transmit.
     */
    private static final List<int[]> sent = ShadowConsumerIrManager.sent;
    /**
     * Every activity launched in this test; one test launches two, and close must stop both.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private MainActivity app;

    @Before public void emitter() {
        // Statics outlive a test, so they are cleared first; reset turns the emitter off, hence
        // present is set after it.
        ShadowConsumerIrManager.reset();
        ShadowConsumerIrManager.present = true;
    }

    @After public void close() throws Exception {
        for (ActivityController<MainActivity> c : launched) {
            // The thread is read before teardown so a still running scan can be interrupted and
            // joined, at most five seconds, instead of sending into the next test's recorder.
            Thread t = scan(c.get());
            c.pause().stop().destroy();
            if (t != null) { t.interrupt(); t.join(5000); }
        }
    }

    private MainActivity launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(c);
        // app always points at the newest activity, which every helper reads.
        return app = c.get();
    }

    private static Context context() { return RuntimeEnvironment.getApplication(); }

    private static void find(View v, String text, List<View> out) {
        // Buttons are TextViews too, so a text match also finds a button by its label; the match
        // is exact and the walk is depth first.
        if (text == null ? v instanceof Button
                : v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, out);
    }

    /** The views showing this text, or every button when text is null. */
    private List<View> views(String text) {
        List<View> out = new ArrayList<>();
        // Starting at the decor view covers the whole window.
        find(app.getWindow().getDecorView(), text, out);
        return out;
    }

    /**
     * The first match, in walk order; throws when no view carries the text.
     */
    private Button button(String text) { return (Button) views(text).get(0); }

    private TextView line(int i) {
        // The lines are the children of the content view's first grandchild, in screen order: 0 is
        // the title, 1 the status, 2 the warning without an emitter, 12 the hint with one.
        ViewGroup root = (ViewGroup) ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return (TextView) root.getChildAt(i);
    }

    private String status() {
        // Runs the status updates posted to the main thread, so the text is current.
        shadowOf(Looper.getMainLooper()).idle();
        return line(1).getText().toString();
    }

    private static Thread scan(MainActivity a) throws Exception {
        // Null until Find my TV has started a scan.
        Field f = MainActivity.class.getDeclaredField("scan");
        f.setAccessible(true);
        return (Thread) f.get(a);
    }

    /** Cuts the scan's pauses short until it has sent n frames and is resting again. */
    private void scanTo(int n) throws Exception {
        Thread t = scan(app);
        long end = System.currentTimeMillis() + 20000;
        // Keeps going until n frames are out and the thread is back in a timed wait, or twenty
        // seconds pass.
        while (System.currentTimeMillis() < end && (sent.size() < n || t.getState() != Thread.State.TIMED_WAITING)) {
            int had = sent.size();
            // Interrupts only a resting thread, then waits for its next frame, so one interrupt
            // yields one frame: with n 3 and had 1, it waits until sent reaches 2 and loops.
            if (had < n && t.getState() == Thread.State.TIMED_WAITING) {
                t.interrupt();
                while (sent.size() == had && t.isAlive() && System.currentTimeMillis() < end) Thread.sleep(1);
            } else Thread.sleep(1);
        }
        // Fails on timeout and also on overshoot.
        assertEquals(n, sent.size());
    }

    /** Taps Find my TV and runs the scan until it has sent n frames, with the screen caught up. */
    private Thread scanned(int n) throws Exception {
        button("Find my TV").performClick();
        scanTo(n);
        shadowOf(Looper.getMainLooper()).idle();
        return scan(app);
    }

    @Test public void withoutEmitterShowsOnlyTheWarning() {
        ShadowConsumerIrManager.present = false;
        launch();
        assertEquals("ZenmeVio", line(0).getText().toString());
        assertTrue(line(2).getText().toString().startsWith("This phone has no infrared blaster"));
        // Title, status and warning only.
        assertEquals(3, ((ViewGroup) line(0).getParent()).getChildCount());
        assertTrue(views(null).isEmpty());
    }

    @Test public void withEmitterShowsEveryControl() {
        launch();
        assertEquals("ZenmeVio", line(0).getText().toString());
        for (String k : new String[]{"Find my TV", "Stop", "It worked", "power", "source", "mute", "vol+", "vol-",
                "ch+", "ch-", "up", "ok", "menu", "left", "down", "right", "back",
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"}) assertEquals(k, 1, views(k).size());
        // The 27 labels above, each once, and no other button.
        assertEquals(27, views(null).size());
        assertTrue(line(12).getText().toString().startsWith("Tap a button to send it."));
        assertTrue(status().startsWith("No TV found yet."));
    }

    @Test public void findMyTvScansEveryAddressWithThePowerCode() throws Exception {
        launch();
        Thread first = scanned(1);
        // Codes are counted from 0, so after one frame the status names code 0.
        assertTrue(status().startsWith("Trying code 0 of 255."));
        button("Find my TV").performClick();
        // A second tap keeps the running scan instead of starting another.
        assertSame(first, scan(app));
        scanTo(3);
        assertTrue(status().startsWith("Trying code 2 of 255."));
        scanTo(256);
        // After the last frame the thread is resting again; the interrupt lets it finish.
        first.interrupt();
        first.join(5000);
        // Frame a carries address a with command 0x0C.
        for (int a = 0; a < 256; a++) assertArrayEquals(Nec.frame(a, 0x0C), sent.get(a));
        assertEquals(Nec.FREQ, ShadowConsumerIrManager.frequency);
        assertTrue(status().startsWith("No reaction on that power code."));
    }

    @Test public void stopEndsTheScan() throws Exception {
        launch();
        Thread t = scanned(1);
        button("Stop").performClick();
        t.join(5000);
        // Stop arrived before any pause was cut, so only the first frame went out.
        assertEquals(1, sent.size());
        assertEquals("Scan stopped.", status());
    }

    @Test public void itWorkedSavesTheLastScannedAddress() throws Exception {
        launch();
        button("It worked").performClick();
        assertEquals("Run Find my TV first.", ShadowToast.getTextOfLatestToast());
        // -1 means no address is saved.
        assertEquals(-1, Prefs.addr(context()));

        Thread t = scanned(5);
        button("It worked").performClick();
        t.join(5000);
        // After five frames the last address tried is 4.
        assertEquals(4, Prefs.addr(context()));
        assertEquals(5, sent.size());
        assertTrue(status().startsWith("Saved. This is your TV."));
    }

    @Test public void tapSendsTheKeysCodeAtTheSavedAddress() {
        launch();
        button("mute").performClick();
        assertEquals("Tap Find my TV first.", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());

        Prefs.setAddr(context(), 7);
        button("mute").performClick();
        assertArrayEquals(Nec.frame(7, 0x0D), sent.get(0));
        assertEquals(38000, ShadowConsumerIrManager.frequency);

        ShadowConsumerIrManager.refusal = new SecurityException();
        button("ok").performClick();
        assertEquals("This phone refused to transmit: SecurityException", ShadowToast.getTextOfLatestToast());
        // The refusal is thrown before recording, so nothing new is added.
        assertEquals(1, sent.size());
    }

    @Test public void longPressStepsToTheNextCodeAndWraps() {
        Prefs.setAddr(context(), 7);
        Prefs.setIndex(context(), "mute", 3);
        launch();
        button("mute").performLongClick();
        // The stored index 3 steps to 4, shown counting from 1; the next step wraps to 0.
        assertEquals("mute: code 5 of 5", ShadowToast.getTextOfLatestToast());
        button("mute").performLongClick();
        assertEquals("mute: code 1 of 5", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Prefs.index(context(), "mute"));
        // Each long press also sends the code it lands on.
        assertArrayEquals(Nec.frame(7, 0x13), sent.get(0));
        assertArrayEquals(Nec.frame(7, 0x0D), sent.get(1));

        button("5").performLongClick();
        // A key with a single code wraps onto itself.
        assertEquals("5: code 1 of 1", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Nec.frame(7, 0x05), sent.get(2));
    }

    @Test public void storedIndexPastTheListFallsBackToTheFirstCode() {
        Prefs.setAddr(context(), 7);
        Prefs.setIndex(context(), "power", 9);
        launch();
        button("power").performClick();
        // Index 9 is past the list, so the first code, 0x0C, is sent.
        assertArrayEquals(Nec.frame(7, 0x0C), sent.get(0));
    }

    @Test public void savedStateSurvivesANewActivity() throws Exception {
        launch();
        scanned(3);
        button("It worked").performClick();
        button("source").performLongClick();

        // Three frames leave address 2 as last tried; the long press moved source from index 0 to
        // 1.
        assertEquals(2, Prefs.sp(context()).getInt("addr", -1));
        assertEquals(1, Prefs.sp(context()).getInt("i_source", -1));
        launch();
        assertTrue(status().startsWith("TV code: 2. "));
        button("source").performClick();
        // The new activity reads both values and sends source's second code at address 2.
        assertArrayEquals(Nec.frame(2, 0x38), sent.get(sent.size() - 1));
    }

    @Test public void necFrameLayout() {
        int[] f = Nec.frame(1, 0x0C);
        // 2 leader entries, 32 bits of two entries each, and 2 trailing ones.
        assertEquals(68, f.length);
        assertArrayEquals(new int[]{9000, 4500}, new int[]{f[0], f[1]});
        int[] bits = new int[32];
        for (int i = 0; i < 32; i++) {
            assertEquals(560, f[2 + 2 * i]);
            // Each bit is a 560 mark, then a space of 1690 for 1 or another value for 0.
            bits[i] = f[3 + 2 * i] == 1690 ? 1 : 0;
        }
        // addr 1, ~addr 0xFE, cmd 0x0C, ~cmd 0xF3, each LSB first
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1,
                0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1}, bits);
        // Closing mark and a 40000 gap.
        assertArrayEquals(new int[]{560, 40000}, new int[]{f[66], f[67]});
        // Only the low 8 bits of address and command count.
        assertArrayEquals(f, Nec.frame(0x101, 0x10C));
    }
}
