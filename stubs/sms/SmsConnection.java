package sms;

import java.io.IOException;

/**
 * Stand-in for the operator's SMS service (sms.SmsConnection), which Dialog opens to send a
 * purchase or invite SMS. That service bills the sender, and there is none here: every send is
 * answered unpaid, so open fails, Dialog reports status 1 (failed) and nothing is credited.
 */
public class SmsConnection {

    /** Opens an SMS connection to a "sms://number" address; here it always fails (unpaid). */
    public static SmsConnection open(String address) throws IOException {
        throw new IOException("SMS not paid: no operator service");
    }

    public void close() throws IOException {
    }
}
