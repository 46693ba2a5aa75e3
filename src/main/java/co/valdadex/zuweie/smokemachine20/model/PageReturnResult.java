/*
 * Result a page hands back: a code that stays cancel unless set to ok, optional data, and the name
 * of the returning page.
 */
package co.valdadex.zuweie.smokemachine20.model;

/**
 * Page 通用返回结果.
 */

public class PageReturnResult {

    public static final int cancel = -1;
    public static final int ok = 1;

    public Object return_data = null;
    public int return_code = cancel;
    public String  return_from = "";

    public PageReturnResult (String returnfrom) {

        return_from = returnfrom;
    }
}
