/*
 * STAND-IN for sending SMS, the billing service behind GameScreen. No WMA (JSR-120) implementation
 * is served by any registry, and the emulator does not load javax.* classes from a MIDlet jar, so
 * this plain class takes the place of the phone's SMS sending (Connector.open("sms://" + number)
 * and MessageConnection.send). Nothing is sent anywhere. It answers UNPAID: every send fails with
 * an IOException. Only code among the tests (a class in package sms under src/test/java) may set
 * paid, which makes sends succeed.
 */
package sms;

import java.io.IOException;

public final class SmsSender {
    /** Set only by tests: true makes every send succeed (paid). */
    static boolean paid;

    private SmsSender() {
    }

    /** Sends one text message to the number; throws IOException when the send fails. */
    public static void send(String number, String text) throws IOException {
        if (!paid) throw new IOException("SMS stand-in: sending refused (unpaid)");
    }
}
