/*
 * Mutable holder of five public string fields, with no behavior of its own.
 */
package com.dorrodex.yunxiaoji;

public class InfoHolder {
    public String key;
    public String title;
    public String summary;
    public String iconUrl;
    public String url;
}
