package ir.norlalio.truck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SMS code wait through the bridge, and the rules of codeFromSms. */
public class SmsTest extends OnPhone {

    @Test
    public void stopResolvesAPendingWaitEmpty() throws Exception {
        String wait = phone.post("smsCodeStart", "{}");
        String stop = phone.post("smsCodeStop", "{}");
        assertEquals("{}", phone.answer(wait).getJSObject("data").toString());
        assertTrue(phone.answer(stop).getBool("success"));
    }

    @Test
    public void codeFromSmsReadsTheLastTaggedCode() {
        assertEquals("12345", TruckAppPlugin.codeFromSms("کد ورود شما: ۱۲۳۴۵\n\n@app.norlalio.ir #۱۲۳۴۵"));
        assertEquals("4321", TruckAppPlugin.codeFromSms("@app.norlalio.ir #٤٣٢١"));
        assertEquals("87654321", TruckAppPlugin.codeFromSms("@app.norlalio.ir #1111 then @app.norlalio.ir #87654321"));
        assertNull(TruckAppPlugin.codeFromSms("your code is 12345"));
        assertNull(TruckAppPlugin.codeFromSms("@app.norlalio.ir #123"));
        assertNull(TruckAppPlugin.codeFromSms("@app.norlalio.ir #123456789"));
        assertNull(TruckAppPlugin.codeFromSms("@other.example.ir #12345"));
    }
}
