/*
 * Builds a TV remote screen in code and sends NEC infrared frames through the phone's IR emitter.
 * A background scan steps through addresses 0 to 255, sending the first power candidate at each
 * one, until the user taps It worked, which saves the address it sent last. After that, every key
 * button sends its current candidate command at the saved address, and a long press moves that key
 * on to its next candidate. Saved state lives in Prefs and frames come from Nec.frame. If there is
 * no emitter, only an explanatory message is shown.
 */
package dev.zenmevio.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.ConsumerIrManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Builds its own screen in code. Drives every control from one TV code stored in Prefs.
 */
public class MainActivity extends Activity {
    private ConsumerIrManager ir;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The scan thread reads this as its loop condition while the UI thread writes it, hence
     * volatile; clearing it ends the loop at its next check.
     */
    private volatile boolean scanning = false;
    /**
     * Holds the address the scan thread sent most recently. It stays -1 until a scan has started,
     * which is what the It worked button tests.
     */
    private volatile int scanAddr = -1;
    private TextView status;
    private Thread scan;

    /**
     * Candidate command bytes per key, tried in list order, with the per-key index in Prefs
     * picking one. Digit keys have a single candidate, so cycling them always stays on it.
     */
    private static final Map<String, int[]> CODES = new LinkedHashMap<String, int[]>();
    static {
        CODES.put("power",  new int[]{0x0C, 0x10, 0x02, 0x08, 0x0A, 0x00, 0x12});
        CODES.put("source", new int[]{0x0B, 0x38, 0x04, 0x01, 0x0D, 0x25});
        CODES.put("mute",   new int[]{0x0D, 0x09, 0x0F, 0x06, 0x13});
        CODES.put("vol+",   new int[]{0x02, 0x10, 0x07, 0x04, 0x1B});
        CODES.put("vol-",   new int[]{0x03, 0x11, 0x0B, 0x05, 0x1C});
        CODES.put("ch+",    new int[]{0x00, 0x09, 0x12, 0x06, 0x1D});
        CODES.put("ch-",    new int[]{0x01, 0x0A, 0x13, 0x07, 0x1E});
        CODES.put("up",     new int[]{0x40, 0x0E, 0x74, 0x0A, 0x52});
        CODES.put("down",   new int[]{0x41, 0x0F, 0x75, 0x0B, 0x53});
        CODES.put("left",   new int[]{0x07, 0x10, 0x72, 0x0C, 0x50});
        CODES.put("right",  new int[]{0x06, 0x11, 0x73, 0x0D, 0x51});
        CODES.put("ok",     new int[]{0x44, 0x15, 0x65, 0x08, 0x55});
        CODES.put("back",   new int[]{0x28, 0x0C, 0x61, 0x09, 0x0F});
        CODES.put("menu",   new int[]{0x4D, 0x1A, 0x43, 0x0E, 0x12});
        CODES.put("1", new int[]{0x01}); CODES.put("2", new int[]{0x02});
        CODES.put("3", new int[]{0x03}); CODES.put("4", new int[]{0x04});
        CODES.put("5", new int[]{0x05}); CODES.put("6", new int[]{0x06});
        CODES.put("7", new int[]{0x07}); CODES.put("8", new int[]{0x08});
        CODES.put("9", new int[]{0x09}); CODES.put("0", new int[]{0x00});
    }

    /**
     * Converts dp to pixels by truncating: at density 2.75, dp(18) is 49.5 and becomes 49.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded background with a 1dp border; the radius is given in dp.
     */
    private GradientDrawable round(int fill, int stroke, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(radius));
        g.setColor(fill);
        g.setStroke(dp(1), stroke);
        return g;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF05080C);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(22), dp(18), dp(30));
        sv.addView(root);

        TextView title = new TextView(this);
        title.setText("ZenmeVio");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(26);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        root.addView(title);

        status = new TextView(this);
        status.setTextColor(0xFFB9C7D6);
        status.setTextSize(13.5f);
        status.setPadding(dp(14), dp(12), dp(14), dp(12));
        status.setBackground(round(0xFF0D1620, 0xFF23323F, 12));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.topMargin = dp(14);
        status.setLayoutParams(sp);
        root.addView(status);

        ir = (ConsumerIrManager) getSystemService(CONSUMER_IR_SERVICE);
        // getSystemService can return null where the service is absent, so both null and a missing
        // emitter take the message-only path.
        boolean hasIr = ir != null && ir.hasIrEmitter();
        if (!hasIr) {
            TextView warn = new TextView(this);
            warn.setText(
              "This phone has no infrared blaster, so it cannot send anything to a digital TV.\n\n" +
              "A digital Skyworth has no WiFi or Bluetooth, so a phone app can only control it through infrared.\n\n" +
              "Your options:\n" +
              "1. Use a phone that has an IR blaster (most Redmi, Xiaomi and Poco models do; check the small dark window at the top edge).\n" +
              "2. Buy a cheap IR hub such as a Broadlink RM4 mini, join it to your WiFi, and I will build the app around it.\n" +
              "3. If your decoder is connected by HDMI, an HDMI-CEC setup can turn the TV on and off with the decoder.");
            warn.setTextColor(0xFFE7EEF6);
            warn.setTextSize(14.5f);
            warn.setLineSpacing(dp(4), 1.0f);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            wp.topMargin = dp(18);
            warn.setLayoutParams(wp);
            root.addView(warn);
            // Returns before any buttons exist, so on this path ir is never used for sending and
            // paint is not called.
            setContentView(sv);
            return;
        }

        // Scan row
        LinearLayout scanRow = new LinearLayout(this);
        scanRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams scp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        scp.topMargin = dp(14);
        scanRow.setLayoutParams(scp);
        Button findBtn = mkBtn("Find my TV", 0xFF1D4ED8, 0xFF3B82F6);
        Button stopBtn = mkBtn("Stop", 0xFF1F2937, 0xFF334155);
        Button workedBtn = mkBtn("It worked", 0xFF166534, 0xFF22C55E);
        scanRow.addView(findBtn, weight());
        scanRow.addView(stopBtn, weight());
        scanRow.addView(workedBtn, weight());
        root.addView(scanRow);

        findBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startScan(); } });
        stopBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { stopScan("Scan stopped."); } });
        workedBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (scanAddr < 0) { toast("Run Find my TV first."); return; }
            // Saves whatever address the scan sent last, so the tap should come while the TV is
            // reacting to that code; stopScan then ends the loop.
            Prefs.setAddr(MainActivity.this, scanAddr);
            stopScan("Saved. This is your TV. Every button below now uses it.");
        } });

        // Each label is also the CODES key and the Prefs suffix, so it must match a CODES entry or
        // send ignores it.
        addRow(root, new String[]{"power", "source", "mute"});
        addRow(root, new String[]{"vol+", "vol-", "ch+", "ch-"});
        addRow(root, new String[]{"up", "ok", "menu"});
        addRow(root, new String[]{"left", "down", "right"});
        addRow(root, new String[]{"back"});
        addRow(root, new String[]{"1", "2", "3"});
        addRow(root, new String[]{"4", "5", "6"});
        addRow(root, new String[]{"7", "8", "9"});
        addRow(root, new String[]{"0"});

        TextView hint = new TextView(this);
        hint.setText("Tap a button to send it. If it does nothing, press and hold that same button: it steps to the next code for that key, and remembers the one you leave it on.");
        hint.setTextColor(0xFF7C8C9E);
        hint.setTextSize(12.5f);
        hint.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.topMargin = dp(16);
        hint.setLayoutParams(hp);
        root.addView(hint);

        setContentView(sv);
        // Shows the saved address, or a prompt when none is saved yet.
        paint();
    }

    private LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 makes the buttons of a row share its width equally, at a fixed
        // 46dp height.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(46), 1f);
        p.setMargins(dp(4), 0, dp(4), 0);
        return p;
    }

    private Button mkBtn(String text, int fill, int stroke) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(15);
        b.setBackground(round(fill, stroke, 12));
        return b;
    }

    private void addRow(LinearLayout parent, final String[] keys) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = dp(8);
        row.setLayoutParams(rp);
        for (final String k : keys) {
            Button b = mkBtn(k, 0xFF111C26, 0xFF2A3B4C);
            // One-character labels, the digits, get larger text.
            b.setTextSize(k.length() == 1 ? 19 : 15);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { send(k, false); }
            });
            b.setOnLongClickListener(new View.OnLongClickListener() {
                // Returning true consumes the long press, so no ordinary click fires after it.
                public boolean onLongClick(View v) { send(k, true); return true; }
            });
            row.addView(b, weight());
        }
        parent.addView(row);
    }

    private void paint() {
        int a = Prefs.addr(this);
        if (a < 0) status.setText("No TV found yet. Point the phone at the TV, then tap Find my TV.");
        else status.setText("TV code: " + a + ". If a button does nothing, press and hold it to try its next code.");
    }

    /**
     * Reads the key's stored candidate index, advances and saves it when cycling, then sends that
     * command at the saved address. Example: mute has five candidates; with stored index 4, a long
     * press computes (4 + 1) % 5 = 0, saves it, sends the first entry and toasts code 1 of 5.
     */
    private void send(String key, boolean cycle) {
        int addr = Prefs.addr(this);
        if (addr < 0) { toast("Tap Find my TV first."); return; }
        int[] list = CODES.get(key);
        if (list == null) return;
        int i = Prefs.index(this, key);
        if (cycle) { i = (i + 1) % list.length; Prefs.setIndex(this, key, i); }
        // Falls back to the first candidate if a stored index is at or past the end of the list.
        if (i >= list.length) i = 0;
        transmit(addr, list[i]);
        if (cycle) toast(key + ": code " + (i + 1) + " of " + list.length);
    }

    private void transmit(int addr, int cmd) {
        // Any failure from the IR service is shown by exception class name instead of crashing the
        // activity.
        try { ir.transmit(Nec.FREQ, Nec.frame(addr, cmd)); }
        catch (Exception e) { toast("This phone refused to transmit: " + e.getClass().getSimpleName()); }
    }

    private void startScan() {
        // Repeat taps are ignored while a scan runs, so only one scan thread exists at a time.
        if (scanning) return;
        scanning = true;
        status.setText("Trying TV codes. When the TV reacts, tap It worked.");
        scan = new Thread(new Runnable() { public void run() {
            // Only the first power candidate is tried across addresses; other candidates are
            // reached later with long presses.
            int cmd = CODES.get("power")[0];
            // Checks scanning before each address. A full pass of 256 addresses at 750 ms each
            // takes 192 seconds.
            for (int a = 0; a <= 255 && scanning; a++) {
                scanAddr = a;
                // Transmit errors are dropped so the scan moves on to the next address.
                try { ir.transmit(Nec.FREQ, Nec.frame(a, cmd)); } catch (Exception ignored) {}
                final int show = a;
                // TextViews must be changed on the main thread, so the update is posted through
                // the main-looper handler.
                ui.post(new Runnable() { public void run() {
                    status.setText("Trying code " + show + " of 255. When the TV reacts, tap It worked.");
                } });
                // The pause gives the user time to see a reaction and tap It worked; an interrupt
                // from stopScan cuts it short.
                try { Thread.sleep(750); } catch (InterruptedException ignored) {}
            }
            // Reports failure only when the loop ran out of addresses, not when it was stopped.
            if (scanning) ui.post(new Runnable() { public void run() {
                scanning = false;
                status.setText("No reaction on that power code. Run the scan again, or try the TV with its own remote first so it is awake.");
            } });
        } });
        scan.start();
    }

    private void stopScan(String msg) {
        scanning = false;
        // Interrupting wakes the thread from its sleep, so it sees scanning as false without
        // waiting out the delay.
        if (scan != null) { scan.interrupt(); scan = null; }
        status.setText(msg);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    @Override
    protected void onDestroy() { scanning = false; super.onDestroy(); }
}
