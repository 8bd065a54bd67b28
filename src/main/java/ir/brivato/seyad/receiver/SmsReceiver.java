/*
 * Turns each SMS-received broadcast into message bodies: every PDU in the "pdus" extra is parsed,
 * logged and passed to whatever listener the static field holds at that moment.
 */
package ir.brivato.seyad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Shared by all receiver instances; assigning it registers the single callback, and null
     * leaves messages only logged.
     */
    public static SmsListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus != null) {
                    // Each PDU is handled alone, so a long message sent in parts reaches the
                    // listener as several calls.
                    for (Object pdu : pdus) {
                        SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                        String body = sms.getMessageBody();
                        Log.d("SmsReceiver", "SMS: " + body);
                        // Read once into a local so a listener cleared between check and call
                        // cannot be dereferenced as null.
                        SmsListener current = listener;
                        if (current != null) {
                            current.onMessageReceived(body);
                        }
                    }
                }
            }
        }
    }

    public interface SmsListener {
        void onMessageReceived(String message);
    }

}
