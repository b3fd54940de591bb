/*
 * Implements ProtocolAdapter.LineReceived to decode sensor status and alert-limit frames, keeping
 * the latest readings, limits and alarm flags as 16-bit raw values. RawTemperature and RawHumidity
 * wrap those raw values with linear conversions to °C, °F and %RH. processLine parses the
 * comma-separated payload. processRawAlertlimit splits each 16-bit limit word into a 7-bit
 * humidity part and a 9-bit temperature part. ThresholdRequest snapshots the current limits and
 * packs them back the same way into a SET(RawAlertLimit) command. The humidity offset is added to
 * raw humidity on every decode and subtracted on encode.
 */
package com.ixnolin;

import android.util.Log;

public class SensorProtocol implements ProtocolAdapter.LineReceived {
    private static final String TAG = "SensorProtocol";
    /**
     * Holds a 16-bit raw temperature that maps linearly to -45..130 °C or -49..266 °F; -1 is also
     * stored as a no-data value.
     */
    public static class RawTemperature {
        // Between 0 and 2^16-1.
        int val;
        RawTemperature(int val) {
            this.val = val;
        }

        RawTemperature(double value, boolean inF) {
            set(value, inF);
        }

        RawTemperature(RawTemperature value) {
            val = value.val;
        }

        /**
         * The cast truncates toward zero, so 20 °C gives (20+45)*65535/175 = 24341.57, stored as
         * 24341.
         */
        public static int temp_to_raw(double temp, boolean inF) {
            if (inF)
                return f_to_raw(temp);
            else
                return c_to_raw(temp);
        }
        /**
         * Converts only the raw argument and ignores this object's val.
         */
        public double raw_to_temp(int raw, boolean inF) {
            if (inF)
                return raw_to_f(raw);
            else
                return raw_to_c(raw);
        }

        static double raw_to_c(double x) {
            return x * 175. / 65535. - 45.;
        }

        static double raw_to_f(double x) {
            return x * 315. / 65535. -49.;
        }

        double asC()
        {
            return raw_to_c(val);
        }
        void setC(double value)
        {
            val=c_to_raw(value);
        }

        public double get(boolean inF) {
            if (inF)
                return raw_to_f(val);
            else
                return raw_to_c(val);
        }

        static int c_to_raw(double c) {
            return (int)((c + 45.) * 65535. / 175.);
        }

        static int f_to_raw(double f) {
            return (int)((f + 49.) * 65535. / 315.);
        }

        public void set(double value, boolean inF) {
            if (inF)
                val = f_to_raw(value);
            else
                val = c_to_raw(value);
        }
        /**
         * No range check is made, so values outside 0..65535, such as the -1 sentinel, can be
         * stored.
         */
        void setRaw(int val)
        {
            this.val=val;
        }

        public void set(RawTemperature value) {
           val=value.val;
        }
        int getRaw() {
            return val;
        }
    }

    /**
     * Raw humidity where 0..65535 maps linearly to 0..100 %RH; 50 % becomes 32767 after
     * truncation.
     */
    public static class RawHumidity {
        private int val;

        RawHumidity(int val) {
            this.val = val;
        }

        RawHumidity(Double val) {
            set(val);
        }

        RawHumidity(RawHumidity h) {
            val = h.val;
        }

        static double raw_to_rh(double x) {
            return x * 100. / 65535.;
        }

        public double get() {
            return raw_to_rh(val);
        }

        static int rh_to_raw(double x) {
            return (int)(x * 65535. / 100.);
        }

        public void set(double value) {
            val = rh_to_raw(value);
        }
        void setRaw(int val)
        {
            this.val=val;
        }

        int getRaw() {
            return val;
        }
    }

    /**
     * Copies the live limits and flags through the copy constructors, so edits to a request leave
     * the protocol's fields untouched.
     */
    static class ThresholdRequest {
        final RawHumidity humidity_high;
        final RawHumidity humidity_low;
        final RawHumidity humidity_offset;
        final RawTemperature temp_high;
        final RawTemperature temp_low;
        boolean h_alarm_en;
        boolean t_alarm_en;
        boolean bl_alarm_en;

        ThresholdRequest(SensorProtocol protocol) {
            humidity_high = new RawHumidity(protocol.humidity_high);
            humidity_low = new RawHumidity(protocol.humidity_low);

            temp_high = new RawTemperature(protocol.temp_high);
            temp_low = new RawTemperature(protocol.temp_low);

            humidity_offset = new RawHumidity(protocol.humidity_offset);
            h_alarm_en = protocol.h_alarm_en;
            t_alarm_en = protocol.t_alarm_en;
            bl_alarm_en = protocol.bl_alarm_en;
        }

        /**
         * Removes the offset from the humidity limits, swaps the limits of any disabled alarm and
         * saves the offset to PrefsHelper. It then packs each limit into a 16-bit word, with
         * humidity in the top 7 bits and the temperature's top 9 bits below.
         */
        String toCommand() {
            int hhi = humidity_high.getRaw() - humidity_offset.getRaw();
            int hlo = humidity_low.getRaw() - humidity_offset.getRaw();

            // A disabled alarm is sent with its limits reversed.
            if (!h_alarm_en) {
                hlo = humidity_high.getRaw() - humidity_offset.getRaw();
                hhi = humidity_low.getRaw() - humidity_offset.getRaw();
            }

            int thi = temp_high.getRaw();
            int tlo = temp_low.getRaw();

            if (!t_alarm_en) {
                tlo = temp_high.getRaw();
                thi = temp_low.getRaw();

            }

            //save sensor offset
            PrefsHelper.getInstance().setHumidityOffset(
                    (int) Math.round(humidity_offset.get()),
                    CurrentUser.getDevice().getMac());


            // Words run high limit, derived high, derived low, low limit; the derived pair shifts
            // the limits by fixed amounts. Example: hhi 0x8000 and thi 24341 give rc0 = 0x8000 +
            // (24341>>7 = 0xbe) = 0x80be, sent as "80be".
            int rc3 = truncate_rh(hlo) + (tlo >> 7);
            int rc2 = truncate_rh(hlo + 0x0514) + ((tlo + 0x176) >> 7);
            int rc1 = truncate_rh(hhi - 0x02ee) + ((thi - 0x02ee) >> 7);
            int rc0 = truncate_rh(hhi) + (thi >> 7);
            // Logs the limits masked to the bits the device keeps, so they can differ slightly
            // from the values entered.
            Log.i(TAG, String.format("Setting thresholds: h %3.2f, %3.2f  t %3.2f, %3.2f",
                    RawHumidity.raw_to_rh(hhi & 0xfe00),
                    RawHumidity.raw_to_rh(hlo & 0xfe00),
                    RawTemperature.raw_to_c(thi & 0xff80),
                    RawTemperature.raw_to_c(tlo & 0xff80))
            );
            // %04x keeps each word at four hex digits; the last field is '1' or '0' from
            // bl_alarm_en.
            return String.format("{[SET(RawAlertLimit)][Auth:auth_code,Values:%04x,%04x,%04x,%04x,%c]}",
                    rc0, rc1, rc2, rc3, (bl_alarm_en?'1':'0'));
        }
    }

    ThresholdRequest currentThresholdRequest = null;
    ThresholdRequest CreateThresholdRequest() {
        currentThresholdRequest = new ThresholdRequest(this);
        return currentThresholdRequest;
    }

    /**
     * -1 marks readings and limits not yet received; updateAlertStatus checks humidity and
     * humidity_high for it.
     */
    final RawTemperature temperature = new RawTemperature(-1);
    final RawTemperature temp_low = new RawTemperature(-1);
    final RawTemperature temp_high = new RawTemperature(-1);

    final RawHumidity humidity = new RawHumidity(-1);
    final RawHumidity humidity_low =new RawHumidity(-1);
    final RawHumidity humidity_high =new RawHumidity(-1);
    /**
     * The offset starts at raw 0 and is added to every decoded humidity reading and limit.
     */
    final RawHumidity humidity_offset =new RawHumidity(0);

    int power = -1;

    boolean h_alarm_en = false;
    boolean t_alarm_en = false;
    boolean bl_alarm_en = true;


    /**
     * Current alarm states, set from status frames and by updateAlertStatus.
     */
    boolean h_alarm = false;
    boolean t_alarm = false;
    boolean bl_alarm = false;


    SensorProtocol() {
        Log.v(TAG, "Created instance "+toString());
    }

    /**
     * Missing humidity data means no alarm. Otherwise this method only ever sets the humidity and
     * temperature flags, so callers must clear them first to get a fresh result, as
     * processRawAlertlimit does.
     */
    private void updateAlertStatus()
    {
        if(humidity_high.val==-1 || humidity.val==-1) //invalid data
        {
            h_alarm=false;
            t_alarm=false;
            bl_alarm=false;
            return;
        }
        if(humidity.val < humidity_low.val || humidity.val > humidity_high.val)
        {
            h_alarm=true;
        }

        if(temperature.val < temp_low.val || temperature.val > temp_high.val)
        {
            t_alarm=true;
        }
        Log.v(TAG,  String.format("updateAlertStatus: %s,%s,%s",h_alarm,t_alarm,bl_alarm));
    }

    @Override
    public void processLine(String SetGet, String id, String data) {
        Log.d(TAG, SetGet + ", " + id + ", " + data);

        // Both frame types need a "Values:" payload; the verb in SetGet is logged but does not
        // change how the frame is handled.
        if (!data.startsWith("Values:")) {
            Log.w(TAG, "Invalid values for " + id + ": " + data);
            return;
        }

        data = data.replace("Values:", "");
        String[] values = data.split(",");

        if (id.equals("RawAlertLimit")) {
            Log.v(TAG, "RawAlertlimit message");
            if (values.length != 5) {
                Log.w(TAG, "5 values not found in RawAlertLimit: " + data);
                return;
            }

            // The four limit words are hex and the alarm enable is decimal; a malformed field
            // throws NumberFormatException out of this method.
            processRawAlertlimit(new int[]{
                    Integer.parseInt(values[0], 16),
                    Integer.parseInt(values[1], 16),
                    Integer.parseInt(values[2], 16),
                    Integer.parseInt(values[3], 16),
                    Integer.parseInt(values[4]),
            });

        } else if (id.equals("RawStatus")) {
            Log.v(TAG, "RawStatus message");
            temperature.setRaw(Integer.parseInt(values[0], 16));
            Log.v(TAG,"raw humidity without offset  = "+Integer.parseInt(values[1], 16));
            // The stored humidity includes the offset, as the decoded limits do, so comparisons
            // use the same basis.
            humidity.setRaw(Integer.parseInt(values[1], 16) + humidity_offset.getRaw());


            // Only a six-field status carries power, clamped to at least 0, and the device's alarm
            // flags in the order t, h, bl. Shorter frames keep the previous values.
            if (values.length == 6) {
                power = Integer.parseInt(values[2]);
                if(power<0)
                {
                    power=0;
                }
                t_alarm = Integer.parseInt(values[3]) == 1;
                h_alarm = Integer.parseInt(values[4]) == 1;
                bl_alarm = Integer.parseInt(values[5]) == 1;
            }
                // Runs for every status frame, adding locally detected out-of-range alarms to
                // those the device reported.
                updateAlertStatus();

            Log.d(TAG, String.format("RawStatus: %d,%d,%d,%s,%s,%s",
                    temperature.val, humidity.val,power, h_alarm, t_alarm, bl_alarm));
        }
    }

    /**
     * Rounds to a multiple of 0x200 and rounds up only when the remainder is above 256. For
     * example, 0x7fff becomes 0x8000, but 0x7f00 becomes 0x7e00. Values above 0xfe00 give 0xfe00,
     * the highest step that fits the 7 humidity bits.
     */
    private static int truncate_rh(int raw) {
        raw = Math.min(raw, 0xfe00);
        int trunc = raw & 0xfe00;
        int cut = raw & 0x1ff;
        if(cut>256) {
            trunc += 0x0200;
        }
        return trunc;
    }

    /**
     * Reverses the packing in ThresholdRequest.toCommand: each word splits into humidity bits
     * 0xfe00 and temperature bits 0x01ff shifted left 7. Example: 0x80be gives humidity 0x8000
     * plus the offset, and temperature 0xbe<<7 = 24320, about 19.94 °C. A 20 °C limit therefore
     * comes back slightly lower after the round trip.
     */
    private void processRawAlertlimit(int[] values) {
        if(values.length!=5)
        {
            return;
        }
        humidity_high.val = (values[0] & 0xfe00)+humidity_offset.getRaw();
        temp_high.val = (values[0] & 0x01ff) << 7;
        // The derived warning levels are decoded only for logging and are not stored.
        int humidity_warn_hi = (values[1] & 0xfe00);
        int temp_warn_hi = (values[1] & 0x01ff) << 7;
        int humidity_warn_lo = (values[2] & 0xfe00);
        int temp_warn_lo = (values[2] & 0x01ff) << 7;
        humidity_low.val = (values[3] & 0xfe00)+humidity_offset.getRaw();
        temp_low.val = (values[3] & 0x01ff) << 7;


        Log.d(TAG, String.format("Alertlimits %x,%x,%x,%x,%x,%x,%x,%x",
                humidity_high.val, temp_high.val,
                humidity_warn_hi, temp_warn_hi,
                humidity_warn_lo, temp_warn_lo,
                humidity_low.val, temp_low.val));

        Log.d(TAG, String.format("%2.2f, %2.2f,  %2.2f, %2.2f,  %2.2f, %2.2f,  %2.2f, %2.2f",
                humidity_high.get(), temp_high.asC(),
                RawHumidity.raw_to_rh(humidity_warn_hi), RawTemperature.raw_to_c(temp_warn_hi),
                RawHumidity.raw_to_rh(humidity_warn_lo), RawTemperature.raw_to_c(temp_warn_lo),
                humidity_low.get(), temp_low.asC()));




        // Reversed limits mean the alarm is disabled.
        if (humidity_low.val > humidity_high.val) {
            // Swap.
            int tmp = humidity_high.val;
            humidity_high.val = humidity_low.val;
            humidity_low.val = tmp;
            h_alarm_en = false;
        } else {
            h_alarm_en = true;
        }

        // Temperature follows the same reversal rule, matching the swap toCommand makes for a
        // disabled alarm.
        if (temp_low.val > temp_high.val) {
            int tmp = temp_high.val;
            temp_high.val = temp_low.val;
            temp_low.val = tmp;
            t_alarm_en = false;
        } else {
            t_alarm_en = true;
        }
        bl_alarm_en = values[4]==1;
        Log.d(TAG, String.format("alarms h %s t %s bl %s",h_alarm_en,t_alarm_en,bl_alarm_en));
        // h_alarm and t_alarm are cleared so updateAlertStatus can recompute them against the new
        // limits; bl_alarm keeps its last value.
        h_alarm = false; //recalculate alarm
        t_alarm=  false;
            updateAlertStatus();
    }
}
