package kd.epm.epbs.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

public class NumberRuleUtils {
    /**
     * Example: "A-1.b" passes, while ".a", "_a", "-a", "a..b" and "" fail, since + needs at least one character.
     * A null number throws.
     */
    public static boolean checkNumber(String number) {
        // 只允许存在数字、字母、_.-字符，首字符不能为.、-和_，小数点不能相连。
        String regEx = "^(?!_)[A-Za-z0-9_.-]+$";
        //Pattern.compile编译正则表达式
        Pattern pattern = Pattern.compile(regEx);
        //Pattern类的matcher()方法生成一个Matcher对象
        Matcher matcher = pattern.matcher(number);
        //matches()方法判断整个字符串是否匹配
        return matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.startsWith("-")
                && !number.contains("..");
    }

    // 编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。
    public static String getMessage() {
        // Text shown when checkNumber rejects a number.
        return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "NumberRuleUtils_0", "epm-epbs-common");
    }
}
