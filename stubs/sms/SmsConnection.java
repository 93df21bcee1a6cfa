package sms;

import java.io.IOException;

/**
 * Stand-in for the operator's SMS service (sms.SmsConnection), which Dialog opens to send a
 * purchase or invite SMS. That service bills the sender, and there is none here: every send is
 * answered unpaid, so send fails, Dialog reports status 1 (failed) and nothing is credited.
 */
public class SmsConnection {

    private final String address;

    private SmsConnection(String address) {
        this.address = address;
    }

    /** Opens an SMS connection to a "sms://number" address. */
    public static SmsConnection open(String address) throws IOException {
        return new SmsConnection(address);
    }

    /** Sends the text to the address; the operator answers unpaid, so it always fails. */
    public void send(String text) throws IOException {
        throw new IOException("SMS to " + address + " not paid: no operator service");
    }

    public void close() throws IOException {
    }
}
