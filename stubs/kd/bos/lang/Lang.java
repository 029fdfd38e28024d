/*
 * Stand-in for the host platform's language enum; its names are the keys of LocaleString.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN,
    en_US
}
