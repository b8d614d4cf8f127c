/*
 * Static helpers that convert between strings and the java.sql date and time types. They also
 * format whole numbers with digit grouping, optionally right-aligned with a unit prefix, and
 * compress a Bitmap into bytes. The date and time converters return null for null input. The
 * number formatters return an empty or space-padded string instead.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public
class Converter{

  /**
   * Groups digits in threes, so 1234567 becomes 1,234,567. The separator follows the default
   * locale. One instance is shared by every format call.
   */
  static private DecimalFormat carencyFormatter = new DecimalFormat("#,###");

  static public Timestamp
  convertToSqlTimestamp(String dateTimeString)
  {
    Timestamp obj = null;

    if(dateTimeString != null)
    {
      // Short forms are padded to 19 characters. A 10-character yyyy-MM-dd value gets 00:00:00
      // appended, and a 16-character one gets :00. Any other length except 19 throws
      // RuntimeException.
      if(dateTimeString.length() == 10)
      {
        dateTimeString = dateTimeString + " 00:00:00";
      }
      else if(dateTimeString.length() == 16)
      {
        dateTimeString = dateTimeString + ":00";
      }
      else if(dateTimeString.length() != 19)
      {
        throw new RuntimeException(
          "abort DateTime StringFormat. need format(yyyy-MM-dd HH:mm:ss) "
          + "/ requested string("
          + dateTimeString + ")");
      }

      // Slashes become dashes before parsing, so yyyy/MM/dd input is accepted. Timestamp.valueOf
      // throws IllegalArgumentException if the text is still malformed.
      obj = Timestamp.valueOf(dateTimeString.replaceAll("/", "-"));
    }
    return obj;
  }


  static public Date
  convertToSqlDate(String dateTimeString)
  {
    Date obj = null;

    if(dateTimeString != null)
    {
      // Accepts yyyy-MM-dd or yyyy/MM/dd with no time part. Malformed text makes Date.valueOf
      // throw IllegalArgumentException.
      obj = Date.valueOf(dateTimeString.replaceAll("/", "-"));
    }
    return obj;
  }


  static public Time
  convertToSqlTime(String timeString){
    Time result = null;
    if(timeString != null)
    {
      // A 5-character HH:mm value gets :00 appended. Other lengths go to Time.valueOf unchanged,
      // and it expects HH:mm:ss.
      if(timeString.length() == 5)
      {
        timeString += ":00";
      }
      result = Time.valueOf(timeString);
    }
    return result;
  }


  static public String
  convertToDateString(Date date)
  {
    String result = null;
    if(date != null){
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      result = sdf.format(date);
    }
    return result;
  }


  static public String
  convertToDateTimeString(Date date)
  {
    String result = null;
    if(date != null){
      // The time part comes from the milliseconds inside the java.sql.Date and is formatted in the
      // default time zone.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      result = sdf.format(date);
    }
    return result;
  }


  static public String
  convertToDateTimeString(Timestamp timestamp)
  {
    String timestampStr = null;
    if(timestamp != null){
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      timestampStr = sdf.format(timestamp);
    }
    return timestampStr;
  }


  static public String
  convertToShortTimeString(Time time){
    String timeStr = null;
    if(time != null){
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
      timeStr = sdf.format(time);
    }
    return timeStr;
  }


  static public String
  convertToTimeString(Time time){
    String timeStr = null;
    if(time != null){
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
      timeStr = sdf.format(time);
    }
    return timeStr;
  }

  static public String
  convertToCarencyFormat(Long value){
    String result = "";
    if(value != null){
      result = carencyFormatter.format(value);
    }
    return result;
  }

  static public String
  convertToCarencyFormat(Integer value){
    String result = "";
    if(value != null){
      result = carencyFormatter.format(value);
    }
    return result;
  }

  static public String
  convertToCarencyFormat(String value){
    String result = "";
    if(value != null){
      Long longValue = null;
      // Text that Long.valueOf rejects, such as 1.5 or a number with surrounding spaces, yields an
      // empty string instead of an exception.
      try{
        longValue = Long.valueOf(value);
      }
      catch(Exception ex){
      }
      if(longValue != null){
        result = carencyFormatter.format(longValue);
      }
    }
    return result;
  }

  static public String
  convertToCarencyFormat(Long value, int fixedlength, String unitType){
    String result = "";
    if(value != null){
      result = carencyFormatter.format(value);
    }
    // The unit is prefixed before padding, so it counts toward the width.
    if(unitType != null && unitType.length() > 0){
      result = unitType + result;
    }

    String space = "";
    // Left-pads with spaces up to fixedlength. A result that is already that long is returned as
    // is. For example, value 1234, width 8 and unit $ give two spaces followed by $1,234.
    for(int i = 0; i <  fixedlength - result.length(); i++){
      space += " ";
    }
    result = space + result;

    return result;
  }

  static public String
  convertToCarencyFormat(Integer value, int fixedlength, String unitType){
    String result = "";
    if(value != null){
      result = carencyFormatter.format(value);
    }
    if(unitType != null && unitType.length() > 0){
      result = unitType + result;
    }

    String space = "";
    // Same padding rule as the Long overload. A null value with a unit still gives the unit alone,
    // padded to the width.
    for(int i = 0; i <  fixedlength - result.length(); i++){
      space += " ";
    }
    result = space + result;

    return result;
  }
  
  // バイト配列に変換
  static public byte[] 
  bmpToBytes(Bitmap bmp, Bitmap.CompressFormat format, int quality)
  {
    // バイト配列に渡すためのByteArrayOutputStreamを生成
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    
    // Bitmapを圧縮
    bmp.compress(format, quality, os);
    
    // バイト配列を取得
    return os.toByteArray();
  }
}

// end of file
