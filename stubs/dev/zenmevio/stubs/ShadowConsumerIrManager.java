/*
 * Stand-in for the phone's infrared emitter, a device that Robolectric does not have and that is
 * not rebuilt here: a shadow of ConsumerIrManager that reports an emitter or none, records what is
 * transmitted, and can be set to refuse. robolectric.properties registers it for every test.
 */
package dev.zenmevio.stubs;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {
    /** Whether the phone has an emitter; off by default, like a phone without one. */
    public static volatile boolean present;
    /** Thrown by transmit when set, as a phone that refuses to send. */
    public static volatile RuntimeException refusal;
    /** Each transmitted pattern, in order, and the carrier frequency of the last one. */
    public static final List<int[]> sent = Collections.synchronizedList(new ArrayList<int[]>());
    public static volatile int frequency;

    public static void reset() {
        present = false;
        refusal = null;
        sent.clear();
        frequency = 0;
    }

    /** Skips the real constructor, which looks up a system service that is not there. */
    @Implementation
    protected void __constructor__(Context context) {}

    @Implementation
    protected boolean hasIrEmitter() { return present; }

    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        if (refusal != null) throw refusal;
        frequency = carrierFrequency;
        sent.add(pattern.clone());
    }
}
