/*
 * Checked exception type for printer failures that can carry an integer error id along with the
 * message.
 */
package jp.co.telrinia.android.smapri.driver;

/**
 * プリンタ関連の例外クラス
 */
public class PrinterException 
extends 
Throwable
{
  private static final long serialVersionUID = 1L;

  /**
   * Stays 0 when a constructor without an id is used. setErrid can assign it later.
   */
  private int errid = 0;
  
  public PrinterException(String message){
    super(message);
  }

  public PrinterException(String message, Throwable cause){
    super(message, cause);
  }

  public PrinterException(Throwable cause){
    super(cause);
  }
  
  public PrinterException(int errid, String msg) 
  {
    super(msg);
    this.errid = errid;
  } 
  
  public int
  getErrid()
  {
    return errid;
  }

  public void 
  setErrid(int errid)
  {
    this.errid = errid;
  }
  
}
