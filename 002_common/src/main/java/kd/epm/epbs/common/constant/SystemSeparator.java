/*
 * Gathers separator and symbol constants as strings, plus an @ char for char-based calls, so
 * callers share one spelling of each symbol. The full-width space and ampersand are characters
 * distinct from the ASCII space and &, so a split on one leaves the other intact.
 */
package kd.epm.epbs.common.constant;

/**
 * 常用特殊符号
 */
public final class SystemSeparator {

    /**
     * ！--分割符 后台处理用
     */
    public static final String EXCLAMATION="!";
    /**
     * @--分割符
     */
    public static final String AT_SIGN ="@";
    /**
     * @--分割符
     */
    public static final char CHAR_AT_SIGN ='@';
    /**
     *，--分割符
     */
    public static final String COMMA=",";
    /**
     *.--分割符
     */
    public static final String DOT=".";
    /**
     * 空格--分割符
     */
    public static final String SPACE=" ";
    /**
     * ；--分割符
     */
    public static final String SEMICOLON=";";
    /**
     * -分割符
     */
    public static final String SHORT_LINE="-";
    /**
     * =--分割符
     */
    public static final String EQUALS_SIGN="=";
    /**
     * &--分割符
     */
    public static final String AND_SIGN="&";
    /**
     * %--分割符
     */
    public static final String PERCENT="%";
    /**
     * 无分隔符
     */
    public static final String EMPTY="";
    /**
     * 全角空格
     */
    public static final String FULL_WIDTH_SPACE ="　";
    /**
     * 全角&
     */
    public static final String AND_SIGN_CHN ="＆";

    /**
     * 字符串0
     */
    public static final String ZERO_STR ="0";

    public final static String SEP_UNDERLINE_MARK = "_";

    /**
     * The slash is the same separator ConfigurationFactory places between an app number and a file
     * name in a resource path.
     */
    public final static String SEPARATOR = "/";

}
