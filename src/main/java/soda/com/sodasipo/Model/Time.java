/*
 * Holds a calendar date and time as separate fields and converts it to and from an 8-digit hex
 * form that packs all six fields into 32 bits, with the year stored as an offset from 2012. The
 * remaining methods build a Date from the fields and format it for display in the default locale
 * and time zone.
 */
package soda.com.sodasipo.Model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import soda.com.sodasipo.Model.Helpers.Helper;

/**
 * This class is needed to handly time and date objects. It has *hardcoded* year 2012 as start of civilisation
 */
public class Time implements Value {
    /**
     * Width of the packed form: 6+4+5+5+6+6 bits make 32 bits, which is 8 hex digits.
     */
    public static final int numHexDigits = 8;

    /**
     * Month is kept 1-based, 1 to 12, unlike Calendar; every conversion to Calendar subtracts 1.
     */
    int seconds = 0;
    int minutes = 0;
    int hours = 0;
    int day = 0;
    int month = 0;
    int year = 0;

    /**
     * initialize with current date
     */
    public Time(){
        // Uses the default time zone; the year is not clamped here.
        Calendar calendar = new GregorianCalendar();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH) + 1; //calender month is zero-based
        this.day = calendar.get(Calendar.DAY_OF_MONTH);

        this.hours = calendar.get(Calendar.HOUR_OF_DAY);
        this.minutes = calendar.get(Calendar.MINUTE);
        this.seconds = calendar.get(Calendar.SECOND);
    }

    /**
     * initialize with given parameters, years before 2012 are clamped to 2012
     */
    public Time(int year, int month, int day, int hours, int minutes, int seconds){
        // Only the year is checked; month, day and time are stored as given, though the packed
        // form has room for at most 15 for month and 31 for day and hours.
        this.year = year;
        if(this.year < 2012){
            this.year = 2012;
        }
        this.month = month;
        this.day = day;

        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     *
     * @param s hex string with 8 chars representing the time object
     */
    public Time(String s){
        // Left-padding to 32 bits lets a shorter bit string still line up with the fields. Bits
        // 0-5 hold the year offset, 6-9 the month, 10-14 the day, 15-19 the hours, 20-25 the
        // minutes and 26-31 the seconds, mirroring toHexString.
        String binary = Helper.toBinary(s);
        while(binary.length() < Integer.SIZE){
            binary = "0"+binary;
        }

        seconds = Integer.parseInt(binary.substring(26,32),2);
        minutes = Integer.parseInt(binary.substring(20,26),2);
        hours = Integer.parseInt(binary.substring(15,20),2);

        day = Integer.parseInt(binary.substring(10,15),2);
        month = Integer.parseInt(binary.substring(6,10),2);
        year = Integer.parseInt(binary.substring(0,6),2) + 2012;

    }

    /**
     * Unlike the six-argument constructor, the year is not clamped to 2012.
     */
    public void setDate(int year, int month, int day){
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setTime(int hours, int minutes, int seconds){
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public void setDay(int day){
        this.day = day;
    }

    /**
     * Month minus 1 because Calendar months are zero-based; the result is in the default time
     * zone.
     */
    public Date getDate(){
        java.util.GregorianCalendar calendar = new java.util.GregorianCalendar(year,
                month - 1,
                day,
                hours,
                minutes,
                seconds);

        return calendar.getTime();
    }

    @Override
    public String toHexString() {
        String val = "";
        // Example: 2013-05-17 08:30:00 packs as 000001 0101 10001 01000 011110 000000, hex
        // 05628780. Six year bits fit only 2012 to 2075.
        val += Helper.intToBin(this.year - 2012,6);
        val += Helper.intToBin(this.month, 4);
        val += Helper.intToBin(this.day, 5);

        val += Helper.intToBin(this.hours, 5);
        val += Helper.intToBin(this.minutes, 6);
        val += Helper.intToBin(this.seconds, 6);

        return Helper.binToHex(val,numHexDigits);
    }

    public int getSeconds(){return seconds;}
    public int getMinutes(){return minutes;}
    public int getHours(){return hours;}
    public int getDay(){return day;}
    public int getMonth(){return month;}
    public int getYear(){return year;}


    @Override
    public String toString(){
        GregorianCalendar calendar = new GregorianCalendar();
        // set without seconds keeps the seconds and milliseconds of the moment this calendar was
        // created; DateFormat.getInstance gives a short date and time.
        calendar.set(year, month-1, day, hours, minutes);
        Date date = new Date(calendar.getTimeInMillis());

        DateFormat dateFormat = DateFormat.getInstance();
        return dateFormat.format(date);
    }
    public String toStringFull(){
        GregorianCalendar calendar = new GregorianCalendar();
        // Seconds are passed here, so the stored seconds rather than the current ones reach the
        // formatter.
        calendar.set(year, month-1, day, hours, minutes, seconds);
        Date date = new Date(calendar.getTimeInMillis());

        DateFormat dateFormat = DateFormat.getDateInstance();
        DateFormat timeFormat = DateFormat.getTimeInstance();

        return dateFormat.format(date)+" "+timeFormat.format(date);
    }

    public String toStringTimeOnly(){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(year, month-1, day, hours, minutes);
        Date date = new Date(calendar.getTimeInMillis());

        DateFormat timeFormat = DateFormat.getTimeInstance();
        return timeFormat.format(date);
    }

    public String toStringHourMinuteOnly(){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(year, month-1, day, hours, minutes);
        Date date = new Date(calendar.getTimeInMillis());

        // Fixed 24-hour pattern regardless of locale, e.g. 08:30.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        return timeFormat.format(date);
    }

    public String toStringDayMonthOnly(){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(year, month-1, day, hours, minutes);
        Date date = new Date(calendar.getTimeInMillis());

        // Gives day and month, e.g. 17.05.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
        return dateFormat.format(date);
    }

    public String toStringDayOfMonth(){
        return this.getDay()+".";
    }

    public String toStringDateOnly(){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(year, month-1, day, hours, minutes);
        Date date = new Date(calendar.getTimeInMillis());

        DateFormat dateFormat = DateFormat.getDateInstance();
        return dateFormat.format(date);
    }

    /**
     * Pads 0 to 9 to two digits, e.g. 5 gives 05; values of 10 and up pass unchanged.
     */
    private String leadingZero(int in){
        String res;
        if(in < 10){
            res = "0"+in;
        }else{
            res = ""+in;
        }
        return res;
    }
    public String toStringMinutesOnly(){
        // The hour is masked, e.g. minute 5 gives **:05.
        return "**"+":"+this.leadingZero(this.getMinutes());
    }

}
