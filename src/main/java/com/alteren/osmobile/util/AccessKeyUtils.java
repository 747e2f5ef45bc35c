/*
 * Encodes a date and time into a short key whose characters are taken by index from VALUES_KEY,
 * and checks a password against such a key. generateKey writes one character per field: the year's
 * last digit, the 1-based month, the day, the hour and minute digits, and the first millisecond
 * digit. recoverDateKey reads the first seven of these back into a Date. valid accepts a key only
 * within TIME_EXPIRED minutes of that Date and only when the password equals what generatePassword
 * derives from the key.
 */
package com.alteren.osmobile.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Classe que gera e verifica o Token de acesso.
 *
 * O Token contem dados referente a Data e Hora.
 */

public class AccessKeyUtils {

    /**
     * Lookup alphabet: a number is encoded as the character at that index and decoded with
     * indexOf.
     */
    private static final String VALUES_KEY = "ZWV0GNKU75PX143T2Y6S8R9QADMEBHFLCIOJ";
    /**
     * Character positions inside the key; position 7, the millisecond digit, is not read by
     * recoverDateKey.
     */
    private static final int DATE_YEAR = 0;
    private static final int DATE_MONTH = 1;
    private static final int DATE_DAY = 2;
    private static final int DATE_HOUR_TEN = 3;
    private static final int DATE_HOUR_UNIT = 4;
    private static final int DATE_MINUTE_TEN = 5;
    private static final int DATE_MINUTE_UNIT = 6;
    private static final int TIME_EXPIRED = 15; //minutes

    /**
     * Returns 0 when the key is still inside its time window and the password matches, -1 when it
     * is in time but the password differs, and -2 once it has expired, whatever the password.
     * Example: a key encoding 10:07 is accepted until just before 10:22.
     */
    public static int valid(String passwordKey, String password) {
        Date dateTime = recoverDateKey(passwordKey);

        Date validDate = addMinutes(dateTime, TIME_EXPIRED);

        if (new Date().getTime() < validDate.getTime()){
            if (validPasswordKey(passwordKey, password)) {
                return 0;
            }else{
                return -1;
            }
        }

        return -2;
    }

    /**
     * Metodo utilizado para geracao do Password
     * @param passwordKey Token para gerar o Password
     * @return Password
     */
    public static String generatePassword(String passwordKey){
        // Sums each character's code times 59; "AB" gives (65 + 66) * 59 = 7729, so the password
        // is "7729". Every character counts, including the millisecond one, and reordering the
        // key's characters gives the same sum.
        int passwordInt = 0;

        for (int i = 0; i < passwordKey.length(); i++) {
            passwordInt += passwordKey.charAt(i) * 59;
        }

        return Integer.toString(passwordInt);
    }

    public static Date recoverDateKey(String passwordKey){
        Calendar dateTime = Calendar.getInstance();

        // The key holds the year's last digit only: it is read within the current decade.
        int year = returnPositionText(passwordKey.charAt(DATE_YEAR)) + dateTime.get(Calendar.YEAR) / 10 * 10;
        int month = returnPositionText(passwordKey.charAt(DATE_MONTH));
        int day = returnPositionText(passwordKey.charAt(DATE_DAY));
        int hour = (returnPositionText(passwordKey.charAt(DATE_HOUR_TEN)) * 10) + returnPositionText(passwordKey.charAt(DATE_HOUR_UNIT));
        int minute = (returnPositionText(passwordKey.charAt(DATE_MINUTE_TEN)) * 10) + returnPositionText(passwordKey.charAt(DATE_MINUTE_UNIT));

        dateTime.set(Calendar.YEAR, year);
        // The key stores the month 1-based (generateKey adds one), while Calendar.MONTH is
        // 0-based.
        dateTime.set(Calendar.MONTH, month - 1);
        dateTime.set(Calendar.DAY_OF_MONTH, day);

        dateTime.set(Calendar.HOUR_OF_DAY, hour);
        dateTime.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed, so the recovered time is the start of the encoded
        // minute.
        dateTime.set(Calendar.SECOND, 0);
        dateTime.set(Calendar.MILLISECOND, 0);

        return dateTime.getTime();
    }

    /**
     * Gera a Key de acesso com base na data e hora informada.
     * @param dateDevice Data utilizada para gerar Key de Acesso.
     * @return Key para acesso.
     */
    public static String generateKey(Date dateDevice){

        Calendar dateTimeCalendar = Calendar.getInstance();

        dateTimeCalendar.setTime(dateDevice);

        int year = dateTimeCalendar.get(Calendar.YEAR) % 10;
        int month = dateTimeCalendar.get(Calendar.MONTH);
        int day = dateTimeCalendar.get(Calendar.DAY_OF_MONTH);

        int hourTen = dateTimeCalendar.get(Calendar.HOUR_OF_DAY) / 10;
        int hourUnit = dateTimeCalendar.get(Calendar.HOUR_OF_DAY) % 10;

        int minuteTen = dateTimeCalendar.get(Calendar.MINUTE) / 10;
        int minuteUnit = dateTimeCalendar.get(Calendar.MINUTE) % 10;

        // Only the leading digit of the millisecond value is kept: 345 ms gives 3, while 7 ms
        // gives 7, since the number is not padded.
        String millsecond = Integer.toString(dateTimeCalendar.get(Calendar.MILLISECOND));
        String msg = "".concat(millsecond.charAt(0) + "");
        int milli = Integer.parseInt(msg);


        return "" + returnTextPosition(year) + returnTextPosition(month + 1) + returnTextPosition(day)
                      + returnTextPosition(hourTen) + returnTextPosition(hourUnit) + returnTextPosition(minuteTen)
                      + returnTextPosition(minuteUnit) + returnTextPosition(milli);
    }

    private static char returnTextPosition(int position){
        return VALUES_KEY.charAt(position);
    }

    private static boolean validPasswordKey(String passwordKey, String password){
        if (generatePassword(passwordKey).equals(password)) {
            return true;
        }

        return false;
    }

    private static Date addMinutes(Date date, int minutes) {

        // For TIME_EXPIRED this is 15 * 60 * 1000 = 900000 ms.
        long minutesInMilli = minutes * 60 * 1000;
        long curTimeInMs = date.getTime();
        Date addDate = new Date(curTimeInMs + (minutesInMilli));

        return addDate;
    }

    private static int returnPositionText(char textLocal){
        int position;

        // A character absent from VALUES_KEY decodes as 0, the same as its first character, so a
        // malformed key still yields a date instead of failing.
        position = VALUES_KEY.indexOf(textLocal);

        if(position < 0){
            return 0;
        }

        return position;
    }

}
